package com.miritix.boyz;

final class Audio550105_StreamMetadataListener implements PlaylistFetcher.PlaylistListener {
    final Audio550105 this$0;
    final AudioItem item;

    Audio550105_StreamMetadataListener(Audio550105 audio550105, AudioItem audioitem) {
        this.this$0 = audio550105;
        this.item = audioitem;
    }

    @Override
    public final void onMetadata(IcecastMetadata trackinfo) {
        this.this$0.showTrackInfo(item, trackinfo);
    }

    @Override
    public final void onError(String desc, int reason) {
        // Only reasons -3 and -1 record the description in lastBadHtml; other reasons are ignored.
        switch (reason) {
            case -3: 
            case -1: {
                this.this$0.lastBadHtml = desc;
            }
        }
    }
}
