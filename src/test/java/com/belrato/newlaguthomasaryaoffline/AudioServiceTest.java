/*
 * Drives AudioService directly under Robolectric. setUp registers a local-broadcast receiver that
 * records every state, text, position, track and error broadcast, creates and binds the service
 * the way the screen does, and gives it the playlist built from the shipped resource arrays. Each
 * test sends actions through onStartCommand and advances the main looper's clock so that the
 * shadow MediaPlayer reaches track ends or scheduled errors. It then reads the recorded broadcasts
 * back with take, which removes what it returns, so a later take sees only newer broadcasts.
 * tearDown destroys the service so that nothing reaches the next test.
 */
package com.belrato.newlaguthomasaryaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * Used both as the expander's playlist name and as the folder of the missing-track playlist,
	 * so that both look up tracks in the same place.
	 */
	static final String NAME = "Audio546875/playlist_971964_855081_546875";

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Filled by the receiver only when the main looper runs, so each helper that sends an action
	 * idles the looper before anything is read.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	private ServiceController<AudioService> controller;
	private AudioService service;
	private Playlist playlist;

	/** The screen's playlist, built from the shipped arrays as the screen builds it. */
	static Playlist shippedPlaylist(Context context) {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
		expander.name = NAME;
		expander.ownerClassName = "com.belrato.newlaguthomasaryaoffline.Audio546875";
		return expander.addTracks(context, R.array.Audio546875_track_files, R.array.Audio546875_track_titles,
				R.array.Audio546875_track_descriptions, R.array.Audio546875_track_types).build();
	}

	@Before
	public void setUp() throws IOException {
		// Must run before any playback: it gives ShadowMediaPlayer each shipped track's length,
		// and durations such as 1250 for track 1, and the timing of each track's end, come from
		// those lengths.
		Launcher.addTrackLengths(context);
		IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
		filter.addAction(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		filter.addAction(AudioService.BROADCAST_POSITION_CHANGED);
		filter.addAction(AudioService.BROADCAST_TRACK_CHANGED);
		filter.addAction(AudioService.BROADCAST_ERROR);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
		// bound as the screen binds it
		Intent start = new Intent(AudioService.ACTION_START, null, context, AudioService.class).putExtra(AudioService.EXTRA_PLAYER_TYPE, 0);
		controller = Robolectric.buildService(AudioService.class, start).create();
		// Takes the service out of the binder that onBind returns, as a bound client would get it,
		// and not from the controller.
		service = (AudioService) ((ServiceBinder) controller.get().onBind(start)).serviceRef.get();
		playlist = shippedPlaylist(context);
		service.setPlaylist(playlist);
	}

	@After
	public void tearDown() {
		controller.destroy();
	}

	private void send(String action, int trackIndex) {
		// Calls onStartCommand on the service directly instead of going through startService, then
		// idles the looper so that the resulting broadcasts are recorded before this returns.
		service.onStartCommand(new Intent(action, null, context, AudioService.class).putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex), 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void play(int trackIndex) {
		// Clears the retry count and the resume flag before each play, so that what an earlier
		// play in the same test left behind does not change how this one starts; the resume step
		// in pauseResumesAndPreviousAndNextMoveInPlayOrder therefore uses send instead.
		service.retryCount = 0;
		service.setResumePlayback(false);
		send(service.getPlayAction(), trackIndex);
	}

	private void runFor(int millis) {
		// Unlike idle, idleFor moves the looper's clock forward, which is what lets the shadow
		// player reach a track's end or a scheduled error.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The values of one extra across the broadcasts of one action, then forgets them. */
	private List<String> take(String action, String extra) {
		List<String> values = new ArrayList<>();
		for (Intent intent : broadcasts) {
			if (action.equals(intent.getAction())) {
				// String.valueOf turns an int extra such as the track index 1 into "1", so the
				// tests compare plain string lists.
				values.add(String.valueOf(intent.getExtras().get(extra)));
			}
		}
		// Dropping the matched broadcasts is what lets one test call tracks() several times and
		// see only the indices sent since the last call.
		broadcasts.removeIf(intent -> action.equals(intent.getAction()));
		return values;
	}

	private List<String> states() {
		return take(AudioService.BROADCAST_STATE_CHANGED, AudioService.EXTRA_STATE);
	}

	private List<String> tracks() {
		return take(AudioService.BROADCAST_TRACK_CHANGED, AudioService.EXTRA_TRACK_INDEX);
	}

	@Test
	public void aTrackPlaysAndBroadcastsPlayingWithItsTitle() {
		play(1);
		assertEquals(Arrays.asList("Preparing", "Playing"), states());
		assertEquals(Arrays.asList("Tone C sharp"), take(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED, AudioService.EXTRA_NOW_PLAYING_TEXT));
		assertEquals(Arrays.asList("1"), tracks());
		assertEquals(1250, service.getDuration());
		assertEquals(AudioService.State.Playing, playlist.playerState);
		// seekTo is a direct call and not an intent, so the looper is idled by hand to deliver the
		// position broadcast.
		service.seekTo(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(500, service.getCurrentPosition());
		assertEquals(Arrays.asList("500"), take(AudioService.BROADCAST_POSITION_CHANGED, AudioService.EXTRA_SEEK_POSITION));
	}

	@Test
	public void theNotificationBringsBackTheOwnerScreen() {
		play(0);
		// Unwraps the PendingIntent of the last foreground notification into the intent it would
		// start.
		Intent intent = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
		assertEquals("com.belrato.newlaguthomasaryaoffline.Audio546875", intent.getComponent().getClassName());
		assertTrue(intent.getBooleanExtra("fromNotification", false));
		send(service.getStopAction(), -1);
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void pauseResumesAndPreviousAndNextMoveInPlayOrder() {
		play(0);
		runFor(400);
		send(service.getPauseAction(), -1);
		assertEquals(Arrays.asList("Preparing", "Playing", "Paused"), states());
		send(service.getPlayAction(), 0);
		assertEquals(Arrays.asList("Playing"), states());
		// After 400 ms of play, a pause and a play, the position is still 400, so play resumed the
		// track instead of restarting it.
		assertEquals(400, service.getCurrentPosition());
		send(service.getNextAction(), -1);
		send(service.getPreviousAction(), -1);
		send(service.getPreviousAction(), -1);
		// Worked trace: "0" comes from the first play, and the resume adds no index; next gives 1,
		// previous gives 0, and previous from the first track wraps to the last, 2.
		assertEquals(Arrays.asList("0", "1", "0", "2"), tracks());
		send(service.getStopAction(), -1);
		assertTrue(service.isStopped());
		assertEquals("", service.getNowPlayingText());
		assertNull(service.getCurrentItem());
	}

	@Test
	public void aTrackEndMovesOnByTheRepeatMode() {
		play(2);
		runFor(1500);
		// Track 2 ends within 1500 ms, and under the repeat mode the test starts with, playback
		// stops without another track broadcast.
		assertEquals(Arrays.asList("2"), tracks());
		assertTrue(service.isStopped());

		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		play(0);
		runFor(1000);
		// Under ONE_TRACK, track 0's end within 1000 ms starts track 0 again, which adds a second
		// "0".
		assertEquals(Arrays.asList("0", "0"), tracks());

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		send(service.getNextAction(), -1);
		send(service.getNextAction(), -1);
		runFor(1500);
		// Under ALL_TRACKS, two nexts go from 0 to 1 to 2, and then track 2's end wraps to 0 while
		// playback carries on.
		assertEquals(Arrays.asList("1", "2", "0"), tracks());
		assertTrue(service.isPlaying());
	}

	@Test
	public void aTrackEndUnderShuffleGoesThroughEveryTrackOnce() {
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.shuffle();
		play(-1);
		// Three runs of 1500 ms each give every track time to end; sorting the indices afterwards
		// makes the check hold for any shuffled order.
		runFor(1500);
		runFor(1500);
		runFor(1500);
		List<String> played = tracks();
		Collections.sort(played);
		assertEquals(Arrays.asList("0", "1", "2"), played);
		assertTrue(service.isStopped());
	}

	@Test
	public void aMissingTrackBroadcastsError() {
		// The file is not among the assets under NAME, so preparing fails: the states go from
		// Preparing straight to Stopped, and the error text carries the item's title.
		Playlist missing = new Playlist(Arrays.asList(new AudioItem("Gone", "", "gone.wav", AudioItem.Type.FILE)));
		missing.folder = NAME;
		service.setPlaylist(missing);
		play(0);
		assertEquals(Arrays.asList("Preparing", "Stopped"), states());
		assertEquals(Arrays.asList("Unable to play Gone"), take(AudioService.BROADCAST_ERROR, AudioService.EXTRA_ERROR_MESSAGE));
	}

	@Test
	public void aPlayerErrorIsRetriedThenBroadcast() {
		String url = "http://localhost/stream.mp3";
		MediaInfo info = new MediaInfo(5000, 0);
		// The stream reports an unknown error 100 ms into playback on every attempt.
		info.scheduleErrorAtOffset(100, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), info);
		service.setPlaylist(new Playlist(Arrays.asList(new AudioItem("Stream", "", url, AudioItem.Type.REMOTE))));
		play(0);
		runFor(1000);
		// Each failure starts a fresh prepare until MAX_RETRIES retries are spent, so Preparing is
		// counted once for the first attempt and once for each retry; only after that is one error
		// broadcast sent and the service stopped.
		assertEquals(1 + AudioService.MAX_RETRIES, Collections.frequency(states(), "Preparing"));
		assertEquals(Arrays.asList("Unable to play Stream"), take(AudioService.BROADCAST_ERROR, AudioService.EXTRA_ERROR_MESSAGE));
		assertTrue(service.isStopped());
	}
}
