/*
 * Runs a page-driven media-player application on the mobile platform. Pages are line-based markup,
 * read from bundled resources or fetched over HTTP, and parsed into Widget objects on an
 * AppContext canvas that genPage rebuilds for every page. Two background loops started by
 * startThreads share the pendingLoads queue and the canvas with the UI. httpGetterLoop fetches
 * queued images and follows queued page links. animationLoop advances animation frames, the
 * loading spinner, toasts and idle sleep. Navigation history keeps URLs and a small window of page
 * bodies, and settings persist in record stores keyed through recordNames.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import sun.http.HttpFetcher;
import sun.media.mp3.MediaInfo;
import sun.media.mp3.PlaylistPlayer;

/**
 * Public fields are read and written by the UI thread and both background loops with no
 * synchronization. The constructor does all start-up work and startApp does nothing.
 */
public class ZMFMain extends MIDlet {
	public boolean active;
	String groupType;
	int listType;
	int pageIndex;
	/**
	 * Location of the saved track-list file. The constructor sets it from the player's static mode
	 * flags, and saveTrackLists and loadTrackLists both use it.
	 */
	public static String trackListsPath = "";
	/**
	 * Start page name. The constructor may replace it and then prefixes the chosen screen width,
	 * giving for example "/240/index0_eng.zpml".
	 */
	public String startPath = "/index0_eng.zpml";
	public int refreshCount = 0;
	public String proxyHost = null;
	public int proxyPort = 0;
	String localPath;
	String currentPath;
	boolean firstRun = true;
	private String _pageText = "";
	public AppContext canvas;
	public EventHandler eventHandler = new EventHandler();
	/**
	 * Work queue shared by both loops, holding widgets whose images still need loading or whose
	 * links were activated. httpGetterLoop processes element 0, and each page change empties the
	 * queue.
	 */
	public Vector pendingLoads;
	public Display display;
	/**
	 * Sixteen-slot ring of recently fetched images. _cachedImageKeys holds the URL for the same
	 * slot, and _cachedImgCursor is the next slot to overwrite.
	 */
	private Image[] _cachedImages;
	private String[] _cachedImageKeys;
	private int _cachedImgCursor;
	public boolean loadingIndicator;
	/**
	 * Set while goBack rebuilds a page, so another back press is ignored until the rebuild
	 * finishes.
	 */
	private boolean _gettingPage;
	/**
	 * Window of at most five recent page bodies, kept so that pageBodies[bodyIndex] is the body
	 * shown for pageHistory[historyIndex]. pageHistory keeps up to 99 URLs.
	 */
	public Vector pageBodies;
	public Vector pageHistory;
	public Vector currentList;
	public int historyIndex;
	private int bodyIndex;
	public HttpFetcher httpClient;
	/**
	 * Names of stored values in the order their records were added, so the name at index i lives
	 * in record ID i + 1 of the open store. Loaded from store "A" and written back there in
	 * destroyApp.
	 */
	private Vector recordNames;
	public RecordStore recordStore;
	public Image ico_vol;
	public Image ico_voli;
	public Image ico_menu_top;
	public Image ico_menu_body;
	public Image ico_menu_hl;
	public Image ico_menu_bar;
	public Image[] ico_waiting;
	public Image[] ico_num;
	public Image ico_em;
	public Image ico_scroll;
	public Image img_UserBackground;
	public String img_UserBackgroundPath;
	public boolean allImgLoaded;
	public int deviceWidth;
	public int keyCodeUp;
	public int keyCodeDown;
	public int keyCodeLeft;
	public int keyCodeRight;
	public int keyCodeFire;
	public int keyCodeSoftLeft;
	public int keyCodeSoftRight;
	public String testtext;
	public String testtext2;
	public String testtext3;
	public String toastText;
	public String toastText2;
	public long lastRepaint;
	public long toastTime;
	private long checkLoadingTime;
	public long lastKey;
	public long pauseTime;
	/**
	 * Grows by 20 on each auto-repeat of a held key, which shortens the next repeat delay (see
	 * animationLoop).
	 */
	public int keyFactor;
	public long lastAnimTime;
	public int DefaultLineHeight;
	/**
	 * Result of the last fetchPage: 0 when the client reported success, 1 when it did not.
	 */
	public int fetchStatus;
	public boolean running;
	long startTime;
	String locale;
	String lang;
	private Hashtable strings;
	private Hashtable deviceStrings;
	public PlaylistPlayer playlistPlayer;
	public MediaInfo currentTrack;
	public boolean isPlaying;
	public int iAtt1;
	public int iAtt2;
	public int iAtt3;
	public int iAtt4;
	public int iAtt5;
	public int iAtt6;
	public String lyricspara;
	public String genPageCMD;
	public String lyricsTitle;
	public String skinName;
	public int currentSkin;
	public boolean saving;
	public String savingMessage;
	public String lastAudioFile;
	String search;
	/**
	 * Mode from readModeSetting. Value 1 keeps the skin's animation section of the play page, and
	 * there pauses "MAni" group animations while nothing plays. Other values drop that section.
	 */
	int animationMode;
	boolean pauseAnimation;

	/**
	 * Builds the application before the first page. It shows a loading page, picks key codes,
	 * language and proxy, and opens the record stores. It then sets up the player and track-list
	 * path, chooses screen width and start page, renders that page and starts the worker loops.
	 * Later steps rely on canvas having been created by showLoading.
	 */
	public ZMFMain() {
		_cachedImages = new Image[16];
		_cachedImageKeys = new String[16];
		currentList = null;
		historyIndex = -1;
		bodyIndex = -1;
		// A first client is built with the field defaults; it is replaced below once the proxy
		// settings are read from the device table.
		httpClient = new HttpFetcher(proxyHost, proxyPort);
		recordNames = new Vector();
		ico_waiting = new Image[3];
		ico_num = new Image[12];
		img_UserBackground = null;
		allImgLoaded = true;
		deviceWidth = 0;
		testtext = "";
		testtext2 = "";
		testtext3 = "";
		toastText = "";
		toastText2 = "";
		lastRepaint = 0L;
		toastTime = 0L;
		checkLoadingTime = 0L;
		lastKey = 0L;
		pauseTime = 0L;
		keyFactor = 0;
		lastAnimTime = 0L;
		running = true;
		strings = new Hashtable();
		deviceStrings = new Hashtable();
		iAtt1 = 0;
		iAtt2 = 0;
		iAtt3 = 0;
		iAtt4 = 0;
		iAtt5 = 0;
		iAtt6 = 0;
		lyricspara = "";
		saving = false;
		search = "";
		animationMode = 1;
		pauseAnimation = false;
		skinName = "skin4";
		currentSkin = 4;
		display = Display.getDisplay(this);
		pageBodies = new Vector();
		pageHistory = new Vector();
		pendingLoads = new Vector();
		startTime = System.currentTimeMillis();
		System.out.println((new StringBuffer("a >>>>>>")).append(System.currentTimeMillis()).toString());
		testtext = (new StringBuffer()).append(System.currentTimeMillis() - startTime).append(" : ").toString();
		try {
			// showLoading creates the first canvas, which the width probe and genPage need. The
			// constructor sleeps a second and then joins, so canvas exists before it continues.
			Thread loading = new Thread(new Runnable() {
				public final void run() {
					showLoading();
				}
			});
			loading.start();
			Thread.sleep(1000L);
			loading.join();
		} catch (Exception exception) {
		}
		System.out.println((new StringBuffer("b >>>>>>")).append(System.currentTimeMillis()).toString());
		testtext = (new StringBuffer(String.valueOf(testtext))).append(System.currentTimeMillis() - startTime).append(" : ").toString();
		// Key codes are chosen by two substrings of the platform property. When neither substring
		// matches, the same codes as the second branch apply.
		String platform = System.getProperty("microedition.platform");
		if (platform.indexOf("motorola") != -1) {
			keyCodeUp = -1;
			keyCodeDown = -6;
			keyCodeLeft = -2;
			keyCodeRight = -5;
			keyCodeFire = -21;
			keyCodeSoftLeft = -22;
			keyCodeSoftRight = -20;
		} else if (platform.indexOf("nokia") != -1 || platform.indexOf("j2me") != -1) {
			keyCodeUp = -1;
			keyCodeDown = -2;
			keyCodeLeft = -3;
			keyCodeRight = -4;
			keyCodeFire = -6;
			keyCodeSoftLeft = -7;
			keyCodeSoftRight = -5;
		} else {
			keyCodeUp = -1;
			keyCodeDown = -2;
			keyCodeLeft = -3;
			keyCodeRight = -4;
			keyCodeFire = -6;
			keyCodeSoftLeft = -7;
			keyCodeSoftRight = -5;
		}
		// The locale is reduced to three values: exact "zh-CN"; any other tag containing "zh"
		// becomes "zh-TW"; everything else becomes "en". lang then becomes "eng", "hk" or "cn",
		// the suffix that later replaces "_eng" in page and image paths.
		locale = System.getProperty("microedition.locale");
		if (locale.compareTo("zh-CN") == 0)
			locale = "zh-CN";
		else if (locale.indexOf("zh") >= 0)
			locale = "zh-TW";
		else
			locale = "en";
		if (locale.compareTo("en") == 0)
			lang = "eng";
		if (locale.indexOf("zh") >= 0)
			lang = "hk";
		if (locale.compareTo("zh-TW") == 0)
			lang = "hk";
		if (locale.compareTo("zh-CN") == 0)
			lang = "cn";
		// Loads the translation table for the locale, e.g. "resource.res.zh-TW", and the
		// per-device table that supplies the proxy. If "proxyPort" is absent, translateDevice
		// returns the key itself and parseInt throws out of the constructor.
		loadResourceTable(strings, (new StringBuffer("resource.res.")).append(locale).toString());
		loadResourceTable(deviceStrings, "resource_device.res");
		proxyHost = translateDevice("proxyHost");
		proxyPort = Integer.parseInt(translateDevice("proxyPort"));
		httpClient = new HttpFetcher(proxyHost, proxyPort);
		try {
			// Store "A" holds only value names, one per record, read by 1-based record ID into
			// recordNames. "A" is then closed, and store "B", which holds the values, stays open
			// as recordStore.
			recordStore = RecordStore.openRecordStore("A", true);
			if (recordStore.getNumRecords() != 0)
				for (int i = 0; i < recordStore.getNumRecords(); i++)
					recordNames.addElement(new String(recordStore.getRecord(i + 1)));

			recordStore.closeRecordStore();
			recordStore = RecordStore.openRecordStore("B", true);
		} catch (Exception exception1) {
			display.setCurrent(new Alert(exception1.toString()));
			System.out.println(exception1.toString());
		}
		loadSkinSettings();
		try {
			// The track-list path follows two static player flags: the private file directory when
			// usePrivateDir is set, a fixed card path otherwise, and a test path in test mode. If
			// the player cannot be created the constructor returns early, with no page loaded and
			// no loops started.
			playlistPlayer = new PlaylistPlayer(this);
			if (!PlaylistPlayer.testMode) {
				if (PlaylistPlayer.usePrivateDir)
					trackListsPath = System.getProperty("fileconn.dir.private") + "lyricsplayer2.db";
				else
					trackListsPath = "file:///e:/lyricsplayer2.txt";
			} else
				trackListsPath = "file:///root3/libraryList.txt";
		} catch (Exception exception2) {
			exception2.printStackTrace();
			return;
		}
		try {
			// Picks the largest of 352, 240, 176 and 128 that the canvas is at least as wide as
			// and that appears in "supportedResolutions". For example, a 250-wide canvas with
			// "176,240" gives 240. If none matches, deviceWidth stays 0.
			if (canvas.getWidth() >= 352 && translate("supportedResolutions").indexOf("352") >= 0)
				deviceWidth = 352;
			else if (canvas.getWidth() >= 240 && translate("supportedResolutions").indexOf("240") >= 0)
				deviceWidth = 240;
			else if (canvas.getWidth() >= 176 && translate("supportedResolutions").indexOf("176") >= 0)
				deviceWidth = 176;
			else if (canvas.getWidth() >= 128 && translate("supportedResolutions").indexOf("128") >= 0)
				deviceWidth = 128;
			testtext2 = "Code: ";
			try {
				// Each block decodes a short ASCII string with one charset and appends the result
				// to the debug text. An unsupported charset throws and the block is skipped, so
				// the two player flags are set only when "big5" and "gb2312" are supported.
				testtext2 = (new StringBuffer(String.valueOf(testtext2))).append("16LE -").append(new String((new String("UTF-16LE,")).getBytes(), "UTF-16LE")).toString();
			} catch (Exception exception4) {
			}
			try {
				testtext2 = (new StringBuffer(String.valueOf(testtext2))).append("16 -").append(new String((new String("UTF-16,")).getBytes(), "UTF-16")).toString();
			} catch (Exception exception5) {
			}
			try {
				testtext2 = (new StringBuffer(String.valueOf(testtext2))).append(new String((new String("b5,")).getBytes(), "big5")).toString();
				playlistPlayer.useBig5 = true;
			} catch (Exception exception6) {
			}
			try {
				testtext2 = (new StringBuffer(String.valueOf(testtext2))).append(new String((new String("B5,")).getBytes(), "BIG5")).toString();
			} catch (Exception exception7) {
			}
			try {
				testtext2 = (new StringBuffer(String.valueOf(testtext2))).append(new String((new String("g2,")).getBytes(), "gb2312")).toString();
				playlistPlayer.simplifiedChinese = true;
			} catch (Exception exception8) {
			}
			try {
				testtext2 = (new StringBuffer(String.valueOf(testtext2))).append(new String((new String("G2,")).getBytes(), "GB2312")).toString();
			} catch (Exception exception9) {
			}
			try {
				testtext2 = (new StringBuffer(String.valueOf(testtext2))).append(new String((new String("ISO-8859-1,")).getBytes(), "ISO-8859-1")).toString();
			} catch (Exception exception10) {
			}
			try {
				testtext2 = (new StringBuffer(String.valueOf(testtext2))).append(new String((new String("UTF-8,")).getBytes(), "UTF-8")).toString();
			} catch (Exception exception11) {
			}
			// a quick private-directory probe decides which start page is used
			int fastStorage = 0;
			long l = System.currentTimeMillis();
			try {
				FileConnection fileconnection = (FileConnection) Connector.open(System.getProperty("fileconn.dir.private") + "testing", Connector.READ_WRITE);
				fileconnection.close();
			} catch (Exception exception12) {
			}
			long l1 = System.currentTimeMillis();
			// Any exception from the probe is ignored; only the elapsed time counts, and under
			// 1000 ms selects the index1 start page.
			if (l1 - l < 1000L)
				fastStorage = 1;
			if (fastStorage != 0)
				startPath = "/index1_eng.zpml";
			try {
				// A stored "statement" value of "1" overrides both choices with "/index.zpml".
				// When the name is unknown, indexOfRecord gives -1, getRecord(0) throws, and the
				// earlier choice stands.
				int j = indexOfRecord("statement");
				String s = new String(recordStore.getRecord(j + 1));
				if (s.compareTo("1") == 0)
					startPath = "/index.zpml";
			} catch (Exception exception13) {
			}
			startPath = (new StringBuffer("/")).append(deviceWidth).append(startPath).toString();
			// Line height scales with screen height, with a floor of 2; e.g. 320 / 150 = 2 and 480
			// / 150 = 3.
			DefaultLineHeight = canvas.getHeight() / 150;
			if (DefaultLineHeight < 2)
				DefaultLineHeight = 2;
		} catch (Exception exception3) {
			System.out.println(exception3.toString());
		}
		System.out.println((new StringBuffer("start>>>>>>")).append(System.currentTimeMillis()).toString());
		// Renders the start page synchronously. The loops that service its queued loads only begin
		// afterwards, in startThreads.
		loadPageFile(startPath);
		System.out.println((new StringBuffer("f >>>>>>")).append(System.currentTimeMillis()).toString());
		testtext3 = (new StringBuffer(String.valueOf(testtext3))).append(System.currentTimeMillis() - startTime).append(" : ").toString();
		// Key slots get an empty string rather than null because preLoad compares keys with
		// compareTo on them.
		for (int j1 = 0; j1 < 16; j1++) {
			try {
				_cachedImages[j1] = null;
			} catch (Exception exception14) {
			}
			_cachedImageKeys[j1] = new String();
		}

		startThreads();
		System.out.println((new StringBuffer("g >>>>>>")).append(System.currentTimeMillis()).toString());
		testtext3 = (new StringBuffer(String.valueOf(testtext3))).append(System.currentTimeMillis() - startTime).append(" : ").toString();
	}

