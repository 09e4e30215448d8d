package com.belrato.newlaguthomasaryaoffline;

/**
 * Listener bound to one item; the loaded metadata is passed on together with that item.
 */
final class Audio546875$16 implements TrackInfoHttpTask.PlaylistListener {
    final Audio546875 activity;

    final AudioItem item;

    Audio546875$16(final Audio546875 activity, final AudioItem audioname) {
    	this.activity = activity;
    	item = audioname;
    }

    @Override
	public final void    onTrackLoaded(final TrackMetadata trackMetadata)

    {
        activity.showTrackInfo(item, trackMetadata);
        return;
    }

    @Override
	public final void onError(final String html, final int errorCode) {
        // the response is only kept for these two error codes
        if ((errorCode == -3) || (errorCode == -1)) {
            // Any other error code leaves lastHtml as it was.
            activity.lastHtml = html;
        }
        return;
    }
}
