/*
 * Device facts that need no Context; wallpapers always count as supported.
 */
package com.cyvodor.btsidol;

/**
 * Facts about the device that need no context
 **/
public final class DeviceUtils {

	/** @return false: every device the app runs on can take a wallpaper */
	public static boolean isWallpaperUnsupported() {
		return false;
	}
}