	/**
	 * Receives events from the player and other components. Debug messages and file-listing
	 * progress only update text and repaint. "NewMp3Info" refreshes the current track and
	 * "playerUpdate" refreshes isPlaying, and those two and all remaining events then go to
	 * canvas.handleEvent.
	 */
	public final void dispatchEvent(String event, Object data) {
		testtext2 = (String) data;
		if (event.compareTo("DebugMsg") == 0) {
			testtext2 = (String) data;
			return;
		}
		if (event.compareTo("listAudioFiles") == 0) {
			// Counts each reported file and shows its name at once, because serviceRepaints forces
			// the paint before returning.
			refreshCount++;
			lastAudioFile = (String) data;
			canvas.repaint();
			canvas.serviceRepaints();
			return;
		}
		if (event.compareTo("NewMp3Info") == 0)
			updateCurrentTrack();
		if (event.compareTo("playerUpdate") == 0)
			isPlaying = playlistPlayer.isPlaying();
		canvas.handleEvent(event);
	}

	/**
	 * Linear search of recordNames. It returns the name's position, to which callers add 1 for the
	 * record ID, or -1 when the name is unknown.
	 */
	public final int indexOfRecord(String recordName) {
		for (int i = 0; i < recordNames.size(); i++)
			if (((String) recordNames.elementAt(i)).compareTo(recordName) == 0)
				return i;

		return -1;
	}

	/**
	 * Records a newly shown page. Entries after the current positions are discarded first, so
	 * forward history restarts from here. The URL list is capped at 99 and the body window at 5 by
	 * dropping the oldest entry and shifting the index down. Then both indexes move to the new
	 * last slots.
	 */
	public final void pushHistory(String url, String file) {
		System.out.println("BSTORE");
		System.out.println((new StringBuffer(String.valueOf(historyIndex)))
				.append(" / ").append(pageHistory.size()).append(" & ")
				.append(bodyIndex).append("/").append(pageBodies.size())
				.toString());
		// For example, with 4 URLs and historyIndex 1, entries 2 and 3 are removed, and the new
		// page becomes entry 2.
		if (historyIndex <= pageHistory.size() - 1) {
			while (historyIndex + 1 < pageHistory.size()) {
				pageHistory.removeElementAt(historyIndex + 1);
				pageHistory.trimToSize();
				System.out.println((new StringBuffer("BPAGECURRENT")).append(historyIndex)
						.append("/").append(pageHistory.size()).toString());
			}
			while (bodyIndex + 1 < pageBodies.size()) {
				pageBodies.removeElementAt(bodyIndex + 1);
				pageBodies.trimToSize();
				System.out.println((new StringBuffer("BPAGECURRENT")).append(bodyIndex)
						.append("/").append(pageBodies.size()).toString());
			}
			historyIndex = pageHistory.size() - 1;
			bodyIndex = pageBodies.size() - 1;
		}
		// For example, with 5 bodies and bodyIndex 4, the oldest body is removed and bodyIndex
		// drops to 3, then returns to 4 for the new body.
		if (pageHistory.size() == 99) {
			pageHistory.removeElementAt(0);
			historyIndex--;
		}
		if (pageBodies.size() == 5) {
			pageBodies.removeElementAt(0);
			bodyIndex--;
		}
		bodyIndex++;
		historyIndex++;
		pageBodies.addElement(file);
		pageHistory.addElement(url);
	}

	/**
	 * Steps back one page. If the previous body is still inside the five-body window, it is
	 * re-rendered directly. Otherwise (bodyIndex 0 with older URLs) the body is reloaded from the
	 * bundled resource, or posted again for http URLs. The window then shifts: its newest body is
	 * dropped and the reloaded one inserted at the front.
	 */
	public final void goBack() {
		// Ignored at the first page, while the loading indicator shows, or while a previous back
		// step is still running.
		if (historyIndex <= 0 || loadingIndicator || _gettingPage)
			return;
		_gettingPage = true;
		if (bodyIndex == 0) {
			try {
				historyIndex--;
				String s = (String) pageHistory.elementAt(historyIndex);
				if (s.indexOf("http://") == -1) {
					try {
						_pageText = "";
						InputStream inputstream = getClass().getResourceAsStream(s);
						InputStreamReader inputstreamreader = new InputStreamReader(inputstream, "UTF-8");
						char ac[] = new char[1024];
						StringBuffer stringbuffer = new StringBuffer();
						int k1;
						while ((k1 = inputstreamreader.read(ac, 0, 1024)) != -1) 
							stringbuffer.append(ac, 0, k1);
						inputstreamreader.close();
						_pageText = stringbuffer.toString();
					} catch (Exception exception) {
						System.out.println(exception.toString());
					}
					pendingLoads.removeAllElements();
					genPage(s, _pageText);
					pageBodies.removeElementAt(pageBodies.size() - 1);
					pageBodies.insertElementAt(_pageText, 0);
				} else {
					(new Thread(new Runnable() {
						public final void run() {
							// The network reload runs on its own thread so the caller returns at
							// once. That thread clears _gettingPage when it ends, which is why
							// this branch returns before the final reset.
							try {
								Vector vector = new Vector();
								vector.addElement(new String(""));
								Vector vector1 = new Vector();
								vector1.addElement("".getBytes());
								Vector vector2 = new Vector();
								vector2.addElement(new Integer(1));
								// The re-request is a multipart POST carrying one plain part with
								// an empty name and an empty value.
								String s1 = ZMFMain.httpPost((String) pageHistory.elementAt(historyIndex), vector, vector1, vector2);
								pendingLoads.removeAllElements();
								genPage((String) pageHistory.elementAt(historyIndex), s1);
								pageBodies.removeElementAt(pageBodies.size() - 1);
								pageBodies.insertElementAt(s1, 0);
							} catch (Exception exception1) {
								System.out.println("WHATZZZZZUP");
								System.out.println(exception1.toString());
							}
							_gettingPage = false;
						}
					})).start();
					return;
				}
			} catch (Exception exception1) {
			}
		} else {
			bodyIndex--;
			historyIndex--;
			pendingLoads.removeAllElements();
			genPage((String) pageHistory.elementAt(historyIndex), (String) pageBodies.elementAt(bodyIndex));
		}
		_gettingPage = false;
	}

	/**
	 * Steps forward one page when history has a later URL. A cached later body is re-rendered
	 * directly. Otherwise the URL is posted again on a new thread, and the window slides by
	 * dropping its oldest body and appending the fetched one.
	 */
	public final void goForward() {
		if (pageHistory.size() - 1 <= historyIndex || loadingIndicator)
			return;
		if (bodyIndex < pageBodies.size() - 1) {
			historyIndex++;
			bodyIndex++;
			pendingLoads.removeAllElements();
			genPage((String) pageHistory.elementAt(historyIndex), (String) pageBodies.elementAt(bodyIndex));
		} else {
			(new Thread(new Runnable() {
				public final void run() {
					try {
						historyIndex++;
						Vector vector = new Vector();
						vector.addElement(new String(""));
						Vector vector1 = new Vector();
						vector1.addElement("".getBytes());
						Vector vector2 = new Vector();
						vector2.addElement(new Integer(1));
						String s = ZMFMain.httpPost((String) pageHistory.elementAt(historyIndex), vector, vector1, vector2);
						pendingLoads.removeAllElements();
						genPage((String) pageHistory.elementAt(historyIndex), s);
						pageBodies.removeElementAt(0);
						pageBodies.addElement(s);
					} catch (Exception exception) {
						System.out.println("WHATZZZZZUP");
						System.out.println(exception.toString());
					}
				}
			})).start();
		}
	}

	/**
	 * Sends a multipart/form-data POST and returns the response body decoded as UTF-8. names,
	 * values and types are parallel vectors, and each value is a byte array. Type 0 sends the
	 * value as a JPEG file part named "temp.jpg"; any other type sends a plain field. A status
	 * other than 200 throws IOException.
	 */
	static String httpPost(String url, Vector names, Vector values, Vector types) throws IOException {
		HttpConnection httpconnection = (HttpConnection) Connector.open(url);
		ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
		InputStream inputstream = null;
		OutputStream outputstream = null;
		int field = 0;
		String boundary = "---------------------------7d4a6d158c9";
		StringBuffer stringbuffer = new StringBuffer();
		StringBuffer stringbuffer1 = new StringBuffer();
		try {
			httpconnection.setRequestMethod("POST");
			httpconnection.setRequestProperty("Content-Type", "Multipart/form-data; boundary=" + boundary);
			outputstream = httpconnection.openOutputStream();
			// Each part is "--" plus boundary and CRLF, a Content-Disposition header (and a
			// Content-Type line for file parts), a blank line, the raw bytes, then CRLF. A write
			// failure in one part is logged, and the loop goes on to the next part.
			for (; field < values.size(); field++) {
				stringbuffer.delete(0, stringbuffer.toString().length());
				stringbuffer1.delete(0, stringbuffer1.toString().length());
				stringbuffer.append("--");
				stringbuffer.append(boundary);
				stringbuffer.append("\r\n");
				stringbuffer.append("Content-Disposition: form-data; name=\"");
				stringbuffer.append((String) names.elementAt(field));
				stringbuffer.append("\"; ");
				if (((Integer) types.elementAt(field)).intValue() == 0) {
					stringbuffer.append("filename=\"temp.jpg\"\r\n");
					stringbuffer.append("Content-Type: image/jpeg\r\n\r\n");
				} else {
					stringbuffer.append("\r\n\r\n");
				}
				try {
					byte value[] = (byte[]) values.elementAt(field);
					stringbuffer1.append("\r\n");
					byte abyte1[] = stringbuffer.toString().getBytes();
					byte abyte2[] = stringbuffer1.toString().getBytes();
					outputstream.write(abyte1);
					outputstream.write(value);
					outputstream.write(abyte2);
				} catch (Exception exception) {
					System.out.println((new StringBuffer(String.valueOf(exception.toString()))).append(": at httpPost").toString());
				}
			}

			// The closing delimiter, boundary wrapped in "--" on both sides, ends the multipart
			// body before the response is requested.
			outputstream.write(("\r\n--" + boundary + "--\r\n").getBytes());
			outputstream.flush();
			int i = httpconnection.getResponseCode();
			if (i != 200)
				throw new IOException((new StringBuffer("HTTP response code: ")).append(i).toString());
			inputstream = httpconnection.openDataInputStream();
			// With a Content-Length the body is read into an exact-size buffer, looping because
			// read may return fewer bytes than asked. Without one, bytes are read singly until end
			// of stream.
			int j = (int) httpconnection.getLength();
			if (j > 0) {
				int l1 = 0;
				int i2 = 0;
				byte abyte3[] = new byte[j];
				for (; l1 != j && i2 != -1; l1 += i2) {
					i2 = inputstream.read(abyte3, l1, j - l1);
				}

				bytearrayoutputstream.write(abyte3);
			} else {
				int j1;
				while ((j1 = inputstream.read()) != -1) 
					bytearrayoutputstream.write((byte) j1);
			}
		} catch (ClassCastException classcastexception) {
			throw new IllegalArgumentException("Not an HTTP URL");
		} finally {
			if (inputstream != null)
				inputstream.close();
			if (outputstream != null)
				outputstream.close();
			if (httpconnection != null)
				httpconnection.close();
		}
		return new String(bytearrayoutputstream.toByteArray(), "UTF-8");
	}

	/**
	 * Writes the next ring slot, overwriting the oldest entry; after slot 15 is written the cursor
	 * wraps to 0.
	 */
	public final void cacheImage(Image image, String key) {
		_cachedImages[_cachedImgCursor] = image;
		_cachedImageKeys[_cachedImgCursor] = key;
		_cachedImgCursor++;
		if (_cachedImgCursor >= 16)
			_cachedImgCursor = 0;
	}

	/**
	 * Background loop that runs about every 150 ms. It handles idle sleep, replaces a stalled HTTP
	 * client, clears a stuck loading flag and auto-repeats a held key. It also advances widget
	 * animations and the spinner, and clears expired toasts. Exceptions are logged and the loop
	 * continues after the same pause; it ends only when running is cleared.
	 */
	public final void animationLoop() {
		lastKey = System.currentTimeMillis();
		while (running) {
			try {
				testtext = "";
				testtext2 = "";
				testtext3 = "";
				long l = System.currentTimeMillis();
				// Between 290 and 300 seconds without a key, a one-time sleep notice shows on the
				// play page. Moving lastKey back another 300 seconds turns, e.g., 295 s idle into
				// 595 s, so later passes take the sleep branch until lastKey changes.
				if (l - lastKey > 290000L && l - lastKey < 300000L) {
					lastKey -= 300000L;
					if (canvas != null && canvas.pageTitle.compareTo("MainPlaySong") == 0) {
						showDualToast(translate("Sleep mode...."), translate("Animation paused."));
						canvas.repaint();
					}
					continue;
				}
				// A full repaint is also issued while 3 to 4 seconds have passed since
				// lastAnimTime.
				if (l - lastAnimTime > 3000L && l - lastAnimTime < 4000L)
					canvas.repaint();
				if (l - lastKey > 300000L) {
					Thread.sleep(1000L);
					continue;
				}
				// While the spinner runs, a request started over 30 seconds ago counts as stalled
				// and the client is replaced. Its request time is set to now so the new client is
				// not replaced again on the next pass.
				if (canvas.loadingFrame != -1 && httpClient.lastRequestTime > 0L && l - httpClient.lastRequestTime > 30000L) {
					System.out.println("+++++++++++++++++ TIMEOUT ++");
					httpClient = null;
					System.gc();
					httpClient = new HttpFetcher(proxyHost, proxyPort);
					httpClient.lastRequestTime = l;
				}
				// loadingIndicator is cleared about one second after this loop first sees it set.
				// goBack and goForward refuse to run while it is set.
				if (loadingIndicator && checkLoadingTime == 0L)
					checkLoadingTime = l;
				else if (loadingIndicator && l - checkLoadingTime > 1000L) {
					loadingIndicator = false;
					checkLoadingTime = 0L;
				}
				// Auto-repeat for a held key starts after 1000 ms. Each repeat sets lastKey so the
				// next comes keyFactor ms sooner, giving nominal gaps of 980, 960, 940 ms, checked
				// once per 150 ms pass.
				if (canvas.heldKey != 0 && l - lastKey > 1000L) {
					keyFactor += 20;
					canvas.keyPressed(canvas.heldKey);
					lastKey = l - keyFactor;
				}
				if (canvas != null) {
					// Animations advance only when nothing is queued, the spinner is off, and the
					// canvas is shown and not busy.
					if (pendingLoads.size() == 0 && canvas.loadingFrame == -1 && !canvas.busy && canvas.shown) {
						if (allImgLoaded) {
							for (int i = 0; i < canvas.widgets.size(); i++) {
								Widget widget = (Widget) canvas.widgets.elementAt(i);
								// A widget advances only if it is visible, has its top at y 170 or
								// above, and is fully loaded. On the play page in mode 1, its
								// group id must also not start with "MAni", unless a track is
								// playing.
								if (!widget.hidden && widget.posY <= 170
										&& (!canvas.playPage || animationMode != 1 || widget.groupId.length() < 4 || widget.groupId.substring(0, 4).compareTo("MAni") != 0 || isPlaying)
										&& canvas.loadingFrame == -1 && !canvas.busy && widget.animated && widget.loaded) {
									// frameDelay counts loop passes. At 0 the next frame is shown,
									// wrapping to frame 0, and the delay reloads from that frame's
									// duration.
									widget.frameDelay--;
									if (widget.frameDelay <= 0) {
										widget.frameIndex++;
										if (widget.frameIndex >= widget.animFrames.length)
											widget.frameIndex = 0;
										widget.frameDelay = widget.animFrames[widget.frameIndex].duration;
									}
								}
							}

						}
						// On the play page with a mode other than 1, or mode 1 with pauseAnimation
						// set, only the top 240 by 170 area is repainted, matching the y 170 limit
						// above.
						if (canvas.playPage && (animationMode != 1 || animationMode == 1 && pauseAnimation))
							canvas.repaint(0, 0, 240, 170);
						else
							canvas.repaint();
					} else if (canvas.loadingFrame != -1 && l - lastRepaint > 300L) {
						// While loading, the spinner frame cycles 0, 1, 2, changing at most every
						// 300 ms, and is painted at once.
						lastRepaint = l;
						canvas.loadingFrame++;
						if (canvas.loadingFrame > 2)
							canvas.loadingFrame = 0;
						canvas.repaint();
						canvas.serviceRepaints();
					}
					// Toasts are cleared three seconds after showToast or showDualToast stamps
					// toastTime.
					if (l - toastTime > 3000L && toastText.length() > 0) {
						toastText2 = "";
						toastText = "";
						canvas.repaint();
					}
				}
				try {
					Thread.sleep(150L);
				} catch (InterruptedException interruptedexception) {
				}
			} catch (Exception exception1) {
				System.out.println((new StringBuffer(String.valueOf(exception1.toString()))).append(": at paintAnimation").toString());
				exception1.printStackTrace();
				try {
					Thread.sleep(150L);
				} catch (InterruptedException interruptedexception1) {
				}
			}
		}
	}

