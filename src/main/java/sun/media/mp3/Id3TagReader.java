/*
 * Reads song metadata through the MIDP FileConnection API from one of three places: ID3v2.2, 2.3
 * or 2.4 frames at the start of the file, a scan for MP4 metadata atoms when the file starts with
 * an 'ftyp' box, or an ID3v1 block in the last 128 bytes as a fallback. All parsing happens in the
 * constructor, which reads a single InputStream strictly forward. It first collects raw byte
 * arrays for each field, along with each frame's text-encoding byte. It then decodes them into
 * strings, using a charset chosen from the caller's setting and the byte heuristic in
 * detectBig5Encoding. The static helpers readFully and skipBytes perform every stream read and
 * throw IOException at end of stream, while the big-endian readers turn header bytes into sizes.
 * Callers read the results through the getters and the public picture, encoding and failure
 * fields; mode 1 enables year, comment, lyrics and picture extraction and disables the ID3v1
 * fallback.
 */
package sun.media.mp3;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;

public final class Id3TagReader {

    /**
     * Decoded field values; each stays null unless some tag supplied bytes for it, and each is
     * trimmed, with a length cap applied only on the first decoding pass.
     */
    private String title;
    private String artist;
    private String album;
    private String year;
    private String genre;
    private String comment;
    private String lyrics;
    private byte[] rawData;
    /**
     * Set to true only when building the picture throws an Error; an Exception during decoding
     * just leaves albumArt null.
     */
    public boolean imageFailed = false;
    /**
     * Image from the most recently processed PIC/APIC frame or covr atom; null when none was found
     * or the last decoding attempt failed.
     */
    public Image albumArt = null;
    /**
     * Charset name used for every field not decoded as UTF-16; it starts from the constructor
     * argument, may be replaced by detection, and is forced to UTF-8 for MP4 files.
     */
    public String encoding;
    /**
     * When false, both the initial mapping and detection substitute ISO-8859-1 wherever big5 would
     * be chosen.
     */
    public boolean useBig5;
    /**
     * When true, a failed Big5 check falls back to gb2312 instead of ISO-8859-1.
     */
    public boolean simplifiedChinese;

    /**
     * Running count of consumed header bytes until the ID3v2 size field is decoded, then the full
     * tag length including its 10-byte header; it is 8 when the file has no ID3 header. The ID3v1
     * seek is computed from it.
     */
    long id3v2Length;
    /**
     * Major version byte of the ID3v2 header, left at 0 when the file has no ID3 header; a value
     * of 3 disables the ID3v1 fallback.
     */
    byte id3Version;

    // Big5 codes of common surnames, compared against the start of the artist text
    byte[] big5SurnameTable = {-80, -49, -66, 71, -79, 105, -77, -81, -60, -63, -67, -78, -74, -66, -77, 92, -77, -94, -61, -10, -68,
            66, -61, -71, -79, -25, -80, -88, -77, -63, -62, -59, -65, -67, -60, -84, -61, -45, -63, -62, -76, -65, -66,
            72, -72, -83, -74, -64, -68, -38, -67, -79, -69, -81, -77, -59, -80, -86, -15, 75, -66, -92, -65, 99, -79,
            -10, -76, 94, -63, -89, -76, -10, -64, -71, -72, -77, -67, -61, -73, -88};

    // On a hit the encoding becomes big5 (or ISO-8859-1 when Big5 is disabled)
    private boolean detectBig5Encoding(byte[] data, boolean bySurname) {
        // A null array (a field no tag provided) counts as no match and leaves encoding untouched.
        if (data == null) {
            return false;
        }
        int length = data.length;
        int tableLength = big5SurnameTable.length;
        // Surname mode compares only the first two bytes against consecutive pairs of the table
        // (entries t and t+1). Arrays shorter than two bytes go straight to the general scan.
        if (bySurname && length > 1) {
            for (int t = 0; t < tableLength; t += 2) {
                if (data[0] != big5SurnameTable[t]
                        || data[1] != big5SurnameTable[t + 1]) {
                    continue;
                }
                encoding = "ISO-8859-1";
                if (useBig5) {
                    encoding = "big5";
                }
                return true;
            }

        }
        // The general scan walks the bytes as single units and two-byte pairs: a byte below 0x80
        // is one unit, and a byte with the high bit set starts a pair. Example: {0x41, 0xC0, 0x41,
        // 0xA5, 0x40} — 0xC0 leads with upper nibble 12, so its follower is skipped; 0xA5 has
        // upper nibble 10 and a follower, so the method reports a hit.
        for (int i = 0; i < length; i++) {
            int value;
            // value is the byte as 0..255; shifting it right by 7 gives 1 exactly for 0x80..0xFF.
            if ((value = 0 | data[i] & 0xff) >> 7 == 1) {
                // A high byte in the final position has no partner and is ignored.
                if (i + 1 < length) {
                    // Upper nibble 10 means a lead byte in 0xA0..0xAF; only that range decides a
                    // hit.
                    if (value >> 4 == 10) {
                        encoding = "ISO-8859-1";
                        if (useBig5) {
                            encoding = "big5";
                        }

                        return true;
                    } else {
                        // Skip the second byte of the pair so it is not mistaken for another lead
                        // byte.
                        i++;
                    }
                }
            }
        }

        // No lead byte in 0xA0..0xAF was found, so encoding keeps whatever value it had.
        return false;
    }

