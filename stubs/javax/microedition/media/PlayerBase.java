/*
 * Part of the stand-in for the phone's JSR-135 players, which MicroEmulator 2.0.4 lacks: the Player life cycle
 * shared by the stand-in audio player (FilePlayer) and camera (CapturePlayer). States UNREALIZED, REALIZED,
 * PREFETCHED, STARTED, CLOSED as JSR-135 orders them; the media time runs by the clock while STARTED; listeners
 * get their events on the player's own thread. Each player is its own (only) control.
 */
package javax.microedition.media;

import java.util.Vector;

import org.microemu.MIDletBridge;

abstract class PlayerBase implements Player, Runnable {
    private final String tag;
    private final String locator;
    private final Vector listeners = new Vector();
    private final Vector events = new Vector();
    private Thread eventThread;
    private int state = UNREALIZED;
    private long mediaTime;
    private long startedAt;
    private int loopCount = 1;
    private int loopsLeft = 1;
    String contentType;
    long duration = TIME_UNKNOWN;

    PlayerBase(String tag, String locator) {
        this.tag = tag;
        this.locator = locator;
    }

    /**
     * Realizing and prefetching only change the state in this stub; a JSR-135 player locates,
     * reads and readies its media in these calls and may block or throw MediaException, while this
     * one never throws MediaException here.
     */
    public synchronized void realize() throws MediaException {
        checkNotClosed();
        if (state == UNREALIZED) {
            state = REALIZED;
        }
    }

    public synchronized void prefetch() throws MediaException {
        realize();
        if (state == REALIZED) {
            state = PREFETCHED;
        }
    }

    /**
     * Starting plays nothing and reads no media: the media time just follows the system clock in
     * milliseconds, so it advances in steps of 1000 µs, where a real player's time follows its
     * actual playback.
     */
    public synchronized void start() throws MediaException {
        prefetch();
        if (state == STARTED) {
            return;
        }
        if (duration != TIME_UNKNOWN && mediaTime >= duration) {
            mediaTime = 0;
        }
        state = STARTED;
        startedAt = System.currentTimeMillis();
        log("start");
        post(PlayerListener.STARTED, Long.valueOf(mediaTime));
    }

    public synchronized void stop() throws MediaException {
        checkNotClosed();
        halt();
    }

    public synchronized void deallocate() {
        checkNotClosed();
        halt();
        if (state == PREFETCHED) {
            state = REALIZED;
        }
    }

    public synchronized void close() {
        if (state == CLOSED) {
            return;
        }
        halt();
        state = CLOSED;
        log("close");
        post(PlayerListener.CLOSED, null);
        MIDletBridge.removeMediaPlayer(this);
    }

    public synchronized long setMediaTime(long now) throws MediaException {
        checkNotClosed();
        if (state == UNREALIZED) {
            throw new IllegalStateException("player is not realized");
        }
        mediaTime = Math.max(0, now);
        if (duration != TIME_UNKNOWN) {
            mediaTime = Math.min(mediaTime, duration);
        }
        startedAt = System.currentTimeMillis();
        log("seek");
        notifyAll();
        return mediaTime;
    }

    public synchronized long getMediaTime() {
        checkNotClosed();
        return currentTime();
    }

    public synchronized int getState() {
        return state;
    }

    public synchronized long getDuration() {
        checkNotClosed();
        return duration;
    }

    public synchronized String getContentType() {
        checkRealized();
        return contentType;
    }

    public synchronized void setLoopCount(int count) {
        checkNotClosed();
        if (state == STARTED) {
            throw new IllegalStateException("player is started");
        }
        if (count == 0 || count < -1) {
            throw new IllegalArgumentException("loop count " + count);
        }
        loopCount = count;
        loopsLeft = count;
    }

    public synchronized void addPlayerListener(PlayerListener listener) {
        checkNotClosed();
        if (listener != null && !listeners.contains(listener)) {
            listeners.addElement(listener);
        }
    }

    public synchronized void removePlayerListener(PlayerListener listener) {
        checkNotClosed();
        listeners.removeElement(listener);
    }

    public synchronized Control[] getControls() {
        checkRealized();
        return new Control[] {(Control) this};
    }

    public synchronized Control getControl(String type) {
        Control[] controls = getControls();
        if (type == null) {
            throw new IllegalArgumentException("control type is null");
        }
        String name = type.indexOf('.') < 0 ? "javax.microedition.media.control." + type : type;
        try {
            Class wanted = Class.forName(name);
            for (int i = 0; i < controls.length; i++) {
                if (wanted.isInstance(controls[i])) {
                    return controls[i];
                }
            }
        } catch (ClassNotFoundException e) {
            // a control this phone does not have
        }
        return null;
    }

    /** Delivers the events in order; while started, ends the media when the clock reaches the duration. */
    public void run() {
        while (true) {
            Object[] event;
            Vector targets;
            synchronized (this) {
                try {
                    while (events.isEmpty()) {
                        if (state == CLOSED) {
                            eventThread = null;
                            return;
                        }
                        if (state == STARTED && duration != TIME_UNKNOWN) {
                            long left = duration - currentTime();
                            if (left <= 0) {
                                endOfMedia();
                            } else {
                                wait(left / 1000 + 1);
                            }
                        } else {
                            wait();
                        }
                    }
                } catch (InterruptedException e) {
                    eventThread = null;
                    return;
                }
                event = (Object[]) events.elementAt(0);
                events.removeElementAt(0);
                targets = (Vector) listeners.clone();
            }
            for (int i = 0; i < targets.size(); i++) {
                try {
                    ((PlayerListener) targets.elementAt(i)).playerUpdate(this, (String) event[0], event[1]);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /** Queues an event for the listeners. Called with the lock held. */
    void post(String event, Object data) {
        events.addElement(new Object[] {event, data});
        if (eventThread == null) {
            eventThread = new Thread(this, "player events " + locator);
            eventThread.setDaemon(true);
            eventThread.start();
        }
        notifyAll();
    }

    void checkRealized() {
        checkNotClosed();
        if (state == UNREALIZED) {
            throw new IllegalStateException("player is not realized");
        }
    }

    private void checkNotClosed() {
        if (state == CLOSED) {
            throw new IllegalStateException("player is closed");
        }
    }

    private long currentTime() {
        if (state != STARTED) {
            return mediaTime;
        }
        long now = mediaTime + (System.currentTimeMillis() - startedAt) * 1000;
        return duration == TIME_UNKNOWN ? now : Math.min(now, duration);
    }

    private void halt() {
        if (state == STARTED) {
            mediaTime = currentTime();
            state = PREFETCHED;
            log("stop");
            post(PlayerListener.STOPPED, Long.valueOf(mediaTime));
        }
    }

    private void endOfMedia() {
        post(PlayerListener.END_OF_MEDIA, Long.valueOf(duration));
        if (loopsLeft == -1 || loopsLeft > 1) {
            if (loopsLeft > 1) {
                loopsLeft--;
            }
            mediaTime = 0;
            startedAt = System.currentTimeMillis();
            log("loop");
            post(PlayerListener.STARTED, Long.valueOf(0));
        } else {
            loopsLeft = loopCount;
            mediaTime = duration;
            state = PREFETCHED;
            log("end of media");
        }
    }

    void log(String what) {
        String line = tag + " " + what + " " + locator + " at " + currentTime() / 1000000 + " s";
        if (duration != TIME_UNKNOWN) {
            line += " of " + duration / 1000000 + " s";
        }
        System.out.println(line);
    }
}
