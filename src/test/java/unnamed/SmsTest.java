/*
 * Selects the sms item on the Help page of a new phone, waits for the sent toast, and checks that
 * the phone's messaging wrote one UTF-8 line to sms-sent.txt in its home folder: the number, a tab
 * and the text.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Phone.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** An SMS item sends its text to its number through the phone's messaging. */
public class SmsTest {

    @Test
    public void smsItemSendsAndToasts() throws Exception {
        newPhone("sms");
        start("unnamed.ZMFMain");
        accept();
        menu("Help");
        waitPage("Help");
        select("sms");
        waitFor("the sent toast", () -> app().toastText.equals("\u77ed\u8a0a\u5df2\u6210\u529f\u9001\u51fa!"));
        assertEquals("5550100\tLyrics Player: please send me the news.\n",
                new String(Files.readAllBytes(new File(home, "sms-sent.txt").toPath()), "UTF-8"));
    }
}
