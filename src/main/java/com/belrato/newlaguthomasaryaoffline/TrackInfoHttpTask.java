package com.belrato.newlaguthomasaryaoffline;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Executed with a live stream's URL: reads the stream server's Shoutcast statistics page (/7.html
 * on the stream's host and port), one comma-separated line of current listeners, stream status,
 * peak listeners, max listeners, unique listeners, bitrate and song title.
 */
public class TrackInfoHttpTask extends TrackInfoTask<String> {
	/**
	 * Told a live stream's statistics, or its URL and one of the error codes: -1 the page is not a
	 * statistics line, -2 the page could not be read, -3 the server answered with an HTTP error.
	 * -1 and -3 say the server has no statistics to ask for again.
	 */
	public interface StatisticsListener {
		void onTrackLoaded(TrackMetadata metadata);

		void onError(String url, int errorCode);
	}

	/** A statistics line is short; a server that streams audio instead is not read past this. */
	private static final int MAX_PAGE = 16384;

	public TrackInfoHttpTask(Listener listener, AudioItem item) {
		super(listener, item);
	}

	@Override
	protected TrackMetadata doInBackground(String... urls) {
		String url = urls[0];
		HttpURLConnection connection = null;
		String page;
		try {
			URL stream = new URL(url);
			connection = (HttpURLConnection)new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
			// Shoutcast servers answer a browser with the page, anything else with the stream.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			int status = connection.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				return fail("HTTP " + status + " from " + connection.getURL());
			}
			page = read(connection.getInputStream());
		} catch (IOException | RuntimeException e) {
			return fail("Cannot read the statistics of " + url + ": " + e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}

		String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
		if (fields.length == 7) {
			try {
				TrackMetadata metadata = new TrackMetadata();
				metadata.currentListeners = Integer.parseInt(fields[0].trim());
				metadata.streamStatus = Integer.parseInt(fields[1].trim());
				metadata.peakListeners = Integer.parseInt(fields[2].trim());
				metadata.maxListeners = Integer.parseInt(fields[3].trim());
				metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
				metadata.bitrate = Integer.parseInt(fields[5].trim());
				metadata.songTitle = fields[6].trim();
				return metadata;
			} catch (NumberFormatException e) {
				// not a statistics line
			}
		}
		return fail("Not a statistics page: " + url);
	}

	private TrackMetadata fail(String message) {
		errorMessage = message;
		return null;
	}

	private static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while (out.size() < MAX_PAGE && (count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
