package com.belrato.newlaguthomasaryaoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file named by the FILENAME extra into the map registered under that name (a new
 * one is registered when there is none), and broadcasts LOADED, FILE_NOT_FOUND or ERROR with the
 * name and the request's MERGE_AND_DELETE flag.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	static void load(Context context, String filename, AudioCacheMap map) throws IOException {
		try (InputStream in = context.openFileInput(filename)) {
			map.readFrom(in);
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
		String outcome = "LOADED";
		if (!getFileStreamPath(filename).exists()) {
			outcome = "FILE_NOT_FOUND";
		} else {
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			if (map == null) {
				map = new AudioCacheMap(null);
			}
			try {
				load(this, filename, map);
				AudioCacheService.registerCacheMap(filename, map);
			} catch (IOException e) {
				outcome = "ERROR";
			}
		}
		Intent result = new Intent("com.example.audioplayer.AudioCacheLoader.broadcast." + outcome);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.example.audioplayer.extra.FILENAME", filename);
		result.putExtra("com.example.audioplayer.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("com.example.audioplayer.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
