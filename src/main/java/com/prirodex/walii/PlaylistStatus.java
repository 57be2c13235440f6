/*
 * Lists the phases of loading, expanding and saving a playlist, each followed by its possible
 * outcomes, plus UNKNOWN.
 */
package com.prirodex.walii;

/**
 * What a PlaylistManager is doing or last did. Stored and broadcast by name, so the names must
 * not change.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
