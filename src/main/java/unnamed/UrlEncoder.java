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
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
        StringBuffer stringbuffer = new StringBuffer();
        dataoutputstream.writeUTF(s);
        ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(bytearrayoutputstream.toByteArray());
        // skip the two-byte length prefix written by writeUTF
        bytearrayinputstream.read();
        bytearrayinputstream.read();
        for(int i = bytearrayinputstream.read(); i >= 0; i = bytearrayinputstream.read())
            if((i >= 'a' && i <= 'z') || (i >= 'A' && i <= 'Z') || (i >= '0' && i <= '9') || i == '.' || i == '-' || i == '*' || i == '_')
                stringbuffer.append((char)i);
            else
            if(i == ' ')
                stringbuffer.append('+');
            else
            if(i < 128)
            {
                appendHexEscape(i, stringbuffer);
            } else
            if(i < 224)
            {
                appendHexEscape(i, stringbuffer);
                appendHexEscape(bytearrayinputstream.read(), stringbuffer);
            } else
            if(i < 240)
            {
                appendHexEscape(i, stringbuffer);
                appendHexEscape(bytearrayinputstream.read(), stringbuffer);
                appendHexEscape(bytearrayinputstream.read(), stringbuffer);
            }

        return stringbuffer.toString();
    }

    private static void appendHexEscape(int i, StringBuffer stringbuffer)
    {
        stringbuffer.append('%');
        if(i < 16)
            stringbuffer.append('0');
        stringbuffer.append(Integer.toHexString(i));
    }
}
