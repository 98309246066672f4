package com.miritix.boyz;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio549839 owner;

	TrackInfoErrorRunnable(Audio549839 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// The loading dialog is dismissed first so it doesn't stay open behind the toast.
		owner.removeDialog(Audio549839.DIALOG_TRACK_INFO_LOADING);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
