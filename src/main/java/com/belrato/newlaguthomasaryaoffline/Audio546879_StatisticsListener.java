package com.belrato.newlaguthomasaryaoffline;

final class Audio546879_StatisticsListener implements TrackInfoHttpTask.StatisticsListener {
    final Audio546875 audio;
    final AudioItem item;

    Audio546879_StatisticsListener(Audio546875 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(TrackMetadata trackData) {
        this.audio.showTrackInfo(this.item, trackData);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only codes -3 and -1 keep the URL in lastBadUrl; any other error code is
        // ignored here.
        switch(errorCode) {
            case -3:
            case -1:
                this.audio.lastBadUrl = url;
                return;
            default:
        }
    }
}
