/*
 * Turns milliseconds into a minutes:seconds string.
 */
package com.mivorio.dev455392.app973210;

import java.util.Locale;

/**
 * Formats a player position or duration for display.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /** Milliseconds as m:ss, e.g. 61000 gives 1:01 and 0 gives 0:00. */
    public static String format(int ms) {
        // Negative values show as 0:00, and minutes are not wrapped into hours, so 3725000 gives
        // 62:05.
        int seconds = Math.max(ms, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
