package com.belrato.newlaguthomasaryaoffline;

final class Audio546879$17 implements TrackInfoListener {
    final Audio546879 audio;
    final AudioItem item;

    Audio546879$17(Audio546879 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 and the old track-info state are cleared first, so nothing from a previous
        // lookup carries over.
        this.audio.removeDialog(3);
        this.audio.clearTrackInfoState();
        this.audio.infoTitle = this.item.title;
        // A null result still opens dialog 2, with artist, album and year left blank.
        if(trackInfo != null) {
            this.audio.infoArtist = trackInfo.artist;
            this.audio.infoAlbum = trackInfo.album;
            this.audio.infoYear = trackInfo.year;
        } else {
            this.audio.infoArtist = "";
            this.audio.infoAlbum = "";
            this.audio.infoYear = "";
        }

        this.audio.infoShoutcast = "";
        this.audio.infoDescription = this.item.description;
        this.audio.updateTrackInfoViews();
        this.audio.showingTrackInfo = true;
        this.audio.prepareTrackInfoDialog();
        this.audio.showDialog(2);
    }
}
