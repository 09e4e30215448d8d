/*
 * Keeps the in-memory cache map for the selected cache file and drives FileDownloader,
 * AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater, learning their outcomes from local
 * broadcasts caught by four inner receivers that onCreate registers. A map is put into the static
 * registry under a filename before the saver or loader is started with only that name, and the
 * loader's result is picked up from the same registry. Each download that is sent raises
 * activeDownloads and puts its key in pendingDownloads; each finish, cancel or error lowers the
 * count, and at zero the service saves if changed and leaves the foreground. Status changes stamp
 * lastChangeTime and confirmed saves stamp lastSaveTime, which hasChanges compares. Outcomes are
 * sent on as AudioCache broadcasts for listeners.
 */
package com.belrato.newlaguthomasaryaoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
	/**
	 * Static, so a map registered here stays reachable by filename after onDestroy clears the
	 * cacheMap field; it is created on the first registration.
	 */
	private static Map<String, AudioCacheMap> caches;

	/**
	 * A null or empty filename is ignored. A null map removes the entry, and registering a name
	 * again replaces its earlier map.
	 */
	public static void registerCacheMap(String filename, AudioCacheMap map) {
		if ((filename != null) && (filename.length() > 0)) {
			if (caches == null) {
				caches = new ConcurrentHashMap<>();
			}
			if (caches != null) {
				if (map != null) {
					caches.put(filename, map);
				} else {
					caches.remove(filename);
				}
			}
		}
	}

	/**
	 * Returns null for a null or empty name, before any registration, or when nothing is
	 * registered under the name.
	 */
	public static AudioCacheMap getCacheMap(String filename) {
		AudioCacheMap result = null;
		if ((filename != null) && (filename.length() > 0)) {
			if (caches != null) {
				result = caches.get(filename);
			}
		}
		return result;
	}

	/**
	 * Handles the downloader's results. An item counts when the download was requested for the
	 * cache that is current now, or when the current map tracks its key.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String cacheName = intent.getStringExtra("com.example.audioplayer.extra.AUDIO_CACHE_FILENAME");
			// Example: a download started while currentFile was "a", and the user then switched to
			// "b"; the broadcast still carries "a", so isCurrent is false and the item is handled
			// only if b's map tracks it.
			boolean isCurrent = (cacheName != null) && cacheName.equals(currentFile);
			if ("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0)) {
					if (isCurrent || cacheMap.isTracked(fromUri)) {
						String path = intent.getStringExtra("com.example.audioplayer.extra.TO_PATH");
						cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
						// Because pendingDownloads is a set, adding a key twice is harmless;
						// having it there makes the later finish, cancel or error for this key
						// pass the isPending check.
						addPending(fromUri);
						broadcastDownloading(fromUri, path);
					}
				}
			} else if ("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0)) {
          // If the download belongs to the current cache or to an item
          // tracked in it, mark the item as cached
          if (isCurrent || cacheMap.isTracked(fromUri)) {
					String path = intent.getStringExtra("com.example.audioplayer.extra.TO_PATH");
					// Sets the cached flag that deleteItem clears again when the file is removed.
					cacheMap.setFlag(fromUri, true);
					cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
					if (intent.getBooleanExtra("com.example.audioplayer.extra.AUTOPLAY", false)) {
						PendingIntent autoplay = intent.getParcelableExtra("com.example.audioplayer.extra.AUTOPLAY_INTENT");
						if (autoplay != null) {
							try {
								// Fires the caller's autoplay PendingIntent once the file is on
								// disk; a PendingIntent that was cancelled is skipped.
								autoplay.send();
							} catch (PendingIntent.CanceledException e) {
								// ignore
							}
						}
					}
					// The download counts as finished if it was for the current
					// cache or is still pending.
					boolean wasPending = isCurrent || isPending(fromUri);
					// This must run after wasPending is read, since removing the key first would
					// make isPending false and the count would never drop.
					if (pendingDownloads != null) {
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty()) {
							// The set goes back to null when empty; addPending and isPending both
							// allow for null.
							pendingDownloads = null;
						}
					}
					broadcastDownloaded(fromUri, path);
					if (wasPending) {
						// Example: two downloads raise the count to 2; the first DOWNLOADED drops
						// it to 1 and the notification stays, the second drops it to 0, then saves
						// and stops. Clamping at zero keeps extra finish events from pushing the
						// count negative.
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							// stopForeground(true) also removes the progress notification.
							stopForeground(true);
						}
					}
          }
          // If the file is not for the current cache, ask the cache updater
          // to make the changes to the non-current cache and save
          if (!isCurrent) {
						String path = intent.getStringExtra("com.example.audioplayer.extra.TO_PATH");
						// The update needs all three of cache name, key and path; if any is
						// missing, the named file is left alone.
						if ((cacheName != null) && (!cacheName.isEmpty()) &&
							  (fromUri != null) && (!fromUri.isEmpty()) &&
							  (path != null) && (!path.isEmpty())) {

							Intent updateCache = new Intent("com.example.audioplayer.AudioCacheUpdater.action.SET_DOWNLOADED",
								null,
								getApplicationContext(),
								AudioCacheUpdater.class);
							if (intent != null) {
								// Copies every extra of the downloader's broadcast into the
								// request, the autoplay flag and PendingIntent among them.
								updateCache.putExtras(intent.getExtras());
							}
							updateCache.putExtra("com.example.audioplayer.extra.AUDIO_CACHE_FILENAME", cacheName);
							updateCache.putExtra("com.example.audioplayer.extra.KEY", fromUri);
							updateCache.putExtra("com.example.audioplayer.extra.PATH", path);

							// ContextCompat uses startForegroundService on API 26 and above and
							// plain startService below.
							ContextCompat.startForegroundService(AudioCacheService.this, updateCache);
						}
					}

				}
			} else if ("com.example.audioplayer.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0)) {
					if (isCurrent || cacheMap.isTracked(fromUri)) {
						long progressBytes = intent.getLongExtra("com.example.audioplayer.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.example.audioplayer.extra.TOTAL_BYTES", 0);
						String filePath = intent.getStringExtra("com.example.audioplayer.extra.TO_PATH");
						// The notification text is the last path segment: "/x/y/song.mp3" gives
						// "song.mp3", a path with no slash is used whole, and a null path gives an
						// empty text.
						String filename = "";
						if (filePath != null) {
							int slash = filePath.lastIndexOf('/');
							if (slash < 0) {
								slash = filePath.lastIndexOf('\\');
							}
							if (slash >= 0) {
								filename = filePath.substring(slash+1);
							} else {
								filename = filePath;
							}
						}
						// Uses the same notification id as startForeground in download, so the
						// foreground notification is updated in place. Example: 1250000 of 5000000
						// bytes gives a determinate bar a quarter full; the byte counts are cast
						// to int.
						Notification n = getNotificationBuilder()
							.setContentText(filename)
							.setProgress((int)totalBytes, (int)progressBytes, false).build();
						notificationManager.notify(R.id.audio_download_notification, n);
					}
				}
			} else if ("com.example.audioplayer.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0)) {
					// Status changes only for current or tracked items, but the count below is
					// released for current or pending ones, so a pending key that the current map
					// does not track still frees its slot.
					if (isCurrent || cacheMap.isTracked(fromUri)) {
						cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
					}
					if (isCurrent || isPending(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if ("com.example.audioplayer.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0)) {
					if (isCurrent || cacheMap.isTracked(fromUri)) {
						cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
						String errorMessage = intent.getStringExtra("com.example.audioplayer.extra.ERROR_MESSAGE");
						// A message from the downloader becomes a file error for this key; without
						// one, a generic error with an empty FILE extra is sent.
						if ((errorMessage != null) && (errorMessage.length() > 0)) {
							broadcastFileError(fromUri, errorMessage);
						} else {
							broadcastError();
						}
					}
					if (isCurrent || isPending(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	};

	/**
	 * Responds only to the save now in flight, named by savingFile; results for any other name are
	 * ignored. Only SAVED stamps lastSaveTime, so after a cancelled or failed save hasChanges
	 * stays true. Each outcome clears savingFile, so the next save of that name is not blocked,
	 * and starts any load held in queuedFile.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.example.audioplayer.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String path = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
				if ((path != null) && (path.equals(savingFile))) {
					lastSaveTime = System.currentTimeMillis();
					broadcastSaved(path);
					savingFile = "";
					if ((queuedFile != null) && (queuedFile.length() > 0)) {
						loadCache(queuedFile);
						queuedFile = "";
					}
				}
			} else if ("com.example.audioplayer.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String path = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
				if ((path != null) && (path.equals(savingFile))) {
					broadcastCancelled(path);
					savingFile = "";
					if ((queuedFile != null) && (queuedFile.length() > 0)) {
						loadCache(queuedFile);
						queuedFile = "";
					}
				}
			} else if ("com.example.audioplayer.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String path = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
				if ((path != null) && (path.equals(savingFile))) {
					broadcastError();
					savingFile = "";
					if ((queuedFile != null) && (queuedFile.length() > 0)) {
						loadCache(queuedFile);
						queuedFile = "";
					}
				}
			}
		}
	};

	/**
	 * Handles the loader's results, in two modes chosen by the MERGE_AND_DELETE extra.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.example.audioplayer.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
				if ((filename != null) && (filename.length() > 0)) {
					boolean mergeAndDelete = intent.getBooleanExtra("com.example.audioplayer.extra.MERGE_AND_DELETE", false);
					// Merge mode: the loaded map of another file takes in the current map's
					// contents and becomes the current map, registered under currentFile. The
					// source file is then deleted from private storage, marked not found so
					// mergeAndDelete skips it later, and dropped from the registry. When no map is
					// registered for the name, or the name is the current file, nothing changes
					// and no LOADED is sent.
					if (mergeAndDelete) {
						boolean success = false;
						if (filename.length() > 0) {
							if (!filename.equals(currentFile)) {
								AudioCacheMap newMap = getCacheMap(filename);
								if (newMap != null) {
									// The loaded map gets this service's listeners, so its later
									// status changes and delete results reach the broadcasts.
									newMap.deleteListener = mapListener;
									newMap.statusListener = statusListener;
									if ((newMap != cacheMap) && (cacheMap != null)) {
										newMap.mergeFrom(cacheMap);
									}
									cacheMap = newMap;
									registerCacheMap(currentFile, cacheMap);
									// getFileStreamPath resolves the name inside the app's private
									// files directory.
									File file = getFileStreamPath(filename);
									String path = file.getAbsolutePath();
									if (file.exists()) {
										new FileDeleteTask(new NoOpResultCallback(AudioCacheService.this, path)).execute(path);
									}
									markNotFound(AudioCacheService.this, filename);
									// Removed only after the merged map was registered under
									// currentFile, so that map stays reachable under the current
									// name alone.
									if ((caches != null) && (filename.length() > 0)) {
										caches.remove(filename);
									}
									success = true;
								}
							}
						}
						if (success) {
							// Stamping the change makes the next saveIfChanged write the merged
							// map under currentFile.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					} else {
						// If the loaded cache is for the current cache file
						if (filename.equals(currentFile)) {
							// Merge the current contents into the loaded cache.
							setCurrentCache(filename, true);
							// Also clears a queued load of this same file, since it has just
							// arrived.
							if (filename.equals(queuedFile)) {
								queuedFile = "";
							}
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
							// Clearing loadingFile lets loadCache request this file again.
							loadingFile = "";
						}
					}
				}
			}
			else if ("com.example.audioplayer.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
				// Only the load in flight is reported; cancellations for other names are ignored.
				if ((filename != null) && (filename.equals(loadingFile))) {
					broadcastCancelled(filename);
					loadingFile = "";
				}
			}
			else if ("com.example.audioplayer.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.example.audioplayer.extra.MERGE_AND_DELETE", false);
				// A missing merge source is recorded so later mergeAndDelete calls for it do not
				// start the loader again.
				if (mergeAndDelete) {
					markNotFound(AudioCacheService.this, filename);
				} else {
					if ((filename != null) && (filename.equals(loadingFile))) {
						broadcastError();
						loadingFile = "";
					}
				}
			}
			else if ("com.example.audioplayer.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.example.audioplayer.extra.MERGE_AND_DELETE", false);
				// An error in merge mode sends nothing and leaves the file unmarked, so the next
				// mergeAndDelete call for it starts the loader again.
				if (!mergeAndDelete) {
					if ((filename != null) && (filename.equals(loadingFile))) {
						broadcastError();
						loadingFile = "";
					}
				}
			}
		}
	}

	/**
	 * Handles results of the SET_DOWNLOADED requests sent for caches that are not current. A key
	 * still pending here was not released by the downloader receiver, because the current map did
	 * not track it. Example: download for "a", switch to "b" which does not track the key;
	 * DOWNLOADED skips the count, and SAVED here drops it from 1 to 0, saves and stops the
	 * foreground.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.example.audioplayer.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String fromUri = intent.getStringExtra("com.example.audioplayer.extra.KEY");
				if ((fromUri != null) && (fromUri.length() > 0)) {
					String path = intent.getStringExtra("com.example.audioplayer.extra.PATH");
					if (intent.getBooleanExtra("com.example.audioplayer.extra.AUTOPLAY", false)) {
						PendingIntent autoplay = intent.getParcelableExtra("com.example.audioplayer.extra.AUTOPLAY_INTENT");
						if (autoplay != null) {
							try {
								autoplay.send();
							} catch (PendingIntent.CanceledException e) {
								// ignore
							}
						}
					}
					if (isPending(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(fromUri, path);
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						// A key already released upstream still gets a DOWNLOADED broadcast, now
						// that the named file holds it.
						broadcastDownloaded(fromUri, path);
					}
				}
			} else if ("com.example.audioplayer.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.example.audioplayer.extra.KEY");
				if ((fromUri != null) && (fromUri.length() > 0)) {
					// Cancel and error only release the pending slot; neither sends a broadcast.
					if (isPending(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if ("com.example.audioplayer.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.example.audioplayer.extra.KEY");
				if ((fromUri != null) && (fromUri.length() > 0)) {
					if (isPending(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	};

	/**
	 * Held so onDestroy can unregister them; null means not registered.
	 */
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	LocalBroadcastManager localBroadcastManager;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Number of download requests sent and not yet finished; clamped at zero, and reaching zero
	 * triggers a save and stopForeground.
	 */
	private int activeDownloads;
	/**
	 * Keys of downloads in flight; null rather than empty when none.
	 */
	private Set<String> pendingDownloads; 

	/**
	 * An empty name means no cache file is chosen; saveIfChanged then does nothing, because
	 * saveCacheFile ignores empty names.
	 */
	private String currentFile = "";
	/**
	 * Turns a map's delete results into DELETED or file error broadcasts; it is given to every map
	 * that becomes current.
	 */
	private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
		@Override
		public void onDeleteResult(String itemKey, String path, boolean success) {
			if (success) {
				broadcastDeleted(itemKey, path);
			} else {
				broadcastFileError(itemKey, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	// The cache map of the current cache file
	AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

	/**
	 * Each status change stamps lastChangeTime, which makes hasChanges true until the next
	 * confirmed save, then broadcasts the change and passes it to listener when one is set.
	 */
	private StatusListener statusListener = new StatusListener() {
		@Override
		public void onStatusChanged(String item, CacheItem.Status status) {
			lastChangeTime = System.currentTimeMillis();
			broadcastStatusChanged(item, status);
			if (listener != null) {
				listener.onStatusChanged(item, status);
			}
		}
	};

/**
 * Names of the load and save in flight, "" when none; they stop the same file being requested
 * twice. A load may wait in queuedFile until a save finishes.
 */
private String loadingFile;
private String queuedFile = "";
private String savingFile;
// Times of the last save and of the last change to the cache.
private long lastSaveTime;
/**
 * Example: change at 1000 and save confirmed at 900 gives hasChanges true; a SAVED at 1200 makes
 * it false until the next change.
 */
private long lastChangeTime;
private StatusListener listener;

/**
 * Saves cacheMap under currentFile; called when the last download ends and on destroy.
 */
private void saveIfChanged() {
	if (hasChanges()) {
		saveCacheFile(currentFile);
	}
}

/**
 * Writes the boolean "notfound_" plus filename into the private "AudioCacheService" preferences,
 * which mergeAndDelete reads; apply writes to disk in the background.
 */
private static void markNotFound(Context context, String filename) {
	if ((filename != null) && (filename.length() > 0)) {
		SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putBoolean(PREFKEY_NOTFOUND_PREFIX + filename, true);
				editor.apply();
			}
		}
	}
}

// Switches to another cache file, saving the current one first.
public void changeCacheFile(String filename) {
    // filename must not be null. With no current file the switch merges, so items tracked before
    // any file was chosen move into the file's map; otherwise the old map is saved and the new
    // file starts from its own contents.
    if (filename.length() > 0) {
        if (cacheMap != null) {
            if (filename.equals(currentFile)) return; // already on it
            if ((currentFile == null) || (currentFile.length() <= 0)) {
                setCurrentCache(filename, true);
            } else {
			// Registered here as well because saveCacheFile skips a name already being saved, and
			// the old map must stay reachable so switching back reuses it.
			registerCacheMap(currentFile, cacheMap);
                saveCacheFile(currentFile);
                setCurrentCache(filename, false);
            }
        } else {
            // After onDestroy the map is null, so the new file starts from a fresh map.
            setCurrentCache(filename, false);
        }
    }
}

/**
 * With no map registered for the name, the map is registered and the file's contents are loaded
 * into it from disk: the in-memory map when merging, else a new empty one. The LOADED result calls
 * this again and finds that same map, so merge has no effect in that case.
 */
private void setCurrentCache(String filename, boolean merge) {
	AudioCacheMap existing = getCacheMap(filename);
	if (existing == null) {
		if (!merge || (cacheMap == null)) {
			cacheMap = new AudioCacheMap(mapListener);
		}
		// The listener is attached before the load starts, so status changes arriving on the
		// loaded map are counted and broadcast.
		cacheMap.statusListener = statusListener;
		registerCacheMap(filename, cacheMap);
		loadCache(filename);
	} else {
		// Listeners are attached again because onDestroy clears them from the map it held, and a
		// registered map may never have had them.
		existing.deleteListener = mapListener;
		existing.statusListener = statusListener;
		if (merge && (cacheMap != null) && (existing != cacheMap)) {
			existing.mergeFrom(cacheMap);
		}
		cacheMap = existing;
	}
	// currentFile must match by the time LOADED arrives, or the loader receiver ignores the
	// result.
	currentFile = filename;
}

/**
 * These setters do nothing once onDestroy has cleared the map.
 */
public void setItemStatus(String key, CacheItem.Status state) {
	if (cacheMap != null) {
		cacheMap.setStatus(key, state);
	}
}

public void setItemProgress(String key, int progress) {
	if (cacheMap != null) {
		cacheMap.setProgress(key, progress);
	}
}

public void setItemFlag(String key, boolean flag) {
	if (cacheMap != null) {
		cacheMap.setFlag(key, flag);
	}
}

/**
 * True only when a change came after the last confirmed save.
 */
private boolean hasChanges() {
	return (lastChangeTime > lastSaveTime);
}

private NotificationCompat.Builder getNotificationBuilder() {
	// Built once and shared, on the "audio_cache" channel that onCreate creates on API 26 and
	// above. Callers change text and progress on this one builder, so a file name set by a
	// progress update stays until download resets the text to "".
	if (notificationBuilder == null) {
		notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
				"audio_cache")
			.setContentTitle(getString(R.string.status_downloading))
			.setCategory(Notification.CATEGORY_SERVICE)
			.setSmallIcon(android.R.drawable.stat_sys_download)
			.setTicker("")
			.setOnlyAlertOnce(true)
			.setOngoing(true)
			.setShowWhen(false);
	}
	return notificationBuilder;
}

