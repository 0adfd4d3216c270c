package com.mivorio.dev130378.app158040;

import java.util.Locale;

/** Playback positions and durations as text. */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** Milliseconds as m:ss, or h:mm:ss from one hour on. */
    public static String format(int timeMillis) {
        int seconds = timeMillis / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        seconds %= 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