    /**
     * Mode 1 turns on year, comment, lyrics and picture extraction and suppresses the ID3v1
     * fallback. detectEncoding enables the charset heuristic and UTF-16 decoding of frames whose
     * encoding byte is 1. An exception thrown before decoding finishes, or while the ID3v1 block
     * is read, is rethrown wrapped with the encoding and filename. One thrown while seeking to
     * that block is only printed.
     */
    public Id3TagReader(boolean useBig5, boolean simplifiedChinese, String filename, int mode, String p_encoding,
            boolean detectEncoding) throws Exception {
        this.useBig5 = useBig5;
        this.simplifiedChinese = simplifiedChinese;
        encoding = p_encoding;
        // Align the requested charset with useBig5 by swapping ISO-8859-1 and big5 to whichever
        // the setting allows; other names pass through unchanged.
        if (this.useBig5 && "ISO-8859-1".equals(encoding)) {
            encoding = "big5";
        }
        if (!this.useBig5 && "big5".equals(encoding)) {
            encoding = "ISO-8859-1";
        }

        FileConnection idbf = null;
        InputStream ifs = null;
        // Starts true so any failure during ID3v2 or MP4 parsing is rethrown; it is cleared just
        // before the ID3v1 section and set again once the seek to the last 128 bytes has
        // succeeded.
        boolean isToAnalyseID3v1 = true;

        try {
            title = null;
            artist = null;
            album = null;
            year = null;
            comment = null;
            lyrics = null;
            rawData = null;
            genre = null;
            id3v2Length = 0;

            // Header and frame-header buffers are reused for every frame; readFully fills the
            // whole array or throws.
            byte[] _id3version = new byte[3];
            byte[] versionBytes = new byte[2];
            byte[] sizeBytes = new byte[4];
            // ID3v2.2 frame header: 3-byte id and 3-byte size
            byte[] id3v2Buf0 = new byte[3];
            byte[] id3v2Buf1 = new byte[3];
            // ID3v2.3/2.4 frame header: 4-byte id and 4-byte size
            byte[] frameId = new byte[4];
            byte[] id3v2Buf = new byte[4];

            // Raw field bytes, filled by whichever tag format is found; a later ID3v2 frame of the
            // same kind replaces an earlier one.
            byte[] id3v2Title = null;
            byte[] id3v2Artist = null;
            byte[] id3v2Album = null;
            byte[] id3v2Year = null;
            byte[] id3v2Comment = null;
            byte[] id3v2Genre = null;
            byte[] id3v2Lyrics = null;

            // Each one-byte array receives the text-encoding byte of its frame. It stays 0 when
            // the frame is absent or the file is MP4, and a value of 1 later selects UTF-16
            // decoding.
            byte[] ts = new byte[1];// 字符标准代码
            byte[] ta = new byte[1];
            byte[] tb = new byte[1];
            byte[] ty = new byte[1];
            byte[] tc = new byte[1];
            byte[] tgenre = new byte[1];
            byte[] tlyrics = new byte[1];

            // Set once an 'ftyp' box is found; after scanning it forces UTF-8 and mode 1.
            boolean bMP4 = false;
            // Opened read-only; the connection and its stream are closed both on the success path
            // and in the catch block.
            idbf = (FileConnection) Connector.open(filename, Connector.READ);

            // A missing file throws here, and the catch block rethrows it wrapped because
            // isToAnalyseID3v1 is still true.
            if (!idbf.exists()) {
                if (idbf != null) {
                    idbf.close();
                }
                throw new IOException("File does not exists");
            }

            // The file size fixes where the ID3v1 block starts, 128 bytes before the end.
            long fSize = idbf.fileSize();

            ifs = idbf.openInputStream();
            // The first three bytes decide the format: 'ID3' selects the ID3v2 parser, and
            // anything else leads to the MP4 check.
            readFully(ifs, _id3version);
            // id3v2Length counts consumed bytes until the size field is decoded: 3 here, 5 after
            // the version, and 10 after the flags and size.
            id3v2Length += _id3version.length;
            if ((new String(_id3version)).equals("ID3")) {
                readFully(ifs, versionBytes);
                id3v2Length += versionBytes.length;
                // 2 means ID3v2.2, 3 means ID3v2.3, 4 means ID3v2.4
                id3Version = versionBytes[0];
                // In ID3v2.2, each frame header is 6 bytes, a 3-byte id and a 3-byte size with no
                // flags.
                if (id3Version == 2) {
                    // Skip the flags byte
                    skipBytes(ifs, 1);
                    id3v2Length += 1;
                    readFully(ifs, sizeBytes);
                    id3v2Length += sizeBytes.length;
                    // pos tracks the absolute stream offset, 10 here, and is compared against the
                    // tag end before every frame.
                    long pos = id3v2Length;
                    // Synchsafe tag size plus the 10-byte header
                    id3v2Length = ((long) sizeBytes[0] << 21) + ((long) sizeBytes[1] << 14)
                            + ((long) sizeBytes[2] << 7) + sizeBytes[3] + 10;
                    long id3v2Padding = 0;
                    // Each pass consumes one frame header plus its body, so pos matches the number
                    // of bytes read; every break first skips to the tag end, leaving the stream at
                    // offset id3v2Length.
                    while (pos < id3v2Length) {
                        // A negative remainder means the previous frame consumed more bytes than
                        // its declared size; it is only printed.
                        if (id3v2Padding < 0) {
                            System.out.println((new StringBuffer()).append("Frame negative? [tag: ").append(
                                    id3v2Buf0).append(" : size: ").append(id3v2Padding).append("] ").toString());
                        }
                        readFully(ifs, id3v2Buf0);
                        pos += id3v2Buf0.length;

                        // Any id byte outside A-Z, a-z and 0-9 is treated as the start of padding:
                        // the rest of the tag is skipped and frame parsing stops.
                        if (!((id3v2Buf0[0] >= 'A' && id3v2Buf0[0] <= 'Z') || (id3v2Buf0[0] >= 'a' && id3v2Buf0[0] <= 'z') || (id3v2Buf0[0] >= '0' && id3v2Buf0[0] <= '9'))) {
                            skipBytes(ifs, id3v2Length - pos);
                            break;
                        }
                        if (!((id3v2Buf0[1] >= 'A' && id3v2Buf0[1] <= 'Z') || (id3v2Buf0[1] >= 'a' && id3v2Buf0[1] <= 'z') || (id3v2Buf0[1] >= '0' && id3v2Buf0[1] <= '9'))) {
                            skipBytes(ifs, id3v2Length - pos);
                            break;
                        }
                        if (!((id3v2Buf0[2] >= 'A' && id3v2Buf0[2] <= 'Z') || (id3v2Buf0[2] >= 'a' && id3v2Buf0[2] <= 'z') || (id3v2Buf0[2] >= '0' && id3v2Buf0[2] <= '9'))) {
                            skipBytes(ifs, id3v2Length - pos);
                            break;
                        }

                        readFully(ifs, id3v2Buf1);
                        pos += id3v2Buf1.length;
                        // Example: size bytes 00 01 00 give 256.
                        long frameSize = readBigEndianUint24(id3v2Buf1);
                        // A frame claiming more bytes than remain in the tag ends parsing after
                        // skipping to the tag end, which keeps the stream aligned for the ID3v1
                        // seek.
                        if (frameSize > id3v2Length - pos) {
                            skipBytes(ifs, id3v2Length - pos);
                            break;
                        }
                        System.out.println((new StringBuffer()).append("[tag: ").append(new String(id3v2Buf0)).append(" : size: ").append(frameSize).append("] ").toString());
                        // Text frames share one pattern: one encoding byte goes into the field's
                        // holder array, then frameSize - 1 bytes of text follow. A frame of size 1
                        // or less leaves the field's bytes unchanged.
                        if (new String(id3v2Buf0).equals("TT2")) {
                            readFully(ifs, ts);
                            pos++;
                            id3v2Padding = frameSize - 1;
                            if (id3v2Padding > 0) {
                                byte[] data = new byte[(int) id3v2Padding];
                                readFully(ifs, data);
                                pos += id3v2Padding;
                                id3v2Title = data;
                            }
                        } else if (new String(id3v2Buf0).equals("TP1")) {
                            readFully(ifs, ta);
                            pos++;
                            id3v2Padding = frameSize - 1;
                            if (id3v2Padding > 0) {
                                byte[] data = new byte[(int) id3v2Padding];
                                readFully(ifs, data);
                                pos += id3v2Padding;
                                id3v2Artist = data;
                            }
                        } else if (new String(id3v2Buf0).equals("TAL")) {
                            readFully(ifs, tb);
                            pos++;
                            id3v2Padding = frameSize - 1;
                            if (id3v2Padding > 0) {
                                byte[] data = new byte[(int) id3v2Padding];
                                readFully(ifs, data);
                                pos += id3v2Padding;
                                id3v2Album = data;
                            }
                        } else if (new String(id3v2Buf0).equals("TYE") && (mode == 1)) {
                            readFully(ifs, ty);
                            pos++;
                            id3v2Padding = frameSize - 1;
                            if (id3v2Padding > 0) {
                                byte[] data = new byte[(int) id3v2Padding];
                                readFully(ifs, data);
                                pos += id3v2Padding;
                                id3v2Year = data;
                            }
                        } else if (new String(id3v2Buf0).equals("TCO")) {
                            readFully(ifs, tgenre);
                            pos++;
                            id3v2Padding = frameSize - 1;
                            if (id3v2Padding > 0) {
                                byte[] data = new byte[(int) id3v2Padding];
                                readFully(ifs, data);
                                pos += id3v2Padding;
                                id3v2Genre = data;
                            }
                        } else if (new String(id3v2Buf0).equals("COM") && (mode == 1)) {
                            // After the encoding byte come 3 language bytes, a zero-terminated
                            // description, and then the text that is kept. Example: frameSize 12
                            // with a description of one letter plus its zero byte leaves 12 - 1 -
                            // 3 - 2 = 6 text bytes.
                            readFully(ifs, tc);
                            pos++;
                            id3v2Padding = frameSize - 1;

                            // Skip the 3-byte language code
                            skipBytes(ifs, 3);
                            pos += 3;
                            id3v2Padding -= 3;
                            // Skip the null-terminated description
                            byte[] b1 = new byte[1];
                            readFully(ifs, b1);
                            pos += 1;
                            id3v2Padding -= 1;
                            // Reads until a zero byte; id3v2Padding drops by one per byte, so the
                            // kept text length is frameSize minus everything consumed.
                            while (b1[0] != 0) {
                                readFully(ifs, b1);
                                pos += 1;
                                id3v2Padding -= 1;
                            }
                            if (id3v2Padding > 0) {
                                byte[] data = new byte[(int) id3v2Padding];
                                readFully(ifs, data);
                                pos += id3v2Padding;
                                id3v2Comment = data;
                            }
                        } else if (new String(id3v2Buf0).equals("ULT") && (mode == 1)) {
                            // Lyrics frames follow the comment layout except for the description.
                            // An empty description is a single zero byte, while a non-empty one is
                            // consumed up to its zero terminator plus one further byte.
                            readFully(ifs, tlyrics);
                            pos++;
                            id3v2Padding = frameSize - 1;

                            // Skip the 3-byte language code
                            skipBytes(ifs, 3);
                            pos += 3;
                            id3v2Padding -= 3;
                            // Skip the description
                            byte[] b1 = new byte[1];
                            readFully(ifs, b1);
                            pos += 1;
                            id3v2Padding -= 1;
                            if (b1[0] != 0) {
                                readFully(ifs, b1);
                                pos += 1;
                                id3v2Padding -= 1;
                                while (b1[0] != 0) {
                                    readFully(ifs, b1);
                                    pos += 1;
                                    id3v2Padding -= 1;
                                }
                                readFully(ifs, b1);
                                pos += 1;
                                id3v2Padding -= 1;
                            }

                            if (id3v2Padding > 0) {
                                byte[] data = new byte[(int) id3v2Padding];
                                readFully(ifs, data);
                                pos += id3v2Padding;
                                id3v2Lyrics = data;
                            }
                        } else if (new String(id3v2Buf0).equals("PIC") && (mode == 1)) {
                            // Text encoding
                            skipBytes(ifs, 1);
                            pos += 1;
                            id3v2Padding = frameSize - 1;

                            // After the four skipped bytes, the zero-terminated description is
                            // dropped and all remaining frame bytes go to Image.createImage as
                            // encoded image data.
                            byte[] b1 = new byte[1];
                            // Image format (3 bytes) and picture type
                            skipBytes(ifs, 1);
                            pos++;
                            id3v2Padding--;
                            skipBytes(ifs, 1);
                            pos++;
                            id3v2Padding--;
                            skipBytes(ifs, 1);
                            pos++;
                            id3v2Padding--;
                            skipBytes(ifs, 1);
                            pos++;
                            id3v2Padding--;
                            // Null-terminated description
                            readFully(ifs, b1);
                            pos += 1;
                            id3v2Padding -= 1;
                            while (b1[0] != 0) {
                                readFully(ifs, b1);
                                pos += 1;
                                id3v2Padding -= 1;
                            }

                            // An Exception from reading or decoding leaves albumArt null; any
                            // Error also sets imageFailed, and parsing continues with the next
                            // frame in both cases.
                            if (id3v2Padding > 0) {
                                try {
                                    byte[] b2 = new byte[(int) id3v2Padding];
                                    readFully(ifs, b2);
                                    pos = pos + id3v2Padding;
                                    albumArt = Image.createImage(b2, 0, b2.length);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    albumArt = null;
                                } catch (Error erro) {
                                    imageFailed = true;
                                    erro.printStackTrace();
                                    albumArt = null;
                                }
                            }
                        } else {
                            // Unknown frames, and the mode-gated ones when mode is not 1, are read
                            // and discarded: one byte plus frameSize - 1 more, so at least one
                            // byte even when frameSize is 0.
                            skipBytes(ifs, 1);
                            pos++;
                            id3v2Padding = frameSize - 1;
                            if (id3v2Padding > 0) {
                                readFully(ifs, new byte[(int) id3v2Padding]);
                                pos += id3v2Padding;
                            }
                        }
                    }
                } else if (id3Version == 3 || id3Version == 4) {
                    // Skip the flags byte
                    skipBytes(ifs, 1);
                    id3v2Length += 1;
                    readFully(ifs, sizeBytes);
                    id3v2Length += sizeBytes.length;
                    long pos = id3v2Length; // The position of the current metadata
                    // Synchsafe tag size plus the 10-byte header
                    id3v2Length = ((long) sizeBytes[0] << 21) + ((long) sizeBytes[1] << 14)
                            + ((long) sizeBytes[2] << 7) + sizeBytes[3] + 10;
                    long id3v2Padding = 0;

                    while (pos < id3v2Length) {
                        if (id3v2Padding < 0) {
                            System.out.println((new StringBuffer()).append("Frame negative? [tag: ").append(
                                    new String(frameId)).append(" : size: ").append(id3v2Padding).append("] ").toString());
                        }

                        readFully(ifs, frameId);
                        System.out.println((new StringBuffer()).append("[tag: ").append(new String(frameId)).append(" : ").toString());
                        pos += frameId.length;

                        // Same padding rule as the ID3v2.2 branch, applied to all four id bytes.
                        if (!((frameId[0] >= 'A' && frameId[0] <= 'Z') || (frameId[0] >= 'a' && frameId[0] <= 'z') || (frameId[0] >= '0' && frameId[0] <= '9'))) {
                            skipBytes(ifs, id3v2Length - pos);
                            break;
                        }
                        if (!((frameId[1] >= 'A' && frameId[1] <= 'Z') || (frameId[1] >= 'a' && frameId[1] <= 'z') || (frameId[1] >= '0' && frameId[1] <= '9'))) {
                            skipBytes(ifs, id3v2Length - pos);
                            break;
                        }
                        if (!((frameId[2] >= 'A' && frameId[2] <= 'Z') || (frameId[2] >= 'a' && frameId[2] <= 'z') || (frameId[2] >= '0' && frameId[2] <= '9'))) {
                            skipBytes(ifs, id3v2Length - pos);
                            break;
                        }
                        if (!((frameId[3] >= 'A' && frameId[3] <= 'Z') || (frameId[3] >= 'a' && frameId[3] <= 'z') || (frameId[3] >= '0' && frameId[3] <= '9'))) {
                            skipBytes(ifs, id3v2Length - pos);
                            break;
                        }
                        readFully(ifs, id3v2Buf);        // Frame size
                        pos += id3v2Buf.length;

                        // Frame flags
                        skipBytes(ifs, 2);
                        pos += 2;
                        // readFrameSize32 gives the plain big-endian size used by version 3. For
                        // version 4, raw bytes 00 00 02 01 read as 513; the masks keep bits 0-6
                        // (1) and move bit 9 down to bit 8 (256), giving 257 = 2 * 128 + 1.
                        id3v2Padding = readFrameSize32(id3v2Buf);
                        // ID3v2.4 frame sizes are synchsafe: 7 bits a byte
                        if (id3Version == 4)
                            id3v2Padding = ((id3v2Padding >> 3) & 0xFE00000L) | ((id3v2Padding >> 2) & 0x1FC000L) | ((id3v2Padding >> 1) & 0x3F80L) | (id3v2Padding & 0x7FL);
                        // An oversized frame ends parsing after skipping to the tag end, as in the
                        // ID3v2.2 branch.
                        if (id3v2Padding > id3v2Length - pos) {
                            skipBytes(ifs, id3v2Length - pos);
                            break;
                        }
                        System.out.println((new StringBuffer()).append("[tag: ").append(new String(frameId)).append(" : size: ").append(id3v2Padding).append("] ").toString());
                        // Zero-size frames consume only their 10-byte header, and the loop moves
                        // on to the next frame.
                        if (id3v2Padding > 0) {
                            // Same text-frame pattern as the ID3v2.2 branch: one encoding byte,
                            // then the remaining bytes as text.
                            if (new String(frameId).equals("TIT2")) {
                                readFully(ifs, ts);
                                pos++;
                                id3v2Padding--;
                                if (id3v2Padding > 0) {
                                    byte[] data = new byte[(int) id3v2Padding];
                                    readFully(ifs, data);
                                    pos += id3v2Padding;
                                    id3v2Title = data;
                                }
                            } else if (new String(frameId).equals("TPE1")) {
                                readFully(ifs, ta);
                                pos++;
                                id3v2Padding--;
                                if (id3v2Padding > 0) {
                                    byte[] data = new byte[(int) id3v2Padding];
                                    readFully(ifs, data);
                                    pos += id3v2Padding;
                                    id3v2Artist = data;
                                }
                            } else if (new String(frameId).equals("TALB")) {
                                readFully(ifs, tb);
                                pos++;
                                id3v2Padding--;
                                if (id3v2Padding > 0) {
                                    byte[] data = new byte[(int) id3v2Padding];
                                    readFully(ifs, data);
                                    pos += id3v2Padding;
                                    id3v2Album = data;
                                }
                            } else if (new String(frameId).equals("TYER") && (mode == 1)) {
                                readFully(ifs, ty);
                                pos++;
                                id3v2Padding--;
                                if (id3v2Padding > 0) {
                                    byte[] data = new byte[(int) id3v2Padding];
                                    readFully(ifs, data);
                                    pos += id3v2Padding;
                                    id3v2Year = data;
                                }
                            } else if (new String(frameId).equals("TCON")) {
                                readFully(ifs, tgenre);
                                pos++;
                                id3v2Padding--;
                                if (id3v2Padding > 0) {
                                    byte[] data = new byte[(int) id3v2Padding];
                                    readFully(ifs, data);
                                    pos += id3v2Padding;
                                    id3v2Genre = data;
                                }
                            } else if (new String(frameId).equals("COMM") && (mode == 1)) {
                                readFully(ifs, tc);
                                pos++;
                                id3v2Padding--;
                                // Skip the 3-byte language code
                                skipBytes(ifs, 3);
                                pos += 3;
                                id3v2Padding -= 3;
                                // Skip the null-terminated description
                                byte[] b1 = new byte[1];
                                readFully(ifs, b1);
                                pos += 1;
                                id3v2Padding -= 1;
                                while (b1[0] != 0) {
                                    readFully(ifs, b1);
                                    pos += 1;
                                    id3v2Padding -= 1;
                                }

                                if (id3v2Padding > 0) {
                                    byte[] data = new byte[(int) id3v2Padding];
                                    readFully(ifs, data);
                                    pos += id3v2Padding;
                                    id3v2Comment = data;
                                }
                            } else if (new String(frameId).equals("USLT") && (mode == 1)) {
                                readFully(ifs, tlyrics);
                                pos++;
                                id3v2Padding--;
                                // Skip the 3-byte language code
                                skipBytes(ifs, 3);
                                pos += 3;
                                id3v2Padding -= 3;
                                // Skip the description
                                byte[] b1 = new byte[1];
                                readFully(ifs, b1);
                                pos += 1;
                                id3v2Padding -= 1;
                                if (b1[0] != 0) {
                                    readFully(ifs, b1);
                                    pos += 1;
                                    id3v2Padding -= 1;
                                    while (b1[0] != 0) {
                                        readFully(ifs, b1);
                                        pos += 1;
                                        id3v2Padding -= 1;
                                    }
                                    readFully(ifs, b1);
                                    pos += 1;
                                    id3v2Padding -= 1;
                                }

                                if (id3v2Padding > 0) {
                                    byte[] data = new byte[(int) id3v2Padding];
                                    readFully(ifs, data);
                                    pos = pos + id3v2Padding;
                                    id3v2Lyrics = data;
                                }
                            } else if (new String(frameId).equals("APIC") && (mode == 1)) {
                                // Text encoding
                                skipBytes(ifs, 1);
                                pos++;
                                id3v2Padding--;
                                // Mime type of album art is not needed
                                byte[] b1 = new byte[1];
                                readFully(ifs, b1);
                                pos++;
                                id3v2Padding--;
                                // The MIME type is a zero-terminated string of any length, unlike
                                // the fixed 3-byte format in PIC, so it is read and discarded one
                                // byte at a time.
                                while (b1[0] != 0) {
                                    readFully(ifs, b1);
                                    pos += 1;
                                    id3v2Padding -= 1;
                                }
                                // Picture type
                                skipBytes(ifs, 1);
                                pos += 1;
                                id3v2Padding -= 1;

                                // Null-terminated description
                                readFully(ifs, b1);
                                pos += 1;
                                id3v2Padding -= 1;
                                while (b1[0] != 0) {
                                    readFully(ifs, b1);
                                    pos += 1;
                                    id3v2Padding -= 1;
                                }

                                // pos advances by the picture length after the try block, whatever
                                // the outcome of image decoding.
                                if (id3v2Padding > 0) {
                                    try {
                                        byte[] b2 = new byte[(int) id3v2Padding];
                                        readFully(ifs, b2);
                                        albumArt = Image.createImage(b2, 0, b2.length);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                        albumArt = null;
                                    } catch (Error erro) {
                                        imageFailed = true;
                                        erro.printStackTrace();
                                        albumArt = null;
                                    }
                                    pos += id3v2Padding;
                                }
                            } else {
                                // Generic skip: the first byte and then the rest of the frame body
                                // are read and discarded.
                                skipBytes(ifs, 1);
                                pos++;
                                id3v2Padding--;
                                if (id3v2Padding > 0) {
                                    readFully(ifs, new byte[(int) id3v2Padding]);
                                    pos += id3v2Padding;
                                }
                            }
                        }
                    }
                } else {
                    // Unknown major version: the whole tag body is skipped using the decoded size,
                    // without parsing frames, and id3v2Length ends as the full tag length.
                    skipBytes(ifs, 1);
                    id3v2Length += 1;
                    readFully(ifs, sizeBytes);
                    id3v2Length += sizeBytes.length;
                    id3v2Length = ((long) sizeBytes[0] << 21) + ((long) sizeBytes[1] << 14)
                            + ((long) sizeBytes[2] << 7) + sizeBytes[3] + 10;
                    skipBytes(ifs, id3v2Length - 10);
                }
            } else {
                // No ID3v2 header: check for an MP4 'ftyp' box
                skipBytes(ifs, 1);
                // The 3 bytes already read plus the skipped byte cover offsets 0-3, so typeb holds
                // bytes 4-7, where an MP4 file carries its first box type; id3v2Length becomes 8.
                byte[] typeb = new byte[4];
                readFully(ifs, typeb);
                id3v2Length += 5;
                if (typeb[0] == 'f' && typeb[1] == 't' && typeb[2] == 'y' && typeb[3] == 'p') {
                    bMP4 = true;
                    byte[] sixteenBytes = null;
                    byte[] buffer = null;
                    // The row index j is the field slot used below: 0 title, 1 artist, 2 album, 3
                    // year, 4 comment, 5 genre, 6 lyrics, 7 cover.
                    byte[][] atomNames = {
                        {(byte) 0xA9, 'n', 'a', 'm'}, // Title
                        {(byte) 0xA9, 'A', 'R', 'T'}, // Artist
                        {(byte) 0xA9, 'a', 'l', 'b'}, // Album Title
                        {(byte) 0xA9, 'd', 'a', 'y'}, // Year
                        {(byte) 0xA9, 'c', 'm', 't'}, // Comment
                        {'g', 'n', 'r', 'e'}, // Genre
                        {(byte) 0xA9, 'l', 'y', 'r'}, // Lyrics
                        {'c', 'o', 'v', 'r'} // Cover art
                    };
                    byte[] sizes = new byte[4];
                    int size = 0;
                    // current grows once per byte position tested, not per byte read, so positions
                    // jumped over after a match do not count toward the limit.
                    long maxScanned = 100 * 1024; // Upper bound on scanned positions
                    // Which of the atoms above have already been read
                    boolean atomRead[] = {false, false, false, false, false, false, false, false};

                    boolean quitAll = false;
                    // The stream is read in 5120-byte segments; the scan also stops once every
                    // slot in atomRead is true.
                    int segmentSize = 5 * 1024;
                    int current = 0;
                    while (current < maxScanned) {
                        // A fresh buffer is needed whenever the last read one became the working
                        // array, because that array's last 8 bytes are still copied after the next
                        // read.
                        if (buffer == null || buffer.length != segmentSize || buffer == sixteenBytes) {
                            buffer = new byte[segmentSize];
                        }
                        readFully(ifs, buffer);
                        if (current > 0) {
                            // Keep the last 8 bytes of the previous segment so split atom names and sizes are found
                            ByteArrayOutputStream baos = new ByteArrayOutputStream(buffer.length + 8);
                            // Example: the second segment gives an 8 + 5120 = 5128-byte working
                            // array. The inner loop stops 8 short of the end, so the previous tail
                            // positions are tested here at indices 0-7.
                            baos.write(sixteenBytes, sixteenBytes.length - 8, 8);
                            baos.write(buffer, 0, buffer.length);
                            sixteenBytes = baos.toByteArray();
                            baos.close();
                        } else {
                            sixteenBytes = buffer;
                        }
                        quitAll = false;
                        int i = 0;
                        // Stopping 8 short keeps i + 7 in range for the name and length reads.
                        while (i < sixteenBytes.length - 8) {
                            current++;
                            // quitAll becomes true at this position only if every slot is already
                            // read; any unread slot resets it.
                            quitAll = true;
                            for (int j = 0; j < atomNames.length; j++) {
                                if (atomRead[j]) {
                                    continue;
                                }
                                quitAll = false;
                                // Compare the 4 bytes at i with the slot's name; on a match, bytes
                                // i+4..i+7 supply the length.
                                if (atomNames[j][0] != sixteenBytes[i] || atomNames[j][1] != sixteenBytes[i + 1]
                                        || atomNames[j][2] != sixteenBytes[i + 2] || atomNames[j][3] != sixteenBytes[i + 3]) {
                                    continue;
                                }
                                sizes[0] = sixteenBytes[i + 4];
                                sizes[1] = sixteenBytes[i + 5];
                                sizes[2] = sixteenBytes[i + 6];
                                sizes[3] = sixteenBytes[i + 7];
                                // Worked layout: a name at i = 100 with length 30 gives a 30 - 16
                                // = 14-byte value copied from index 120 to 133, ending at i + 4 +
                                // size = 134. The 16 bytes from i + 4 up to the value count toward
                                // the length but are not copied.
                                size = (int) readBigEndianUint32(sizes);

                                // Year, comment, lyrics and cover art are only read in mode 1
                                if (!(((j == 3) || (j == 4) || (j == 6) || (j == 7)) && (mode != 1))) {
                                    // If the value would run past the working array (i + 4 + size
                                    // >= length), size more bytes are read and appended. The copy
                                    // below then stays in range, and scanning continues through
                                    // the appended bytes.
                                    if (i + 20 + size - 16 >= sixteenBytes.length) {
                                        byte content[] = new byte[size];
                                        readFully(ifs, content);
                                        ByteArrayOutputStream baos = new ByteArrayOutputStream(content.length + sixteenBytes.length);
                                        baos.write(sixteenBytes, 0, sixteenBytes.length);
                                        baos.write(content, 0, content.length);
                                        sixteenBytes = baos.toByteArray();
                                        baos.close();
                                    }

                                    ByteArrayOutputStream baos = new ByteArrayOutputStream(size - 16);
                                    baos.write(sixteenBytes, i + 20, size - 16);
                                    // Slots 0-5 keep the raw value bytes; they are decoded later
                                    // as UTF-8.
                                    if (j == 0) {
                                        id3v2Title = baos.toByteArray();
                                    } else if (j == 1) {
                                        id3v2Artist = baos.toByteArray();
                                    } else if (j == 2) {
                                        id3v2Album = baos.toByteArray();
                                    } else if (j == 3) {
                                        id3v2Year = baos.toByteArray();
                                    } else if (j == 4) {
                                        id3v2Comment = baos.toByteArray();
                                    } else if (j == 5) {
                                        id3v2Genre = baos.toByteArray();
                                    } else if (j == 6) {
                                        // Example: a value of a, CR, b becomes a, CR, LF, b, while
                                        // a CR already followed by LF is left as is. The last byte
                                        // is copied without the check, which keeps buf[k + 1]
                                        // inside the array during the loop.
                                        byte[] buf = baos.toByteArray();
                                        baos.close();
                                        baos = new ByteArrayOutputStream(size - 16);
                                        // Add a line feed after every lone carriage return
                                        byte[] newLine = new byte[1];
                                        newLine[0] = '\n';
                                        for (int k = 0; k < buf.length - 1; k++) {
                                            baos.write(buf, k, 1);
                                            if (buf[k] == '\r') {
                                                if (buf[k + 1] != '\n') {
                                                    baos.write(newLine, 0, 1);
                                                }
                                            }
                                        }
                                        baos.write(buf, buf.length - 1, 1);
                                        id3v2Lyrics = baos.toByteArray();
                                    } else if (j == 7) {
                                        // Case albumart
                                        try {
                                            albumArt = Image.createImage(baos.toByteArray(), 0, size - 16);
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                            albumArt = null;
                                        } catch (Error erro) {
                                            imageFailed = true;
                                            erro.printStackTrace();
                                            albumArt = null;
                                        }
                                    }

                                    baos.close();
                                    // Marked only when the value was taken, so a mode-gated slot
                                    // can match again further on.
                                    atomRead[j] = true;
                                }
                                // If the value ends inside the scan range, jump to the byte after
                                // it and restart the slot loop (j = -1 becomes 0), so that
                                // position is tested against every unread name. Otherwise the rest
                                // of this working array is abandoned and the next segment is read.
                                if (i + 20 + size - 16 < sixteenBytes.length - 8) {
                                    i = i + 20 + size - 16;
                                    j = -1;
                                    continue;
                                }
                                i = sixteenBytes.length;
                                break;
                            }
                            // Leave the position loop once all slots are filled; the check after
                            // it then ends the segment loop as well.
                            if (quitAll) {
                                break;
                            }
                            i++;
                        }
                        if (quitAll) {
                            break;
                        }
                    }
                }
            }
            // First charset pass over the ID3v2 or MP4 bytes. The && chain stops at the first
            // array detectBig5Encoding accepts, which has already set encoding. Only when every
            // check fails is encoding reset to ISO-8859-1, or to gb2312 with simplifiedChinese;
            // the artist surname test runs last.
            if (detectEncoding) {
                if (!detectBig5Encoding(id3v2Title, false) && !detectBig5Encoding(id3v2Artist, false) && !detectBig5Encoding(id3v2Album, false) && !detectBig5Encoding(id3v2Year, false) && !detectBig5Encoding(id3v2Comment, false) && !detectBig5Encoding(id3v2Genre, false) && !detectBig5Encoding(id3v2Lyrics, false) && !detectBig5Encoding(id3v2Artist, true)) {
                    encoding = "ISO-8859-1";
                    if (simplifiedChinese) {
                        encoding = "gb2312";
                    }
                    System.out.println("GB GB GB GB GB GB GB GB GB GB GB GB GB GB GB GB GB GB GB GB GB GB GB GB GB GB GB GB GB ");
                }
            }
            // MP4 values are decoded as UTF-8 regardless of detection, and forcing mode to 1 also
            // keeps the ID3v1 section below from running.
            if (bMP4) {
                encoding = "UTF-8";
                mode = 1;
            }

            // For each field, encoding byte 1 with detection on decodes as UTF-16, honouring a
            // byte-order mark in either order and assuming little-endian without one. Otherwise
            // the shared encoding is used. Results are trimmed and capped: 40 characters for
            // title, artist and album, 8 for year and genre, 200 for comment and 5000 for lyrics.
            if (id3v2Title != null) {
                if (((ts[0]) == 1) && (detectEncoding)) { // Encoding byte 1 means UTF-16
                    if ((id3v2Title[0] == (byte) 0xFF && id3v2Title[1] == (byte) 0xFE) || (id3v2Title[0] == (byte) 0xFE && id3v2Title[1] == (byte) 0xFF)) {
                        title = new String(id3v2Title, "UTF-16");
                    } else {
                        title = new String(id3v2Title, "UTF-16LE");
                    }
                    title = title.trim();
                } else {
                    title = new String(id3v2Title, encoding);
                    title = title.trim();
                }
                if (title.length() > 40) {
                    title = title.substring(0, 40);
                }
            }
            if (id3v2Artist != null) {
                if (((ta[0]) == 1) && (detectEncoding)) {
                    if ((id3v2Artist[0] == (byte) 0xFF && id3v2Artist[1] == (byte) 0xFE) || (id3v2Artist[0] == (byte) 0xFE && id3v2Artist[1] == (byte) 0xFF)) {
                        artist = new String(id3v2Artist, "UTF-16");
                    } else {
                        artist = new String(id3v2Artist, "UTF-16LE");
                    }
                    artist = artist.trim();
                } else {
                    artist = new String(id3v2Artist, encoding);
                    artist = artist.trim();
                }
                if (artist.length() > 40) {
                    artist = artist.substring(0, 40);
                }
            }
            if (id3v2Album != null) {
                if ((tb[0] == 1) && (detectEncoding)) {
                    if ((id3v2Album[0] == (byte) 0xFF && id3v2Album[1] == (byte) 0xFE) || (id3v2Album[0] == (byte) 0xFE && id3v2Album[1] == (byte) 0xFF)) {
                        album = new String(id3v2Album, "UTF-16");
                    } else {
                        album = new String(id3v2Album, "UTF-16LE");
                    }
                    album = album.trim();
                } else {

                    album = new String(id3v2Album, encoding);
                    album = album.trim();
                }

                if (album.length() > 40) {
                    album = album.substring(0, 40);
                }
            }
            if (id3v2Year != null) {
                if ((ty[0] == 1) && (detectEncoding)) {

                    if ((id3v2Year[0] == (byte) 0xFF && id3v2Year[1] == (byte) 0xFE) || (id3v2Year[0] == (byte) 0xFE && id3v2Year[1] == (byte) 0xFF)) {
                        year = new String(id3v2Year, "UTF-16");
                    } else {
                        year = new String(id3v2Year, "UTF-16LE");
                    }
                    year = year.trim();
                } else {

                    year = new String(id3v2Year, encoding);
                    year = year.trim();
                }

                if (year.length() > 8) {
                    year = year.substring(0, 8);
                }
            }
            if (id3v2Comment != null) {
                if ((tc[0] == 1) && (detectEncoding)) {

                    if ((id3v2Comment[0] == (byte) 0xFF && id3v2Comment[1] == (byte) 0xFE) || (id3v2Comment[0] == (byte) 0xFE && id3v2Comment[1] == (byte) 0xFF)) {
                        comment = new String(id3v2Comment, "UTF-16");
                    } else {
                        comment = new String(id3v2Comment, "UTF-16LE");
                    }
                    comment = comment.trim();
                } else {

                    comment = new String(id3v2Comment, encoding);
                    comment = comment.trim();
                }

                if (comment.length() > 200) {
                    comment = comment.substring(0, 200);
                }
            }
            if (id3v2Genre != null) {
                if ((tgenre[0] == 1) && (detectEncoding)) {

                    if ((id3v2Genre[0] == (byte) 0xFF && id3v2Genre[1] == (byte) 0xFE) || (id3v2Genre[0] == (byte) 0xFE && id3v2Genre[1] == (byte) 0xFF)) {
                        genre = new String(id3v2Genre, "UTF-16");
                    } else {
                        genre = new String(id3v2Genre, "UTF-16LE");
                    }
                    genre = genre.trim();
                } else {

                    genre = new String(id3v2Genre, encoding);
                    genre = genre.trim();
                }
                if (genre.length() > 8) {
                    genre = genre.substring(0, 8);
                }
            }
            // Line breaks inside the lyrics survive; trim only removes leading and trailing
            // characters at or below space.
            if (id3v2Lyrics != null) {
                if ((tlyrics[0] == 1) && (detectEncoding)) {
                    if ((id3v2Lyrics[0] == (byte) 0xFF && id3v2Lyrics[1] == (byte) 0xFE) || (id3v2Lyrics[0] == (byte) 0xFE && id3v2Lyrics[1] == (byte) 0xFF)) {
                        lyrics = new String(id3v2Lyrics, "UTF-16");
                    } else {
                        lyrics = new String(id3v2Lyrics, "UTF-16LE");
                    }
                    lyrics = lyrics.trim();
                } else {

                    lyrics = new String(id3v2Lyrics, encoding);
                    lyrics = lyrics.trim();
                }

                if (lyrics.length() > 5000) {
                    lyrics = lyrics.substring(0, 5000);
                }
            }

            System.out.println("before analyse id3v1");
            // Cleared so that a failure in the seek below is only printed; it becomes true again
            // once the ID3v1 block is being read.
            isToAnalyseID3v1 = false;

            System.out.println((new StringBuffer()).append("fName = ").append(filename).toString());
            System.out.println((new StringBuffer()).append("fSize = ").append(fSize).toString());
            System.out.println((new StringBuffer()).append("id3v2Length = ").append(id3v2Length).toString());
            System.out.println((new StringBuffer()).append("__currmode = ").append(mode).toString());
            System.out.println((new StringBuffer()).append("idv3Version = ").append(id3Version).toString());

            // ID3v1 tag in the last 128 bytes
            if (((fSize - id3v2Length) > 128) && (mode != 1) && id3Version != 3) {
                System.out.println("start analyse id3v1");
                skipBytes(ifs, fSize - id3v2Length - 128);
                isToAnalyseID3v1 = true;
                // Field widths after the 3-byte marker, totalling 128 bytes with it: 30 title, 30
                // artist, 30 album, 4 year, 30 comment, 1 genre.
                byte[] b1 = new byte[30];
                byte[] b2 = new byte[30];
                byte[] b3 = new byte[30];
                byte[] b4 = new byte[4];
                byte[] b5 = new byte[30];
                byte[] b6 = new byte[1];
                readFully(ifs, _id3version);
                System.out.println(new String(_id3version));
                // Each ID3v1 value replaces the raw bytes only when the first pass left that
                // string null, so ID3v2 or MP4 text is kept whenever it was decoded.
                if ((new String(_id3version)).equals("TAG")) {
                    readFully(ifs, b1);
                    if (title == null) {
                        id3v2Title = b1;
                    }
                    readFully(ifs, b2);
                    if (artist == null) {
                        id3v2Artist = b2;
                    }
                    readFully(ifs, b3);
                    if (album == null) {
                        id3v2Album = b3;
                    }
                    readFully(ifs, b4);
                    if (year == null) {
                        id3v2Year = b4;
                    }
                    readFully(ifs, b5);
                    // Clear everything after the first null byte of the comment
                    int k = 0;
                    // Example: comment bytes h, i, 0, 7, 9 become h, i, 0, 0, 0, and the later
                    // trim drops the zeros, leaving only the text before the first null.
                    for (int i1 = 0; i1 < b5.length; i1++) {
                        if (k != 0) {
                            b5[i1] = (byte) 0;
                        } else if (b5[i1] == (byte) 0) {
                            k = 1;
                        }
                    }
                    if (comment == null) {
                        id3v2Comment = b5;
                    }

                    // The genre byte is kept raw and decoded as text like the other fields; no
                    // genre-name lookup happens here.
                    readFully(ifs, b6);
                    if (genre == null) {
                        id3v2Genre = b6;
                    }
                }
            }
            // Second charset pass, now that ID3v1 bytes may fill empty fields. It checks every
            // array again and can change encoding, which matters only for fields still null.
            if (detectEncoding) {
                if (!detectBig5Encoding(id3v2Title, false) && !detectBig5Encoding(id3v2Artist, false) && !detectBig5Encoding(id3v2Album, false) && !detectBig5Encoding(id3v2Year, false) && !detectBig5Encoding(id3v2Comment, false) && !detectBig5Encoding(id3v2Genre, false) && !detectBig5Encoding(id3v2Lyrics, false) && !detectBig5Encoding(id3v2Artist, true)) {
                    encoding = "ISO-8859-1";
                    if (simplifiedChinese) {
                        encoding = "gb2312";
                    }
                    System.out.println("2 GB GB GB GB GB GB GB GB GB GB GB GB GB GB GB GB GB GB GB GB GB GB GB GB GB GB GB GB GB ");
                }
            }

            // Fields still null are decoded from the ID3v1 bytes with the shared encoding only: no
            // UTF-16 handling and no length caps on this pass.
            if ((id3v2Title != null) && (title == null)) {
                title = new String(id3v2Title, encoding);
                title = title.trim();
            }
            if ((id3v2Artist != null) && (artist == null)) {
                artist = new String(id3v2Artist, encoding);
                artist = artist.trim();
            }
            if ((id3v2Album != null) && (album == null)) {
                album = new String(id3v2Album, encoding);
                album = album.trim();
            }
            if ((id3v2Year != null) && (year == null)) {
                year = new String(id3v2Year, encoding);
                year = year.trim();
            }
            if ((id3v2Comment != null) && (comment == null)) {
                comment = new String(id3v2Comment, encoding);
                comment = comment.trim();
            }
            if ((id3v2Genre != null) && (genre == null)) {
                genre = new String(id3v2Genre, encoding);
                genre = genre.trim();
            }
            if ((id3v2Lyrics != null) && (lyrics == null)) {
                lyrics = new String(id3v2Lyrics, encoding);
                lyrics = lyrics.trim();
            }
            // The stream is closed before the connection that opened it.
            if (ifs != null) {
                ifs.close();
            }
            if (idbf != null) {
                idbf.close();
            }
            return;

        } catch (Exception exception) {
            exception.printStackTrace();
            if (ifs != null) {
                ifs.close();
            }
            if (idbf != null) {
                idbf.close();
            }
            if (isToAnalyseID3v1) {
                throw (new Exception(new StringBuffer().append("loadEncoding:").append(encoding).append("mp3info error (").append(
                        exception.toString()).append(") ").append(filename).toString()));
            }
            return;
        }
    }

