package com.belrato.newlaguthomasaryaoffline;

/**
 * The library controls' resources, as they are linked into this app's R.
 */
final class LibraryR {
	private LibraryR() {
	}

	static final class styleable {
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
