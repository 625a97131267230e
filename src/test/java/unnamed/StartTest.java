/*
 * Runs the app on a new phone: a Loading page comes first, then the Statement page at 240x320, and
 * ticking and agreeing opens the player page. After Exit, a restart goes straight to the player
 * page because the acceptance is stored.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import org.junit.Test;

/** The Statement page on a first run, the player page once the statement is accepted. */
public class StartTest {

    @Test
    public void statementFirstThenPlayerPage() throws Exception {
        newPhone("start");
        start("unnamed.ZMFMain");
        // The dummy page must be generated before the index page from the /240/ folder, the one
        // matching the 240-pixel width.
        assertTrue("the Loading... page comes first", output().indexOf("GenPage ++++++++++++++++++++++++++ dummy") < output().indexOf("GenPage ++++++++++++++++++++++++++ /240/index1_eng.zpml"));
        waitPage("Statement");
        assertEquals(240, page().getWidth());
        assertEquals(320, page().getHeight());
        assertEquals(240, app().deviceWidth);
        select("statement");
        assertEquals("1", item("statement").value);
        select("agree");
        waitPage("MainPlaySong");
        menu("Exit");
        waitFor("the records", () -> output().contains("notifyDestroyed"));
        assertTrue(startAgain("unnamed.ZMFMain").contains("PAGE MainPlaySong"));
    }
}
