package com.music.mankirtaulakhsongs;

/**
 * The playlist manager's status, kept in preferences so that any screen can read it.
 */
enum LoadStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
