/*
 * Formats a millisecond duration as m:ss, or as h:mm:ss once it reaches an hour.
 */
package com.music.mankirtaulakhsongs;

final class TimeUtils {
    private TimeUtils() {
    }

    /** 65000 ms gives "1:05", 3725000 ms gives "1:02:05"; negative times give "0:00". */
    static String formatTime(long millis) {
        // Integer division truncates toward zero, so -999 ms gives 0 before clamping, and part
        // seconds are dropped.
        long seconds = Math.max(0L, millis / 1000L);
        long hours = seconds / 3600L;
        long minutes = (seconds / 60L) % 60L;
        return (hours > 0) ? String.format("%d:%02d:%02d", hours, minutes, seconds % 60L)
                : String.format("%d:%02d", minutes, seconds % 60L);
    }
}
