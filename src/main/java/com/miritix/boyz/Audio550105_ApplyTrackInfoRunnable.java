/*
 * Runnable bound to one Audio550105 and one AudioItem. When run, it removes the progress dialog
 * and drops the pending trackInfoTask and trackInfoItem. It then opens the track-info dialog from
 * the item's own text.
 */
package com.miritix.boyz;

final class Audio550105_ApplyTrackInfoRunnable implements Runnable {
    final Audio550105 activity;
    final AudioItem item;

    Audio550105_ApplyTrackInfoRunnable(Audio550105 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio550105.DIALOG_GETTING_TRACK_INFO);
        // Both pending fields are cleared together, so neither still refers to the finished
        // request.
        this.activity.trackInfoTask = null; this.activity.trackInfoItem = null;
        // Only title and description come from the item; every tag field is cleared, since no tags
        // are available here.
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // The dialog always opens scrolled to the top.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        // showingTrackInfo is set before the track info dialog is shown.
        this.activity.showDialog(Audio550105.DIALOG_TRACK_INFO);
    }
}
