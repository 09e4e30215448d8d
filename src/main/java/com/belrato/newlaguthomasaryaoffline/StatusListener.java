package com.belrato.newlaguthomasaryaoffline;

/**
 * Told when a cache item's status changes.
 */
public interface StatusListener {
	void onStatusChanged(String item, CacheItem.Status status);
}
