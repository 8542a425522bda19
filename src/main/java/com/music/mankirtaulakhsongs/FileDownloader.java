package com.music.mankirtaulakhsongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, through a temporary file beside it that
 * is renamed once complete. Broadcasts DOWNLOADING, PROGRESS (PROGRESS_BYTES of TOTAL_BYTES, -1
 * when unknown), then DOWNLOADED, CANCELLED or ERROR (ERROR_MESSAGE), each with the request's
 * extras. ACCEPT_HEADER is sent as Accept; an answer whose type is among UNACCEPTABLE_MIME_TYPES
 * is an error. Without OVERWRITE an existing TO_PATH, which is only ever a complete download, is
 * kept. CANCEL (FROM_URI, TIMESTAMP) stops that URI's running download and those requested before
 * it.
 */
public class FileDownloader extends IntentService {
    static final String ACTION_CANCEL = "com.music.mankirtaulakhsongs.FileDownloader.action.CANCEL";
    private static final String EXTRA = "com.music.mankirtaulakhsongs.extra.";
    private static final long PROGRESS_INTERVAL_MS = 250;

    /** The latest CANCEL time of each URI; a download requested no later than it is cancelled. */
    private final ConcurrentHashMap<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * CANCEL is taken here, on the main thread, as soon as it arrives: the worker thread is busy
     * with the download it is meant to stop. It is still queued, and ignored there.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (uri != null) {
                cancelTimes.put(uri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis());
        String error = null;
        boolean cancelled = (fromUri != null) && isCancelled(fromUri, timestamp);
        if (fromUri == null || toPath == null) {
            error = "No source or destination";
        } else if (!cancelled && (intent.getBooleanExtra(EXTRA + "OVERWRITE", false)
                || !new File(toPath).exists())) {
            broadcast(intent, "DOWNLOADING", null);
            File temp = new File(AudioCacheMap.tempPathOf(toPath));
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(fromUri).openConnection();
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(30000);
                String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                int code = connection.getResponseCode();
                String type = connection.getContentType();
                type = (type != null) ? type.split(";")[0].trim().toLowerCase(Locale.US) : "";
                ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                if (code != HttpURLConnection.HTTP_OK) {
                    error = "HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri;
                } else if (refused != null && refused.contains(type)) {
                    error = "Unacceptable content type " + type + ": " + fromUri;
                } else {
                    cancelled = copy(intent, connection, temp, fromUri, timestamp);
                    File target = new File(toPath);
                    if (!cancelled) {
                        target.delete();
                        if (!temp.renameTo(target)) {
                            error = "Unable to write " + toPath;
                        }
                    }
                }
            } catch (IOException e) {
                cancelled = isCancelled(fromUri, timestamp);
                error = e.toString();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
                temp.delete();
            }
        }
        if (cancelled) {
            cancelTimes.remove(fromUri);
            broadcast(intent, "CANCELLED", null);
        } else if (error != null) {
            broadcast(intent, "ERROR", new Intent().putExtra(EXTRA + "ERROR_MESSAGE", error));
        } else {
            broadcast(intent, "DOWNLOADED", null);
        }
    }

    /** Copies the answer into temp with PROGRESS broadcasts; true when cancelled meanwhile. */
    private boolean copy(Intent request, HttpURLConnection connection, File temp, String fromUri,
            long timestamp) throws IOException {
        long total = connection.getContentLengthLong();
        temp.getParentFile().mkdirs();
        InputStream in = connection.getInputStream();
        OutputStream out = new FileOutputStream(temp);
        try {
            byte[] buffer = new byte[8192];
            long bytes = 0;
            long lastProgress = 0;
            int count;
            while ((count = in.read(buffer)) >= 0) {
                if (isCancelled(fromUri, timestamp)) {
                    return true;
                }
                out.write(buffer, 0, count);
                bytes += count;
                long now = System.currentTimeMillis();
                if (now - lastProgress >= PROGRESS_INTERVAL_MS || bytes == total) {
                    lastProgress = now;
                    broadcast(request, "PROGRESS", new Intent().putExtra(EXTRA + "PROGRESS_BYTES", bytes)
                            .putExtra(EXTRA + "TOTAL_BYTES", total));
                }
            }
            return isCancelled(fromUri, timestamp);
        } finally {
            out.close();
            in.close();
        }
    }

    private boolean isCancelled(String uri, long timestamp) {
        Long cancelTime = cancelTimes.get(uri);
        return (cancelTime != null) && (cancelTime >= timestamp);
    }

    /** Sends result with the request's extras and any given ones. */
    private void broadcast(Intent request, String result, Intent extras) {
        Intent intent = new Intent("com.music.mankirtaulakhsongs.FileDownloader.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        if (extras != null) {
            intent.putExtras(extras);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
