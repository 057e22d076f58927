/*
 * Keeps every ad area empty: loadContentAd hides the passed container with GONE, so it takes no
 * layout space, and refresh does nothing.
 */
package com.cyvodor.btsidol;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in: the app ships no ad SDK, so no ad is ever loaded; the ad container stays empty and
 * is hidden
 **/
public final class AdManager {

	/**
	 * @param activity the screen showing the ad
	 * @param container the screen's ad container (R.id.contentAdLayout)
	 */
	public static void loadContentAd(Activity activity, LinearLayout container) {
		container.setVisibility(View.GONE);
	}

	/** would reload the ads when a screen restarts; there are none */
	public static void refresh() {
	}
}
