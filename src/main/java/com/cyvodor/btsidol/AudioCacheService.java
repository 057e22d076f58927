package com.cyvodor.btsidol;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Manage audio file downloading and caching.
 * <p>
 * The service keeps a map of cached files in memory. Maps are loaded and saved as a whole by background
 * workers, individual item status can be updated at any time, and all state changes are sent as local broadcasts.
 */
@SuppressWarnings("WeakerAccess")
public class AudioCacheService extends Service implements AudioCacheListener {
    private String currentFile = "";                // name of the current map file
    /**
     * Null until onCreate registers the loader receiver; the equals checks treat null and empty
     * alike.
     */
    private String loadingFile;                     // the file currently being loaded (empty if not loading)
    private String queuedFile = "";                 // a cache file to load once the current save is done
    private String savingFile;                      // the file currently being saved (empty if not saving)
    /**
     * Raised by each download() call and lowered by each counted result. Foreground state is held
     * while it is above zero.
     */
    private int activeDownloads;                    // number of active downloads
    private long lastChangeTime;                    // last time the map changed

    AudioCacheMap cacheMap;                         // current cache map in memory
    LocalBroadcastManager localBroadcastManager;
    private long lastSaveTime;                      // last time the map was saved to a file

    // COMMUNICATE WITH LOCAL BROADCAST RECEIVERS
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheListener.StatusListener listener;

    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Static, so maps registered here are shared by every instance in the process.
     */
    private static Map<String,AudioCacheMap> cacheMaps;    // registered audio cache maps by file name

    /**
     * URIs this service counts as in progress; null whenever empty.
     */
    private Set<String> pendingDownloads = null;

