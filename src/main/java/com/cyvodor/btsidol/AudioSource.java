/*
 * Tells how an entry of a track list is played: a file, a live stream, or a feed expanded into
 * episodes. Only STREAM counts as live.
 */
package com.cyvodor.btsidol;

/**
 * What an entry of a track list is, as the track_types arrays name it: a file (bundled or
 * remote), a live stream, or a podcast feed that is expanded into its episodes at run time.
 */
public enum AudioSource {
	FILE, STREAM, FEED;

	/** @return true for a live (radio) stream, which is never downloaded or set as a ringtone */
	public boolean isLiveStream() {
		return this == STREAM;
	}
}
