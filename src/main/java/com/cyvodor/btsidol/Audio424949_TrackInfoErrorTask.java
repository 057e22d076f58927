/*
 * Failure path of a track info lookup on Audio424949; it leaves the track info fields, the flag
 * and blinking untouched.
 */
package com.cyvodor.btsidol;

import android.widget.Toast;

final class Audio424949_TrackInfoErrorTask implements Runnable {
    final Audio424949 owner;

    Audio424949_TrackInfoErrorTask(Audio424949 activity) {
        this.owner = activity;
    }

    /**
     * Closes dialog 3 so it does not stay open after a failed lookup.
     */
    @Override
    public void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        return;
    }
}
