package com.music.mankirtaulakhsongs;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under FILENAME to that file in the app's files, answering
 * SAVED or ERROR with the request's extras.
 */
public class AudioCacheSaver extends IntentService {
    /** Apart from the playback (1, 2) and download notifications. */
    private static final int NOTIFICATION_ID = 3;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The cache service starts the saver and the updater as foreground services, which must show
     * a notification at once; it goes with the service. The channel is the cache service's.
     */
    static void startInForeground(Service service, int id) {
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(service.getString(R.string.app_name))
                .setOnlyAlertOnce(true)
                .build());
    }

    /** Writes beside the file first, so a reader never meets half a file. */
    static void saveMap(Context context, AudioCacheMap map, String filename) throws IOException {
        String tempName = filename + ".tmp";
        OutputStream out = context.openFileOutput(tempName, Context.MODE_PRIVATE);
        try {
            map.write(out);
        } finally {
            out.close();
        }
        if (!context.getFileStreamPath(tempName).renameTo(context.getFileStreamPath(filename))) {
            throw new IOException("Unable to rename " + tempName);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startInForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.music.mankirtaulakhsongs.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        if (map != null) {
            try {
                saveMap(this, map, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent reply = new Intent("com.music.mankirtaulakhsongs.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
