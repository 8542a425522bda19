package com.music.mankirtaulakhsongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records a finished download (KEY, its file at PATH) in the cache file
 * AUDIO_CACHE_FILENAME, which the service does not have open: the registered map of that name, or
 * else the file's own entries. Answers SAVED, CANCELLED (the service was stopped meanwhile) or
 * ERROR with the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {
    private static final int NOTIFICATION_ID = 4;
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startInForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.music.mankirtaulakhsongs.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.music.mankirtaulakhsongs.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.music.mankirtaulakhsongs.extra.KEY");
        String path = intent.getStringExtra("com.music.mankirtaulakhsongs.extra.PATH");
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheLoader.loadMap(this, filename);
                } catch (FileNotFoundException e) {
                    // The file gets its first entry.
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            if (cancelled) {
                result = "CANCELLED";
            } else {
                map.setDownloaded(key, path);
                AudioCacheSaver.saveMap(this, map, filename);
                result = "SAVED";
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent reply = new Intent("com.music.mankirtaulakhsongs.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
