/*
 * A track-info callback that fills the activity's track-info fields from the clicked item and the
 * lookup result, then shows the info dialog.
 */
package com.belrato.newlaguthomasaryaoffline;

final class Audio546875_TrackInfoListener implements TrackInfoListener {
    final Audio546875 activity;

    final AudioItem item;

    Audio546875_TrackInfoListener(final Audio546875 activity, final AudioItem item) {
    	this.activity = activity;
    	this.item = item;
    }

    @Override
	public final void    onTrackInfo(final TrackInfo trackInfo) {
        // dialog 3 is the loading dialog, dialog 2 shows the track info
        activity.removeDialog(3);
        activity.clearTrackInfoState();
        activity.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year left blank. The title
        // and description always come from the item.
        if (trackInfo == null) {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        else {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        // Called only after the fields are set and the views are updated, so the dialog is
        // prepared with the new values.
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
        return;
    }
}
