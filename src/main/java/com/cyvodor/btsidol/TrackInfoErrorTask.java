/*
 * Dismisses the owner's dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.cyvodor.btsidol;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Audio424969 owner;

    TrackInfoErrorTask(final Audio424969 owner) {
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
    }
}
