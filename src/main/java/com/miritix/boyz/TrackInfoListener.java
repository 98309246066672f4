/*
 * Callback that, once track details arrive, closes the owner's loading dialog and fills the
 * owner's track-info fields from the item and the received info. It then opens the track-info
 * dialog. A null info leaves artist, album and year empty, and the Shoutcast field is always
 * cleared.
 */
package com.miritix.boyz;

final class TrackInfoListener implements TrackInfoCallback {
	final Audio549839 owner;
	final AudioItem item;

	TrackInfoListener(Audio549839 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(Audio549839.DIALOG_TRACK_INFO_LOADING);
		Audio549839.clearLoadingState(owner);
		owner.trackInfoTitle = item.title;
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio549839.resetTrackInfoScroll(owner);
		owner.showingTrackInfo = true;
		Audio549839.resetTrackInfoViews(owner);
		owner.showDialog(Audio549839.DIALOG_TRACK_INFO);
	}
}
