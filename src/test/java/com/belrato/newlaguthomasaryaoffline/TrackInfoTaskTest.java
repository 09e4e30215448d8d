/*
 * Checks three TrackInfoTask kinds, for an HTTP statistics page, a local file and stream metadata,
 * through one listener that records the item and either metadata or an error message. run executes
 * a task, blocks on its result, then idles the main looper so the listener callback posted there
 * has fired. The HTTP tests serve only /7.html on a loopback server but give the task a /stream
 * URL on the same host and port, so the task itself must build the page address from the stream
 * URL.
 */
package com.belrato.newlaguthomasaryaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
	/**
	 * A LIVE item with empty uri; tests check that the callback hands back this same instance.
	 */
	private final AudioItem item = new AudioItem("Radio", "", "", AudioItem.Type.LIVE);
	private HttpServer server;
	private AudioItem reportedItem;
	private TrackMetadata reported;
	private String error;

	/**
	 * Each callback overwrites the fields, so a test reads either reported or error, depending on
	 * the path it expects.
	 */
	private final TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
		@Override
		public void error(AudioItem item, String msg) {
			reportedItem = item;
			error = msg;
		}

		@Override
		public void gotData(AudioItem item, TrackMetadata metadata) {
			reportedItem = item;
			reported = metadata;
		}
	};

	/** A loopback server answering /7.html with the given status and page; returns a stream URL. */
	private String serve(final int status, final String page) throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			byte[] body = page.getBytes("UTF-8");
			exchange.sendResponseHeaders(status, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// Only /7.html is served; the /stream path itself is never requested.
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
	}

	@After
	public void stop() {
		if (server != null) {
			server.stop(0);
		}
	}

	@SafeVarargs
	private static <P> void run(TrackInfoTask<P> task, P... params) throws Exception {
		// get waits for the background work, but the listener runs on the main looper, so it only
		// fires once the looper is idled.
		task.execute(params).get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void httpTaskReadsTheStatisticsLine() throws Exception {
		// Comma-separated fields: current listeners, stream status, peak, max, unique, bitrate,
		// then the title, which keeps its own commas and has the entity decoded.
		String url = serve(200, "<html><body>3,1,9,100,2,128,Band - Song, live &amp; loud</body></html>");
		run(new TrackInfoHttpTask(listener, item), url);
		assertSame(item, reportedItem);
		assertEquals(3, reported.currentListeners);
		assertEquals(1, reported.streamStatus);
		assertEquals(9, reported.peakListeners);
		assertEquals(100, reported.maxListeners);
		assertEquals(2, reported.uniqueListeners);
		assertEquals(128, reported.bitrate);
		assertEquals("Band - Song, live & loud", reported.getSongTitle());
	}

	@Test
	public void httpTaskReportsAnotherPageAsError() throws Exception {
		// A page without the statistics line is reported through error, not gotData.
		run(new TrackInfoHttpTask(listener, item), serve(200, "<html><body>Welcome</body></html>"));
		assertSame(item, reportedItem);
		assertNotNull(error);
	}

	@Test
	public void fileTaskGivesEmptyForTrackWithoutMetadata() throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "plain.mp3");
		try (OutputStream out = new FileOutputStream(file)) {
			// 256 zero bytes hold no tags, so there is nothing to read.
			out.write(new byte[256]);
		}
		AssetFileDescriptor fd = new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
		AudioItem asset = new AudioItem("Plain", "", "plain.mp3", AudioItem.Type.FILE);
		run(new TrackInfoFileTask(listener, asset), fd);
		assertSame(asset, reportedItem);
		// assertSame shows that empty() returns one shared instance each time.
		assertSame(TrackMetadata.empty(), reported);
	}

	@Test
	public void streamTaskReadsEmbeddedTitleAndBitrate() throws Exception {
		String url = "http://127.0.0.1:1/track.mp3";
		// Robolectric's retriever shadow returns metadata registered for a URL, so the port 1
		// address is never connected.
		ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
		ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_BITRATE, "192000");
		run(new TrackInfoStreamTask(listener, item), url);
		assertEquals("Song", reported.getSongTitle());
		// A bitrate of 192000 bits per second is reported as 192, in thousands.
		assertEquals(192, reported.bitrate);
	}
}
