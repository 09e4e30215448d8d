package com.belrato.newlaguthomasaryaoffline;

import java.util.Locale;

public final class TimeFormatter {
	private TimeFormatter() {
	}

	/** Milliseconds as "m:ss", e.g. 75300 gives "1:15"; a negative time is "0:00". */
	public static String formatTime(int millis) {
		int seconds = Math.max(millis, 0) / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
