/*
 * Playlist states grouped by phase: loading, expanding and saving each have in-progress, done and
 * error values, and loading and expanding can also be cancelled.
 */
package com.rennono.baby.crying.sounds;

/**
 * What the playlist manager is doing, or last did, with the playlist. It is kept in preferences
 * under its name.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
