package com.music.mankirtaulakhsongs;

/**
 * Shows dialog 2 with only the title and details. The other fields are cleared so no earlier
 * track's values remain.
 */
final class TrackInfoFallbackTask implements Runnable {
    final Audio465448 audio;
    final AudioItem item;

    TrackInfoFallbackTask(Audio465448 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio465448.access$4900(audio);
        Audio465448.access$5100(audio);
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoYear = "";
        audio.infoExtra = "";
        audio.infoDetails = item.details;
        Audio465448.access$4700(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
