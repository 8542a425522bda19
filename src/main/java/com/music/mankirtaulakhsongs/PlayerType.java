package com.music.mankirtaulakhsongs;

/** How the audio screens play their tracks. */
enum PlayerType {
    STREAM
}
