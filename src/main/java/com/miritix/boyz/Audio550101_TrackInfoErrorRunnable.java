package com.miritix.boyz;

import android.widget.Toast;

final class Audio550101_TrackInfoErrorRunnable
	implements Runnable
{
	Audio550101_TrackInfoErrorRunnable(Audio550101 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		// Dismisses dialog 3, then shows a long toast; 1 is Toast.LENGTH_LONG.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}

	final Audio550101 activity;
}
