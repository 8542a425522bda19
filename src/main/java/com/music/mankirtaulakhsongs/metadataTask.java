package com.music.mankirtaulakhsongs;

/**
 * SKELETON (track info helper): fetches a live stream's status from its server.
 */
final class metadataTask extends TrackInfoTask<String, ShoutcastMetadata> {
    interface metadataCallback {
        void onMetadataRetrieved(ShoutcastMetadata result);

        default void onError(String body, int statusCode) {
        }
    }

    private final metadataCallback callback;

    metadataTask(metadataCallback callback) { this.callback = callback; }

    @Override
    protected ShoutcastMetadata doInBackground(String... urls) { return null; }
}