    /**
     * Builds an unsigned value from four bytes, most significant first, with 0xFF masks to stop
     * sign extension. Example: 00 00 01 2C gives 300.
     */
    private static long readBigEndianUint32(byte[] bs) {

        long l = 0;

        l |= bs[0] & 0xFF;

        l <<= 8;

        l |= bs[1] & 0xFF;

        l <<= 8;

        l |= bs[2] & 0xFF;

        l <<= 8;

        l |= bs[3] & 0xFF;

        return l;

    }

    /**
     * Null when no tag supplied a title; a first-pass value is trimmed and at most 40 characters.
     */
    public final String getTitle() {
        return title;
    }

    public final String getArtist() {
        return artist;
    }

    public final String getAlbum() {
        return album;
    }

    /**
     * Year text as stored in the tag: at most 8 characters from ID3v2 or MP4, and at most 4 from
     * the 4-byte ID3v1 field.
     */
    public final String getYear() {
        return year;
    }

    /**
     * Filled only when the constructor ran with mode 1, because lyrics frames and atoms are
     * skipped otherwise and ID3v1 has no lyrics field.
     */
    public final String getLyrics() {
        return lyrics;
    }

    /**
     * Genre text as written in the tag, not mapped from a genre number; at most 8 characters when
     * it comes from ID3v2 or MP4.
     */
    public final String getGenre() {
        return genre;
    }

