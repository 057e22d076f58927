/*
 * Starts the given intent from the given activity as it is, adding no flags or checks.
 */
package com.cyvodor.btsidol;

import android.app.Activity;
import android.content.Intent;

/**
 * Opens a screen from another screen
 **/
public final class ActivityNavigator {

	/**
	 * @param activity the screen opening the other
	 * @param intent names the screen to open
	 */
	public static void start(Activity activity, Intent intent) {
		activity.startActivity(intent);
	}
}
