/*
 * Stand-in for the phone's JSR-135 Manager. It replaces MicroEmulator 2.0.4's Manager (it stands first on the
 * class path), whose createPlayer(String) always returns null. file:// locators get the stand-in audio player
 * (FilePlayer, no sound), capture://video the stand-in camera (CapturePlayer).
 */
package javax.microedition.media;

import java.io.IOException;

import org.microemu.MIDletBridge;

public final class Manager {
    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (locator == null) {
            throw new IllegalArgumentException("locator is null");
        }
        Player player;
        if (locator.startsWith("file://")) {
            player = new FilePlayer(locator);
        } else if (locator.equals("capture://video")) {
            player = new CapturePlayer(locator);
        } else {
            throw new MediaException("unsupported locator: " + locator);
        }
        // as the emulator's own Manager does: the emulator closes these players when the MIDlet ends
        MIDletBridge.addMediaPlayer(player);
        return player;
    }
}
