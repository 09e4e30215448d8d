package com.belrato.newlaguthomasaryaoffline;

import android.os.AsyncTask;

/**
 * Looks up one track's metadata in the background and reports it, on the main thread, to its
 * listener together with the item it was asked about. A lookup that fails reports an error.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, TrackMetadata> {
	public interface Listener {
		void error(AudioItem item, String msg);

		void gotData(AudioItem item, TrackMetadata metadata);
	}

	private final Listener listener;
	private final AudioItem item;

	/** Set by doInBackground when it returns null. */
	protected String errorMessage;

	protected TrackInfoTask(Listener listener, AudioItem item) {
		this.listener = listener;
		this.item = item;
	}

	@Override
	protected void onPostExecute(TrackMetadata metadata) {
		if (metadata != null) {
			listener.gotData(item, metadata);
		} else {
			listener.error(item, errorMessage);
		}
	}
}
