package com.miritix.boyz;

final class Audio550101_ApplyTrackInfoRunnable
	implements Runnable
{
	final AudioItem item;

	Audio550101_ApplyTrackInfoRunnable(Audio550101 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Shows only the item's own title and description, with no fetched track info.
		activity.removeDialog(3);
		activity.pendingTrackInfoTask = null; activity.pendingTrackInfoItem = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

	final Audio550101 activity;
}
