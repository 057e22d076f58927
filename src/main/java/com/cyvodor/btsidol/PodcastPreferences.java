/*
 * Always answers STREAM and reads no setting, so the context argument is unused.
 */
package com.cyvodor.btsidol;

import android.content.Context;

/** The user's audio settings. */
public final class PodcastPreferences {

	private PodcastPreferences() {
	}

	/** @return the player type; the app has only one */
	public static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
