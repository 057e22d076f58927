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

/**
 * Runs LOAD, EXPAND and SAVE intents one at a time on a worker thread. Results go out as local
 * broadcasts and as a status stored in shared preferences. CANCEL is acted on in onStartCommand
 * instead.
 */
public class Audio424969_PlaylistManager extends IntentService {
	
	/**
	 * Actions and broadcasts are built from PACKAGE, and extras from EXTRA_PACKAGE. Senders and
	 * receivers must use the same strings. PACKAGE also names the preference file that holds the
	 * status.
	 */
	private static final String PACKAGE = "com.example.btsidol.Audio424969.PlaylistManager";
	private static final String EXTRA_PACKAGE = "com.example.btsidol.PlaylistManager";
	
	private static final String ACTION_LOAD = PACKAGE + ".action.LOAD";
	private static final String ACTION_EXPAND = PACKAGE + ".action.EXPAND";
	private static final String ACTION_SAVE = PACKAGE + ".action.SAVE";
	private static final String ACTION_CANCEL = PACKAGE + ".action.CANCEL";
	
	private static final String BROADCAST_ERROR = PACKAGE + ".broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = PACKAGE + ".broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE + ".broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = PACKAGE + ".broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE + ".broadcast.PLAYLIST_NOT_LOADED";
	
	private static final String EXTRA_STATUS = EXTRA_PACKAGE + ".extra.STATUS";
	private static final String EXTRA_FILENAME = EXTRA_PACKAGE + ".extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PACKAGE + ".extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PACKAGE + ".extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PACKAGE + ".extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PACKAGE + ".extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PACKAGE + ".extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PACKAGE + ".extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PACKAGE + ".extra.SAVE_AFTER_EXPANDING";
	
    private static final String PREF_FILE_NAME = PACKAGE;
    private static final String PREF_STATUS = "STATUS";
    
	/**
	 * Static so the playlist outlives this service instance, which stops once its queue is empty.
	 * Later EXPAND and SAVE intents in the same process read it.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistTask;
	private volatile Playlist.PlaylistExpander expandTask;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    
    public Audio424969_PlaylistManager() {
        super("Audio424969_PlaylistManager");
    }
    
    /**
     * Creates an intent, with action "load", to load the specified playlist.
     * The load intent has the specified maxAgeMillisecs of zero, indicating that a
     * locally saved playlist of any age may be used.
     * 
     * @param context Context of the caller constructing the intent.
     * @param filename Name of the playlist file to load.
     * @return The new intent.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Audio424969_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Loads the playlist specified by filename.
     * 
     * @param filename Name of the playlist file to load.
     * @param maxAgeInMillisecs The maximum time since a playlist was saved for it 
     * to be considered fresh enough to use. A maxAgeInMillisecs value of zero indicates
     * that a previously saved playlist of any age may be used. If the playlist is
     * too old the return value is null and the status is set to indicate
     * the playlist is stale.
     * @return The loaded playlist.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
        Playlist playlist = null;
        playlistTask = new Playlist.PlaylistLoader();
        if (playlistTask != null) {
            try {
                // The age is measured from the moment just before the file is opened.
                long newTime = System.currentTimeMillis();
                playlistTask.open(this, filename);
                
                // If the loader reports cancelled or failed without throwing, the status stays as
                // the caller left it and null is returned.
                if (!playlistTask.isCancelled() && !playlistTask.isFailed()) {
		                
	                // Example: with maxAgeInMillisecs 86400000 and a file modified 90000000 ms
	                // earlier, the age is over the limit, so STALE is set and null returned. A
	                // negative age also counts as stale unless the limit is zero or less.
	                long ageInMillisecs = newTime - playlistTask.timestamp;
	                // If not stale or using a playlist of any age get it stored locally.
	                if (maxAgeInMillisecs <= 0 || (ageInMillisecs >= 0 && ageInMillisecs <= maxAgeInMillisecs)) {
		                // FRESH is set here even when any age is accepted. The AudioService call
		                // happens before onHandleIntent checks for cancellation.
		                playlist = playlistTask.read(this);
		                setStatus(PlaylistStatus.FRESH);
		                AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
               
                }
            } catch (FileNotFoundException e) {
            	setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Gets the current playlist.
     * 
     * @return The current playlist or null.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Static helper method to get the playlist manager's status.
     * 
     * @param contextWrapper The ContextWrapper for which to get the status.
     * @return The PlaylistManager's playlist status.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        // UNKNOWN is returned when no status has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored name is no longer a
            // PlaylistStatus constant, so renaming a constant breaks reading an older stored
            // value.
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    /**
     * Static helper method to determine if the playlist manager is expanding the current playlist.
     * Call periodically to see when it completes.
     * 
     * @param contextWrapper The ContextWrapper for which to get the status.
     * @return True if expanding, false if completed/cancelled/error.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Static helper method to determine if the playlist manager is loading a playlist.
     * Call periodically to see when it completes.
     * 
     * @param contextWrapper The ContextWrapper for which to get the status.
     * @return True if loading or expanding, false if completed/cancelled/error.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
    	PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Static helper method to determine if the playlist manager is saving the current playlist.
     * Call periodically to see when it completes.
     * 
     * @param contextWrapper The ContextWrapper for which to get the status.
     * @return True if saving or expanding, false if completed/error.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
    	PlaylistStatus status = getStatus(contextWrapper);
        // EXPANDING counts here because an expand can be followed by a save when
        // EXTRA_SAVE_AFTER_EXPANDING is set.
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Prefix shared by every action and broadcast name this service uses. Extras use a different
     * prefix.
     */
    public static String getPackagePrefix() {
    	return PACKAGE + ".";
    }