    /**
     * Consumes len bytes by reading them into a 10240-byte scratch array, at most one array's
     * worth per read. Reaching end of stream first throws IOException, and a len of 0 makes one
     * zero-length read and returns.
     */
    private static void skipBytes(InputStream fs, long len) throws IOException {
        byte[] tempBuf = new byte[10240];
        long r = 0;
        if (len > tempBuf.length) {
            r = fs.read(tempBuf, 0, tempBuf.length);
            if (r == -1) {
                throw new IOException("eof when skipbytes");
            }
            len -= r;
        } else {
            r = fs.read(tempBuf, 0, (int) len);
            if (r == -1) {
                throw new IOException("eof when skipbytes");
            }
            len -= r;
        }

        // read may return fewer bytes than requested, so the loop repeats until len reaches 0.
        while (len > 0) {
            if (len > tempBuf.length) {
                r = fs.read(tempBuf, 0, tempBuf.length);
                if (r == -1) {
                    throw new IOException("eof when skipbytes");
                }
                len -= r;
            } else {
                r = fs.read(tempBuf, 0, (int) len);
                if (r == -1) {
                    throw new IOException("eof when skipbytes");
                }
                len -= r;
            }
        }
    }

    /**
     * Fills the whole array, looping because a single read may return fewer bytes. End of stream
     * before the array is full throws IOException, and an empty array returns after one
     * zero-length read.
     */
    private static void readFully(InputStream fs, byte[] b) throws IOException {
        long off = 0;
        long len = b.length;
        long r = fs.read(b, (int) off, (int) (len - off));
        if (r == -1) {
            throw new IOException("eof when skipbytes");
        }
        off += r;
        while (off < len) {
            r = fs.read(b, (int) off, (int) (len - off));
            if (r == -1) {
                throw new IOException("eof when skipbytes");
            }
            off += r;
        }
    }

    /**
     * Same big-endian 32-bit decoding as readBigEndianUint32, written as a sum of shifted bytes
     * with 0xffL masks to keep each byte unsigned. Example: 00 00 02 01 gives 513.
     */
    private static long readFrameSize32(byte[] b) {
        return ((b[3] & 0xffL)
                + ((b[2] & 0xffL) << 8)
                + ((b[1] & 0xffL) << 16)
                + ((b[0] & 0xffL) << 24));
    }

    /**
     * Three-byte big-endian unsigned size read from ID3v2.2 frame headers. Example: 00 01 2C gives
     * 300.
     */
    private static long readBigEndianUint24(byte buf[]) {
        long l = 0;
        l |= buf[0] & 0xFF;
        l <<= 8;
        l |= buf[1] & 0xFF;
        l <<= 8;
        l |= buf[2] & 0xFF;
        return l;
    }
}
