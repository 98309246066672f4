package com.miritix.boyz;

final class Audio550101$18
	implements Runnable
{
	final AudioItem item;

	Audio550101$18(Audio550101 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Shows only the item's own title and description, with no fetched track info; here the
		// panel is refreshed before the fields are filled.
		activity.removeDialog(3);
		Audio550101.resetTrackInfo(activity);
		Audio550101.refreshTrackInfoPanel(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio550101.updateTrackInfoViews(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

	final Audio550101 activity;
}
