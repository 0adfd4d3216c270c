package com.mivorio.dev130378.app158040;

import android.content.Context;
import android.preference.PreferenceManager;

/** The player settings of the app. */
public final class PodcastPreferences {

    static final String KEY_PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    /** The stored player type, STREAM when none is stored. */
    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
        return PlayerType.valueOf(name);
    }
}
