package com.selvario.kou.exo;

import android.content.Context;

/**
 * The app's playback preferences.
 */
public class PodcastPreferences {
    // AudioService streams every track, so it is the only player type
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
