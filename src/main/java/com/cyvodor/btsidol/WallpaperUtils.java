/*
 * Two methods return fixed answers about which wallpaper pickers to offer; showAlternativePicker
 * starts the system activity for ACTION_SET_WALLPAPER from the given activity.
 */
package com.cyvodor.btsidol;

import android.app.Activity;
import android.content.Intent;

/**
 * How a wallpaper can be set on this device
 **/
public final class WallpaperUtils {

	/** @return true: the "Set as" chooser exists on every API level the app runs on */
	public static boolean isChooserSupported() {
		return true;
	}

	/** @return false: without a context no other picker can be looked up, so the image is set directly */
	public static boolean hasAlternativePicker() {
		return false;
	}

	/**
	 * Opens the system's wallpaper picker
	 * 
	 * @param activity the screen starting it
	 */
	public static void showAlternativePicker(Activity activity) {
		// startActivity throws ActivityNotFoundException if no app handles the action.
		activity.startActivity(new Intent(Intent.ACTION_SET_WALLPAPER));
	}
}
