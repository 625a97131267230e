/*
 * Keeps a music library and a playback queue, and drives one MMAPI Player, reporting progress to
 * the host through dispatchEvent. The library is a Vector of MediaInfo tracks. It is found by
 * scanning fixed file roots and is stored in a tagged binary file at dbPath. Named playlists are
 * Vectors in a Hashtable, and the queue is the playlist that rebuildQueue or resetQueue fetch
 * under one fixed key. Playback position is tracked in software as positionSeconds plus wall-clock
 * time since startTimeMillis, and every start, stop and seek refreshes both. The library,
 * playlists and queue start null, so loadLibrary or updateLibrary must run before the queue and
 * library methods.
 */
package sun.media.mp3;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

import unnamed.ZMFMain;

public final class PlaylistPlayer implements PlayerListener 
{
	/**
	 * When false, reaching the end of the last track in linear or shuffle mode stops there instead
	 * of advancing.
	 */
	private boolean repeat;
	
	/**
	 * next and previous treat 1 as linear, 2 as random and 3 as shuffle; any other value,
	 * including the initial 0, makes them return false, and end of media does not advance.
	 */
	int playMode;
	/**
	 * The one player for the current track; playIndex closes and replaces it, and release sets it
	 * to null.
	 */
	public Player player;

	/**
	 * When true, no Player is ever created and the media root and dbPath point at a test location.
	 */
	public static boolean testMode = false;	
	/**
	 * Read only by the constructor, where it chooses dbPath and the second media root.
	 */
	public static boolean usePrivateDir = true;
	/**
	 * Index into queue, -1 until a track is selected.
	 */
	public int currentIndex;
	/**
	 * Seconds of playback counted up to startTimeMillis; getPosition adds the time elapsed since
	 * then only while the player is started.
	 */
	public int positionSeconds;
	public long startTimeMillis;
	/**
	 * Re-entry guard for fastForward and fastBackward, cleared when each one finishes.
	 */
	public boolean seeking = false;
	Random random;
	/**
	 * Charset for the strings and byte lengths that saveLibrary writes.
	 */
	public String writeEncoding;
	/**
	 * Charset loadLibrary uses to decode string fields.
	 */
	public String readEncoding;
	
	public boolean simplifiedChinese = false;
	/**
	 * Shared 4-byte buffer that intToBytes fills and returns; each call overwrites it, so its
	 * bytes must be written out before the next call.
	 */
	private byte[] intBuffer = new byte[4];
	public boolean useBig5 = false;

    /**
     * Once rebuildQueue or resetQueue has stored it under the fixed key, it is the same Vector
     * object as that playlists entry, so edits through either one show in both.
     */
    private Vector queue = null;
	/**
	 * Random permutation of queue indices that shuffle rebuilds; callers reshuffle after every
	 * change to the queue's size so each index stays covered.
	 */
	private int[] shuffleOrder;
    /**
     * Set when playback should continue; playIndex starts the new player only while it is true, so
     * next() keeps playing through a list.
     */
    private boolean wantPlaying;
    
	public Hashtable playlists;
	/**
	 * Lazily built groupings of the library; loadLibrary and updateLibrary reset them to null so
	 * they are rebuilt on next use.
	 */
	private Hashtable albumIndex, artistIndex, genreIndex;	
	/**
	 * scanFolder keeps this ordered by toString through insertSorted, while loadLibrary keeps the
	 * file order.
	 */
	private Vector library;
	/**
	 * When set, scanFolder appends every file with no duplicate check or size cap; updateLibrary
	 * clears it before scanning.
	 */
	boolean bulkImport;

	/**
	 * Static, so each construction overwrites it for all instances.
	 */
	static String dbPath = "";
	/**
	 * Matched against the lower-cased end of each file name in scanFolder.
	 */
	private Vector audioExtensions;
	/**
	 * Directory URLs that updateLibrary scans in order.
	 */
	private Vector mediaRoots;
	
	/**
	 * Level passed to VolumeControl.setLevel, which takes 0 to 100; 50 unless a stored value is
	 * found.
	 */
	public int volume;
	public ZMFMain host = null;

	/**
	 * Placeholder entry. createPlaylist puts it in new playlists, and saveLibrary adds it to the
	 * library and to empty playlists. The queue loses it after loading and rebuilding, and
	 * sortByName drops it.
	 */
	public MediaInfo placeholderTrack = null;

	/**
	 * Picks media roots and dbPath from testMode and usePrivateDir, registers the audio
	 * extensions, and restores the saved volume.
	 */
	public PlaylistPlayer(ZMFMain host)
	{
		this.placeholderTrack = new MediaInfo(":..:", useBig5, simplifiedChinese);
		
		this.host = host;
		mediaRoots = new Vector(2);
		
		if (!testMode)
		{
			mediaRoots.addElement("file:///E:/");
			if(usePrivateDir)
			{
				mediaRoots.addElement("file:///c:/Data/");
				// Uses the JSR-75 system property for the application's private directory as the
				// folder for the database file.
				dbPath = System.getProperty("fileconn.dir.private")+"lyricsplayer.db";
			}
			else
			{
				dbPath = "file:///e:/lyricsplayer.db";
				mediaRoots.addElement("file:///c:/predefgallery/predefmusic/");			
			}			
		}
		else
		{
			mediaRoots.addElement("file:///root3/");
			dbPath = "file:///root3/library.txt";
		}
		audioExtensions = new Vector(2);
		audioExtensions.addElement(".dcf");
		audioExtensions.addElement(".wma");
		audioExtensions.addElement(".mp3");
		audioExtensions.addElement(".aac");
		audioExtensions.addElement(".m4a");
		audioExtensions.addElement(".3g2");
		audioExtensions.addElement(".3gp");
		audioExtensions.addElement(".mp4");
		audioExtensions.addElement(".wav");
		library = null;
		bulkImport = false;
		albumIndex = null;
		artistIndex = null;
		genreIndex = null;
		playlists = null;
		playMode = 0;
		currentIndex = -1;

		player = null;
		queue = null;
		shuffleOrder = null;
		wantPlaying = false;
		positionSeconds = 0;
		startTimeMillis = 0;
		// Seeded from the current time, so the shuffle order and random picks differ between runs.
		random = new Random((new Date()).getTime());
		writeEncoding = "UTF-8";
		readEncoding = "UTF-8";
		repeat = false;

		this.volume = 50;
		RecordStore rs = null;
		try
		{
			// Record 1's first byte holds the volume; a missing store record or an empty array
			// throws, and the catch keeps the default 50.
			rs = RecordStore.openRecordStore("mV", true);
			byte[] brs = rs.getRecord(1);
			// The byte is signed, so stored values 0 to 127 come back unchanged.
			this.volume = brs[0];
			rs.closeRecordStore();
		}
		catch(Exception ex)
		{
			try
			{
				// Closes the store if opening succeeded before the failure, so it is not left
				// open.
				if (rs != null) rs.closeRecordStore();
			}
			catch(Exception ex2)
			{}
		}
		
		return;
	}

