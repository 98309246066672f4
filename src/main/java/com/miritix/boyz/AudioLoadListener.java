package com.miritix.boyz;

final class AudioLoadListener implements PlaylistFetcher.PlaylistListener {
	final Audio549839 owner;
	final AudioItem item;

	AudioLoadListener(Audio549839 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadata(IcecastMetadata metaData) {
		owner.showTrackInfoOnMain(item, metaData);
	}

	@Override
	public final void onError(String url, int errorStatus) {
		// Only an HTTP error or a reply without status fields records the url. All other failures
		// leave the owner unchanged.
		if ((errorStatus == StreamMetadataTask.STATUS_HTTP_ERROR) || (errorStatus == StreamMetadataTask.STATUS_NO_FIELDS))
			owner.lastFailedStatusUrl = url;
	}
}
