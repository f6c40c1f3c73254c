package com.welreria.developer;

import java.util.Locale;

public final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * Formats a time in milliseconds as "m:ss", or "h:mm:ss" from one hour on; 0 gives "0:00".
     */
    public static String format(int millis) {
        // Truncates to whole seconds: 59999 gives "0:59", and 3725000 gives "1:02:05".
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
