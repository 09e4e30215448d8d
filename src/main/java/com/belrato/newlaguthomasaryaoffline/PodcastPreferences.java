package com.belrato.newlaguthomasaryaoffline;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The podcast settings kept in the app's default preferences.
 */
public final class PodcastPreferences {
	static final String KEY_PLAYER_TYPE = "player_type";

	private PodcastPreferences() {
	}

	/** The stored player type; STREAM when none or an unknown one is stored. */
	public static PlayerType getPlayerType(Context context) {
		String name = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
		try {
			return PlayerType.valueOf(name);
		} catch (IllegalArgumentException e) {
			return PlayerType.STREAM;
		}
	}
}
