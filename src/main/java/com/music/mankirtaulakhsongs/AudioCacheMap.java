package com.music.mankirtaulakhsongs;

/**
 * SKELETON (cache helper): the cache entries keyed by URI.
 */
public class AudioCacheMap {
    interface CacheDeleteListener {
        void onDeleteResult(String key, String path, boolean result);
    }

    static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    AudioCacheListener.CacheStatusListener statusListener;
    CacheDeleteListener deleteListener;

    AudioCacheMap(int capacity, CacheDeleteListener deleteListener) { this.deleteListener = deleteListener; }

    void setState(String uri, CacheItem.CacheItemState state) { }
    CacheItem.CacheItemState getState(String uri) { return CacheItem.CacheItemState.NONE; }
    void setFlag(String uri, boolean flag) { }
    void setProgress(String uri, int progress) { }
    void setProgressAndState(String uri, int progress, CacheItem.CacheItemState state) { }
    void setTempPath(String uri, String path) { }
    void setResumePosition(String uri, int position) { }
    boolean hasItem(String uri) { return false; }
    boolean isCached(String uri) { return false; }
    CacheItem getItem(String uri) { return CacheItem.empty(); }
    String getItemPath(String uri) { return ""; }
    String getItemTempPath(String uri) { return ""; }
    String createTempPath(String uri) { return ""; }
    String getDirectory() { return ""; }
    void mergeFrom(AudioCacheMap other) { }
}
