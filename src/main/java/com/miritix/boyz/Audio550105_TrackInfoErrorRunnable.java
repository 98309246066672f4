/*
 * Runnable that reports a failed lookup on Audio550105. Unlike the success paths, it leaves
 * trackInfoTask, trackInfoItem and all trackInfo fields as they are.
 */
package com.miritix.boyz;

import android.widget.Toast;

final class Audio550105_TrackInfoErrorRunnable implements Runnable {
    final Audio550105 activity;

    Audio550105_TrackInfoErrorRunnable(Audio550105 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // The progress dialog is dismissed and a long toast is shown, with no track info dialog.
        this.activity.removeDialog(Audio550105.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
