package com.music.mankirtaulakhsongs;

import android.media.MediaMetadataRetriever;

/** The tags read from a track's file. */
final class AudioResult {
    String artist = "";
    String album = "";
    String year = "";

    /** Reads artist, album and year from a retriever whose data source is set; a missing tag reads "". */
    static AudioResult read(MediaMetadataRetriever retriever) {
        AudioResult result = new AudioResult();
        result.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        result.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        result.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        return result;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return (value != null) ? value : "";
    }
}
