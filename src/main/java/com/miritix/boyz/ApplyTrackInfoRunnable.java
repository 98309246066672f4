/*
 * Runs for the owner activity to swap the track-info loading dialog for the track-info dialog. It
 * fills that dialog only from the item's title and description, and blanks the artist, album, year
 * and Shoutcast fields.
 */
package com.miritix.boyz;

final class ApplyTrackInfoRunnable implements Runnable {
	final Audio549839 owner;
	final AudioItem item;

	ApplyTrackInfoRunnable(Audio549839 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audio549839.DIALOG_TRACK_INFO_LOADING);
		Audio549839.clearLoadingState(owner);
		Audio549839.resetTrackInfoViews(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio549839.resetTrackInfoScroll(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(Audio549839.DIALOG_TRACK_INFO);
	}
}
