/*
 * Checks on one phone that choices on the Settings page are stored and shown again after a
 * restart: a skin, grouped options, toggles and a background picture chosen with the file browser.
 * The test writes a valid PNG and a text file named bad.png, makes its choices, exits, and reads
 * the records and page dumps that startAgain returns. pick, open and indexOf drive the file
 * browser's List screens; PhotoTest uses pick too.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import java.awt.image.BufferedImage;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.List;

import org.junit.Test;

/** Stored choices on the settings page, skins and the background image. */
public class SettingsTest {

    @Test
    public void choicesAndBackgroundStayAcrossStarts() throws Exception {
        newPhone("settings");
        BufferedImage picture = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        picture.setRGB(5, 5, 0xFF0000);
        // A 40x30 PNG for the background, and a text file with a .png name for the error path.
        ImageIO.write(picture, "png", file("E:/pic.png"));
        FileOutputStream bad = new FileOutputStream(file("E:/bad.png"));
        bad.write("not a picture".getBytes());
        bad.close();
        start("unnamed.ZMFMain");
        accept();
        menu("Settings");
        waitPage("Settings");
        // skin4 starts chosen; choosing skin3 clears it, so a group keeps one choice.
        assertEquals("1", item("skin4").value);
        select("skin3");
        assertEquals("one choice a group", "0", item("skin4").value);
        assertEquals("1", item("skin3").value);
        select("mode2");
        assertEquals("0", item("mode1").value);
        select("lyrics3");
        select("shuffleon");
        select("repeaton");
        // repeaton starts at 1 and one selection turns it to 0.
        assertEquals("0", item("repeaton").value);

        select("UserBackgroundUpload");
        // The unreadable picture brings an alert and then the page with the value still empty;
        // Cancel in the browser also leaves it empty.
        pick("E:/", "bad.png");
        waitFor("the error alert", () -> screen() instanceof Alert);
        waitFor("the page again", () -> screen() == page());
        assertEquals("", item("UserBackgroundUpload").value);
        select("UserBackgroundUpload");
        choose("Cancel");
        waitFor("the page again", () -> screen() == page());
        assertEquals("", item("UserBackgroundUpload").value);
        select("UserBackgroundUpload");
        pick("E:/", "pic.png");
        waitFor("the page again", () -> screen() == page());
        assertEquals("E:/pic.png", item("UserBackgroundUpload").value);
        // The 40-pixel-wide picture is shown 60 pixels wide on the page.
        assertEquals(60, item("UserBackgroundUpload").image.getWidth());

        key(BACK);
        waitPage("MainPlaySong");
        // The background item must show the very image object the app keeps, not a copy.
        assertSame("the background behind the page", app().img_UserBackground, item("UserBackgroundID").image);
        menu("Exit");
        waitFor("the exit", () -> output().contains("notifyDestroyed"));

        // The output holds one RECORD line per stored choice and a PAGE dump per page,
        // MainPlaySong before Settings, or the substrings below would throw.
        String again = startAgain("unnamed.ZMFMain", "Settings");
        assertTrue(again, again.contains("SKIN skin3"));
        for (String record : new String[] { "skin3=1", "skin4=0", "mode2=1", "mode1=0", "lyrics3=1", "lyrics1=0",
                "shuffleon=1", "repeaton=0", "UserBackgroundUpload=E:/pic.png" })
            assertTrue(record, again.contains("RECORD " + record + "\n"));
        String settings = again.substring(again.indexOf("PAGE Settings"));
        assertTrue(settings.contains("ITEM skin3 value=1 color=14369536 "));
        assertTrue(settings.contains("ITEM lyrics3 value=1 "));
        assertTrue(settings.contains("ITEM repeaton value=0 "));
        String player = again.substring(again.indexOf("PAGE MainPlaySong"), again.indexOf("PAGE Settings"));
        assertFalse("no animation section with animations off", player.contains("ITEM AniAlbumPhoto"));
    }

    /** Opens a root of the file browser, then picks a file in it. */
    static void pick(String root, String name) throws Exception {
        open(root);
        open(name);
    }

    /**
     * Waits until a List on screen holds the entry, then selects it and chooses Select, so each
     * level of the browser must have loaded first.
     */
    static void open(String entry) throws Exception {
        waitFor(entry, () -> screen() instanceof List && indexOf((List) screen(), entry) >= 0);
        List list = (List) screen();
        list.setSelectedIndex(indexOf(list, entry), true);
        choose("Select");
    }

    /**
     * Exact text match; -1 when absent, which keeps open waiting.
     */
    static int indexOf(List list, String entry) {
        for (int i = 0; i < list.size(); i++)
            if (list.getString(i).equals(entry))
                return i;
        return -1;
    }
}
