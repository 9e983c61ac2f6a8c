/*
 * Names the running, finished, failed and cancelled states of loading, expanding and saving a
 * playlist, plus UNKNOWN.
 */
package com.mivorio.dev455392.app973210;

/**
 * What a playlist manager last did with its list. Stored by name() in the manager's preferences
 * and read back with valueOf, so the constants must keep their names.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
