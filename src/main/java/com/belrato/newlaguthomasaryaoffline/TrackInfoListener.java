package com.belrato.newlaguthomasaryaoffline;

/**
 * Told the result of a track-info lookup; the track info may be null when nothing was found.
 */
public interface TrackInfoListener {
	void onTrackInfo(TrackInfo trackInfo);
}
