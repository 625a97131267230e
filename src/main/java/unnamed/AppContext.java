/*
 * Shows one parsed page full-screen: a page parser adds widgets through addItem, text is wrapped
 * by layoutText, and paint draws every widget shifted by scrollOffset between the header and the
 * soft key bar, with the player, soft menu, message box and loading indicator drawn over them. Key
 * presses move the focus among actionable widgets, scroll the page, drive the player page or work
 * the soft menu, and FIRE runs the focused widget's action. Actions either run a named command on
 * a new thread, open a TextBox or List whose commandAction writes back into the widget and the
 * record store, or put a page request with a loadState into app.pendingLoads. The static backStack
 * and pendingTracks are shared by every page, so Back and adding tracks to a list still work after
 * the page is replaced.
 */
package unnamed;

import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.control.VolumeControl;

import sun.media.mp3.MediaInfo;

/**
 * One page of the program: parses nothing itself (ZMFMain.parsePage fills it),
 * draws the widgets on the full screen, moves the focus and runs the actions.
 */
public final class AppContext extends Canvas implements CommandListener {

    /** Scrolling content shows between the page header and the soft key bar (and a margin). */
    static final int TOP = 44;
    /**
     * Margin kept free under the scrolling content: maxScroll and focusOn both add it, so the last
     * widget can end BOTTOM pixels above the bottom edge.
     */
    static final int BOTTOM = 30;
    /**
     * Passed as the playlist name in every addToPlaylist call that fills Now Playing.
     */
    static final String NOW_PLAYING = "^%&*(*&*&#@$#%$^()$";

    /** Local pages visited before the current one, for Back. */
    static Vector backStack = new Vector();
    /** Tracks waiting for the "Select track list" page. */
    static Vector pendingTracks = new Vector();

    /**
     * Page order counts: nextFocus walks this order, and paint draws in it, so later widgets cover
     * earlier ones.
     */
    public Vector widgets = new Vector();
    /**
     * SelectOption entries of the soft menu: value is the drawn text and label is passed to follow
     * when the entry is chosen.
     */
    public Vector menuItems = new Vector();
    public String pageTitle = "";
    public String basePath;
    public boolean playPage;
    /**
     * Full content height in pixels; maxScroll compares it with the screen height.
     */
    public int pageHeight;
    public int fixedItemCount;
    /**
     * -1 means no widget has the focus, and FIRE then does nothing.
     */
    public int focusIndex = -1;
    /**
     * Pixels the page is scrolled; subtracted from posY of every widget that is not positionFixed
     * and kept within 0..maxScroll() by moveFocus and focusOn.
     */
    public int scrollOffset;
    /**
     * -1 hides the loading indicator; 0 to 2 picks the ico_waiting image to draw. request and post
     * set it to 0.
     */
    public int loadingFrame = -1;
    /**
     * Set on a direction key press and cleared in keyReleased.
     */
    public int heldKey;
    /**
     * While true, keyPressed drops every key.
     */
    public boolean busy;
    public boolean shown;
    /**
     * Created on the first startTimer call and reused by later ones.
     */
    public Timer timer;
    public boolean timerRunning;
    public Resources resources;

    private ZMFMain app;
    private boolean menuOpen;
    private int menuIndex;
    /**
     * Widget whose value the open TextBox or List edits; null while the TextBox names a new
     * playlist.
     */
    private Widget editing;
    /**
     * okCommand and cancelCommand are made anew by each showEditor; commandAction tells Cancel
     * apart by identity.
     */
    private Command okCommand;
    private Command cancelCommand;

    public AppContext(String pagePath, ZMFMain app) {
        this.app = app;
        this.resources = new Resources(app);
        setFullScreenMode(true);
        String path = pagePath;
        if (path.indexOf('?') >= 0)
            path = path.substring(0, path.indexOf('?'));
        // With no '/' at all, lastIndexOf gives -1 and basePath becomes "".
        basePath = path.substring(0, path.lastIndexOf('/') + 1);
    }

    /** The language table and the device table. */
    public static final class Resources {
        private ZMFMain app;

        Resources(ZMFMain app) {
            this.app = app;
        }

        public String getString(String key) {
            return app.translate(key);
        }

        public String getProperty(String key) {
            return app.translateDevice(key);
        }
    }

    /**
     * Widgets whose images must come from a server are also queued in app.pendingLoads so that the
     * loader fetches them.
     */
    public final void addItem(Widget widget) {
        widgets.addElement(widget);
        // imageUrl must not be null here; any single remote URL among the image and the animation
        // frames is enough to queue the widget.
        boolean remote = widget.imageUrl.indexOf("http://") >= 0;
        for (int i = 0; widget.animUrls != null && i < widget.animUrls.length; i++)
            if (widget.animUrls[i].indexOf("http://") >= 0)
                remote = true;
        if (remote)
            app.pendingLoads.addElement(widget);
    }

    /**
     * Linear search by elementId; with duplicate ids the first in page order wins.
     */
    public final Widget findItem(String id) {
        int i = indexOfItem(id);
        return i < 0 ? null : (Widget) widgets.elementAt(i);
    }

    public final int indexOfItem(String id) {
        for (int i = 0; i < widgets.size(); i++)
            if (((Widget) widgets.elementAt(i)).elementId.compareTo(id) == 0)
                return i;
        return -1;
    }

