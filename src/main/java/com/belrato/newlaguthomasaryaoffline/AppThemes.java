/*
 * Returns the single app theme and the app's name string; getThemeId ignores its context and
 * getAppName ignores themeId.
 */
package com.belrato.newlaguthomasaryaoffline;

import android.content.Context;

/**
 * The app's theme and name.
 */
public final class AppThemes {
	private AppThemes() {
	}

	public static int getThemeId(Context context) {
		return R.style.AppTheme;
	}

	public static String getAppName(Context context, int themeId) {
		return context.getString(R.string.app_name);
	}
}
