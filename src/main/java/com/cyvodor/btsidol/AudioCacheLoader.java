/*
 * Runs on the IntentService worker thread, one request at a time. It reads the map from the
 * private file named in the request and registers it, and the outcome becomes the suffix of the
 * broadcast action.
 */
package com.cyvodor.btsidol;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background worker that reads a saved audio cache map, registers it with AudioCacheService under
 * its file name and reports LOADED, FILE_NOT_FOUND or ERROR, echoing the request's extras.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.example.btsidol.extra.FILENAME");
        String result;
        try {
            // registered before the broadcast: the receiver looks the map up by the file name
            AudioCacheService.registerMap(filename, AudioCacheMap.readFrom(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        final Intent broadcast = new Intent("com.example.btsidol.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies the request's extras, including the file name, so the receiver can tell which
        // load finished.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
