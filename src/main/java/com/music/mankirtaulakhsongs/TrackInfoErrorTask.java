package com.music.mankirtaulakhsongs;

import android.widget.Toast;

/**
 * Closes the progress dialog and tells the user the track info could not be loaded.
 */
final class TrackInfoErrorTask implements Runnable {
    final Audio465448 audio;

    TrackInfoErrorTask(Audio465448 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio465448.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