	/**
	 * Fills shuffleOrder with 0..size-1 and then, size times, swaps a random slot with the last
	 * slot. Example with size 3: start [0,1,2]; pos 0 gives [2,1,0]; pos 1 gives [2,0,1]; pos 2
	 * swaps the last slot with itself.
	 */
	public final void shuffle()
	{
		if (queue == null)
		{
			// A null queue leaves an empty order, so shuffleOffset then returns -1 for every
			// index.
			shuffleOrder = new int[0];
			return;
		}
		else
		shuffleOrder = new int[queue.size()];

		for (int i = 0; i < shuffleOrder.length; i++)
		{
			shuffleOrder[i] = i;
		}
		for (int i = 0; i < shuffleOrder.length; i++)
		{
			int pos = random.nextInt(shuffleOrder.length);
			int tmp = shuffleOrder[pos];
			shuffleOrder[pos] = shuffleOrder[shuffleOrder.length-1];
			shuffleOrder[shuffleOrder.length-1] = tmp;
		}

	}

	/**
	 * Finds the slot that holds index in shuffleOrder, moves offset slots with wraparound and
	 * returns the queue index stored there. It returns -1 when index is out of range or not found.
	 * Example: order [2,0,1], index 0 sits at slot 1; offset -1 gives slot 0 and returns 2; index
	 * 1 at slot 2 with offset +1 gives 3 % 3 = 0 and returns 2.
	 */
	private int shuffleOffset(int index, int offset)
	{
		int newIndex = -1;
		if ((index >= 0) && (index < shuffleOrder.length))
		{
			for (int i = 0; i < shuffleOrder.length; i++)
			{
				if (shuffleOrder[i] == index)
				{
					newIndex = i;
					break;
				}
			}
			if (newIndex != -1)
			{
				int add = newIndex + offset;
				// Java's % keeps the sign of the dividend, so negative sums are raised by whole
				// lengths first to get a valid slot.
				while (add < 0)
				{
					add += shuffleOrder.length;
				}
				newIndex = add % shuffleOrder.length;
				return shuffleOrder[newIndex];
			}
		}
		return -1;
	}
	

	/**
	 * Appends to the live queue and reshuffles so shuffleOrder covers the new index; queue must
	 * already exist.
	 */
	public final boolean addTrack(MediaInfo item)
	{
		queue.addElement(item);
		shuffle();
		return true;
	}

	public final Vector getCurrentQueue()
	{
		return queue;
	}

	public final void setPlayMode(int mode)
	{
		playMode = mode;
	}

	public final void setRepeat(boolean b)
	{
		repeat = b;
	}
	
	public final MediaInfo getCurrentTrack()
	{
		// Selecting the first track here changes currentIndex as a side effect of a getter.
		if((currentIndex<0)&&(queue.size()>0))
			currentIndex	= 0;
			if ((currentIndex < 0) || (currentIndex >= queue.size()))
			{
				return null;
			}
		else
		return (MediaInfo)queue.elementAt(currentIndex);
	}

	/**
	 * Stops, deallocates and closes the player, and clears wantPlaying so a later playIndex does
	 * not start playback on its own.
	 */
	public final void release()
	{
		if(!testMode && player != null)
		{
			try
			{
				player.stop();
				//Song Play end, Release occupied resources
				player.deallocate();
				
				//Remove this player listener
				player.removePlayerListener(this);
				
				//Player closed
				player.close();
				player = null;
				wantPlaying = false;
			}
			catch (Exception ex)
			{}		
			// Repeated outside the try so wantPlaying is cleared even when one of the player calls
			// throws.
			wantPlaying = false;
		}
	}
	
