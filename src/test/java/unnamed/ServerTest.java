/*
 * Tests the app's pages loaded from a content server run as a separate Java process, in name order
 * on one phone: an empty page, form fields sent by GET and POST with back and forward history,
 * pages that refresh or poll, and the toast when the server is gone. serverStartPage starts the
 * server and opens the Content server page from Help, and each test ends back on that page for the
 * next one. The static helpers find widgets by form name or shown text, move focus with DOWN and
 * select them; PhotoTest uses them too.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import java.io.File;

import javax.microedition.lcdui.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Server pages through HttpFetcher and the proxy setting, forms by GET and POST, history, REFRESH, POLLING. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServerTest {
    /**
     * Shared by the tests and by PhotoTest; serverDownShowsToast ends it before stopServer does.
     */
    static Process server;

    @BeforeClass
    public static void serverStartPage() throws Exception {
        // Same Java and classpath as the tests, so stubs.ContentServer serves the stubs/content
        // folder on port 18080; inheritIO puts its output in the test log.
        server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                System.getProperty("java.class.path"), "stubs.ContentServer", "18080", "stubs/content").inheritIO().start();
        newPhone("server");
        start("unnamed.ZMFMain");
        accept();
        menu("Help");
        waitPage("Help");
        // The server item on the Help page opens the Content server page that every test starts
        // from.
        select("server");
        waitPage("Content server");
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    /** The form field named name. */
    static Widget field(String name) {
        // First widget in page order whose form name equals name; a missing field fails the test
        // with an AssertionError.
        for (Object widget : page().widgets)
            if (((Widget) widget).nameInForm.equals(name))
                return (Widget) widget;
        throw new AssertionError("no field " + name);
    }

    /** The widget showing text (or the first whose text starts so). */
    static Widget shown(String text) {
        // Searches in widget order and fails the test, naming the page, when nothing matches.
        for (Object widget : page().widgets)
            if (((Widget) widget).text.startsWith(text))
                return (Widget) widget;
        throw new AssertionError("nothing shows " + text + " on " + page().pageTitle);
    }

    static void selectWidget(Widget widget) throws Exception {
        // Moves focus down at most 30 times until it reaches the widget; the assertion fails if it
        // is farther away or never takes focus, so SELECT never lands on another widget.
        for (int i = 0; i < 30 && focused() != widget; i++)
            key(DOWN);
        assertTrue(focused() == widget);
        key(SELECT);
    }

    static void enter(String name, String text) throws Exception {
        selectWidget(field(name));
        type(text, "OK");
        // Waiting for the form before returning lets the next helper find its widgets on the page.
        waitFor("the form", () -> screen() == page());
    }

    static void open(String link, String title) throws Exception {
        selectWidget(shown(link));
        waitPage(title);
    }

    @Test
    public void emptyPageIsShown() throws Exception {
        selectWidget(shown("An empty page"));
        // Done only when the page is empty, on screen, with no pending loads and the loading
        // indicator off.
        waitFor("the empty page", () -> page().widgets.isEmpty() && screen() == page() && app().pendingLoads.isEmpty()
                && !app().loadingIndicator);
        key(BACK);
        waitPage("Content server");
    }

    @Test
    public void formGetPostAndHistory() throws Exception {
        assertEquals("an image by http:// URL, read whole", 80, page().widgets.elementAt(1) == null ? 0
                : ((Widget) page().widgets.elementAt(1)).image.getWidth());
        open("A form", "Form");
        enter("name", "Zoë Ann");
        enter("password", "s3cret");
        enter("email", "zoe@example.org");
        enter("age", "42");
        selectWidget(field("genre"));
        List genres = (List) screen();
        // Picks the second genre and sends the list's SELECT command as the phone would; the field
        // shows Rock while the answer reports genre = rock.
        genres.setSelectedIndex(1, true);
        display().commandAction(List.SELECT_COMMAND, genres);
        waitFor("the form", () -> screen() == page());
        assertEquals("Rock", field("genre").value);
        // The widget after the colour field is its blue choice; selecting it sets the field value
        // to 0, and the GET answer shows colour = blue.
        Widget blue = (Widget) page().widgets.elementAt(page().widgets.indexOf(field("colour")) + 1);
        selectWidget(blue);
        assertEquals("0", field("colour").value);
        selectWidget(field("news"));
        open("Send (GET)", "Answer");
        String answer = shown("GET /answer").text;
        for (String line : new String[] { "name = Zoë Ann", "password = s3cret", "email = zoe@example.org", "age = 42",
                "genre = rock", "colour = blue", "news = yes", "source = form.zpml" })
            assertTrue(answer, answer.contains("\n" + line + "\n") || answer.endsWith("\n" + line));
        assertTrue("empty fields go empty", answer.contains("\ncode = \n"));

        key(BACK);
        waitPage("Form");
        // RIGHT goes forward and LEFT back in the page history; RIGHT on the newest page leaves it
        // shown.
        key(RIGHT);
        waitPage("Answer");
        key(RIGHT);
        assertEquals("forward stops at the last page", "Answer", page().pageTitle);
        key(LEFT);
        waitPage("Form");
        key(RIGHT);
        waitPage("Answer");
        key(LEFT);
        waitPage("Form");
        enter("name", "Bob");
        open("Send (POST)", "Answer");
        String posted = shown("POST /answer").text;
        // The POST shows name Bob, colour red and no news, so the blue choice and ticked news made
        // before the history moves are not kept.
        assertTrue(posted, posted.contains("\nname = Bob\n") && posted.contains("\ncolour = red\n") && !posted.contains("news"));
        key(BACK);
        waitPage("Form");
        key(BACK);
        waitPage("Content server");

        open("A search form", "Search");
        enter("q", "moon");
        // Song only and Song, exact are two submit links of the search form; both answers end with
        // the q line, so a last field left unticked adds nothing.
        open("Song only", "Answer");
        assertTrue("a one-field form sends its field", shown("GET /answer").text.endsWith("\nq = moon"));
        key(BACK);
        waitPage("Search");
        enter("q", "moon");
        open("Song, exact", "Answer");
        assertTrue("an unticked last field sends nothing", shown("GET /answer").text.endsWith("\nq = moon"));
        key(BACK);
        waitPage("Search");
        key(BACK);
        waitPage("Content server");
    }

    @Test
    public void pagesRefreshAndPoll() throws Exception {
        open("A page that refreshes", "Refresh");
        waitPage("News");
        String first = shown("News ").text;
        waitFor("newer news", () -> !shown("News ").text.equals(first));
        // a key pressed while the page reloads itself is lost, as on the phone: press again
        for (int i = 0; i < 5 && !page().pageTitle.equals("Content server"); i++) {
            key(BACK);
            Thread.sleep(1000);
        }
        waitPage("Content server");
        open("A page that polls", "Polling");
        // fixedItemCount widgets come from the page itself and polled lines follow them; after a
        // second poll there are exactly three more, so each poll replaces the lines of the last.
        int fixed = page().fixedItemCount;
        waitFor("the polled lines", () -> page().widgets.size() > fixed && shown("Poll ") != null);
        String poll = shown("Poll ").text;
        waitFor("the next poll", () -> !shown("Poll ").text.equals(poll));
        assertEquals("each poll replaces the last", fixed + 3, page().widgets.size());
        key(BACK);
        waitPage("Content server");
    }

    @Test
    public void serverDownShowsToast() throws Exception {
        // Runs last by name; waitFor makes sure the process has ended before the link is selected,
        // so the request fails and the page stays on Content server.
        server.destroy();
        server.waitFor();
        selectWidget(shown("The news"));
        waitFor("the toast", () -> app().toastText.equals("\u4e0d\u80fd\u9023\u63a5\u5230\u7db2\u7d61!"));
        assertEquals("Content server", page().pageTitle);
    }
}
