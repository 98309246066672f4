package com.miritix.boyz;

final class Audio550105_TrackInfoListener implements TrackInfoCallback {
    final Audio550105 this$0;
    final AudioItem item;

    Audio550105_TrackInfoListener(Audio550105 audio550105, AudioItem audioitem) {
        this.this$0 = audio550105;
        this.item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackTags) {
        // Dialog 3 is dismissed before dialog 2 is shown with the gathered info.
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null; this.this$0.trackInfoItem = null;
        this.this$0.trackInfoTitle = this.item.title;
        // Missing tags leave artist, album and year empty rather than keeping values from a
        // previous track.
        if (trackTags != null) {
        	this.this$0.trackInfoArtist = trackTags.artist;
        	this.this$0.trackInfoAlbum = trackTags.album;
        	this.this$0.trackInfoYear = trackTags.year;
        } else {
        	this.this$0.trackInfoArtist = "";
        	this.this$0.trackInfoAlbum = "";
        	this.this$0.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared, because these details come from the item's tags.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
