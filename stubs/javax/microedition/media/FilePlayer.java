/*
 * Part of the stand-in for the phone's JSR-135 audio player, which MicroEmulator 2.0.4 lacks: the Player that
 * Manager.createPlayer gives for a file:// locator. It opens the file through the phone's file system (JSR-75),
 * takes the duration from the file's size at the bitrate of its first MPEG audio frame, keeps the volume
 * (VolumeControl) and plays silently by the clock.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.media.control.VolumeControl;

final class FilePlayer extends PlayerBase implements VolumeControl {
    private static final int SCAN_BYTES = 64 * 1024;
    private static final int DEFAULT_KBPS = 128;
    // kbit/s by bitrate index: MPEG-1 layers I, II, III, MPEG-2/2.5 layer I, MPEG-2/2.5 layers II and III
    private static final int[][] KBPS = {
        {0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448, 0},
        {0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384, 0},
        {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0},
        {0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256, 0},
        {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0}
    };

    private int kbps = DEFAULT_KBPS;
    private int level = 100;
    private boolean muted;

    FilePlayer(String locator) throws IOException, MediaException {
        super("[phone audio]", locator);
        FileConnection file = (FileConnection) Connector.open(locator, Connector.READ);
        try {
            if (!file.exists()) {
                throw new MediaException("no such file: " + locator);
            }
            long size = file.fileSize();
            InputStream in = file.openInputStream();
            try {
                readFirstFrame(in, size);
            } finally {
                in.close();
            }
            System.out.println("[phone audio] open " + locator + ": " + size + " bytes at " + kbps + " kbit/s, "
                + duration / 1000000 + " s");
        } finally {
            file.close();
        }
    }

    /** Sets the content type and the duration from the first frame header after any ID3v2 tag. */
    private void readFirstFrame(InputStream in, long size) throws IOException {
        byte[] buf = new byte[SCAN_BYTES];
        int n = fill(in, buf);
        long base = 0;
        int from = 0;
        if (n >= 10 && buf[0] == 'I' && buf[1] == 'D' && buf[2] == '3') {
            long tagEnd = 10 + ((buf[6] & 0x7F) << 21 | (buf[7] & 0x7F) << 14 | (buf[8] & 0x7F) << 7 | (buf[9] & 0x7F));
            if ((buf[5] & 0x10) != 0) {
                tagEnd += 10;
            }
            if (tagEnd <= n) {
                from = (int) tagEnd;
            } else {
                skip(in, tagEnd - n);
                base = tagEnd;
                n = fill(in, buf);
            }
        }
        for (int i = from; i + 3 < n; i++) {
            if (bitrate(buf, i) > 0) {
                kbps = bitrate(buf, i);
                contentType = "audio/mpeg";
                // The duration assumes every frame has the first frame's bitrate. For example,
                // 4,000,000 bytes from that frame on at 128 kbit/s give 4,000,000 × 8000 / 128 =
                // 250,000,000 µs, which is 250 s. A variable-bitrate file gets only this estimate.
                duration = (size - base - i) * 8000 / kbps;
                return;
            }
        }
        contentType = "application/octet-stream";
        duration = size * 8000 / kbps;
    }

    /** The bitrate in kbit/s of the MPEG audio frame header at b[i], 0 if there is none. */
    private static int bitrate(byte[] b, int i) {
        if ((b[i] & 0xFF) != 0xFF || (b[i + 1] & 0xE0) != 0xE0) {
            return 0;
        }
        int version = (b[i + 1] >> 3) & 3;
        int layer = (b[i + 1] >> 1) & 3;
        int index = (b[i + 2] >> 4) & 15;
        int sampleRate = (b[i + 2] >> 2) & 3;
        if (version == 1 || layer == 0 || sampleRate == 3) {
            return 0;
        }
        if (version == 3) {
            return KBPS[3 - layer][index];
        }
        return KBPS[layer == 3 ? 3 : 4][index];
    }

    private static int fill(InputStream in, byte[] buf) throws IOException {
        int n = 0;
        while (n < buf.length) {
            int read = in.read(buf, n, buf.length - n);
            if (read < 0) {
                break;
            }
            n += read;
        }
        return n;
    }

    private static void skip(InputStream in, long count) throws IOException {
        while (count > 0) {
            long skipped = in.skip(count);
            if (skipped <= 0) {
                if (in.read() < 0) {
                    return;
                }
                skipped = 1;
            }
            count -= skipped;
        }
    }

    public synchronized int setLevel(int level) {
        int newLevel = Math.max(0, Math.min(100, level));
        if (newLevel != this.level) {
            this.level = newLevel;
            System.out.println("[phone audio] volume " + newLevel);
            post(PlayerListener.VOLUME_CHANGED, this);
        }
        return newLevel;
    }

    public synchronized int getLevel() {
        return level;
    }

    public synchronized void setMute(boolean mute) {
        if (mute != muted) {
            muted = mute;
            System.out.println("[phone audio] " + (mute ? "mute" : "unmute"));
            post(PlayerListener.VOLUME_CHANGED, this);
        }
    }

    public synchronized boolean isMuted() {
        return muted;
    }
}
