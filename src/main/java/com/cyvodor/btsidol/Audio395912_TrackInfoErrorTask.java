/*
 * Failure path for a track info lookup on Audio395912; unlike the ready and reset paths, it
 * touches no track info field, no flag and no blinking.
 */
package com.cyvodor.btsidol;

import android.widget.Toast;

final class Audio395912_TrackInfoErrorTask implements Runnable
{
	final Audio395912 audio;

	Audio395912_TrackInfoErrorTask(final Audio395912 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		// Dismisses dialog 3 and reports the failure in a long toast.
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
