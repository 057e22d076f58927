/*
 * Fixed cache switches: caching and auto-download are both always on.
 */
package com.cyvodor.btsidol;

/**
 * The cache settings read by the audio screens' cache tasks.
 */
public final class CacheSettings {

    /**
     * @return true if downloaded items stay pinned while their file exists.
     */
    public static boolean isCachingEnabled() {
        return true;
    }

    /**
     * @return true if queued downloads are restarted.
     */
    public static boolean isAutoDownload() {
        return true;
    }
}
