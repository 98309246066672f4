package com.miritix.boyz;

import android.widget.Toast;

	final class Audio550103_TrackInfoErrorRunnable
	    implements Runnable
	{

	    @Override
	    public final void run()
	    {
	        // Dismisses dialog 3, then shows a long toast; 1 is Toast.LENGTH_LONG.
	        activity.removeDialog(3);
	        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	    }

	    final Audio550103 activity;

	    Audio550103_TrackInfoErrorRunnable(Audio550103 activity)
	    {
	        this.activity = activity;
	    }
	}
