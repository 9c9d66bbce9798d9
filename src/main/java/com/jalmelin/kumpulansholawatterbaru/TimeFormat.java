package com.jalmelin.kumpulansholawatterbaru;

import java.util.Locale;

/**
 * Formats a playback position or duration.
 */
public final class TimeFormat {

    private TimeFormat() {
    }

    /** Milliseconds as "m:ss", for example 0 as "0:00" and 75000 as "1:15". */
    public static String format(int millis) {
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
