package com.belrato.newlaguthomasaryaoffline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

/**
 * The device's connectivity, as the cache and the screen need it.
 */
public final class NetworkUtils {
	private NetworkUtils() {
	}

	private static ConnectivityManager connectivity() {
		Context context = AudioApp.context;
		return (context != null) ? (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
	}

	/** True when the active network is connected. */
	public static boolean isNetworkAvailable() {
		ConnectivityManager cm = connectivity();
		NetworkInfo info = (cm != null) ? cm.getActiveNetworkInfo() : null;
		return (info != null) && info.isConnected();
	}

	/** Whole tracks are downloaded only over a connected network that is not metered. */
	public static boolean canDownload() {
		return isNetworkAvailable() && !connectivity().isActiveNetworkMetered();
	}

	/** Cached copies can be used while the cache folder is there or can be made. */
	public static boolean canUseCache() {
		if (AudioApp.context == null) {
			return false;
		}
		File dir = AudioCacheMap.cacheFolder();
		return dir.isDirectory() || dir.mkdirs();
	}
}
