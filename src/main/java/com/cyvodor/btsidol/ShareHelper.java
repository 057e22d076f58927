/*
 * Both methods read the app label from ApplicationInfo: getShareId returns the label's string
 * resource id, and getShareName loads the label text through the package manager, ignoring its id
 * argument.
 */
package com.cyvodor.btsidol;

import android.content.Context;

/**
 * What a screen shares
 **/
public final class ShareHelper {

	/**
	 * @param ctx any context of the app
	 * @return the string resource id of the app's label
	 */
	public static int getShareId(Context ctx) {
		return ctx.getApplicationInfo().labelRes;
	}

	/**
	 * @param ctx any context of the app
	 * @param id the id {@link #getShareId} gave (the label does not depend on it)
	 * @return the app's label
	 */
	public static String getShareName(Context ctx, int id) {
		return ctx.getApplicationInfo().loadLabel(ctx.getPackageManager()).toString();
	}
}
