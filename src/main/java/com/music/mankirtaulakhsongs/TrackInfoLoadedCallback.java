/*
 * Completion callback for the track metadata lookup. It dismisses the progress dialog, stores the
 * title, the metadata and the item's description in the activity's track-info fields, resets the
 * scroll position, and then shows the track info dialog. A null result still opens the dialog,
 * with empty artist, album and year.
 */
package com.music.mankirtaulakhsongs;

/**
 * Fills the track info fields from the loaded metadata, then replaces the progress dialog with the
 * track info dialog.
 */
final class TrackInfoLoadedCallback implements AudioResultCallback {
    final Audio465448 audio;
    final AudioItem item;

    TrackInfoLoadedCallback(Audio465448 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onAudioTaskComplete(AudioResult info) {
        audio.removeDialog(Audio465448.DIALOG_GETTING_TRACK_INFO);
        audio.pendingTrackInfoItem = null;
        audio.trackInfoTitle = item.title;
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Cleared on every completion so that a value from an earlier track cannot appear.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;

        audio.trackInfoTask = null;
        audio.showDialog(Audio465448.DIALOG_TRACK_INFO);
    }
}
