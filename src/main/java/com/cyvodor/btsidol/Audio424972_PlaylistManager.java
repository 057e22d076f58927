/*
 * Loads, expands and saves playlists one intent at a time on the IntentService worker thread, and
 * reports each outcome as a local broadcast. Each step records a PlaylistStatus both in a volatile
 * field and in private shared preferences, so other components can query progress through the
 * static readStatus helpers without binding. The loaded or expanded playlist lives in a static
 * field shared through getCurrentPlaylist and setCurrentPlaylist, and EXPAND works on whatever
 * that field holds, so it depends on an earlier LOAD or setCurrentPlaylist. CANCEL is intercepted
 * on the main thread in onStartCommand, which flags the running loader or expander so the worker
 * can abort early.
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

/**
 * A handler-queue that loads, saves and expands playlists in a background thread
 */

public class Audio424972_PlaylistManager extends IntentService {
    /**
     * Created in onCreate and used for every result and error broadcast this service sends.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Holds the loader from the latest load or save. It is volatile because onStartCommand and
     * onDestroy run on the main thread and mark it cancelled while the worker thread is using it.
     */
    private volatile Playlist.PlaylistLoader fileIo;
    /**
     * Replaced at the start of each expansion so that CANCEL or onDestroy can reach the running
     * expander from the main thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Holds the last value passed to setStatus. broadcastError and the not-loaded broadcast report
     * its name, so it must be set before either is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by CANCEL and never cleared in this instance. onHandleIntent checks it after a load and
     * before an expansion.
     */
    private volatile boolean cancelled;
    /**
     * Static, so the playlist outlives this service instance, which ends once its queue drains or
     * on CANCEL.
     */
    private static Playlist currentPlaylist;

    public Audio424972_PlaylistManager() {
        super("Audio424972_PlaylistManager");
    }

    //-----

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status rather than the instance field, so any component with
     * a context can call them whether or not the service is running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * The max age of 0 makes loadPlaylist skip its staleness test, so a cached file of any age is
     * read.
     */
    static Intent createLoadIntent(Context context, String fname) {
        Intent intent = new Intent("com.example.btsidol.Audio424972.PlaylistManager.action.LOAD", null, context, Audio424972_PlaylistManager.class);
        intent.putExtra("com.example.btsidol.PlaylistManager.extra.FILENAME", fname);
        intent.putExtra("com.example.btsidol.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); // disable expiration check
        return intent;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when the key has never been written. Enum.valueOf throws
     * IllegalArgumentException if the stored text is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus value = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.example.btsidol.Audio424972.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            String key = "STATUS";
            if (prefs.contains(key)) {
                value = PlaylistStatus.valueOf(prefs.getString(key,PlaylistStatus.UNKNOWN.name()));
            }
        }
        return value;
    }

    /**
     * This is the shared prefix of the action strings used for the intents and broadcasts below.
     */
    public static String getActionPrefix() {
        return "com.example.btsidol.Audio424972.PlaylistManager.";
    }

