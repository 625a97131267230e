/*
 * Shows a live camera preview in a Form, captures a still from it and lets the user review the
 * photo. On OK it scales the photo to fit the Widget's box, stores the bytes and image on that
 * Widget and returns to the previous screen. Callers create the screen, then call startPlayer and
 * then play. Leaving through release stops, closes and nulls the player, which also ends the
 * polling thread. The Player is static, so all instances share it, while the preview item and
 * photo belong to each instance.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;

public final class CameraScreen
    implements Runnable, CommandListener, PlayerListener
{
	private long duration;
	/**
	 * Static and shared: run, stopPlayer, playerUpdate and release all use this one reference, and
	 * release setting it to null is what ends the run loop.
	 */
	private static Player player = null;
	private VideoControl videoControl = null;
	private Item videoItem;
	private boolean paused=false;
	private Thread playbackThread;
	private Command backCommand;
	private Command snapshotCommand;
	private Command okCommand;
	private Displayable previousScreen;
	private Display display;
	private byte photoBytes[];
	private Image photo;
	/**
	 * True while the Form shows a captured still instead of the preview; it decides whether Back
	 * returns to the preview or leaves the screen.
	 */
	private boolean photoTaken=false;
	/**
	 * Raised on the event thread before a snapshot thread starts and cleared in that thread's
	 * finally block, so further Snapshot commands are ignored until the current capture ends.
	 */
	private boolean capturing=false;
	private Widget context;
	private AppContext localizer;
	public Form form;


	public CameraScreen(Display display,AppContext localizer,Widget context)
	{
		this.context = context;
		// AppContext serves both as the resource source and as the Displayable shown again after
		// Back, OK or a start-up error.
		this.previousScreen = localizer;
		this.localizer = localizer;
		this.display=display;
		this.form=new Form(localizer.resources.getString("TakePhoto"));
		backCommand = new Command(localizer.resources.getString("commandBack"),
				Command.BACK, 1);
		snapshotCommand = new Command(localizer.resources.getString("snapshot"),
				Command.ITEM, 1);
		okCommand = new Command(localizer.resources.getString("commandOK"),
				Command.ITEM, 1);
		setupCommands();
	}

	private void setupCommands()
	{
		this.form.addCommand(backCommand);
		this.form.addCommand(snapshotCommand);
		this.form.setCommandListener(this);
	}

	/**
	 * Nearest-neighbour scaling that keeps the aspect ratio: height is
	 * originalHeight*width/originalWidth, so 640x480 at width 200 becomes 200x150. Each target
	 * pixel is filled by clipping to that one pixel and drawing the whole source shifted so source
	 * column dx*originalWidth/width lands on column dx; for dx=10 that is source column 32, drawn
	 * at offset -22.
	 */
	private static Image scaleToWidth(Image image, int width)
	{
		int originalWidth = image.getWidth();
		int originalHeight = image.getHeight();
		int height = originalHeight * width / originalWidth;
		Image resized = Image.createImage(width, height);
		Graphics g = resized.getGraphics();
		for (int dy = 0; dy < height; dy++)
		{
			for (int dx = 0; dx < width; dx++)
			{
				g.setClip(dx, dy, 1, 1);
				g.drawImage(image, dx - (dx * originalWidth / width), dy - (dy * originalHeight / height), Graphics.TOP | Graphics.LEFT);
			}
		}
		return resized;
	}
	
	public final void run()
	{
		// Polls every 250 ms until release sets the shared player to null; an exception from the
		// player ends the loop.
		while (player != null)
			try
			{
				player.getMediaTime();
				do
				{
					Thread.sleep(250);
				}
				while (player != null && paused);
			}
			catch (Exception ex)
			{
				System.err.println("In run(): " + ex);
				break;
			}
	}

	public final void commandAction(Command command, Displayable screen)
	{
        if (command == this.backCommand)
        {
            // With a still on screen, Back discards it and restores the live preview item and the
            // Snapshot command instead of leaving.
            if(this.photoTaken)
            {
            	this.photoTaken=false;
            	videoControl.setVisible(true);
            	this.form.deleteAll();
            	this.form.append(videoItem);
            	this.form.removeCommand(this.okCommand);
            	this.form.addCommand(this.snapshotCommand);
            }
            else
            {
                this.release();
                this.display.setCurrent(this.previousScreen);
            }
        }
        else if (videoControl != null && command == this.snapshotCommand && !this.capturing)
        {
        	// Only reached when a video control exists and no capture is running.
        	this.capturing = true;
        	takeSnapshot();
        }
        else if (command == this.okCommand)
        {
        	showScaledPhoto();
        }
	}

	public final void startPlayer(String url)
	{
		try
		{
			player = Manager.createPlayer(url);
			player.addPlayerListener(this);
			// The player must be realized before getControl can return a VideoControl.
			player.realize();
			videoControl= (VideoControl)player.getControl("VideoControl");
			if(videoControl!=null)
			{

				// USE_GUI_PRIMITIVE with a null container returns an Item that the Form can host.
				videoItem= (Item)videoControl.initDisplayMode(VideoControl.USE_GUI_PRIMITIVE, null);
				videoItem.setLayout(Item.LAYOUT_CENTER);
				videoControl.setDisplaySize(200,150);
				form.append(videoItem);
				videoControl.setVisible(true);

				
			}
			player.getControls();
			player.prefetch();
		}
		catch (Exception exception)
		{
			// Any failure while starting releases the player and shows an Alert, after which the
			// previous screen appears.
			System.err.println(exception);
			this.release();
			this.display.setCurrent(new Alert(localizer.resources.getString("Error"), exception.toString(), null, null), this.previousScreen);
		}
	}

	public final void play()
	{
		if (player == null)
			return;
		try
		{
			duration = player.getDuration();
			player.start();
			// getDuration returns -1 (Player.TIME_UNKNOWN) when the length is unknown, and then no
			// polling thread is started.
			if (duration != -1)
			{
				playbackThread = new Thread(this);
				playbackThread.start();
			}
		}
		catch (Exception exception)
		{
			System.err.println(exception);
			this.release();
		}
	}

	public final void release()
	{
		// Stop, close and nulling happen under one lock; after this, play returns at once because
		// the player is null.
		synchronized (this)
		{
			stopPlayer();
			if (player != null)
			{
				player.close();
				player = null;
			}
		}
	}

	private static void stopPlayer()
	{
		if (player != null)
			try
			{
				player.stop();
			}
			catch (MediaException mediaexception)
			{
				System.err.println(mediaexception);
			}
	}

	public final void playerUpdate(Player player1, String event, Object eventData)
	{
		// At end of media the shared player is rewound to zero and restarted, so playback loops.
		if (event == PlayerListener.END_OF_MEDIA)
			try
			{
				player.setMediaTime(0L);
				player.start();
			}
			catch (MediaException mediaexception)
			{
				System.err.println(mediaexception);
			}
	}

	private void showScaledPhoto()
	{
		new Thread()
        {
            private final CameraScreen screen;

            {
                this.screen = CameraScreen.this;
            }

            public final void run()
            {
                // Compares aspect ratios by cross-multiplying: a relatively wider photo is fitted
                // to the box width, otherwise to the box height. For a 200x150 box, 800x400 gives
                // 80000 < 120000 and becomes 200x100, while 480x640 gives 128000 vs 72000 and gets
                // width 480*150/640 = 112.
                if(screen.context.width * screen.photo.getHeight() < screen.photo.getWidth() * screen.context.height )
                {
                    screen.photo = CameraScreen.scaleToWidth(screen.photo,screen.context.width);
                }
                else
                {
                           screen.photo = CameraScreen.scaleToWidth(screen.photo,(screen.photo.getWidth()*
                           screen.context.height)/screen.photo.getHeight());

                }
                // The raw snapshot bytes and the scaled image go to the Widget, and the player is
                // released before returning.
                screen.context.data = screen.photoBytes;
                screen.context.image = screen.photo;
                screen.release();
                screen.display.setCurrent(screen.previousScreen);
            }
        }.start();
    }
    
	private void takeSnapshot()
	{
		new Thread()
        {
            private final CameraScreen screen;

            {
                this.screen = CameraScreen.this;
            }

        	public final void run()
            {
                try {
                	// An empty snapshotpara property means a null format, leaving the encoding to
                	// the platform default; otherwise the property string is passed to
                	// getSnapshot.
                	if ("".compareTo(screen.localizer.resources.getProperty("snapshotpara"))==0)
                	{
                		photoBytes = videoControl.getSnapshot(null);
                	}
                	else
                	{
                        photoBytes = videoControl.getSnapshot(screen.localizer.resources.getProperty("snapshotpara"));
                	}
                	photo = Image.createImage(photoBytes, 0, photoBytes.length);
                	photoTaken = true;
                	videoControl.setVisible(false);
                	form.deleteAll();
                    ImageItem image = new ImageItem("", photo,
                    		ImageItem.LAYOUT_CENTER,"");
                    form.append(image);
                    form.removeCommand(snapshotCommand);
                	form.addCommand(okCommand);
                }
                catch (Exception exception1)
                {
                    System.out.println("SHIT LA");
                    String message = exception1.toString();
                    // The alert shows only the last 35 characters of the exception text; a
                    // 50-character message keeps characters 15 to 49.
                    screen.display.setCurrent(new Alert(
                            message.substring(Math.max(0, message.length()-35),message.length())));
                }
                finally
                {
                    // Cleared whether capture succeeded or failed, so Snapshot works again.
                    capturing = false;
                }
            }
        }.start();
	}
}
