/*
 * A Runnable that reports a failed track-info lookup by closing the activity's loading dialog and
 * showing a long toast with the unable_to_get_track_info message.
 */
package com.belrato.newlaguthomasaryaoffline;

import android.widget.Toast;

final class Audio546875_ShowTrackInfoError implements Runnable {
    final Audio546875 activity;

    Audio546875_ShowTrackInfoError(final Audio546875 activity) {
    	this.activity = activity;
    }

    @Override
	public final void    run() {
        // dialog 3 is the loading dialog
        activity.removeDialog(3);
        Toast.makeText(activity, 
																								R.string.unable_to_get_track_info, 
																								Toast.LENGTH_LONG)
																					.show();
        return;
    }
}
