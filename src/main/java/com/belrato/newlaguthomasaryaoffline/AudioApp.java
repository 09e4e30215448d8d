package com.belrato.newlaguthomasaryaoffline;

import android.app.Application;
import android.content.Context;

/**
 * The application. It keeps its context for the helpers its callers use without one
 * (NetworkUtils, AudioCacheMap's cache folder).
 */
public class AudioApp extends Application {
	static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		context = this;
	}
}
