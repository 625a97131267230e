/*
 * The tests share one running MIDlet, started and taken past the statement once per class, so each
 * one ends on the player page. They check that Down moves focus only through actionable widgets on
 * screen and scrolls forward to the Help page's end, and that a jump link focuses and scrolls to
 * its target. They also check that the options menu wraps and Back closes only the menu, and that
 * the toast appears and clears.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The page canvas, its focus and scroll rules and the options menu. */
public class PagesTest {

    @BeforeClass
    public static void toPlayerPage() throws Exception {
        newPhone("pages");
        start("unnamed.ZMFMain");
        accept();
    }

    @Test
    public void helpScrollsToItsEndAndBackReturns() throws Exception {
        menu("Help");
        waitPage("Help");
        assertTrue("${version} filled from $version=", item("version").text.endsWith("1.0"));
        assertFalse("a long page shows its scrollbar", item("scrollbar").hidden);
        Widget bar = item("scrollbar");
        Widget thumb = item("but_scroll");
        assertEquals(0, page().scrollOffset);
        assertEquals("the first link on screen has the focus", item("go_player"), focused());
        int before = page().scrollOffset;
        // Presses Down up to 40 times until handler has the focus; a press that leaves no widget
        // focused is skipped.
        for (int i = 0; i < 40 && focused() != item("handler"); i++) {
            key(DOWN);
            Widget widget = focused();
            if (widget == null)
                continue;
            assertTrue("focus only on actionable widgets", widget.isActionable());
            // On screen means between y 40 and 300 once the scroll offset is subtracted, inside
            // the 320-pixel-high display.
            assertTrue("the focused widget is on the screen: " + widget.elementId + " y=" + widget.posY + " h=" + widget.height + " scroll=" + page().scrollOffset,
                    widget.posY - page().scrollOffset >= 40 && widget.posY + widget.height - page().scrollOffset <= 300);
            assertTrue("scrolls only forward", page().scrollOffset >= before);
            before = page().scrollOffset;
        }
        assertEquals(item("handler"), focused());
        page().repaint();
        page().serviceRepaints();
        assertEquals("the thumb at the end of the bar", bar.posY + bar.height - thumb.height, thumb.posY);
        key(DOWN);
        assertEquals("no scrolling past the end", before, page().scrollOffset);
        for (int i = 0; i < 40 && page().scrollOffset > 0; i++)
            key(UP);
        assertEquals(0, page().scrollOffset);
        key(BACK);
        waitPage("MainPlaySong");
    }

    @Test
    public void jumpToItemMovesFocusAndScroll() throws Exception {
        menu("Help");
        waitPage("Help");
        select("go_files");
        assertEquals(item("files"), focused());
        Widget target = item("files");
        assertTrue(page().scrollOffset > 0);
        assertTrue(target.posY - page().scrollOffset >= 40 && target.posY + target.height - page().scrollOffset <= 300);
        key(BACK);
        waitPage("MainPlaySong");
    }

    @Test
    public void menuListsItemsWrapsAndCloses() throws Exception {
        assertEquals(5, page().menuItems.size());
        String[] captions = { "Music library", "Now Playing", "Settings", "Help", "Exit" };
        for (int i = 0; i < captions.length; i++)
            assertEquals(captions[i], ((SelectOption) page().menuItems.elementAt(i)).value);
        // Up from the first entry wraps to Exit, and Back then closes the menu without leaving the
        // page.
        key(MENU, UP, BACK);
        assertEquals("Back closes the menu only", "MainPlaySong", page().pageTitle);
        // The menu opens on its first entry, so three Up presses wrap from 0 to 4 (Exit), then 3
        // (Help), then 2 (Settings).
        key(MENU, UP, UP, UP, SELECT);
        waitPage("Settings");
        key(BACK);
        waitPage("MainPlaySong");
    }

    @Test
    public void toastShowsAndGoes() throws Exception {
        // With nothing focused on the player page and no songs on this phone, Select shows the
        // play failure toast; waitFor allows 20 seconds for it to clear.
        assertNull(focused());
        key(SELECT);
        assertEquals("Play failed. No song in list.", app().toastText);
        waitFor("the toast to go", () -> app().toastText.length() == 0);
        assertNotNull(page());
    }
}
