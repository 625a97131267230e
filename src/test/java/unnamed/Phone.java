package unnamed;

import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the real MIDlet in MicroEmulator inside the test JVM (one a JVM) on a phone folder of its own,
 * and drives it with the phone's keys.
 */
public final class Phone {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, MENU = -6, BACK = -7;

    /**
     * Never reset: output() holds everything printed in this JVM since its first start, across
     * later starts.
     */
    static final ByteArrayOutputStream out = new ByteArrayOutputStream();
    static File home;

    /** A new phone folder for the test class, with the roots E:/ and c:/ (c:/Data, c:/private). */
    public static File newPhone(String name) {
        // Deleted first, so each test class starts from an empty phone.
        home = new File("target/phones/" + name).getAbsoluteFile();
        deleteTree(home);
        new File(home, ".microemulator/filesystem/E:").mkdirs();
        new File(home, ".microemulator/filesystem/c:/Data").mkdirs();
        new File(home, ".microemulator/filesystem/c:/private").mkdirs();
        return home;
    }

    /** A file of the phone, by its path under file:/// (for example "E:/a.mp3"). */
    public static File file(String path) {
        return new File(home, ".microemulator/filesystem/" + path);
    }

    /** Starts the MIDlet as the phone does, in this JVM; System.out is kept for output(). */
    public static ZMFMain start(String midlet, String... options) throws Exception {
        // The emulator's .microemulator folder lies under user.home, so the phone folder holds its
        // file roots and, with --rms file, its record stores.
        System.setProperty("user.home", home.getPath());
        // The program's private folder is c:/private, where its database is written.
        System.setProperty("fileconn.dir.private", "file:///c:/private/");
        // phone.locale picks the language, en when unset.
        System.setProperty("microedition.locale", System.getProperty("phone.locale", "en"));
        final PrintStream console = System.out;
        // Prints go both to out and to the console.
        System.setOut(new PrintStream(out, true) {
            public void write(byte[] b, int off, int len) {
                super.write(b, off, len);
                console.write(b, off, len);
            }
        });
        List<String> args = new ArrayList<String>();
        // The system class loader loads the MIDlet, so app() can cast it to ZMFMain and tests can
        // read its fields.
        args.add("--usesystemclassloader");
        args.add("--rms");
        args.add("file");
        for (String option : options)
            args.add(option);
        args.add("--resizableDevice");
        args.add("240");
        args.add("320");
        args.add(midlet);
        Headless.main(args.toArray(new String[0]));
        // The first page counts once it has a title and no load is pending.
        waitFor("the first page", new Callable<Boolean>() {
            public Boolean call() {
                return app() != null && app().canvas != null && app().canvas.pageTitle.length() > 0 && app().pendingLoads.isEmpty();
            }
        });
        return app();
    }

    public static ZMFMain app() {
        return (ZMFMain) MIDletBridge.getCurrentMIDlet();
    }

    public static AppContext page() {
        return app().canvas;
    }

    public static Displayable screen() {
        return display().getCurrent();
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and releases each key, as the phone's keypad does. */
    public static void key(int... codes) throws Exception {
        for (int code : codes) {
            display().keyPressed(code);
            display().keyReleased(code);
            // Waits 150 ms after each key, then until no load is pending and nothing is saving. A
            // MIDlet gone after an exit counts as settled.
            Thread.sleep(150);
            waitFor("the page to settle", new Callable<Boolean>() {
                public Boolean call() {
                    return app() == null || app().pendingLoads.isEmpty() && !app().saving;
                }
            });
        }
    }

    /** Types text into the TextBox on the screen and chooses its command labelled label. */
    public static void type(String text, String label) throws Exception {
        TextBox box = (TextBox) screen();
        box.setString(text);
        choose(label);
    }

    /** Chooses the command labelled label of the screen, as its soft key does. */
    public static void choose(String label) throws Exception {
        Command command = command(label);
        if (command == null)
            throw new AssertionError("no command " + label + " on " + screen());
        display().commandAction(command, screen());
        Thread.sleep(300);
    }

    /** The command labelled label of the screen, or null. */
    public static Command command(String label) throws Exception {
        // MIDP Displayable has no public getter for its commands, so it is called through
        // reflection.
        java.lang.reflect.Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object command : (java.util.Vector<?>) commands.invoke(screen()))
            if (((Command) command).getLabel().equals(label))
                return (Command) command;
        return null;
    }

    /** From the Statement page of a first start: ticks the statement and agrees, to the player page. */
    public static void accept() throws Exception {
        waitPage("Statement");
        select("statement");
        select("agree");
        waitPage("MainPlaySong");
    }

    /** From the Music library page: Update library, until the scan and the saving are done. */
    public static void updateLibrary() throws Exception {
        while (!focused().href.endsWith("UPDATELIBRARY"))
            key(DOWN);
        key(SELECT);
        // The scan is over when saving has ended and the List page is back.
        waitFor("the update", () -> !app().saving && page().pageTitle.equals("List"));
        waitPage("List");
    }

