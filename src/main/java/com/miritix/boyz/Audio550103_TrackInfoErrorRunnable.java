/*
 * Runnable that reports a failed lookup on Audio550103 with a toast. It does not touch the pending
 * task or the track fields, and no track-info dialog opens.
 */
package com.miritix.boyz;

import android.widget.Toast;

	final class Audio550103_TrackInfoErrorRunnable
	    implements Runnable
	{

	    @Override
	    public final void run()
	    {
	        // Dismisses the progress dialog, then shows a long toast.
	        activity.removeDialog(Audio550103.DIALOG_GET_TRACK_INFO);
	        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	    }

	    final Audio550103 activity;

	    Audio550103_TrackInfoErrorRunnable(Audio550103 activity)
	    {
	        this.activity = activity;
	    }
	}
