/*
 * Checks Playlist's own logic: index bounds, how next and previous move under each repeat mode and
 * advance reason, shuffle order, the three kinds of equality, and expansion of a podcast feed into
 * tracks. The feed tests run a loopback HTTP server that serves one RSS document and one HTML
 * page, so expansion fetches over real sockets without outside network access. Shipped playlists
 * come from AudioServiceTest and hold three tracks, indexes 0 to 2.
 */
package com.belrato.newlaguthomasaryaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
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
		// An index past the end leaves no current track, so getCurrentIndex gives -1, and previous
		// from there lands on the last track, index 2.
		playlist.setCurrentIndex(3);
		assertEquals(-1, playlist.getCurrentIndex());
		assertFalse(playlist.isCurrentIndex(-1));
		assertEquals(2, playlist.previous());
	}

	@Test
	public void aManualNextWrapsButAnEndedLastTrackStopsUnlessRepeatingAll() {
		Playlist playlist = AudioServiceTest.shippedPlaylist(context);
		playlist.setCurrentIndex(2);
		// Under the default repeat mode, a completed last track gives -1 and keeps index 2
		// current, whereas a manual next from the same place wraps to 0.
		assertEquals(-1, playlist.next(Playlist.AdvanceReason.COMPLETED));
		assertEquals(2, playlist.getCurrentIndex());
		assertEquals(0, playlist.next(Playlist.AdvanceReason.MANUAL));
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// Under ONE_TRACK a completed track replays, here index 0 again, while a manual next still
		// moves on to 1.
		assertEquals(0, playlist.next(Playlist.AdvanceReason.COMPLETED));
		assertEquals(1, playlist.next(Playlist.AdvanceReason.MANUAL));
	}

	@Test
	public void aShuffledOrderStartsWithTheCurrentTrackAndHoldsEachOnce() {
		Playlist playlist = AudioServiceTest.shippedPlaylist(context);
		playlist.setCurrentIndex(1);
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// Repeated 20 times because the order is random; each round, two completions give the
		// other two tracks once each, and under ALL_TRACKS a third completion returns to track 1.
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
		// Shares track 0 and the id with a, so it matches a without being identical to it.
		Playlist other = new Playlist(Arrays.asList(a.getItem(0)));
		other.id = a.id;
		assertTrue(a.matches(b) && a.isIdentical(b) && !a.isSameInstance(b));
		assertTrue(a.matches(other));
		assertFalse(a.isIdentical(other));
		// Changing only the id is enough to break matches.
		other.id = "another";
		assertFalse(a.matches(other));
		// Finds by the stored uri string: "tone_c.wav" is the third shipped track.
		assertEquals(2, a.indexOfUri("tone_c.wav"));
		assertEquals(1, b.indexOfItem(a.getItem(1)));
	}

	/**
	 * Three items, but "Notes" has no enclosure, so the feed yields two tracks.
	 */
	private static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Tone Cast</title>"
			+ "<description>Tones</description>"
			+ "<item><title>Episode 1</title><description>First</description><enclosure url=\"http://localhost/1.mp3\" type=\"audio/mpeg\"/></item>"
			+ "<item><title>Notes</title><description>No audio</description></item>"
			+ "<item><title>Episode 2</title><enclosure url=\"http://localhost/2.mp3\" type=\"audio/mpeg\"/></item>"
			+ "</channel></rss>";

	/** Expands one plain track and one feed served from a loopback server at the path. */
	private static Playlist expandWithFeed(String path) throws Exception {
		// Port 0 lets the system pick a free port, which is read back when the URL is built.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String uri = exchange.getRequestURI().getPath();
			byte[] body = (uri.equals("/feed.xml") ? FEED : "<html><body>not a feed</body></html>").getBytes(StandardCharsets.UTF_8);
			// Only /feed.xml gets the feed; other .xml and .html paths get the HTML page with
			// status 200, and anything else gets 404.
			exchange.sendResponseHeaders(uri.endsWith(".xml") || uri.endsWith(".html") ? 200 : 404, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + path;
			// The expander takes parallel arrays of uri, title, description and type; the
			// "podcast" entry is the one fetched and read as a feed.
			return new Playlist.PlaylistExpander("feeds", "Feeds").expand(new String[] {"a.wav", url}, new String[] {"A", "Cast"},
					new String[] {"Plain", "A feed"}, new String[] {"file", "podcast"}).build();
		} finally {
			// expand and build run synchronously, so the server can be stopped as soon as they
			// return.
			server.stop(0);
		}
	}

	@Test
	public void aFeedBecomesOneTrackPerItemWithAnEnclosure() throws Exception {
		Playlist playlist = expandWithFeed("/feed.xml");
		// One plain file track plus two episodes makes three.
		assertEquals(3, playlist.size());
		assertEquals("A", playlist.getItem(0).title);
		assertEquals(AudioItem.Type.FILE, playlist.getItem(0).type);
		AudioItem first = playlist.getItem(1);
		// Each episode takes the channel title as its album and becomes a REMOTE track.
		assertEquals(Arrays.asList("Episode 1", "First", "http://localhost/1.mp3", "Tone Cast", AudioItem.Type.REMOTE),
				Arrays.asList(first.title, first.description, first.uri, first.album, first.type));
		assertEquals("http://localhost/2.mp3", playlist.getUri(2));
		assertEquals("feeds", playlist.id);
	}

	@Test
	public void aFeedThatCannotBeFetchedOrReadGivesNoPlaylist() throws Exception {
		// A 404 and an HTML page both make build return null, while the real feed from the same
		// helper still gives a playlist.
		assertNull(expandWithFeed("/gone.rss"));
		assertNull(expandWithFeed("/page.html"));
		assertNotNull(expandWithFeed("/feed.xml"));
	}
}
