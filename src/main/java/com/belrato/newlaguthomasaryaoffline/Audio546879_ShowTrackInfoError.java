/*
 * Failure counterpart of the track-info listeners: it removes dialog 3 and shows a long
 * unable-to-get-track-info toast in place of info dialog 2.
 */
package com.belrato.newlaguthomasaryaoffline;

import android.widget.Toast;

final class Audio546879_ShowTrackInfoError implements Runnable {
    final Audio546875 audio;

    Audio546879_ShowTrackInfoError(Audio546875 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Dialog 3 is dismissed before the failure toast is shown.
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
