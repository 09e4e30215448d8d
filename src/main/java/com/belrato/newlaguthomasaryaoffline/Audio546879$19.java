package com.belrato.newlaguthomasaryaoffline;

import android.widget.Toast;

final class Audio546879$19 implements Runnable {
    final Audio546875 audio;

    Audio546879$19(Audio546875 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Dialog 3 is dismissed before the failure toast is shown.
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