    /**
     * Sets the status.
     * Saves the current status locally so all instances of PlaylistManager
     * and any calling classes will have access to the same status.
     * 
     * @param status The new status.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first because broadcastError reads the field, not the stored copy.
        this.status = status;
        // Preference files are shared among an application's activities and services.
        SharedPreferences prefs = getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE); 
        if (prefs != null) {
            SharedPreferences.Editor prefEditor = prefs.edit();
            if (prefEditor != null) {
                prefEditor.putString(PREF_STATUS, status.name());
                // commit writes synchronously, so a getStatus call made after this returns sees
                // the new value.
                prefEditor.commit();
            }
        }
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        Audio424969_PlaylistManager.currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A missing playlist or a null or empty filename skips the save and goes straight to
        // ERROR_SAVING.
        boolean error = (playlist == null) || (filename == null) || "".equals(filename);
        if (!error) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in playlistTask so onDestroy can see it. onDestroy leaves it alone while the
            // status is SAVING.
            this.playlistTask = new Playlist.PlaylistLoader(playlist);
            if (playlistTask != null) {
                try {
                	Intent intent;
                    playlistTask.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    
                    intent = new Intent();
		            intent.setAction(BROADCAST_PLAYLIST_SAVED);
		            intent.addCategory(Intent.CATEGORY_DEFAULT);
		            intent.putExtra(EXTRA_FILENAME, filename);
		            broadcastManager.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    // An IOException leads to the same ERROR_SAVING broadcast as invalid input.
                    error = true;
                }
            }
        } 
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    /**
     * Sends the status held in the field, so callers must call setStatus first. A null filename or
     * id is left out of the intent.
     */
    private void broadcastError(String filename, String currentPlaylistId) {
    	Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (currentPlaylistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is handled, so broadcastManager is set for every send
        // below.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If the service is destroyed cancel the tasks if they're running.
        // But do not cancel the playlist task while it is saving.
        if (status != PlaylistStatus.SAVING && playlistTask != null
                && (playlistTask.isPending() || playlistTask.isRunning())) {
            playlistTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expandTask != null && (expandTask.isPending() || expandTask.isRunning())) {
            expandTask.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	String filename = null;
            	long maxAgeInMillisecs = -1;
            	Playlist loadedPlaylist = null;
                // Set before the filename is checked so isLoading is true for as long as this
                // intent runs.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    loadedPlaylist = loadPlaylist(filename, maxAgeInMillisecs);
                    // A cancel that arrives during the load wins. The result is discarded and
                    // currentPlaylist keeps its old value.
                    if (cancelled || playlistTask != null && playlistTask.isCancelled()
                            || (expandTask != null && expandTask.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (loadedPlaylist != null) {
                        	if (loadedPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = loadedPlaylist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // Carries the status loadPlaylist left, so receivers can tell STALE
                            // from NOT_FOUND or ERROR_LOADING.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
               }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // This local hides the static field of the same name for the rest of the branch.
                Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Playlist loadedPlaylist = null;
                    String currentPlaylistId = currentPlaylist.id;
                    // Each id defaults to 0 if the extra is absent. getStringArray throws
                    // Resources.NotFoundException for an id that does not exist, so callers must
                    // send all four.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveAsFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(saveAsFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else {
                        if (currentPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                expandTask = new Playlist.PlaylistExpander(currentPlaylist.id, 
                                        currentPlaylist.name);
                                if (expandTask != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(typesResId);
                                    // Copies the fields the expander does not take in its
                                    // constructor, so the expanded playlist keeps them.
                                    expandTask.lastUpdatedMillisecs = currentPlaylist.lastUpdatedMillisecs;
                                    expandTask.title = currentPlaylist.title;
                                    expandTask.scheduleJSON = currentPlaylist.scheduleJSON;
                                    expandTask.shoutcastData = currentPlaylist.shoutcastData;
                                    loadedPlaylist = expandTask.expand(files, titles, descriptions,
                                            trackTypes).build();
                                }
                            }
                        }
                    }
                    // A cancel during expansion discards the result and leaves the previous
                    // playlist current.
                    if (expandTask != null && expandTask.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else {
                        if (loadedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(loadedPlaylist);
                            if (loadedPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Qualified because the local currentPlaylist hides the static
                                // field.
                                Audio424969_PlaylistManager.currentPlaylist = loadedPlaylist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                                
                            // Runs after the EXPANDED broadcast, so the status goes EXPANDED, then
                            // SAVING, then SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(loadedPlaylist, saveAsFilename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, currentPlaylistId);
                        }
                    }
                } else {
                    // There is no current playlist to expand, so the error carries neither a
                    // filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves the static playlist. If none has been loaded or expanded, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancelling is handled in onStartCommand.
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
            final String action = intent.getAction();
            // Handled here on the main thread because onHandleIntent runs intents one after
            // another. A queued CANCEL would only be seen after the work it is meant to stop.
            if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;
            	if (playlistTask != null) {
                    playlistTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expandTask != null) {
                    expandTask.cancel();
                }
                stopSelf();
            }
    	}
    	// The CANCEL intent is still passed on and queued, and onHandleIntent does nothing with
    	// it.
    	return super.onStartCommand(intent, flags, startId);
    }
}
