/*
 * Holds only the callback contract for stream-status fetches; the private constructor keeps the
 * class from being instantiated.
 */
package com.miritix.boyz;

public final class PlaylistFetcher {
    private PlaylistFetcher() {
    }

    /**
     * Result of a stream-status fetch. A failure calls onError with the requested stream url and
     * the status (-1 no status fields in the reply, -2 I/O error, -3 HTTP error), then
     * onMetadata(null); every fetch ends with exactly one onMetadata.
     */
    public interface PlaylistListener {
        void onMetadata(IcecastMetadata metadata);

        void onError(String url, int status);
    }
}
