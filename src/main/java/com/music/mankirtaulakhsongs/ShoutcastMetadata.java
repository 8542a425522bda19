package com.music.mankirtaulakhsongs;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A stream server's status, as its Shoutcast v1 status page (/7.html) gives it:
 * "current listeners,status,peak,max,unique listeners,bitrate,song title" in the page's body.
 */
final class ShoutcastMetadata {
    private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata();
    private static final Pattern BODY = Pattern.compile("<body>(.*)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    int status;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    String songTitle = "";

    private ShoutcastMetadata() {
    }

    /** The one instance that stands for "no metadata"; callers compare by reference. */
    static ShoutcastMetadata empty() { return EMPTY; }

    String getSongTitle() { return songTitle; }

    /**
     * The status line in a 7.html page, or null when the page holds none. The song title is
     * everything after the sixth comma, so it may hold commas itself.
     */
    static ShoutcastMetadata parse(String html) {
        Matcher body = BODY.matcher(html);
        if (!body.find()) {
            return null;
        }
        String[] fields = body.group(1).split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        ShoutcastMetadata metadata = new ShoutcastMetadata();
        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.status = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        metadata.songTitle = fields[6];
        return metadata;
    }
}
