/*
 * Callback for one AudioItem's track-info lookup on Audio550101. It ends the pending request,
 * fills the activity's trackInfo fields from the item and the TrackInfo, and opens
 * DIALOG_TRACK_INFO.
 */
package com.miritix.boyz;

final class Audio550101_TrackInfoListener implements TrackInfoCallback
{
	final AudioItem item;

	Audio550101_TrackInfoListener(Audio550101 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// The getting-track-info dialog is dismissed before the track-info dialog is shown,
		// whether or not track info arrived.
		activity.removeDialog(Audio550101.DIALOG_GETTING_TRACK_INFO);
		// Both pending fields are cleared together, so neither still refers to the finished
		// lookup.
		activity.pendingTrackInfoTask = null; activity.pendingTrackInfoItem = null;
		activity.trackInfoTitle = item.title;
		// A null result leaves artist, album and year as empty strings, never null.
		if (trackInfo != null)
		{
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// Every opening starts the dialog scrolled to the top.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(Audio550101.DIALOG_TRACK_INFO);
	}

	final Audio550101 activity;
}
