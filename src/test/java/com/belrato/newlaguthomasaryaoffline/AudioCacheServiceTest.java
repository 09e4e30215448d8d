/*
 * Drives AudioCacheService and its helper services against a local HTTP server that serves a fixed
 * 100000-byte body. A receiver records every local cache broadcast into events as a short string,
 * such as "ERROR HTTP 404 Not Found". run and runNext build each started service with a controller
 * and remember it for teardown. await pumps the main looper until a condition holds, because
 * results reach the service from background threads.
 */
package com.belrato.newlaguthomasaryaoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * AudioCacheService started by its intents. The test plays the system's part for the helper
 * services it starts: it takes each started intent and runs that service with it.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Prefixes the service uses for its action and extra names; tests append the suffix, e.g.
	 * ACTION + "DOWNLOAD".
	 */
	private static final String ACTION = "com.example.audioplayer.AudioCache.action.";
	private static final String EXTRA = "com.example.audioplayer.extra.";
	/**
	 * Filled in setUp with each index cast to a byte, so the pattern wraps every 256 bytes and a
	 * truncated or shifted copy fails assertArrayEquals.
	 */
	private static final byte[] BODY = new byte[100000];

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> events = new ArrayList<>();
	/**
	 * Destroyed in tearDown; a test that destroys a controller itself removes it first so it is
	 * not destroyed twice.
	 */
	private final List<ServiceController<?>> running = new ArrayList<>();
	private HttpServer server;
	private final BroadcastReceiver recorder = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// An error message takes precedence over the FILE extra; a broadcast with neither is
			// recorded as its bare action name.
			String file = intent.hasExtra(EXTRA + "ERROR_MESSAGE") ? intent.getStringExtra(EXTRA + "ERROR_MESSAGE") : intent.getStringExtra(EXTRA + "FILE");
			// The greedy pattern strips everything up to the last dot, so
			// "....broadcast.DOWNLOADED" becomes "DOWNLOADED".
			events.add(intent.getAction().replaceFirst(".*\\.", "") + ((file != null) ? " " + file : ""));
		}
	};

	@Before
	public void setUp() throws Exception {
		for (int i = 0; i < BODY.length; i++) {
			BODY[i] = (byte)i;
		}
		// Port 0 lets the system pick a free port, which url reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A pool of threads lets a slow response run while other requests are served.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// Paths ending in .html get an HTML type so the download is refused as unacceptable;
			// everything else is served as audio.
			exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
			// Paths starting with /missing get a 404 but still send the body with the same length.
			exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, BODY.length);
			try (OutputStream out = exchange.getResponseBody()) {
				// The slow track trickles out until the client goes away.
				for (int i = 0; i < BODY.length; i += 1000) {
					out.write(BODY, i, 1000);
					out.flush();
					if (path.startsWith("/slow")) {
						Thread.sleep(50);
					}
				}
			} catch (Exception e) {
				// the client went away
			}
		});
		server.start();
		IntentFilter filter = new IntentFilter();
		for (String a : new String[] {"DOWNLOADING", "DOWNLOADED", "DELETED", "ERROR", "SAVED", "LOADED"}) {
			filter.addAction("com.example.audioplayer.AudioCache.broadcast." + a);
		}
		// Added so broadcasts carrying the default category still match the filter.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
	}

	@After
	public void tearDown() {
		for (ServiceController<?> controller : running) {
			controller.destroy();
		}
		LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
		server.stop(0);
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private static Intent intent(String action, String fromUri) {
		return new Intent(ACTION + action).putExtra(EXTRA + "FROM_URI", fromUri);
	}

	private <S extends Service> ServiceController<S> run(Class<S> type, Intent intent) {
		// Fails the test if the service started a different component than expected.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// The first command uses start id 1; later commands in the tests use 2.
		ServiceController<S> controller = Robolectric.buildService(type, intent).create().startCommand(0, 1);
		running.add(controller);
		return controller;
	}

	/** Runs the next service the code under test started, which must be of the given type. */
	private <S extends Service> ServiceController<S> runNext(Class<S> type) {
		return run(type, shadowOf(app).getNextStartedService());
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 1000; i++) {
			// Runs queued main-thread work before each check; 1000 tries 10 ms apart give roughly
			// ten seconds before failing.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(10);
		}
		fail("timed out");
	}

	private ServiceController<AudioCacheService> downloaded(String url) throws Exception {
		ServiceController<AudioCacheService> cache = run(AudioCacheService.class,
				intent("DOWNLOAD", url).setClass(app, AudioCacheService.class));
		runNext(FileDownloader.class);
		// Waits for the item's status rather than an event, so callers may add further events
		// afterwards.
		await(() -> cache.get().getItem(url).status == CacheItem.Status.DOWNLOADED);
		return cache;
	}

	/** A cache file holding one downloaded track; the service and map are then gone, as in a new process. */
	private String savedCache(String filename, String url) throws Exception {
		ServiceController<AudioCacheService> cache = downloaded(url);
		// Saving starts an AudioCacheSaver, which the next line runs; SAVED signals the file is
		// written.
		cache.withIntent(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", filename)).startCommand(0, 2);
		runNext(AudioCacheSaver.class);
		await(() -> events.contains("SAVED"));
		// Read before the destroy, since the service is gone afterwards.
		String path = cache.get().getCachePath(url);
		running.remove(cache);
		cache.destroy();
		// Drops the in-memory map so a later load has to read the file.
		AudioCacheService.registerCacheMap(filename, null);
		return path;
	}

	@Test
	public void downloadLandsInTheCacheAndSendsTheAutoplayIntent() throws Exception {
		String url = url("/song.mp3");
		PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
		AudioCacheService cache = run(AudioCacheService.class, intent("DOWNLOAD", url).setClass(app, AudioCacheService.class)
				.putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay)).get();
		runNext(FileDownloader.class);
		await(() -> events.contains("DOWNLOADED"));

		assertEquals("[DOWNLOADING, DOWNLOADED]", events.toString());
		assertTrue(cache.isCached(url));
		assertTrue(cache.getCachePath(url).startsWith(app.getCacheDir().getPath()));
		assertArrayEquals(BODY, Files.readAllBytes(new File(cache.getCachePath(url)).toPath()));
		// The autoplay PendingIntent is the first broadcast the shadow records.
		assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
	}

	@Test
	public void aTrackAlreadyCachedIsNotDownloadedAgain() throws Exception {
		String url = url("/song.mp3");
		AudioCacheService cache = downloaded(url).get();
		// download reports true for a cached track without starting a downloader and leaves the
		// foreground stopped.
		assertTrue(cache.download(url, false, false, null));

		assertNull(shadowOf(app).peekNextStartedService());
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void deleteRemovesTheCachedFile() throws Exception {
		String url = url("/song.mp3");
		ServiceController<AudioCacheService> cache = downloaded(url);
		File file = new File(cache.get().getCachePath(url));
		cache.withIntent(intent("DELETE", url)).startCommand(0, 2);
		await(() -> events.contains("DELETED"));

		assertFalse(file.exists());
		assertFalse(cache.get().isCached(url));
		// The item stays tracked after a delete, with status READY.
		assertEquals(CacheItem.Status.READY, cache.get().getItem(url).status);
	}

	@Test
	public void aDeleteEndsAfterTheServiceIsGone() throws Exception {
		String url = url("/song.mp3");
		ServiceController<AudioCacheService> cache = downloaded(url);
		File file = new File(cache.get().getCachePath(url));
		// Straight to the service, so its result cannot arrive before the destroy.
		cache.get().onStartCommand(intent("DELETE", url), 0, 2);
		running.remove(cache);
		// The destroy happens before any wait, so the DELETED event must come from work that
		// outlives the service.
		cache.destroy();
		await(() -> events.contains("DELETED"));

		assertFalse(file.exists());
	}

	@Test
	public void cancelStopsARunningDownload() throws Exception {
		String url = url("/slow.mp3");
		AudioCacheService cache = run(AudioCacheService.class, intent("DOWNLOAD", url).setClass(app, AudioCacheService.class)).get();
		ServiceController<FileDownloader> downloader = runNext(FileDownloader.class);
		await(() -> cache.getItem(url).status == CacheItem.Status.DOWNLOADING);
		cache.cancelDownload(url);
		// The downloader is still running, so the system hands the cancel to that same instance.
		downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
		// After the cancel both the final file and its ".part" file must be gone.
		await(() -> cache.getItem(url).status == CacheItem.Status.CANCELLED);

		assertFalse(new File(cache.getCachePath(url)).exists());
		assertFalse(new File(cache.getCachePath(url) + ".part").exists());
		assertFalse(cache.isCached(url));
	}

	@Test
	public void httpErrorAndUnacceptableTypeEndInError() throws Exception {
		String missing = url("/missing.mp3");
		String page = url("/page.html");
		ServiceController<AudioCacheService> cache = run(AudioCacheService.class,
				intent("DOWNLOAD", missing).setClass(app, AudioCacheService.class));
		runNext(FileDownloader.class);
		await(() -> cache.get().getItem(missing).status == CacheItem.Status.ERROR);
		cache.withIntent(intent("DOWNLOAD", page)).startCommand(0, 2);
		runNext(FileDownloader.class);
		await(() -> cache.get().getItem(page).status == CacheItem.Status.ERROR);

		// Each failing download still announces DOWNLOADING first; the messages come from the HTTP
		// status and from the Content-Type header.
		assertEquals("[DOWNLOADING, ERROR HTTP 404 Not Found, DOWNLOADING, ERROR Unacceptable MIME type text/html]",
				events.toString());
		// The refused HTML body leaves no file behind.
		assertFalse(new File(cache.get().getCachePath(page)).exists());
	}

	@Test
	public void savedCacheLoadsWhenChosen() throws Exception {
		String url = url("/song.mp3");
		String path = savedCache("saved.dat", url);
		AudioCacheService cache = run(AudioCacheService.class, new Intent(ACTION + "START").setClass(app, AudioCacheService.class)).get();
		// Choosing the saved file starts an AudioCacheLoader, which the next line runs and which
		// ends with LOADED.
		cache.changeCacheFile("saved.dat");
		runNext(AudioCacheLoader.class);
		await(() -> events.contains("LOADED"));

		assertTrue(cache.isCached(url));
		// The loaded entry points at the very file downloaded before the restart.
		assertEquals(path, cache.getCachePath(url));
		assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(url).status);
	}

	@Test
	public void theFirstChosenCacheKeepsWhatIsInMemory() throws Exception {
		String url = url("/song.mp3");
		AudioCacheService cache = downloaded(url).get();
		// chosen.dat has never been saved, so the loader run below finds nothing on disk.
		cache.changeCacheFile("chosen.dat");
		runNext(AudioCacheLoader.class);
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(cache.isCached(url));
		// The in-memory entry is now registered under the newly chosen name.
		assertTrue(AudioCacheService.getCacheMap("chosen.dat").isCached(url));
	}

	@Test
	public void mergeAndDeleteFoldsAnOldCacheIntoTheCurrentOne() throws Exception {
		String url = url("/song.mp3");
		savedCache("old.dat", url);
		AudioCacheService cache = run(AudioCacheService.class, new Intent(ACTION + "START").setClass(app, AudioCacheService.class)).get();
		cache.changeCacheFile("current.dat");
		// The loader started by changeCacheFile is taken off the queue without running, so the
		// next started service is the one from mergeAndDelete.
		shadowOf(app).getNextStartedService();
		cache.mergeAndDelete("old.dat");
		runNext(AudioCacheLoader.class);
		// Deleting the old file is the last step of the merge, so its absence marks the end.
		await(() -> !app.getFileStreamPath("old.dat").exists());

		assertTrue(cache.isCached(url));
		assertTrue(AudioCacheService.getCacheMap("current.dat").isCached(url));
		// A merged file is not loaded again.
		cache.mergeAndDelete("old.dat");
		// Nothing is started for a file already merged.
		assertNull(shadowOf(app).peekNextStartedService());
	}

	/** A download requested for first.dat that runs after the current cache became second.dat. */
	private AudioCacheService downloadAfterTheCacheChanged(String url) {
		ServiceController<AudioCacheService> controller = run(AudioCacheService.class,
				new Intent(ACTION + "START").setClass(app, AudioCacheService.class));
		AudioCacheService cache = controller.get();
		cache.changeCacheFile("first.dat");
		// Discards the loader for first.dat so the next started service is the downloader.
		shadowOf(app).getNextStartedService();
		controller.withIntent(intent("DOWNLOAD", url)).startCommand(0, 2);
		// The download intent is captured while first.dat is current and run only after the switch
		// below.
		Intent download = shadowOf(app).getNextStartedService();
		cache.changeCacheFile("second.dat");
		// Drops the loader started for second.dat so the next started service can only come from
		// the finished download.
		shadowOf(app).clearStartedServices();
		run(FileDownloader.class, download);
		return cache;
	}

	@Test
	public void downloadForACacheNoLongerCurrentIsSavedToThatCache() throws Exception {
		String url = url("/song.mp3");
		AudioCacheService cache = downloadAfterTheCacheChanged(url);
		// A download for a cache that is no longer current hands its result to an
		// AudioCacheUpdater, started from a background thread, hence the wait.
		await(() -> shadowOf(app).peekNextStartedService() != null);
		runNext(AudioCacheUpdater.class);
		await(() -> events.contains("DOWNLOADED"));

		// A fresh map loaded from first.dat shows what the updater wrote to disk, apart from any
		// in-memory state.
		AudioCacheMap first = new AudioCacheMap(null);
		AudioCacheLoader.load(app, "first.dat", first);
		assertTrue(first.isCached(url));
		// The current cache, second.dat, never tracks the track.
		assertFalse(cache.isTracked(url));
	}

	@Test
	public void aFailedDownloadForACacheNoLongerCurrentEndsTheForeground() throws Exception {
		String missing = url("/missing.mp3");
		AudioCacheService cache = downloadAfterTheCacheChanged(missing);
		// Even a failed download for the old cache has to stop the foreground.
		await(() -> shadowOf(cache).isForegroundStopped());

		assertFalse(cache.isTracked(missing));
	}
}
