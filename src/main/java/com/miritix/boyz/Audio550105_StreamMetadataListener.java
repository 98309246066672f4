/*
 * Metadata listener for one AudioItem on Audio550105. Fetched Icecast metadata goes to
 * showTrackInfo with that item, and some failures record the stream url on the activity.
 */
package com.miritix.boyz;

final class Audio550105_StreamMetadataListener implements PlaylistFetcher.PlaylistListener {
    final Audio550105 activity;
    final AudioItem item;

    Audio550105_StreamMetadataListener(Audio550105 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(IcecastMetadata metadata) {
        this.activity.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String url, int status) {
        // Only an HTTP error or a reply without status fields records the url in
        // lastFailedStatusUrl; other statuses are ignored.
        switch (status) {
            case StreamMetadataTask.STATUS_HTTP_ERROR:
            case StreamMetadataTask.STATUS_NO_FIELDS: {
                // Either case falls through to here. A later failure of these kinds overwrites the
                // url kept before.
                this.activity.lastFailedStatusUrl = url;
            }
        }
    }
}
