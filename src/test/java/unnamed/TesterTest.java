/*
 * Starts Tester instead of ZMFMain and checks from the output that its handler starts, gets onLoad
 * only once the Help page is parsed and not for the player page, and gets onClick only when the
 * handler item is selected.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import org.junit.Test;

/** Tester is the program with DefaultHandler as its event handler. */
public class TesterTest {

    @Test
    public void handlerGetsLoadAndClick() throws Exception {
        newPhone("tester");
        start("unnamed.Tester");
        assertTrue(output().contains("startHandler"));
        waitPage("Statement");
        select("statement");
        select("agree");
        waitPage("MainPlaySong");
        assertFalse(output().contains("onLoad fuck off"));
        menu("Help");
        waitPage("Help");
        assertTrue("onLoad when the page is parsed", output().contains("onLoad fuck off"));
        assertFalse(output().contains("onClick fuck off"));
        select("handler");
        assertTrue("onClick when selected", output().contains("onClick fuck off"));
    }
}
