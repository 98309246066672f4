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
	        // Only error types -3 and -1 keep the stream uri in lastFailedUri; other types
	        // leave it unchanged.
	        if (status == -3 || status == -1)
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
