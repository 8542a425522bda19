package com.music.mankirtaulakhsongs;

import android.content.res.AssetFileDescriptor;

/**
 * SKELETON (track info helper): reads a bundled asset's tags.
 */
final class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, AudioResult> {
    private final AudioResultCallback callback;

    AssetMetadataTask(AudioResultCallback callback) { this.callback = callback; }

    @Override
    protected AudioResult doInBackground(AssetFileDescriptor... files) { return null; }
}
