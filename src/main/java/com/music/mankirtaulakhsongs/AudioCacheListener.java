package com.music.mankirtaulakhsongs;

/**
 * SKELETON (cache helper).
 */
public interface AudioCacheListener {
    interface CacheStatusListener {
        void onStatusChanged(String fromUri, CacheItem.CacheItemState state);
    }
}
