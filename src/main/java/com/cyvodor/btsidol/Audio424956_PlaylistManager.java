/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome by local broadcast. Each request records its progress as a status
 * value, which is held in a field and persisted to private shared preferences so other components
 * can query it through the static status helpers. A loaded or expanded playlist becomes the static
 * current playlist, and expand and save take that playlist as their input, so a load or expand
 * must succeed before they have anything to work on. A cancel request is acted on in
 * onStartCommand, before it is queued, by flagging the service and cancelling the active loader
 * and expander.
 */
package com.cyvodor.btsidol;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio424956_PlaylistManager extends IntentService
{
	public Audio424956_PlaylistManager()
	{
		super("Audio424956_PlaylistManager");
	}
	
	
	public static String getActionPrefix()
	{
		return (PLAYLIST_MANAGER_PACKAGE + ".");
	}
	
	
	/**
	 * Builds a load request with a maximum age of 0, which turns off the staleness check in
	 * loadPlaylist so a file of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent i = new Intent(getActionPrefix() + "action.LOAD",
				null,
				context,
				Audio424956_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	
	
	/**
	 * Last status set by setStatus; broadcastError and the not-loaded broadcast read it, so it
	 * must be set before they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel these while
	 * the worker thread is using them.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * Shared across the process and exposed through static accessors; replaced on each successful
	 * load or expand and read as the input for expand and save.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Set only by a cancel request and checked after loading and before expanding; once set it
	 * stays set for the life of this service instance.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager localBroadcastManager;
	
	
	/**
	 * Returns the parsed playlist or null. It returns null with the status left as the caller set
	 * it (LOADING) when the loader reports cancelled or failed, and null with STALE, NOT_FOUND or
	 * ERROR_LOADING otherwise. On success it marks FRESH and hands the playlist to AudioService
	 * before returning.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		
		playlistFile = new Playlist.PlaylistLoader();
		PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
		if (playlistFile != null)
		{
			try
			{
				long currentTime = System.currentTimeMillis();
				
				playlistFile.open(this, filename);
				
				if (playlistFile.isCancelled() || playlistFile.isFailed())
				{
					return playlist;
				}

				// a positive maximum age rejects files that are too old or dated in the future
				long fileAge = currentTime - playlistFile.timestamp;
				// Example with one day, 86,400,000 ms: a file stamped two days ago gives a fileAge
				// of 172,800,000 and is STALE, and a future stamp gives a negative age and is
				// STALE too. A maxAgeMillis of 0 skips the check.
				if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis))
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				playlist = playlistFile.read(this);
				
				setStatus(PlaylistStatus.FRESH);
				
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException e)
			{
				newStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
			
			// newStatus changes only in the catch blocks, so the success path and the early
			// returns keep the status they already set.
			if (newStatus != PlaylistStatus.UNKNOWN)
			{
				setStatus(newStatus);
			}
		}

		return playlist;
	}
	
	
	/**
	 * Reads the persisted status, so it reflects the last setStatus even when called from another
	 * component; returns UNKNOWN when nothing was stored. valueOf throws if the stored text is not
	 * an enum name.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sp = cw.getSharedPreferences(PLAYLIST_MANAGER_PACKAGE, Context.MODE_PRIVATE);
		if (sp != null && sp.contains(ITEM_STATUS))
		{
			status = PlaylistStatus.valueOf(sp.getString(ITEM_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	
	static boolean isLoadingOrExpanding(ContextWrapper cw)
	{
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	
	static boolean isExpanding(ContextWrapper cw)
	{
		return (getStatus(cw) == PlaylistStatus.EXPANDING);
	}
	
	
	static boolean isSavingOrExpanding(ContextWrapper cw)
	{
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	
	/**
	 * Saves under SAVING, then either reports SAVED with a saved broadcast, or falls through to
	 * ERROR_SAVING and an error broadcast when the playlist or filename is null or empty or the
	 * write throws IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);

			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile == null)
			{
				return;
			}
			
			try
			{
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				localBroadcastManager.sendBroadcast(broadcastIntent);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);

		broadcastError(filename, null);
	}
	
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	
	/**
	 * Cancels a running loader unless a save is in progress, then cancels any running expander,
	 * before the service is torn down.
	 */
	@Override
	public void onDestroy()
	{
		if (status != PlaylistStatus.SAVING &&
				playlistFile != null &&
				(playlistFile.isPending() || playlistFile.isRunning()))
		{
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (playlistExpander != null &&
				(playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	
	/**
	 * Dispatches on the action text that follows getActionPrefix.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if ((getActionPrefix() + "action.LOAD").equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing max-age extra defaults to one day, while createLoadIntent sends 0 to
				// disable the check.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				Playlist newPlaylist = null;
				
				if (filename != null && !"".equals(filename))
				{
					newPlaylist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation wins over a result: a playlist read before the cancel arrived
					// is discarded and reported as an error.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						
						broadcastError(filename, null);
					}
					else if (newPlaylist != null)
					{
						if (newPlaylist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Published before the broadcast so receivers calling
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = newPlaylist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status sent here is STALE, NOT_FOUND or ERROR_LOADING, or still
						// LOADING if the loader failed without an exception.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(filename, null);
				}
			}
			else if ((getActionPrefix() + "action.EXPAND").equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist sourcePlaylist = currentPlaylist;
				
				if (sourcePlaylist != null)
				{
					String filename = "";
					String playlistId = sourcePlaylist.id;
					Playlist newPlaylist = null;

					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test, so with the flag set
					// savePlaylist is still called and reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, sourcePlaylist.id);
						return;
					}
					else if (sourcePlaylist != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
							
							if (playlistExpander != null)
							{
								String[] audioFilenames = null;
								String[] audioTitles = null;
								String[] audioDescriptions = null;
								String[] audioTrackTypes = null;
								
								// Four parallel string arrays, looked up from the resource ids in
								// the extras, are passed to the expander together.
								audioFilenames = res.getStringArray(filesResId);
								audioTitles = res.getStringArray(titlesResId);
								audioDescriptions = res.getStringArray(descriptionsResId);
								audioTrackTypes = res.getStringArray(trackTypesResId);
								
								// The expanded playlist reuses the source playlist's directories.
								playlistExpander.storageDir = sourcePlaylist.storageDir;
		    	        		playlistExpander.cacheDir = sourcePlaylist.cacheDir;
		    	        		playlistExpander.tempDir = sourcePlaylist.tempDir;
		    	        		playlistExpander.thumbnailDir = sourcePlaylist.thumbnailDir;
								
		    	        		newPlaylist = playlistExpander.expand(audioFilenames, audioTitles, audioDescriptions, audioTrackTypes).build();
							}
						}
					}

					// Checked after expand returns, since a cancel from onStartCommand can arrive
					// while expand is running.
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, playlistId);
						return;
					}

					if (newPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(newPlaylist);

						if (newPlaylist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Published before the broadcast so receivers see the expanded
							// playlist through getCurrentPlaylist.
							currentPlaylist = newPlaylist;

							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}

						// Saving runs only after the expanded playlist is published and broadcast,
						// so the status moves from EXPANDED to SAVING and then to SAVED or
						// ERROR_SAVING.
						if (saveAfterExpanding)
						{
							savePlaylist(newPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);

						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null, null);
				}
			}
			else if ((getActionPrefix() + "action.SAVE").equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever currentPlaylist holds; a null playlist ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if ((getActionPrefix() + "action.CANCEL").equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while the
	 * worker is still busy with an earlier request. The cancel intent is still queued and is
	 * ignored by onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null &&
				((getActionPrefix() + "action.CANCEL").equals(intent.getAction())))
		{
			cancelled = true;

			if (playlistFile != null)
			{
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (playlistExpander != null)
			{
				playlistExpander.cancel();
			}
			
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}


	/**
	 * commit writes synchronously, so a getStatus call made right after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		
		SharedPreferences sp = getSharedPreferences(PLAYLIST_MANAGER_PACKAGE, Context.MODE_PRIVATE);
		if (sp != null)
		{
			SharedPreferences.Editor e = sp.edit();
			if (e != null)
			{
				e.putString(ITEM_STATUS, status.name());
				e.commit();
			}
		}
	}

	
	/**
	 * Sends the error broadcast with the current status name and only the identifiers that are not
	 * null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	
	
	static final String ITEM_STATUS = "STATUS";
	
	
	/**
	 * Used both as the preferences file name and as the action prefix.
	 */
	static final String PLAYLIST_MANAGER_PACKAGE = "com.example.btsidol.Audio424956.PlaylistManager";
	
	private static final String EXTRA_PLAYLIST_ID = "com.example.btsidol.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILENAME = "com.example.btsidol.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.example.btsidol.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.btsidol.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.btsidol.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = "com.example.btsidol.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.example.btsidol.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.btsidol.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.btsidol.PlaylistManager.extra.TRACK_TYPES_RES_ID";
}
