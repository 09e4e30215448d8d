package com.belrato.newlaguthomasaryaoffline;

final class Audio546879$18 implements Runnable {
    final Audio546879 audio;
    final AudioItem item;

    Audio546879$18(Audio546879 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Opens the same dialog 2 as a successful lookup, but only the title and description are
        // filled and the rest stay blank.
        this.audio.removeDialog(3);
        this.audio.clearTrackInfoState();
        this.audio.prepareTrackInfoDialog();
        this.audio.infoTitle = this.item.title;
        this.audio.infoArtist = "";
        this.audio.infoAlbum = "";
        this.audio.infoYear = "";
        this.audio.infoShoutcast = "";
        this.audio.infoDescription = this.item.description;
        this.audio.updateTrackInfoViews();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
