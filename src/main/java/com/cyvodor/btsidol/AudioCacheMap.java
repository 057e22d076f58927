/*
 * Map from a key to a CacheItem holding a pinned flag, file name, state and progress, where every
 * access to items happens under the map's own lock. Writes create items through itemFor, while
 * reads of unknown keys go through getItem and add nothing. writeTo saves the whole map with Java
 * serialization and readFrom rebuilds it. generateFilename picks names that no item and no file in
 * the cache directory already uses.
 */
package com.cyvodor.btsidol;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The cached audio files by URI. Safe to use from any thread; saved to and read from a private file.
 */
public class AudioCacheMap {

    /**
     * Told of deletes the map starts itself.
     */
    public interface DeleteCallback {
        void onDeleteComplete(String url, String path, boolean result);
    }

    /**
     * A shared empty map, never made current.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public volatile AudioCacheListener.StatusListener statusListener;
    public volatile DeleteCallback deleteCallback;

    private final HashMap<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    /**
     * Read a map saved with writeTo from the app's private files.
     *
     * @throws java.io.FileNotFoundException if there is no such file.
     */
    @SuppressWarnings("unchecked")
    public static AudioCacheMap readFrom(Context context, String filename) throws IOException {
        // A loaded map starts with no delete callback and no status listener.
        final AudioCacheMap map = new AudioCacheMap(null);
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename))) {
            map.items.putAll((Map<String, CacheItem>) in.readObject());
        } catch (ClassNotFoundException | ClassCastException e) {
            throw new IOException(e);
        }
        return map;
    }

    /**
     * Save the map to the app's private files.
     */
    public synchronized void writeTo(Context context, String filename) throws IOException {
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))) {
            // Written while the lock is held, so the saved map never shows a half-applied update.
            out.writeObject(items);
        }
    }

    /**
     * Copy the other map's items into this one; they replace items with the same key.
     */
    public void merge(AudioCacheMap other) {
        // Items are copied under the other map's lock, then added under this one's. The two locks
        // are never held together, so two maps merging into each other cannot deadlock, and later
        // changes in the other map do not reach these copies. No status listener is told of merged
        // items.
        final Map<String, CacheItem> copies = new HashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                final CacheItem item = entry.getValue();
                final CacheItem copy = new CacheItem();
                copy.pinned = item.pinned;
                copy.fileName = item.fileName;
                copy.state = item.state;
                copy.progress = item.progress;
                copies.put(entry.getKey(), copy);
            }
        }
        synchronized (this) {
            items.putAll(copies);
        }
    }

    /**
     * Callers hold the lock; because this creates the item, any setter alone, such as setProgress
     * or setCached, makes isDownloaded true for the key.
     */
    private CacheItem itemFor(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized void setProgress(String key, int progress) {
        itemFor(key).progress = progress;
    }

    /**
     * Set an item's state, adding the item if it is new. A change is told to the status listener.
     */
    public void setStatus(String key, CacheItem.CacheState newState) {
        synchronized (this) {
            final CacheItem item = itemFor(key);
            if (item.state == newState) return;
            item.state = newState;
        }
        // The volatile field is read once into a local, so a listener cleared by another thread
        // between the check and the call cannot lead to a null call; the call happens after the
        // lock is released.
        final AudioCacheListener.StatusListener listener = statusListener;
        if (listener != null) listener.onStatusChanged(key, newState);
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        return getItem(key).state;
    }

    public synchronized void setCached(String key, boolean cached) {
        itemFor(key).pinned = cached;
    }

    public synchronized boolean isCached(String key) {
        return getItem(key).pinned;
    }

    /**
     * @return true if the map has an item for the key.
     */
    public synchronized boolean isDownloaded(String key) {
        return items.containsKey(key);
    }

    /**
     * @return the item, or an empty item for an unknown key.
     */
    public synchronized CacheItem getItem(String key) {
        final CacheItem item = items.get(key);
        return (item != null) ? item : CacheItem.emptyItem();
    }

    /**
     * @return the directory of the cached files: the app's own folder on the external storage.
     */
    public String getDirectory() {
        return Environment.getExternalStorageDirectory() + File.separator + "Android" + File.separator + "data"
                + File.separator + AudioCacheMap.class.getPackage().getName() + File.separator + "audio_cache";
    }

    /**
     * @return a file name in the directory that no file and no item uses yet, after the URI's last segment.
     */
    public synchronized String generateFilename(String fromUri) {
        String name = Uri.parse(fromUri).getLastPathSegment();
        // Characters other than letters, digits, dot, underscore and hyphen become underscores,
        // and a name of only dots, or none at all, becomes audio.
        name = (name == null) ? "" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.replace(".", "").isEmpty()) name = "audio";
        final int dot = name.lastIndexOf('.');
        // A dot at index 0 is not treated as an extension separator: .mp3 keeps stem .mp3 and no
        // extension, so a clash gives .mp3-1.
        final String stem = (dot > 0) ? name.substring(0, dot) : name;
        final String extension = (dot > 0) ? name.substring(dot) : "";
        final ArrayList<String> used = new ArrayList<>();
        for (CacheItem item : items.values()) used.add(item.fileName);
        // Numbers count up from 1 until a name is free, checking both item file names and files on
        // disk: if song.mp3 is taken it becomes song-1.mp3, then song-2.mp3.
        for (int n = 1; used.contains(name) || new File(getDirectory(), name).exists(); n++) {
            name = stem + "-" + n + extension;
        }
        return name;
    }

    public synchronized void setPath(String key, String fileName) {
        itemFor(key).fileName = fileName;
    }

    /**
     * @param keyOrName an item's key, or a file name stored in an item
     * @return the full path of the item's file, or "" if there is none.
     */
    public synchronized String getPath(String keyOrName) {
        String name = getItem(keyOrName).fileName;
        // When the argument is not a key with a file name, it is accepted as a file name if some
        // item stores exactly that name. A key whose item holds a.mp3 and the name a.mp3 itself
        // both give the directory, a separator and a.mp3.
        if (name.isEmpty()) {
            for (CacheItem item : items.values()) {
                if (item.fileName.equals(keyOrName)) name = keyOrName;
            }
        }
        return name.isEmpty() ? "" : getDirectory() + File.separator + name;
    }
}
