package com.music.mankirtaulakhsongs;

import android.app.IntentService;
import android.content.Intent;

/**
 * SKELETON (to be completed).
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