	/**
	 * Loads images from bundled resources before any network work. For each widget it loads
	 * animation frames, the normal image and the selected image from local paths. Each loaded
	 * image is handed to later widgets that use the same path, with or without a leading "/".
	 * Network images are left for httpGetterLoop, and queued widgets are finally matched against
	 * the image cache.
	 */
	public final void preLoad() {
		System.out.println(">>>>>>>>>>>>>>>>>>>>>>>>>>>> preLoad start");
		int widgetCount = canvas.widgets.size();
		for (int i = 0; i < canvas.widgets.size(); i++) {
			// A change in widget count means another page replaced the canvas during this scan, so
			// the scan stops.
			if (widgetCount != canvas.widgets.size()) {
				System.out.println("Reload other page at preLoad");
				break;
			}
			Widget widget = (Widget) canvas.widgets.elementAt(i);
			if (widget.animated) {
				for (int j = 0; j < widget.animUrls.length; j++) {
					// For each skin two album-photo frames are skipped and stay unloaded; e.g.
					// skin4 skips AniAlbumPhoto1 and AniAlbumPhoto2.
					if (skinName.compareTo("skin1") == 0 && (widget.elementId.compareTo("AniAlbumPhoto0") == 0 || widget.elementId.compareTo("AniAlbumPhoto2") == 0) || skinName.compareTo("skin2") == 0 && (widget.elementId.compareTo("AniAlbumPhoto1") == 0 || widget.elementId.compareTo("AniAlbumPhoto3") == 0) || skinName.compareTo("skin3") == 0 && (widget.elementId.compareTo("AniAlbumPhoto2") == 0 || widget.elementId.compareTo("AniAlbumPhoto1") == 0) || skinName.compareTo("skin4") == 0 && (widget.elementId.compareTo("AniAlbumPhoto2") == 0 || widget.elementId.compareTo("AniAlbumPhoto1") == 0) || skinName.compareTo("skin5") == 0 && (widget.elementId.compareTo("AniAlbumPhoto0") == 0 || widget.elementId.compareTo("AniAlbumPhoto2") == 0) || skinName.compareTo("skin6") == 0 && (widget.elementId.compareTo("AniAlbumPhoto1") == 0 || widget.elementId.compareTo("AniAlbumPhoto3") == 0))
						continue;
					// Hidden transparent animations drop their frames to free memory instead of
					// loading them.
					if (widget.transparent && widget.hidden) {
						widget.animImages[j] = null;
						System.gc();
						continue;
					}
					// Frames on http URLs are left for httpGetterLoop, and frames already present
					// are kept.
					if (widget.animUrls[j].indexOf("http://") != -1 || widget.animImages[j] != null)
						continue;
					try {
						System.out.println((new StringBuffer("Load: ")).append(widget.animUrls[j]).toString());
						Image image = loadImage((new StringBuffer(String.valueOf(getImageBase()))).append(widget.animUrls[j]).toString());
						widget.animImages[j] = image;
						// Later animations and images with the same path reuse the decoded image
						// instead of loading it again.
						for (int l1 = i; l1 < canvas.widgets.size(); l1++) {
							Widget widget2 = (Widget) canvas.widgets.elementAt(l1);
							if (widget2.animated) {
								for (int l = 0; l < widget2.animUrls.length; l++)
									if (widget2.animUrls[l].compareTo(widget.animUrls[j]) == 0 || widget2.animUrls[l].compareTo((new StringBuffer("/")).append(widget.animUrls[j]).toString()) == 0)
										widget2.animImages[l] = widget.animImages[j];

								continue;
							}
							if ((widget2.loadState == 1 || widget2.loadState == 5) && (widget2.imageUrl.compareTo(widget.animUrls[j]) == 0 || widget2.imageUrl.compareTo("/" + widget.animUrls[j]) == 0))
								widget2.onImageLoaded(widget.animImages[j]);
						}

					} catch (Exception exception) {
					}
				}

				// An animation counts as loaded only when every frame is present; one missing
				// frame keeps it out of the animation loop.
				boolean flag = true;
				for (int k = 0; k < widget.animUrls.length; k++)
					if (widget.animImages[k] == null) {
						flag = false;
						break;
					}

				widget.loaded = flag;
			}
			// The two user-background ids reuse img_UserBackground instead of loading a file; the
			// upload id gets it scaled to the widget's size.
			if (widget.imageUrl.compareTo("") != 0 && widget.imageUrl.indexOf("http://") == -1 && widget.image == null)
				try {
					if (widget.elementId.compareTo("UserBackgroundID") == 0 && img_UserBackground != null)
						widget.onImageLoaded(img_UserBackground);
					else if (widget.elementId.compareTo("UserBackgroundUpload") == 0 && img_UserBackground != null)
						widget.onImageLoaded(scaleImage(img_UserBackground, widget.width, widget.height));
					else {
						widget.onImageLoaded(loadImage(getImageBase() + widget.imageUrl));
						System.out.println("Load2: " + widget.imageUrl);
					}
					for (int j1 = i + 1; j1 < canvas.widgets.size(); j1++) {
						Widget widget1 = (Widget) canvas.widgets.elementAt(j1);
						if (widget1.animated) {
							for (int i1 = 0; i1 < widget1.animUrls.length; i1++)
								if (widget1.animUrls[i1].compareTo(widget.imageUrl) == 0 || widget1.animUrls[i1].compareTo("/" + widget.imageUrl) == 0)
									widget1.animImages[i1] = widget.image;

						}
						if ((widget1.loadState == 1 || widget1.loadState == 5) && (widget1.imageUrl.compareTo(widget.imageUrl) == 0 || widget1.imageUrl.compareTo("/" + widget.imageUrl) == 0))
							widget1.onImageLoaded(widget.image);
						if (widget1.loadState == 3 && (widget1.selectedImageUrl.compareTo(widget.imageUrl) == 0 || widget1.selectedImageUrl.compareTo("/" + widget.imageUrl) == 0))
							widget1.onImageLoaded(widget.image);
					}

					// Either way the path becomes absolute: the image base after a successful
					// load, or the page's base path when loading threw.
					widget.imageUrl = getImageBase() + widget.imageUrl;
				} catch (Exception exception1) {
					widget.imageUrl = canvas.basePath + widget.imageUrl;
				}
			if (widget.selectedImageUrl.compareTo("") != 0 && widget.selectedImageUrl.indexOf("http://") == -1 && widget.selectedImage == null)
				try {
					widget.selectedImage = loadImage(getImageBase() + widget.selectedImageUrl);
					for (int j2 = i + 1; j2 < canvas.widgets.size(); j2++) {
						Widget widget3 = (Widget) canvas.widgets.elementAt(j2);
						if (widget3.animated) {
							for (int k2 = 0; k2 < widget3.animUrls.length; k2++)
								if (widget3.animUrls[k2].compareTo(widget.selectedImageUrl) == 0 || widget3.animUrls[k2].compareTo("/" + widget.selectedImageUrl) == 0)
									widget3.animImages[k2] = widget.selectedImage;

						}
						if ((widget3.loadState == 1 || widget3.loadState == 5) && (widget3.imageUrl.compareTo(widget.selectedImageUrl) == 0 || widget3.imageUrl.compareTo("/" + widget.selectedImageUrl) == 0))
							widget3.onImageLoaded(widget.selectedImage);
						if (widget3.loadState == 3 && (widget3.selectedImageUrl.compareTo(widget.selectedImageUrl) == 0 || widget3.selectedImageUrl.compareTo("/" + widget.selectedImageUrl) == 0))
							widget3.onImageLoaded(widget.selectedImage);
					}

					widget.selectedImageUrl = getImageBase() + widget.selectedImageUrl;
				} catch (Exception exception2) {
					widget.selectedImageUrl = canvas.basePath + widget.selectedImageUrl;
				}
			// Widgets in load state 5 whose animation, if any, is complete are queued for
			// httpGetterLoop.
			if (widget.loadState != 1 && (!widget.animated || widget.loaded) && widget.loadState == 5) {
				pendingLoads.addElement(widget);
				pendingLoads.addElement(widget);
			}
		}

		// Walks the queue from the end so removals do not shift entries still to be visited.
		// Incomplete animations take frames from the cache by URL, and caching widgets whose
		// current image is cached are completed and dequeued.
		for (int j1 = pendingLoads.size() - 1; j1 >= 0 && pendingLoads.size() > 0; j1--) {
			Widget widget1 = null;
			try {
				widget1 = (Widget) pendingLoads.elementAt(j1);
			} catch (Exception exception3) {
				break;
			}
			if (widget1.animated && !widget1.loaded) {
				System.out.println("Preload, Animation");
				for (int l1 = 0; widget1.animated && l1 < widget1.animUrls.length; l1++) {
					for (int l = 0; l < 16; l++)
						if (_cachedImages[l] != null && widget1.animUrls[l1].compareTo(_cachedImageKeys[l]) == 0) {
							System.out.println("MUD C");
							widget1.animImages[l1] = _cachedImages[l];
							break;
						}

				}

				boolean flag1 = true;
				for (int l2 = 0; l2 < widget1.animUrls.length; l2++)
					if (widget1.animImages[l2] == null) {
						flag1 = false;
						break;
					}

				widget1.loaded = flag1;
			}
			// Load states 7, 8 and 9 are link actions, so they are never resolved from the cache.
			// States 1 and 5 match on imageUrl, and state 3 matches on selectedImageUrl.
			if (widget1.loadState != 7 && widget1.loadState != 8 && widget1.loadState != 9 && widget1.imageCaching)
				for (int j2 = 0; j2 < 16; j2++)
					if ((widget1.loadState == 1 || widget1.loadState == 5) && _cachedImageKeys[j2].compareTo(widget1.imageUrl) == 0 || widget1.loadState == 3 && _cachedImageKeys[j2].compareTo(widget1.selectedImageUrl) == 0) {
						widget1.onImageLoaded(_cachedImages[j2]);
						pendingLoads.removeElementAt(j1);
						break;
					}

		}

		System.out.println(">>>>>>>>>>>>>>>>>>>>>>>>>>>> END preload");
		canvas.repaint();
	}

	/**
	 * Builds the first canvas from a two-line page, a full-screen fill and a "Loading..." label,
	 * so a screen exists while the constructor continues.
	 */
	public final void showLoading() {
		canvas = new AppContext("dummy", this);
		genPage("dummy", "<x=\"0\" y=\"0\" w=\"640\" h=\"640\" at=\"RECT\" color=\"#6FD5DB\" positionfixed=\"1\">\n<x=\"30\" y=\"80\" w=\"160\" h=\"20\" txt=\"Loading...\"  positionfixed=\"1\">\n");
		canvas.repaint();
	}

