package com.music.mankirtaulakhsongs;

interface AudioResultCallback {
    /** result is null when the tags could not be read. */
    void onAudioTaskComplete(AudioResult result);
}
