/*
 * Callback for one AudioItem's tag lookup on Audio550105. It clears the pending trackInfoTask and
 * trackInfoItem, fills the trackInfo fields from the item and the tags, and opens
 * DIALOG_TRACK_INFO.
 */
package com.miritix.boyz;

final class Audio550105_TrackInfoListener implements TrackInfoCallback {
    final Audio550105 activity;
    final AudioItem item;

    Audio550105_TrackInfoListener(Audio550105 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackTags) {
        // The progress dialog is dismissed before the track info dialog is shown with the gathered
        // info.
        this.activity.removeDialog(Audio550105.DIALOG_GETTING_TRACK_INFO);
        // Both pending fields are cleared together, so neither still refers to the finished
        // lookup.
        this.activity.trackInfoTask = null; this.activity.trackInfoItem = null;
        // Title and description always come from the item, never from the tags.
        this.activity.trackInfoTitle = this.item.title;
        // Missing tags leave artist, album and year empty rather than keeping values from a
        // previous track.
        if (trackTags != null) {
        	this.activity.trackInfoArtist = trackTags.artist;
        	this.activity.trackInfoAlbum = trackTags.album;
        	this.activity.trackInfoYear = trackTags.year;
        } else {
        	this.activity.trackInfoArtist = "";
        	this.activity.trackInfoAlbum = "";
        	this.activity.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared, because these details come from the item's tags.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // The dialog always opens scrolled to the top.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Audio550105.DIALOG_TRACK_INFO);
    }
}
