/*
 * Part of the stand-in for the phone's camera (JSR-135 capture://video), which MicroEmulator 2.0.4 lacks: the
 * Player that Manager.createPlayer gives for capture://video, and its VideoControl. The viewfinder is a
 * CustomItem showing a drawn scene with the time, redrawn about once a second while the player runs;
 * getSnapshot draws the scene with Java SE (headless-safe) and encodes it, PNG unless asked otherwise.
 */
package javax.microedition.media;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.control.VideoControl;

final class CapturePlayer extends PlayerBase implements VideoControl {
    private static final int SOURCE_WIDTH = 320;
    private static final int SOURCE_HEIGHT = 240;

    private Viewfinder viewfinder;
    private Timer timer;
    private boolean visible = true;

    CapturePlayer(String locator) {
        super("[phone camera]", locator);
        contentType = "video/raw";
    }

    public synchronized Object initDisplayMode(int mode, Object arg) {
        checkRealized();
        if (viewfinder != null) {
            throw new IllegalStateException("display mode already set");
        }
        // Only USE_GUI_PRIMITIVE with a null or Item class argument is accepted; JSR-135 also
        // defines USE_DIRECT_VIDEO with a Canvas, which this stub refuses with
        // IllegalArgumentException.
        if (mode != USE_GUI_PRIMITIVE || (arg != null && !arg.equals("javax.microedition.lcdui.Item"))) {
            throw new IllegalArgumentException("unsupported display mode " + mode + " " + arg);
        }
        viewfinder = new Viewfinder();
        timer = new Timer(true);
        timer.schedule(new TimerTask() {
            public void run() {
                tick();
            }
        }, 1000, 1000);
        return viewfinder;
    }

    public synchronized void setDisplaySize(int width, int height) throws MediaException {
        checkDisplay();
        if (width < 1 || height < 1) {
            throw new IllegalArgumentException("display size " + width + "x" + height);
        }
        viewfinder.resize(width, height);
    }

    public synchronized void setVisible(boolean visible) {
        checkDisplay();
        this.visible = visible;
    }

    /**
     * No permission check is made here, while on a phone JSR-135 getSnapshot throws
     * SecurityException when taking snapshots is not permitted; the picture is always the drawn
     * scene, 320x240 unless width and height are given.
     */
    public byte[] getSnapshot(String imageType) throws MediaException {
        synchronized (this) {
            checkDisplay();
        }
        String encoding = "png";
        int width = SOURCE_WIDTH;
        int height = SOURCE_HEIGHT;
        if (imageType != null && imageType.length() > 0) {
            String[] params = imageType.split("&");
            for (int i = 0; i < params.length; i++) {
                int eq = params[i].indexOf('=');
                String key = eq < 0 ? params[i] : params[i].substring(0, eq).trim();
                String value = eq < 0 ? "" : params[i].substring(eq + 1).trim();
                try {
                    if (key.equals("encoding")) {
                        encoding = value.startsWith("image/") ? value.substring(6) : value;
                    } else if (key.equals("width")) {
                        width = Integer.parseInt(value);
                    } else if (key.equals("height")) {
                        height = Integer.parseInt(value);
                    }
                } catch (NumberFormatException e) {
                    throw new MediaException("bad snapshot parameter: " + params[i]);
                }
            }
        }
        if (width < 1 || height < 1) {
            throw new MediaException("bad snapshot size " + width + "x" + height);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            if (!ImageIO.write(scene(width, height, System.currentTimeMillis()), encoding, out)) {
                throw new MediaException("unsupported snapshot encoding: " + encoding);
            }
        } catch (IOException e) {
            throw new MediaException("snapshot failed: " + e);
        }
        System.out.println("[phone camera] snapshot " + width + "x" + height + " " + encoding + ", "
            + out.size() + " bytes");
        return out.toByteArray();
    }

    public synchronized void close() {
        super.close();
        if (timer != null) {
            timer.cancel();
        }
    }

    private void checkDisplay() {
        checkRealized();
        if (viewfinder == null) {
            throw new IllegalStateException("initDisplayMode has not been called");
        }
    }

    /** Shows the next frame while the camera runs and the viewfinder is visible. */
    private void tick() {
        synchronized (this) {
            if (getState() != STARTED || !visible || !viewfinder.shown) {
                return;
            }
        }
        viewfinder.nextFrame();
    }

    /** The camera's view: sky, the sun moving with the seconds, a house on a meadow, and the time. */
    static BufferedImage scene(int width, int height, long time) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        int horizon = height * 2 / 3;
        g.setColor(new Color(0x87CEEB));
        g.fillRect(0, 0, width, horizon);
        g.setColor(new Color(0x4CAF50));
        g.fillRect(0, horizon, width, height - horizon);
        int sun = Math.max(4, height / 6);
        int second = (int) (time / 1000 % 60);
        g.setColor(new Color(0xFFD700));
        g.fillOval((width - sun) * second / 59, height / 10, sun, sun);
        int houseW = width / 4;
        int houseH = height / 5;
        int houseX = width / 8;
        int houseY = horizon - houseH;
        g.setColor(new Color(0xF5DEB3));
        g.fillRect(houseX, houseY, houseW, houseH);
        g.setColor(new Color(0xB22222));
        g.fillPolygon(new int[] {houseX - houseW / 8, houseX + houseW / 2, houseX + houseW + houseW / 8},
            new int[] {houseY, houseY - houseH * 2 / 3, houseY}, 3);
        g.setColor(new Color(0x8B4513));
        g.fillRect(houseX + houseW * 2 / 5, houseY + houseH / 2, houseW / 5, houseH / 2);
        String clock = new SimpleDateFormat("HH:mm:ss").format(new Date(time));
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(8, height / 7)));
        FontMetrics metrics = g.getFontMetrics();
        int x = width - metrics.stringWidth(clock) - width / 20;
        int y = height - metrics.getDescent() - height / 20;
        g.setColor(Color.BLACK);
        g.drawString(clock, x + 1, y + 1);
        g.setColor(Color.WHITE);
        g.drawString(clock, x, y);
        g.dispose();
        return image;
    }

    /** The Item that initDisplayMode(USE_GUI_PRIMITIVE, null) gives: the live viewfinder. */
    static final class Viewfinder extends CustomItem {
        private int width = SOURCE_WIDTH;
        private int height = SOURCE_HEIGHT;
        private long frameTime = System.currentTimeMillis();
        // phones say when the item is on screen; MicroEmulator never does, so it counts as shown there
        volatile boolean shown = true;

        Viewfinder() {
            super(null);
        }

        synchronized void resize(int width, int height) {
            this.width = width;
            this.height = height;
            invalidate();
        }

        void nextFrame() {
            synchronized (this) {
                frameTime = System.currentTimeMillis();
            }
            repaint();
        }

        protected synchronized int getMinContentWidth() {
            return width;
        }

        protected synchronized int getMinContentHeight() {
            return height;
        }

        protected synchronized int getPrefContentWidth(int height) {
            return width;
        }

        protected synchronized int getPrefContentHeight(int width) {
            return height;
        }

        protected void paint(Graphics g, int w, int h) {
            long time;
            synchronized (this) {
                time = frameTime;
            }
            if (w < 1 || h < 1) {
                return;
            }
            int[] argb = scene(w, h, time).getRGB(0, 0, w, h, null, 0, w);
            g.drawRGB(argb, 0, w, 0, 0, w, h, false);
        }

        protected void showNotify() {
            shown = true;
        }

        protected void hideNotify() {
            shown = false;
        }
    }
}
