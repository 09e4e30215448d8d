/*
 * Takes the result of a track-info lookup for one AudioItem and shows it in dialog 2, after
 * removing dialog 3. The title and description always come from the item, while artist, album and
 * year come from the TrackInfo.
 */
package com.belrato.newlaguthomasaryaoffline;

final class Audio546879_TrackInfoListener implements TrackInfoListener {
    final Audio546875 audio;
    final AudioItem item;

    Audio546879_TrackInfoListener(Audio546875 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        this.audio.clearTrackInfoState();
        this.audio.trackInfoTitle = this.item.title;
        // A null TrackInfo still opens the dialog, with artist, album and year left blank.
        if(trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }

        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.updateTrackInfoViews();
        this.audio.showingTrackInfo = true;
        this.audio.prepareTrackInfoDialog();
        this.audio.showDialog(2);
    }
}