	/**
	 * Worker that handles the head of pendingLoads. Image entries fetch missing animation frames
	 * or a network image, may cache it, and pass it to other queued widgets wanting the same URL.
	 * Link entries (states 7, 8, 9) build a query string, then load a resource page or fetch a
	 * network page and apply it by the widget's action type. An empty queue means a one-second
	 * sleep.
	 */
	public final void httpGetterLoop() {
		while (running) {
			try {
				if (pendingLoads.size() > 0) {
					Widget widget = (Widget) pendingLoads.elementAt(0);
					// An entry is an image load unless its state is 7, 8 or 9; an incomplete
					// animation is always an image load, whatever its state.
					if (widget.loadState != 7 && widget.loadState != 8 && widget.loadState != 9 || widget.animated && !widget.loaded) {
						if (widget.animated && !widget.loaded) {
							try {
								for (int i = 0; i < widget.animUrls.length; i++) {
									if (widget.animImages[i] == null) {
										System.out.println(widget.animUrls[i]);
										httpClient.fetch(widget.animUrls[i]);
										byte abyte0[] = httpClient.getBody();
										Image image = Image.createImage(abyte0, 0, abyte0.length);
										widget.animImages[i] = image;
									}
									System.out.println((new StringBuffer("httpGetter-ANIMATION-4 : ")).append(widget.animUrls[i]).toString());
									if (widget.imageCaching)
										cacheImage(widget.animImages[i], widget.animUrls[i]);
								}

								boolean flag = true;
								for (int j = 0; j < widget.animUrls.length; j++)
									if (widget.animImages[j] == null) {
										flag = false;
										break;
									}

								widget.loaded = flag;
								System.out.println("httpGetter-ANIMATION-5 ");
							} catch (Exception exception1) {
								System.out.println((new StringBuffer(String.valueOf(exception1.toString()))).append(": at httpgetter(Animation)").toString());
								exception1.printStackTrace();
							}
						} else if (widget.imageUrl.indexOf("http://") != -1 && widget.loadState != 2 && widget.loadState != 4) {
							// Network images are fetched for states 1 and 5 from imageUrl and for
							// state 3 from selectedImageUrl; states 2 and 4 fetch nothing here.
							try {
								if (widget.loadState == 1 || widget.loadState == 5)
									httpClient.fetch(widget.imageUrl);
								else if (widget.loadState == 3)
									httpClient.fetch(widget.selectedImageUrl);
								byte abyte1[] = httpClient.getBody();
								Image image1 = Image.createImage(abyte1, 0, abyte1.length);
								widget.onImageLoaded(image1);
								// The cache key depends on the state after onImageLoaded: 2 or 3
								// are keyed by imageUrl, 4 by selectedImageUrl.
								if (widget.imageCaching) {
									if (widget.loadState == 2 || widget.loadState == 3)
										cacheImage(image1, widget.imageUrl);
									else if (widget.loadState == 4)
										cacheImage(image1, widget.selectedImageUrl);
								}
							} catch (Exception exception2) {
								System.out.println((new StringBuffer(String.valueOf(exception2.toString()))).append(": at getting image").toString());
								exception2.printStackTrace();
							}
						}
						// The head is removed only if it is still this widget, because genPage may
						// have cleared or refilled the queue meanwhile. Later entries needing the
						// same image are then completed and removed, and k steps back so the
						// following entry is not skipped.
						if (pendingLoads.elementAt(0) == widget) {
							pendingLoads.removeElementAt(0);
							for (int k = 1; k < pendingLoads.size(); k++) {
								Widget widget2 = (Widget) pendingLoads.elementAt(k);
								if (widget.image != null && (widget2.loadState == 1 || widget2.loadState == 5) && widget2.imageUrl.compareTo(widget.imageUrl) == 0) {
									widget2.onImageLoaded(widget.image);
									pendingLoads.removeElementAt(k);
									k--;
								} else if (widget.selectedImage != null && widget2.loadState == 3 && widget2.selectedImageUrl.compareTo(widget.selectedImageUrl) == 0) {
									widget2.onImageLoaded(widget.selectedImage);
									pendingLoads.removeElementAt(k);
									k--;
								} else if (widget.animated) {
									for (int l = 0; l < widget.animUrls.length; l++) {
										if (widget.animUrls[l].compareTo(widget2.imageUrl) == 0 && (widget2.loadState == 1 || widget2.loadState == 5)) {
											widget2.onImageLoaded(widget.animImages[l]);
											pendingLoads.removeElementAt(k);
											k--;
											break;
										}
										if (widget.animUrls[l].compareTo(widget2.selectedImageUrl) == 0 && widget2.loadState == 3) {
											widget2.onImageLoaded(widget.animImages[l]);
											pendingLoads.removeElementAt(k);
											k--;
											break;
										}
									}
								}
							}

						}
						canvas.repaint();
					} else {
						String s;
						// Screen size is appended as "?w=" or "&w=", depending on whether href
						// already has a query; e.g. 240 by 320 gives "?w=240&h=320".
						if (widget.href.indexOf('?') == -1)
							s = (new StringBuffer("?w=")).append(canvas.getWidth()).append("&h=").append(canvas.getHeight()).toString();
						else
							s = (new StringBuffer("&w=")).append(canvas.getWidth()).append("&h=").append(canvas.getHeight()).toString();
						// With form fields listed in actionParam, the prefix becomes
						// "width=..&height=..&" and each listed field is appended as name=value,
						// URL-encoded.
						if (widget.actionParam.compareTo("") != 0) {
							if (widget.href.indexOf('?') == -1)
								s = (new StringBuffer("?width=")).append(canvas.getWidth()).append("&height=").append(canvas.getHeight()).append("&").toString();
							else
								s = (new StringBuffer("&width=")).append(canvas.getWidth()).append("&height=").append(canvas.getHeight()).append("&").toString();
							// actionParam lists the names of the form fields to send, separated by commas
							String s1 = widget.actionParam;
							// Worked split: "name,age" first gives j1 4 and field "name". Then i1
							// is 5 and j1 is 8, giving field "age". Then i1 is 9, past j1, and the
							// loop ends.
							int j1 = s1.indexOf(',');
							if (j1 == -1)
								j1 = s1.length();
							int i1 = 0;
							while (i1 < j1 && (i1 < s1.length() || j1 != -1)) {
								if (i1 != 0)
									s = s.concat("&");
								String s2 = s1.substring(i1, j1).trim();
								for (int j = 0; j < canvas.widgets.size(); j++) {
									Widget widget3 = (Widget) canvas.widgets.elementAt(j);
									if (widget3.nameInForm.compareTo(s2) == 0)
										try {
											// The value sent depends on the field widget's action
											// type. Types 4, 7, 11, 16, 17 and 18 send value,
											// while type 5 looks up value inside its actionParam.
											// Types 8 and 9 send actionParam only when value is
											// "1", and type 6 and other types add no value.
											if (widget3.actionType != 4 && widget3.actionType != 11 && widget3.actionType != 16 && widget3.actionType != 17 && widget3.actionType != 18 && widget3.actionType != 7) {
												if (widget3.actionType == 5) {
													// Type 5 sends the text after the following "::", up
													// to a tab or the end. For example, actionParam
													// "a::1\tb::2" with value "b" finds "b" at 5 and
													// "::" at 6, with no tab after, so it sends "2".
													// Value "a" instead sends "1".
													int k2 = widget3.actionParam.indexOf(widget3.value);
													if (widget3.actionParam.indexOf('\t', k2) != -1)
														s = (new StringBuffer(String.valueOf(s))).append(s2).append("=").append(UrlEncoder.encode(widget3.actionParam.substring(widget3.actionParam.indexOf("::", k2) + 2, widget3.actionParam.indexOf('\t', k2)))).toString();
													else
														s = (new StringBuffer(String.valueOf(s))).append(s2).append("=").append(UrlEncoder.encode(widget3.actionParam.substring(widget3.actionParam.indexOf("::", k2) + 2))).toString();
													System.out.println(s);
												} else if (widget3.actionType != 6) {
													if (widget3.actionType == 8) {
														if (widget3.value.compareTo("1") == 0)
															s = (new StringBuffer(String.valueOf(s))).append(s2).append("=").append(UrlEncoder.encode(widget3.actionParam)).toString();
													} else if (widget3.actionType == 9 && widget3.value.compareTo("1") == 0)
														s = (new StringBuffer(String.valueOf(s))).append(s2).append("=").append(UrlEncoder.encode(widget3.actionParam)).toString();
												}
											} else {
												s = (new StringBuffer(String.valueOf(s))).append(s2).append("=").append(UrlEncoder.encode(widget3.value)).toString();
											}
										} catch (Exception exception) {
										}
								}

								i1 = j1 + 1;
								if ((j1 = s1.indexOf(',', i1)) == -1)
									j1 = s1.length();
							}
						}
						if (widget.href.indexOf("http://") < 0) {
							pendingLoads.removeElementAt(0);
							loadPageFile(widget.href);
						} else {
							fetchPage((new StringBuffer(String.valueOf(widget.href))).append(s).toString());
							// On a failed fetch the queue is dropped, a fixed error toast is
							// shown, the spinner is stopped and the HTTP client is recreated.
							if (fetchStatus == 1) {
								pendingLoads.removeAllElements();
								showToast("\u4e0d\u80fd\u9023\u63a5\u5230\u7db2\u7d61!");
								canvas.loadingFrame = -1;
								canvas.repaint();
								httpClient = null;
								System.gc();
								httpClient = new HttpFetcher(proxyHost, proxyPort);
							} else if (fetchStatus == 0) {
								// Action 14 replaces the page only when isNewContent accepts the
								// new body. It overwrites the cached body at bodyIndex instead of
								// adding history; otherwise the widget's timer is restarted.
								if (widget.actionType == 14) {
									if (isNewContent(_pageText)) {
										pendingLoads.removeAllElements();
										pageBodies.setElementAt(_pageText, bodyIndex);
										genPage((new StringBuffer(String.valueOf(widget.href))).append(s).toString(), _pageText);
									} else {
										canvas.startTimer(widget);
										pendingLoads.removeElementAt(0);
									}
								} else if (widget.actionType == 13) {
									// Action 13 keeps the page's first fixedItemCount widgets,
									// replaces only the ones after them with the new markup, and
									// restarts the timer.
									if (isNewContent(_pageText)) {
										while (canvas.widgets.size() > canvas.fixedItemCount)
											canvas.widgets.removeElementAt(canvas.widgets.size() - 1);
										parsePage(_pageText);
									}
									pendingLoads.removeElementAt(0);
									canvas.startTimer(widget);
									canvas.repaint();
								} else if (widget.loadState != 2) {
									// Any other link, except state 2, is ordinary navigation: the
									// page is pushed onto history and rendered. loadingIndicator
									// blocks back and forward until animationLoop clears it.
									loadingIndicator = true;
									pendingLoads.removeAllElements();
									pushHistory((new StringBuffer(String.valueOf(widget.href))).append(s).toString(), _pageText);
									genPage((new StringBuffer(String.valueOf(widget.href))).append(s).toString(), _pageText);
								}
							}
						}
					}
				}
				// An empty queue is polled once a second; while work remains, the loop goes
				// straight to the next entry.
				if (pendingLoads.size() == 0)
					try {
						Thread.sleep(1000L);
					} catch (InterruptedException interruptedexception) {
					}
			} catch (Exception exception3) {
				System.out.println((new StringBuffer(String.valueOf(exception3.toString()))).append(": at httpgetter(final)").toString());
				exception3.printStackTrace();
			}
		}
	}

	/**
	 * Fetches a page through the shared client into _pageText as UTF-8. On a reported failure it
	 * returns at once and leaves _pageText as it was. Otherwise a trailing newline is ensured,
	 * because parsePage only takes lines that end with one.
	 */
	private void fetchPage(String url) {
		System.gc();
		try {
			boolean ok = httpClient.fetch(url);
			if (ok)
				fetchStatus = 0;
			else
				fetchStatus = 1;
			if (fetchStatus == 1)
				return;
			_pageText = new String(httpClient.getBody(), "UTF-8");
		} catch (Exception exception) {
			System.out.println(exception.toString());
			exception.printStackTrace();
		}
		System.out.println(_pageText);
		if (!_pageText.endsWith("\n"))
			_pageText = _pageText.concat("\n");
	}

	/**
	 * Sets a widget's y from its reference. "PageBottom" places it relativeY from the screen
	 * bottom, e.g. ry -20 on a 320 screen gives 300. Otherwise it goes relativeY below the widget
	 * with that id, and the page height grows to contain it. An unknown id or a zero-height widget
	 * leaves posY unchanged.
	 */
	public final void positionItem(Widget widget) {
		if (widget.refItem.compareTo("") != 0) {
			if (widget.refItem.compareTo("PageBottom") == 0) {
				widget.posY = canvas.getHeight() + widget.relativeY;
				return;
			}
			for (int i = 0; i < canvas.widgets.size(); i++) {
				Widget widget1 = (Widget) canvas.widgets.elementAt(i);
				if (widget1.elementId.compareTo(widget.refItem) == 0 && widget.height > 0) {
					widget.posY = widget1.posY + widget1.height + widget.relativeY;
					if (!widget.animated && widget.posY + widget.height > canvas.pageHeight)
						canvas.pageHeight = widget.posY + widget.height;
					return;
				}
			}

		}
	}

	/**
	 * Turns page markup into widgets on the current canvas, one per line starting with '<'. Each
	 * widget is translated, localised, recoloured for the skin, given stored values, sized from
	 * its wrapped text, positioned and given an absolute href before canvas.addItem. The page
	 * height tracks the lowest non-animated widget, and parsing stops if the widget count changes
	 * underneath it.
	 */
	public final void parsePage(String s) {
		// The mode is re-read on every parse, so a changed setting applies from the next page.
		animationMode = readModeSetting();
		String s1 = "";
		String s2 = s;
		int j = 0;
		int k = canvas.widgets.size();
		int l = 0;
		// i1 is 1 while lines are being kept. On the play page, the ANI_n_S markers switch it off
		// or on, and ANI_E always switches it back on.
		int i1 = 1;
		// Assumed true until a title widget says otherwise, so section filtering applies from the
		// first line.
		canvas.playPage = true;
		do {
			if (s2.indexOf('\n') == -1)
				break;
			l++;
			String s3 = "";
			boolean flag = false;
			// Finds the first newline outside double quotes, so a quoted value may span lines. In
			// '<txt="a\nb">\n' the first newline is skipped and the line ends at the second.
			for (int l1 = 0; l1 < s2.length(); l1++) {
				if (s2.charAt(l1) == '"')
					if (flag == true)
						flag = false;
					else
						flag = true;
				if (!flag)
					if (s2.charAt(l1) == '\n') {
						s3 = s2.substring(0, l1);
						j = l1;
						l1 = s2.length();
					}
			}

			// An unbalanced quote is only reported in the log.
			if (flag) {
				System.out.println((new StringBuffer("Error at: ")).append(s2.substring(0, s2.indexOf("\n"))).append(" -------\" is missing.)").toString());
			}
			s3 = s3.trim();
			try {
				if (s3.length() > 0 && s3.charAt(0) == '<') {
					Widget widget = new Widget().parseAttributes(s3);
					if (canvas.playPage) {
						// Each skin has three animation sections: one is kept in mode 1 and the
						// other two are always skipped. Skins 1 and 5 keep section 3, skins 2 and
						// 6 section 2, and skins 3 and 4 section 1.
						if (currentSkin == 1 || currentSkin == 5) {
							if (widget.elementId.compareTo("ANI_3_S") == 0)
								i1 = animationMode != 1 ? 0 : 1;
							if (widget.elementId.compareTo("ANI_2_S") == 0 || widget.elementId.compareTo("ANI_1_S") == 0)
								i1 = 0;
						} else if (currentSkin == 2 || currentSkin == 6) {
							if (widget.elementId.compareTo("ANI_2_S") == 0)
								i1 = animationMode != 1 ? 0 : 1;
							if (widget.elementId.compareTo("ANI_1_S") == 0 || widget.elementId.compareTo("ANI_3_S") == 0)
								i1 = 0;
						} else if (currentSkin == 3 || currentSkin == 4) {
							if (widget.elementId.compareTo("ANI_1_S") == 0)
								i1 = animationMode != 1 ? 0 : 1;
							if (widget.elementId.compareTo("ANI_2_S") == 0 || widget.elementId.compareTo("ANI_3_S") == 0)
								i1 = 0;
						}
						if (widget.elementId.compareTo("ANI_E") == 0)
							i1 = 1;
						if (i1 == 0) {
							s2 = s2.substring(j + 1);
							continue;
						}
					}
					if (widget.translatable)
						widget.text = translate(widget.text);
					// For example, "/240/title_eng.png" with lang "cn" becomes
					// "/240/title_cn.png".
					if (widget.imageUrl.length() > 0) {
						int j1 = widget.imageUrl.indexOf("_eng");
						if (j1 >= 0)
							widget.imageUrl = widget.imageUrl.substring(0, j1 + 1) + lang + widget.imageUrl.substring(j1 + 4, widget.imageUrl.length());
					}
					// Template colours are remapped to the active skin's palette by exact value.
					// Unlisted colours, and all colours under skins without a table here, pass
					// through unchanged.
					if (widget.color > 0) {
						if (skinName.compareTo("skin2") == 0)
							switch (widget.color) {
							case 17294: 
								widget.color = 2969088;
								break;

							case 3753568: 
								widget.color = 4806956;
								break;

							case 3753569: 
								widget.color = 3825163;
								break;

							case 16711423: 
								widget.color = 4806956;
								break;

							case 16711679: 
								widget.color = 4806956;
								break;

							case 16777214: 
								widget.color = 16777214;
								break;
							}
						if (skinName.compareTo("skin3") == 0)
							switch (widget.color) {
							case 17294: 
								widget.color = 9577216;
								break;

							case 3753568: 
								widget.color = 14369536;
								break;

							case 3753569: 
								widget.color = 7676928;
								break;

							case 16711423: 
								widget.color = 14369536;
								break;

							case 16711679: 
								widget.color = 16777215;
								break;

							case 16777214: 
								widget.color = 16777214;
								break;
							}
						if (skinName.compareTo("skin4") == 0)
							switch (widget.color) {
							case 17294: 
								widget.color = 7864320;
								break;

							case 3753568: 
								widget.color = 16777215;
								break;

							case 3753569: 
								widget.color = 3276800;
								break;

							case 16711423: 
								widget.color = 7864320;
								break;

							case 16711679: 
								widget.color = 12910592;
								break;

							case 16777214: 
								widget.color = 16777214;
								break;
							}
						if (skinName.compareTo("skin5") == 0)
							switch (widget.color) {
							case 17294: 
								widget.color = 5592405;
								break;

							case 3753568: 
								widget.color = 16777215;
								break;

							case 3753569: 
								widget.color = 0;
								break;

							case 16711423: 
								widget.color = 3355443;
								break;

							case 16711679: 
								widget.color = 5592405;
								break;

							case 16777214: 
								widget.color = 16777214;
								break;
							}
						if (skinName.compareTo("skin6") == 0)
							switch (widget.color) {
							case 17294: 
								widget.color = 5719866;
								break;

							case 3753568: 
								widget.color = 5719866;
								break;

							case 3753569: 
								widget.color = 16777164;
								break;

							case 16711423: 
								widget.color = 5719866;
								break;

							case 16711679: 
								widget.color = 16773785;
								break;

							case 16777214: 
								widget.color = 16777214;
								break;
							}
					}
					// A widget with a title names the page, and only "MainPlaySong" marks it as
					// the play page.
					if (widget.title.length() > 0) {
						canvas.pageTitle = widget.title;
						System.out.println((new StringBuffer("Title>>>>>: ")).append(canvas.pageTitle).toString());
						if (canvas.pageTitle.compareTo("MainPlaySong") == 0)
							canvas.playPage = true;
						else
							canvas.playPage = false;
					}
					AppContext.layoutText(widget);
					// For a new name, the widget's default value is appended as the next record,
					// keeping record ID equal to name index + 1. For a known name, the saved value
					// is loaded into the widget and its text laid out again.
					if (widget.store) {
						int k1;
						if ((k1 = indexOfRecord(widget.elementId)) == -1) {
							try {
								recordNames.addElement(widget.elementId);
								byte[] stored = widget.value.getBytes();
								recordStore.addRecord(stored, 0, stored.length);
							} catch (Exception exception) {
								System.out.println((new StringBuffer("AAA:")).append(exception.toString()).toString());
								exception.printStackTrace();
							}
						} else {
							try {
								if (recordStore.getRecord(k1 + 1) != null) {
									widget.value = new String(recordStore.getRecord(k1 + 1));
									widget.items.removeAllElements();
									AppContext.layoutText(widget);
								}
							} catch (Exception exception1) {
								System.out.println((new StringBuffer("AAA:")).append(exception1.toString()).toString());
								exception1.printStackTrace();
							}
						}
					}
					// Text widgets without a fixed size take their height from the wrapped line
					// count; e.g. 3 lines in a 16-pixel font give 48.
					if (widget.text.compareTo("") != 0 && !widget.fixedSize)
						widget.height = widget.items.size() * widget.font.getHeight();
					if (widget.relativeY != 0)
						positionItem(widget);
					// Relative links are made absolute against the canvas base path, and http
					// links are kept as written.
					if (widget.href.compareTo("") != 0 && widget.href.indexOf("http://") == -1)
						widget.href = (new StringBuffer(String.valueOf(canvas.basePath))).append(widget.href).toString();
					if (widget.actionType == 14 || widget.actionType == 13 || widget.actionType == 14) {
						canvas.startTimer(widget);
						System.out.println("tempPage.startTimer");
					}
					// Type 22 widgets become entries in the canvas menu, with the label
					// translated.
					if (widget.actionType == 22)
						canvas.menuItems.addElement(new SelectOption(widget.actionParam, 7, translate(widget.actionParam), widget.href));
					// A changed widget count means a new canvas was created while parsing, so the
					// rest of this page is abandoned.
					if (k != canvas.widgets.size()) {
						canvas.pageHeight = 0;
						return;
					}
					if (widget.actionType == 23)
						eventHandler.onLoad();
					if (!widget.animated && widget.posY + widget.height > canvas.pageHeight)
						canvas.pageHeight = widget.posY + widget.height;
					canvas.addItem(widget);
					k++;
					if (s1.indexOf('<') >= 0)
						s1 = s3;
				}
			} catch (Exception exception2) {
				System.out.println((new StringBuffer(String.valueOf(exception2.toString()))).append("Exception on line ").append(l).append(" in parsing [").append(s3).append("], last OK is: [").append(s1).append("]").toString());
				exception2.printStackTrace();
			}
			s2 = s2.substring(j + 1);
		} while (true);
		// The first parse on a canvas records its widget count; later action 13 refreshes remove
		// only widgets beyond it.
		if (canvas.fixedItemCount == 0)
			canvas.fixedItemCount = canvas.widgets.size();
		// Help, List and Statement pages taller than 320 pixels show their scrollbar widgets.
		if ((canvas.pageTitle.compareTo("Help") == 0 || canvas.pageTitle.compareTo("List") == 0 || canvas.pageTitle.compareTo("Statement") == 0) && canvas.pageHeight > 320) {
			canvas.findItem("scrollbar").hidden = false;
			canvas.findItem("but_scroll").hidden = false;
		}
		System.out.println("addItem ----------------------- 1");
		canvas.layoutItems();
	}