    //-----

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * A loader that is saving is left alone so a write in progress is not flagged cancelled. A
     * loading loader and any live expander are cancelled so the worker returns quickly.
     */
    @Override
    public void onDestroy() {
        // Fast-abort ongoing calculations
        if (status != PlaylistStatus.SAVING) {
            if ((fileIo != null) && (fileIo.isPending() || fileIo.isRunning())) {
                fileIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Intents are handled sequentially in arrival order. For example, LOAD followed by EXPAND
     * expands the playlist the LOAD just made current.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.example.btsidol.Audio424972.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fname = intent.getStringExtra("com.example.btsidol.PlaylistManager.extra.FILENAME");
                // The default is one day; createLoadIntent passes 0 instead, which turns the age
                // check off.
                final long maxAgeMillisecs = intent.getLongExtra("com.example.btsidol.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // A null or empty name yields an ERROR_LOADING broadcast, with the filename extra
                // left out when the name is null.
                if ((fname == null) || "".equals(fname)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fname, null);
                    return;
                }

                // loadPlaylist records its own outcome status (FRESH, STALE, NOT_FOUND or
                // ERROR_LOADING) before returning.
                Playlist playlist = loadPlaylist(fname, maxAgeMillisecs);
                // Cancellation is checked before the result, so a fully read playlist is still
                // discarded if CANCEL arrived meanwhile.
                if (cancelled || ((fileIo != null) && fileIo.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fname, null);
                    return;
                } else if (playlist == null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.example.btsidol.Audio424972.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.example.btsidol.PlaylistManager.extra.STATUS", status.name());
                    broadcast.putExtra("com.example.btsidol.PlaylistManager.extra.FILENAME", fname);
                    broadcastManager.sendBroadcast(broadcast);
                } else {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.example.btsidol.Audio424972.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist becomes current before the broadcast goes out, so receivers
                        // that call getCurrentPlaylist see it.
                        currentPlaylist = playlist;
                        broadcast.putExtra("com.example.btsidol.PlaylistManager.extra.FILENAME", fname);
                        broadcast.putExtra("com.example.btsidol.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if ("com.example.btsidol.Audio424972.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on a snapshot of the static field, so a later setCurrentPlaylist does not
                // affect this expansion.
                Playlist originalPlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;
                String expandedPlaylistId = null;
                if (originalPlaylist != null) {
                    expandedPlaylistId = originalPlaylist.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // A missing resource id defaults to 0, and getStringArray(0) throws
                // Resources.NotFoundException, so callers must supply all four ids.
                final int filesResId = intent.getIntExtra("com.example.btsidol.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.example.btsidol.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.example.btsidol.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.example.btsidol.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String fname = intent.getStringExtra("com.example.btsidol.PlaylistManager.extra.FILENAME");
                // A null name passes the emptiness test. If the flag is set, savePlaylist then
                // rejects it: null name, then flag true, then ERROR_SAVING plus an error
                // broadcast.
                final boolean saveAfterExpanding = !"".equals(fname) && intent.getBooleanExtra("com.example.btsidol.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false /* defaultValue */);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylist.id);
                    return;
                } else if (originalPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // Assigned to the field before expand runs so a concurrent CANCEL can stop
                        // it mid-expansion.
                        expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
                        if (expander != null) {
                            final String[] filenames = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);
                            expander.description = originalPlaylist.description;
                            expander.coverUrl = originalPlaylist.coverUrl;
                            expander.author = originalPlaylist.author;
                            expander.category = originalPlaylist.category;
                            // The four resource arrays go to expand together. The description,
                            // cover, author and category copied above carry the original's
                            // metadata into the built playlist.
                            expandedPlaylist = expander.expand(filenames, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancelled expander takes precedence over any result it produced.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, expandedPlaylistId);
                    return;
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The service is given the expanded playlist before currentPlaylist is
                    // switched to it.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    Intent broadcast = new Intent();
                    if (expandedPlaylist != null) {
                        broadcast.setAction("com.example.btsidol.Audio424972.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcast.putExtra("com.example.btsidol.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    // Saving runs after the EXPANDED broadcast, so the status then moves on to
                    // SAVING and ends as SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, fname);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, expandedPlaylistId);
                }
            } else if ("com.example.btsidol.Audio424972.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever playlist is current when this intent is dequeued.
                setStatus(PlaylistStatus.SAVING);
                final String fname = intent.getStringExtra("com.example.btsidol.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, fname);
            } else if ("com.example.btsidol.Audio424972.PlaylistManager.action.CANCEL".equals(action)) {
                ; // handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect at once instead
     * of waiting behind queued work. The intent is still passed to super, which queues it for
     * onHandleIntent, and there it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.example.btsidol.Audio424972.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                // Fast-abort ongoing calculations
                if (fileIo != null) {
                    fileIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stops the whole service without waiting for intents still in the queue.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    //-----

    private void setStatus(PlaylistStatus status) {
        // commit writes synchronously, so a readStatus call made after this returns sees the new
        // value.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.example.btsidol.Audio424972.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String key = "STATUS";
                editor.putString(key,status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns null if the open was aborted, the cache is stale or the file failed. Only a
     * completed read notifies AudioService.
     */
    private Playlist loadPlaylist(String fname, final long maxAgeMillisecs) {
        fileIo = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (fileIo != null) {
            boolean ioCompleted = false;
            PlaylistStatus failure = null;
            try {
                // The time is taken before open, so age is measured from when the request began.
                long currentTime = System.currentTimeMillis();
                fileIo.open(this, fname);
                // An aborted or failed open returns null with the status left unchanged.
                if (fileIo.isCancelled() || fileIo.isFailed()) {
                    ; // aborted
                } else {
                    long cacheAgeMillisecs = currentTime - fileIo.timestamp;
                    // For example, with the default maximum of 86,400,000 ms, a timestamp
                    // 90,000,000 ms old is marked STALE. A timestamp in the future (negative age)
                    // is also STALE, and a maximum of 0 or less skips this check.
                    if ((maxAgeMillisecs > 0) && ((cacheAgeMillisecs < 0) || (cacheAgeMillisecs > maxAgeMillisecs))) {
                        setStatus(PlaylistStatus.STALE);
                        // Returning here skips both the read and the AudioService notification.
                        return null;
                    }
                    playlist = fileIo.read(this);
                    ioCompleted = true;
                }
            } catch(FileNotFoundException fnf) {
                failure = PlaylistStatus.NOT_FOUND;
            } catch(IOException ioe) {
                ioe.printStackTrace();
                failure = PlaylistStatus.ERROR_LOADING;
            }
            if (ioCompleted) {
                setStatus(PlaylistStatus.FRESH);
                // AudioService is notified on the worker thread, before onHandleIntent sends the
                // loaded broadcast.
                AudioService.onPlaylistLoaded(playlist);
            } else if (failure != null) {
                setStatus(failure);
            }
        }
        return playlist;
    }

    /**
     * Replaces fileIo with a saving loader. While the status is SAVING, onDestroy does not cancel
     * it.
     */
    private void savePlaylist(Playlist playlistToSave, String fname) {
        boolean ioCompleted = false;
        if ((playlistToSave == null) || (fname == null) || "".equals(fname)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fname, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        fileIo = new Playlist.PlaylistLoader(playlistToSave);
        if (fileIo == null) {
            return;
        }
        try {
            fileIo.save(this, fname);
            ioCompleted = true;
        } catch(IOException ioe) {
            // A failed write leaves ioCompleted false, which leads to ERROR_SAVING and an error
            // broadcast.
            ioe.printStackTrace();
        }
        if (ioCompleted) {
            setStatus(PlaylistStatus.SAVED);
            Intent broadcast = new Intent();
            broadcast.setAction("com.example.btsidol.Audio424972.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.example.btsidol.PlaylistManager.extra.FILENAME", fname);
            broadcastManager.sendBroadcast(broadcast);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fname, null);
        }
    }

    /**
     * Always carries the current status name. The filename and playlist id are added only when
     * non-null, so receivers must treat both as optional.
     */
    private void broadcastError(String fname, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.btsidol.Audio424972.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.btsidol.PlaylistManager.extra.STATUS", status.name());
        if (fname != null) {
            broadcast.putExtra("com.example.btsidol.PlaylistManager.extra.FILENAME", fname);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.example.btsidol.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }
}
