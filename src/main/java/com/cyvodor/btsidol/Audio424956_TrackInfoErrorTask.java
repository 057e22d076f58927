/*
 * On a failed lookup in Audio424956, removes dialog 3 and shows a long toast, leaving the track
 * info fields and flag as they are.
 */
package com.cyvodor.btsidol;

import android.widget.Toast;

final class Audio424956_TrackInfoErrorTask implements Runnable {
    final Audio424956 owner;

    Audio424956_TrackInfoErrorTask(Audio424956 activity) {
        this.owner = activity;
    }

    @Override
    public void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        return;
    }
}
