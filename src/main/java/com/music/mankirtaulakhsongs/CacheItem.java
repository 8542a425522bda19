package com.music.mankirtaulakhsongs;

/**
 * SKELETON (cache helper): one entry of the audio cache map.
 */
public class CacheItem {
    public enum CacheItemState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR }

    CacheItemState state = CacheItemState.NONE;
    boolean enabled;
    String localFilename;

    static CacheItem empty() { return new CacheItem(); }
}
