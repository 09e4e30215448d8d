package com.belrato.newlaguthomasaryaoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY as downloaded to PATH in the cache named by AUDIO_CACHE_FILENAME (the
 * registered map, else the one in its file), saves that cache and broadcasts SAVED or ERROR with
 * the request's extras. Started in the foreground by AudioCacheService.
 */
public class AudioCacheUpdater extends IntentService {
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		AudioCacheSaver.startForeground(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (!"com.example.audioplayer.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			return;
		}
		String filename = intent.getStringExtra("com.example.audioplayer.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.example.audioplayer.extra.KEY");
		String outcome = "SAVED";
		try {
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			if (map == null) {
				map = new AudioCacheMap(null);
				if (getFileStreamPath(filename).exists()) {
					AudioCacheLoader.load(this, filename, map);
				}
				AudioCacheService.registerCacheMap(filename, map);
			}
			map.setPath(key, intent.getStringExtra("com.example.audioplayer.extra.PATH"));
			map.setFlag(key, true);
			map.setStatus(key, CacheItem.Status.DOWNLOADED);
			AudioCacheSaver.save(this, filename, map);
		} catch (IOException e) {
			outcome = "ERROR";
		}
		Intent result = new Intent("com.example.audioplayer.AudioCacheUpdater.broadcast." + outcome);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
