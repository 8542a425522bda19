package com.music.mankirtaulakhsongs;

/**
 * One entry of the audio cache map: where a remote track stands in the cache and in playback.
 * File names are relative to the map's directory.
 */
public class CacheItem {
    public enum CacheItemState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR }

    CacheItemState state = CacheItemState.NONE;
    /** True while the downloaded file is known to be on storage. */
    boolean enabled;
    int progress;
    String localFilename = "";
    String tempFilename = "";
    /** Where playback resumes, in milliseconds. */
    int resumePosition;

    static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.state = state;
        item.enabled = enabled;
        item.progress = progress;
        item.localFilename = localFilename;
        item.tempFilename = tempFilename;
        item.resumePosition = resumePosition;
        return item;
    }
}
