/*
 * Stream-metadata listener for one AudioItem on Audio550101. Metadata goes to showTrackInfo paired
 * with that item, and a failed request may leave its url in lastFailedStatusUrl.
 */
package com.miritix.boyz;

import com.miritix.boyz.PlaylistFetcher.PlaylistListener;

final class Audio550101_StreamMetadataListener implements PlaylistListener
{
	final AudioItem item;

	Audio550101_StreamMetadataListener(Audio550101 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadata(IcecastMetadata metadata)
	{
		activity.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String url, int status)
	{
		// Only an HTTP error or a reply without status fields keeps the stream url in
		// lastFailedStatusUrl; any other status leaves it unchanged.
		if ((status == StreamMetadataTask.STATUS_HTTP_ERROR) || (status == StreamMetadataTask.STATUS_NO_FIELDS)) {
			// A later failure of these kinds overwrites the url kept before.
			activity.lastFailedStatusUrl = url;
		}
	}

	final Audio550101 activity;
}