@Override
public IBinder onBind(Intent p_Intent) {
	// Returns a binder that wraps this instance, so clients call its public methods directly.
	return new LocalBinder<AudioCacheService>(this);
}

@Override
public void onCreate() {
	super.onCreate();

	localBroadcastManager = LocalBroadcastManager.getInstance(this);
	notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
		NotificationChannel channel = new NotificationChannel("audio_cache",
				getString(R.string.audio_manager_notification_channel),
				NotificationManager.IMPORTANCE_LOW);
		channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
		channel.setShowBadge(false);
		channel.enableLights(false);
		channel.enableVibration(false);
		notificationManager.createNotificationChannel(channel);
	}
	// Makes sure the service holds a map of its own rather than AudioCacheMap.EMPTY before
	// attaching its listener.
	if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
		cacheMap = new AudioCacheMap(mapListener);
	}
	cacheMap.statusListener = statusListener;

	if (downloaderReceiver == null) {
		IntentFilter filter = new IntentFilter("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADED");
		filter.addAction("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADING");
		filter.addAction("com.example.audioplayer.FileDownloader.broadcast.PROGRESS");
		filter.addAction("com.example.audioplayer.FileDownloader.broadcast.CANCELLED");
		filter.addAction("com.example.audioplayer.FileDownloader.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		downloaderReceiver = new FileDownloaderReceiver();
		if (downloaderReceiver != null) {
			localBroadcastManager.registerReceiver(downloaderReceiver, filter);
		}
	}

	if (saverReceiver == null) {
		IntentFilter filter = new IntentFilter("com.example.audioplayer.AudioCacheSaver.broadcast.SAVED");
		filter.addAction("com.example.audioplayer.AudioCacheSaver.broadcast.CANCELLED");
		filter.addAction("com.example.audioplayer.AudioCacheSaver.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		saverReceiver = new AudioCacheSaverReceiver();
		if (saverReceiver != null) {
			localBroadcastManager.registerReceiver(saverReceiver, filter);
			// Reset only when the receiver is registered, so no old save name survives into a new
			// instance.
			savingFile = "";
		}
	}

	if (loaderReceiver == null) {
		IntentFilter filter = new IntentFilter("com.example.audioplayer.AudioCacheLoader.broadcast.LOADED");
		filter.addAction("com.example.audioplayer.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
		filter.addAction("com.example.audioplayer.AudioCacheLoader.broadcast.CANCELLED");
		filter.addAction("com.example.audioplayer.AudioCacheLoader.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		loaderReceiver = new AudioCacheLoaderReceiver();
		if (loaderReceiver != null) {
			localBroadcastManager.registerReceiver(loaderReceiver, filter);
			// loadingFile starts as null and is set to "" here, the value the loader receiver
			// treats as idle.
			loadingFile = "";
		}
	}

	if (updaterReceiver == null) {
		IntentFilter filter = new IntentFilter("com.example.audioplayer.AudioCacheUpdater.broadcast.SAVED");
		filter.addAction("com.example.audioplayer.AudioCacheUpdater.broadcast.CANCELLED");
		filter.addAction("com.example.audioplayer.AudioCacheUpdater.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		updaterReceiver = new AudioCacheUpdaterReceiver();
		if (updaterReceiver != null) {
			localBroadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}
}

@Override
public void onDestroy() {
	// Receivers go first, so no broadcast reaches a destroyed service; the save started below
	// therefore never updates lastSaveTime.
	if (downloaderReceiver != null) {
		localBroadcastManager.unregisterReceiver(downloaderReceiver);
		downloaderReceiver = null;
	}
	if (saverReceiver != null) {
		localBroadcastManager.unregisterReceiver(saverReceiver);
		saverReceiver = null;
		savingFile = "";
	}
	if (loaderReceiver != null) {
		localBroadcastManager.unregisterReceiver(loaderReceiver);
		loaderReceiver = null;
		loadingFile = "";
	}
	if (updaterReceiver != null) {
		localBroadcastManager.unregisterReceiver(updaterReceiver);
		updaterReceiver = null;
	}
	// Must run before cacheMap is cleared, since saveCacheFile ignores a null map; the map stays
	// in the registry under currentFile for the saver.
	saveIfChanged();

	if (cacheMap != null) {
		// Detaching the listeners stops a map kept in the registry from calling back into this
		// destroyed service.
		cacheMap.statusListener = null;
		cacheMap.deleteListener = null;
	}
	cacheMap = null;
	super.onDestroy();
}

@Override
public void onLowMemory() {
	super.onLowMemory();
}

@Override
public int onStartCommand(Intent p_Intent, int p_Flags, int startId) {
	// The intent and its action must be non-null. START and SET_ITEM do nothing here.
	String action = p_Intent.getAction();
	if (action.equals("com.example.audioplayer.AudioCache.action.START")) {
	}
	else if (action.equals("com.example.audioplayer.AudioCache.action.SAVE_CACHE")) {
		String filename = p_Intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
		// A missing name falls back to currentFile; with neither, saveCacheFile ignores the
		// request.
		if ((filename == null) || (filename.length() == 0)) {
			if ((currentFile != null) && (currentFile.length() > 0)) {
				filename = currentFile;
			}
		}
		boolean onlyIfChanged = p_Intent.getBooleanExtra("com.example.audioplayer.extra.ONLY_IF_CHANGED", false);
		// With ONLY_IF_CHANGED set, a save runs only when hasChanges is true.
		if (!onlyIfChanged || hasChanges()) {
			saveCacheFile(filename);
		}
	}
	else if (action.equals("com.example.audioplayer.AudioCache.action.LOAD_CACHE")) {
		String filename = p_Intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
		if ((filename == null) || (filename.length() == 0)) {
			if ((currentFile != null) && (currentFile.length() > 0)) {
				filename = currentFile;
			}
		}
		loadCache(filename);
	}
	else if (action.equals("com.example.audioplayer.AudioCache.action.DOWNLOAD")) {
		String file = p_Intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
		boolean overwrite = p_Intent.getBooleanExtra("com.example.audioplayer.extra.OVERWRITE", false);
		boolean autoplay = p_Intent.getBooleanExtra("com.example.audioplayer.extra.AUTOPLAY", false);
		PendingIntent autoplayIntent = p_Intent.getParcelableExtra("com.example.audioplayer.extra.AUTOPLAY_INTENT");
		download(file, overwrite, autoplay, autoplayIntent);
	}
	else if (action.equals("com.example.audioplayer.AudioCache.action.DELETE")) {
		String file = p_Intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
		deleteItem(file);
	}
	else if (action.equals("com.example.audioplayer.AudioCache.action.SET_ITEM")) {
	}
	// START_NOT_STICKY: the system does not restart the service after killing it.
	return START_NOT_STICKY;
}

@Override
public boolean onUnbind(Intent p_Intent) {
	// Returning true makes the system call onRebind when a client binds again.
	return true;
}

@Override
public void onTaskRemoved(Intent p_Intent) {
	super.onTaskRemoved(p_Intent);
}

/**
 * Creates the set on first use.
 */
private void addPending(String fromUri) {
	if (pendingDownloads == null) {
		pendingDownloads = new ArraySet<>();
	}
	pendingDownloads.add(fromUri);
}

/**
 * Safe for a null key and for an empty set held as null.
 */
boolean isPending(String fromUri) {
	return ((pendingDownloads != null) && (fromUri != null) && (pendingDownloads.contains(fromUri)));
}

private static final String PREFKEY_NOTFOUND_PREFIX = "notfound_";

/**
 * filename must not be null. A file already marked not found, or the current file, is skipped;
 * otherwise the loader is asked to load it in merge mode, and the loader receiver does the merge
 * and delete.
 */
public void mergeAndDelete(String filename) {
	if (filename.length() > 0) {
		boolean snapshotNotFound = false;
		if (filename.length() > 0) {
			SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				snapshotNotFound = prefs.getBoolean(PREFKEY_NOTFOUND_PREFIX + filename, false);
			}
		}
		if (!snapshotNotFound && !filename.equals(currentFile)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.example.audioplayer.extra.FILENAME", filename);
			intent.putExtra("com.example.audioplayer.extra.MERGE_AND_DELETE", true);
			startService(intent);
		}
	}
}

private void saveCacheFile(String filename) {
	saveCacheFile(filename, cacheMap);
}

private void saveCacheFile(String filename, AudioCacheMap map) {
	// While a save of this name is in flight, a second request is dropped, not queued. Example:
	// saveCacheFile("a") twice before SAVED sends only one request.
	if ((filename != null) && (filename.length() > 0) && (map != null) && !filename.equals(savingFile)) {
		Intent intent = new Intent(this, AudioCacheSaver.class);
		// The map is registered first, since the saver is given only the filename.
		registerCacheMap(filename, map);
		intent.putExtra("com.example.audioplayer.extra.FILENAME", filename);
		savingFile = filename;
		ContextCompat.startForegroundService(this, intent);
	}
}

void loadCache(String filename) {
	// Same guard as for saving: a load of the name already in flight is not started again.
	if ((filename != null) && (filename.length() > 0) && !filename.equals(loadingFile)) {
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.example.audioplayer.extra.FILENAME", filename);
		loadingFile = filename;
		startService(intent);
		// A load started here makes any queued load of the same file redundant.
		if (filename.equals(queuedFile)) {
			queuedFile = "";
		}
	}
}

void broadcastError() {
	Intent intent = new Intent();
	intent.setAction("com.example.audioplayer.AudioCache.broadcast.ERROR");
	intent.addCategory(Intent.CATEGORY_DEFAULT);
	// FILE is set to "", unlike broadcastFileError, which names the file and adds a message.
	intent.putExtra("com.example.audioplayer.extra.FILE", "");
	localBroadcastManager.sendBroadcast(intent);
}

void broadcastFileError(String file, String error) {
	Intent intent = new Intent();
	intent.setAction("com.example.audioplayer.AudioCache.broadcast.ERROR");
	intent.addCategory(Intent.CATEGORY_DEFAULT);
	intent.putExtra("com.example.audioplayer.extra.ERROR_MESSAGE", error);
	intent.putExtra("com.example.audioplayer.extra.FILE", file);
	localBroadcastManager.sendBroadcast(intent);
}

private void broadcastStatusChanged(String file, CacheItem.Status status) {
	Intent intent = new Intent();
	intent.setAction("com.example.audioplayer.AudioCache.broadcast.STATUS_CHANGE");
	intent.addCategory(Intent.CATEGORY_DEFAULT);
	// status must be non-null, since its name is sent.
	intent.putExtra("com.example.audioplayer.extra.STATUS", status.name());
	intent.putExtra("com.example.audioplayer.extra.FILE", file);
	localBroadcastManager.sendBroadcast(intent);
}

private void broadcastSaved(String filename) {
	Intent intent = new Intent();
	intent.setAction("com.example.audioplayer.AudioCache.broadcast.SAVED");
	intent.addCategory(Intent.CATEGORY_DEFAULT);
	intent.putExtra("com.example.audioplayer.extra.FILENAME", filename);
	localBroadcastManager.sendBroadcast(intent);
}

void broadcastLoaded(String filename) {
	Intent intent = new Intent();
	intent.setAction("com.example.audioplayer.AudioCache.broadcast.LOADED");
	intent.addCategory(Intent.CATEGORY_DEFAULT);
	intent.putExtra("com.example.audioplayer.extra.FILENAME", filename);
	localBroadcastManager.sendBroadcast(intent);
}

void broadcastCancelled(String filename) {
	Intent intent = new Intent();
	intent.setAction("com.example.audioplayer.AudioCache.broadcast.CANCELLED");
	intent.addCategory(Intent.CATEGORY_DEFAULT);
	intent.putExtra("com.example.audioplayer.extra.FILENAME", filename);
	localBroadcastManager.sendBroadcast(intent);
}

private void broadcastDownloading(String fromUri, String path) {
	Intent intent = new Intent();
	intent.setAction("com.example.audioplayer.AudioCache.broadcast.DOWNLOADING");
	intent.addCategory(Intent.CATEGORY_DEFAULT);
	intent.putExtra("com.example.audioplayer.extra.FROM_URI", fromUri);
	intent.putExtra("com.example.audioplayer.extra.TO_PATH", path);
	localBroadcastManager.sendBroadcast(intent);
}

void broadcastDeleted(String fromUri, String path) {
	Intent intent = new Intent();
	intent.setAction("com.example.audioplayer.AudioCache.broadcast.DELETED");
	intent.addCategory(Intent.CATEGORY_DEFAULT);
	intent.putExtra("com.example.audioplayer.extra.FROM_URI", fromUri);
	intent.putExtra("com.example.audioplayer.extra.TO_PATH", path);
	localBroadcastManager.sendBroadcast(intent);
}

void broadcastDownloaded(String fromUri, String path) {
	Intent intent = new Intent();
	intent.setAction("com.example.audioplayer.AudioCache.broadcast.DOWNLOADED");
	intent.addCategory(Intent.CATEGORY_DEFAULT);
	intent.putExtra("com.example.audioplayer.extra.FROM_URI", fromUri);
	intent.putExtra("com.example.audioplayer.extra.TO_PATH", path);
	localBroadcastManager.sendBroadcast(intent);
}

/**
 * Starts a download without overwrite or autoplay.
 */
public boolean downloadItem(String fromUri) {
	return download(fromUri, false, false, null);
}

public boolean download(final String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
	// A key already in flight counts as success, so it is never requested twice.
	if (isPending(fromUri)) {
		return true;
	}

	if ((cacheMap != null) && (fromUri != null) && (fromUri.length() > 0)) {
		// A key flagged as cached whose file is gone falls through and is downloaded again.
		if (!overwrite && cacheMap.isCached(fromUri)) {
			String fileName = cacheMap.getPath(fromUri);
			File file = new File(fileName);
			if (file.exists()) {
				cacheMap.setStatus(fromUri, CacheItem.Status.READY);
				Intent result = new Intent();
				result.setAction("com.example.audioplayer.AudioCache.broadcast.ALREADY_IN_CACHE");
				result.addCategory(Intent.CATEGORY_DEFAULT);
				result.putExtra("com.example.audioplayer.extra.FROM_URI", fromUri);
				result.putExtra("com.example.audioplayer.extra.TO_PATH", fileName);
				localBroadcastManager.sendBroadcast(result);
				// Returns true without touching the count, since nothing was requested.
				return true;
			}
		}
		if (NetworkUtils.isNetworkAvailable()) {
			// Only a request that is sent is counted and keeps the service in the foreground.
			Notification n = getNotificationBuilder()
				.setContentText("").build();
			// Counted and put in the foreground before the request is sent, so the finish event
			// has a count to lower.
			activeDownloads++;
			startForeground(R.id.audio_download_notification, n);
			cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
			new File(cacheMap.getCacheDir()).mkdirs();
			String path = cacheMap.buildPath(fromUri);
			// The built path is stored in the map first, then read back for the request, so map
			// and downloader agree on the target.
			cacheMap.setPath(fromUri, path);
			final Intent intent = new Intent(this, FileDownloader.class);
			intent.putExtra("com.example.audioplayer.extra.FROM_URI", fromUri);
			intent.putExtra("com.example.audioplayer.extra.TO_PATH", cacheMap.getPath(fromUri));
			intent.putExtra("com.example.audioplayer.extra.ACCEPT_HEADER", "audio/*");
			intent.putExtra("com.example.audioplayer.extra.AUTOPLAY", autoplay);
			// The current cache name travels with the request and comes back in every result,
			// where it decides isCurrent.
			intent.putExtra("com.example.audioplayer.extra.AUDIO_CACHE_FILENAME", currentFile);
			intent.putExtra("com.example.audioplayer.extra.TIMESTAMP", System.currentTimeMillis());
			if (autoplayIntent != null) {
				intent.putExtra("com.example.audioplayer.extra.AUTOPLAY_INTENT", autoplayIntent);
			}
			intent.putExtra("com.example.audioplayer.extra.OVERWRITE", false);
			ArrayList<String> mimeTypes = new ArrayList<>();
			mimeTypes.add("text/html");
			intent.putStringArrayListExtra("com.example.audioplayer.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
			startService(intent);
			// When there is no network, nothing is counted or marked pending and false is
			// returned.
			addPending(fromUri);
			return true;
		}
	}
	return false;
}

/**
 * Only a QUEUED or DOWNLOADING item is cancelled; the downloader's CANCELLED result then releases
 * its count in the downloader receiver.
 */
public void cancelDownload(String fromUri) {
	if (cacheMap != null) {
		if ((fromUri != null) && (fromUri.length() > 0)) {
			CacheItem.Status state = cacheMap.getStatus(fromUri);
			if ((state == CacheItem.Status.QUEUED) ||
					(state == CacheItem.Status.DOWNLOADING)) {
				final Intent intent = new Intent(
						"com.example.audioplayer.FileDownloader.action.CANCEL",
						null, getApplicationContext(),
						FileDownloader.class);
				intent.putExtra("com.example.audioplayer.extra.FROM_URI", fromUri);
				intent.putExtra("com.example.audioplayer.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.example.audioplayer.extra.AUDIO_CACHE_FILENAME", currentFile);
				startService(intent);
			}
		}
	}
}

/**
 * Returns true for any cached key, even when the path is empty or the delete is still running; the
 * outcome comes later through the callback. Returns false when there is no map, the key is empty,
 * there is no network, or the key is not cached.
 */
public boolean deleteItem(final String fromUri) {
	if ((cacheMap != null) && (fromUri != null) && (fromUri.length() > 0) && NetworkUtils.isNetworkAvailable()) {
		if (cacheMap.isCached(fromUri)) {
			final String path = cacheMap.getPath(fromUri);
			if ((path != null) && (path.length() > 0)) {
				File file = new File(path);
				if (file.exists()) {
					// The map is held here, since onDestroy may release the field before the result.
					final AudioCacheMap map = cacheMap;
					new FileDeleteTask(new FileDeleteTask.ResultCallback() {
						@Override
						public void onResult(boolean success) {
							if (success) {
								map.setFlag(fromUri, false);
								map.setStatus(fromUri, CacheItem.Status.READY);
								broadcastDeleted(fromUri, path);
							} else {
								broadcastFileError(fromUri, getString(R.string.unable_to_delete_file, path));
							}
						}
					}).execute(path);
				} else {
					// The file is already gone, so the flag is cleared at once with no broadcast.
					cacheMap.setFlag(fromUri, false);
					cacheMap.setStatus(fromUri, CacheItem.Status.READY);
				}
			}
			return true;
		}
	}
	return false;
}

/**
 * Without a map, returns CacheItem.empty() instead of null.
 */
public CacheItem getItem(String key) {
	if (cacheMap != null) {
		return cacheMap.getItem(key);
	} else {
		return CacheItem.empty();
	}
}

public boolean isTracked(String key) {
	if (cacheMap != null) {
		return cacheMap.isTracked(key);
	}
	return false;
}

public boolean isCached(String key) {
	if (cacheMap != null) {
		return cacheMap.isCached(key);
	}
	return false;
}

/**
 * Returns "" when there is no map.
 */
public String getCachePath(String key) {
	if (cacheMap != null) {
		return cacheMap.getPath(key);
	}
	return "";
}

}
