/*
 * Runnable bound to one Audio550103 and one AudioItem. When run, it ends the pending lookup
 * (currentTrackTask and pendingTrack). It then shows the track-info dialog with the item's title
 * and description and every tag field blank.
 */
package com.miritix.boyz;

	final class Audio550103_ApplyTrackInfoRunnable
	    implements Runnable
	{

	    @Override
	    public final void run()
	    {
	        // Shows no fetched track info, only the item's title and description.
	        activity.removeDialog(Audio550103.DIALOG_GET_TRACK_INFO);
	        activity.currentTrackTask = null;
	        activity.pendingTrack = null;
	        activity.trackInfoTitle = item.title;
	        activity.trackInfoArtist = "";
	        activity.trackInfoAlbum = "";
	        activity.trackInfoYear = "";
	        activity.trackInfoShoutcast = "";
	        activity.trackInfoDescription = item.description;
	        // The dialog always opens scrolled to the top.
	        activity.trackInfoScrollY = 0;
	        activity.showingTrackInfo = true;
	        activity.showDialog(Audio550103.DIALOG_TRACK_INFO);
	    }

	    final Audio550103 activity;
	    final AudioItem item;

	    Audio550103_ApplyTrackInfoRunnable(Audio550103 activity, AudioItem item)
	    {
	        this.activity = activity;
	        this.item = item;
	    }
	}
