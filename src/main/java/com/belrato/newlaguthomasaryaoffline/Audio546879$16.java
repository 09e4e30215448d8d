package com.belrato.newlaguthomasaryaoffline;

final class Audio546879$16 implements TrackInfoHttpTask.PlaylistListener {
    final Audio546875 audio;
    final AudioItem item;

    Audio546879$16(Audio546875 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(TrackMetadata trackData) {
        this.audio.showTrackInfo(this.item, trackData);
    }

    @Override
    public final void onError(String result, int errorCode) {
        // Only codes -3 and -1 keep the response text in lastHtml; any other error code is
        // ignored here.
        switch(errorCode) {
            case -3:
            case -1:
                this.audio.lastHtml = result;
                return;
            default:
        }
    }
}
