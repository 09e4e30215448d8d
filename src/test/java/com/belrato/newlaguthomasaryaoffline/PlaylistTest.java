package com.belrato.newlaguthomasaryaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void indexesOutOfBoundsChooseNoTrack() {
		Playlist playlist = AudioServiceTest.shippedPlaylist(context);
		assertNull(playlist.getItem(-1));
		assertNull(playlist.getItem(3));
		playlist.setCurrentIndex(3);
		assertEquals(-1, playlist.getCurrentIndex());
		assertFalse(playlist.isCurrentIndex(-1));
		assertEquals(2, playlist.previous());
	}

	@Test
	public void aManualNextWrapsButAnEndedLastTrackStopsUnlessRepeatingAll() {
		Playlist playlist = AudioServiceTest.shippedPlaylist(context);
		playlist.setCurrentIndex(2);
		assertEquals(-1, playlist.next(Playlist.AdvanceReason.COMPLETED));
		assertEquals(2, playlist.getCurrentIndex());
		assertEquals(0, playlist.next(Playlist.AdvanceReason.MANUAL));
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		assertEquals(0, playlist.next(Playlist.AdvanceReason.COMPLETED));
		assertEquals(1, playlist.next(Playlist.AdvanceReason.MANUAL));
	}

	@Test
	public void aShuffledOrderStartsWithTheCurrentTrackAndHoldsEachOnce() {
		Playlist playlist = AudioServiceTest.shippedPlaylist(context);
		playlist.setCurrentIndex(1);
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		for (int round = 0; round < 20; round++) {
			playlist.shuffle();
			int first = playlist.next(Playlist.AdvanceReason.COMPLETED);
			int second = playlist.next(Playlist.AdvanceReason.COMPLETED);
			assertTrue(first != second && first != 1 && second != 1);
			assertEquals(1, playlist.next(Playlist.AdvanceReason.COMPLETED));
		}
	}

	@Test
	public void versionsOfAPlaylistMatchButOnlyTheSameTracksAreIdentical() {
		Playlist a = AudioServiceTest.shippedPlaylist(context);
		Playlist b = AudioServiceTest.shippedPlaylist(context);
		Playlist other = new Playlist(Arrays.asList(a.getItem(0)));
		other.id = a.id;
		assertTrue(a.matches(b) && a.isIdentical(b) && !a.isSameInstance(b));
		assertTrue(a.matches(other));
		assertFalse(a.isIdentical(other));
		other.id = "another";
		assertFalse(a.matches(other));
		assertEquals(2, a.indexOfUri("tone_c.wav"));
		assertEquals(1, b.indexOfItem(a.getItem(1)));
	}
}
