package com.belrato.newlaguthomasaryaoffline;

import android.app.PendingIntent;

/**
 * What a bound screen asks of the audio cache: downloads, deletes and item state, and the choice
 * of cache file.
 */
public interface AudioCacheApi {
	boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

	boolean downloadItem(String fromUri);

	void cancelDownload(String fromUri);

	boolean deleteItem(String fromUri);

	CacheItem getItem(String key);

	boolean isTracked(String key);

	String getCachePath(String key);

	void setItemStatus(String key, CacheItem.Status state);

	void setItemFlag(String key, boolean flag);

	void setItemProgress(String key, int progress);

	void changeCacheFile(String filename);

	void mergeAndDelete(String filename);
}
