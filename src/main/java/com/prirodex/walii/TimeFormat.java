/*
 * Splits whole seconds into hours, minutes and seconds, for example 3725 gives "1:02:05" and 65
 * gives "1:05". Locale.US keeps the digits ASCII on every device.
 */
package com.prirodex.walii;

import java.util.Locale;

/**
 * Track times as the controls show them: "m:ss", or "h:mm:ss" from one hour on.
 */
public class TimeFormat {

    public static String format(int seconds) {
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        int secs = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }
}
