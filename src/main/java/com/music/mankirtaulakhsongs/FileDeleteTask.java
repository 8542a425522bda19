/*
 * Deletes each given path on an AsyncTask worker thread, then hands the combined result to the
 * callback on the main thread.
 */
package com.music.mankirtaulakhsongs;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports whether it is gone.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    interface FileDeleteCallback {
        void onFinished(boolean successful);
    }

    private final FileDeleteCallback callback;

    FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // With no paths at all, the result stays true.
        boolean successful = true;
        for (String path : paths) {
            File file = new File(path);
            // A path already absent counts as deleted; one failure makes the result false, yet
            // later paths are still tried.
            successful &= file.delete() || !file.exists();
        }
        return successful;
    }

    @Override
    protected void onPostExecute(Boolean successful) {
        if (callback != null) {
            callback.onFinished(successful);
        }
    }
}
