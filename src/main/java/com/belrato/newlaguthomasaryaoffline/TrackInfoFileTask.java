package com.belrato.newlaguthomasaryaoffline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the embedded title and bitrate of the asset it is executed with, then closes the
 * descriptor.
 */
public class TrackInfoFileTask extends TrackInfoTask<AssetFileDescriptor> {
	public TrackInfoFileTask(Listener listener, AudioItem item) {
		super(listener, item);
	}

	@Override
	protected TrackMetadata doInBackground(AssetFileDescriptor... files) {
		AssetFileDescriptor fd = files[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			return TrackInfoStreamTask.extract(retriever);
		} catch (RuntimeException e) {
			errorMessage = "Cannot read the track: " + e;
			return null;
		} finally {
			TrackInfoStreamTask.release(retriever);
			try {
				fd.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}
}
