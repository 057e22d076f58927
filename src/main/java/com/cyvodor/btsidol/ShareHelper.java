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
}
