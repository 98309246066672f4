package com.miritix.boyz;

import android.widget.Toast;

final class Audio550105_TrackInfoErrorRunnable implements Runnable {
    final Audio550105 this$0;

    Audio550105_TrackInfoErrorRunnable(Audio550105 audio550105) {
        this.this$0 = audio550105;
    }

    @Override
    public final void run() {
        // Dialog 3 is dismissed and a long toast is shown, with no track info dialog.
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
