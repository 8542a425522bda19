package com.music.mankirtaulakhsongs;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a bundled asset's tags from its file descriptor, then closes it. The callback gets null
 * when the asset can't be read, and nothing once the task is cancelled.
 */
final class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, AudioResult> {
    private final AudioResultCallback callback;

    AssetMetadataTask(AudioResultCallback callback) { this.callback = callback; }

    @Override
    protected AudioResult doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor fd = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return AudioResult.read(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            release(retriever);
            try {
                fd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(AudioResult result) {
        callback.onAudioTaskComplete(result);
    }
}
