/*
 * Reads the user's player type setting from the default shared preferences.
 */
package net.mivorio.dev715649.app1005873;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's audio settings, in the app's default shared preferences.
 */
public class PodcastPreferences {
    /**
     * The preferred player type, kept under "player_type"; STREAM when none is set.
     */
    public static PlayerType getPlayerType(Context context) {
        // A stored name that matches no PlayerType constant makes valueOf throw
        // IllegalArgumentException.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
