package com.belrato.newlaguthomasaryaoffline;

/**
 * Listener bound to one item; the loaded metadata is passed on together with that item.
 */
final class Audio546875_StatisticsListener implements TrackInfoHttpTask.StatisticsListener {
    final Audio546875 activity;

    final AudioItem item;

    Audio546875_StatisticsListener(final Audio546875 activity, final AudioItem item) {
    	this.activity = activity;
    	this.item = item;
    }

    @Override
	public final void    onTrackLoaded(final TrackMetadata trackMetadata)

    {
        activity.showTrackInfo(item, trackMetadata);
        return;
    }

    @Override
	public final void onError(final String url, final int errorCode) {
        // the URL is only kept for these two error codes
        if ((errorCode == -3) || (errorCode == -1)) {
            // Any other error code leaves lastBadUrl as it was.
            activity.lastBadUrl = url;
        }
        return;
    }
}
