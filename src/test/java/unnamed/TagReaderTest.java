package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import sun.media.mp3.MediaInfo;

/** The tags of the MP3 files as Music library -> Update library reads them (Id3TagReader through MediaInfo). */
public class TagReaderTest {

    @BeforeClass
    public static void phoneWithTaggedFiles() throws Exception {
        newPhone("tagreader");
        // Only an ID3v1 tag.
        new Mp3(0, 0).v1("Old Song", "Old Band", "Old Album", "1999", 17).write(file("E:/v1.mp3"));
        // Both a v2.2 and a v1 tag; the expected values are the v2.2 ones.
        new Mp3(2, 0).tags("Two Two", "Artist 22", "Album 22", "Jazz", "1987").lyrics("", "La la la\nline two").cover(40, 30)
                .v1("V1 Title", "V1 Artist", "V1 Album", "1999", 17).write(file("E:/v22.mp3"));
        // Text encoding 1 and a file in a subfolder of c:/Data.
        new Mp3(3, 1).tags("Ünïcödé 月亮", "Zoë & 王菲", "Ålbum ß", "Pop", "2003").lyrics("", "第一行\nSecond ♪").cover(16, 16)
                .write(file("c:/Data/sub/v23.mp3"));
        new Mp3(4, 3).tags("Four", "Artist 24", "Album 24", "Rock", "2010").lyrics("", "Four lyrics").cover(120, 90)
                .write(file("E:/v24.mp3"));
        new Mp3(3, 0).tags("Café Müller", "Beyoncé", "Plain Album", "Chanson", "1975").write(file("E:/latin1.mp3"));
        new Mp3(3, 0).charset("Big5").tags("月亮代表我的心", "鄧麗君", "島國之情歌", "流行", "1977").lyrics("", "你問我愛你有多深")
                .write(file("c:/Data/sub/big5.mp3"));
        new Mp3(3, 0).charset("GB2312").tags("甜蜜蜜", "邓丽君", "岛国情歌", "流行", "1979").lyrics("", "你问我爱你有多深")
                .write(file("c:/Data/gb.mp3"));
        // an MP4 file whose title atom name lies in the last bytes of the first 5 KB that the reader scans
        byte[] title = "Edge of the block".getBytes("UTF-8");
        // Zero-filled apart from the atoms written below, so no other atom is found.
        ByteBuffer m4a = ByteBuffer.allocate(150000);
        m4a.position(4);
        m4a.put("ftyp".getBytes());
        m4a.position(5118);
        // Atom size 24 + title length is the 8-byte atom header plus the 16-byte data header:
        // size, "data", type 1 and a zero. The UTF-8 title follows.
        m4a.putInt(24 + title.length).put("\u00a9nam".getBytes("ISO-8859-1")).putInt(16 + title.length).put("data".getBytes())
                .putInt(1).putInt(0).put(title);
        Files.write(file("E:/edge.m4a").toPath(), m4a.array());
        start("unnamed.ZMFMain");
        accept();
        menu("Music library");
        waitPage("List");
        updateLibrary();
    }

    static MediaInfo track(String path) {
        Vector<?> library = app().playlistPlayer.getLibrary();
        for (Object track : library)
            if (((MediaInfo) track).getPath().equals("file:///" + path))
                return (MediaInfo) track;
        throw new AssertionError("not in the library: " + path);
    }

    /** title, artist, album, genre, year, lyrics; null: not checked. */
    static MediaInfo check(String path, String... expected) {
        MediaInfo track = track(path);
        // Same order as the expected values: title, artist, album, genre, year, lyrics.
        String[] shown = { track.getName(), track.getArtist(), track.getAlbum(), track.getGenre(), track.getYear(), track.getLyrics() };
        for (int i = 0; i < expected.length; i++)
            if (expected[i] != null)
                assertEquals(path + " field " + i, expected[i], shown[i]);
        return track;
    }

    @Test
    public void id3v1AndV22() throws Exception {
        // not checked: the ID3v1 genre (the index byte becomes a character) and year (never handed to MediaInfo)
        check("E:/v1.mp3", "Old Song", "Old Band", "Old Album");
        MediaInfo v22 = check("E:/v22.mp3", "Two Two", "Artist 22", "Album 22", "Jazz", "1987", "La la la\nline two");
        // The v2.2 cover must be decoded at its 40 px width.
        assertNotNull(v22.cover);
        assertEquals(40, v22.cover.getWidth());
    }

    @Test
    public void unicodeV23AndV24() throws Exception {
        MediaInfo v23 = check("c:/Data/sub/v23.mp3", "Ünïcödé 月亮", "Zoë & 王菲", "Ålbum ß", "Pop", "2003", "第一行\nSecond ♪");
        assertEquals(16, v23.cover.getHeight());
        // 2.4: year not checked (TDRC is not read); the cover frame is over 128 bytes (a synchsafe size)
        MediaInfo v24 = check("E:/v24.mp3", "Four", "Artist 24", "Album 24", "Rock", null, "Four lyrics");
        assertEquals(120, v24.cover.getWidth());
        // The title atom lies near the end of the scanned block.
        check("E:/edge.m4a", "Edge of the block");
    }

    @Test
    public void localEncodings() throws Exception {
        // with Big5 and GB2312 known, encoding 0 is never read as Latin-1: title and artist not checked
        check("E:/latin1.mp3", null, null, "Plain Album", "Chanson", "1975");
        check("c:/Data/sub/big5.mp3", "月亮代表我的心", "鄧麗君", "島國之情歌", "流行", "1977", "你問我愛你有多深");
        check("c:/Data/gb.mp3", "甜蜜蜜", "邓丽君", "岛国情歌", "流行", "1979", "你问我爱你有多深");
    }
}
