/*
 * Drives the player page of one phone through four tests that run in name order and build on each
 * other's state: the current track, the settings and a deleted file. Before any test, library
 * writes three tagged MP3 files, accepts the statement, updates the music library and returns to
 * the player page; the tracks are then Alpha, Beta and Gamma in that order. Keys go through the
 * Phone helpers, and the checks read the app's playlistPlayer fields and the page items directly.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import javax.microedition.media.control.VolumeControl;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import org.microemu.MIDletBridge;

/** The player page and its keys, play modes, pause and exit (in this order, on one phone). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayerTest {

    @BeforeClass
    public static void library() throws Exception {
        newPhone("player");
        // Only Alpha carries lyrics and a 50x50 cover, which the first test reads from the lyrics
        // and songCover items.
        new Mp3(3, 0).tags("Alpha", "Ann", "First", "Pop", "2001").lyrics("", "Alpha lyrics").cover(50, 50).write(file("E:/a.mp3"), 30);
        new Mp3(3, 0).tags("Beta", "Bob", "First", "Pop", "2002").write(file("E:/b.mp3"), 2);
        new Mp3(3, 0).tags("Gamma", "Bob", "First", "Pop", "2003").write(file("E:/c.mp3"), 2);
        start("unnamed.ZMFMain");
        accept();
        // With no tracks yet, the lyrics item asks for a library update.
        assertEquals("No tracks. Please update the library.", item("lyrics").text);
        menu("Music library");
        waitPage("List");
        updateLibrary();
        key(BACK);
        waitPage("MainPlaySong");
    }

    /**
     * Name of the app's current track, compared by the tests with the titles written in library.
     */
    static String playing() {
        return app().currentTrack.getName();
    }

    /**
     * Selecting an id flips that setting, as modesFollowSettings shows with shuffleon; the wait
     * for the player page keeps the next key from going to the Settings page.
     */
    static void settings(String... ids) throws Exception {
        menu("Settings");
        waitPage("Settings");
        for (String id : ids)
            select(id);
        key(BACK);
        waitPage("MainPlaySong");
    }

    @Test
    public void keysPlayShowAndMoveOn() throws Exception {
        assertEquals("Alpha", item("songTitle").text);
        key(SELECT);
        waitFor("play", () -> app().playlistPlayer.isPlaying());
        assertEquals("Ann", item("songArtist").text);
        assertEquals("Alpha lyrics", item("lyrics").text);
        assertNotNull(item("songCover").image);
        Thread.sleep(1200);
        assertTrue("the time runs", app().playlistPlayer.getPosition() >= 1);
        key(UP);
        // One UP raises the volume from 50 to 60, and the same level reaches the player's
        // VolumeControl; DOWN at the end brings it back to 50.
        assertEquals(60, app().playlistPlayer.volume);
        assertEquals(60, ((VolumeControl) app().playlistPlayer.player.getControl("VolumeControl")).getLevel());
        // Each 6 jumps 8 s ahead, so two presses put the position at 16 s or more.
        key('6', '6');
        assertTrue(app().playlistPlayer.getPosition() >= 16);
        key(SELECT);
        int paused = app().playlistPlayer.getPosition();
        // The pause lasts 2.5 s, yet the seek lands exactly 8 s after the paused position, so a
        // paused track's time does not run.
        Thread.sleep(2500);
        key('6');
        assertEquals("a seek while paused goes 8 s from where it paused", paused + 8, app().playlistPlayer.getPosition());
        key(SELECT);
        // SELECT resumes; LEFT then restarts Alpha because it is past 8 s, while LEFT from Beta
        // just after it starts goes back a track.
        key(LEFT);
        assertEquals("past 8 s, previous restarts the track", "Alpha", playing());
        assertTrue(app().playlistPlayer.getPosition() < 8);
        key(RIGHT);
        assertEquals("Beta", playing());
        key(LEFT);
        assertEquals("Alpha", playing());
        key(RIGHT);
        // Beta ends during the first wait and Gamma starts; with repeat on by default, the end of
        // Gamma wraps to Alpha.
        waitFor("the next track at the end of Beta", () -> playing().equals("Gamma") && app().playlistPlayer.isPlaying());
        waitFor("repeat: from the last to the first", () -> playing().equals("Alpha") && app().playlistPlayer.isPlaying());
        key(DOWN);
        assertEquals(50, app().playlistPlayer.volume);
    }

    @Test
    public void modesFollowSettings() throws Exception {
        // Selecting repeaton turns repeat off, so after two RIGHTs from Alpha the end of Gamma
        // leaves it current and stopped.
        settings("repeaton");
        key(RIGHT, RIGHT);
        assertEquals("Gamma", playing());
        Thread.sleep(3000);
        assertEquals("no repeat: the last track stops the list", "Gamma", playing());
        assertFalse(app().playlistPlayer.isPlaying());
        settings("shuffleon");
        // playMode is read by reflection; each selection of shuffleon flips it between 3 (shuffle)
        // and 1 (linear).
        java.lang.reflect.Field mode = app().playlistPlayer.getClass().getDeclaredField("playMode");
        mode.setAccessible(true);
        assertEquals("shuffle", 3, mode.getInt(app().playlistPlayer));
        settings("shuffleon");
        assertEquals("linear", 1, mode.getInt(app().playlistPlayer));
    }

    @Test
    public void notPlayableAndSleep() throws Exception {
        // Starts from Gamma, where the previous test stopped; two LEFTs reach Alpha.
        key(LEFT, LEFT);
        assertEquals("Alpha", playing());
        // With Beta's file deleted, moving to it and pressing SELECT gives the play-failed toast
        // instead of playback.
        assertTrue(file("E:/b.mp3").delete());
        key(RIGHT);
        key(SELECT);
        assertEquals("Play failed. Song may be deleted.", app().toastText);
        // Setting the last key time 295 s back brings on sleep mode within the wait instead of
        // after minutes of idling.
        app().lastKey = System.currentTimeMillis() - 295000;
        waitFor("the sleep toast", () -> app().toastText.equals("Sleep mode...."));
        key(LEFT);
        waitFor("Alpha again", () -> playing().equals("Alpha") && app().playlistPlayer.isPlaying());
    }

    @Test
    public void pauseAndExitKeepTrackAndVolume() throws Exception {
        // From Alpha two RIGHTs reach Gamma, the deleted Beta still counting as a step, and two
        // UPs raise the volume from 50 to 70.
        key(RIGHT, RIGHT, UP, UP);
        assertEquals("Gamma", playing());
        // pauseApp through MIDletBridge plays the part of the phone pausing the program; the app
        // shows a toast and releases its player.
        MIDletBridge.getMIDletAccess().pauseApp();
        assertEquals("PAUSE EVENT", app().toastText);
        assertNull("the player is released", app().playlistPlayer.player);
        menu("Exit");
        waitFor("the exit", () -> output().contains("notifyDestroyed"));
        // The restarted app reports the stored track index 2, Gamma counting from 0, and volume
        // 70.
        String again = startAgain("unnamed.ZMFMain");
        assertTrue(again, again.contains("TRACK 2 VOLUME 70\n"));
    }
}
