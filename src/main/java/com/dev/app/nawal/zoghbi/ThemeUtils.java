/*
 * Static theme helpers. getThemedContext wraps a context in a theme, and the colour getters read
 * textColorPrimary or textColorSecondary from that wrapped context's theme.
 */
package com.dev.app.nawal.zoghbi;

import android.content.Context;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Theme look-ups for the player controls' colours. */
public final class ThemeUtils {

	private ThemeUtils() {
	}

	/** The resource id an attribute of the theme points at, or 0 when the theme lacks it. */
	public static int resolveThemeAttr(Context context, int attr) {
		TypedValue tv = new TypedValue();
		// The true argument follows references, so an attribute that points at another attribute
		// resolves to a final resource id.
		if (context.getTheme().resolveAttribute(attr, tv, true)) {
			return tv.resourceId;
		}
		return 0;
	}

	public static Context getThemedContext(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	public static int getPrimaryColor(Context themed) {
		return getThemeColor(themed, android.R.attr.textColorPrimary);
	}

	public static int getSecondaryColor(Context themed, int primaryColor) {
		TypedValue tv = new TypedValue();
		// Without a textColorSecondary in the theme, the primary colour passed in is used instead.
		if (themed.getTheme().resolveAttribute(android.R.attr.textColorSecondary, tv, true)) {
			return getThemeColor(themed, android.R.attr.textColorSecondary);
		}
		return primaryColor;
	}

	/** A colour attribute of the theme, whether given as a colour or a colour state list. */
	public static int getThemeColor(Context context, int attr) {
		android.content.res.TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		try {
			// A colour state list yields its default colour. When the attribute is unset the
			// result is -1, which is also opaque white.
			return a.getColor(0, -1);
		} finally {
			a.recycle();
		}
	}
}
