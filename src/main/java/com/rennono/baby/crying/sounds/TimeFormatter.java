/*
 * Turns a millisecond count into clock text, with Locale.US so the digits never follow the device
 * locale.
 */
package com.rennono.baby.crying.sounds;

import java.util.Locale;

final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * Milliseconds as "m:ss", or "h:mm:ss" from one hour on. 65000 gives "1:05".
     */
    static String formatTime(int milliseconds) {
        // Negative input is clamped to zero, and the division drops partial seconds: 3500 ms is 3
        // seconds and gives "0:03".
        int seconds = Math.max(milliseconds, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        seconds %= 60;
        // 3725000 ms is 3725 s, which is 1 hour, 62 % 60 = 2 minutes and 5 seconds, so the result
        // is "1:02:05".
        if (hours > 0)
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
