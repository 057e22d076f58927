/*
 * Failure path of a lookup on Audio424972; it changes no info field, no flag and no title
 * blinking.
 */
package com.cyvodor.btsidol;

import android.widget.Toast;

final class Audio424972_TrackInfoErrorTask implements Runnable {
	
	final Audio424972 owner;
	
	Audio424972_TrackInfoErrorTask(Audio424972 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		// Removes dialog 3, then reports the failure in a long toast.
		Toast.makeText(owner, R.string.unable_to_get_track_info,
						Toast.LENGTH_LONG).show();
	}
	
}
