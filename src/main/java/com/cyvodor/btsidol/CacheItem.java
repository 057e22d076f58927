/*
 * One entry of an audio cache map. Its volatile fields let other threads read the latest values
 * while the map writes them, and the class is Serializable so it can be stored with the map.
 */
package com.cyvodor.btsidol;

import java.io.Serializable;

/**
 * One entry of an audio cache map. The fields are read from any thread; the map changes them.
 */
public class CacheItem implements Serializable {
    /**
     * Keep this fixed, or items serialized earlier can no longer be read back.
     */
    private static final long serialVersionUID = 1L;

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public volatile boolean pinned;                 // the file is kept in the cache
    public volatile String fileName = "";           // the stored file name in the cache directory
    public volatile CacheState state = CacheState.NONE;
    /**
     * A playback position, not a download percentage.
     */
    public volatile int progress;                   // saved playback position in ms

    /**
     * @return a new item that is in no map.
     */
    public static CacheItem emptyItem() {
        return new CacheItem();
    }
}
