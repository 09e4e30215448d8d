package com.belrato.newlaguthomasaryaoffline;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: no ad is ever loaded or shown, and the ad layout stays hidden.
 */
public final class AdHelper {
	private AdHelper() {
	}

	public static void loadContentAd(Activity activity, LinearLayout layout) {
		if (layout != null) {
			layout.setVisibility(View.GONE);
		}
	}

	public static void reset() {
	}
}
