package com.belrato.newlaguthomasaryaoffline;

/**
 * Shows the info dialog with only the item's title and description; every other field is cleared.
 */
final class Audio546875$18 implements Runnable {
    final Audio546875 activity;

    final AudioItem val$item;

    Audio546875$18(final Audio546875 activity, final AudioItem audioItem) {
    	this.activity = activity;
    	val$item = audioItem;
    }

    @Override
	public final void    run() {
        // dialog 3 is the loading dialog, dialog 2 shows the track info
        activity.removeDialog(3);
        activity.clearTrackInfoState();
        
        // Here prepareTrackInfoDialog runs before the fields are set, the reverse of the lookup callback.
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = val$item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = val$item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        return;
    }
}