	/**
	 * Returns true only when the fetched page differs from the newest cached body and starts with
	 * '<' after any spaces and newlines. A page of nothing but spaces and newlines is not new.
	 */
	private boolean isNewContent(String page) {
		System.out.println("checkRefresh");
		if (page.compareTo((String) pageBodies.lastElement()) == 0)
			return false;
		int i = 0;
		do {
			if (page.charAt(i) != '\n' && page.charAt(i) != ' ') {
				if (page.charAt(i) != '<')
					return false;
				break;
			}
			i++;
			if (page.length() == i)
				return false;
		} while (true);
		return true;
	}

	/**
	 * Loads a bundled page. It localises "_eng" in the path, e.g. "/240/index0_eng.zpml" with lang
	 * "hk" becomes "/240/index0_hk.zpml", and splits any query into lyricspara. It reads the
	 * resource as UTF-8 and substitutes query values into placeholders. If the read fails, genPage
	 * gets an empty page.
	 */
	public final void loadPageFile(String path) {
		currentList = null;
		currentPath = path;
		localPath = path;
		if (path.length() > 0) {
			int i = path.indexOf("_eng");
			if (i >= 0)
				localPath = path.substring(0, i + 1) + lang + path.substring(i + 4, path.length());
		}
		System.out.println(path);
		boolean hasQuery = false;
		lyricspara = "";
		String para = "";
		try {
			if (localPath.indexOf('?') >= 0) {
				hasQuery = true;
				lyricspara = localPath.substring(localPath.indexOf('?') + 1);
				para = lyricspara;
				System.out.println((new StringBuffer("lyricspara: ")).append(lyricspara).toString());
				localPath = localPath.substring(0, localPath.indexOf('?'));
				System.out.println((new StringBuffer("localPath: ")).append(localPath).toString());
			}
			_pageText = "";
			InputStream inputstream = getClass().getResourceAsStream(localPath);
			InputStreamReader inputstreamreader = new InputStreamReader(inputstream, "UTF-8");
			char ac[] = new char[1024];
			StringBuffer stringbuffer = new StringBuffer();
			int k;
			while ((k = inputstreamreader.read(ac, 0, 1024)) != -1) 
				stringbuffer.append(ac, 0, k);
			inputstreamreader.close();
			// The added newline terminates the last line, which parsePage would otherwise ignore.
			_pageText = (new StringBuffer(String.valueOf(stringbuffer.toString()))).append('\n').toString();
			System.gc();
			// replace every ${name} in the page with the value given in the query string
			while (hasQuery) {
				// Each parameter is read as "$name=value" with its first character skipped. For
				// example, "$t=Hi&$n=2" puts "Hi" in place of "${t}" and then "2" in place of
				// "${n}". Values are inserted undecoded.
				String placeholder = "${" + para.substring(1, para.indexOf('=')) + "}";
				String value;
				if (para.indexOf('&') > 0)
					value = para.substring(para.indexOf('=') + 1, para.indexOf('&'));
				else
					value = para.substring(para.indexOf('=') + 1);
				while (_pageText.indexOf(placeholder) > 0)
					_pageText = _pageText.substring(0, _pageText.indexOf(placeholder)) + value + _pageText.substring(_pageText.indexOf(placeholder) + placeholder.length());
				if (para.indexOf('&') <= 0)
					break;
				para = para.substring(para.indexOf('&') + 1);
			}

		} catch (Exception exception) {
			System.out.println(exception.toString());
			exception.printStackTrace();
		}
		pendingLoads.removeAllElements();
		genPage(localPath, _pageText);
	}

	/**
	 * Replaces the canvas with one built from page markup. It substitutes "$" parameters and
	 * starts the spinner. It cancels the old timer and drops old images, then creates the new
	 * AppContext and loads the library on the first call. It appends list markup chosen by
	 * lyricspara, then parses, preloads, fills list rows and makes the canvas current.
	 * Out-of-memory Errors only show a toast.
	 */
	public final void genPage(String url, String page) {
		System.out.println("GenPage ++++++++++++++++++++++++++ " + url);
		System.out.println("GenPage ++++++++++++++++++++++++++ " + url);
		System.gc();
		allImgLoaded = false;
		toastText = "";
		genPageCMD = page;
		if (url.indexOf('?') >= 0) {
			String query = url.substring(url.indexOf('?') + 1);
			System.out.println("para: " + query);
			do {
				if (query.length() > 0 && query.charAt(0) == '$') {
					String placeholder = "${" + query.substring(1, query.indexOf('=')) + "}";
					String value;
					if (query.indexOf('&') > 0)
						value = query.substring(query.indexOf('=') + 1, query.indexOf('&'));
					else
						value = query.substring(query.indexOf('=') + 1);
					while (genPageCMD.indexOf(placeholder) > 0)
						genPageCMD = genPageCMD.substring(0, genPageCMD.indexOf(placeholder)) + value + genPageCMD.substring(genPageCMD.indexOf(placeholder) + placeholder.length());
				}
				if (query.indexOf('&') <= 0)
					break;
				query = query.substring(query.indexOf('&') + 1);
			} while (true);
		}
		// allImgLoaded was just cleared, so the spinner is always started and painted here before
		// the slow work.
		if (canvas.loadingFrame == -1 || !allImgLoaded) {
			lastRepaint = System.currentTimeMillis();
			canvas.loadingFrame = 0;
			canvas.repaint();
			canvas.serviceRepaints();
		}
		try {
			// A running refresh timer on the old canvas is cancelled so it cannot fire against a
			// replaced page.
			if (canvas.timerRunning) {
				canvas.timer.cancel();
				canvas.timerRunning = false;
			}
			// Old widgets drop their images before the new canvas is built, so the memory can be
			// reclaimed.
			for (int i = 0; i < canvas.widgets.size(); i++) {
				Widget widget1 = (Widget) canvas.widgets.elementAt(i);
				widget1.image = null;
				widget1.selectedImage = null;
			}

			// The old canvas's widget list is dropped after the switch, for the same reason.
			AppContext replaced = canvas;
			canvas = new AppContext(url, this);
			replaced.widgets = null;
			System.gc();
			// Done once, on the first page built with a player. It loads the library, reads the
			// saved track lists, shuffles, and sets the current index to 0 when it falls outside
			// the library.
			if (firstRun && playlistPlayer != null) {
				firstRun = false;
				if (!playlistPlayer.loadLibrary())
					showDualToast(translate("Cannot load library data file."), translate("Please change application access rights."));
				loadTrackLists();
				playlistPlayer.shuffle();
				if (playlistPlayer.getLibrary().size() > 0 && (playlistPlayer.currentIndex < 0 || playlistPlayer.currentIndex >= playlistPlayer.getLibrary().size()))
					playlistPlayer.currentIndex = 0;
			}
			System.out.println((new StringBuffer("lyricspara:")).append(lyricspara).toString());
			// lyricspara, set by loadPageFile, selects which list the page shows. The list
			// builders append markup to genPageCMD before it is parsed.
			if (lyricspara.compareTo("type=ShowTracks") == 0) {
				lyricsTitle = translate("Now Playing");
				search = "^%&*(*&*&#@$#%$^()$";
				playlistPlayer.getCurrentQueue().removeElement(playlistPlayer.placeholderTrack);
				showTrackList(playlistPlayer.getCurrentQueue());
			} else if (lyricspara.compareTo("type=libAllTracks") == 0) {
				lyricsTitle = translate("All tracks");
				showTrackList(playlistPlayer.getLibrary());
			} else if (lyricspara.compareTo("type=libFav") == 0) {
				lyricsTitle = translate("My Favourite");
				search = "XpX@$#^#%&pXpXp";
				showTrackList(getDataListMyFavourites());
			} else if (lyricspara.compareTo("type=libArtists") == 0) {
				lyricsTitle = translate("Artists");
				generateHashList(playlistPlayer.indexByArtist(), "lArt");
			} else if (lyricspara.compareTo("type=libAlbums") == 0) {
				lyricsTitle = translate("Albums");
				generateHashList(playlistPlayer.indexByAlbum(), "lAlb");
			} else if (lyricspara.compareTo("type=libGenres") == 0) {
				lyricsTitle = translate("Genres");
				generateHashList(playlistPlayer.indexByGenre(), "lGen");
			} else if (lyricspara.compareTo("type=libTracklists") == 0) {
				lyricsTitle = translate("Track lists");
				generateHashList(playlistPlayer.playlists, "lTra");
			} else if (lyricspara.compareTo("type=AddTrackList") == 0 || lyricspara.compareTo("type=AddAllTrackList") == 0) {
				lyricsTitle = translate("Select track list");
				generateHashList(playlistPlayer.playlists, "lTra");
			} else if (lyricspara.indexOf("type=lTra") >= 0) {
				// Offset 12 skips "type=lTra&P=", the form updateListPage writes into group rows;
				// e.g. "type=lTra&P=Road" gives "Road". The next three branches use the same
				// offset.
				search = lyricspara.substring(12, lyricspara.length());
				System.out.println((new StringBuffer("Search:")).append(search).toString());
				lyricsTitle = search;
				Vector vector = playlistPlayer.getNamedPlaylist(search);
				if (vector != null)
					showTrackList(vector);
			} else if (lyricspara.indexOf("type=lArt") >= 0) {
				search = lyricspara.substring(12, lyricspara.length());
				lyricsTitle = search;
				System.out.println((new StringBuffer("Search:")).append(search).toString());
				Vector vector1 = (Vector) playlistPlayer.indexByArtist().get(search);
				if (vector1 != null)
					showTrackList(vector1);
			} else if (lyricspara.indexOf("type=lAlb") >= 0) {
				search = lyricspara.substring(12, lyricspara.length());
				lyricsTitle = search;
				System.out.println((new StringBuffer("Search:")).append(search).toString());
				Vector vector2 = (Vector) playlistPlayer.indexByAlbum().get(search);
				if (vector2 != null)
					showTrackList(vector2);
			} else if (lyricspara.indexOf("type=lGen") >= 0) {
				search = lyricspara.substring(12, lyricspara.length());
				lyricsTitle = search;
				System.out.println((new StringBuffer("Search:")).append(search).toString());
				Vector vector3 = (Vector) playlistPlayer.indexByGenre().get(search);
				if (vector3 != null)
					showTrackList(vector3);
			} else if (lyricspara.compareTo("type=MusicLibrary") == 0) {
				// Builds the library menu as seven rows 30 pixels apart from y 72 (72, 102, up to
				// 252). Each row has a link hit area, a hidden highlight shown on focus, a label
				// at x 58 and an icon at x 38.
				String s11 = " w=\"170\" h=\"30\" color=\"#FFFFFF\" fontstyle=\"SIZE_SMALL\" fontstyle=\"STYLE_BOLD\" ";
				genPageCMD = (new StringBuffer(String.valueOf(genPageCMD))).append("<pf=\"1\" href=\"list2.zpml?type=libFav\" x=\"0\" y=\"").append(72).append("\" onfocus=\"listBK").append(1).append("\" width=\"150\" height=\"20\" i=\"em.png\" at=\"HTTPGET\" >\n").toString();
				genPageCMD = (new StringBuffer(String.valueOf(genPageCMD))).append("<pf=\"1\"  x=\"0\" y=\"").append(69).append("\" isHidden=\"1\" i=\"skin1/lh.png\" id=\"listBK").append(1).append("\" >\n").toString();
				genPageCMD = (new StringBuffer(String.valueOf(genPageCMD))).append("<pf=\"1\" txt=\" ").append(translate("My Favourite")).append("\"  x=\"").append(58).append("\" y=\"").append(72).append("\" ").append(s11).append(">\n").toString();
				genPageCMD = (new StringBuffer(String.valueOf(genPageCMD))).append("<pf=\"1\" x=\"").append(38).append("\" y=\"").append(74).append("\" i=\"disc.png\">\n").toString();
				genPageCMD = (new StringBuffer(String.valueOf(genPageCMD))).append("<pf=\"1\" href=\"list2.zpml?type=libAllTracks\" x=\"0\" y=\"").append(102).append("\" onfocus=\"listBK").append(2).append("\" width=\"150\" height=\"20\" i=\"em.png\" at=\"HTTPGET\" >\n").toString();
				genPageCMD = (new StringBuffer(String.valueOf(genPageCMD))).append("<pf=\"1\"  x=\"0\" y=\"").append(99).append("\" isHidden=\"1\" i=\"skin1/lh.png\" id=\"listBK").append(2).append("\" >\n").toString();
				genPageCMD = (new StringBuffer(String.valueOf(genPageCMD))).append("<pf=\"1\" txt=\" ").append(translate("All tracks")).append("\"  x=\"").append(58).append("\" y=\"").append(102).append("\" ").append(s11).append(">\n").toString();
				genPageCMD = (new StringBuffer(String.valueOf(genPageCMD))).append("<pf=\"1\" x=\"").append(38).append("\" y=\"").append(104).append("\" i=\"disc.png\">\n").toString();
				genPageCMD = (new StringBuffer(String.valueOf(genPageCMD))).append("<pf=\"1\" href=\"list2.zpml?type=libArtists\" x=\"0\" y=\"").append(132).append("\" onfocus=\"listBK").append(3).append("\" width=\"150\" height=\"20\" i=\"em.png\"  at=\"HTTPGET\"  >\n").toString();
				genPageCMD = (new StringBuffer(String.valueOf(genPageCMD))).append("<pf=\"1\"  x=\"0\" y=\"").append(129).append("\" isHidden=\"1\" i=\"skin1/lh.png\" id=\"listBK").append(3).append("\" >\n").toString();
				genPageCMD = (new StringBuffer(String.valueOf(genPageCMD))).append("<pf=\"1\" txt=\" ").append(translate("Artists")).append("\"  x=\"").append(58).append("\" y=\"").append(132).append("\" ").append(s11).append(">\n").toString();
				genPageCMD = (new StringBuffer(String.valueOf(genPageCMD))).append("<pf=\"1\" x=\"").append(38).append("\" y=\"").append(134).append("\" i=\"disc.png\">\n").toString();
				genPageCMD = (new StringBuffer(String.valueOf(genPageCMD))).append("<pf=\"1\" href=\"list2.zpml?type=libAlbums\" x=\"0\" y=\"").append(162).append("\" onfocus=\"listBK").append(4).append("\" width=\"150\" height=\"20\" i=\"em.png\"  at=\"HTTPGET\"  >\n").toString();
				genPageCMD = (new StringBuffer(String.valueOf(genPageCMD))).append("<pf=\"1\"  x=\"0\" y=\"").append(159).append("\" isHidden=\"1\" i=\"skin1/lh.png\" id=\"listBK").append(4).append("\" >\n").toString();
				genPageCMD = (new StringBuffer(String.valueOf(genPageCMD))).append("<pf=\"1\" txt=\" ").append(translate("Albums")).append("\"  x=\"").append(58).append("\" y=\"").append(162).append("\" ").append(s11).append(">\n").toString();
				genPageCMD = (new StringBuffer(String.valueOf(genPageCMD))).append("<pf=\"1\" x=\"").append(38).append("\" y=\"").append(164).append("\" i=\"disc.png\">\n").toString();
				genPageCMD = (new StringBuffer(String.valueOf(genPageCMD))).append("<pf=\"1\" href=\"list2.zpml?type=libGenres\" x=\"0\" y=\"").append(192).append("\" onfocus=\"listBK").append(5).append("\" width=\"150\" height=\"20\" i=\"em.png\"  at=\"HTTPGET\"  >\n").toString();
				genPageCMD = (new StringBuffer(String.valueOf(genPageCMD))).append("<pf=\"1\"  x=\"0\" y=\"").append(189).append("\" isHidden=\"1\" i=\"skin1/lh.png\" id=\"listBK").append(5).append("\" >\n").toString();
				genPageCMD = (new StringBuffer(String.valueOf(genPageCMD))).append("<pf=\"1\" txt=\" ").append(translate("Genres")).append("\"  x=\"").append(58).append("\" y=\"").append(192).append("\" ").append(s11).append(">\n").toString();
				genPageCMD = (new StringBuffer(String.valueOf(genPageCMD))).append("<pf=\"1\" x=\"").append(38).append("\" y=\"").append(194).append("\" i=\"disc.png\">\n").toString();
				genPageCMD = (new StringBuffer(String.valueOf(genPageCMD))).append("<pf=\"1\" href=\"list2.zpml?type=libTracklists\" x=\"0\" y=\"").append(222).append("\" onfocus=\"listBK").append(6).append("\" width=\"150\" height=\"20\" i=\"em.png\"  at=\"HTTPGET\"  >\n").toString();
				genPageCMD = (new StringBuffer(String.valueOf(genPageCMD))).append("<pf=\"1\"  x=\"0\" y=\"").append(219).append("\" isHidden=\"1\" i=\"skin1/lh.png\" id=\"listBK").append(6).append("\" >\n").toString();
				genPageCMD = (new StringBuffer(String.valueOf(genPageCMD))).append("<pf=\"1\" x=\"").append(38).append("\" y=\"").append(224).append("\" i=\"disc.png\">\n").toString();
				genPageCMD = (new StringBuffer(String.valueOf(genPageCMD))).append("<pf=\"1\" txt=\" ").append(translate("Track lists")).append("\"  x=\"").append(58).append("\" y=\"").append(222).append("\" ").append(s11).append(">\n").toString();
				genPageCMD = (new StringBuffer(String.valueOf(genPageCMD))).append("<pf=\"1\" href=\"UPDATELIBRARY\" x=\"0\" y=\"").append(252).append("\" onfocus=\"listBK").append(7).append("\" width=\"150\" height=\"20\" i=\"em.png\"  at=\"HTTPGET\"  >\n").toString();
				genPageCMD = (new StringBuffer(String.valueOf(genPageCMD))).append("<pf=\"1\"  x=\"0\" y=\"").append(249).append("\" isHidden=\"1\" i=\"skin1/lh.png\" id=\"listBK").append(7).append("\" >\n").toString();
				genPageCMD = (new StringBuffer(String.valueOf(genPageCMD))).append("<pf=\"1\" txt=\" ").append(translate("Update library")).append("\"  x=\"").append(58).append("\" y=\"").append(252).append("\" ").append(s11).append(">\n").toString();
				genPageCMD = (new StringBuffer(String.valueOf(genPageCMD))).append("<pf=\"1\" x=\"").append(38).append("\" y=\"").append(254).append("\" i=\"disc.png\">\n").toString();
				genPageCMD = (new StringBuffer(String.valueOf(genPageCMD))).append("<x=\"0\" y=\"0\" w=\"240\" h=\"20\" i=\"skin1/menu_bk2.png\"  ri=\"PageBottom\" ry=\"-20\"  positionfixed=\"1\">\n").toString();
				genPageCMD = (new StringBuffer(String.valueOf(genPageCMD))).append("<x=\"191\" y=\"302\" w=\"10\" h=\"10\" i=\"skin1/m_eng_back.png\" pf=\"1\" >\n").toString();
			}
			System.gc();
			// Parsing and preloading each catch Error separately, so a memory failure in one still
			// lets the page be shown.
			try {
				parsePage(genPageCMD);
			} catch (Error error) {
				showToast(translate("Memory not enough."));
			}
			System.gc();
			try {
				preLoad();
			} catch (Error error1) {
				showToast(translate("Memory not enough."));
			}
			System.gc();
			allImgLoaded = true;
			// List rows are filled only after parsing, because updateListPage finds the row
			// widgets by id.
			if (canvas.pageTitle.compareTo("List") == 0 && currentList != null)
				updateListPage(0);
			// On the play page, an empty library shows the no-tracks view; otherwise the current
			// track info is refreshed.
			if (canvas != null && canvas.pageTitle.compareTo("MainPlaySong") == 0) {
				if (playlistPlayer.getLibrary() == null || playlistPlayer.getLibrary().size() == 0) {
					canvas.repaint();
					canvas.showNoTracks();
					canvas.repaint();
				} else {
					updateCurrentTrack();
					canvas.repaint();
				}
			} else {
				canvas.repaint();
			}
		} catch (Exception exception) {
			System.out.println((new StringBuffer(String.valueOf(exception.toString()))).append(": at genPage").toString());
			exception.printStackTrace();
		} catch (Error error2) {
			showToast(translate("Memory not enough."));
		}
		try {
			display.setCurrent(canvas);
		} catch (Exception exception1) {
			System.out.println((new StringBuffer(String.valueOf(exception1.toString()))).append(": at genPage 2").toString());
			exception1.printStackTrace();
		}
	}

