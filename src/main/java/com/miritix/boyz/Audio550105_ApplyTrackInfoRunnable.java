package com.miritix.boyz;

final class Audio550105_ApplyTrackInfoRunnable implements Runnable {
    final Audio550105 this$0;
    final AudioItem item;

    Audio550105_ApplyTrackInfoRunnable(Audio550105 audio550105, AudioItem audioitem) {
        this.this$0 = audio550105;
        this.item = audioitem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null; this.this$0.trackInfoItem = null;
        // Only title and description come from the item; every tag field is cleared, since no tags
        // are available here.
        this.this$0.trackInfoTitle = this.item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        // showingTrackInfo is set before dialog 2 is shown.
        this.this$0.showDialog(2);
    }
}
