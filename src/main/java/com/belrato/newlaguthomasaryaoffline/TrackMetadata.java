package com.belrato.newlaguthomasaryaoffline;

/**
 * What a track-info lookup found: a stream server's statistics (Shoutcast 7.html) or a track's
 * embedded title and bitrate. Counts and bitrate (kbps) are 0 where the source gives none.
 */
public class TrackMetadata {
	private static final TrackMetadata EMPTY = new TrackMetadata();

	public int streamStatus;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;
	String songTitle = "";

	/**
	 * The one shared instance that stands for "nothing found"; callers compare with it by
	 * identity.
	 */
	public static TrackMetadata empty() {
		return EMPTY;
	}

	/** Never null: "" when there is no title. */
	public String getSongTitle() {
		return songTitle;
	}
}