	/**
	 * Lists an index's keys as group rows, sorted by the player. It removes the reserved
	 * favourites name and the name used as search on the now-playing page. type is kept in
	 * groupType for building row links.
	 */
	final void generateHashList(Hashtable index, String type) {
		groupType = type;
		System.out.println("GenerateList h");
		Vector names = playlistPlayer.sortedKeys(index);
		for (int i = names.size() - 1; i >= 0; i--) {
			String name = (String) names.elementAt(i);
			if (name.compareTo("XpX@$#^#%&pXpXp") == 0 || name.compareTo("^%&*(*&*&#@$#%$^()$") == 0)
				names.removeElementAt(i);
		}

		setDataList(names, 2);
	}

	/**
	 * The player's placeholder track is removed from the passed vector itself, not from a copy.
	 */
	final void showTrackList(Vector vector) {
		vector.removeElement(playlistPlayer.placeholderTrack);
		setDataList(vector, 1);
	}

	/**
	 * Makes list the page's data, using an empty vector for null, and appends header, menu and
	 * soft-key markup. Type 1 lists tracks and type 2 lists group names. Menu entries depend on
	 * lyricspara: the now-playing list omits play and add-to-now-playing, and the favourites list
	 * omits the favourites adds.
	 */
	final void setDataList(Vector list, int type) {
		listType = type;
		currentList = list;
		if (list == null)
			currentList = new Vector();
		System.out.println((new StringBuffer("_currentDataList.size():")).append(currentList.size()).toString());
		// An empty title becomes a translated placeholder before it is written into the header
		// markup.
		if (lyricsTitle.length() == 0)
			lyricsTitle = translate("(Unknown)");
		genPageCMD = (new StringBuffer(String.valueOf(genPageCMD))).append("<id=\"subHeader\" x=\"0\" y=\"47\" w=\"210\" c=\"#FFFFFF\" h=\"20\" txt=\"").append(lyricsTitle).append("\" pf=\"1\" fontStyle=\"STYLE_BOLD\" halign=\"RIGHT\">\n").toString();
		genPageCMD = (new StringBuffer(String.valueOf(genPageCMD))).append("<x=\"29\" y=\"66\" i=\"line.png\" pf=\"1\">\n").toString();
		if (type == 1) {
			if (lyricspara.compareTo("type=ShowTracks") != 0)
				genPageCMD = (new StringBuffer(String.valueOf(genPageCMD))).append("<at=\"MENUITEM\" href=\"PlaySong\" ap=\"Play\">\n").toString();
			if (lyricspara.compareTo("type=ShowTracks") != 0)
				genPageCMD = (new StringBuffer(String.valueOf(genPageCMD))).append("<at=\"MENUITEM\" href=\"AddPlaying\" ap=\"Add to Now Playing\">\n").toString();
			if (lyricspara.compareTo("type=libFav") != 0)
				genPageCMD = (new StringBuffer(String.valueOf(genPageCMD))).append("<at=\"MENUITEM\" href=\"AddFavourite\" ap=\"Add to My Favourite\">\n").toString();
			genPageCMD = (new StringBuffer(String.valueOf(genPageCMD))).append("<at=\"MENUITEM\" href=\"AddTrackList\" ap=\"Add to track list\">\n").toString();
			if (lyricspara.compareTo("type=ShowTracks") != 0)
				genPageCMD = (new StringBuffer(String.valueOf(genPageCMD))).append("<at=\"MENUITEM\" href=\"AddAllPlaying\" ap=\"Add all to Now Playing\">\n").toString();
			if (lyricspara.compareTo("type=libFav") != 0)
				genPageCMD = (new StringBuffer(String.valueOf(genPageCMD))).append("<at=\"MENUITEM\" href=\"AddAllFavourite\" ap=\"Add all to My Favourite\">\n").toString();
			genPageCMD = (new StringBuffer(String.valueOf(genPageCMD))).append("<at=\"MENUITEM\" href=\"AddAllTrackList\" ap=\"Add all to track list\">\n").toString();
			if (lyricspara.indexOf("type=lTra") >= 0 || lyricspara.indexOf("type=ShowTracks") >= 0 || lyricspara.indexOf("type=libFav") >= 0) {
				genPageCMD = (new StringBuffer(String.valueOf(genPageCMD))).append("<at=\"MENUITEM\" href=\"RemoveOne\" ap=\"Remove from list\">\n").toString();
				genPageCMD = (new StringBuffer(String.valueOf(genPageCMD))).append("<at=\"MENUITEM\" href=\"RemoveAll\" ap=\"Remove all from list\">\n").toString();
			}
			genPageCMD = (new StringBuffer(String.valueOf(genPageCMD))).append("<x=\"0\" y=\"0\" w=\"240\" h=\"20\" i=\"skin1/menu_bk.png\"  ri=\"PageBottom\" ry=\"-20\"  positionfixed=\"1\">\n").toString();
			genPageCMD = (new StringBuffer(String.valueOf(genPageCMD))).append("<x=\"191\" y=\"302\" w=\"10\" h=\"10\" i=\"skin1/m_eng_back.png\" pf=\"1\" >\n").toString();
			genPageCMD = (new StringBuffer(String.valueOf(genPageCMD))).append("<x=\"4\" y=\"302\" w=\"10\" h=\"10\" i=\"skin1/m_eng_option.png\" pf=\"1\" >\n").toString();
		} else if (lyricspara.compareTo("type=libTracklists") == 0) {
			genPageCMD = (new StringBuffer(String.valueOf(genPageCMD))).append("<at=\"MENUITEM\" href=\"CreateList\" ap=\"Create new list\">\n").toString();
			genPageCMD = (new StringBuffer(String.valueOf(genPageCMD))).append("<at=\"MENUITEM\" href=\"RemoveList\" ap=\"Remove list\">\n").toString();
			genPageCMD = (new StringBuffer(String.valueOf(genPageCMD))).append("<x=\"0\" y=\"0\" w=\"240\" h=\"20\" i=\"skin1/menu_bk.png\"  ri=\"PageBottom\" ry=\"-20\"  positionfixed=\"1\">\n").toString();
			genPageCMD = (new StringBuffer(String.valueOf(genPageCMD))).append("<x=\"191\" y=\"302\" w=\"10\" h=\"10\" i=\"skin1/m_eng_back.png\" pf=\"1\" >\n").toString();
			genPageCMD = (new StringBuffer(String.valueOf(genPageCMD))).append("<x=\"4\" y=\"302\" w=\"10\" h=\"10\" i=\"skin1/m_eng_option.png\" pf=\"1\" >\n").toString();
		} else {
			genPageCMD = (new StringBuffer(String.valueOf(genPageCMD))).append("<x=\"0\" y=\"0\" w=\"240\" h=\"20\" i=\"skin1/menu_bk2.png\"  ri=\"PageBottom\" ry=\"-20\"  positionfixed=\"1\">\n").toString();
			genPageCMD = (new StringBuffer(String.valueOf(genPageCMD))).append("<x=\"191\" y=\"302\" w=\"10\" h=\"10\" i=\"skin1/m_eng_back.png\" pf=\"1\" >\n").toString();
		}
		System.out.println(genPageCMD);
	}

