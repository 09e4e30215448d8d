package com.belrato.newlaguthomasaryaoffline;

/**
 * A track's artist, album and year, as handed to a TrackInfoListener.
 */
public class TrackInfo {
	public final String artist;
	public final String album;
	public final String year;

	public TrackInfo(String artist, String album, String year) {
		this.artist = artist;
		this.album = album;
		this.year = year;
	}
}
