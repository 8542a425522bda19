package com.music.mankirtaulakhsongs;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote track (an http or https URL) or of a local file path. The callback
 * gets null when the track can't be read, and nothing once the task is cancelled.
 */
final class FileMetadataTask extends TrackInfoTask<String, AudioResult> {
    private final AudioResultCallback callback;

    FileMetadataTask(AudioResultCallback callback) { this.callback = callback; }

    @Override
    protected AudioResult doInBackground(String... uris) {
        String uri = uris[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (AudioItem.isRemote(uri)) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return AudioResult.read(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(AudioResult result) {
        callback.onAudioTaskComplete(result);
    }
}
