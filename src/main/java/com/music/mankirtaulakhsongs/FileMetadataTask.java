package com.music.mankirtaulakhsongs;

/**
 * SKELETON (track info helper): reads a file's or URL's tags.
 */
final class FileMetadataTask extends TrackInfoTask<String, AudioResult> {
    private final AudioResultCallback callback;

    FileMetadataTask(AudioResultCallback callback) { this.callback = callback; }

    @Override
    protected AudioResult doInBackground(String... uris) { return null; }
}
