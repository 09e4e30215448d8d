package com.belrato.newlaguthomasaryaoffline;

/**
 * One entry of a cache map: its status, whether a downloaded copy is kept, and that copy's path.
 */
public class CacheItem {
	public enum Status {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, STOPPED, PAUSED
	}

	public boolean cached;
	public Status status = Status.NONE;
	public String fileName = "";
	public int progress;

	/** A new item that is not tracked, cached or downloading. */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
