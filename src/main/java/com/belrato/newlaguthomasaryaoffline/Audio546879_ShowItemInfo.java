/*
 * Runnable that shows dialog 2 with track info taken only from the AudioItem. The title and
 * description come from the item, and artist, album, year and shoutcast are blanked. The views are
 * then refreshed and showingTrackInfo is set before the dialog opens.
 */
package com.belrato.newlaguthomasaryaoffline;

final class Audio546879_ShowItemInfo implements Runnable {
    final Audio546875 audio;
    final AudioItem item;

    Audio546879_ShowItemInfo(Audio546875 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.clearTrackInfoState();
        this.audio.prepareTrackInfoDialog();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.updateTrackInfoViews();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
