/*
 * Starts the MIDlet on a zh-HK phone and checks its start page, header, art, menu captions and
 * toast against the zh-TW string table. It also checks that a resource table keeps reading past an
 * empty line. It then exits and restarts under zh-CN in a second JVM to check the header text
 * there.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import java.util.Properties;

import org.junit.Test;

/** A Chinese phone reads its string table and the _hk / _cn pages and art. */
public class LanguageTest {

    /** The string table as the program reads it: key=value lines. */
    static Properties table(String locale) throws Exception {
        Properties table = new Properties();
        // Reads the resource file as UTF-8 and splits it on CRLF; every line needs an '=', because
        // indexOf returning -1 would make substring throw.
        byte[] bytes = java.nio.file.Files.readAllBytes(new java.io.File("src/main/resources/unnamed/resource.res." + locale).toPath());
        for (String line : new String(bytes, "UTF-8").split("\r\n"))
            table.put(line.substring(0, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
        return table;
    }

    @Test
    public void chinesePhones() throws Exception {
        // The Hong Kong run is checked against the zh-TW table, while the _hk suffix shows up in
        // the page and art file names.
        Properties hk = table("zh-TW");
        newPhone("language");
        System.setProperty("phone.locale", "zh-HK");
        start("unnamed.ZMFMain");
        waitPage("Statement");
        assertTrue(output().contains("GenPage ++++++++++++++++++++++++++ /240/index1_hk.zpml"));
        select("statement");
        select("agree");
        waitPage("MainPlaySong");
        assertEquals(hk.get("Lyrics Player"), item("header").text);
        assertTrue("the art of the language", ((Widget) page().widgets.lastElement()).imageUrl.endsWith("skin1/m_hk_option.png"));
        assertEquals(hk.get("Music library"), ((SelectOption) page().menuItems.firstElement()).value);
        assertEquals(hk.get("Exit"), ((SelectOption) page().menuItems.lastElement()).value);
        key(SELECT);
        assertEquals(hk.get("Play failed. No song in list."), app().toastText);
        // Writes a three-line table whose middle line is empty under the test classes folder, then
        // loads it by that file name.
        java.nio.file.Files.write(new java.io.File("target/test-classes/unnamed/blank-line.res").toPath(), "a=1\r\n\r\nb=2\r\n".getBytes());
        java.util.Hashtable<?, ?> lines = new java.util.Hashtable<Object, Object>();
        app().loadResourceTable(lines, "blank-line.res");
        assertEquals("a table goes on after a blank line", "2", lines.get("b"));
        menu(hk.getProperty("Exit"));
        waitFor("the exit", () -> output().contains("notifyDestroyed"));

        // startAgain passes phone.locale on to the child JVM, so it must be set before that call.
        System.setProperty("phone.locale", "zh-CN");
        String cn = startAgain("unnamed.ZMFMain");
        assertTrue(cn, cn.contains("ITEM header value= color=16777215 text=" + table("zh-CN").get("Lyrics Player") + "\n"));
    }
}
