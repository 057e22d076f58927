/*
 * A single-method interface, so a lambda can implement it; null means the tags could not be read.
 */
package com.cyvodor.btsidol;

/** Receives a file's tags on the main thread; null when they could not be read. */
public interface TrackInfoCallback {
	void onTrackInfo(TrackInfo info);
}
