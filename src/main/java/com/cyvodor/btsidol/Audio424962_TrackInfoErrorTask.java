/*
 * Failure path of a track info lookup on Audio424962; it leaves title blinking, the track info
 * fields and showingTrackInfo untouched.
 */
package com.cyvodor.btsidol;

import android.widget.Toast;

final class Audio424962_TrackInfoErrorTask implements Runnable
{
	Audio424962_TrackInfoErrorTask(Audio424962 audio)
	{
		this.audio = audio;
	}


	@Override
	public final void run()
	{
		// Dialog 3 goes away before the error message is shown, and no track info dialog follows.
		audio.removeDialog(3);
		
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}


	final Audio424962 audio;
}
