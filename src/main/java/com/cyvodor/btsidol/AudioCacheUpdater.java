/*
 * Records one finished download in a cache file other than the current one, then reports SAVED or
 * ERROR under its own broadcast prefix. It looks for the map in three places in order: the map
 * registered under the file name, then the map read from the file, then a new empty map. It marks
 * the KEY entry as downloaded at PATH and writes the whole map back.
 */
package com.cyvodor.btsidol;

import android.content.Intent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background worker that records a finished download in a cache file other than the current one
 * and reports SAVED or ERROR with the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 * It is started as a foreground service.
 */
public class AudioCacheUpdater extends AudioCacheSaver {

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.example.btsidol.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.example.btsidol.extra.KEY");
        final String path = intent.getStringExtra("com.example.btsidol.extra.PATH");

        String result;
        try {
            // the registered map if there is one, else the saved file, else a new map
            AudioCacheMap map = AudioCacheService.findMap(filename);
            // FileNotFoundException is caught apart from the outer IOException: a missing file
            // starts a new map, while any other read failure ends in ERROR.
            if (map == null) {
                try {
                    map = AudioCacheMap.readFrom(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            // Only the file's name is stored, not its directory: for example "/some/dir/abc.mp3"
            // is stored as "abc.mp3".
            map.setPath(key, new File(path).getName());
            map.setCached(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            // Writing happens after all three setters, so the file never holds the entry half
            // updated. Any failure here turns the result into ERROR.
            map.writeTo(this, filename);
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        sendResult("com.example.btsidol.AudioCacheUpdater.broadcast.", result, intent);
    }
}
