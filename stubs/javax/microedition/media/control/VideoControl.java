/*
 * Stand-in for the phone's JSR-135 VideoControl, which MicroEmulator 2.0.4 lacks: the members that
 * CameraScreen calls. The stand-in camera (CapturePlayer) implements it.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control {
    int USE_GUI_PRIMITIVE = 0;

    Object initDisplayMode(int mode, Object arg);

    void setDisplaySize(int width, int height) throws MediaException;

    void setVisible(boolean visible);

    byte[] getSnapshot(String imageType) throws MediaException;
}