	/**
	 * Shows page i of the current list, ten rows per page, with wrapping. For example, 23 entries
	 * give 1 + 22 / 10 = 3 pages. Page 3 wraps to 0 and page -1 to 2, and page 2 shows entries 20
	 * to 22. An empty list gives one page with no rows.
	 */
	final void updateListPage(int i) {
		System.out.println("]]]]]]]]] Update List");
		MediaInfo mediainfo = null;
		String s = "";
		String s1 = "";
		String s2 = "";
		int j = currentList.size();
		int pages = 1 + (j - 1) / 10;
		if (i >= pages)
			i = 0;
		if (i < 0)
			i = pages - 1;
		pageIndex = i;
		int l = i * 10;
		int i1;
		if ((i1 = (i + 1) * 10 - 1) >= j)
			i1 = j - 1;
		int j1 = 0;
		canvas.findItem("subHeader").text = (new StringBuffer(String.valueOf(lyricsTitle))).append(" (P.").append(i + 1).append("/").append(pages).append(")").toString();
		System.out.println((new StringBuffer("]]]]]]]]] total: ")).append(j).append(" s:").append(l).append(" e:").append(i1).toString());
		if (j > 10) {
			canvas.findItem("arrowL").hidden = false;
			canvas.findItem("arrowR").hidden = false;
		}
		// All ten row widget sets ("0" to "9", "l1" to "l10", "c0" to "c9", "d0" to "d9") are
		// hidden first; only rows actually used are shown again.
		for (int k1 = 0; k1 <= 9; k1++) {
			canvas.findItem((new StringBuffer()).append(k1).toString()).hidden = true;
			canvas.findItem((new StringBuffer("l")).append(k1 + 1).toString()).hidden = true;
			canvas.findItem((new StringBuffer("c")).append(k1).toString()).hidden = true;
			canvas.findItem((new StringBuffer("d")).append(k1).toString()).hidden = true;
		}

		for (int l1 = l; l1 <= i1; l1++) {
			s1 = "";
			s2 = "";
			System.out.println("]]]b");
			if (listType == 1) {
				mediainfo = (MediaInfo) currentList.elementAt(l1);
				s = mediainfo.getPath();
			} else if (listType == 2) {
				s = (String) currentList.elementAt(l1);
				// Reserved names are skipped without taking a row, so j1 counts shown rows rather
				// than list positions.
				if (s.compareTo("XpX@$#^#%&pXpXp") == 0 || s.compareTo("^%&*(*&*&#@$#%$^()$") == 0)
					continue;
				// Group rows link to that group's list page, e.g.
				// "/240/list2.zpml?type=lArt&P=name". In the add-to-track-list pickers, rows get
				// an empty href.
				if (lyricspara.compareTo("type=AddTrackList") != 0 && lyricspara.compareTo("type=AddAllTrackList") != 0) {
					s1 = "/240/list2.zpml?type=" + groupType;
					s2 = (new StringBuffer("&P=")).append(s).toString();
				}
				if ((s = s.trim()).length() == 0)
					s = translate("(Unknown)");
			}
			System.out.println("]]]b");
			// Paths are cut to their last segment. A track's name, plus " - artist" when known,
			// replaces that segment.
			if (s.lastIndexOf('\\') > 0)
				s = s.substring(s.lastIndexOf('\\') + 1, s.length());
			if (s.lastIndexOf('/') > 0)
				s = s.substring(s.lastIndexOf('/') + 1, s.length());
			if (mediainfo != null && mediainfo.getName() != null && mediainfo.getName().trim().length() > 0)
				s = mediainfo.getName().trim();
			if (mediainfo != null && mediainfo.getArtist() != null && mediainfo.getArtist().trim().length() > 0)
				s = (new StringBuffer(String.valueOf(s))).append(" - ").append(mediainfo.getArtist().trim()).toString();
			canvas.findItem((new StringBuffer()).append(j1).toString()).hidden = false;
			if (j1 == 0)
				canvas.findItem((new StringBuffer("l")).append(j1 + 1).toString()).hidden = false;
			canvas.findItem((new StringBuffer("c")).append(j1).toString()).hidden = false;
			canvas.findItem((new StringBuffer("d")).append(j1).toString()).hidden = false;
			System.out.println((new StringBuffer("]]]")).append(j1).toString());
			canvas.findItem((new StringBuffer()).append(j1).toString()).href = (new StringBuffer(String.valueOf(s1))).append(s2).toString();
			System.out.println((new StringBuffer("]]]")).append(s).toString());
			Widget widget = canvas.findItem((new StringBuffer("c")).append(j1).toString());
			widget.text = s;
			AppContext.layoutText(widget);
			j1++;
		}

		// Focus returns to the first row and the scroll position resets.
		if (l >= 0)
			canvas.focusIndex = canvas.indexOfItem("0");
		canvas.scrollOffset = 0;
		canvas.repaint();
	}

	protected void startApp() {
	}

	/**
	 * Starts the network worker at normal priority and the animation loop at minimum priority;
	 * both run until destroyApp clears running.
	 */
	public final void startThreads() {
		try {
			(new Thread(new Runnable() {
				public final void run() {
					httpGetterLoop();
				}
			})).start();
			Thread thread = new Thread(new Runnable() {
				public final void run() {
					animationLoop();
				}
			});
			thread.setPriority(Thread.MIN_PRIORITY);
			thread.start();
		} catch (Exception exception) {
			System.out.println(exception.toString());
			return;
		}
	}

	/**
	 * A toast is painted first, then the player releases its resources.
	 */
	protected void pauseApp() {
		showToast("PAUSE EVENT");
		canvas.repaint();
		canvas.serviceRepaints();
		playlistPlayer.release();
	}

	/**
	 * Saves state and ends the application. The current track index goes into its named record,
	 * and the volume goes as one byte into a recreated store "mV". recordNames is written into a
	 * recreated store "A", so the name-to-record mapping survives a restart. Each step ignores its
	 * own failure.
	 */
	protected void destroyApp(boolean unconditional) {
		try {
			String s = "" + playlistPlayer.currentIndex;
			System.out.println((new StringBuffer("ooooooooooooo ")).append(s).toString());
			recordStore.setRecord(indexOfRecord("currPlayMusicIndex") + 1, s.getBytes(), 0, s.length());
			System.out.println((new StringBuffer("oooooooooooook ")).append(s).toString());
		} catch (Exception exception) {
		}
		running = false;
		try {
			recordStore.closeRecordStore();
		} catch (Exception exception1) {
		}
		try {
			RecordStore.deleteRecordStore("mV");
		} catch (Exception exception2) {
		}
		try {
			recordStore = RecordStore.openRecordStore("mV", true);
			byte abyte0[] = new byte[1];
			abyte0[0] = (byte) playlistPlayer.volume;
			recordStore.addRecord(abyte0, 0, 1);
		} catch (Exception exception3) {
		}
		try {
			recordStore.closeRecordStore();
			RecordStore.deleteRecordStore("A");
			recordStore = RecordStore.openRecordStore("A", true);
			for (int n = 0; n < recordNames.size(); n++)
				recordStore.addRecord(((String) recordNames.elementAt(n)).getBytes(), 0, ((String) recordNames.elementAt(n)).length());

			recordStore.closeRecordStore();
		} catch (Exception exception7) {
		}
		try {
			notifyDestroyed();
		} catch (Exception exception8) {
		}
	}

	/**
	 * Writes every playlist to trackListsPath, truncating the file first, and returns false if any
	 * write or close fails. Each list is stored as a 2-byte big-endian name length, the UTF-16LE
	 * name, a 2-byte track count, then a 2-byte library index per track. For example, list "A"
	 * holding index 300 is 00 02, 41 00, 00 01, 01 2C.
	 */
	public final boolean saveTrackLists() {
		boolean saved = true;
		saving = true;
		lastRepaint = System.currentTimeMillis();
		canvas.loadingFrame = 0;
		savingMessage = translate("Saving music library...");
		lastAudioFile = "";
		canvas.repaint();
		canvas.serviceRepaints();
		FileConnection fileconnection = null;
		OutputStream outputstream = null;
		try {
			fileconnection = (FileConnection) Connector.open(trackListsPath, Connector.READ_WRITE);
			System.out.println(trackListsPath);
			if (!fileconnection.exists())
				fileconnection.create();
			fileconnection.truncate(0L);
			outputstream = fileconnection.openOutputStream();
			Enumeration enumeration = playlistPlayer.playlists.keys();
			byte abyte0[] = new byte[2];
			// each playlist: name length, UTF-16LE name, track count, then a 16-bit library index per track
			while (enumeration.hasMoreElements()) {
				String s = (String) enumeration.nextElement();
				System.out.println((new StringBuffer("Doing: ")).append(s).toString());
				Vector vector = (Vector) playlistPlayer.playlists.get(s);
				byte abyte1[] = s.getBytes("UTF-16LE");
				System.out.println((new StringBuffer(">>>>>>>>>>>>>>>>>>>>DO: ")).append(s).toString());
				int i = abyte1.length;
				System.out.println((new StringBuffer(">>>>>>>>>>>>>>>>>>>>_tmpI: ")).append(i).toString());
				abyte0[0] = 0;
				abyte0[1] = 0;
				// Only the low 16 bits of each length, count and index are written, so each must
				// be at most 65535 to read back unchanged.
				abyte0[0] |= (byte) (i >> 8);
				abyte0[1] |= (byte) i;
				outputstream.write(abyte0);
				outputstream.write(abyte1);
				int size = vector.size();
				abyte0[0] = 0;
				abyte0[1] = 0;
				abyte0[0] |= (byte) (size >> 8);
				abyte0[1] |= (byte) size;
				outputstream.write(abyte0);
				byte abyte2[] = new byte[2 * vector.size()];
				for (int j = 0; j < vector.size(); j++) {
					MediaInfo mediainfo = (MediaInfo) vector.elementAt(j);
					int k = playlistPlayer.libraryIndexOf(mediainfo);
					System.out.println((new StringBuffer(">>>>>>>>>>>>>>>>>>>> ")).append(mediainfo.toString()).toString());
					System.out.println((new StringBuffer(">>>>>>>>>>>>>>>>>>>> tempI: ")).append(k).toString());
					abyte2[j * 2] = 0;
					abyte2[j * 2 + 1] = 0;
					abyte2[j * 2] |= (byte) (k >> 8);
					abyte2[j * 2 + 1] |= (byte) k;
					System.out.println((new StringBuffer("-load rs --------- bb[0]: ")).append(abyte2[j * 2]).append(" bb[1]: ").append(abyte2[j * 2 + 1]).toString());
				}

				outputstream.write(abyte2);
			}

		} catch (Exception exception) {
			System.out.println(exception.toString());
			testtext3 = (new StringBuffer("P:")).append(exception.toString()).toString();
			exception.printStackTrace();
			saved = false;
		}
		try {
			if (outputstream != null) {
				outputstream.flush();
				outputstream.close();
			}
			if (fileconnection != null)
				fileconnection.close();
		} catch (Exception exception1) {
			System.out.println(exception1.toString());
			exception1.printStackTrace();
			saved = false;
		}
		saving = false;
		canvas.loadingFrame = -1;
		return saved;
	}

	public final void exitApp() {
		destroyApp(true);
		notifyDestroyed();
	}

	/**
	 * Sends a text message to number through the wireless messaging API. Success shows a fixed
	 * confirmation toast; failure puts the address and the error in the debug text. The connection
	 * is closed in both cases.
	 */
	public final void sendSms(String number, String text) {
		String address = "";
		MessageConnection messageconnection = null;
		try {
			canvas.repaint();
			address = "sms://" + number;
			messageconnection = (MessageConnection) Connector.open(address);
			TextMessage textmessage = (TextMessage) messageconnection.newMessage("text");
			textmessage.setAddress(address);
			textmessage.setPayloadText(text);
			messageconnection.send(textmessage);
			showToast("\u77ed\u8a0a\u5df2\u6210\u529f\u9001\u51fa!");
			canvas.repaint();
		} catch (Exception exception) {
			testtext = "addr:" + address;
			testtext2 = exception.toString();
			canvas.repaint();
		}
		try {
			if (messageconnection != null)
				messageconnection.close();
		} catch (Exception exception) {
		}
	}

	/**
	 * The toast stays until animationLoop clears it three seconds later.
	 */
	public final void showToast(String text) {
		toastTime = System.currentTimeMillis();
		toastText = text;
		canvas.repaint();
	}

	public final void showDualToast(String line1, String line2) {
		toastTime = System.currentTimeMillis();
		toastText = line1;
		toastText2 = line2;
		canvas.repaint();
	}

	/**
	 * Images on network pages come from bundled resources at the root, so an http base path maps
	 * to "/".
	 */
	public final String getImageBase() {
		String s = canvas.basePath;
		if (canvas.basePath.indexOf("http://") >= 0)
			s = "/";
		return s;
	}

	/**
	 * Falls back to the key itself, so untranslated keys display as written; translateDevice does
	 * the same for device settings.
	 */
	public final String translate(String key) {
		String value = (String) strings.get(key);
		if (value == null)
			value = key;
		return value;
	}

	public final String translateDevice(String key) {
		String value = (String) deviceStrings.get(key);
		if (value == null)
			value = key;
		return value;
	}

	/**
	 * Reads a UTF-8 resource into table. Each key runs from the line start to the first '='. Each
	 * value stops one character before the newline, and the final line also loses its last
	 * character. A missing resource only logs.
	 */
	public final void loadResourceTable(Hashtable table, String name) {
		try {
			InputStream inputstream = getClass().getResourceAsStream(name);
			InputStreamReader inputstreamreader = new InputStreamReader(inputstream, "UTF-8");
			char ac[] = new char[1024];
			StringBuffer stringbuffer = new StringBuffer();
			int read;
			while ((read = inputstreamreader.read(ac, 0, 1024)) != -1) 
				stringbuffer.append(ac, 0, read);
			inputstreamreader.close();
			String s1 = stringbuffer.toString();
			// one "key=value" entry per line
			int i = 0;
			int j = 0;
			while (i != -1) {
				i = s1.indexOf('=', j);
				int k = s1.indexOf('\n', j);
				if (i != -1) {
					if (k != -1 && k < i) {
						// a line without '=' (a blank line): no entry
						j = k + 1;
						continue;
					}
					if (k != -1) {
						// For example, "a=bc\r\n" stores key "a" with value "bc".
						table.put(s1.substring(j, i), s1.substring(i + 1, k - 1));
						j = k + 1;
						continue;
					}
					table.put(s1.substring(j, i), s1.substring(i + 1, s1.length() - 1));
					j = s1.length();
				}
			}

		} catch (Exception exception) {
			System.out.println("Error in resource.res");
		}
	}

	/**
	 * Toggles playback when the queue is not empty. A result of 0 is a failure, with a different
	 * message if the queue has meanwhile become empty.
	 */
	public final void playSong() {
		if (playlistPlayer.getCurrentQueue().size() == 0) {
			showToast(translate("Play failed. No song in list."));
			return;
		}
		int i = playlistPlayer.togglePlayback();
		if (i == 0)
			if (playlistPlayer.getCurrentQueue().size() == 0)
				showToast(translate("Play failed. No song in list."));
			else
				showDualToast(translate("Play failed. Song may be deleted."), translate("Play failed. Song may be deleted2."));
	}

	/**
	 * Clearing toastTime makes any shown toast expire on animationLoop's next pass; playNext does
	 * the same.
	 */
	public final void playPrevious() {
		toastTime = 0L;
		playlistPlayer.previous();
	}

	public final void playNext() {
		toastTime = 0L;
		playlistPlayer.next();
	}

	/**
	 * Clamps the player's index to the queue, clears the canvas track info and refills it from the
	 * player's current track; exceptions are only logged.
	 */
	public final void updateCurrentTrack() {
		try {
			if (playlistPlayer.currentIndex >= playlistPlayer.getCurrentQueue().size())
				playlistPlayer.currentIndex = playlistPlayer.getCurrentQueue().size() - 1;
			canvas.clearTrackInfo();
			if (playlistPlayer == null)
				return;
			System.out.println("currPlayMusicIndex+++ " + playlistPlayer.currentIndex);
			currentTrack = playlistPlayer.getCurrentTrack();
			canvas.updateTrackInfo();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Nearest-neighbour scaling: the source is drawn once per target pixel through a one-pixel
	 * clip. The offset puts source pixel x * imageWidth / width on x. For example, scaling 100 to
	 * 50 wide, target x 10 draws at -10, so source pixel 20 shows.
	 */
	public static Image scaleImage(Image image, int width, int height) {
		int imageWidth = image.getWidth();
		int imageHeight = image.getHeight();
		Image scaled = Image.createImage(width, height);
		Graphics graphics = scaled.getGraphics();
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				graphics.setClip(x, y, 1, 1);
				graphics.drawImage(image, x - (x * imageWidth) / width, y - (y * imageHeight) / height, Graphics.TOP | Graphics.LEFT);
			}

		}

		return scaled;
	}

	/**
	 * Scales to fit inside width by height, keeping the aspect ratio, by the same per-pixel
	 * method. For example, 320 by 240 into 240 by 320 is wider (1.33 > 0.75), so the result is 240
	 * by 180.
	 */
	public static Image fitImage(Image image, int width, int height) {
		int imageWidth = image.getWidth();
		int imageHeight = image.getHeight();
		boolean wider = (double) imageWidth / imageHeight > (double) width / height;
		int fitWidth = width;
		int fitHeight = (fitWidth * imageHeight) / imageWidth;
		if (!wider) {
			fitHeight = height;
			fitWidth = (height * imageWidth) / imageHeight;
		}
		Image fitted = Image.createImage(fitWidth, fitHeight);
		Graphics graphics = fitted.getGraphics();
		for (int y = 0; y < fitHeight; y++) {
			for (int x = 0; x < fitWidth; x++) {
				graphics.setClip(x, y, 1, 1);
				graphics.drawImage(image, x - (x * imageWidth) / fitWidth, y - (y * imageHeight) / fitHeight, Graphics.TOP | Graphics.LEFT);
			}

		}

		return fitted;
	}

