package com.miritix.boyz;

final class Audio550105_StreamMetadataListener implements PlaylistFetcher.PlaylistListener {
    final Audio550105 activity;
    final AudioItem item;

    Audio550105_StreamMetadataListener(Audio550105 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(IcecastMetadata trackinfo) {
        this.activity.showTrackInfo(item, trackinfo);
    }

    @Override
    public final void onError(String desc, int reason) {
        // Only reasons -3 and -1 record the description in lastBadHtml; other reasons are ignored.
        switch (reason) {
            case -3: 
            case -1: {
                this.activity.lastBadHtml = desc;
            }
        }
    }
}
