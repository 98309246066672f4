/*
 * Formats a millisecond count for display and drops fractions of a second, so 999 gives 0:00. For
 * example, 3,725,000 ms is 3725 s and gives 1:02:05, while 65,000 gives 1:05.
 */
package com.miritix.boyz;

import java.util.Locale;

public final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * m:ss, or h:mm:ss from one hour; a negative (unknown) time shows as 0:00.
     */
    public static String format(int millis) {
        if (millis < 0) {
            return "0:00";
        }
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
