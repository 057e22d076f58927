/*
 * Runs playlist jobs one at a time on the IntentService worker thread. LOAD reads a playlist file,
 * EXPAND builds a larger playlist from string-array resources starting from the last playlist, and
 * SAVE writes the last playlist to a file. Each step goes through setStatus, which sets the field
 * and also persists the status so the static query methods work from any context. Results go out
 * as local broadcasts, and the static lastPlaylist carries the playlist from LOAD to later EXPAND
 * and SAVE jobs. CANCEL is caught in onStartCommand on the main thread so it can interrupt a
 * running job.
 */
package com.cyvodor.btsidol;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio424962_PlaylistManager extends IntentService {
	/**
	 * Shared by every instance of the service, so a playlist loaded by one started service stays
	 * available to later EXPAND or SAVE jobs; it is replaced on each successful load or expansion.
	 */
	private static Playlist					lastPlaylist = null;

	private volatile PlaylistStatus			status	= PlaylistStatus.UNKNOWN;
	/**
	 * cancelled, loader and expander are written by onStartCommand on the main thread while a job
	 * reads them on the worker thread, hence volatile.
	 */
	private volatile boolean				cancelled;
	private volatile Playlist.PlaylistLoader		loader	= null;
	private volatile Playlist.PlaylistExpander	expander = null;
	private android.support.v4.content.LocalBroadcastManager	broadcastManager;

	public Audio424962_PlaylistManager() {
		super(Audio424962_PlaylistManager.class.getSimpleName());
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so this intent loads the file
	 * whatever its timestamp; a LOAD intent without the extra defaults to one day.
	 */
	static Intent createLoadIntent(Context ctx, final String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, ctx, Audio424962_PlaylistManager.class);

		intent.putExtra("com.example.btsidol.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.example.btsidol.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return intent;
	}

	/**
	 * Returns null and leaves the reason in status when the file is missing (NOT_FOUND),
	 * unreadable (ERROR_LOADING) or too old (STALE). If the loader reports cancelled or failed
	 * after open, it returns null with status unchanged. The loader is kept in a field so
	 * onStartCommand and onDestroy can cancel it.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist pl = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null)
			return null;
		try {
			long now = System.currentTimeMillis();
			loader.open(this, filename);
			if (loader.isCancelled() || loader.isFailed())
				return null;
			// Example: now 10,000 and timestamp 4,000 give age 6,000, well under a one-day maxAge,
			// so reading goes on; a timestamp later than now makes age negative and counts as
			// stale.
			long age = now - loader.timestamp;
			if (maxAge > 0 && (age < 0 || age > maxAge)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}

			pl = loader.read(this);
			setStatus(PlaylistStatus.FRESH);
			
			//Call the static interface to AudioService to inform it of the loaded playlist
    		AudioService.onPlaylistLoaded(pl);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return pl;
	}

	/**
	 * Reads the persisted status, so callers outside the service see the last step even after the
	 * service has stopped. The preferences name is the action prefix without its trailing dot.
	 * valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus retval = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = ctx.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1),
				Context.MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			retval = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return retval;
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		return (PlaylistStatus.EXPANDING  == getStatus(ctx));
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return (PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status);
	}

	/**
	 * Counts EXPANDING as loading as well as LOADING.
	 */
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return (PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status);
	}

	public static String getActionPrefix() {
		return "com.example.btsidol.Audio424962.PlaylistManager.";
	}

	/**
	 * Only a non-null playlist with a non-empty filename is written. Every other path, including
	 * an IOException from save, falls through to ERROR_SAVING and an error broadcast; success
	 * returns early after the PLAYLIST_SAVED broadcast.
	 */
	private void savePlaylist(Playlist pl, final String filename) {
		if (pl != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(pl);
			if (loader == null) {
				return;
			} else {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.example.btsidol.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(intent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
}

	/**
	 * The field is set first because broadcastError and the NOT_LOADED broadcast read it. commit
	 * then writes the name synchronously before returning.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences sp = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1),
				Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor e = sp.edit();
			if (e != null) {
				e.putString("STATUS", newStatus.name());
				e.commit();
			}
		}
	}

	/**
	 * The STATUS extra is taken from the current status field, so each caller sets the status
	 * before calling this.
	 */
	private void broadcastError(String filename, String playlistIdString) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.btsidol.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.example.btsidol.PlaylistManager.extra.FILENAME", filename);
		if (playlistIdString != null)
			intent.putExtra("com.example.btsidol.PlaylistManager.extra.PLAYLIST_ID", playlistIdString);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	static void setLastPlaylist(Playlist lastPl) {
		lastPlaylist = lastPl;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Marks a pending or running loader cancelled on destroy; a save in progress is left
		// alone.
		if (status == PlaylistStatus.SAVING || loader == null || (!loader.isPending() && !loader.isRunning())) {
		} else {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	} 

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.example.btsidol.PlaylistManager.extra.FILENAME");
				final long maxAge = intent.getLongExtra("com.example.btsidol.PlaylistManager.extra.MAX_AGE_MILLISECS",
						DateUtils.DAY_IN_MILLIS);
				Playlist pl = null;
				if (filename != null && !"".equals(filename)) {
					pl = loadPlaylist(filename, maxAge);
					// Checked after loadPlaylist returns because a CANCEL seen in onStartCommand
					// may have flagged the job while it ran. This overrides any status
					// loadPlaylist set.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					// The STATUS extra tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or
					// still LOADING when the loader failed without an exception.
					if (pl == null) {
						Intent resendIntent = new Intent();
						resendIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						resendIntent.addCategory(Intent.CATEGORY_DEFAULT);
						resendIntent.putExtra("com.example.btsidol.PlaylistManager.extra.STATUS", status.name());
						resendIntent.putExtra("com.example.btsidol.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(resendIntent);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (pl != null) {
					Intent resendIntent = new Intent();
					resendIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
					resendIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before broadcasting, so receivers reacting to PLAYLIST_LOADED find it
					// through getLastPlaylist.
					lastPlaylist = pl;
					resendIntent.putExtra("com.example.btsidol.PlaylistManager.extra.FILENAME", filename);
					resendIntent.putExtra("com.example.btsidol.PlaylistManager.extra.PLAYLIST_ID", pl.id);
					broadcastManager.sendBroadcast(resendIntent);
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the last loaded or expanded playlist, not from a file.
				Playlist pl = lastPlaylist;
				if (pl != null) {
					String originalPlaylistIdString = pl.id;
					boolean save = false;
					int expandFilesResId = 0, expandTitlesResId = 0, expandDescriptionsResId = 0, 
						expandTrackTypesResId = 0;
					expandFilesResId = intent.getIntExtra("com.example.btsidol.PlaylistManager.extra.FILES_RES_ID", 0);
					expandTitlesResId = intent.getIntExtra("com.example.btsidol.PlaylistManager.extra.TITLES_RES_ID", 0);
					expandDescriptionsResId = intent.getIntExtra("com.example.btsidol.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					expandTrackTypesResId = intent.getIntExtra("com.example.btsidol.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);					
					final String filename = intent.getStringExtra("com.example.btsidol.PlaylistManager.extra.FILENAME");
					// A missing filename extra is null, which passes this test, so save is still
					// read; savePlaylist then rejects the null name with ERROR_SAVING.
					if (!"".equals(filename)) {
						save = intent.getBooleanExtra("com.example.btsidol.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}

					Playlist expandedPl = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
						return;
					} else if (pl != null) {
						String[] expandFiles = null, expandTitles = null, expandDescriptions = null, 
							expandTrackTypes = null;
						
						Resources r = getResources();
						if (r != null) {
							expander = new Playlist.PlaylistExpander(pl.id, pl.name);
							if (expander != null) {
								expandFiles = r.getStringArray(expandFilesResId);
								expandTitles = r.getStringArray(expandTitlesResId);
								expandDescriptions = r.getStringArray(expandDescriptionsResId);
								expandTrackTypes = r.getStringArray(expandTrackTypesResId);
								expander.description = pl.description;
								expander.category = pl.category;
								expander.author = pl.author;
								expander.coverUrl = pl.coverUrl;
								// The expander starts from the original id and name plus the
								// metadata copied above, and build turns the expanded lists into
								// the new Playlist.
								Playlist.PlaylistExpander bldr = expander.expand(expandFiles, expandTitles, expandDescriptions,
										expandTrackTypes);
								expandedPl = bldr.build();
							}
						}
					}

					// Cancellation is checked before the result, so a cancelled expansion reports
					// CANCELLED_EXPANDING under the original id even if build returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistIdString);
						return;
					} else if (expandedPl != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						//Call the static interface to AudioService to inform it of the expansion prior to broadcast
			    		AudioService.onPlaylistExpanded(expandedPl);

						if (expandedPl != null) {
							Intent resendIntent = new Intent();
							resendIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							resendIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the shared playlist, so a later SAVE or EXPAND works on the
							// expanded one.
							lastPlaylist = expandedPl;
							resendIntent.putExtra("com.example.btsidol.PlaylistManager.extra.PLAYLIST_ID", expandedPl.id);
							broadcastManager.sendBroadcast(resendIntent);
						}
						// Saving runs after the EXPANDED broadcast, so receivers get
						// PLAYLIST_EXPANDED before PLAYLIST_SAVED or the saving error.
						if (save)
							savePlaylist(expandedPl, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylistIdString);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				// lastPlaylist may be null here, and then savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.example.btsidol.PlaylistManager.extra.FILENAME");
				savePlaylist(lastPlaylist, filename);
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService queues intents for the worker, so a CANCEL handled only in onHandleIntent
		// would run after the job it targets. Checking here on the main thread flags the running
		// loader and expander at once. The intent is still passed on and later reaches the empty
		// CANCEL branch.
		if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}		
}