    /** Gives the page its first focus, the first actionable widget on the screen, once its widgets are in. */
    public final void layoutItems() {
        // A focus that still points at a widget is kept as it is.
        if (focusIndex >= 0 && focusIndex < widgets.size())
            return;
        focusIndex = nextFocus(-1, 1);
        // The first candidate is dropped again if it is not really visible, so a page can open
        // with no focus.
        if (focusIndex >= 0 && !onScreen((Widget) widgets.elementAt(focusIndex)))
            focusIndex = -1;
    }

    private boolean onScreen(Widget widget) {
        // A widget counts as visible when its top lies above 20 pixels from the bottom and its
        // bottom lies below TOP; with height 320, scrollOffset 100 and posY 400, 300 < 300 fails,
        // so it is off screen.
        return widget.positionFixed || (widget.posY - scrollOffset < getHeight() - 20 && widget.posY + widget.height - scrollOffset > TOP);
    }

    /** Wraps the widget's text (the value of an input field) into lines that fit its width. */
    public static void layoutText(Widget widget) {
        widget.items.removeAllElements();
        String text = widget.text;
        int type = widget.actionType;
        // Input-like types show their value instead of their text; type 7 shows one '*' per
        // character, so "abc" is drawn as "***".
        if (type == 4 || type == 5 || type == 7 || type == 16 || type == 17 || type == 18) {
            text = widget.value;
            if (type == 7) {
                StringBuffer stars = new StringBuffer();
                for (int i = 0; i < text.length(); i++)
                    stars.append('*');
                text = stars.toString();
            }
        }
        // Empty text leaves items empty, so drawWidget draws no text for the widget.
        if (text.length() == 0)
            return;
        Font font = widget.font;
        int start = 0;
        int space = -1;
        // Greedy wrapping: a line grows a character at a time until it is wider than the widget,
        // then breaks at the last space seen since the line started, or right before the current
        // character if there is none.
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\n') {
                widget.items.addElement(text.substring(start, i));
                start = i + 1;
                space = -1;
                continue;
            }
            if (c == ' ')
                space = i;
            // width 0 or less turns wrapping off, and i > start keeps at least one character per
            // line. If "hello w" fits and "hello wo" does not, the space at 5 breaks off "hello"
            // and the next line starts at 6.
            if (widget.width > 0 && i > start && font.substringWidth(text, start, i - start + 1) > widget.width) {
                int end = space > start ? space : i;
                widget.items.addElement(text.substring(start, end));
                start = space > start ? space + 1 : i;
                space = -1;
            }
        }
        // The rest is always added, so text ending in '\n' gives a last empty line.
        widget.items.addElement(text.substring(start));
    }

    /** Queues the widget again after the time in its value (seconds): REFRESH reloads, POLLING appends. */
    public final void startTimer(final Widget widget) {
        // Falls back to 5 seconds when the value is not an integer.
        int seconds = 5;
        try {
            seconds = Integer.parseInt(widget.value);
        } catch (Exception e) {
        }
        if (timer == null)
            timer = new Timer();
        timerRunning = true;
        // A one-shot task: the widget is queued once, and another startTimer call is needed to
        // queue it again.
        timer.schedule(new TimerTask() {
            public void run() {
                // loadState 9 marks the load as a timed one for the loader.
                widget.loadState = 9;
                app.pendingLoads.addElement(widget);
            }
        }, seconds * 1000L);
    }

    /**
     * The event text is not looked at; the page is only repainted.
     */
    public final void handleEvent(String event) {
        repaint();
    }

    public final void clearTrackInfo() {
        setText("songTitle", "");
        setText("songArtist", "");
        setText("songAlbum", "");
        setText("lyrics", "");
        Widget cover = findItem("songCover");
        if (cover != null)
            cover.image = null;
    }

    public final void updateTrackInfo() {
        // Passes 3 when shuffle is on and 1 when it is off, then copies the repeat setting to the
        // player.
        app.playlistPlayer.setPlayMode(app.isShuffleOn() ? 3 : 1);
        app.playlistPlayer.setRepeat(app.isRepeatOn());
        MediaInfo track = app.currentTrack;
        if (track == null)
            return;
        String name = track.getName();
        // A blank or missing track name falls back to the file name taken from the track's path.
        setText("songTitle", name != null && name.trim().length() > 0 ? name : app.fileNameOf(track.getPath()));
        setText("songArtist", ZMFMain.nullToEmpty(track.getArtist()));
        setText("songAlbum", ZMFMain.nullToEmpty(track.getAlbum()));
        Widget lyrics = findItem("lyrics");
        if (lyrics != null) {
            // The lyrics font keeps its face and style and takes its size from readLyricsMode.
            lyrics.font = Font.getFont(lyrics.font.getFace(), lyrics.font.getStyle(), app.readLyricsMode());
            setText("lyrics", ZMFMain.nullToEmpty(track.getLyrics()));
        }
        Widget cover = findItem("songCover");
        if (cover != null && track.cover != null)
            cover.image = ZMFMain.fitImage(track.cover, cover.width, cover.height);
        repaint();
    }

    public final void showNoTracks() {
        clearTrackInfo();
        setText("lyrics", app.translate("No tracks. Please update the library."));
    }

    /**
     * An id that the page lacks is ignored, so pages without these widgets still work.
     */
    private void setText(String id, String text) {
        Widget widget = findItem(id);
        if (widget != null) {
            widget.text = text;
            layoutText(widget);
        }
    }

    // ------------------------------------------------------------------ drawing

    protected final void paint(Graphics g) {
        // genPage lets go of the widgets of the page it replaces
        if (widgets == null)
            return;
        int w = getWidth();
        int h = getHeight();
        g.setClip(0, 0, w, h);
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, w, h);
        // Guarded by bounds so that a stale focusIndex draws nothing as focused.
        Widget focused = focusIndex >= 0 && focusIndex < widgets.size() ? (Widget) widgets.elementAt(focusIndex) : null;
        Widget bar = findItem("scrollbar");
        Widget thumb = findItem("but_scroll");
        // The thumb moves in proportion to the scroll: bar posY 50, height 200, thumb 20,
        // scrollOffset 150 of maxScroll 300 gives 50 + 180 * 150 / 300 = 140.
        if (bar != null && thumb != null && maxScroll() > 0)
            thumb.posY = bar.posY + (bar.height - thumb.height) * scrollOffset / maxScroll();
        for (int i = 0; i < widgets.size(); i++) {
            Widget widget = (Widget) widgets.elementAt(i);
            // A hidden widget is still drawn while it is named in the onFocus of the focused
            // widget, which lets a page show an extra image only for the focused item.
            boolean onFocus = focused != null && focused.onFocus.length() > 0 && focused.onFocus.compareTo(widget.elementId) == 0;
            if (widget.hidden && !onFocus)
                continue;
            // Each widget is drawn in its own try so that one failing widget does not stop the
            // rest; the clip is reset afterwards because drawWidget may narrow it.
            try {
                drawWidget(g, widget, widget == focused);
            } catch (Exception e) {
                System.out.println(e.toString() + ": at paint " + widget.elementId);
            }
            g.setClip(0, 0, w, h);
        }
        // Overlays go on top of the widgets in this order: player readouts, soft menu, message
        // box, loading indicator.
        if (pageTitle.compareTo("MainPlaySong") == 0 && app.currentTrack != null)
            drawPlayer(g);
        if (menuOpen)
            drawMenu(g);
        // The saving message wins over a toast; a toast shows only while its text is not empty.
        if (app.saving)
            drawBox(g, app.savingMessage, app.lastAudioFile);
        else if (app.toastText.length() > 0)
            drawBox(g, app.toastText, app.toastText2);
        if (loadingFrame >= 0 && loadingFrame < 3 && app.ico_waiting[loadingFrame] != null)
            g.drawImage(app.ico_waiting[loadingFrame], w / 2, h / 2, Graphics.HCENTER | Graphics.VCENTER);
    }

    private void drawWidget(Graphics g, Widget widget, boolean focused) {
        int x = widget.posX;
        // positionFixed widgets ignore the scroll offset.
        int y = widget.positionFixed ? widget.posY : widget.posY - scrollOffset;
        int type = widget.actionType;
        // Type 21 is a plain filled rectangle in the widget's color, with no image or text.
        if (type == 21) {
            g.setColor(widget.color);
            g.fillRect(x, y, widget.width, widget.height);
            return;
        }
        // The focused widget uses selectedImage when it has one.
        Image image = focused && widget.selectedImage != null ? widget.selectedImage : widget.image;
        // For a loaded animation the current frame supplies both the image and an offset added to
        // the position.
        if (widget.animated && widget.loaded && widget.animFrames != null) {
            AnimFrame frame = widget.animFrames[widget.frameIndex];
            image = widget.animImages[frame.imageIndex];
            x += frame.offsetX;
            y += frame.offsetY;
        }
        if (image != null) {
            // Clipped widgets draw only the clip rectangle of their image, placed at the widget's
            // position.
            if (widget.clipped)
                g.drawRegion(image, widget.clipX, widget.clipY, widget.clipWidth, widget.clipHeight, 0, x, y, Graphics.TOP | Graphics.LEFT);
            else
                g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
        }
        int textX = x;
        // Type 8 draws a circle and type 9 a square, at most 12 pixels, filled when value is "1";
        // the text then starts size + 4 pixels to the right.
        if (type == 8 || type == 9) {
            int size = Math.min(12, widget.font.getHeight());
            g.setColor(widget.color);
            if (type == 8)
                g.drawArc(x, y + 1, size - 1, size - 1, 0, 360);
            else
                g.drawRect(x, y + 1, size - 1, size - 1);
            if (widget.value.compareTo("1") == 0)
                g.fillRect(x + 3, y + 4, size - 6, size - 6);
            textX = x + size + 4;
        } else if (type == 4 || type == 5 || type == 6 || type == 7 || type == 10 || type == 16 || type == 17 || type == 18) {
            g.setColor(widget.color);
            g.drawRect(x, y, widget.width - 1, widget.height - 1);
            textX = x + 2;
        }
        if (widget.items.size() > 0) {
            Font font = widget.font;
            int fh = font.getHeight();
            int total = widget.items.size() * fh;
            int top = y;
            // vAlign 8 centers the text block in the widget's height and 12 puts it at the bottom;
            // any other value keeps it at the top.
            if (widget.vAlign == 8)
                top = y + (widget.height - total) / 2;
            else if (widget.vAlign == 12)
                top = y + widget.height - total;
            // With fixedSize, text that runs past the widget's box is cut off.
            if (widget.fixedSize)
                g.clipRect(x, y, widget.width, widget.height);
            g.setFont(font);
            g.setColor(widget.color);
            for (int i = 0; i < widget.items.size(); i++) {
                String line = (String) widget.items.elementAt(i);
                int lx = textX;
                // hAlign 2 centers each line and 3 aligns it right; otherwise lines start at
                // textX.
                if (widget.hAlign == 2)
                    lx = x + (widget.width - font.stringWidth(line)) / 2;
                else if (widget.hAlign == 3)
                    lx = x + widget.width - font.stringWidth(line);
                g.drawString(line, lx, top + i * fh, Graphics.TOP | Graphics.LEFT);
            }
            g.setClip(0, 0, getWidth(), getHeight());
        }
        // The orange frame marks the focus only when neither a selected image nor an onFocus
        // widget does.
        if (focused && widget.selectedImage == null && widget.onFocus.length() == 0) {
            g.setColor(0xFF8000);
            g.drawRect(x - 1, y - 1, Math.max(widget.width, 2) + 1, Math.max(widget.height, 2) + 1);
        }
    }

    private void drawPlayer(Graphics g) {
        Widget time = findItem("time");
        if (time != null) {
            int x = time.posX;
            // Position and duration are drawn with drawNumber, which reads them as seconds, with
            // ico_num[11] between them.
            x = drawNumber(g, app.playlistPlayer.getPosition(), x, time.posY);
            g.drawImage(app.ico_num[11], x, time.posY, Graphics.TOP | Graphics.LEFT);
            drawNumber(g, app.playlistPlayer.getDuration(), x + app.ico_num[11].getWidth(), time.posY);
        }
        Widget volume = findItem("volume");
        if (volume != null && app.ico_vol != null && app.ico_voli != null) {
            g.drawImage(app.ico_vol, volume.posX, volume.posY, Graphics.TOP | Graphics.LEFT);
            // The lit volume image is clipped to the volume share of its width: volume 50 on an
            // 80-pixel image shows 40 pixels.
            g.clipRect(volume.posX, volume.posY, app.ico_voli.getWidth() * app.playlistPlayer.volume / 100, app.ico_voli.getHeight());
            g.drawImage(app.ico_voli, volume.posX, volume.posY, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, getWidth(), getHeight());
        }
        Widget state = findItem("playState");
        if (state != null) {
            g.setColor(state.color);
            // Two bars while playing, a play triangle otherwise.
            if (app.playlistPlayer.isPlaying()) {
                g.fillRect(state.posX, state.posY, 4, 12);
                g.fillRect(state.posX + 7, state.posY, 4, 12);
            } else {
                g.fillTriangle(state.posX, state.posY, state.posX, state.posY + 12, state.posX + 11, state.posY + 6);
            }
        }
    }

    /** Draws seconds as m:ss with the digit images, returns the x after it. */
    private int drawNumber(Graphics g, int seconds, int x, int y) {
        // 125 seconds becomes "2:05"; ico_num holds the digits 0 to 9 at their own index and the
        // colon at 10.
        String text = (seconds / 60) + ":" + (seconds % 60 < 10 ? "0" : "") + (seconds % 60);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            Image digit = app.ico_num[c == ':' ? 10 : c - '0'];
            g.drawImage(digit, x, y, Graphics.TOP | Graphics.LEFT);
            x += digit.getWidth();
        }
        return x;
    }

    private void drawMenu(Graphics g) {
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        int rowHeight = app.ico_menu_body.getHeight();
        // The menu is stacked upward from 20 pixels above the bottom: with height 320, 3 rows of
        // 20 and a 10-pixel top, it starts at 320 - 20 - 60 - 10 = 230.
        int y = getHeight() - 20 - menuItems.size() * rowHeight - app.ico_menu_top.getHeight();
        g.drawImage(app.ico_menu_top, 0, y, Graphics.TOP | Graphics.LEFT);
        y += app.ico_menu_top.getHeight();
        g.setFont(font);
        for (int i = 0; i < menuItems.size(); i++) {
            // The highlighted row takes ico_menu_hl and white text; the others take ico_menu_body
            // and black text.
            g.drawImage(i == menuIndex ? app.ico_menu_hl : app.ico_menu_body, 0, y, Graphics.TOP | Graphics.LEFT);
            g.setColor(i == menuIndex ? 0xFFFFFF : 0x000000);
            g.drawString(((SelectOption) menuItems.elementAt(i)).value, 8, y + (rowHeight - font.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
            y += rowHeight;
        }
        g.drawImage(app.ico_menu_bar, 0, getHeight() - app.ico_menu_bar.getHeight(), Graphics.TOP | Graphics.LEFT);
    }

    private void drawBox(Graphics g, String line1, String line2) {
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        // A second line is drawn only when line2 is not empty; the box is centered vertically.
        int lines = line2 != null && line2.length() > 0 ? 2 : 1;
        int boxHeight = lines * font.getHeight() + 12;
        int y = (getHeight() - boxHeight) / 2;
        g.setColor(0x394660);
        g.fillRect(10, y, getWidth() - 20, boxHeight);
        g.setColor(0xFFFFFF);
        g.drawRect(10, y, getWidth() - 21, boxHeight - 1);
        g.setFont(font);
        g.drawString(ZMFMain.nullToEmpty(line1), getWidth() / 2, y + 6, Graphics.TOP | Graphics.HCENTER);
        if (lines == 2)
            g.drawString(line2, getWidth() / 2, y + 6 + font.getHeight(), Graphics.TOP | Graphics.HCENTER);
    }

    // ------------------------------------------------------------------ keys

    protected final void showNotify() {
        // Runs each time the canvas is shown again, for example after the FileBrowser returns, and
        // stores any file path the picker has set.
        shown = true;
        repaint();
        for (int i = 0; i < widgets.size(); i++) {
            Widget widget = (Widget) widgets.elementAt(i);
            if (widget.actionType == 10 && widget.store && widget.value.length() > 0) {
                store(widget);
                // a background just picked: load it for the pages
                if (widget.elementId.compareTo("UserBackgroundUpload") == 0 && widget.value.compareTo(app.img_UserBackgroundPath) != 0) {
                    try {
                        app.loadSkinImages();
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    protected final void keyReleased(int keyCode) {
        heldKey = 0;
        app.keyFactor = 0;
    }

    protected final void keyPressed(int keyCode) {
        // The key time is recorded even when the key is then ignored.
        app.lastKey = System.currentTimeMillis();
        if (app.saving || busy || widgets == null)
            return;
        int action = 0;
        // -6 opens the menu and -7 goes back below, so these two codes are not mapped to game
        // actions.
        if (keyCode != -6 && keyCode != -7) {
            try {
                action = getGameAction(keyCode);
            } catch (Exception e) {
            }
        }
        if (action == UP || action == DOWN || action == LEFT || action == RIGHT)
            heldKey = keyCode;
        // While the menu is open it takes every key; UP and DOWN wrap around, so with 3 entries UP
        // from 0 gives (0 + 2) % 3 = 2.
        if (menuOpen) {
            if (action == UP)
                menuIndex = (menuIndex + menuItems.size() - 1) % menuItems.size();
            else if (action == DOWN)
                menuIndex = (menuIndex + 1) % menuItems.size();
            else if (keyCode == -7)
                menuOpen = false;
            else if (action == FIRE || keyCode == -6) {
                menuOpen = false;
                // A menu entry has no widget, so follow runs it as a command or queues its page.
                follow(((SelectOption) menuItems.elementAt(menuIndex)).label, null);
            }
            repaint();
            return;
        }
        if (keyCode == -6) {
            if (menuItems.size() > 0) {
                menuOpen = true;
                menuIndex = 0;
            }
        } else if (keyCode == -7) {
            back();
        } else if (pageTitle.compareTo("MainPlaySong") == 0) {
            playerKey(keyCode, action);
        } else if (action == UP || action == DOWN) {
            moveFocus(action == UP ? -1 : 1);
        } else if ((action == LEFT || action == RIGHT) && pageTitle.compareTo("List") == 0 && app.currentList != null) {
            app.updateListPage(app.pageIndex + (action == LEFT ? -1 : 1));
        } else if ((action == LEFT || action == RIGHT) && basePath.indexOf("http://") >= 0) {
            if (action == LEFT)
                back();
            else
                app.goForward();
        } else if (action == FIRE && focusIndex >= 0) {
            activate((Widget) widgets.elementAt(focusIndex));
        }
        repaint();
    }

    private void playerKey(int keyCode, int action) {
        if (keyCode == KEY_NUM4) {
            app.playlistPlayer.fastBackward();
        } else if (keyCode == KEY_NUM6) {
            app.playlistPlayer.fastForward();
        } else if (action == FIRE) {
            app.playSong();
        } else if (action == LEFT) {
            app.playPrevious();
        } else if (action == RIGHT) {
            app.playNext();
        } else if (action == UP || action == DOWN) {
            // Volume moves in steps of 10 and stays within 0 to 100; if the player has no volume
            // control the new level is only kept in the field.
            app.playlistPlayer.volume = Math.max(0, Math.min(100, app.playlistPlayer.volume + (action == UP ? 10 : -10)));
            try {
                ((VolumeControl) app.playlistPlayer.player.getControl("VolumeControl")).setLevel(app.playlistPlayer.volume);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Index of the next actionable widget after from in the direction step, or -1; without a focus (from -1)
     * the search starts at the screen.
     */
    private int nextFocus(int from, int step) {
        // Without a focus the search starts at the first widget going down or the last going up.
        for (int i = from >= 0 ? from + step : step > 0 ? 0 : widgets.size() - 1; i >= 0 && i < widgets.size(); i += step) {
            Widget widget = (Widget) widgets.elementAt(i);
            if (!widget.isActionable())
                continue;
            // Only in that first search are widgets skipped that lie wholly above the screen going
            // down, or below it going up; positionFixed widgets always count.
            if (from < 0 && !widget.positionFixed && (step > 0 ? widget.posY + widget.height <= scrollOffset + TOP
                    : widget.posY - scrollOffset >= getHeight() - 20))
                continue;
            return i;
        }
        return -1;
    }

    /** The page scrolls until its end stands above the soft key bar. */
    private int maxScroll() {
        // With pageHeight 500 and a screen height of 320, the page can scroll 500 - 320 + 30 = 210
        // pixels.
        return pageHeight > getHeight() ? pageHeight - getHeight() + BOTTOM : 0;
    }

    /** Up or down: the next actionable widget on the screen takes the focus, else the page scrolls a quarter. */
    private void moveFocus(int step) {
        // The next candidate is found before scrolling so that it can still take the focus once
        // the scroll brings it into view.
        int next = nextFocus(focusIndex, step);
        if (next >= 0 && onScreen((Widget) widgets.elementAt(next))) {
            focusOn(next);
        } else if (step > 0 ? scrollOffset < maxScroll() : scrollOffset > 0) {
            // Scrolls a quarter of the screen height, 80 pixels on a 320-pixel screen, held within
            // 0..maxScroll().
            scrollOffset = Math.max(0, Math.min(maxScroll(), scrollOffset + step * getHeight() / 4));
            // A focus scrolled out of view is dropped.
            if (focusIndex >= 0 && !onScreen((Widget) widgets.elementAt(focusIndex)))
                focusIndex = -1;
            if (next >= 0 && onScreen((Widget) widgets.elementAt(next)))
                focusOn(next);
        } else if (next >= 0) {
            focusOn(next);
        }
    }

    private void focusOn(int index) {
        focusIndex = index;
        Widget widget = (Widget) widgets.elementAt(index);
        if (widget.positionFixed)
            return;
        int h = getHeight();
        int maxScroll = maxScroll();
        // Scrolls just enough for the widget to sit between TOP and BOTTOM pixels above the bottom
        // edge: posY 30 at offset 0 asks for -14, which the clamp turns into 0.
        if (widget.posY - scrollOffset < TOP)
            scrollOffset = widget.posY - TOP;
        else if (widget.posY + widget.height - scrollOffset > h - BOTTOM)
            scrollOffset = widget.posY + widget.height - h + BOTTOM;
        scrollOffset = Math.max(0, Math.min(maxScroll, scrollOffset));
    }

    // ------------------------------------------------------------------ actions

    private void activate(Widget widget) {
        // Action types without a case here do nothing on FIRE.
        switch (widget.actionType) {
        case 1:
            // A row of a List page without a link plays or adds its track instead of being
            // followed.
            if (widget.href.length() == 0 && pageTitle.compareTo("List") == 0)
                listRowSelected(widget);
            else
                follow(widget.href, widget);
            break;
        case 2:
            post(widget);
            break;
        case 4:
        case 7:
        case 16:
        case 17:
        case 18:
            edit(widget);
            break;
        case 5:
            choose(widget);
            break;
        case 6:
            // The camera form replaces the canvas and starts capturing at once.
            CameraScreen camera = new CameraScreen(app.display, this, widget);
            app.display.setCurrent(camera.form);
            camera.startPlayer("capture://video");
            camera.play();
            break;
        case 8:
            // Type 8 widgets sharing a nameInForm form a group: the others are set to "0" and
            // stored, then this one becomes "1".
            for (int i = 0; i < widgets.size(); i++) {
                Widget other = (Widget) widgets.elementAt(i);
                if (other != widget && other.actionType == 8 && other.nameInForm.compareTo(widget.nameInForm) == 0 && other.value.compareTo("0") != 0) {
                    other.value = "0";
                    store(other);
                }
            }
            widget.value = "1";
            store(widget);
            break;
        case 9:
            // Type 9 toggles between "1" and "0".
            widget.value = widget.value.compareTo("1") == 0 ? "0" : "1";
            store(widget);
            break;
        case 10:
            // The picked path arrives in the widget's value and is stored by showNotify when the
            // canvas returns.
            new FileBrowser(app.display, this, widget, this);
            break;
        case 12:
            back();
            break;
        case 15:
            // Queued with loadState 8 rather than the 7 used for links.
            queue(widget.href, 8);
            break;
        case 19:
            app.sendSms(widget.actionParam, widget.value);
            break;
        case 20:
            int target = indexOfItem(widget.actionParam);
            // Type 20 moves the focus to the widget whose id is in actionParam, if the page has
            // one.
            if (target >= 0)
                focusOn(target);
            break;
        case 23:
            app.eventHandler.onClick();
            break;
        }
    }

    private void store(Widget widget) {
        // Only widgets marked store are written.
        if (!widget.store)
            return;
        try {
            byte[] bytes = widget.value.getBytes();
            // The record id is indexOfRecord's result plus one, as RecordStore ids start at 1; a
            // failed write is only logged.
            app.recordStore.setRecord(app.indexOfRecord(widget.elementId) + 1, bytes, 0, bytes.length);
        } catch (Exception e) {
            System.out.println(e.toString() + ": at store " + widget.elementId);
        }
    }

    /** Runs a command href, or queues the page it names. */
    private void follow(String href, Widget widget) {
        // The command is the last path segment: "pages/PlaySong" gives "PlaySong", and a local
        // href naming a known command runs it instead of loading a page.
        String command = href.substring(href.lastIndexOf('/') + 1);
        if (href.indexOf("http://") < 0 && runCommand(command))
            return;
        // Menu entries go through queue; widget links record the back entry and queue the widget
        // itself so its own loadState is set.
        if (widget == null) {
            queue(href, 7);
        } else {
            pushBack();
            request(widget, 7);
        }
    }

    /** Leaves this page for the page href. */
    private void queue(String href, int state) {
        // The current local page is recorded before the new one is requested, so Back can return
        // to it.
        pushBack();
        load(href, state);
    }

    private void load(String href, int state) {
        Widget widget = new Widget();
        widget.href = href;
        request(widget, state);
    }

    /** A page request for httpGetterLoop (loadState 7-9); a server page shows the loading indicator meanwhile. */
    private void request(Widget widget, int state) {
        // The load state tells the loader what kind of request this is.
        widget.loadState = state;
        if (widget.href.indexOf("http://") >= 0)
            loadingFrame = 0;
        app.pendingLoads.addElement(widget);
    }

    /** Remembers the local page being left, so that Back finds it. */
    private void pushBack() {
        // Only local pages are recorded; server pages rely on app.historyIndex and goBack.
        if (basePath.indexOf("http://") < 0 && app.currentPath != null)
            backStack.addElement(app.currentPath);
    }

    private void back() {
        // A server page with history goes back in the history; otherwise the last local page
        // recorded is taken off the stack and loaded. With neither, Back does nothing.
        if (basePath.indexOf("http://") >= 0 && app.historyIndex > 0) {
            app.goBack();
        } else if (backStack.size() > 0) {
            String path = (String) backStack.lastElement();
            backStack.removeElementAt(backStack.size() - 1);
            load(path, 7);
        }
    }

    private boolean runCommand(final String command) {
        final String[] commands = { "Exit", "UPDATELIBRARY", "PlaySong", "AddPlaying", "AddFavourite", "AddTrackList",
                "AddAllPlaying", "AddAllFavourite", "AddAllTrackList", "RemoveOne", "RemoveAll", "CreateList", "RemoveList" };
        int which = -1;
        for (int i = 0; i < commands.length; i++)
            if (commands[i].compareTo(command) == 0)
                which = i;
        // Unknown names return false so that follow loads the href as a page.
        if (which < 0)
            return false;
        final int index = which;
        // The focused row's id is taken now, on the key thread, so that focus changes made while
        // the command runs do not affect it.
        final String row = focusIndex >= 0 ? ((Widget) widgets.elementAt(focusIndex)).elementId : "";
        // The command runs on its own thread, so keyPressed returns at once; failures are only
        // logged.
        new Thread(new Runnable() {
            public void run() {
                try {
                    command(index, row);
                } catch (Exception e) {
                    System.out.println(e.toString() + ": at command " + command);
                    e.printStackTrace();
                }
            }
        }).start();
        return true;
    }

    private void command(int index, String row) throws Exception {
        // Only a one-character digit id, "0" to "9", counts as a row; the row-based commands do
        // nothing for any other id.
        boolean onRow = row.length() > 0 && row.length() <= 1 && Character.isDigit(row.charAt(0));
        switch (index) {
        case 0:
            app.exitApp();
            return;
        case 1:
            // Setting saving shows the message box and makes keyPressed ignore keys while the
            // library is rebuilt.
            app.savingMessage = app.translate("Updating music library...");
            app.lastAudioFile = "";
            app.saving = true;
            try {
                app.playlistPlayer.updateLibrary();
            } catch (Exception e) {
                System.out.println(e.toString() + ": at updateLibrary");
            }
            app.saveTrackLists();
            reload();
            return;
        case 2:
            if (onRow)
                play(app.getTrack(row));
            return;
        case 3:
            if (onRow && app.playlistPlayer.addToPlaylist(app.getTrack(row), NOW_PLAYING))
                saved("Added to Now Playing");
            return;
        case 4:
            if (onRow)
                app.addFavourite(app.getTrack(row));
            return;
        case 5:
        case 8:
            // AddTrackList takes the focused row's track and AddAllTrackList the whole current
            // list; the tracks wait in pendingTracks until a list is picked on the list2.zpml
            // page, which opens only when there is at least one track.
            pendingTracks.removeAllElements();
            if (index == 8)
                for (int i = 0; i < app.currentList.size(); i++)
                    pendingTracks.addElement(app.currentList.elementAt(i));
            else if (onRow)
                pendingTracks.addElement(app.getTrack(row));
            if (pendingTracks.size() > 0)
                queue(basePath + "list2.zpml?type=" + (index == 8 ? "AddAllTrackList" : "AddTrackList"), 7);
            return;
        case 6:
            for (int i = 0; i < app.currentList.size(); i++)
                app.playlistPlayer.addToPlaylist((MediaInfo) app.currentList.elementAt(i), NOW_PLAYING);
            saved("Added to Now Playing");
            return;
        case 7:
            app.addAllFavourites();
            return;
        case 9:
            if (onRow) {
                app.playlistPlayer.removeFromPlaylist(app.getTrack(row), app.search);
                saved("Removed from list");
                reload();
            }
            return;
        case 10:
            app.playlistPlayer.clearPlaylist(app.search);
            saved("Removed from list");
            reload();
            return;
        case 11:
            // editing null tells commandAction that this TextBox names a new playlist of at most
            // 32 characters.
            editing = null;
            TextBox box = new TextBox(app.translate("Create new list"), "", 32, TextField.ANY);
            showEditor(box);
            return;
        case 12:
            if (onRow) {
                app.playlistPlayer.removePlaylist(app.getTrackName(row));
                saved("List removed");
                reload();
            }
            return;
        }
    }

    private void saved(String message) {
        // The toast shows only when saveTrackLists returns true.
        if (app.saveTrackLists())
            app.showToast(app.translate(message));
    }

    private void reload() {
        load(app.currentPath, 7);
    }

    /** Plays a track of a list: puts it in Now Playing and shows the player page. */
    private void play(MediaInfo track) {
        // Plays the track right away and starts playback if it is not playing, then opens
        // index.zpml beside the current page.
        app.playlistPlayer.addToPlaylist(track, NOW_PLAYING);
        app.playlistPlayer.playTrack(track);
        if (!app.playlistPlayer.isPlaying())
            app.playSong();
        queue(basePath + "index.zpml", 7);
    }

    /** A row of a list page without a link: a track plays, a list of the "Select track list" page takes the tracks. */
    private void listRowSelected(final Widget widget) {
        // The picker mode is decided from app.lyricspara containing "TrackList", before the thread
        // starts.
        final boolean choosingList = app.lyricspara.indexOf("TrackList") >= 0;
        new Thread(new Runnable() {
            public void run() {
                if (!choosingList) {
                    play(app.getTrack(widget.elementId));
                    return;
                }
                String name = app.getTrackName(widget.elementId);
                for (int i = 0; i < pendingTracks.size(); i++)
                    app.playlistPlayer.addToPlaylist((MediaInfo) pendingTracks.elementAt(i), name);
                // The waiting tracks are cleared so that a later pick does not add them again;
                // Back then returns to the page the pick started from.
                pendingTracks.removeAllElements();
                saved("Added to track list");
                back();
            }
        }).start();
    }

    // ------------------------------------------------------------------ forms

    private void showEditor(Displayable screen) {
        // New commands each time, so commandAction's identity test always matches the editor now
        // shown.
        okCommand = new Command(app.translate("OK"), Command.OK, 1);
        cancelCommand = new Command(app.translate("Cancel"), Command.CANCEL, 1);
        screen.addCommand(okCommand);
        screen.addCommand(cancelCommand);
        screen.setCommandListener(this);
        app.display.setCurrent(screen);
    }

    private void edit(Widget widget) {
        int constraints = TextField.ANY;
        // Type 7 edits as a password, 16 as an e-mail address, 17 as a number and 18 without
        // predictive input; other types edit any text, up to 256 characters.
        if (widget.actionType == 7)
            constraints = TextField.PASSWORD;
        else if (widget.actionType == 16)
            constraints = TextField.EMAILADDR;
        else if (widget.actionType == 17)
            constraints = TextField.NUMERIC;
        else if (widget.actionType == 18)
            constraints = TextField.NON_PREDICTIVE;
        editing = widget;
        showEditor(new TextBox(widget.label, widget.value, 256, constraints));
    }

    private void choose(Widget widget) {
        List list = new List(widget.label, List.IMPLICIT);
        // actionParam holds tab-separated "label::value" entries and only the labels are listed:
        // "Red::r\tBlue::b" shows Red and Blue. Each entry must contain "::".
        String[] entries = StringUtil.split(widget.actionParam, "\t");
        for (int i = 0; i < entries.length; i++)
            list.append(entries[i].substring(0, entries[i].indexOf("::")), null);
        editing = widget;
        showEditor(list);
    }

    public final void commandAction(Command command, Displayable screen) {
        // Any command but Cancel counts as OK, including the select command of the implicit List.
        if (command != cancelCommand) {
            // For a List the chosen label, not the value after "::", becomes the widget's value.
            String text = screen instanceof TextBox ? ((TextBox) screen).getString()
                    : ((List) screen).getString(((List) screen).getSelectedIndex());
            if (editing != null) {
                editing.value = text;
                layoutText(editing);
                store(editing);
            } else if (text.trim().length() > 0) {
                final String name = text.trim();
                new Thread(new Runnable() {
                    public void run() {
                        app.playlistPlayer.createPlaylist(name);
                        saved("List created");
                        reload();
                    }
                }).start();
            }
        }
        // The canvas is shown again in every case.
        app.display.setCurrent(this);
    }

    /** HTTPPOST: sends the fields named in the widget's actionParam as a multipart body and shows the answer. */
    private void post(final Widget widget) {
        final Vector names = new Vector();
        final Vector values = new Vector();
        final Vector types = new Vector();
        // actionParam names the form fields, separated by commas; every widget whose nameInForm
        // matches adds one part.
        String[] fields = StringUtil.split(widget.actionParam, ",");
        for (int f = 0; f < fields.length; f++) {
            String name = fields[f].trim();
            for (int i = 0; i < widgets.size(); i++) {
                Widget field = (Widget) widgets.elementAt(i);
                if (name.length() == 0 || field.nameInForm.compareTo(name) != 0)
                    continue;
                try {
                    byte[] data = null;
                    // The type is 0 for binary parts such as camera data and files, and 1 for
                    // text.
                    int type = 1;
                    if (field.actionType == 6) {
                        data = field.data;
                        type = 0;
                    } else if (field.actionType == 10) {
                        // A file field sends the bytes of the picked file, or nothing while no
                        // file is picked.
                        if (field.value.length() > 0)
                            data = readFile(field.value);
                        type = 0;
                    } else if (field.actionType == 8 || field.actionType == 9) {
                        // Type 8 and 9 fields send their actionParam only when checked.
                        if (field.value.compareTo("1") == 0)
                            data = field.actionParam.getBytes("UTF-8");
                    } else if (field.actionType == 5) {
                        // For a choice the chosen label is found in actionParam and the text after
                        // its "::" up to the next tab is sent: "Red::r\tBlue::b" with value "Blue"
                        // gives "b".
                        int k = field.actionParam.indexOf(field.value);
                        int end = field.actionParam.indexOf('\t', k);
                        data = field.actionParam.substring(field.actionParam.indexOf("::", k) + 2, end < 0 ? field.actionParam.length() : end).getBytes("UTF-8");
                    } else {
                        data = field.value.getBytes("UTF-8");
                    }
                    if (data != null) {
                        names.addElement(name);
                        values.addElement(data);
                        types.addElement(new Integer(type));
                    }
                } catch (Exception e) {
                    System.out.println(e.toString() + ": at post field " + name);
                }
            }
        }
        loadingFrame = 0;
        repaint();
        new Thread(new Runnable() {
            public void run() {
                try {
                    String page = ZMFMain.httpPost(widget.href, names, values, types);
                    // Pending loads of the old page are dropped before the answer becomes the new
                    // page.
                    app.pendingLoads.removeAllElements();
                    app.pushHistory(widget.href, page);
                    app.genPage(widget.href, page);
                } catch (Exception e) {
                    System.out.println(e.toString() + ": at post");
                    // On failure the indicator is hidden again and a toast is shown.
                    loadingFrame = -1;
                    app.showToast("\u4e0d\u80fd\u9023\u63a5\u5230\u7db2\u7d61!");
                }
            }
        }).start();
    }

    private static byte[] readFile(String path) throws Exception {
        FileConnection file = (FileConnection) Connector.open("file://localhost/" + path, Connector.READ);
        byte[] data = new byte[(int) file.fileSize()];
        InputStream in = file.openInputStream();
        int read = 0;
        // read may return fewer bytes than asked, so it loops; at end of stream the rest of the
        // buffer stays zero.
        while (read < data.length) {
            int n = in.read(data, read, data.length - read);
            if (n < 0)
                break;
            read += n;
        }
        in.close();
        file.close();
        return data;
    }
}
