/*
 * Callback for one AudioItem's track-info lookup on Audio550103. It clears currentTrackTask and
 * pendingTrack, fills the activity's trackInfo fields from the item and the TrackInfo, and opens
 * DIALOG_TRACK_INFO.
 */
package com.miritix.boyz;

	final class Audio550103_TrackInfoListener
	    implements TrackInfoCallback
	{

	    @Override
	    public final void onTrackInfo(TrackInfo trackinfo)
	    {
	        // The progress dialog closes before the info dialog opens, whether or not track info arrived.
	        activity.removeDialog(Audio550103.DIALOG_GET_TRACK_INFO);
	        // Both pending fields are cleared together, so neither still refers to the finished
	        // lookup.
	        activity.currentTrackTask = null;
	        activity.pendingTrack = null;
	        // Title and description always come from the item, not from the tags.
	        activity.trackInfoTitle = item.title;
	        // A null result leaves artist, album and year as empty strings; the shoutcast field is
	        // always cleared.
	        if (trackinfo != null)
	        {
	            activity.trackInfoArtist = trackinfo.artist;
	            activity.trackInfoAlbum = trackinfo.album;
	            activity.trackInfoYear = trackinfo.year;
	        } else
	        {
	            activity.trackInfoArtist = "";
	            activity.trackInfoAlbum = "";
	            activity.trackInfoYear = "";
	        }
	        activity.trackInfoShoutcast = "";
	        activity.trackInfoDescription = item.description;
	        // The dialog always opens scrolled to the top.
	        activity.trackInfoScrollY = 0;
	        activity.showingTrackInfo = true;
	        activity.showDialog(Audio550103.DIALOG_TRACK_INFO);
	    }

	    final Audio550103 activity;
	    final AudioItem item;

	    Audio550103_TrackInfoListener(Audio550103 activity, AudioItem item)
	    {
	        this.activity = activity;
	        this.item = item;
	    }
	}
