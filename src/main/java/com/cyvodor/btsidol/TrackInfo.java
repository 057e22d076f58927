/*
 * An immutable holder of four tag strings, set once by the package-private constructor; any of
 * them can be null, so readers check each one.
 */
package com.cyvodor.btsidol;

/** The tags read from an audio file; each may be null. */
public final class TrackInfo {
	public final String title;
	public final String artist;
	public final String album;
	public final String year;

	TrackInfo(String title, String artist, String album, String year) {
		this.title = title;
		this.artist = artist;
		this.album = album;
		this.year = year;
	}
}
