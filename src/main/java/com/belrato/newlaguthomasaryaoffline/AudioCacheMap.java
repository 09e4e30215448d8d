package com.belrato.newlaguthomasaryaoffline;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items of one cache file, by URI. Setting anything on an untracked URI starts tracking it.
 * Methods are synchronized because the loader, saver and updater services use maps off the main
 * thread. The file form is a JSON object: URI -> {"status", "cached", "file"}.
 */
public class AudioCacheMap {
	public interface DeleteListener {
		void onDeleteResult(String itemKey, String path, boolean success);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	public DeleteListener deleteListener;
	/** Told of each status change made through setStatus. */
	public StatusListener statusListener;

	private final Map<String, CacheItem> items = new LinkedHashMap<>();

	public AudioCacheMap(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	static File cacheFolder() {
		return new File(AudioApp.context.getCacheDir(), "audio");
	}

	public String getCacheDir() {
		return cacheFolder().getAbsolutePath();
	}

	/**
	 * The file a URI is downloaded to: its last path segment, made safe for a file name and
	 * prefixed with the URI's hash so that equal names from different URIs stay apart.
	 */
	public String buildPath(String fromUri) {
		String name = Uri.parse(fromUri).getLastPathSegment();
		if ((name == null) || (name.length() == 0)) {
			name = "audio";
		}
		name = Integer.toHexString(fromUri.hashCode()) + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
		return new File(getCacheDir(), name).getAbsolutePath();
	}

	private CacheItem track(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = CacheItem.empty();
			items.put(key, item);
		}
		return item;
	}

	public synchronized boolean isTracked(String key) {
		return items.containsKey(key);
	}

	public synchronized boolean isCached(String key) {
		CacheItem item = items.get(key);
		return (item != null) && item.cached;
	}

	/** An untracked key gives CacheItem.empty(). */
	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return (item != null) ? item : CacheItem.empty();
	}

	public synchronized CacheItem.Status getStatus(String key) {
		return getItem(key).status;
	}

	/** "" for an untracked key. */
	public synchronized String getPath(String key) {
		return getItem(key).fileName;
	}

	public synchronized void setPath(String key, String path) {
		track(key).fileName = path;
	}

	public synchronized void setFlag(String key, boolean cached) {
		track(key).cached = cached;
	}

	public synchronized void setProgress(String key, int progress) {
		track(key).progress = progress;
	}

	/** The listener is told outside the lock, and only when the status really changes. */
	public void setStatus(String key, CacheItem.Status status) {
		boolean changed;
		synchronized (this) {
			CacheItem item = track(key);
			changed = (item.status != status);
			item.status = status;
		}
		StatusListener listener = statusListener;
		if (changed && (listener != null)) {
			listener.onStatusChanged(key, status);
		}
	}

	/**
	 * Takes the other map's entries over this map's, except that a cached copy here is not given
	 * up for an entry without one. A cached file here that the taken entry no longer points at is
	 * deleted, and deleteListener is told the outcome.
	 */
	public void mergeFrom(AudioCacheMap other) {
		Map<String, CacheItem> theirs;
		synchronized (other) {
			theirs = new LinkedHashMap<>(other.items);
		}
		Map<String, String> stale = new LinkedHashMap<>();
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : theirs.entrySet()) {
				CacheItem mine = items.get(entry.getKey());
				CacheItem item = entry.getValue();
				if ((mine != null) && mine.cached) {
					if (!item.cached) {
						continue;
					}
					if (!mine.fileName.equals(item.fileName)) {
						stale.put(entry.getKey(), mine.fileName);
					}
				}
				CacheItem copy = track(entry.getKey());
				copy.cached = item.cached;
				copy.status = item.status;
				copy.fileName = item.fileName;
				copy.progress = item.progress;
			}
		}
		for (final Map.Entry<String, String> entry : stale.entrySet()) {
			new FileDeleteTask(new FileDeleteTask.ResultCallback() {
				@Override
				public void onResult(boolean success) {
					DeleteListener listener = deleteListener;
					if (listener != null) {
						listener.onDeleteResult(entry.getKey(), entry.getValue(), success);
					}
				}
			}).execute(entry.getValue());
		}
	}

	/** An interrupted download is written as QUEUED, so it is taken up again after a load. */
	synchronized void writeTo(OutputStream out) throws IOException {
		JSONObject json = new JSONObject();
		try {
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				CacheItem.Status status = (item.status == CacheItem.Status.DOWNLOADING) ? CacheItem.Status.QUEUED : item.status;
				json.put(entry.getKey(), new JSONObject()
						.put("status", status.name())
						.put("cached", item.cached)
						.put("file", item.fileName));
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		out.write(json.toString().getBytes("UTF-8"));
	}

	/** Adds the stored entries whose URIs this map does not track yet; tracked ones are newer. */
	synchronized void readFrom(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; ) {
			bytes.write(buffer, 0, n);
		}
		try {
			JSONObject json = new JSONObject(bytes.toString("UTF-8"));
			for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
				String key = keys.next();
				JSONObject stored = json.getJSONObject(key);
				if (!items.containsKey(key)) {
					CacheItem item = track(key);
					item.status = CacheItem.Status.valueOf(stored.getString("status"));
					item.cached = stored.getBoolean("cached");
					item.fileName = stored.getString("file");
				}
			}
		} catch (JSONException | IllegalArgumentException e) {
			throw new IOException(e);
		}
	}
}
