package com.belrato.newlaguthomasaryaoffline;

/**
 * What a playlist manager is doing, or how its last load, expansion or save ended.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	/** Loaded from a file younger than the maximum age. */
	FRESH,
	/** The file is older than the maximum age, or dated in the future. */
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
