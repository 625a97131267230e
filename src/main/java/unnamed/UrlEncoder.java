package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Low level methods for URL encoding strings.
 */
public final class UrlEncoder
{

    public UrlEncoder()
    {
    }

    /**
     * Percent-encodes the modified UTF-8 bytes of the given string. Letters,
     * digits and the characters . - * _ are kept, spaces become '+', and every
     * other byte is written as '%' followed by its hexadecimal value.
     */
    public static String encode(String s)
        throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        StringBuffer encoded = new StringBuffer();
        // writeUTF produces modified UTF-8. U+0000 becomes C0 80, and each surrogate takes three
        // bytes. Strings longer than 65535 encoded bytes throw UTFDataFormatException.
        out.writeUTF(s);
        ByteArrayInputStream in = new ByteArrayInputStream(bytes.toByteArray());
        // skip the two-byte length prefix written by writeUTF
        in.read();
        in.read();
        // The lead byte decides how many bytes are escaped: below 128 one, below 224 two, below
        // 240 three. "é" (C3 A9) becomes "%c3%a9".
        for(int i = in.read(); i >= 0; i = in.read())
            if((i >= 'a' && i <= 'z') || (i >= 'A' && i <= 'Z') || (i >= '0' && i <= '9') || i == '.' || i == '-' || i == '*' || i == '_')
                encoded.append((char)i);
            else
            if(i == ' ')
                encoded.append('+');
            else
            if(i < 128)
            {
                appendHexEscape(i, encoded);
            } else
            if(i < 224)
            {
                appendHexEscape(i, encoded);
                appendHexEscape(in.read(), encoded);
            } else
            if(i < 240)
            {
                appendHexEscape(i, encoded);
                appendHexEscape(in.read(), encoded);
                appendHexEscape(in.read(), encoded);
            }

        return encoded.toString();
    }

    private static void appendHexEscape(int i, StringBuffer encoded)
    {
        encoded.append('%');
        // Pads to two lowercase hex digits, so 10 becomes "%0a".
        if(i < 16)
            encoded.append('0');
        encoded.append(Integer.toHexString(i));
    }
}
