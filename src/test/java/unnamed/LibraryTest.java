/*
 * Drives one phone with a shared music library: the class setup writes thirteen tagged MP3 files
 * and runs the first library update. The tests then run in name order, each relying on what the
 * earlier ones left. Browsing sees all thirteen tracks, the update test deletes one file and
 * rescans to twelve, the Now Playing test edits the playing list, and the track list test checks
 * saved lists from a restarted JVM.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import sun.media.mp3.MediaInfo;

/** Update the library, browse it, keep track lists (in this order, on one phone). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LibraryTest {

    /**
     * Files 0 to 5 go to E:/, 6 to 9 to c:/Data/rock and 10 to 12 to c:/Data/more/deep. Titles run
     * from Song A to Song M, even files are by Ann and odd ones by Bob, files below 7 are on album
     * First, and files whose index divides by 3 are Jazz. Each file is padded to 10 seconds, or
     * 160000 bytes.
     */
    @BeforeClass
    public static void phoneWithMusic() throws Exception {
        newPhone("library");
        for (int i = 0; i < 13; i++) {
            String folder = i < 6 ? "E:/" : i < 10 ? "c:/Data/rock/" : "c:/Data/more/deep/";
            new Mp3(3, 0).tags("Song " + (char) ('A' + i), i % 2 == 0 ? "Ann" : "Bob", i < 7 ? "First" : "Second",
                    i % 3 == 0 ? "Jazz" : "Rock", "2001").write(file(folder + "song" + i + ".mp3"), 10);
        }
        start("unnamed.ZMFMain");
        accept();
        menu("Music library");
        waitPage("List");
        updateLibrary();
        home();
    }

    /** Back until the player page. */
    static void home() throws Exception {
        // Presses Back at most eight times and stops once the player page is up; waitPage then
        // fails after its timeout if that page never came.
        for (int i = 0; i < 8 && !page().pageTitle.equals("MainPlaySong"); i++) {
            key(BACK);
            Thread.sleep(300);
        }
        waitPage("MainPlaySong");
    }

    /**
     * Counts library entries, skipping any whose text is ":..:".
     */
    static int tracks() {
        int n = 0;
        for (Object track : app().playlistPlayer.getLibrary())
            if (!track.toString().equals(":..:"))
                n++;
        return n;
    }

    /** Waits for the list page whose sub-header starts with title. */
    static void waitList(String title) throws Exception {
        // The sub-header can be missing while the page loads; waitFor retries through the null and
        // any exception until it exists and matches.
        waitFor("list " + title, () -> page().findItem("subHeader") != null && page().findItem("subHeader").text.startsWith(title));
        waitPage("List");
    }

    /** Opens the row of the list page whose caption is text. */
    static void open(String text) throws Exception {
        // Row captions have ids c0 to c9 and each row itself has the bare number, so a match in c3
        // selects item 3.
        for (int i = 0; i < 10; i++)
            if (!item("c" + i).hidden && item("c" + i).text.equals(text)) {
                select(String.valueOf(i));
                return;
            }
        throw new AssertionError("no row " + text);
    }

    /** Opens the entry of the Music library page whose focus bar is listBK + n (2 All tracks ... 6 Track lists). */
    static void library(int n) throws Exception {
        menu("Music library");
        waitPage("List");
        while (!focused().onFocus.equals("listBK" + n))
            key(DOWN);
        key(SELECT);
        waitPage("List");
    }

    @Test
    public void libraryUpdateScansFoldersAndDropsGoneFiles() throws Exception {
        // This test runs after browsePagesAndGroups, so all thirteen tracks are still there;
        // deleting song12 and updating again must bring the count to twelve.
        assertEquals(13, tracks());
        assertTrue(new File(file("c:/private"), "lyricsplayer.db").length() > 0);
        assertTrue(output().contains("listAudioFiles adding 1file:///c:/Data/more/deep/song12.mp3"));
        assertTrue(file("c:/Data/more/deep/song12.mp3").delete());
        menu("Music library");
        waitPage("List");
        updateLibrary();
        assertEquals(12, tracks());
        home();
    }

    @Test
    public void browsePagesAndGroups() throws Exception {
        // Thirteen tracks at ten rows a page give page 1 with rows 0 to 9 and page 2 with rows 0
        // to 2, so row 3 of page 2 stays hidden.
        library(2);
        assertTrue(item("subHeader").text.endsWith("(P.1/2)"));
        assertEquals("Song A - Ann", item("c0").text);
        assertFalse(item("9").hidden);
        key(RIGHT);
        assertTrue(item("subHeader").text.endsWith("(P.2/2)"));
        assertFalse(item("2").hidden);
        assertTrue("rows past the end stay hidden", item("3").hidden);
        key(RIGHT);
        assertTrue("pages wrap", item("subHeader").text.endsWith("(P.1/2)"));
        home();

        library(3);
        assertEquals("Ann", item("c0").text);
        assertEquals("Bob", item("c1").text);
        assertTrue(item("2").hidden);
        // Bob has the odd files, Songs B, D, F, H, J and L, so row 1 of his list is Song D.
        open("Bob");
        waitPage("List");
        assertEquals("Song B - Bob", item("c0").text);
        select("1");
        waitPage("MainPlaySong");
        waitFor("the track to play", () -> app().playlistPlayer.isPlaying());
        assertEquals("Song D", app().currentTrack.getName());
        key(SELECT);

        library(5);
        assertEquals("Jazz", item("c0").text);
        assertEquals("Rock", item("c1").text);
        home();
    }

    @Test
    public void nowPlayingKeepsThePlayingTrack() throws Exception {
        menu("Settings");
        waitPage("Settings");
        select("repeaton");
        home();
        library(2);
        // With twelve tracks left after the update test, row 2 of All tracks is Song C.
        select("2");
        waitPage("MainPlaySong");
        waitFor("Song C to play", () -> app().playlistPlayer.isPlaying() && "Song C".equals(item("songTitle").text));
        menu("Now Playing");
        waitList("Now Playing");
        focus("0");
        menu("Remove from list");
        waitFor("the removal", () -> "Song B - Bob".equals(page().findItem("c0").text));
        waitList("Now Playing");
        home();
        assertEquals("removing a track before it", "Song C", item("songTitle").text);
        menu("Now Playing");
        waitList("Now Playing");
        menu("Remove all from list");
        // Remove all leaves the playing Song C as the only row.
        waitFor("the removal", () -> page().findItem("1").hidden && "Song C - Ann".equals(page().findItem("c0").text));
        // Only output printed after this point is searched, so earlier starts and ends of media do
        // not count.
        int removed = output().length();
        waitFor("the end of Song C", () -> output().indexOf("[phone audio] end of media", removed) >= 0);
        Thread.sleep(1000);
        assertFalse("no repeat: the last track of the list stops", output().substring(removed).contains("[phone audio] start"));
        home();
    }

    @Test
    public void trackListsStayAcrossStarts() throws Exception {
        library(6);
        menu("Create new list");
        type("Road", "OK");
        waitFor("the new list", () -> page().findItem("c0") != null && "Road".equals(page().findItem("c0").text));
        home();

        library(2);
        // Song A (row 0) and Song C (row 2) go to Road, and Song D (row 3) goes to My Favourite.
        focus("0");
        menu("Add to track list");
        waitList("Select track list");
        assertEquals("Road", item("c0").text);
        select("0");
        waitList("All tracks");
        focus("2");
        menu("Add to track list");
        waitList("Select track list");
        select("0");
        waitList("All tracks");
        focus("3");
        menu("Add to My Favourite");
        waitFor("the toast", () -> app().toastText.equals("Added to My Favourite"));
        home();

        library(6);
        open("Road");
        waitList("Road");
        assertEquals("Song A - Ann", item("c0").text);
        assertEquals("Song C - Ann", item("c1").text);
        focus("0");
        menu("Remove from list");
        waitFor("the removal", () -> page().findItem("1").hidden && "Song C - Ann".equals(page().findItem("c0").text));
        waitList("Road");
        home();
        menu("Exit");
        waitFor("the exit", () -> output().contains("notifyDestroyed"));

        // The restarted JVM prints one LIST line per saved list: Road keeps only Song C after Song
        // A was removed, and the list filled by Add to My Favourite holds Song D.
        String again = startAgain("unnamed.ZMFMain");
        assertTrue(again, again.contains("LIST Road: Song C\n"));
        assertTrue(again, again.contains("LIST XpX@$#^#%&pXpXp: Song D\n"));
    }
}
