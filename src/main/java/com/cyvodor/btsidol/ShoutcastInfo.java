/*
 * Holds one parsed reading of a SHOUTcast status page, and only parse builds a filled one. parse
 * turns the HTML into plain text and splits it into seven comma-separated fields. It returns null,
 * never a partly filled object, when a field is missing or a figure is not a number.
 */
package com.cyvodor.btsidol;

import android.text.Html;

/**
 * The status of a SHOUTcast stream, from the server's 7.html page: one line of seven fields,
 * current listeners, stream status, peak listeners, maximum listeners, unique listeners, bitrate
 * and the song title (which may hold commas).
 */
public final class ShoutcastInfo {

	/**
	 * A shared instance whose figures are all 0 (a status of 0 means offline) and whose title is
	 * empty.
	 */
	private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

	public int currentListeners;
	/** 0 while the stream is offline */
	public int status;
	public int peakListeners;
	public int maxListeners;
	public int uniqueListeners;
	public int bitrate;
	private String songTitle = "";

	/** @return the shared instance that stands for "no info" */
	public static ShoutcastInfo empty() {
		return EMPTY;
	}

	/** @return the song title, never null */
	public String getSongTitle() {
		return songTitle;
	}

	/** @return the status read from a 7.html page, or null when the page holds none */
	static ShoutcastInfo parse(String html) {
		String text = Html.fromHtml(html).toString().trim();
		// The limit of 7 keeps any commas in the title inside the last field:
		// "12,1,40,500,11,128,A, B" gives the title "A, B".
		String[] fields = text.split(",", 7);
		if (fields.length < 7) return null;
		try {
			ShoutcastInfo info = new ShoutcastInfo();
			info.currentListeners = Integer.parseInt(fields[0].trim());
			info.status = Integer.parseInt(fields[1].trim());
			info.peakListeners = Integer.parseInt(fields[2].trim());
			info.maxListeners = Integer.parseInt(fields[3].trim());
			info.uniqueListeners = Integer.parseInt(fields[4].trim());
			info.bitrate = Integer.parseInt(fields[5].trim());
			info.songTitle = fields[6].trim();
			return info;
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
