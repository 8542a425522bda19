package com.music.mankirtaulakhsongs;

/**
 * SKELETON (playback helper): the player behind AudioService.
 */
class PlayerControl {
    enum Action { PLAY, PAUSE, SEEK_TO }

    boolean supports(Action action) { return false; }

    void seekTo(int position) { }
}
