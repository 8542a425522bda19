package com.music.mankirtaulakhsongs;

/**
 * Fills the track info fields from the loaded metadata, then replaces dialog 3 with dialog 2.
 */
final class TrackInfoLoadedCallback implements TrackMetadataCallback {
    final Audio465448 audio;
    final AudioItem item;

    TrackInfoLoadedCallback(Audio465448 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata info) {
        audio.removeDialog(3);
        Audio465448.access$4900(audio);
        audio.infoTitle = item.title;
        // Null metadata clears artist, album and year, so values from a previous track are not
        // shown.
        if (info != null) {
            audio.infoArtist = info.artist;
            audio.infoAlbum = info.album;
            audio.infoYear = info.year;
        } else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoYear = "";
        }
        audio.infoExtra = "";
        audio.infoDetails = item.details;
        Audio465448.access$4700(audio);
        audio.showingTrackInfo = true;

        Audio465448.access$5100(audio);
        audio.showDialog(2);
    }
}