	/**
	 * Favourites are the playlist under the reserved favourites name; if it does not exist, an
	 * empty vector is returned.
	 */
	public final Vector getDataListMyFavourites() {
		Vector vector = playlistPlayer.getNamedPlaylist("XpX@$#^#%&pXpXp");
		if (vector == null)
			return new Vector();
		return vector;
	}

	/**
	 * Adds the track and saves all track lists; the toast appears only when the save succeeded.
	 */
	public final void addFavourite(MediaInfo mediainfo) {
		System.out.println("addToFavouriteList");
		System.out.println(mediainfo.toString());
		playlistPlayer.addToPlaylist(mediainfo, "XpX@$#^#%&pXpXp");
		if (saveTrackLists())
			showToast(translate("Added to My Favourite"));
	}

	public final void addAllFavourites() {
		for (int i = 0; i < currentList.size(); i++)
			playlistPlayer.addToPlaylist((MediaInfo) currentList.elementAt(i), "XpX@$#^#%&pXpXp");

		if (saveTrackLists())
			showToast(translate("Added to My Favourite"));
	}

	/**
	 * row is the on-screen row number; with ten rows per page, row 3 on pageIndex 2 is entry 23.
	 * getTrackName does the same for name lists.
	 */
	public final MediaInfo getTrack(String row) {
		int i = Integer.parseInt(row);
		return (MediaInfo) currentList.elementAt(pageIndex * 10 + i);
	}

	public final String getTrackName(String row) {
		int i = Integer.parseInt(row);
		return (String) currentList.elementAt(pageIndex * 10 + i);
	}

	/**
	 * Maps three stored choices to font sizes: "lyrics1", "lyrics2" and "lyrics3" holding "1" give
	 * small, medium and large. The first "1" found wins, and a missing name or failed read gives
	 * small.
	 */
	public final int readLyricsMode() {
		try {
			int j = indexOfRecord("lyrics1");
			if (j < 0)
				return Font.SIZE_SMALL;
			String s = new String(recordStore.getRecord(j + 1));
			if (s.compareTo("1") == 0)
				return Font.SIZE_SMALL;
			j = indexOfRecord("lyrics2");
			if (j < 0)
				return Font.SIZE_SMALL;
			s = new String(recordStore.getRecord(j + 1));
			if (s.compareTo("1") == 0)
				return Font.SIZE_MEDIUM;
			j = indexOfRecord("lyrics3");
			if (j < 0)
				return Font.SIZE_SMALL;
			s = new String(recordStore.getRecord(j + 1));
			if (s.compareTo("1") == 0)
				return Font.SIZE_LARGE;
			else
				return Font.SIZE_SMALL;
		} catch (Exception exc) {
			return Font.SIZE_SMALL;
		}
	}

	/**
	 * Returns 2 only when "mode1" is not "1" and "mode2" is "1". Every other case, including
	 * missing names, gives 1.
	 */
	public final int readModeSetting() {
		try {
			int j = indexOfRecord("mode1");
			if (j < 0)
				return 1;
			String s = new String(recordStore.getRecord(j + 1));
			if (s.compareTo("1") == 0)
				return 1;
			j = indexOfRecord("mode2");
			if (j < 0)
				return 1;
			s = new String(recordStore.getRecord(j + 1));
			if (s.compareTo("1") == 0)
				return 2;
			else
				return 1;
		} catch (Exception exc) {
			return 1;
		}
	}

	/**
	 * Shuffle defaults to off, and repeat (below) to on, when the setting is missing or
	 * unreadable.
	 */
	public final boolean isShuffleOn() {
		try {
			int i = indexOfRecord("shuffleon");
			if (i < 0)
				return false;
			String s = new String(recordStore.getRecord(i + 1));
			System.out.println((new StringBuffer("isShuffle:")).append(s).toString());
			if (s.compareTo("1") == 0)
				return true;
			else
				return false;
		} catch (Exception exception) {
			return false;
		}
	}

	public final boolean isRepeatOn() {
		try {
			int i = indexOfRecord("repeaton");
			if (i < 0)
				return true;
			String s = new String(recordStore.getRecord(i + 1));
			System.out.println((new StringBuffer("isRepeat:")).append(s).toString());
			if (s.compareTo("1") == 0)
				return true;
			else
				return false;
		} catch (Exception exception) {
			return true;
		}
	}

	/**
	 * Keeps the part after the last '\' and then after the last '/'. null gives "", and a
	 * separator at position 0 is left in place.
	 */
	public final String fileNameOf(String s) {
		String s1 = nullToEmpty(s);
		if (s1.lastIndexOf('\\') > 0)
			s1 = s1.substring(s1.lastIndexOf('\\') + 1, s1.length());
		if (s1.lastIndexOf('/') > 0)
			s1 = s1.substring(s1.lastIndexOf('/') + 1, s1.length());
		return s1;
	}

	/**
	 * Rewrites the first "skin1" in an asset path to the active skin. Spectrum assets of skins 4,
	 * 5 and 6 come from skin2, skin3 and skin2. For example, "/240/skin1/menu_body.png" under
	 * skin3 gives "/240/skin3/menu_body.png".
	 */
	public final String applySkinPath(String s) {
		int i = s.indexOf("skin1");
		if (i >= 0) {
			System.out.println((new StringBuffer(String.valueOf(s.substring(0, i)))).append(skinName).append(s.substring(i + 5, s.length())).toString());
			if (s.indexOf("spectrum") > 0) {
				String s1 = skinName;
				if (currentSkin == 4)
					s1 = "skin2";
				if (currentSkin == 5)
					s1 = "skin3";
				if (currentSkin == 6)
					s1 = "skin2";
				return (new StringBuffer(String.valueOf(s.substring(0, i)))).append(s1).append(s.substring(i + 5, s.length())).toString();
			} else {
				return (new StringBuffer(String.valueOf(s.substring(0, i)))).append(skinName).append(s.substring(i + 5, s.length())).toString();
			}
		} else {
			return s;
		}
	}

	/**
	 * Reads the six "skinN" settings in order, and the last one holding "1" sets the skin. A
	 * missing name gives record ID 0, whose read throws and ends the scan with the choice so far
	 * (default skin4). Skin images are then reloaded.
	 */
	public final void loadSkinSettings() {
		int i = indexOfRecord("skin1");
		try {
			String s = new String(recordStore.getRecord(i + 1));
			System.out.println((new StringBuffer("skin1: --- ")).append(s).toString());
			if (s.compareTo("1") == 0) {
				skinName = "skin1";
				currentSkin = 1;
			}
			i = indexOfRecord("skin2");
			s = new String(recordStore.getRecord(i + 1));
			if (s.compareTo("1") == 0) {
				skinName = "skin2";
				currentSkin = 2;
			}
			System.out.println((new StringBuffer("skin2: --- ")).append(s).toString());
			i = indexOfRecord("skin3");
			s = new String(recordStore.getRecord(i + 1));
			if (s.compareTo("1") == 0) {
				skinName = "skin3";
				currentSkin = 3;
			}
			System.out.println((new StringBuffer("skin3: --- ")).append(s).toString());
			i = indexOfRecord("skin4");
			s = new String(recordStore.getRecord(i + 1));
			if (s.compareTo("1") == 0) {
				skinName = "skin4";
				currentSkin = 4;
			}
			System.out.println((new StringBuffer("skin4: --- ")).append(s).toString());
			i = indexOfRecord("skin5");
			s = new String(recordStore.getRecord(i + 1));
			if (s.compareTo("1") == 0) {
				skinName = "skin5";
				currentSkin = 5;
			}
			System.out.println((new StringBuffer("skin5: --- ")).append(s).toString());
			i = indexOfRecord("skin6");
			s = new String(recordStore.getRecord(i + 1));
			if (s.compareTo("1") == 0) {
				skinName = "skin6";
				currentSkin = 6;
			}
			System.out.println((new StringBuffer("skin6: --- ")).append(s).toString());
		} catch (Exception exc) {
		} catch (Error exc) {
			showToast("ERROR in Update skin 1");
		}
		try {
			loadSkinImages();
		} catch (Exception exc) {
		} catch (Error exc) {
			showToast("ERROR in Update skin 2");
		}
	}

	public final Image loadImage(String path) throws IOException {
		return Image.createImage(applySkinPath(path));
	}

	/**
	 * Reloads shared icons for the active skin. Old icons are cleared first so their memory can be
	 * collected, then new ones load through applySkinPath. It also loads the user background named
	 * in "UserBackgroundUpload" when present. A failure stops loading and leaves later icons null.
	 */
	public final void loadSkinImages() throws IOException {
		try {
			int i = indexOfRecord("UserBackgroundUpload");
			img_UserBackgroundPath = "";
			if (i != -1) {
				try {
					img_UserBackgroundPath = new String(recordStore.getRecord(i + 1));
				} catch (Exception exc) {
				}
				System.out.println((new StringBuffer("UserBackgroundUpload: --- ")).append(img_UserBackgroundPath).toString());
			}
			ico_menu_top = null;
			ico_menu_body = null;
			ico_menu_hl = null;
			ico_menu_bar = null;
			ico_scroll = null;
			ico_vol = null;
			ico_voli = null;
			ico_waiting[0] = null;
			ico_waiting[1] = null;
			ico_waiting[2] = null;
			ico_num[0] = null;
			ico_num[1] = null;
			ico_num[2] = null;
			ico_num[3] = null;
			ico_num[4] = null;
			ico_num[5] = null;
			ico_num[6] = null;
			ico_num[7] = null;
			ico_num[8] = null;
			ico_num[9] = null;
			ico_num[10] = null;
			ico_num[11] = null;
			img_UserBackground = null;
			System.gc();
			ico_vol = loadImage("/240/vol.png");
			ico_voli = loadImage("/240/voli.png");
			ico_menu_top = loadImage("/240/skin1/menu_top2.png");
			ico_menu_body = loadImage("/240/skin1/menu_body.png");
			ico_menu_hl = loadImage("/240/skin1/menu_highlight.png");
			ico_menu_bar = loadImage((new StringBuffer("/240/skin1/menubar_")).append(lang).append(".png").toString());
			ico_scroll = loadImage("/240/skin1/but_scroll.png");
			loadImage("/240/scrollbar.png");
			ico_em = loadImage("/240/em.png");
			loadImage("/240/menubar_red.png");
			ico_waiting[0] = loadImage("/im/waiting1.png");
			ico_waiting[1] = loadImage("/im/waiting2.png");
			ico_waiting[2] = loadImage("/im/waiting3.png");
			// ico_num holds digits 0 to 9 at their own index, then the colon image at 10 and the
			// slash image at 11.
			ico_num[0] = loadImage("/240/skin1/num_0.png");
			ico_num[1] = loadImage("/240/skin1/num_1.png");
			ico_num[2] = loadImage("/240/skin1/num_2.png");
			ico_num[3] = loadImage("/240/skin1/num_3.png");
			ico_num[4] = loadImage("/240/skin1/num_4.png");
			ico_num[5] = loadImage("/240/skin1/num_5.png");
			ico_num[6] = loadImage("/240/skin1/num_6.png");
			ico_num[7] = loadImage("/240/skin1/num_7.png");
			ico_num[8] = loadImage("/240/skin1/num_8.png");
			ico_num[9] = loadImage("/240/skin1/num_9.png");
			ico_num[10] = loadImage("/240/skin1/num_colon.png");
			ico_num[11] = loadImage("/240/skin1/num_slash.png");
			if (img_UserBackgroundPath.length() > 0)
				try {
					img_UserBackground = loadUserBackground(img_UserBackgroundPath);
				} catch (Exception exception) {
					System.out.println(exception.toString());
					exception.printStackTrace();
				}
		} catch (Exception exception) {
		} catch (Error exception) {
		}
		if (canvas != null)
			canvas.repaint();
	}

	/**
	 * Reads an image file by path from the local file system, decodes it and scales it to 240 by
	 * 320. Returns null if the file is missing, too large to buffer, or cannot be decoded.
	 */
	final Image loadUserBackground(String s) {
		try {
			FileConnection fileconnection = (FileConnection) Connector.open("file://localhost/" + s, Connector.READ);
			if (!fileconnection.exists())
				throw new IOException("File does not exists");
			InputStream inputstream = fileconnection.openInputStream();
			System.out.println(fileconnection.fileSize());
			byte abyte0[];
			try {
				abyte0 = new byte[(int) fileconnection.fileSize()];
			} catch (Exception exception2) {
				throw new IOException("Error in opening File (Item too large)");
			}
			new DataInputStream(inputstream).readFully(abyte0, 0, (int) fileconnection.fileSize());
			try {
				Image image = Image.createImage(abyte0, 0, (int) fileconnection.fileSize());
				inputstream.close();
				fileconnection.close();
				return scaleImage(image, 240, 320);
			} catch (Exception exception1) {
				System.out.println(exception1.toString());
				inputstream.close();
				fileconnection.close();
				return null;
			}
		} catch (Exception exception) {
			return null;
		}
	}

	public static String nullToEmpty(String s) {
		if (s == null)
			return "";
		else
			return s;
	}

	/**
	 * Rebuilds playlists from the file written by saveTrackLists, skipping indexes outside the
	 * library. It then resets the queue and restores the saved index when it lies within the
	 * queue. A missing file leaves playlists unchanged, but a read error returns before the queue
	 * reset.
	 */
	final void loadTrackLists() {
		InputStream inputstream = null;
		FileConnection fileconnection = null;
		try {
			fileconnection = (FileConnection) Connector.open(trackListsPath, Connector.READ);
			if (fileconnection.exists()) {
				inputstream = fileconnection.openInputStream();
				byte abyte0[] = new byte[2];
				while (inputstream.read(abyte0) > 0) {
					// Masking with 0xff keeps bytes above 127 from turning negative; e.g. 00 02
					// gives a name length of 2 and 01 2C gives index 300.
					int nameLength = (0xff & abyte0[0]) << 8 | 0xff & abyte0[1];
					byte abyte1[] = new byte[nameLength];
					inputstream.read(abyte1);
					Vector vector = new Vector(5);
					playlistPlayer.playlists.put(new String(abyte1, "UTF-16LE").trim(), vector);
					inputstream.read(abyte0);
					byte abyte2[] = new byte[2 * ((0xff & abyte0[0]) << 8 | 0xff & abyte0[1])];
					inputstream.read(abyte2);
					for (int j = 0; j < abyte2.length; j += 2) {
						System.out.println((new StringBuffer("-load rs --------- bb[0]: ")).append(abyte2[j]).append(" bb[1]: ").append(abyte2[j + 1]).toString());
						int index = (0xff & abyte2[j]) << 8 | 0xff & abyte2[j + 1];
						System.out.println((new StringBuffer("-load rs --------- tmpI: ")).append(index).toString());
						if (playlistPlayer.getLibrary() != null && index >= 0 && index < playlistPlayer.getLibrary().size())
							vector.addElement(playlistPlayer.getLibrary().elementAt(index));
					}

				}
			}
		} catch (Exception exception) {
			return;
		} finally {
			try {
				if (inputstream != null)
					inputstream.close();
				fileconnection.close();
			} catch (Exception exception1) { }
		}
		try {
			playlistPlayer.resetQueue();
		} catch (Exception exception2) { }
		try {
			int l1 = indexOfRecord("currPlayMusicIndex");
			// The record ID is the name's index plus one. An unknown name or a non-numeric value
			// ends here, leaving the index as already set.
			String s1 = new String(recordStore.getRecord(l1 + 1));
			System.out.println((new StringBuffer("rtnn: --- ")).append(s1).toString());
			int i2 = Integer.parseInt(s1);
			if (i2 < playlistPlayer.getCurrentQueue().size())
				playlistPlayer.currentIndex = i2;
			return;
		} catch (Exception exception3) {
			return;
		}
	}

}
