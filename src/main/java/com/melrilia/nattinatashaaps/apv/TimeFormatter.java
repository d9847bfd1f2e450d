/*
 * Turns a millisecond count into a minutes-and-seconds label for playback positions.
 */
package com.melrilia.nattinatashaaps.apv;

import java.util.Locale;

/**
 * Formats playback times.
 */
public class TimeFormatter {

    /** Returns the time in milliseconds as "m:ss". */
    public static String format(int ms) {
        int seconds = ms / 1000;
        // Integer division drops the remainder and minutes are not capped at 59, so 125999 gives
        // "2:05" and 3725000 gives "62:05"; Locale.US keeps the digits ASCII.
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
