/*
 * Loads, expands and saves a playlist on an IntentService worker thread, one intent at a time, and
 * reports each outcome as a local broadcast. Progress is kept in the status field and also written
 * to SharedPreferences, so other components can query it through the static read helpers. The
 * static current playlist is replaced after a successful load or expand, and it is the input that
 * EXPAND and SAVE read. A CANCEL intent is handled in onStartCommand on the main thread, which
 * sets flags; the worker checks them after loading or expanding finishes.
 */
package com.cyvodor.btsidol;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio395912_PlaylistManager extends IntentService
{
	/**
	 * Shared by all instances and by callers through the static accessors; it is set before the
	 * matching broadcast is sent.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Written on the main thread and read on the worker thread, hence volatile; nothing here
	 * clears it again.
	 */
	private volatile boolean cancelled;

	/**
	 * Volatile because the cancel paths change its state from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	private LocalBroadcastManager broadcastManager;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio395912_PlaylistManager()
	{
		super("Audio395912_PlaylistManager");
	}

	/**
	 * Carries the current status, so receivers can tell which step failed; the filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audio395912_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.example.btsidol.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null)
			broadcastIntent.putExtra("com.example.btsidol.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			broadcastIntent.putExtra("com.example.btsidol.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist()
	{
		return Audio395912_PlaylistManager.currentPlaylist;
	}

	/**
	 * Also names the SharedPreferences file, with the trailing dot removed.
	 */
	public static String getActionPrefix()
	{
		return "com.example.btsidol.Audio395912.PlaylistManager.";
	}

	static boolean isExpanding(final ContextWrapper context)
	{
		return Audio395912_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = Audio395912_PlaylistManager.readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * A max age of 0 turns off the staleness check, because that check requires a positive value;
	 * an intent without the extra gets one day instead.
	 */
	static Intent loadIntent(final Context context, final String filename)
	{
		final Intent intent = new Intent(Audio395912_PlaylistManager.getActionPrefix() + "action.LOAD", null, context, Audio395912_PlaylistManager.class);
		intent.putExtra("com.example.btsidol.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.example.btsidol.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns null on cancel or failure without changing the status, so it stays LOADING. Example:
	 * a max age of one day with a file modified 25 hours ago gives an age above the limit, so the
	 * status becomes STALE.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
	{
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null)
		{
			try
			{
				Playlist playlist = null;
				// Taken before opening, so the age is measured from when the load started.
				final long timestamp = System.currentTimeMillis();
				this.loader.open(this, filename);
				if (this.loader.isCancelled() || this.loader.isFailed())
				{
					// nop
				}
				else
				{
					final long lastModified = this.loader.timestamp;
					final long age = timestamp - lastModified;
					// A negative age, meaning a modification time later than now, also counts as
					// stale.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
					{
						this.setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = this.loader.read(this);
					this.setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
				return playlist;
			}
			catch (final FileNotFoundException e)
			{
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e)
			{
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = Audio395912_PlaylistManager.readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when the key is absent; valueOf throws if the stored name is not a constant.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// This file name must match the one in setStatus, or the two will not share the status.
		final SharedPreferences sharedPrefs = context.getSharedPreferences(Audio395912_PlaylistManager.getActionPrefix().substring(0, Audio395912_PlaylistManager.getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static void setCurrentPlaylist(final Playlist playlist)
	{
		Audio395912_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * A null or empty filename, or a null playlist, gives ERROR_SAVING; otherwise the status goes
	 * SAVING, then SAVED, and PLAYLIST_SAVED is broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
			return;
		}
		this.setStatus(PlaylistStatus.SAVING);
		this.loader = new Playlist.PlaylistLoader(playlist);
		if (this.loader != null)
		{
			try
			{
				this.loader.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(Audio395912_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.example.btsidol.PlaylistManager.extra.FILENAME", filename);
				this.broadcastManager.sendBroadcast(broadcastIntent);
			}
			catch (final IOException e)
			{
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_SAVING);
				this.broadcastError(filename, null);
			}
		}
	}

	/**
	 * commit writes synchronously, so readStatus elsewhere sees the new value once this returns.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;
		final SharedPreferences sharedPrefs = this.getSharedPreferences(Audio395912_PlaylistManager.getActionPrefix().substring(0, Audio395912_PlaylistManager.getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (sharedPrefs != null)
		{
			final SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	@Override public void onCreate()
	{
		super.onCreate();
		// onCreate runs before any intent is handled, so the broadcasts can rely on this being
		// set.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override public void onDestroy()
	{
		// A loader that is saving is left running on destroy; only loads are cancelled here.
		if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning()))
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning()))
			this.expander.cancel();
		super.onDestroy();
	}

	@Override protected void onHandleIntent(final Intent intent)
	{
		if (intent == null)
			return;
		final String intentAction = intent.getAction();
		if ((Audio395912_PlaylistManager.getActionPrefix() + "action.LOAD").equals(intentAction))
		{
			this.setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra("com.example.btsidol.PlaylistManager.extra.FILENAME");
			// The default max age of one day applies only when the extra is missing.
			final long maxAgeMillisecs = intent.getLongExtra("com.example.btsidol.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000);
			if (filename == null || "".equals(filename))
			{
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				this.broadcastError(filename, null);
				return;
			}

			final Playlist playlist = this.loadPlaylist(filename, maxAgeMillisecs);
			// Even a playlist that loaded successfully is discarded if a cancel arrived meanwhile.
			if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))
			{
				this.setStatus(PlaylistStatus.CANCELLED_LOADING);
				this.broadcastError(filename, null);
				return;
			}

			// The status shown can be STALE, NOT_FOUND or ERROR_LOADING, or LOADING if the loader
			// failed or was cancelled without being flagged here.
			if (playlist == null)
			{
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(Audio395912_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.example.btsidol.PlaylistManager.extra.STATUS", this.status.name());
				broadcastIntent.putExtra("com.example.btsidol.PlaylistManager.extra.FILENAME", filename);
				this.broadcastManager.sendBroadcast(broadcastIntent);
				return;
			}

			if (playlist != null)
			{
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(Audio395912_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				Audio395912_PlaylistManager.currentPlaylist = playlist;
				broadcastIntent.putExtra("com.example.btsidol.PlaylistManager.extra.FILENAME", filename);
				broadcastIntent.putExtra("com.example.btsidol.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
				this.broadcastManager.sendBroadcast(broadcastIntent);
			}
		}
		else if ((Audio395912_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(intentAction))
		{
			this.setStatus(PlaylistStatus.EXPANDING);
			// EXPAND needs a playlist that was loaded earlier or set through setCurrentPlaylist.
			final Playlist sourcePlaylist = Audio395912_PlaylistManager.currentPlaylist;
			if (sourcePlaylist == null)
			{
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, null);
				return;
			}
			final String playlistId = sourcePlaylist.id;
			// Missing extras default to 0, which is not a valid resource id, so callers must
			// supply all four arrays.
			final int filesResId = intent.getIntExtra("com.example.btsidol.PlaylistManager.extra.FILES_RES_ID", 0);
			final int titlesResId = intent.getIntExtra("com.example.btsidol.PlaylistManager.extra.TITLES_RES_ID", 0);
			final int descriptionsResId = intent.getIntExtra("com.example.btsidol.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			final int trackTypesResId = intent.getIntExtra("com.example.btsidol.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			final String filename = intent.getStringExtra("com.example.btsidol.PlaylistManager.extra.FILENAME");
			// A null filename passes this test, and savePlaylist then reports ERROR_SAVING.
			final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.example.btsidol.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			Playlist playlist;
			if (this.cancelled)
			{
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				this.broadcastError(null, sourcePlaylist.id);
				return;
			}
			else if (sourcePlaylist == null)
				playlist = null;
			else
			{
				final Resources r = this.getResources();
				if (r == null)
					playlist = null;
				else
				{
					this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
					if (this.expander != null)
					{
						final String[] files = r.getStringArray(filesResId);
						final String[] titles = r.getStringArray(titlesResId);
						final String[] descriptions = r.getStringArray(descriptionsResId);
						final String[] trackTypes = r.getStringArray(trackTypesResId);
						final Playlist.PlaylistExpander currentExpander = this.expander;
						currentExpander.description = sourcePlaylist.description;
						currentExpander.author = sourcePlaylist.author;
						currentExpander.coverUrl = sourcePlaylist.coverUrl;
						currentExpander.genre = sourcePlaylist.genre;
						// The source's metadata is copied onto the expander; then the four
						// parallel arrays become the tracks of the new playlist.
						playlist = currentExpander.expand(files, titles, descriptions, trackTypes).build();
					}
					else
						playlist = null;
				}
			}

			// A cancel that arrived during expansion discards the result.
			if (this.expander != null && this.expander.isCancelled())
			{
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				this.broadcastError(null, playlistId);
				return;
			}
			if (playlist != null)
			{
				// AudioService is told before the broadcast, and a requested save runs afterwards,
				// which moves the status on to SAVING and then SAVED or ERROR_SAVING.
				this.setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);
				if (playlist != null)
				{
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(Audio395912_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					Audio395912_PlaylistManager.currentPlaylist = playlist;
					broadcastIntent.putExtra("com.example.btsidol.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					this.broadcastManager.sendBroadcast(broadcastIntent);
				}
				if (saveAfterExpanding)
					this.savePlaylist(playlist, filename);
			}
			else
			{
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, playlistId);
			}
		}
		else if ((Audio395912_PlaylistManager.getActionPrefix() + "action.SAVE").equals(intentAction))
		{
			// savePlaylist may overwrite this with ERROR_SAVING straight away if there is nothing
			// to save.
			this.setStatus(PlaylistStatus.SAVING);
			this.savePlaylist(Audio395912_PlaylistManager.currentPlaylist, intent.getStringExtra("com.example.btsidol.PlaylistManager.extra.FILENAME"));
		}
		else if ((Audio395912_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(intentAction))
		{
			// Handled in onStartCommand()
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL can reach work that is
	 * already running; the CANCEL intent still reaches onHandleIntent, which does nothing with it.
	 */
	@Override public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		if (intent != null)
		{
			final String intentAction = intent.getAction();
			if ((Audio395912_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(intentAction))
			{
				this.cancelled = true;
				if (this.loader != null)
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (this.expander != null)
					this.expander.cancel();
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
