package com.belrato.newlaguthomasaryaoffline;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resources from a context's theme.
 */
public final class ThemeUtils {
	private ThemeUtils() {
	}

	/** The colour the theme gives the attribute, or 0 when it gives none. */
	public static int getAttrColor(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (!context.getTheme().resolveAttribute(attr, value, true)) {
			return 0;
		}
		return (value.resourceId != 0) ? context.getResources().getColor(value.resourceId, context.getTheme()) : value.data;
	}

	/** The resource id the theme gives the attribute, or 0 when it gives none. */
	public static int getAttrResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	public static int getPrimaryColor(Context context) {
		return getAttrColor(context, R.attr.colorPrimary);
	}

	public static Context getThemedContext(Context context, int themeId) {
		return new ContextThemeWrapper(context, themeId);
	}

	/** The active colour at half its alpha. */
	public static int getInactiveColor(Context context, int activeColor) {
		return Color.argb(Color.alpha(activeColor) / 2, Color.red(activeColor), Color.green(activeColor), Color.blue(activeColor));
	}
}
