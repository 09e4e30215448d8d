package com.belrato.newlaguthomasaryaoffline;

/**
 * Shows the info dialog with only the item's title and description; every other field is cleared.
 */
final class Audio546875_ShowItemInfo implements Runnable {
    final Audio546875 activity;

    final AudioItem item;

    Audio546875_ShowItemInfo(final Audio546875 activity, final AudioItem item) {
    	this.activity = activity;
    	this.item = item;
    }

    @Override
	public final void    run() {
        // dialog 3 is the loading dialog, dialog 2 shows the track info
        activity.removeDialog(3);
        activity.clearTrackInfoState();
        
        // Here prepareTrackInfoDialog runs before the fields are set, the reverse of the lookup callback.
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        return;
    }
}
