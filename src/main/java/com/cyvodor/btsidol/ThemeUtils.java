/*
 * Static helpers that resolve theme attributes to colours or resource ids, wrap a context in
 * another theme, and derive a toolbar colour and a half-transparent variant of a colour.
 */
package com.cyvodor.btsidol;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Colours of the screen's theme and of its toolbar theme, for the music controls. */
public final class ThemeUtils {

	private ThemeUtils() {
	}

	/** @return the colour an attribute of the context's theme holds */
	public static int resolveColor(Context context, int attr) {
		TypedValue value = new TypedValue();
		context.getTheme().resolveAttribute(attr, value, true);
		// A colour attribute can point at a colour resource or hold the ARGB value inline; a
		// non-zero resourceId decides which of the two is read.
		return value.resourceId != 0 ? context.getResources().getColor(value.resourceId) : value.data;
	}

	/** @return the resource an attribute of the context's theme points to, or 0 */
	public static int resolveResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// Returns 0 when the theme does not define the attribute.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	public static Context getThemedContext(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	/** @return the text colour of a toolbar theme, which stands out on the toolbar */
	public static int getToolbarColor(Context themed) {
		return resolveColor(themed, android.R.attr.textColorPrimary);
	}

	/** @return the colour at half its alpha, for controls that are off */
	public static int getSecondaryColor(Context themed, int color) {
		// Only the alpha is halved, with integer division: 0xFF becomes 0x7F and 0x80 becomes
		// 0x40.
		return Color.argb(Color.alpha(color) / 2, Color.red(color), Color.green(color), Color.blue(color));
	}
}
