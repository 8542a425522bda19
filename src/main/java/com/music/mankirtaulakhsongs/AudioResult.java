package com.music.mankirtaulakhsongs;

/** The tags read from a track's file. */
final class AudioResult {
    String artist = "";
    String album = "";
    String year = "";
}
