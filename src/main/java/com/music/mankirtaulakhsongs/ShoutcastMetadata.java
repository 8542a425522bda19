package com.music.mankirtaulakhsongs;

/**
 * SKELETON (track info helper): a stream server's status.
 */
final class ShoutcastMetadata {
    private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata();

    int status;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    String songTitle = "";

    static ShoutcastMetadata empty() { return EMPTY; }

    String getSongTitle() { return songTitle; }
}
