package com.miritix.boyz;

final class AudioLoadListener implements MetadataLoader.PlaylistListener {
	final Audio549839 owner;
	final AudioItem item;

	AudioLoadListener(Audio549839 ownerObj, AudioItem itemObj) {
		owner = ownerObj;
		item = itemObj;
	}

	@Override
	public final void onLoaded(IcecastMetadata metaData) {
		owner.showTrackInfo(item, metaData);
	}

	@Override
	public final void onFailure(String htmlFileName, int errorStatus) {
		// Only statuses -3 and -1 record the HTML file name. All other failures leave the owner
		// unchanged.
		if ((errorStatus == -3) || (errorStatus == -1))
			owner.lastTrackInfoHtml = htmlFileName;
	}
}
