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

/** Jobs 9 and 10: the player page and its keys, play modes, pause and exit (in this order, on one phone). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayerTest {

    @BeforeClass
    public static void library() throws Exception {
        newPhone("player");
        new Mp3(3, 0).tags("Alpha", "Ann", "First", "Pop", "2001").lyrics("", "Alpha lyrics").cover(50, 50).write(file("E:/a.mp3"), 30);
        new Mp3(3, 0).tags("Beta", "Bob", "First", "Pop", "2002").write(file("E:/b.mp3"), 2);
        new Mp3(3, 0).tags("Gamma", "Bob", "First", "Pop", "2003").write(file("E:/c.mp3"), 2);
        start("unnamed.ZMFMain");
        accept();
        assertEquals("No tracks. Please update the library.", item("lyrics").text);
        menu("Music library");
        waitPage("List");
        updateLibrary();
        key(BACK);
        waitPage("MainPlaySong");
    }

    static String playing() {
        return app().currentTrack.getName();
    }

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
        waitFor("play", () -> app().ls.isPlaying());
        assertEquals("Ann", item("songArtist").text);
        assertEquals("Alpha lyrics", item("lyrics").text);
        assertNotNull(item("songCover").image);
        Thread.sleep(1200);
        assertTrue("the time runs", app().ls.getPosition() >= 1);
        key(UP);
        assertEquals(60, app().ls.volume);
        assertEquals(60, ((VolumeControl) app().ls.player.getControl("VolumeControl")).getLevel());
        key('6', '6');
        assertTrue(app().ls.getPosition() >= 16);
        key(SELECT);
        int paused = app().ls.getPosition();
        Thread.sleep(2500);
        key('6');
        assertEquals("a seek while paused goes 8 s from where it paused", paused + 8, app().ls.getPosition());
        key(SELECT);
        key(LEFT);
        assertEquals("past 8 s, previous restarts the track", "Alpha", playing());
        assertTrue(app().ls.getPosition() < 8);
        key(RIGHT);
        assertEquals("Beta", playing());
        key(LEFT);
        assertEquals("Alpha", playing());
        key(RIGHT);
        waitFor("the next track at the end of Beta", () -> playing().equals("Gamma") && app().ls.isPlaying());
        waitFor("repeat: from the last to the first", () -> playing().equals("Alpha") && app().ls.isPlaying());
        key(DOWN);
        assertEquals(50, app().ls.volume);
    }

    @Test
    public void modesFollowSettings() throws Exception {
        settings("repeaton");
        key(RIGHT, RIGHT);
        assertEquals("Gamma", playing());
        Thread.sleep(3000);
        assertEquals("no repeat: the last track stops the list", "Gamma", playing());
        assertFalse(app().ls.isPlaying());
        settings("shuffleon");
        java.lang.reflect.Field mode = app().ls.getClass().getDeclaredField("playMode");
        mode.setAccessible(true);
        assertEquals("shuffle", 3, mode.getInt(app().ls));
        settings("shuffleon");
        assertEquals("linear", 1, mode.getInt(app().ls));
    }

    @Test
    public void notPlayableAndSleep() throws Exception {
        key(LEFT, LEFT);
        assertEquals("Alpha", playing());
        assertTrue(file("E:/b.mp3").delete());
        key(RIGHT);
        key(SELECT);
        assertEquals("Play failed. Song may be deleted.", app().toastText);
        app().lastKey = System.currentTimeMillis() - 295000;
        waitFor("the sleep toast", () -> app().toastText.equals("Sleep mode...."));
        key(LEFT);
        waitFor("Alpha again", () -> playing().equals("Alpha") && app().ls.isPlaying());
    }

    @Test
    public void pauseAndExitKeepTrackAndVolume() throws Exception {
        key(RIGHT, RIGHT, UP, UP);
        assertEquals("Gamma", playing());
        MIDletBridge.getMIDletAccess().pauseApp();
        assertEquals("PAUSE EVENT", app().toastText);
        assertNull("the player is released", app().ls.player);
        menu("Exit");
        waitFor("the exit", () -> output().contains("notifyDestroyed"));
        String again = startAgain("unnamed.ZMFMain");
        assertTrue(again, again.contains("TRACK 2 VOLUME 70\n"));
    }
}
