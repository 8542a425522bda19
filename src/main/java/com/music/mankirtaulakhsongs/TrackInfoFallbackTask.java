package com.music.mankirtaulakhsongs;

/**
 * Shows the track info dialog with only the title and details. The other fields are cleared so
 * no earlier track's values remain.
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
        audio.removeDialog(Audio465448.DIALOG_GETTING_TRACK_INFO);
        audio.pendingTrackInfoItem = null;
        audio.trackInfoTask = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(Audio465448.DIALOG_TRACK_INFO);
    }
}
