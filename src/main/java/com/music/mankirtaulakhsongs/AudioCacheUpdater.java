package com.music.mankirtaulakhsongs;

import android.app.IntentService;
import android.content.Intent;

/**
 * SKELETON (to be completed).
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
