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
	public final void onError(String html, int badType)
	{
		// Only error types -3 and -1 keep the returned HTML; any other type leaves lastBadHtml
		// unchanged.
		if ((badType == -3) || (badType == -1)) {
			activity.lastBadHtml = html;
		}
	}

	final Audio550101 activity;
}
