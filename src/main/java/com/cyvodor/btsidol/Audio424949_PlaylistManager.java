/*
 * Loads, expands and saves a Playlist on an IntentService worker thread and reports each outcome
 * through LocalBroadcastManager broadcasts. onHandleIntent dispatches on the action. LOAD reads a
 * file through a Playlist.PlaylistLoader and checks its age. EXPAND builds a new playlist from
 * four string-array resources plus the static current playlist. SAVE writes the current playlist
 * to a file. Every step records a PlaylistStatus both in a field and in SharedPreferences, so
 * static helpers such as isLoading can query it without the service instance. A CANCEL request is
 * handled in onStartCommand on the main thread, which flags and cancels the active loader or
 * expander that onHandleIntent then checks.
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

public class Audio424949_PlaylistManager
  extends IntentService
{
  /**
   * Prefix shared by every action and broadcast name; getActionPrefix exposes it to receivers.
   */
  private static String ACTION_PREFIX = "com.example.btsidol.Audio424949.PlaylistManager.";
  public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
  public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  public static final String BROADCAST_PLAYLIST_MANAGER_ERROR = ACTION_PREFIX + "broadcast.ERROR";
  /**
   * Static, so it outlives a single service instance. A successful LOAD or EXPAND replaces it,
   * EXPAND and SAVE read it, and setCurrentPlaylist lets other code set it directly.
   */
  private static Playlist currentPlaylist = null;
  /**
   * Extras use a different prefix from actions. onHandleIntent reads extras by literal strings
   * equal to these constants, so renaming a constant means changing those literals too.
   */
  private static final String EXTRA_PREFIX = "com.example.btsidol." + "PlaylistManager.extra.";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
  public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
  public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
  public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
  public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
  /**
   * Assigned in onCreate. All results go out as app-local broadcasts through it.
   */
  private android.support.v4.content.LocalBroadcastManager broadcastManager;
  /**
   * Volatile fields are shared by the worker thread and the main thread, where onStartCommand and
   * onDestroy use them.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistExpander playlistExpander;
  /**
   * Holds the loader for the running load or save, so onStartCommand and onDestroy can mark it
   * cancelled.
   */
  private volatile Playlist.PlaylistLoader playlistFile;
  /**
   * Mirrors the last value given to setStatus; broadcastError and the NOT_LOADED broadcast report
   * it.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio424949_PlaylistManager()
  {
    super("Audio424949_PlaylistManager");
  }

  /**
   * A max age of 0 turns off the staleness test in loadPlaylist, which only applies when
   * maxAgeMillis > 0. Without this extra, onHandleIntent would default to one day.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio424949_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, fileName);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Returns null when the loader is cancelled or failed, when the file is stale, or on an
   * exception. For example, with maxAgeMillis 86,400,000 and a file saved 90,000,000 ms ago, age
   * exceeds the limit, the status becomes STALE and null is returned.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    // The field is set before any I/O so a CANCEL arriving mid-load can reach this loader.
    this.playlistFile = new Playlist.PlaylistLoader();
    Playlist.PlaylistLoader loader = this.playlistFile;
    Playlist playlist = null;
    if (loader != null)
    {
      PlaylistStatus errorStatus;
      try
      {
        // The time is taken before open, so time spent opening does not add to the computed age.
        long now = System.currentTimeMillis();
        this.playlistFile.open(this, fileName);
        // A cancelled or failed loader returns null without touching the status. onHandleIntent
        // then reports CANCELLED_LOADING, or NOT_LOADED while the status is still LOADING.
        if ((!this.playlistFile.isCancelled()) && (!this.playlistFile.isFailed()))
        {
          long age = now - this.playlistFile.timestamp;
          // A negative age means the saved time lies in the future
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          playlist = this.playlistFile.read(this);
          setStatus(PlaylistStatus.FRESH);
          // The service is told before the playlist is returned to onHandleIntent, which broadcasts
          // afterwards.
          AudioService.onPlaylistLoaded(playlist);
          return playlist;
        }
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        errorStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        errorStatus = PlaylistStatus.ERROR_LOADING;
      }
      // Only reached after an exception; the null result makes onHandleIntent broadcast NOT_LOADED
      // carrying this status.
      setStatus(errorStatus);
    }
    return playlist;
  }

  /**
   * Reads the same preferences file and key that setStatus writes, so any component can ask for
   * the status. Returns UNKNOWN when nothing has been stored yet.
   */
  static PlaylistStatus readStatus(ContextWrapper wrapper)
  {
    PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = wrapper.getSharedPreferences("com.example.btsidol.Audio424949.PlaylistManager", Context.MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS")))
      savedStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return savedStatus;
  }

  public static String getActionPrefix()
  {
    return ACTION_PREFIX;
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper wrapper)
  {
    return readStatus(wrapper) == PlaylistStatus.EXPANDING;
  }

  /**
   * EXPANDING counts as loading here and as saving in isSaving.
   */
  static boolean isLoading(ContextWrapper wrapper)
  {
    PlaylistStatus savedStatus = readStatus(wrapper);
    return (savedStatus == PlaylistStatus.LOADING) || (savedStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSaving(ContextWrapper wrapper)
  {
    PlaylistStatus savedStatus = readStatus(wrapper);
    return (savedStatus == PlaylistStatus.SAVING) || (savedStatus == PlaylistStatus.EXPANDING);
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * A null playlist, or a null or empty file name, skips straight to ERROR_SAVING and an error
   * broadcast. An IOException during save falls through to the same path. On success the SAVED
   * broadcast carries the file name.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.playlistFile = new Playlist.PlaylistLoader(playlist);
      if (this.playlistFile == null)
        return;
      try
      {
        this.playlistFile.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        this.broadcastManager.sendBroadcast(intent);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }

  /**
   * commit writes synchronously, so readStatus elsewhere sees the new value once this returns.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    SharedPreferences preferences = getSharedPreferences("com.example.btsidol.Audio424949.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * The status name lets receivers tell which failure happened. File name and playlist id are
   * added only when non-null.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_MANAGER_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, this.status.name());
    if (fileName != null)
      intent.putExtra(EXTRA_FILENAME, fileName);
    if (playlistId != null)
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    this.broadcastManager.sendBroadcast(intent);
  }

  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  /**
   * While SAVING, the loader is left alone so a save in progress is not marked cancelled. The
   * expander is cancelled in any status if it is pending or running.
   */
  public void onDestroy()
  {
    if (this.status != PlaylistStatus.SAVING)
    {
      if (this.playlistFile != null)
        if ((this.playlistFile.isPending()) || (this.playlistFile.isRunning()))
          this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (this.playlistExpander != null)
      if ((this.playlistExpander.isPending()) || (this.playlistExpander.isRunning()))
        this.playlistExpander.cancel();
    super.onDestroy();
  }

  /**
   * IntentService runs this on one worker thread, one intent at a time, in arrival order.
   */
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if (ACTION_LOAD.equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String playlistPath = intent.getStringExtra("com.example.btsidol.PlaylistManager.extra.FILENAME");
        // Defaults to one day when the extra is absent.
        long playlistMaxAge = intent.getLongExtra("com.example.btsidol.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        if ((playlistPath == null) || ("".equals(playlistPath)))
        { // ERROR
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(playlistPath, null);
          return;
        }
        else
        { // LOAD
          Playlist playlist = loadPlaylist(playlistPath, playlistMaxAge);

          // Cancellation is checked after loading, so a playlist loaded just as CANCEL arrived is
          // dropped and currentPlaylist stays unchanged.
          if (cancelled
                  || (this.playlistFile != null && this.playlistFile.isCancelled())
                  || (this.playlistExpander != null && this.playlistExpander.isCancelled()))
          { // CANCELLED
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(playlistPath, null);
          }
          else if (playlist == null)
          { // NOT LOADED
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_STATUS, this.status.name());
            broadcast.putExtra(EXTRA_FILENAME, playlistPath);
            this.broadcastManager.sendBroadcast(broadcast);
          } else { // LOADED
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist changes only on a successful, uncancelled load.
            currentPlaylist = playlist;
            broadcast.putExtra(EXTRA_FILENAME, playlistPath);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            this.broadcastManager.sendBroadcast(broadcast);
          }
        }
      }
      else if (ACTION_EXPAND.equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = null;
        // EXPAND needs a current playlist from an earlier LOAD or from setCurrentPlaylist.
        Playlist activePlaylist = currentPlaylist;
        if (activePlaylist == null)
        { // ERROR
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String playlistId = activePlaylist.id;
        // Each id defaults to 0 when missing, so callers must pass all four resource ids.
        int filesResId = intent.getIntExtra("com.example.btsidol.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.example.btsidol.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descsResId = intent.getIntExtra("com.example.btsidol.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.example.btsidol.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String filename = intent.getStringExtra("com.example.btsidol.PlaylistManager.extra.FILENAME");
        // Saving needs SAVE_AFTER_EXPANDING set and a file name that is not "". A null file name
        // passes this test, after which savePlaylist reports ERROR_SAVING.
        boolean save = !"".equals(filename) && intent.getBooleanExtra("com.example.btsidol.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

        // Catches a CANCEL that arrived before expansion started.
        if (cancelled)
        { // CANCELLED
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, activePlaylist.id);
          return;
        }
        else if (activePlaylist != null)
        {
          Resources resources = getResources();
          if (resources != null)
          {
            // Stored in the field before expand runs so onStartCommand can cancel it midway. The
            // active playlist's id, name and metadata are handed to the expander.
            this.playlistExpander = new Playlist.PlaylistExpander(activePlaylist.id, activePlaylist.name);
            if (this.playlistExpander != null)
            {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              this.playlistExpander.description = activePlaylist.description;
              this.playlistExpander.source = activePlaylist.source;
              this.playlistExpander.category = activePlaylist.category;
              this.playlistExpander.version = activePlaylist.version;
              // EXPAND
              playlist = this.playlistExpander.expand(files, titles, descriptions, trackTypes).build();
            }
          }
        }
        // Cancellation is checked before the result, so a cancelled expansion is reported as
        // cancelled even if build returned a playlist.
        if (this.playlistExpander != null && this.playlistExpander.isCancelled())
        { // CANCELLED
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        else if (playlist != null)
        { // FINISH
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService is notified before currentPlaylist is replaced and the broadcast goes
          // out.
          AudioService.onPlaylistExpanded(playlist);
        }
        else
        { // ERROR
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }

        if (playlist != null)
        {
          Intent broadcast = new Intent();
          broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          currentPlaylist = playlist;
          broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
          this.broadcastManager.sendBroadcast(broadcast);
        }

        // Only reached with a non-null playlist; savePlaylist sets SAVING itself.
        if (save)
          savePlaylist(playlist, filename);
      }
      else if (ACTION_SAVE.equals(action))
      {
        // savePlaylist sets SAVING again, or ERROR_SAVING when the current playlist or file name
        // is missing.
        setStatus(PlaylistStatus.SAVING);
        // SAVE
        savePlaylist(currentPlaylist, intent.getStringExtra("com.example.btsidol.PlaylistManager.extra.FILENAME"));
      }
      else if (ACTION_CANCEL.equals(action))
      {
        // Cancelling is handled in onStartCommand
      }
    }
  }

  /**
   * Runs on the main thread while the worker may be busy, so the volatile flags reach the running
   * job. cancelled is never cleared, so later LOAD or EXPAND intents on this instance are also
   * reported as cancelled. The CANCEL intent is still queued by super and reaches onHandleIntent,
   * where it does nothing.
   */
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.playlistFile != null)
        this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (this.playlistExpander != null)
        this.playlistExpander.cancel();
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
