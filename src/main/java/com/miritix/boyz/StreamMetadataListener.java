package com.miritix.boyz;

final class StreamMetadataListener implements PlaylistFetcher.PlaylistListener {
	final Audio549839 owner;
	final AudioItem item;

	StreamMetadataListener(Audio549839 ownerObj, AudioItem itemObj) {
		owner = ownerObj;
		item = itemObj;
	}

	@Override
	public final void onMetadata(IcecastMetadata metaData) {
		owner.showTrackInfoOnMain(item, metaData);
	}

	@Override
	public final void onError(String htmlFileName, int errorStatus) {
		// Only statuses -3 and -1 record the HTML file name. All other failures leave the owner
		// unchanged.
		if ((errorStatus == -3) || (errorStatus == -1))
			owner.lastTrackInfoHtml = htmlFileName;
	}
}
