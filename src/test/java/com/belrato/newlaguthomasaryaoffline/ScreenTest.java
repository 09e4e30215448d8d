/*
 * Drives the main screen, started through the Launcher test helper, and checks both its views and
 * the AudioService state they control. The helpers click views or menu items, or advance the main
 * looper's clock, and call host.settle after each so pending work lands before the asserts.
 * Several tests destroy the activity through host.controller and start it again, to check what
 * survives a restart, a recreation or a return from the playback notification. The shipped tracks
 * are one-second tones, so times such as 1000 and 1100 ms reach or pass the end of a track.
 */
package com.belrato.newlaguthomasaryaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * What the screen does, through the screen as the launcher starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
	/**
	 * Owns the activity controller and the service lookup; finish tears it down after every test.
	 */
	private final Launcher host = new Launcher();
	private Audio546875 screen;

	@After
	public void finish() {
		host.finish();
	}

	private AudioService service() {
		return host.service(AudioService.class);
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private boolean shown(int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		// Settling after the click lets the screen and service finish reacting before a test reads
		// them.
		host.settle();
	}

	private void menu(int id) {
		shadowOf(screen).clickMenuItem(id);
		host.settle();
	}

	private void play(long millis) {
		// idleFor advances the simulated clock, so playback progress and track ends happen without
		// waiting in real time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		host.settle();
	}

	@Test
	public void opensWithTheShippedTracksAndItsTitle() throws Exception {
		screen = host.start();
		assertEquals("Songs", screen.getTitle().toString());
		assertEquals(3, screen.recyclerView.getAdapter().getItemCount());
		String texts = host.screenTexts();
		// Row texts are joined with newlines: row 0's title and description, then row 1's title.
		assertTrue(texts, texts.contains("Tone A\nOne second of a 440 Hz tone.\nTone C sharp\n"));
		// a fresh launch plays the first track
		assertEquals("Tone A", service().getNowPlayingText());
	}

	@Test
	public void aTappedTrackPlaysAndTheControlsFollow() throws Exception {
		screen = host.start();
		host.tapRow(2);
		assertEquals(AudioService.State.Playing, service().getState());
		assertEquals("Tone E", text(R.id.track_title));
		// A one-second tone shows a total of 0:01.
		assertEquals("0:01", text(R.id.time_total));
		assertTrue(shown(R.id.pause));
		assertFalse(shown(R.id.play));
		play(1000);
		assertEquals("0:01", text(R.id.time_current));
		// Progress counts milliseconds, so one second of play is at least 1000.
		assertTrue(((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() >= 1000);
	}

	@Test
	public void theButtonsPlayPauseStopSkipAndSeek() throws Exception {
		screen = host.start();
		click(R.id.next);
		assertEquals("Tone C sharp", text(R.id.track_title));
		// prev from track 1 goes back to track 0.
		click(R.id.prev);
		assertEquals("Tone A", service().getNowPlayingText());
		click(R.id.pause);
		assertEquals(AudioService.State.Paused, service().getState());
		assertTrue(shown(R.id.play));
		click(R.id.play);
		assertEquals(AudioService.State.Playing, service().getState());
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		// The change is sent with fromUser true, as a drag would; 600 ms moves the playback
		// position to at least 600.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 600, true);
		host.settle();
		assertTrue(service().getCurrentPosition() >= 600);
		click(R.id.stop);
		assertEquals(AudioService.State.Stopped, service().getState());
		assertEquals("No track", text(R.id.track_title));
	}

	@Test
	public void shuffleAndRepeatByButtonAndMenuAreKeptAcrossARestart() throws Exception {
		screen = host.start();
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		// Two taps step the repeat mode from its starting value to ALL_TRACKS.
		click(R.id.indicator_repeat);
		assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
		menu(R.id.repeat_mode_single);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
		// Destroying the activity and starting it again checks that both modes were kept.
		host.controller.pause().stop().destroy();
		screen = host.start();
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
		menu(R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getShuffleMode());
	}

	@Test
	public void theOptionsMenuStopsAndGoesToTheCurrentTrack() throws Exception {
		screen = host.start();
		menu(R.id.goto_current_track);
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
		menu(R.id.stop);
		assertEquals(AudioService.State.Stopped, service().getState());
	}

	@Test
	public void recreationKeepsTheSavedTitleAndDoesNotRestartPlayback() throws Exception {
		screen = host.start();
		host.tapRow(1);
		// Recreation shows the title of track 1 again and the service keeps playing that same
		// track rather than starting over.
		screen = host.controller.recreate().get();
		host.settle();
		assertEquals("Tone C sharp", text(R.id.track_title));
		assertEquals("Tone C sharp", service().getNowPlayingText());
	}

	@Test
	public void aFreshLaunchDoesNotInterruptPlayback() throws Exception {
		screen = host.start();
		host.tapRow(2);
		// The service outlives the destroyed activity, so the next launch finds Tone E still
		// playing.
		host.controller.pause().stop().destroy();
		screen = host.start();
		assertEquals(AudioService.State.Playing, service().getState());
		assertEquals("Tone E", service().getNowPlayingText());
	}

	@Test
	public void theEndOfATrackMovesOn() throws Exception {
		screen = host.start();
		// 1100 ms passes the end of the one-second first track, so the second track takes over.
		play(1100);
		assertEquals("Tone C sharp", service().getNowPlayingText());
		assertEquals("Tone C sharp", text(R.id.track_title));
	}

	@Test
	public void theNotificationBringsTheScreenBackWithoutAutoplay() throws Exception {
		screen = host.start();
		host.tapRow(2);
		click(R.id.pause);
		// The pending intent behind the foreground notification is the one a user tap would send.
		Notification notification = shadowOf(service()).getLastForegroundNotification();
		Intent back = shadowOf(notification.contentIntent).getSavedIntent();
		host.controller.pause().stop().destroy();
		// Starting from that intent brings the screen back while the service stays Paused, so no
		// autoplay happens.
		screen = host.start(back);
		assertEquals(Audio546875.class.getName(), back.getComponent().getClassName());
		assertEquals(AudioService.State.Paused, service().getState());
		assertEquals("Tone E", service().getNowPlayingText());
	}
}
