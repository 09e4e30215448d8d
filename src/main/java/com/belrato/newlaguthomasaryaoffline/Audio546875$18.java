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
        Audio546875.access$5300(activity);
        
        // Here access$5500 runs before the fields are set, the reverse of the lookup callback.
        Audio546875.access$5500(activity);
        activity.trackInfoTitle = val$item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = val$item.description;
        Audio546875.access$5100(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        return;
    }
}
