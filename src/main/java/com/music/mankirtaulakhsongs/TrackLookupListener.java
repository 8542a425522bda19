/*
 * Passes a successful metadata lookup for the item to the activity's showTrackInfo. On error it
 * keeps the response body in lastBadHtml only for status codes -3 and -1 and ignores all others.
 */
package com.music.mankirtaulakhsongs;

final class TrackLookupListener implements metadataTask.metadataCallback {
    final Audio465448 audio;
    final AudioItem item;

    TrackLookupListener(Audio465448 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataRetrieved(ShoutcastMetadata info) {
        audio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String body, int statusCode) {
        if (statusCode == -3 || statusCode == -1) {
            audio.lastBadHtml = body;
        }
    }
}