    // The android notification using a cached builder
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * This static method registers a cache map for a cached file.
     *
     * @param filename the name of the cache file.
     * @param map the map to be cached. If null, any map registered for the file is removed.
     */
    public static void registerMap(String filename, AudioCacheMap map) {
        // sanity check
        if ((filename == null) || (filename.length() <= 0)) return;

        // if there is no current list, create a new one
        if (cacheMaps == null) {
            // ConcurrentHashMap rejects null keys and values, which the checks here keep out. The
            // map is static, so registrations outlive a single service instance.
            cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps == null) return;
        }
        // if a map was provided, cache it
        if (map != null) cacheMaps.put(filename, map);
        // otherwise discard if an old one exists
        else cacheMaps.remove(filename);
    }

    /**
     * This static method locates the registered map for a cache file
     * @param filename the cache filename
     * @return the cached map. Null if none found.
     */
    public static AudioCacheMap findMap(String filename) {
        // sanity check
        if ((filename == null) || (filename.length() <= 0)) return null;
        // if no maps are registered, return null
        if (cacheMaps == null) return null;

        // Returns null for an unregistered name, and before any map was ever registered.
        return cacheMaps.get(filename);
    }

    /**
     * If there are unsaved changes to the current map, save the map to a file.
     */
    private void saveCurrent() {

        // Nothing is written when no status changed since the last confirmed save.
        if (!hasChanged()) return;
        startSave(currentFile, cacheMap);
    }

    /**
     * Mark that a cached file has not been found
     *
     * @param context this application
     * @param filename the cache file that does not exist.
     */
    private static void markNotFound(Context context, String filename) {
        if ((filename == null) || (filename.length() <= 0)) return;

        // mark that the file has not been found
        final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;
        // apply writes in the background. requestLoad reads this flag from the same preferences to
        // skip the file.
        editor.putBoolean("notfound_" + filename, true);
        editor.apply();
    }

    /**
     * This method starts a background worker to save a cache map, unless that file is already being saved.
     *
     * @param filename the file to be saved
     * @param map the map to save.
     */
    private void startSave(String filename, AudioCacheMap map) {
        // sanity checks
        if ((filename == null) || (filename.length() == 0)) return;
        if (map == null) return;
        // Only one save per file runs at a time, and a second request while one runs is dropped,
        // not queued. savingFile is cleared when the saver reports SAVED, CANCELLED or ERROR for
        // that file.
        if (filename.equals(savingFile)) return;

        // create a save intent
        final Intent intent = new Intent(this, AudioCacheSaver.class);
        // The save intent carries only the file name. Registering the map first makes it reachable
        // through findMap under that name.
        registerMap(filename, map);
        intent.putExtra("com.example.btsidol.extra.FILENAME", filename);
        savingFile = filename;

        // send to background worker
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Check whether the cache has changed since it was last saved.
     *
     * @return true if the cache has changed since it was last saved.
     */
    private boolean hasChanged() {
        // Both times are wall-clock milliseconds. lastSaveTime is set when the saver reports
        // SAVED, not when the save starts. Both start at 0, so a fresh service reports no change.
        return (lastChangeTime > lastSaveTime);
    }

    // THREADED UTILITIES

    /**
     * This method starts a background worker to load a cache file, unless that file is already being loaded.
     *
     * @param filename the file to load.
     */
    final void startLoad(String filename) {
        // sanity checks
        if ((filename == null) || (filename.length() <= 0)) return;
        // A repeated load of the file already loading is dropped. loadingFile is cleared by LOADED
        // for the current file, or by CANCELLED, not-found or error results for that file.
        if (filename.equals(loadingFile)) return;

        final Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.example.btsidol.extra.FILENAME", filename);
        loadingFile = filename;

        startService(intent);
        // if this file was queued, remove it
        if (filename.equals(queuedFile)) queuedFile = "";
    }

    /**
     * This method will locate a registered map for a cache file and either switch to it, or load it in the background.
     *
     * @param filename the file to switch to.
     * @param  mergeCurrent if true, the current map is merged into the registered map before switching to it.
     */
    private void switchTo(String filename, boolean mergeCurrent) {

        // switch cacheMap to another file.
        final AudioCacheMap map = findMap(filename);
        // With no registered map, an empty map becomes current at once and is registered under the
        // name. When the loader reports LOADED, switchTo runs again and merges whatever collected
        // meanwhile into the map then registered for the name.
        if (map == null) {
            cacheMap = new AudioCacheMap(deleteCallback);
            cacheMap.statusListener = statusListener;
            registerMap(filename, cacheMap);
            // load the items from storage in the background.
            startLoad(filename);
        }
        else {
            // Callbacks are reattached because a registered map may have been built elsewhere, or
            // had them cleared in onDestroy.
            map.deleteCallback = deleteCallback;
            map.statusListener = statusListener;
            // The outgoing map is merged into the target only when asked. The identity check keeps
            // a map from merging into itself.
            if (mergeCurrent && (cacheMap != null) && (map != cacheMap)) map.merge(cacheMap);
            cacheMap = map;
        }
        currentFile = filename;
    }

    /**
     * If a given cache file is registered, and is not the current cache file,
     * merge the files and delete the old file.
     *
     * @param filename the file name to be discarded
     * @return true if merged and deleted, false otherwise
     */
    private boolean mergeAndDelete(String filename) {
        // sanity checks
        if ((filename == null) || (filename.length() <= 0)) return false;
        // if this is the active cache, cannot merge and delete
        if (filename.equals(currentFile)) return false;

        final AudioCacheMap map = findMap(filename);
        // Without a registered map the load result is ignored and nothing is deleted.
        if (map == null) return false;

        if (map != null) {
            map.deleteCallback = deleteCallback;
            map.statusListener = statusListener;
            // The current map's items go into the loaded map. That map then becomes current and
            // replaces the registration under currentFile. The loaded name stays registered until
            // it is removed below.
            if ((map != cacheMap) && (cacheMap != null)) map.merge(cacheMap);
            cacheMap = map;
            // replace mapping for current cache file
            registerMap(currentFile, cacheMap);
        }

        // delete the corresponding file
        final File file = getFileStreamPath(filename);
        final String path = file.getAbsolutePath();
        if (file.exists()) {
            final FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                @Override
                public final void onDeleteResult(final boolean deleted) {
                    // the result is ignored
                }
            });
            deleteTask.execute(path);
        }
        // The name is marked not found even when no file existed, so requestLoad never asks for it
        // again.
        markNotFound(this, filename);
        if ((filename != null) && (filename.length() > 0) && (cacheMaps != null)) cacheMaps.remove(filename);
        return true;
    }

    /**
     * The delete callback given to the cache maps.
     */
    private AudioCacheMap.DeleteCallback deleteCallback =
            new AudioCacheMap.DeleteCallback() {

        /**
         * This method is called when a delete operation completes. If successful, broadcast the deletion.
         * If not successful, broadcast an error message.
         *
         * @param url the url of the deleted item
         * @param path the path being deleted
         * @param result true if the file was deleted
         */
        @Override
        public final void onDeleteComplete(final String url, final String path, final boolean result) {
            // Maps report deletes they start themselves through this callback. deleteFile uses its
            // own FileDeleteTask listener instead.
            if (result) {
                // notify anyone listening on deletion with an intent containing the path
                broadcastDeleted(url, path);
            }
            else {
                // notify the UI of an error
                broadcastErrorFor(url, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    // start with an empty map until a cache file is loaded
    {
        // Field initializers and this block run in textual order, so deleteCallback is already set
        // here. statusListener is declared further down and is still null, which is why onCreate
        // and switchTo attach it.
        cacheMap = new AudioCacheMap(deleteCallback);
    }

    // COMMUNICATE WITH SERVICE LISTENERS

    /**
     * This method creates a local binder using ServiceBinder.
     *
     * @param intent the intent used to bind to the service. Not used.
     * @return the service binder
     */
    @Override
    public IBinder onBind(Intent intent) {
        // create a local service binder.
        return new ServiceBinder<>(this);
    }

    /**
     * Return true to have the service's onRebind method called when new clients bind to it.
     *
     * @param intent the intent used to bind to the service. Not used.
     * @return always true.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again after all had
        // unbound.
        return true;
    }

    /**
     * The status change listener given to the cache maps.
     * <p>
     * Whenever an item's status changes, the map is marked as changed and the new status is broadcast.
     */
    private AudioCacheListener.StatusListener statusListener =
            new AudioCacheListener.StatusListener() {

        /**
         * This method is called by the cache whenever it changes an item's status.
         *
         * @param filename the file of the item that changed
         * @param newState the new status of the item that changed
         */
        @Override
        public final void onStatusChanged(final String filename, final CacheItem.CacheState newState) {
            // Any status change from a map using this listener marks the cache unsaved, so the
            // next saveCurrent writes it.
            lastChangeTime = System.currentTimeMillis();
            final Intent broadcast = new Intent();
            broadcast.setAction("com.example.btsidol.AudioCache.broadcast.STATUS_CHANGE");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.example.btsidol.extra.STATUS", newState.name());
            broadcast.putExtra("com.example.btsidol.extra.FILE", filename);
            localBroadcastManager.sendBroadcast(broadcast);

            if (listener != null) {
                listener.onStatusChanged(filename, newState);
            }
        }
    };

    /**
     * This pass-through method sets the saved playback position of an item.
     *
     * @param filename the id of the item being modified.
     * @param newProgress the new progress level.
     */
    public final void setProgress(final String filename, final int newProgress) {
        if (cacheMap != null) cacheMap.setProgress(filename, newProgress);
    }

    /**
     * This pass-through method will synchronously set the state of the item with the specified filename
     *
     * @param filename the file being modified
     * @param newState the new state
     */
    public final void setStatus(String filename, CacheItem.CacheState newState) {
        if (cacheMap != null) cacheMap.setStatus(filename, newState);
    }

    // INTERNAL HOUSEKEEPING METHODS

    /**
     * This pass-through method sets the cached flag of an audio cache item.
     *
     * @param filename the file to modify
     * @param isPinned the new flag value.
     */
    public final void setPinned(String filename, boolean isPinned) {
        // The pinned flag is stored as the map's cached flag.
        if (cacheMap != null) cacheMap.setCached(filename, isPinned);
    }

    // FILE DOWNLOADER INTERFACE

    /**
     * This pass-through method downloads and caches a file when requested manually by the user.
     *
     * @param fromUri the URI from which to get the file.
     */
    public final boolean startDownload(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * This method downloads and caches a file.
     *
     * @param fromUri the URI from which to get the file.
     * @param overwrite set to true if the download should overwrite an existing file.
     * @param autoplay set to true if the file should play when downloaded
     * @param autoplayIntent a pending intent to send for autoplay.
     */
    @SuppressWarnings("UnusedReturnValue")
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A URI already in the pending set returns true without counting it again. A repeated
        // request therefore neither starts a second download nor raises activeDownloads twice.
        if (isPending(fromUri)) return true;
        // The cached builder keeps its last content text. Clearing it stops the previous
        // download's file name from showing.
        Notification notification = getNotificationBuilder().setContentText("").build();
        // Each request takes the foreground state and raises the count before any check. So every
        // early return below must lower the count again. A started download is released only by a
        // counted DOWNLOADED, CANCELLED or ERROR result, either from the downloader or from the
        // updater.
        activeDownloads++;
        // The same notification id is used for later progress updates, so they replace this
        // foreground notification rather than adding another.
        startForeground(R.id.audio_download_notification, notification);

        // sanity check
        if ((cacheMap == null) || (fromUri == null) || (fromUri.length() <= 0)) {
            // no download was started, release the foreground state taken above
            activeDownloads--;
            // The count is clamped at zero, so a result for a download this service never counted
            // cannot drive it negative.
            if (activeDownloads <= 0) {
                activeDownloads = 0;
                stopForeground(true);
            }
            return false;
        }

        // just in case the file already exists
        if (!overwrite && cacheMap.isCached(fromUri)) {
            // isCached alone is not taken as proof: the file on disk is checked too, and a missing
            // file falls through to a fresh download.
            final String toPath = cacheMap.getPath(fromUri);
            // actually verify that the file exists
            final File cacheFile = new File(toPath);
            if (cacheFile.exists()) {
                cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);

                // notify anyone who is listening
                final Intent broadcast = new Intent();
                broadcast.setAction("com.example.btsidol.AudioCache.broadcast.ALREADY_IN_CACHE");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.example.btsidol.extra.FROM_URI", fromUri);
                broadcast.putExtra("com.example.btsidol.extra.TO_PATH", toPath);
                localBroadcastManager.sendBroadcast(broadcast);

                // no download was started, release the foreground state taken above
                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    stopForeground(true);
                }

                // report success
                return true;
            }
        }

        // there is no file in the cache, download only when the cache storage is usable
        if (!StorageHelper.isWritable()) {
            // no download was started, release the foreground state taken above
            activeDownloads--;
            if (activeDownloads <= 0) {
                activeDownloads = 0;
                stopForeground(true);
            }
            return false;      // indicate that an error has occurred
        }

        // mark the file as queued in case it is slow to start downloading
        cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);
        // ensure that the directory exists.
        final File cacheDir = new File(cacheMap.getDirectory());
        // mkdirs returns false both on failure and when the directory already exists, so its
        // result is not used.
        cacheDir.mkdirs();
        // generate a new filename
        String toPath = cacheMap.generateFilename(fromUri);
        // and pre-emptively add it to cacheMap. Doing so allows status update events to resolve correctly.
        cacheMap.setPath(fromUri, toPath);
        // regenerate a full path
        toPath = cacheMap.getPath(fromUri);
        // ask the downloader to do the work.

        final Intent request = new Intent(this, FileDownloader.class);
        request.putExtra("com.example.btsidol.extra.FROM_URI", fromUri);
        request.putExtra("com.example.btsidol.extra.TO_PATH", toPath);
        request.putExtra("com.example.btsidol.extra.ACCEPT_HEADER", "audio/*");
        request.putExtra("com.example.btsidol.extra.AUTOPLAY", autoplay);
        // The current file name travels with the request and comes back on every downloader
        // broadcast. The receiver compares it with currentFile to decide whether the event belongs
        // to the current map.
        request.putExtra("com.example.btsidol.extra.AUDIO_CACHE_FILENAME", currentFile);
        request.putExtra("com.example.btsidol.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) request.putExtra("com.example.btsidol.extra.AUTOPLAY_INTENT", autoplayIntent);
        request.putExtra("com.example.btsidol.extra.OVERWRITE", overwrite);

        // cannot expect servers to send correct content types, must double-check
        final ArrayList<String> mimeTypes = new ArrayList<>();
        // possible MIME types to refuse
        mimeTypes.add("text/html");
        request.putStringArrayListExtra("com.example.btsidol.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
        startService(request);
        // Only this path marks the URI pending; the early returns above never do.
        addPending(fromUri);
        return true;
    }

    final boolean isPending(String fromUri) {
        return ((pendingDownloads != null) && (fromUri != null) && pendingDownloads.contains(fromUri));
    }

    private void addPending(String fromUri) {
        if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fromUri);
    }

    /**
     * Ask the updater to record a finished download in another cache file.
     *
     * @param cacheFile the cache file the download belongs to
     * @param key the URI that was downloaded
     * @param path the path of the downloaded file
     * @param source the download broadcast whose extras are passed on
     */
    private void startUpdater(String cacheFile, String key, String path, Intent source) {
        // sanity checks
        if ((cacheFile == null) || cacheFile.isEmpty()) return;
        if ((key == null) || key.isEmpty()) return;
        // A missing or empty TO_PATH means no update is requested.
        if ((path == null) || path.isEmpty()) return;

        final Intent update = new Intent("com.example.btsidol.AudioCacheUpdater.action.SET_DOWNLOADED",
                null, getApplicationContext(), AudioCacheUpdater.class);
        // The download broadcast's extras are copied onto the request. The updater receiver later
        // reads AUTOPLAY and AUTOPLAY_INTENT from the result. The extras put below are written
        // afterwards, so they override same-named keys from source.
        if (source != null) update.putExtras(source.getExtras());
        update.putExtra("com.example.btsidol.extra.AUDIO_CACHE_FILENAME", cacheFile);
        update.putExtra("com.example.btsidol.extra.KEY", key);
        update.putExtra("com.example.btsidol.extra.PATH", path);
        ContextCompat.startForegroundService(this, update);
    }

    /**
     * Returns the part after the last '/', or after the last '\\' only when there is no '/'. For
     * example "/x/cache/a1.mp3" gives "a1.mp3" and "dir\\b.ogg" gives "b.ogg". A name without
     * separators comes back unchanged, and null gives "".
     */
    private static String baseName(String path) {
        if (path == null) return "";

        int lastSlash = path.lastIndexOf('/');
        if (lastSlash < 0) lastSlash = path.lastIndexOf('\\');
        if (lastSlash >= 0) path = path.substring(lastSlash+1);
        return path;
    }

    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";
    /**
     * The builder is built once and reused, so content text and progress set on it carry over to
     * later builds until overwritten.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // setOnlyAlertOnce keeps the frequent progress updates from alerting each time.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID).
                    setContentTitle(getString(R.string.status_downloading)).
                    setCategory(NotificationCompat.CATEGORY_SERVICE).
                    setSmallIcon(android.R.drawable.stat_sys_download).
                    setTicker("").
                    setOnlyAlertOnce(true).
                    setOngoing(true).
                    setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * This receiver handles the file downloader's broadcasts, updates the cache map and
     * passes the events on to other listeners.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        /**
         * This method reacts to download events.
         *
         * @param context the context in which this receiver is registered.
         * @param intent the intent that triggered this broadcast.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            final String cacheFile = intent.getStringExtra("com.example.btsidol.extra.AUDIO_CACHE_FILENAME");
            // isCurrent is false when the extra is missing. Such events are then used only if the
            // current map already knows the URI.
            final boolean isCurrent = ((cacheFile != null) && cacheFile.equals(currentFile));

            if ("com.example.btsidol.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.example.btsidol.extra.FROM_URI");
                // sanity check
                if ((fromUri == null) || (fromUri.length() <= 0)) return;

                // use the event if it is for the current cache file, or the current map knows the item.
                if (isCurrent || cacheMap.isDownloaded(fromUri)) {
                    final String toPath = intent.getStringExtra("com.example.btsidol.extra.TO_PATH");
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    // Marking the URI pending here makes download() return early for it, and lets
                    // the matching result pass the isPending test below.
                    addPending(fromUri);

                    final Intent broadcast = new Intent();
                    broadcast.setAction("com.example.btsidol.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.example.btsidol.extra.FROM_URI", fromUri);
                    broadcast.putExtra("com.example.btsidol.extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast(broadcast);
                }
            }

            if ("com.example.btsidol.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.example.btsidol.extra.FROM_URI");
                // sanity check
                if ((fromUri == null) || (fromUri.length() <= 0)) return;

                // use the event if it is for the current cache file, or the current map knows the item.
                if (isCurrent || cacheMap.isDownloaded(fromUri)) {
                    final String toPath = intent.getStringExtra("com.example.btsidol.extra.TO_PATH");
                    cacheMap.setCached(fromUri, true);
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                    // if autoplay, trigger the pending intent.
                    if (intent.getBooleanExtra("com.example.btsidol.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.btsidol.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                                // not much else we can do here.
                            }
                        }
                    }

                    // indicate whether this download was counted by this service
                    boolean counted = (isCurrent || isPending(fromUri));
                    // download complete, remove from pending list
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        // The set is dropped when empty. isPending and addPending both accept a
                        // null set.
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    // notify other listeners
                    broadcastDownloaded(fromUri, toPath);

                    // we are done with this download
                    if (counted) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // The map is saved once, when the last counted download ends, rather
                            // than after every item.
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
                // if this download is for another cache file, have the updater record it
                if (!isCurrent) {
                    final String toPath = intent.getStringExtra("com.example.btsidol.extra.TO_PATH");
                    startUpdater(cacheFile, fromUri, toPath, intent);
                }
            }

            if ("com.example.btsidol.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.example.btsidol.extra.FROM_URI");
                // sanity check
                if ((fromUri == null) || (fromUri.length() <= 0)) return;

                // use the event if it is for the current cache file, or the current map knows the item.
                if (isCurrent || cacheMap.isDownloaded(fromUri)) {

                    // show the progress in the notification
                    final long progress = intent.getLongExtra("com.example.btsidol.extra.PROGRESS_BYTES", 0);
                    // Both byte counts default to 0 when the extra is absent.
                    final long total = intent.getLongExtra("com.example.btsidol.extra.TOTAL_BYTES", 0);

                    String message = "";

                    final String toPath = intent.getStringExtra("com.example.btsidol.extra.TO_PATH");
                    if (toPath != null) {
                        message = AudioCacheService.baseName(toPath);
                    }

                    final Notification notification = getNotificationBuilder().setContentText(message).setProgress((int)total, (int)progress, false).build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if ("com.example.btsidol.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.example.btsidol.extra.FROM_URI");
                // sanity check
                if ((fromUri == null) || (fromUri.length() <= 0)) return;

                // use the event if it is for the current cache file, or the current map knows the item.
                if (isCurrent || cacheMap.isDownloaded(fromUri)) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                    // indicate whether this download was counted by this service
                    boolean counted = (isCurrent || isPending(fromUri));
                    // A result for a download this service did not count still updates the item's
                    // status but leaves activeDownloads alone.
                    if (counted) {
                        // cancellation completed, remove from pending list
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        // we are done with this download
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.example.btsidol.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.btsidol.extra.FROM_URI");
                // sanity check
                if ((fromUri == null) || (fromUri.length() <= 0)) return;

                // use the event if it is for the current cache file, or the current map knows the item.
                if (isCurrent || cacheMap.isDownloaded(fromUri)) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
                    final String errorMessage = intent.getStringExtra("com.example.btsidol.extra.ERROR_MESSAGE");

                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction("com.example.btsidol.AudioCache.broadcast.ERROR");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The downloader's message goes in the FILE extra here. broadcastError
                        // sends the same action with an empty FILE.
                        broadcast.putExtra("com.example.btsidol.extra.FILE", errorMessage);
                        localBroadcastManager.sendBroadcast(broadcast);
                    } else {
                        broadcastError();
                    }

                    // indicate whether this download was counted by this service
                    boolean counted = (isCurrent || isPending(fromUri));
                    if (counted) {
                        // download complete, remove from pending list
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Request cancellation of a download
     *
     * Use the app context to ensure that the downloader receives the cancel request.
     *
     * @param fromUri the URI to be cancelled.
     */
    public final void cancelDownload(String fromUri) {
        // sanity check
        if (cacheMap == null || (fromUri == null) || (fromUri.length() <= 0)) return;
        // if the item is downloading or queued, request cancellation
        final CacheItem.CacheState state = cacheMap.getStatus(fromUri);
        // Only QUEUED and DOWNLOADING items have a download to cancel; other states are left
        // alone.
        if ((state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING)) {
            final Intent intent = new Intent("com.example.btsidol.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.example.btsidol.extra.FROM_URI", fromUri);
            intent.putExtra("com.example.btsidol.extra.TIMESTAMP", System.currentTimeMillis());
            // currentFile lets the CANCELLED result match isCurrent in the receiver.
            intent.putExtra("com.example.btsidol.extra.AUDIO_CACHE_FILENAME", currentFile);
            startService(intent);
        }
    }

    /**
     * This method deletes the cached file for the specified URL in the current map.
     *
     * @param filename the URL whose cached file is deleted
     */
    public final boolean deleteFile(final String filename) {
        // sanity check
        if ((cacheMap == null) || (filename == null) || (filename.length() <= 0)
                || !StorageHelper.isWritable()) return false;
        if (!cacheMap.isCached(filename)) return false;

        // must check that the path isn't empty.
        final String path = cacheMap.getPath(filename);
        // A cached item with no path counts as deleted without touching the disk.
        if ((path == null) || (path.length() <= 0)) return true;

        final File cacheFile = new File(path);
        // The map says cached but the file is gone, so the record is reset to match the disk.
        if (!cacheFile.exists()) {
            // cacheFile does not exist, but map has a record. Fix it.
            cacheMap.setCached(filename, false);
            cacheMap.setStatus(filename, CacheItem.CacheState.READY);
            return true;
        }

        // otherwise Offload the delete request to a worker
        final FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
            @Override
            public final void onDeleteResult(final boolean result) {
                // The map changes only after the file is gone, so a failed delete leaves the item
                // cached.
                if (result) {
                    cacheMap.setCached(filename, false);
                    cacheMap.setStatus(filename, CacheItem.CacheState.READY);
                    broadcastDeleted(filename, path);
                } else {
                    broadcastErrorFor(filename, getString(R.string.unable_to_delete_file, path));
                }
            }
        });
        deleteTask.execute(path);
        // true means the delete was started, not finished; the outcome arrives as a DELETED or
        // ERROR broadcast.
        return true;
    }

    /**
     * This pass-through method returns the CacheItem with the given url.
     * Note: do not cache the item, its status may change.
     *
     * @param filename the file to search
     * @return the item, or an empty item if there is no map.
     */
    public final CacheItem getItem(String filename) {
        if (cacheMap != null) return cacheMap.getItem(filename);
        else return CacheItem.emptyItem();
    }

    /**
     * This getter method tells whether the current map has an item for a given URI.
     *
     * @param filename the URI to look up
     * @return true if the map has an item for it, false otherwise
     */
    public final boolean isDownloaded(String filename) {
        if (cacheMap != null) return cacheMap.isDownloaded(filename);
        else return false;
    }

    /**
     * This getter method returns the current cache status of a given item in the current map.
     *
     * @param filename the file to query for cache status
     * @return true if the file is cached, false otherwise
     */
    public final boolean isCached(String filename) {
        // sanity check
        if (cacheMap != null) return cacheMap.isCached(filename);
        else return false;
    }

    /**
     * This getter method returns the path to a given item in the current map.
     *
     * @param filename the file to locate
     * @return the corresponding path, or an empty string if there is no map.
     */
    public final String getCachePath(String filename) {
        // sanity check
        if (cacheMap != null) return cacheMap.getPath(filename);
        else return "";
    }

    /**
     * This method switches the service to another cache file. If no file is current yet, the current map
     * is merged into the new one; otherwise the current map is registered and saved first.
     *
     * @param cacheFile name of the file to switch to
     */
    public final void setCurrentFile(final String cacheFile) {
        // sanity check: handle empty names gracefully
        if (cacheFile.length() <= 0) return;

        // cacheFile must not be null; only an empty name is tolerated above.
        if (cacheMap != null) {
            // the file is already opened, nothing to do
            if (cacheFile.equals(currentFile)) return;

            // no current file yet, keep the current map's items
            if ((currentFile == null) || (currentFile.length() <= 0)) {
                // Before any file is set, the in-memory map may already hold items, and merging
                // keeps them in the target file's map.
                switchTo(cacheFile, true);
                return;
            }
            // The outgoing map is registered and saved under its own name first. It is not merged
            // into the new map.
            registerMap(currentFile, cacheMap);
            saveFile(currentFile);
        }
        switchTo(cacheFile, false);
    }

    /**
     * This method asks a background worker to load a saved cache file and merge it into the
     * current map, unless the file is known to be missing or is the current file.
     *
     * @param filename the file to retrieve
     */
    public final void requestLoad(final String filename) {
        // sanity check
        if (filename.length() <= 0) return;
        // skip files that are already known to be missing
        final SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        // A file once marked missing is skipped for good; markNotFound sets the flag, and nothing
        // here clears it. filename must not be null.
        if (prefs != null) {
            if (prefs.getBoolean("notfound_" + filename, false)) return;
        }
        // do nothing if it is already the loaded file
        if (filename.equals(currentFile)) return;

        final Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.example.btsidol.extra.FILENAME", filename);
        // MERGE_AND_DELETE makes the loader receiver fold this file into the current map and
        // delete it, instead of switching to it.
        intent.putExtra("com.example.btsidol.extra.MERGE_AND_DELETE", true);
        startService(intent);
    }

    /**
     * This method saves the current map to the given file in the background.
     */
    private void saveFile(String filename) {
        startSave(filename, cacheMap);
    }

    /**
     * This method initializes the service on creation.
     *
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) (getSystemService(NOTIFICATION_SERVICE));
        // Notification channels exist only from Android O on, and there the channel must exist
        // before the first download notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_LOW shows download progress without sound.
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The static AudioCacheMap.EMPTY is never made current, so no listener is attached to a
        // shared instance.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
            cacheMap = new AudioCacheMap(deleteCallback);
        }
        // The map from the instance initializer has no status listener yet. Attaching it makes
        // each status change mark the cache changed and broadcast.
        cacheMap.statusListener = statusListener;

        if (downloaderReceiver == null) {
            // register on downloads
            IntentFilter allDownloads = new IntentFilter("com.example.btsidol.FileDownloader.broadcast.DOWNLOADED");
            allDownloads.addAction("com.example.btsidol.FileDownloader.broadcast.DOWNLOADING");
            allDownloads.addAction("com.example.btsidol.FileDownloader.broadcast.PROGRESS");
            allDownloads.addAction("com.example.btsidol.FileDownloader.broadcast.CANCELLED");
            allDownloads.addAction("com.example.btsidol.FileDownloader.broadcast.ERROR");
            allDownloads.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, allDownloads);
            }
        }

        if (saverReceiver == null) {
            // register for saves
            IntentFilter allSaves = new IntentFilter("com.example.btsidol.AudioCacheSaver.broadcast.SAVED");
            allSaves.addAction("com.example.btsidol.AudioCacheSaver.broadcast.CANCELLED");
            allSaves.addAction("com.example.btsidol.AudioCacheSaver.broadcast.ERROR");
            allSaves.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, allSaves);
                // Cleared together with registering the receiver, so a save counts as in progress
                // only while its result can be received.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            // register for loads
            IntentFilter allLoads = new IntentFilter("com.example.btsidol.AudioCacheLoader.broadcast.LOADED");
            allLoads.addAction("com.example.btsidol.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            allLoads.addAction("com.example.btsidol.AudioCacheLoader.broadcast.CANCELLED");
            allLoads.addAction("com.example.btsidol.AudioCacheLoader.broadcast.ERROR");
            allLoads.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, allLoads);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            // register for updates
            IntentFilter allUpdates = new IntentFilter("com.example.btsidol.AudioCacheUpdater.broadcast.SAVED");
            allUpdates.addAction("com.example.btsidol.AudioCacheUpdater.broadcast.CANCELLED");
            allUpdates.addAction("com.example.btsidol.AudioCacheUpdater.broadcast.ERROR");
            allUpdates.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, allUpdates);
            }
        }
    }

    /**
     * This receiver gets the results of the AudioCacheUpdater.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.example.btsidol.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.example.btsidol.extra.KEY");
                // sanity check
                if ((fromUri == null) || (fromUri.length() <= 0)) {
                     return;
                }

                // complete, broadcast the event.
                final String toPath = intent.getStringExtra("com.example.btsidol.extra.PATH");

                // if autoplay, trigger the pending intent.
                if (intent.getBooleanExtra("com.example.btsidol.extra.AUTOPLAY", false)) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.btsidol.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // not much else we can do here.
                        }
                    }
                }

                // Only a URI still pending was counted here and not yet released. The DOWNLOADED
                // branch of the download receiver may already have removed it.
                if (isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    broadcastDownloaded(fromUri, toPath);
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrent();
                        stopForeground(true);
                    }
                }
                else {
                    // Listeners hear of the download whether or not this service counted it.
                    broadcastDownloaded(fromUri, toPath);
                }
            }

            if ("com.example.btsidol.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.example.btsidol.extra.KEY");
                // sanity check
                if ((fromUri == null) || (fromUri.length() <= 0)) {
                    return;
                }

                // The release rule is the same as for SAVED, without the downloaded broadcast.
                if (isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrent();
                        stopForeground(true);
                    }
                }
            }

            if ("com.example.btsidol.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.example.btsidol.extra.KEY");
                // sanity check
                if ((fromUri == null) || (fromUri.length() <= 0)) return;

                if (isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrent();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * This receiver gets the results of the AudioCacheSaver.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        /**
         * This method is called when a save worker reports a result. Results for files other than
         * the one being saved are ignored. Once the save is over, a queued file is loaded.
         *
         * @param context the UI context
         * @param intent the Intent that was sent
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.example.btsidol.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // ignore files that are not being saved
                final String filename = intent.getStringExtra("com.example.btsidol.extra.FILENAME");
                // A result for a file other than savingFile must not clear the guard or move
                // lastSaveTime.
                if ((filename == null) || !filename.equals(savingFile)) return;
                // hasChanged stays false from here until the next status change.
                lastSaveTime = System.currentTimeMillis();

                // broadcast the event
                final Intent broadcast = new Intent();
                broadcast.setAction("com.example.btsidol.AudioCache.broadcast.SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.example.btsidol.extra.FILENAME", filename);
                localBroadcastManager.sendBroadcast(broadcast);
                savingFile = "";

                // A queued load starts only once the save has ended, whatever its outcome.
                if ((queuedFile != null) && (queuedFile.length() > 0)) {
                    startLoad(queuedFile);
                    queuedFile = "";
                }
            }

            if ("com.example.btsidol.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.example.btsidol.extra.FILENAME");
                if ((filename == null) || !filename.equals(savingFile)) return;
                broadcastCancelled(filename);
                savingFile = "";
                if ((queuedFile != null) && (queuedFile.length() > 0)) {
                    startLoad(queuedFile);
                    queuedFile = "";
                }
            }

            if ("com.example.btsidol.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.example.btsidol.extra.FILENAME");
                if ((filename == null) || !filename.equals(savingFile)) return;
                broadcastError();
                savingFile = "";
                if ((queuedFile != null) && (queuedFile.length() > 0)) {
                    startLoad(queuedFile);
                    queuedFile = "";
                }
            }
        }
    }

    final void broadcastError() {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.example.btsidol.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.btsidol.extra.FILE", "");
        localBroadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastDownloaded(final String fromUri, final String toPath) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.example.btsidol.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.btsidol.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.example.btsidol.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastDeleted(final String fromUri, final String toPath) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.example.btsidol.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.btsidol.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.example.btsidol.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastErrorFor(final String file, final String errorMessage) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.example.btsidol.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.btsidol.extra.ERROR_MESSAGE", errorMessage);
        broadcast.putExtra("com.example.btsidol.extra.FILE", file);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * This receiver gets the results of the AudioCacheLoader.
     * <p>
     * A load either replaces the current file's map, or, when merge and delete was requested,
     * merges another file into the current map and deletes that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        /**
         * This method is called when a load worker reports a result.
         *
         * @param context the UI context
         * @param intent the Intent that was sent
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.example.btsidol.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // A plain load of a file that is no longer current returns below, so its result is
                // dropped.
                final String filename = intent.getStringExtra("com.example.btsidol.extra.FILENAME");
                // sanity check
                if ((filename == null) || (filename.length() <= 0)) return;

                // a plain load: switch to the loaded map
                if (!intent.getBooleanExtra("com.example.btsidol.extra.MERGE_AND_DELETE", false)) {
                    // ignore loads of files that are not current
                    if (!filename.equals(currentFile)) return;

                    // merge the current map into the loaded map
                    switchTo(filename, true);
                    // the queued file has now been loaded
                    if (filename.equals(queuedFile)) queuedFile = "";

                    // notify any broadcast listeners
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    loadingFile = "";

                }
                // otherwise attempt to merge with the loaded file and remove from cacheMaps
                else {
                    // mergeAndDelete returns false for an empty name, the current file, or a name
                    // with no registered map. In those cases nothing is broadcast.
                    if (!mergeAndDelete(filename)) return;
                    // notify any broadcast listeners
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                }
            }

            if ("com.example.btsidol.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.example.btsidol.extra.FILENAME");
                // Cancellations matter only for the file still being loaded.
                if ((filename == null) || !filename.equals(loadingFile)) return;
                broadcastCancelled(filename);
                loadingFile = "";
            }

            if ("com.example.btsidol.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.example.btsidol.extra.FILENAME");
                // if mergeAndDelete was requested and the file was not found, mark the file as not found
                // so that it is not requested again.
                // if mergeAndDelete was not requested but the file was not found, notify the UI
                if (intent.getBooleanExtra("com.example.btsidol.extra.MERGE_AND_DELETE", false)) {
                    // A missing merge source is only recorded, and the UI hears nothing.
                    markNotFound(AudioCacheService.this, filename);
                } else if (((filename != null) && filename.equals(loadingFile))) {
                    broadcastError();
                    loadingFile = "";
                }
            }

            if ("com.example.btsidol.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Errors of merge loads are dropped without a broadcast.
                final String filename = intent.getStringExtra("com.example.btsidol.extra.FILENAME");
                // if mergeAndDelete was not requested, notify the UI
                if (!intent.getBooleanExtra("com.example.btsidol.extra.MERGE_AND_DELETE", false)
                        && ((filename != null) && filename.equals(loadingFile))) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    final void broadcastLoaded(final String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.example.btsidol.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.btsidol.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastCancelled(String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.example.btsidol.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.btsidol.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * This method is called when Android shuts down the service.
     *
     * @see Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        // Receivers go first, so no worker result reaches this instance while it is being torn
        // down.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // THIS IS THE LAST CHANCE TO SAVE!
        saveCurrent();

        // remove references
        if (cacheMap != null) {
            // The map stays registered in the static cacheMaps and can outlive this service.
            // Clearing its callbacks drops its references to this instance. saveCurrent above must
            // run while cacheMap is still set.
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /*
     *  This method is called by the framework when the AudioCacheService is started from
     *  another application component. The intent's action selects the request.
     *
     *  @return START_NOT_STICKY
     *
     *  @see android.app.Service#onStartCommand()
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        // Every start intent must carry an action, or this line throws. With START_NOT_STICKY the
        // system does not restart the service with a null intent.
        final String action = intent.getAction();

        if (action.equals("com.example.btsidol.AudioCache.action.START")) {
            // starting the service is all that is needed
        }
        else if (action.equals("com.example.btsidol.AudioCache.action.SAVE_CACHE")) {
            // save the map immediately
            String filename = intent.getStringExtra("com.example.btsidol.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current file. With neither, saveFile
            // gets an empty name and startSave does nothing.
            if (((filename == null) || (filename.length() == 0)) && (currentFile != null) && (currentFile.length() > 0)) {
                filename = currentFile;
            }

            // unless a save was requested only if the data has changed and it hasn't, save the file
            if (!intent.getBooleanExtra("com.example.btsidol.extra.ONLY_IF_CHANGED", false) || hasChanged()) {
                // With ONLY_IF_CHANGED the save is skipped while hasChanged is false; without it
                // the file is written even if unchanged.
                saveFile(filename);
            }
        }
        else if (action.equals("com.example.btsidol.AudioCache.action.LOAD_CACHE")) {
            // ensure that the new map is up to date
            String filename = intent.getStringExtra("com.example.btsidol.extra.FILENAME");
            if (((filename == null) || (filename.length() == 0)) && (currentFile != null) && (currentFile.length() > 0)) {
                filename = currentFile;
            }
            // The same fallback applies, and startLoad ignores an empty name.
            startLoad(filename);
        }
        else if (action.equals("com.example.btsidol.AudioCache.action.SET_ITEM")) {
            // not handled
        }
        else if (action.equals("com.example.btsidol.AudioCache.action.DOWNLOAD")) {
            // This takes the same path as startDownload, but OVERWRITE and AUTOPLAY come from the
            // caller.
            download(intent.getStringExtra("com.example.btsidol.extra.FROM_URI"),
                    intent.getBooleanExtra("com.example.btsidol.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.example.btsidol.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.example.btsidol.extra.AUTOPLAY_INTENT"));
        }
        else if (action.equals("com.example.btsidol.AudioCache.action.DELETE")) {
            deleteFile(intent.getStringExtra("com.example.btsidol.extra.FROM_URI"));
        }

        // don't want the system to recreate the service
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(final Intent intent) {
        super.onTaskRemoved(intent);
    }
}
