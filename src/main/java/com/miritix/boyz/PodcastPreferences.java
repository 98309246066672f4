/*
 * Static, non-instantiable lookup of the player type, which ignores its context argument.
 */
package com.miritix.boyz;

import android.content.Context;

public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * There is no player setting: every screen plays through the streaming player.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
