/*
 * Lets the user walk the device file system through FileConnection and pick an image file.
 * loadEntries rebuilds the list for each folder, showing the roots at "/" and, elsewhere, a ".."
 * entry, subfolders and files whose last four characters match an accepted extension. Choosing a
 * file loads and decodes it, stretches it to the Widget's width and height, and stores the image
 * and full path on the Widget. The browser then returns to the calling screen; errors show an
 * alert and set state to 2. Cancel sets state to 3, and when state is 1, Select and Cancel take
 * other branches.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public final class FileBrowser
    implements CommandListener
{
	private Image folderIcon;
	private Image fileIcon;
	private Command cancelCommand;
	private Command selectCommand;
	private List fileList; 
	private Image selectedImage = null;
	private Display display;
	private Widget context;
	/**
	 * Four-character lowercase suffixes compared with the end of each file name; a name like
	 * a.jpeg does not match.
	 */
	private Vector extensions = null;
	private Displayable returnScreen;
	/**
	 * Either "/" for the list of roots or a path ending in '/', such as E:/photos/, which
	 * enterDirectory extends and trims.
	 */
	private String currentPath;
	public int state = 0;
	public AppContext localizer;

	public FileBrowser(Display display, Displayable mainScreen, Widget context, AppContext localizer)
	{
		this.cancelCommand = new Command(localizer.resources.getString("Cancel"), Command.BACK, 1);
		this.selectCommand = new Command(localizer.resources.getString("Select"), Command.OK, 1);
		this.localizer = localizer;
		this.context = context;
		this.returnScreen = mainScreen;
		this.display = display;
		this.extensions = new Vector();
		this.extensions.addElement(".jpg");
		this.extensions.addElement(".bmp");
		this.extensions.addElement(".gif");
		this.extensions.addElement(".png");
		this.currentPath = "/";
		this.fileList = new List(this.currentPath, Choice.IMPLICIT);
		this.fileList.addCommand(this.selectCommand);
		this.fileList.addCommand(this.cancelCommand);
		this.fileList.setSelectCommand(this.selectCommand);
		this.fileList.setCommandListener(this);
		this.display.setCurrent(this.fileList);
		loadEntries();
	}

	private void showError()
	{
		Alert alert = new Alert(this.localizer.resources.getString("Error"),this.localizer.resources.getString("Image too large or not supported."),null,AlertType.INFO);
		// One-second alert, after which the display moves to the return screen instead of the
		// browser.
		alert.setTimeout(1000);
		this.state = 2;
		display.setCurrent(alert, this.returnScreen);
	}

	private boolean loadEntries()
	{
		FileConnection currentDir = null;
		try
		{
			Enumeration e;
			// At "/" the file system roots are listed; root names end in '/', so they are shown as
			// folders below.
			if (this.currentPath.equals("/"))
			{
				e = FileSystemRegistry.listRoots();
				this.fileList = new List(this.currentPath, Choice.IMPLICIT);
			}
			else
			{
				currentDir = (FileConnection)Connector.open("file://localhost/" + this.currentPath, Connector.READ);
				e = currentDir.list();
				this.fileList = new List(this.currentPath, Choice.IMPLICIT);
				// Each non-root folder starts with a ".." entry, which enterDirectory treats as
				// going up one level.
				this.fileList.append("..", this.folderIcon);
			}
			while (e.hasMoreElements())
			{
				String fileName = (String)e.nextElement();
				if (fileName.charAt(fileName.length() - 1) == '/')
				{
					this.fileList.append(fileName,this.folderIcon);
				}
				else if (fileName.length()>=4)
				{
					// The match ignores case and uses the last four characters: Photo.JPG gives
					// .jpg and is kept, and names shorter than four characters are skipped.
					String fileExt = fileName.substring(
					  fileName.length()-4, fileName.length()).toLowerCase();
					if (this.extensions.contains(fileExt)) 
					{
						this.fileList.append(fileName, this.fileIcon);
					}
				}
			}
			// A new List is built on each call, so commands, listener and select command must be
			// attached again.
			this.fileList.addCommand(selectCommand);
			this.fileList.addCommand(cancelCommand);
			this.fileList.setCommandListener(this);
			this.fileList.setSelectCommand(this.selectCommand);
			if (currentDir != null) {
				currentDir.close();
			}
			this.display.setCurrent(this.fileList);
			return true;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			try
			{
				if (currentDir != null)
					currentDir.close();
			}
			catch (IOException closeError) {}
			// Returning false lets enterDirectory restore the previous path and list.
			return false;
		}
	}

	final Image loadImage(String fileName)
	{
		Image img;
		FileConnection currentDir = null;
		InputStream is = null;
		try
		{
			currentDir = (FileConnection)Connector.open("file://localhost/" + fileName, Connector.READ);
			if (currentDir.exists())
			{
				is = currentDir.openInputStream();
				 System.out.println(currentDir.fileSize());
				byte[] data = null;
				try
				{
					// The whole file is read into one array sized from fileSize; a failed
					// allocation is rethrown as an IOException and ends in showError.
					data = new byte[(int) currentDir.fileSize()];
				}
				catch(Exception e)
				{
					throw new IOException("Error in opening File (Item too large)");
				}
				new DataInputStream(is).readFully(data, 0, (int) currentDir.fileSize());
				try
				{
					img = Image.createImage(data, 0, (int) currentDir.fileSize());
				}
				catch (Exception e)
				{
					// Decode failures, including Errors such as running out of memory, show the
					// alert and return null; the finally block still closes the stream and
					// connection.
					this.showError();
					return null;
				}
				catch (Error e)
				{
					this.showError();
					return null;
				}
			}
			else
			{
				throw new IOException("File does not exists");
			}
		}
		catch (Exception e)
		{
			this.showError();
			img = null;
		}
		catch (Error e)
		{
			this.showError();
			img = null;
		}
		finally
		{
			try
			{
				if (is != null)
					is.close();
				if (currentDir != null)
					currentDir.close();
			}
			catch (IOException e) {}
		}
		return img;
	}

	/**
	 * Height follows the aspect ratio, originalHeight*width/originalWidth, so 400x300 at width 200
	 * becomes 200x150.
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
				g.drawImage(image, dx - (dx * originalWidth / width), dy - (dy
						* originalHeight / height), Graphics.TOP | Graphics.LEFT);
			}
		}

		return resized;
	}

	/**
	 * Stretches to exactly width by height without keeping the aspect ratio, using the same
	 * one-pixel clip and shifted draw: a 400x300 source scaled to 100x100 fills target pixel
	 * (10,10) from source pixel (40,30).
	 */
	public static Image resizeImage(Image image, int width, int height)
	{
		int originalWidth = image.getWidth();
		int originalHeight = image.getHeight();

		Image resized = Image.createImage(width, height);
		Graphics g = resized.getGraphics();
		for (int dy = 0; dy < height; dy++)
		{
			for (int dx = 0; dx < width; dx++)
			{
				g.setClip(dx, dy, 1, 1);
				g.drawImage(image, dx - (dx * originalWidth / width), dy - (dy
						* originalHeight / height), Graphics.TOP | Graphics.LEFT);
			}
		}
		return resized;
	}

	final void enterDirectory(String currentDirectory)
	{
		String previousPath = this.currentPath;
		List previousList = this.fileList;
		// At the root, ".." is ignored and a root name such as E:/ becomes the whole path.
		if (this.currentPath.equals("/"))
		{
			if (currentDirectory.equals(".."))
				return;
			this.currentPath = currentDirectory;
		}
		else
		{
			if (currentDirectory.equals(".."))
			{
				// Searching from length-2 skips the trailing '/', so E:/photos/ finds the '/' at
				// index 2 and becomes E:/; from E:/ nothing is found and the path becomes "/".
				int lastPos = this.currentPath.lastIndexOf('/',
						this.currentPath.length() - 2);
				if (lastPos != -1)
				{
					this.currentPath = this.currentPath.substring(0,
							lastPos + 1);
				}
				else
				{
					this.currentPath = "/";
				}
			}
			else
				this.currentPath = new StringBuffer().append(this.currentPath)
						.append(currentDirectory).toString();
		}
		// On failure the old path and List are restored, so the browser stays on the last folder
		// it could read.
		if (!loadEntries())
		{
			this.currentPath = previousPath;
			this.fileList = previousList;
		}
	}

	public final void commandAction(Command command, Displayable displayable)
	{
		try
		{
			if (command == this.selectCommand)
			{
				if (displayable == this.fileList)
				{
					final List curlist = (List) displayable;
					final String item = curlist.getString(curlist
							.getSelectedIndex());
					// File work runs on a new thread so the command callback returns at once.
					new Thread(new Runnable()
					{
						private final String name = item;

						public final void run()
						{
							// Names ending in '/' and the ".." entry navigate; anything else is
							// loaded as an image and, only if decoding succeeded, stored on the
							// Widget with its full path.
							if(this.name.endsWith("/") || this.name.equals(".."))
							{
								enterDirectory(this.name);
								return;
							}
							selectedImage = loadImage(currentPath + this.name);
							if(selectedImage!=null)
							{
								context.image = FileBrowser.resizeImage(selectedImage,context.width,context.height);
								selectedImage = null;
								System.gc();
								context.value = currentPath + this.name;
								display.setCurrent(returnScreen);
							}
						}
					}).start();
				}
				// With state 1 the selected entry is also loaded on this thread and scaled to the
				// Widget's height with its aspect ratio kept: a 400x300 image for height 150 gets
				// width 150*400/300 = 200.
				if (this.state == 1)
				{
					final List curlist = (List) displayable;
					final String item = curlist.getString(curlist
							.getSelectedIndex());
					selectedImage = loadImage(currentPath + item);
					context.image = FileBrowser
							.scaleToWidth(
									selectedImage,
									context.height
											* selectedImage.getWidth()
											/ selectedImage.getHeight());
					selectedImage = null;
					System.gc();
					display.setCurrent(returnScreen);
				}
			}
			if (command == this.cancelCommand)
			{
				// With state 1, Cancel goes back to the file list and resets state to 0; otherwise
				// state becomes 3 and the return screen is shown.
				if (this.state == 1)
				{
					this.fileList.setCommandListener(this);
					display.setCurrent(this.fileList);
					this.state = 0;
					return;
				}
				this.state = 3;
				display.setCurrent(this.returnScreen);
			}
		}
		catch (Exception e)
		{
			// An exception or Error in either command branch ends in the error alert, which also
			// sets state to 2.
			this.showError();
		}
		catch (Error e)
		{
			this.showError();
		}
	}
}
