package com.belrato.newlaguthomasaryaoffline;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under the FILENAME extra to that file in the app's files, and
 * broadcasts SAVED, ERROR, or CANCELLED when no map is registered under the name any more.
 * Started in the foreground by AudioCacheService.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/** The foreground notification of the saver and the updater, on AudioCacheService's channel. */
	static void startForeground(Service service) {
		Notification n = new NotificationCompat.Builder(service, "audio_cache")
				.setContentTitle(service.getString(R.string.status_saving_cache))
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.setOnlyAlertOnce(true)
				.build();
		service.startForeground(R.id.audio_cache_notification, n);
	}

	static void save(Context context, String filename, AudioCacheMap map) throws IOException {
		try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
			map.writeTo(out);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		String outcome = "SAVED";
		if (map == null) {
			outcome = "CANCELLED";
		} else {
			try {
				save(this, filename, map);
			} catch (IOException e) {
				outcome = "ERROR";
			}
		}
		Intent result = new Intent("com.example.audioplayer.AudioCacheSaver.broadcast." + outcome);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.example.audioplayer.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
