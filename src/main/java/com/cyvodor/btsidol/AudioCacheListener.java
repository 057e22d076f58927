/*
 * Groups the callback that AudioCacheMap.setStatus calls, outside its lock, only when an item's
 * state really changes.
 */
package com.cyvodor.btsidol;

/**
 * Listener types of the audio cache.
 */
public interface AudioCacheListener {

    /**
     * Told by a cache map whenever an item's status changes.
     */
    interface StatusListener {
        void onStatusChanged(String filename, CacheItem.CacheState newState);
    }
}
