/*
 * Runnable that reports a failed track-info lookup on Audio550101. It touches only the dialog and
 * a toast, and leaves the activity's pending-request fields as they are.
 */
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
		// Dismisses the getting-track-info dialog, then shows a long toast.
		activity.removeDialog(Audio550101.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio550101 activity;
}
