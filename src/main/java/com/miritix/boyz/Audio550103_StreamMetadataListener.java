/*
 * Metadata listener for one AudioItem on Audio550103. Fetched Icecast metadata is handed to
 * onTrackInfoLoaded together with that item, and some failures record the stream uri on the
 * activity.
 */
package com.miritix.boyz;

import com.miritix.boyz.PlaylistFetcher.PlaylistListener;

	final class Audio550103_StreamMetadataListener
	    implements PlaylistListener
	{

	    @Override
	    public final void onMetadata(IcecastMetadata icecastmetadata)
	    {
	        activity.onTrackInfoLoaded(item, icecastmetadata);
	    }

	    @Override
	    public final void onError(String url, int status)
	    {
	        // Only an HTTP error or a reply without status fields keeps the stream uri in
	        // lastFailedUri; other failures leave it unchanged.
	        if (status == StreamMetadataTask.STATUS_HTTP_ERROR || status == StreamMetadataTask.STATUS_NO_FIELDS)
	            activity.lastFailedUri = url;
	    }

	    final Audio550103 activity;
	    final AudioItem item;

	    Audio550103_StreamMetadataListener(Audio550103 activity, AudioItem item)
	    {
	        this.activity = activity;
	        this.item = item;
	    }
	}
