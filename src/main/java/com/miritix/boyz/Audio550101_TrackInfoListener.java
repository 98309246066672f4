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
		// Dialog 3 is dismissed before dialog 2 is shown, whether or not track info arrived.
		activity.removeDialog(3);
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
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

	final Audio550101 activity;
}
