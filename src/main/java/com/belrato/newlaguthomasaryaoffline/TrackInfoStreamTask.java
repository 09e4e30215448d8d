package com.belrato.newlaguthomasaryaoffline;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the embedded title and bitrate of the track at the URL (or path) it is executed with.
 */
public class TrackInfoStreamTask extends TrackInfoTask<String> {
	public TrackInfoStreamTask(Listener listener, AudioItem item) {
		super(listener, item);
	}

	@Override
	protected TrackMetadata doInBackground(String... urls) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(urls[0]);
			return extract(retriever);
		} catch (RuntimeException e) {
			errorMessage = "Cannot read " + urls[0] + ": " + e;
			return null;
		} finally {
			release(retriever);
		}
	}

	/**
	 * The title and the bitrate (bits per second, given as kbps) the retriever finds, or
	 * TrackMetadata.empty() when it finds neither.
	 */
	static TrackMetadata extract(MediaMetadataRetriever retriever) {
		String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
		if ((title == null || title.trim().length() == 0) && bitrate == null) {
			return TrackMetadata.empty();
		}
		TrackMetadata metadata = new TrackMetadata();
		if (title != null) {
			metadata.songTitle = title.trim();
		}
		if (bitrate != null) {
			try {
				metadata.bitrate = Integer.parseInt(bitrate.trim()) / 1000;
			} catch (NumberFormatException e) {
				// an unreadable bitrate is left at 0
			}
		}
		return metadata;
	}

	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (IOException e) {
			// nothing left to free
		}
	}
}
