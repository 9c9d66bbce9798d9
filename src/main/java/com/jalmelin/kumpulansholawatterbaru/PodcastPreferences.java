package com.jalmelin.kumpulansholawatterbaru;

import android.content.Context;

/**
 * The user's player settings.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** How tracks are played: they are always streamed. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
