package com.miritix.boyz;

final class Audio550105$16 implements TrackInfoLoader.PlaylistListener {
    final Audio550105 this$0;
    final AudioItem item;

    Audio550105$16(Audio550105 audio550105, AudioItem audioitem) {
        this.this$0 = audio550105;
        this.item = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo) {
        Audio550105.access$3300(this.this$0, item, trackinfo);
    }

    @Override
    public final void onLoadError(String desc, int reason) {
        // Only reasons -3 and -1 record the description in lastBadHtml; other reasons are ignored.
        switch (reason) {
            case -3: 
            case -1: {
                this.this$0.lastBadHtml = desc;
            }
        }
    }
}
