package unnamed;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/** Writes test MP3 files: an ID3v2.2/2.3/2.4 tag and/or an ID3v1 tag around 30 silent MPEG-1 Layer III frames. */
final class Mp3 {
    final int version, enc;
    String charset = "ISO-8859-1";
    final ByteArrayOutputStream frames = new ByteArrayOutputStream();
    byte[] v1;

    /** version 2, 3 or 4 (0: no ID3v2 tag); enc the text encoding byte: 0 charset, 1 UTF-16 BOM, 2 UTF-16BE, 3 UTF-8. */
    Mp3(int version, int enc) {
        this.version = version;
        this.enc = enc;
    }

    /** The charset of encoding 0 and of the ID3v1 tag (Big5, GB2312, ...). */
    Mp3 charset(String name) {
        charset = name;
        return this;
    }

    /** Title, artist, album, genre, year (TDRC in 2.4). */
    Mp3 tags(String title, String artist, String album, String genre, String year) throws IOException {
        // Version 2 uses the three-letter ids.
        String[] ids = version == 2 ? new String[] { "TT2", "TP1", "TAL", "TCO", "TYE" }
                : new String[] { "TIT2", "TPE1", "TALB", "TCON", version == 4 ? "TDRC" : "TYER" };
        String[] values = { title, artist, album, genre, year };
        for (int i = 0; i < ids.length; i++)
            text(ids[i], values[i]);
        return this;
    }

    Mp3 text(String id, String value) throws IOException {
        return frame(id, new byte[] { (byte) enc }, text(value));
    }

    /** ULT/USLT in language eng. */
    Mp3 lyrics(String description, String text) throws IOException {
        return frame(version == 2 ? "ULT" : "USLT", new byte[] { (byte) enc }, "eng".getBytes(), text(description), text(text));
    }

    /** PIC/APIC (encoding 0, front cover, no description): a w x h PNG. */
    Mp3 cover(int w, int h) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < w * h; i++)
            image.setRGB(i % w, i / w, i * 0x10357);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        byte[] format = (version == 2 ? "PNG" : "image/png\0").getBytes();
        // Version 2 takes a 3-byte format with no terminator, later versions a zero-ended MIME
        // type. Picture type 3 and an empty, zero-ended description follow.
        return frame(version == 2 ? "PIC" : "APIC", new byte[] { 0 }, format, new byte[] { 3, 0 }, png.toByteArray());
    }

    /** A frame of the tag: id, size (3 bytes, 4 bytes, 4 synchsafe bytes), flags, the parts. */
    Mp3 frame(String id, byte[]... parts) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] part : parts)
            body.write(part);
        int n = body.size();
        frames.write(id.getBytes());
        if (version == 2)
            frames.write(new byte[] { (byte) (n >> 16), (byte) (n >> 8), (byte) n });
        else {
            frames.write(version == 4 ? synchsafe(n) : new byte[] { (byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n });
            // Two zero flag bytes; version 2 frames have no flags.
            frames.write(new byte[2]);
        }
        body.writeTo(frames);
        return this;
    }

    /** An ID3v1 tag (fields cut to 30/4 bytes in the charset), genre an index. */
    Mp3 v1(String title, String artist, String album, String year, int genre) throws IOException {
        v1 = new byte[128];
        System.arraycopy("TAG".getBytes(), 0, v1, 0, 3);
        String[] fields = { title, artist, album, year };
        int[] at = { 3, 33, 63, 93, 97 };
        for (int i = 0; i < fields.length; i++) {
            byte[] b = fields[i].getBytes(charset);
            // Shorter fields stay zero-padded, and the 30 comment bytes from 97 to 126 stay zero.
            System.arraycopy(b, 0, v1, at[i], Math.min(b.length, at[i + 1] - at[i]));
        }
        v1[127] = (byte) genre;
        return this;
    }

    /** Writes the file as about seconds of 128 kbit/s audio. */
    void write(File file, int seconds) throws IOException {
        write(file);
        // At 16000 bytes a second, 10 seconds gives a 160000-byte file, zero-filled past the
        // frames.
        new java.io.RandomAccessFile(file, "rw").setLength(seconds * 16000L);
    }

    void write(File file) throws IOException {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        if (version > 0) {
            // Then revision 0 and flags 0.
            out.write(new byte[] { 'I', 'D', '3', (byte) version, 0, 0 });
            // The size counts the frames and the 32 zero bytes of padding written after them, not
            // the 10-byte header.
            out.write(synchsafe(frames.size() + 32));
            frames.writeTo(out);
            out.write(new byte[32]);
        }
        // 30 copies of one 417-byte frame with only its 3 header bytes set.
        byte[] frame = new byte[417];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) 0x90;
        for (int i = 0; i < 30; i++)
            out.write(frame);
        if (v1 != null)
            out.write(v1);
        out.close();
    }

    /** The value in the encoding, with its BOM and terminator. */
    byte[] text(String value) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String[] names = { charset, "UTF-16LE", "UTF-16BE", "UTF-8" };
        // Encoding 1 writes FF FE first, then UTF-16LE.
        if (enc == 1)
            out.write(new byte[] { (byte) 0xFF, (byte) 0xFE });
        out.write(value.getBytes(names[enc]));
        // UTF-16 text ends with two zero bytes, other encodings with one.
        out.write(new byte[enc == 1 || enc == 2 ? 2 : 1]);
        return out.toByteArray();
    }

    /** The size as 4 synchsafe bytes (7 bits a byte). */
    static byte[] synchsafe(int n) {
        // 7 bits a byte with the top bit clear, so 200 gives 0, 0, 1, 72.
        return new byte[] { (byte) (n >> 21 & 0x7F), (byte) (n >> 14 & 0x7F), (byte) (n >> 7 & 0x7F), (byte) (n & 0x7F) };
    }
}