	/**
	 * Returns false for an index outside the queue or when creating or preparing the new player
	 * throws. Otherwise it selects the track, tells the host, closes the old player and prepares a
	 * new one, which it starts only if wantPlaying is set.
	 */
	public final boolean playIndex(int index)
	{
		if ((index < 0) || (index >= queue.size()))
			return false;
		// When the track changes, the lyrics, cover, comment and year of every library entry are
		// dropped before gc to free memory; they are left alone when the same index is replayed.
		if(currentIndex != index)
		{
			Vector lib = getLibrary();
			for(int i=0; i<lib.size(); i++)
			{
				MediaInfo mi = (MediaInfo)lib.elementAt(i);

				mi.setLyrics(null);
				mi.setCoverData(null);
				mi.markUnparsed(null);
				mi.setYear(null);
				mi.cover = null;
			}
			System.gc();			
		}
		currentIndex = index;
		MediaInfo item = (MediaInfo)queue.elementAt(currentIndex);
		try
		{
			// The host hears about the new track before the player is rebuilt.
			host.dispatchEvent("NewMp3Info", null);
			if(!testMode)
			if (player != null)
			{
				try
				{
					player.stop();
					//Song Play end, Release occupied resources
					player.deallocate();
					
					//Remove this player listener
					player.removePlayerListener(this);
					
					//Player closed
					player.close();
				}
				catch (Exception ex)
				{
				}
			}
			if(!testMode)
			{
				player = Manager.createPlayer(item.getPath());
				try
				{
					// MMAPI getControl throws on an unrealized player, so this first attempt is
					// caught. The level is set again after realize, prefetch and start, and each
					// failure is ignored.
					VolumeControl volumeControl=(VolumeControl)this.player.getControl("VolumeControl");
					volumeControl.setLevel(this.volume);
				}catch(Exception ex3){}

				player.addPlayerListener(this);
				player.realize();
				
				try
				{
					VolumeControl volumeControl=(VolumeControl)this.player.getControl("VolumeControl");
					volumeControl.setLevel(this.volume);
				}catch(Exception ex3){}

				player.prefetch();
				
				try
				{
					VolumeControl volumeControl=(VolumeControl)this.player.getControl("VolumeControl");
					volumeControl.setLevel(this.volume);
				}catch(Exception ex3){}

				// A new track always counts from zero seconds.
				positionSeconds = 0;
				markStartTime();
				if (wantPlaying)
				{
					try
					{
						VolumeControl volumeControl=(VolumeControl)this.player.getControl("VolumeControl");
						volumeControl.setLevel(this.volume);
					}catch(Exception ex3){}

					player.start();
					
					try
					{
						VolumeControl volumeControl=(VolumeControl)this.player.getControl("VolumeControl");
						volumeControl.setLevel(this.volume);
					}catch(Exception ex3){}

				}				

				try
				{
					VolumeControl volumeControl=(VolumeControl)this.player.getControl("VolumeControl");
					volumeControl.setLevel(this.volume);
				}catch(Exception ex3){}
			}
		} 
		catch (Exception ex2)
		{
			ex2.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * Plays the first queue entry that equals item, and returns false when none matches.
	 */
	public final boolean playTrack(MediaInfo item)
	{
		MediaInfo tmp = null;
		for (int i = 0; i < queue.size(); i++)
		{
			tmp = (MediaInfo)queue.elementAt(i);
			if (tmp.equals(item))
			{
				return playIndex(i);
			}
		}
		return false;
		
	}

	/**
	 * Linear search using equals; -1 when absent.
	 */
	public final int libraryIndexOf(MediaInfo item)
	{
		MediaInfo tmp = null;
		for (int i = 0; i < library.size(); i++)
		{
			tmp = (MediaInfo) (library.elementAt(i));
			if (tmp.equals(item))
			{
				return i;
			}
		}
		
		return -1;
	}

	/**
	 * More than 8 seconds into a track restarts it; otherwise it moves back according to playMode.
	 * Example: at 10 s, 10,000,000 - 8,000,000 > 0, so the track restarts; at exactly 8 s the
	 * difference is 0, so the previous track plays.
	 */
	public final boolean previous()
	{
		int size = queue.size();
		try
		{
			if (player != null)
			{
				long curr = getPosition() * 1000000L;
				long total = player.getDuration();
				// more than 8 seconds in: restart the current track
				if ((curr - (8 * 1000000)) > 0)
				{
					// pause keeps wantPlaying, so resume restarts the player after the seek.
					pause();
					player.setMediaTime(0);
					positionSeconds = 0;
					markStartTime();
					resume();
					return true;
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		if (playMode == 1) // linear
		{
			// Index 0 wraps to the last queue entry.
			int index = ((currentIndex - 1) < 0) ? (size - 1) : (currentIndex - 1);
			if (playIndex(index))
			{
				return true;
			}
			return false;
		}
		else if (playMode == 2) // random
		{
			// May pick the current index again.
			int index = random.nextInt(size);
			if (playIndex(index))
			{
				return true;
			}
			return false;
		}
		else if (playMode == 3) // shuffle
		{
			// Steps one slot back in shuffleOrder; a -1 from shuffleOffset makes playIndex return
			// false.
			if (playIndex(shuffleOffset(currentIndex, -1)))
			{
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Moves forward by playMode and returns whether a track was started. An empty queue throws in
	 * % or nextInt(0), and the catch turns that into false.
	 */
	public final boolean next()
	{
		try
		{
			int size = queue.size();
			if (playMode == 1) // linear
			{
				// Wraps from the last index back to 0.
				if (playIndex((currentIndex + 1) % size))
				{
					return true;
				}
				return false;
			}
			else if (playMode == 2) // random
			{
				//Play a random track
	            int index = random.nextInt(size);
	            if (playIndex(index))
	            {
	               return true;
	            }     
	            return false;
			}
			else if (playMode == 3) // shuffle
			{
				if (!playIndex(shuffleOffset(currentIndex, 1)))
				{
					return false;
				}
				return true;
			}
			else
				return false;
		}
		catch(Exception ex)
		{
			return false;
		}
	}

	private boolean playCurrent()
	{
		return playIndex(currentIndex);
	}
	
	/**
	 * Returns 1 when playback starts, -1 when it pauses and 0 on failure. With no player it
	 * rebuilds one for the current index. A STARTED player is stopped with its position saved. A
	 * PREFETCHED player seeks to the saved seconds and starts. Any other state rebuilds the
	 * player.
	 */
	public final int togglePlayback()
	{
		try
		{
				if (player == null)
				{
						wantPlaying = true;
						if (playCurrent())
						{
							return 1;
						}
						return 0;
				}
				try
				{
					if (player.getState() == Player.STARTED)
					{
						positionSeconds = getPosition();
						// Marking before stop means the STOPPED event adds almost no time to the
						// position just saved.
						markStartTime();
						player.stop();			
						wantPlaying = false;
						return -1;
					}
					else if (player.getState() == Player.PREFETCHED)
					{
						// stop() leaves an MMAPI player PREFETCHED, so this branch is the resume
						// after a pause; the seconds are converted to microseconds.
						player.setMediaTime(positionSeconds * 1000000L);
						player.start();
						try
						{
							VolumeControl volumeControl=(VolumeControl)this.player.getControl("VolumeControl");
							volumeControl.setLevel(this.volume);
						}catch(Exception ex3){}
						
						markStartTime();
						wantPlaying = true;
						return 1;
					}
					else
					{
						wantPlaying = true;
						if (!playCurrent())
						{
							return 0;
						}
						return 1;
					}
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
					return 0;
				}
			}
			catch (Exception ex)
			{
					ex.printStackTrace();
					return 0;
			}
	}

	/**
	 * Does nothing unless wantPlaying is set; otherwise starts the existing player and begins
	 * timing from now.
	 */
	public final void resume()
	{
		if (!wantPlaying)
		{
			return;
		}
		try
		{
				player.start();
				try
				{
					VolumeControl volumeControl=(VolumeControl)this.player.getControl("VolumeControl");
					volumeControl.setLevel(this.volume);
				}catch(Exception ex3){}
				
				markStartTime();
				
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return;
	}


	/**
	 * Freezes the computed position and re-marks the start time before stopping, so the STOPPED
	 * handler does not count the same seconds twice.
	 */
	public final void pause()
	{
		try
		{
				positionSeconds = getPosition();
				markStartTime();
				player.stop();
				
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Jumps 8 seconds ahead only if the target is still before the duration. Example: at 100 s of
	 * 105 s, 108,000,000 is not below 105,000,000, so nothing happens. When MMAPI reports
	 * TIME_UNKNOWN (-1), the test also fails.
	 */
	public final void fastForward()
	{
		if(seeking) return;
		seeking = true;
		try
		{
			long currentLong = getPosition() * 1000000L;
				
			if ((currentLong + 8 * 1000000) < player.getDuration())
			{
					player.setMediaTime(currentLong + 8 * 1000000);
					positionSeconds = (int)((currentLong + 8 * 1000000) / 1000000);
					markStartTime();
					host.dispatchEvent("playerUpdate", "fastforward");
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		seeking = false;
	}

	/**
	 * Jumps back 8 seconds, or to 0 when fewer than 8 have played. Example: at 5 s the target is
	 * negative, so it goes to 0; at 12 s it goes to 4 s.
	 */
	public final void fastBackward()
	{
		if(seeking) return;
		seeking = true;
		try
		{
			long currentLong = getPosition() * 1000000L;
				
			if ((currentLong - 8 * 1000000) < 0)
			{
					positionSeconds = 0;
					player.setMediaTime(0);
					
					startTimeMillis = System.currentTimeMillis();
				markStartTime();
				host.dispatchEvent("playerUpdate", "fastbackward");
			}
			else
			{
					player.setMediaTime(currentLong - (8 * 1000000));
					positionSeconds = (int)((currentLong - (8 * 1000000)) / 1000000);
					
					startTimeMillis = System.currentTimeMillis();
				host.dispatchEvent("playerUpdate", "fastbackward");
			}
			markStartTime();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		seeking = false;
	}

	// Forwards player events to the host and moves on to the next track at the end of media
	public final void playerUpdate(Player player, String event, Object eventData)
	{
		try
		{
			// Every event goes to the host first, before any handling here.
			host.dispatchEvent("playerUpdate", event);

			// Compared with == against the PlayerListener constants, so only those String
			// instances match.
			if (event == PlayerListener.DEVICE_UNAVAILABLE)
			{
					// Stop the player 
				release();
			}
			else if (event == PlayerListener.ERROR)
			{
				// After a player error the position counts from zero.
				positionSeconds = 0;
				markStartTime();
			}
			else if(event == PlayerListener.STOPPED)
			{
				// Adds the whole seconds that passed since the last mark; pause has already
				// marked, so after a pause this adds almost nothing.
				positionSeconds += (int)((System.currentTimeMillis() - startTimeMillis) / 1000);
				markStartTime();
			}
			else if ((event == PlayerListener.END_OF_MEDIA) && (playMode != 0))
			{
			 	// Linear mode without repeat stops after the last queue index.
			 	if ((!repeat)&&(playMode == 1) && (currentIndex == queue.size() - 1))
				{
					return;
				}
				
				// Shuffle mode without repeat stops when the current track holds the last slot of
				// shuffleOrder.
				if ((!repeat)&&(playMode == 3) && (currentIndex == shuffleOrder[queue.size() - 1]))
				{
					return;
				}
				// END_OF_MEDIA is sent to the host a second time only when the next track has
				// started.
				if (next())
				{
					host.dispatchEvent(event, eventData);
				}
				
			}
		}
		catch (Exception ex)
		{
		}
	}

	public final Vector getLibrary()
	{
		return library;
	}

	/**
	 * Returns null for an unknown name.
	 */
	public final Vector getNamedPlaylist(String playlist)
	{
		return (Vector)playlists.get(playlist);

	}

	/**
	 * Groups library tracks by album into Vectors, building the map only on the first call after
	 * loadLibrary or updateLibrary resets it. Tracks with a null album share one bucket keyed by
	 * the empty string.
	 */
	public final Hashtable indexByAlbum()
	{
		if (albumIndex != null)
		{
			return albumIndex;
		}
		albumIndex = new Hashtable(5);
		MediaInfo track = null;
		for (int i = 0; i < library.size(); i++)
		{
			track = (MediaInfo)(library.elementAt(i));
			if (track.getAlbum() != null)
			{
				if (albumIndex.containsKey(track.getAlbum()))
				{
					((Vector)(albumIndex.get(track.getAlbum()))).addElement(track);
				}
				else
				{
					albumIndex.put(track.getAlbum(), new Vector(5));
					((Vector)(albumIndex.get(track.getAlbum()))).addElement(track);
				}
			}
			else
			{
				if (albumIndex.containsKey(""))
				{
					((Vector)(albumIndex.get(""))).addElement(track);
				}
				else
				{
					albumIndex.put("", new Vector(5));
					((Vector)(albumIndex.get(""))).addElement(track);
				}
			}
		}
		return albumIndex;
	}

	/**
	 * Same grouping as indexByAlbum, keyed by genre, with null genres in the empty-string bucket.
	 */
	public final Hashtable indexByGenre()
	{
		if (genreIndex != null)
		{
			return genreIndex;
		}
		genreIndex = new Hashtable(5);
		MediaInfo track = null;
		for (int i = 0; i < library.size(); i++)
		{
			track = (MediaInfo)(library.elementAt(i));
			if (track.getGenre() != null)
			{
				if (genreIndex.containsKey(track.getGenre()))
				{
					((Vector)(genreIndex.get(track.getGenre()))).addElement(track);
				}
				else
				{
					genreIndex.put(track.getGenre(), new Vector(5));
					((Vector)(genreIndex.get(track.getGenre()))).addElement(track);
				}
			}
			else
			{
				if (genreIndex.containsKey(""))
				{
					((Vector)(genreIndex.get(""))).addElement(track);
				}
				else
				{
					genreIndex.put("", new Vector(5));
					((Vector)(genreIndex.get(""))).addElement(track);
				}
			}
		}
		return genreIndex;
	}

	/**
	 * Same grouping as indexByAlbum, keyed by artist, with null artists in the empty-string
	 * bucket.
	 */
	public final Hashtable indexByArtist()
	{
		if (artistIndex != null)
		{
			return artistIndex;
		}
		artistIndex = new Hashtable(5);
		MediaInfo track = null;
		for (int i = 0; i < library.size(); i++)
		{
			track = (MediaInfo)(library.elementAt(i));
			if (track.getArtist() != null)
			{
				if (artistIndex.containsKey(track.getArtist()))
				{
					((Vector)(artistIndex.get(track.getArtist()))).addElement(track);
				}
				else
				{
					artistIndex.put(track.getArtist(), new Vector(5));
					((Vector)(artistIndex.get(track.getArtist()))).addElement(track);
				}
			}
			else
			{
				if (artistIndex.containsKey(""))
				{
					((Vector)(artistIndex.get(""))).addElement(track);
				}
				else
				{
					artistIndex.put("", new Vector(5));
					((Vector)(artistIndex.get(""))).addElement(track);
				}
			}
		}
		return artistIndex;
	}

	/**
	 * Keeps reading until the buffer is full; a read that returns 0 or -1 throws, and that
	 * exception is how loadLibrary leaves its loop at end of file.
	 */
	private static void readFully(InputStream in, byte b[]) throws IOException 
	{ 
		long n=0; 
		long count; 
		count = in.read(b, (int)n, (int)(b.length - n)); 
		if (count <= 0) 
			throw new IOException("eof when skipbytes"); 
		n += count; 

		while (n < b.length) 
		{ 
			count = in.read(b, (int)n, (int)(b.length - n)); 
			if (count <= 0) 
				throw new IOException("eof when skipbytes"); 
				n += count; 
			} 

	}	
	
	/**
	 * Adds only tracks already in the library, creates the named list if needed and rejects
	 * duplicates. A second add of the same track returns false, and a track not in the library
	 * returns false.
	 */
	public final boolean addToPlaylist(MediaInfo mi, String name)
	{
				
		if (library.contains(mi))
		{
			
			if (playlists.get(name) == null)
			{
							
			   playlists.put(name, new Vector(5));
			   
			}
			if (!((Vector)(playlists.get(name))).contains(mi))
			{
				
			   ((Vector)(playlists.get(name))).addElement(mi);
			   shuffle();
			   return true;
			}
		}
		return false;
	}

	public final void removePlaylist(String playlist)
	{
		playlists.remove(playlist);
	}

	public final void clearPlaylist(String playlist)
	{
		clearPlaylistEntries(playlist, false);
		
	}

	/**
	 * Empties the named list unless it is the queue's key while a track is playing and updateNP is
	 * false. In that case every entry but the playing one is removed, and it ends at index 0.
	 */
	public final void clearPlaylistEntries(String playlist, boolean updateNP)
	{
		if ((updateNP) || (!(playlist.compareTo("^%&*(*&*&#@$#%$^()$") == 0)) || (isPlaying() != true))
		{
			((Vector)playlists.get(playlist)).removeAllElements();
		}
		else
		{
			// keep only the track that is playing right now
			for (int i = queue.size() - 1; i >= 0; i--)
			{
				if (i == currentIndex)
				{
					continue;
				}
				queue.removeElementAt(i);
			}
			currentIndex = 0;
		}
		// Clearing the queue's key reshuffles so shuffleOrder matches the new size.
		if ("^%&*(*&*&#@$#%$^()$".compareTo(playlist) == 0)
			shuffle();
	}

	/**
	 * A new list starts with only placeholderTrack.
	 */
	public final void createPlaylist(String name)
	{
		Vector v = new Vector(1);
		v.addElement(placeholderTrack);
		playlists.put(name, v);		
	}

	/**
	 * Removes the first entry equal to mi from the named list; both the track and the list must
	 * exist. The track playing from the queue is kept, yet true is returned.
	 */
	public final boolean removeFromPlaylist(MediaInfo mi, String playlistName)
	{
		if (library.contains(mi))
		{
			MediaInfo tmpTrack = null;
			Vector playlist = ((Vector)(playlists.get(playlistName)));
			if (playlist == null)
			{
				return false;
			}
			for (int i = 0; i < playlist.size(); i++)
			{
				tmpTrack = (MediaInfo)playlist.elementAt(i);
				if (tmpTrack.equals(mi))
				{
					if ((playlistName.compareTo("^%&*(*&*&#@$#%$^()$") == 0) && (isPlaying() == true) && (i == currentIndex))
					{
						return true;
					}
					playlist.removeElementAt(i);
					// When an earlier queue entry goes, currentIndex drops by one so it still
					// points at the same track.
					if ((playlist == queue) && (i < currentIndex))
						currentIndex--;
					shuffle();
					return true;
				}
			}
		}
		if ("^%&*(*&*&#@$#%$^()$".compareTo(playlistName) == 0)
			shuffle();
		return false;
	}

	/**
	 * Drops placeholderTrack, then bubble-sorts ascending by toString; pass k carries the largest
	 * remaining entry to position length-1-k.
	 */
	private void sortByName(Vector keys)
	{
		keys.removeElement(placeholderTrack);
		int length = keys.size();
		Object toSwap = null;
		for (int k = 0; k < length - 1; k++)
		{
			for (int i = 0; i < length - 1 - k; i++)
			{
				String a = keys.elementAt(i + 1).toString();
				String b = keys.elementAt(i).toString();
				if (a.compareTo(b) < 0)
				{
					toSwap = keys.elementAt(i);
					keys.setElementAt(keys.elementAt(i + 1), i);
					keys.setElementAt(toSwap, i + 1);
				}
			}
		}		
	}

	/**
	 * Copies the table's keys into a Vector and sorts them by their string form.
	 */
	public final Vector sortedKeys(Hashtable table)
	{
		
		Vector orderedKeys = new Vector(5);
		Enumeration keys = table.keys();
		while (keys.hasMoreElements())
		{
			orderedKeys.addElement(keys.nextElement());
		}
		sortByName(orderedKeys);
		return orderedKeys;
	}

	/**
	 * Inserts before the first entry whose toString sorts after the item, so equal names go after
	 * existing ones. Example: ["a","c"] plus "b" puts it at index 1. The library is refused past
	 * 1000 entries, and that false ends the scan.
	 */
	private boolean insertSorted(MediaInfo item)
	{
		if(library.size()>1000) return false;
		boolean found = false;
		for (int i = 0; i < library.size(); i++)
		{
			String a = ((MediaInfo)(library.elementAt(i))).toString();
			String b = item.toString();
			if (a.compareTo(b) > 0)
			{
				found = true;
				library.insertElementAt(item, i);
				break;
			}
		}
		if (!found)
		{
			library.addElement(item);
		}
		return true;
	}

	/**
	 * Reads dbPath as 10-byte tags. _STARTTAG_ begins a new track, and each other tag is followed
	 * by a 4-byte big-endian length and that many data bytes. A missing file returns true with an
	 * empty library, and failure to open returns false. Reading ends at __ENDTAG__ or when
	 * readFully throws at end of file. After the file is opened, that exception is absorbed and
	 * the method returns true.
	 */
	public final boolean loadLibrary() throws Exception
	{
		FileConnection fconn = null;
		InputStream is = null;
		boolean success = false;	
		try
		{
			library = new Vector(96);
			playlists = new Hashtable(5);
			// The library is still empty here, so this creates an empty queue, which is refilled
			// after reading.
			if((queue == null)||(queue.size()== 0))	rebuildQueue();
	
			try
			{
				fconn = (FileConnection)Connector.open(
								dbPath, Connector.READ);
				albumIndex = null;
				artistIndex = null;
				genreIndex = null;
				if (!fconn.exists())
				{ 
					fconn.close();
					return true;               
				}
			}	
			catch (Exception ex2)
			{
				return false;
			}
			is = fconn.openInputStream();
			String tag;
			byte[] tagName = new byte[10];
			byte[] length = new byte[4];
			byte[] data = null;
			String strData = null;
			int len = 0;
			success = true;
						
			library = new Vector(96);
			playlists = new Hashtable(5);
			
			// Fields that come before any start tag land on this throwaway track.
			MediaInfo tmpTrack = new MediaInfo("dummy", useBig5, simplifiedChinese);

			for (;;)
			{
				readFully(is, tagName);
				// Tags are decoded with the platform default charset; only the string fields use
				// readEncoding.
				tag = new String(tagName);
				if (tag.equals("_STARTTAG_"))
				{
					
					tmpTrack = new MediaInfo(useBig5, simplifiedChinese);
					library.addElement(tmpTrack);
					
					continue;	
				}
				
				else if (tag.equals("__ENDTAG__"))
				{
					
					break;
				}
				
				readFully(is, length);
				len = (int)bytesToLong(length);
				
				// The stored length includes 4 trailing bytes, which are read separately below.
				if (tag.equals("CUSTOMLIST"))
				len = len - 4;
				
				// Zero-length fields carry no data bytes and leave the track unchanged.
				if(len == 0) continue;
				
				data = new byte[len];
				readFully(is, data);
				if (tag.equals("_SFILEPATH"))
				{
					
					strData = new String(data, readEncoding);
					tmpTrack.setPath(strData);
				}
				else if (tag.equals("_STITLE___"))
				{
					
					strData = new String(data, readEncoding);
					tmpTrack.setName(strData);
				}
				else if (tag.equals("_SARTIST__"))
				{
					
					strData = new String(data, readEncoding);
					tmpTrack.setArtist(strData);
				}
				else if (tag.equals("_SALBUM___"))
				{
					
					strData = new String(data, readEncoding);
					tmpTrack.setAlbum(strData);
				}
				else if (tag.equals("_SYEAR____"))
				{
					
					strData = new String(data, readEncoding);
					tmpTrack.setYear(strData);
				}
				else if (tag.equals("_SCOMMENT_"))
				{
					
					strData = new String(data, readEncoding);
					tmpTrack.markUnparsed(strData);
				}
				else if (tag.equals("_SCOVERIMG"))
				{
					
					// Cover image bytes are kept raw, without decoding.
					tmpTrack.setCoverData(data);
				}
				else if (tag.equals("_SLYRICS__"))
				{
					
					strData = new String(data, readEncoding);
					tmpTrack.setLyrics(strData);
				}
				else if (tag.equals("_SGENRE___"))
				{
					
					strData = new String(data, readEncoding);
					tmpTrack.setGenre(strData);
				}
				else if (tag.equals("_SENCODING"))
				{
					
					strData = new String(data, readEncoding);
					tmpTrack.encoding = strData;
				}
				else if (tag.equals("CUSTOMLIST"))
				{
					// skip the trailing 4 bytes of the entry
					readFully(is, length);
				}
				else if (tag.equals("_SCURRLIST"))
				{
					// the saved current list is not restored
				}
				
			}
		}
		catch (Exception ex)
		{
			if (is != null)
				is.close();
			if (fconn != null)
				fconn.close();
			// success is set only after the file is opened, so only earlier failures become a load
			// error.
			if (!success)
			{
				throw new Exception("load library error");              
			}
			if((queue == null)||(queue.size()== 0))	rebuildQueue();
		}
		fconn.close();
		if (queue != null) queue.removeElement(placeholderTrack);
		// Now that tracks are loaded, an empty queue is refilled from the library.
		if ((queue == null)||(queue.size()== 0))	rebuildQueue();
		return true;		
	}

	/**
	 * Adds every library track to the playlist under the queue's key and uses that list as the
	 * queue. With an empty library the key has no entry, so the queue becomes a new Vector that is
	 * not stored in playlists.
	 */
	private void rebuildQueue()
	{	
		for (int i = 0; i < library.size(); i++)
		{
			addToPlaylist(((MediaInfo) (library.elementAt(i))),"^%&*(*&*&#@$#%$^()$");
		}
		queue = getNamedPlaylist("^%&*(*&*&#@$#%$^()$");
		if(queue==null)
			queue = new Vector();
		else
			currentIndex = 0;
		
		queue.removeElement(placeholderTrack);
		shuffle();
	}

	/**
	 * Takes the list stored under the queue's key and refills it from the library only if it is
	 * missing or empty. If the library is also empty, it stores a new Vector under the key, so the
	 * queue and that entry are the same object.
	 */
	public final void resetQueue()
	{

		queue = 	getNamedPlaylist("^%&*(*&*&#@$#%$^()$");
		
		if(queue!=null) queue.removeElement(placeholderTrack);
		if((queue==null)||(queue.size()==0))
		{
			for (int i = 0; i < library.size(); i++)
			{
				addToPlaylist(((MediaInfo) (library.elementAt(i))),"^%&*(*&*&#@$#%$^()$");
			}
			queue = getNamedPlaylist("^%&*(*&*&#@$#%$^()$");
		}
		if(queue==null)
		{
			queue = new Vector();	
			playlists.put("^%&*(*&*&#@$#%$^()$", queue);	
		}
		else
			currentIndex = 0;
		
		queue.removeElement(placeholderTrack);
		shuffle();
	}

	/**
	 * Resets the groupings, loads the library if needed and scans the roots in order until one
	 * returns false. It then drops tracks whose files are gone, prunes playlists and saves. The
	 * save happens before the IOException("MAX") that reports a capped scan, so partial results
	 * persist.
	 */
	public final void updateLibrary() throws Exception
	{
		System.out.println("updateLibrary");
		albumIndex = null;
		artistIndex = null;
		genreIndex = null;   

		if (library == null)
		{
			loadLibrary();
		}
       	bulkImport = false;
		boolean success = true;   
		for (int i = 0; i < mediaRoots.size(); i++)
		{
			
			if(success == false)
				break;
			success = scanFolder((String)(mediaRoots.elementAt(i)));
			
		}		
		MediaInfo track = null;
		FileConnection checkPath = null;
		for (int i = 0; i < library.size(); i++)
		{
			track = (MediaInfo)(library.elementAt(i));
			try
			{
				System.out.println("getMp3FilePath " + track.getPath());
				checkPath = (FileConnection)Connector.open(track.getPath(), Connector.READ);
				if (!(checkPath.exists()))
				{
					System.out.println("updateLibrary removing " + track.getPath());
					library.removeElementAt(i);
					// Steps back so the entry that moved into slot i is checked next.
					i = i -1;
				}
				else
				{
					System.out.println("updateLibrary path " + track.getPath() + " exists" );				
				}
				checkPath.close();
			}
			catch(Exception e)
			{
				
					
					// A track whose path check throws stays in the library.
					if(checkPath!=null) checkPath.close();   
					e.printStackTrace();
				
				
			}
		}
		pruneFavorites();
		saveLibrary();
		if(queue!=null) queue.removeElement(placeholderTrack);
		if((queue== null)||(queue.size()== 0))	rebuildQueue();
				
		if (success == false)
		{
			throw new IOException("MAX");
		}
	}

	/**
	 * Removes from every playlist each track no longer in the library, stepping j back after each
	 * removal.
	 */
	private void pruneFavorites()
	{
		System.out.println("updateFavorite");
		Vector playlist = null;
		MediaInfo track;
		Enumeration keys = playlists.keys();
		while (keys.hasMoreElements())
		{
			playlist = (Vector)(playlists.get(keys.nextElement()));
			for (int j = 0; j < playlist.size(); j++)
			{
				track = (MediaInfo)(playlist.elementAt(j));
				if (!library.contains(track))
				{
					System.out.println("updateFavorite removing " + track.getPath());
					playlist.removeElementAt(j);
					j = j-1;
				}
				else
				{
					System.out.println("updateFavorite path " + track.getPath() + " exists" );				
				}
			}
		}
	}

	/**
	 * Writes each library track as a start tag, then a tag, length and data for each non-empty
	 * path, title, artist, album, genre and encoding. A _SCURRLIST entry follows with the queue's
	 * playlist key. Year, comment, cover and lyrics are not written.
	 */
	private void saveLibrary() throws Exception
	{
		if(!library.contains(placeholderTrack))
			library.addElement(placeholderTrack);
		FileConnection file = null;
		OutputStream os = null;
		try
		{
					
				Enumeration keys = playlists.keys();
				String key = null;
				Vector playlist = null;
				while (keys.hasMoreElements()) 
				{
					key = (String)keys.nextElement();
					playlist = (Vector)(playlists.get(key));					
					if((playlist.size()==0))
						playlist.addElement(placeholderTrack);
				}
				file = (FileConnection)Connector.open(dbPath, Connector.READ_WRITE);
				System.out.println(dbPath);
				if (!file.exists()) file.create();
				
				// Truncating first keeps bytes from a longer earlier file from trailing the new
				// data.
				file.truncate(0);
				os = file.openOutputStream();
				MediaInfo tmpTrack = null;
				System.out.println(dbPath);
				
				String strSTARTTAG = "_STARTTAG_";
				String strFILEPATH = "_SFILEPATH";
				String strTITLE = "_STITLE___";
				String strARTIST = "_SARTIST__";
				String strALBUM = "_SALBUM___";
				String strGENRE = "_SGENRE___";
				String strENCODING = "_SENCODING";
				String strCRUNTLIST = "_SCURRLIST";
				

				for (int i = 0; i < library.size(); i++)
				{
					tmpTrack = (MediaInfo)(library.elementAt(i));
					// An exception or error while writing one track is ignored, and the loop goes
					// on with the next track.
					try{
					os.write(strSTARTTAG.getBytes());
					os.flush();
					if ((tmpTrack.getPath() != null) && !tmpTrack.getPath().equals(""))
					{
						os.write(strFILEPATH.getBytes());
						os.flush();
						// The length is the byte count in writeEncoding, since the loader reads
						// exactly that many bytes.
						os.write(intToBytes((tmpTrack.getPath().getBytes(writeEncoding)).length));
						os.flush();
						os.write(tmpTrack.getPath().getBytes(writeEncoding));
						os.flush();
					}
					if ((tmpTrack.getName() != null) && !tmpTrack.getName().equals(""))
					{
						os.write(strTITLE.getBytes());
						os.flush();
						os.write(intToBytes((tmpTrack.getName().getBytes(writeEncoding)).length));
						os.flush();
						os.write(tmpTrack.getName().getBytes(writeEncoding));
						os.flush();
					}
					if ((tmpTrack.getArtist() != null) && !tmpTrack.getArtist().equals(""))
					{
						os.write(strARTIST.getBytes());
						os.flush();
						os.write(intToBytes((tmpTrack.getArtist().getBytes(writeEncoding)).length));
						os.flush();
						os.write(tmpTrack.getArtist().getBytes(writeEncoding));
						os.flush();
					}
					if ((tmpTrack.getAlbum() != null) && !tmpTrack.getAlbum().equals(""))
					{
						os.write(strALBUM.getBytes());
						os.flush();
						os.write(intToBytes((tmpTrack.getAlbum().getBytes(writeEncoding)).length));
						os.flush();
						os.write(tmpTrack.getAlbum().getBytes(writeEncoding));
						os.flush();
					}
					if ((tmpTrack.getGenre()!= null) && !tmpTrack.getGenre().equals(""))
					{
						os.write(strGENRE.getBytes());
						os.flush();
						os.write(intToBytes((tmpTrack.getGenre().getBytes(writeEncoding)).length));
						os.flush();
						os.write(tmpTrack.getGenre().getBytes(writeEncoding));
						os.flush();
					}
					if ((tmpTrack.encoding != null) && !tmpTrack.encoding.equals(""))
					{
						os.write(strENCODING.getBytes());
						os.flush();
						os.write(intToBytes((tmpTrack.encoding.getBytes(writeEncoding)).length));
						os.flush();
						os.write(tmpTrack.encoding.getBytes(writeEncoding));
						os.flush();
					}
					
					os.flush();
					
				}catch(Exception ex){}catch(Error err){}
				}

				
				System.out.println("prepare _SCURRLIST");
				// Finds the playlist key whose Vector is the queue object itself and writes that
				// key.
				if (queue != library)
				{
					Enumeration listKeys = playlists.keys();
					while (listKeys.hasMoreElements())
					{	
						key = (String)listKeys.nextElement();
						if (queue == playlists.get(key))
						{
							os.write(strCRUNTLIST.getBytes());
							os.write(intToBytes((key.getBytes(writeEncoding)).length));		
							os.write(key.getBytes(writeEncoding));
							break;
						}
						os.flush();
					}
				}
				else
				{
					// When the queue is the library Vector itself, a fixed marker string is
					// written instead of a key.
					System.out.println("saving !@#$%^&*()");
					os.write(strCRUNTLIST.getBytes());
					os.write(intToBytes(("!@#$%^&*()".getBytes(writeEncoding)).length));		
					os.write("!@#$%^&*()".getBytes(writeEncoding));
				}
				os.flush();

				os.close();
				file.close();
			}	          
			catch (Exception ex)
			{
				// Both Exception and Error close the streams and are rethrown as one generic
				// exception.
				if(os != null) os.close();         
				if(file != null) file.close();         
				throw new Exception("save library error");              
			}
			catch (Error err)
			{
					
					if(os != null) os.close();   
					if(file != null) file.close();   
				throw new Exception("save library error");              				
			}
		
	}

	/**
	 * Packs data big-endian into the shared buffer. Example: 300 gives 00 00 01 2C.
	 */
	private byte[] intToBytes(int data)
	{
		intBuffer[0] = 0x00;
		intBuffer[1] = 0x00;
		intBuffer[2] = 0x00;
		intBuffer[3] = 0x00;
		intBuffer[0] |= (byte)(data >> 24);
		intBuffer[1] |= (byte)(data >> 16);
		intBuffer[2] |= (byte)(data >> 8);
		intBuffer[3] |= (byte)data;

		return intBuffer;
	}

	/**
	 * Reverses intToBytes as an unsigned value; & 0xFF stops bytes above 127 from sign-extending.
	 * Example: 00 00 01 2C gives 300.
	 */
	private static long bytesToLong(byte[] data)
	{
		long out = 0;
		out |= ((long)(data[0]) & 0xFF);
		out = out << 8;
		out |= ((long)(data[1]) & 0xFF);
		out = out << 8;
		out |= ((long)(data[2]) & 0xFF);		
		out = out << 8;
		out |= ((long)(data[3]) & 0xFF);		

		
		return out;
	}

	/**
	 * Lists the directory and recurses into entries ending in '/'. Each file with a known audio
	 * extension is loaded into a MediaInfo and added. The method returns false only when
	 * insertSorted refuses a track, and that false climbs the recursion. Directories that cannot
	 * be opened or read are skipped with true. The outer loop runs once.
	 */
	private boolean scanFolder(String path) throws Exception
	{
		for (;;)
		{	
			host.dispatchEvent("listAudioFiles", path.substring(11, path.length()));

			FileConnection dir = null;
			MediaInfo tmpTrack = null;
			try
			{
				dir = (FileConnection)Connector.open(path, Connector.READ);
			}	
			catch (Exception ex2)
			{
				
				return true;
			}
			if (!dir.canRead())
			{
				dir.close();
				return true;
			}
			Enumeration files = dir.list();
			// The listing is taken before the connection closes.
			dir.close();

			String file;
			while (files.hasMoreElements()) 
			{
				file = (String)files.nextElement();
				
				if (file.charAt(file.length() - 1) == '/')
				{
					boolean success = scanFolder(path + file);
					if (success == false)
					{
						return success;
					}
				}
				else 
				{
					for (int j = 0; j<audioExtensions.size(); j++)
					{
						if (file.toLowerCase().endsWith(((String)audioExtensions.elementAt(j))))						
						{
							System.out.println(path + file);
							host.dispatchEvent("listAudioFiles", path.substring(11, path.length()) + file);
							try
							{
								tmpTrack = new MediaInfo((path + file),useBig5, simplifiedChinese);
								// Bulk mode loads and appends with no duplicate check, ordering or
								// size cap.
								if (bulkImport)
								{
									tmpTrack.load();
									System.gc();
									library.addElement(tmpTrack);
									continue;
								}
								
								// Files already in the library, by MediaInfo.equals, are skipped.
								if (!library.contains(tmpTrack))
								{
									System.out.println("listAudioFiles adding 1" + tmpTrack.getPath());
									try
									{
										tmpTrack.load();
									}
									catch(Error e)
									{
										// An Error while loading marks the track and still inserts
										// it.
										tmpTrack.imageFailed=true;
									}
									System.out.println("listAudioFiles adding 2" + tmpTrack.getPath());	
									host.dispatchEvent("DebugMsg", "listAudioFiles adding 2" + tmpTrack.getPath());
									boolean success = insertSorted(tmpTrack);
									System.out.println("listAudioFiles adding 3" + tmpTrack.getPath());	
									host.dispatchEvent("DebugMsg", "listAudioFiles adding 3" + tmpTrack.getPath());
									if (success)
									{
										System.out.println("listAudioFiles adding 4" + tmpTrack.getPath());						
										host.dispatchEvent("DebugMsg", "listAudioFiles adding 4" + tmpTrack.getPath());
										System.gc();
									}
									else
									{
										return success;        
									}	
								}
								else
								{
									System.out.println("listAudioFiles path " + tmpTrack.getPath() + " exists" );				
								}
							}
							catch (final Exception ex)
							{
									System.out.println("E HERE HERE");
									ex.printStackTrace();
									System.out.println(ex.getMessage());
								
							}
							catch (final Error e)
							{
								System.out.println("ERR HERE HERE");
									e.printStackTrace();
								
							}
							// The first matching extension settles the file.
							break;

						}
					}
				}  
			}
			break;
			
		}

		return true;         
		           
	}

	/**
	 * True only while the player is in the STARTED state; false with no player or on any
	 * exception.
	 */
	public final boolean isPlaying()
	{
			try
			{
				if (player == null)
				{ 
					return false;
				}
				return (player.getState() == Player.STARTED);
			}
			catch (Exception ex)
			{
			}
			return false;
	}

	public final int getPosition()
	{
			if (isPlaying())
			{
				// Example: 30 saved seconds with 5.5 s since the mark gives 35; the result is
				// capped at the duration.
				int n = positionSeconds + (int)((System.currentTimeMillis() - startTimeMillis) / 1000);
				if(n>getDuration())
					return getDuration();
				return n;
			}
			return positionSeconds;
	}

	public final int getDuration()
	{
			try
			{
				// Converts microseconds to whole seconds; with no player the exception is caught
				// and 0 is returned.
				return (int)(player.getDuration() / 1000000);
			}
			catch (Exception ex)
			{
			}
			return 0;
	}

	/**
	 * Callers set positionSeconds first, so elapsed time counts from this mark.
	 */
	private void markStartTime()
	{
			try
			{
				startTimeMillis = System.currentTimeMillis();
			}
			catch (Exception ex)
			{
			}
	}

}
