package com.belrato.newlaguthomasaryaoffline;

/**
 * How podcast tracks are played: streamed from their URLs, or downloaded into the cache first.
 */
public enum PlayerType {
	STREAM, DOWNLOAD
}
