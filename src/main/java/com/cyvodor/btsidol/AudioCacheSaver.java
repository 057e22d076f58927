/*
 * Saves a registered audio cache map to its file on a worker thread. Each request's FILENAME extra
 * both looks up the map in AudioCacheService and names the file written. The outcome goes out as a
 * local broadcast whose action ends in SAVED or ERROR. AudioCacheUpdater reuses the foreground
 * start in onCreate and the sendResult step.
 */
package com.cyvodor.btsidol;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Background worker that saves the audio cache map registered with AudioCacheService under a file
 * name to that file, and reports SAVED or ERROR (also when no map is registered) with the file name. It is started as a foreground
 * service.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName());
    }

    /**
     * Runs once per service instance, before any request is handled, so subclasses get the same
     * foreground start.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // started with startForegroundService, so it must enter the foreground at once, under an
        // id of its own that leaves AudioCacheService's download notification alone
        startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setOngoing(true)
                        .setShowWhen(false)
                        .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The same string is both the lookup key for the registered map and the file name passed
        // to writeTo.
        final String filename = intent.getStringExtra("com.example.btsidol.extra.FILENAME");
        final AudioCacheMap map = AudioCacheService.findMap(filename);
        // Starts as ERROR so that a missing map and a failed write both report ERROR; only a
        // completed writeTo changes it to SAVED.
        String result = "ERROR";
        if (map != null) {
            try {
                map.writeTo(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        sendResult("com.example.btsidol.AudioCacheSaver.broadcast.", result, intent);
    }

    /**
     * Broadcast the result with the request's extras.
     */
    final void sendResult(String prefix, String result, Intent request) {
        // The action is the prefix plus the result, for example the saver's prefix plus "SAVED".
        // Copying the request's extras lets a receiver tell which file or item the result belongs
        // to.
        final Intent broadcast = new Intent(prefix + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
