/*
 * Checks that a camera field and a file upload field on the content server's Photos page each take
 * a picture, and that a POST sends both as files. photoPage reuses ServerTest's setup, which
 * starts the server process and opens the Content server page, then writes a PNG for the upload
 * and opens Photos; stopServer ends that process after the test. Each field is reached with
 * ServerTest.selectWidget, and each step waits for the page to be on screen again before the next
 * one.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Form;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** A CAMERA and a PHOTOUPLOAD field, both posted to the server. */
public class PhotoTest {

    @BeforeClass
    public static void photoPage() throws Exception {
        ServerTest.serverStartPage();
        // A 64x48 PNG at the phone path E:/pic.png for the picture field to pick; its byte length
        // is compared with the server's answer below.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", file("E:/pic.png"));
        ServerTest.open("Photos", "Photos");
    }

    @AfterClass
    public static void stopServer() {
        ServerTest.stopServer();
    }

    @Test
    public void cameraPhotoAndPictureArePosted() throws Exception {
        Widget photo = ServerTest.field("photo");
        ServerTest.selectWidget(photo);
        waitFor("the camera", () -> screen() instanceof Form);
        choose("Snapshot");
        // The snapshot is ready when the camera form holds one item and OK is offered; the field's
        // data is still null then, and the answer check below reads its length after OK.
        waitFor("the snapshot", () -> ((Form) screen()).size() == 1 && photo.data == null && command("OK") != null);
        choose("OK");
        waitFor("the page", () -> screen() == page());
        assertTrue("the photo in the field, scaled", photo.image.getWidth() <= 100 && photo.image.getHeight() <= 75);

        Widget picture = ServerTest.field("picture");
        ServerTest.selectWidget(picture);
        SettingsTest.pick("E:/", "pic.png");
        waitFor("the page", () -> screen() == page());
        assertEquals("E:/pic.png", picture.value);
        // The 64-pixel-wide file is shown 100 pixels wide in the field, while the camera photo
        // only has to fit within 100x75.
        assertEquals(100, picture.image.getWidth());

        ServerTest.open("Send (POST)", "Answer");
        String answer = ServerTest.shown("POST /answer").text;
        // The server answers with one line per field giving the bytes it received, so the photo
        // must match the snapshot data and the picture the file's size.
        assertTrue(answer, answer.contains("photo: file of " + photo.data.length + " bytes"));
        assertTrue(answer, answer.contains("picture: file of " + file("E:/pic.png").length() + " bytes"));
    }
}
