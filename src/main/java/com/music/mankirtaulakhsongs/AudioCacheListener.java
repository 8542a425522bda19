package com.music.mankirtaulakhsongs;

/**
 * Implemented by the cache service; its nested listener hears of every change of an entry's
 * state or enabled flag.
 */
public interface AudioCacheListener {
    interface CacheStatusListener {
        void onStatusChanged(String fromUri, CacheItem.CacheItemState state);
    }
}
