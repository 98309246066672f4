/*
 * Runnable bound to one Audio550101 and one AudioItem. When run, it ends the pending track-info
 * request and opens the track-info dialog from the item's own text alone.
 */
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
		activity.removeDialog(Audio550101.DIALOG_GETTING_TRACK_INFO);
		activity.pendingTrackInfoTask = null; activity.pendingTrackInfoItem = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// Every opening starts the dialog scrolled to the top.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(Audio550101.DIALOG_TRACK_INFO);
	}

	final Audio550101 activity;
}
