/*
 * Turns milliseconds into minutes-and-seconds text.
 */
package net.mivorio.dev715649.app1005873;

import java.util.Locale;

/**
 * Formats player positions and durations for the time labels.
 */
final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * Gives "m:ss" for a time in milliseconds, the unit of AudioService's getPosition and
     * getDuration. For example 0 gives "0:00" and 83,000 gives "1:23".
     */
    static String format(int millis) {
        // Negative times show as 0:00, and partial seconds are dropped, so 83,999 gives 1:23.
        // Minutes never wrap into hours: 3,600,000 gives 60:00.
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
