/*
 * Locale.US keeps the digits ASCII whatever the device locale is.
 */
package com.cyvodor.btsidol;

import java.util.Locale;

/** Formats a time in ms as m:ss, or h:mm:ss from an hour on. */
public final class TimeFormatter {

	private TimeFormatter() {
	}

	public static String format(int millis) {
		// Negative times clamp to 0 and any part below a second is dropped: 3725000 ms gives
		// "1:02:05" and 59999 ms gives "0:59".
		int seconds = Math.max(0, millis) / 1000;
		if (seconds >= 3600) {
			return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
