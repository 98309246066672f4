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
	    public final void onError(String s, int i)
	    {
	        // Only error types -3 and -1 keep the returned HTML in lastFailedHtml; other types
	        // leave it unchanged.
	        if (i == -3 || i == -1)
	            activity.lastFailedHtml = s;
	    }

	    final Audio550103 activity;
	    final AudioItem item;

	    Audio550103_StreamMetadataListener(Audio550103 activity, AudioItem item)
	    {
	        this.activity = activity;
	        this.item = item;
	    }
	}