    /** Waits until the page titled title is shown and settled. */
    public static void waitPage(final String title) throws Exception {
        waitFor("page " + title, new Callable<Boolean>() {
            public Boolean call() {
                // screen() == page() fails while a TextBox or any other screen covers the canvas.
                return page().pageTitle.equals(title) && screen() == page() && app().allImgLoaded && app().pendingLoads.isEmpty()
                        && !app().loadingIndicator;
            }
        });
        Thread.sleep(300);
    }

    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Polls every 100 ms for up to 20 s. An exception or failed assertion in the condition
        // counts as not yet, so a condition may read fields that are still null.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            try {
                if (condition.call())
                    return;
            } catch (Exception | AssertionError e) {
                // not there yet
            }
            Thread.sleep(100);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** What the program printed since it started. */
    public static String output() {
        return out.toString();
    }

    public static Widget item(String id) {
        Widget widget = page().findItem(id);
        assertTrue("no item " + id + " on " + page().pageTitle, widget != null);
        return widget;
    }

    /** Opens the options menu and chooses the entry shown as caption. */
    public static void menu(String caption) throws Exception {
        key(MENU);
        // The menu is taken to open on its first entry, so entry i costs i Down presses.
        for (int i = 0; i < page().menuItems.size(); i++) {
            if (((SelectOption) page().menuItems.elementAt(i)).value.equals(caption)) {
                key(SELECT);
                return;
            }
            key(DOWN);
        }
        throw new AssertionError("no menu entry " + caption);
    }

    /** Moves the focus down to the item id, then selects it. */
    public static void select(String id) throws Exception {
        focus(id);
        key(SELECT);
    }

    public static void focus(String id) throws Exception {
        // Only Down is pressed, at most 40 times, so the item must be reachable going down from
        // the current focus.
        for (int i = 0; i < 40 && focused() != page().findItem(id); i++)
            key(DOWN);
        assertTrue("cannot reach " + id, focused() == page().findItem(id));
    }

    public static Widget focused() {
        AppContext page = page();
        // A negative focusIndex means nothing has the focus.
        return page.focusIndex < 0 ? null : (Widget) page.widgets.elementAt(page.focusIndex);
    }

    /**
     * Starts the program again on the same phone, in a JVM of its own as the phone would after an exit, and gives
     * what it shows: the first page, then each page chosen from the options menu by its caption (lines "PAGE title",
     * "ITEM id value=.. color=.. text=..", "RECORD name=value", "SKIN name").
     */
    public static String startAgain(String midlet, String... menuCaptions) throws Exception {
        // A JVM of its own, since the other run ends with Runtime.halt. phone.locale is passed on
        // because system properties do not carry over to a new JVM.
        List<String> command = new ArrayList<String>();
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        command.add("-Djava.awt.headless=true");
        command.add("-Dphone.locale=" + System.getProperty("phone.locale", "en"));
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add(Phone.class.getName());
        command.add(home.getPath());
        command.add(midlet);
        for (String caption : menuCaptions)
            command.add(caption);
        ProcessBuilder builder = new ProcessBuilder(command);
        // Merged with standard output, so the other JVM's error output lands in the returned text
        // too.
        builder.redirectErrorStream(true);
        Process process = builder.start();
        StringBuilder text = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
        // Read to the end before waitFor, so a full pipe cannot block the other JVM.
        for (String line; (line = reader.readLine()) != null;)
            text.append(line).append('\n');
        process.waitFor();
        return text.toString();
    }

    /** The other JVM of startAgain: starts, shows its pages, leaves without saving. */
    public static void main(String[] args) {
        try {
            show(args);
        } catch (Throwable e) {
            e.printStackTrace(System.out);
        }
        // halt runs no shutdown hooks and flushes nothing, so output is flushed first and nothing
        // else runs on the way out.
        System.out.flush();
        Runtime.getRuntime().halt(0);
    }

    static void show(String[] args) throws Exception {
        home = new File(args[0]);
        start(args[1]);
        Thread.sleep(500);
        StringBuilder state = new StringBuilder("SKIN " + app().skinName + "\n");
        java.lang.reflect.Field names = ZMFMain.class.getDeclaredField("recordNames");
        names.setAccessible(true);
        java.util.Vector<?> recordNames = (java.util.Vector<?>) names.get(app());
        // Record ids start at 1, so name i goes with record i + 1.
        for (int i = 0; i < recordNames.size(); i++)
            state.append("RECORD ").append(recordNames.elementAt(i)).append('=')
                    .append(ZMFMain.nullToEmpty(app().recordStore.getRecord(i + 1) == null ? null
                            : new String(app().recordStore.getRecord(i + 1)))).append('\n');
        for (Object name : app().playlistPlayer.sortedKeys(app().playlistPlayer.playlists)) {
            state.append("LIST ").append(name).append(':');
            // The placeholder track and ":..:" entries are left out.
            for (Object track : app().playlistPlayer.getNamedPlaylist((String) name))
                if (track != app().playlistPlayer.placeholderTrack && !track.toString().equals(":..:"))
                    state.append(' ').append(track);
            state.append('\n');
        }
        state.append("TRACK ").append(app().playlistPlayer.currentIndex).append(" VOLUME ").append(app().playlistPlayer.volume).append('\n');
        dump(state);
        for (int i = 2; i < args.length; i++) {
            menu(args[i]);
            Thread.sleep(500);
            waitPage(page().pageTitle);
            dump(state);
        }
        System.out.print(state);
    }

    static void dump(StringBuilder state) {
        state.append("PAGE ").append(page().pageTitle).append('\n');
        for (int i = 0; i < page().widgets.size(); i++) {
            Widget widget = (Widget) page().widgets.elementAt(i);
            // Takes only widgets with an id. Newlines become spaces so each ITEM stays one line
            // for the contains("...\n") checks.
            if (widget.elementId.length() > 0)
                state.append("ITEM ").append(widget.elementId).append(" value=").append(widget.value).append(" color=")
                        .append(widget.color).append(" text=").append(widget.text.replace('\n', ' ')).append('\n');
        }
    }

    static void deleteTree(File file) {
        // listFiles gives null for a plain or missing file, so this also deletes a single file or
        // does nothing.
        File[] children = file.listFiles();
        if (children != null)
            for (File child : children)
                deleteTree(child);
        file.delete();
    }
}
