/*
 * Exercises the playlist manager's expand, load, save and cancel actions by calling its intent
 * handler directly on the test thread and collecting the local broadcasts it sends. setUp
 * registers one receiver for the five broadcast actions and records each one as its short name
 * plus any status extra, so a test compares a plain list of strings. handle drains the main looper
 * before copying and clearing that list, because local broadcasts are delivered there. Results are
 * read back through the manager's static current playlist and getStatus. Some tests also start an
 * AudioService so the manager can exchange its playlist with a running player.
 */
package com.belrato.newlaguthomasaryaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Prefix shared by action and broadcast names; extra keys use the different prefix in EXTRA,
	 * and both must match the strings the manager reads and sends.
	 */
	private static final String MANAGER = "com.belrato.newlaguthomasaryaoffline.Audio546875.PlaylistManager.";
	private static final String EXTRA = "com.belrato.newlaguthomasaryaoffline.PlaylistManager.extra.";
	/**
	 * Private app file that SAVE writes and LOAD reads; the expand test checks it exists after
	 * saving.
	 */
	private static final String FILE = "Audio546875_playlist.json";

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Filled by the receiver while the main looper is idled and emptied by handle, so each handle
	 * call returns only the broadcasts from its own intent.
	 */
	private final List<String> broadcasts = new ArrayList<>();
	private Audio546875_PlaylistManager manager;
	private ServiceController<AudioService> player;

	@Before
	public void setUp() {
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
			filter.addAction(MANAGER + "broadcast." + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				String status = intent.getStringExtra(EXTRA + "STATUS");
				// Strips the shared prefix, so a PLAYLIST_NOT_LOADED broadcast whose status extra
				// is STALE is recorded as "PLAYLIST_NOT_LOADED STALE"; with no status extra only
				// the bare name is kept.
				broadcasts.add(intent.getAction().substring((MANAGER + "broadcast.").length()) + (status != null ? " " + status : ""));
			}
		}, filter);
		// The service is created but never started, so an intent runs only when a test calls
		// onHandleIntent itself, on the test thread.
		manager = Robolectric.buildService(Audio546875_PlaylistManager.class).create().get();
	}

	@After
	public void tearDown() {
		// Only tests that called startPlayer hold a player, so the others skip teardown.
		if (player != null) {
			player.destroy();
		}
	}

	/** A running AudioService that holds the shipped playlist. */
	private AudioService startPlayer() {
		player = Robolectric.buildService(AudioService.class).create();
		// The running service gets the same shipped tracks the manager will expand, so the expand
		// test can check that the service's copy is replaced.
		player.get().setPlaylist(AudioServiceTest.shippedPlaylist(context));
		return player.get();
	}

	/** Runs the intent as the manager's worker does, and returns the broadcasts it made. */
	private List<String> handle(Intent intent) {
		manager.onHandleIntent(intent);
		// Local broadcasts are posted to the main looper; without idling, the list would still be
		// empty when copied.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> made = new ArrayList<>(broadcasts);
		broadcasts.clear();
		return made;
	}

	/** As the screen's expandPlaylist sends it. */
	private Intent expandIntent() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
		expander.name = AudioServiceTest.NAME;
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		// The name and expand mode reach the manager only through the current playlist set here;
		// the intent carries the array resource ids, the filename and the save flag.
		Audio546875_PlaylistManager.setCurrentPlaylist(expander.build());
		return new Intent(MANAGER + "action.EXPAND", null, context, Audio546875_PlaylistManager.class)
				.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio546875_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio546875_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio546875_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio546875_track_types)
				.putExtra(EXTRA + "FILENAME", FILE)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	/** As the screen's loadPlaylist sends it. */
	private Intent loadIntent(String filename, long maxAgeMillis) {
		return new Intent(MANAGER + "action.LOAD", null, context, Audio546875_PlaylistManager.class)
				.putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
	}

	/** As the screen's savePlaylist sends it. */
	private List<String> save(Playlist playlist) {
		// SAVE writes whatever the static current playlist holds, which is how save(null) reaches
		// the ERROR_SAVING case.
		Audio546875_PlaylistManager.setCurrentPlaylist(playlist);
		return handle(new Intent(MANAGER + "action.SAVE", null, context, Audio546875_PlaylistManager.class).putExtra(EXTRA + "FILENAME", FILE));
	}

	@Test
	public void expandsTheShippedArraysAndSavesAfter() {
		AudioService service = startPlayer();
		// With SAVE_AFTER_EXPANDING set, one intent gives two broadcasts in this order: expanded,
		// then saved.
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), handle(expandIntent()));
		Playlist expanded = Audio546875_PlaylistManager.getCurrentPlaylist();
		// The three shipped array entries become three tracks, named after the screen's playlist.
		assertEquals(3, expanded.size());
		assertEquals("Tone E", expanded.getItem(2).title);
		assertEquals(AudioServiceTest.NAME, expanded.folder);
		assertEquals(PlaylistStatus.SAVED, Audio546875_PlaylistManager.getStatus(manager));
		assertTrue(context.getFileStreamPath(FILE).exists());
		// the stopped service takes the expanded playlist in place of its outdated version
		assertSame(expanded, service.getPlaylist());
	}

	@Test
	public void aSavedPlaylistLoadsBackFreshThenStale() throws InterruptedException {
		Playlist saved = AudioServiceTest.shippedPlaylist(context);
		saved.setCurrentIndex(1);
		saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		saved.chunkTime = 5;
		saved.volume = 0.5f;
		saved.genre = "Tones";
		assertEquals(Arrays.asList("PLAYLIST_SAVED"), save(saved));
		// A one-day maximum age makes the file written a moment ago fresh.
		assertEquals(Arrays.asList("PLAYLIST_LOADED"), handle(loadIntent(FILE, 86400000L)));
		assertEquals(PlaylistStatus.FRESH, Audio546875_PlaylistManager.getStatus(manager));
		Playlist loaded = Audio546875_PlaylistManager.getCurrentPlaylist();
		// Loading builds a new object with the same tracks, not the instance that was saved.
		assertTrue(loaded.isIdentical(saved) && !loaded.isSameInstance(saved));
		assertEquals(1, loaded.getCurrentIndex());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
		assertEquals(5, loaded.chunkTime);
		assertEquals(0.5f, loaded.volume, 0f);
		assertEquals("Tones", loaded.genre);
		assertEquals(saved.ownerClassName, loaded.ownerClassName);
		// Sleeping 20 ms makes the file older than the 10 ms limit used next, so the same file is
		// now refused with STALE instead of loaded.
		Thread.sleep(20);
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), handle(loadIntent(FILE, 10L)));
	}

	@Test
	public void aLoadedPlaylistTakesTheTrackTheServicePlays() throws Exception {
		Launcher.addTrackLengths(context);
		AudioService service = startPlayer();
		// Track 2 is started on the service before a playlist with the default index is saved;
		// after loading, index 2 and the Playing state come from the service, not from the file.
		service.onStartCommand(new Intent(service.getPlayAction()).putExtra(AudioService.EXTRA_TRACK_INDEX, 2), 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		save(AudioServiceTest.shippedPlaylist(context));
		handle(loadIntent(FILE, 0L));
		Playlist loaded = Audio546875_PlaylistManager.getCurrentPlaylist();
		assertEquals(2, loaded.getCurrentIndex());
		assertEquals(AudioService.State.Playing, loaded.playerState);
	}

	@Test
	public void aMissingOrBrokenFileIsNotLoadedAndNoPlaylistIsNotSaved() throws Exception {
		// A missing file gives NOT_FOUND, while a file that exists but cannot be parsed gives
		// ERROR_LOADING.
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), handle(loadIntent("none.json", 86400000L)));
		try (OutputStream out = context.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
			out.write("not a playlist".getBytes("UTF-8"));
		}
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), handle(loadIntent("broken.json", 86400000L)));
		// With no current playlist, saving answers with the generic ERROR broadcast rather than
		// PLAYLIST_SAVED.
		assertEquals(Arrays.asList("ERROR ERROR_SAVING"), save(null));
	}

	@Test
	public void aCancelStopsTheExpansionWaitingBehindIt() {
		Intent expand = expandIntent();
		// CANCEL goes through onStartCommand rather than the worker, so it takes effect before the
		// pending expand intent is handled; that expansion then reports CANCELLED_EXPANDING first
		// and never PLAYLIST_EXPANDED.
		manager.onStartCommand(new Intent(MANAGER + "action.CANCEL", null, context, Audio546875_PlaylistManager.class), 0, 1);
		List<String> made = handle(expand);
		assertEquals("ERROR CANCELLED_EXPANDING", made.get(0));
		assertFalse(made.contains("PLAYLIST_EXPANDED"));
	}
}
