/*
 * Lists the load, expand and save states a playlist request can be in.
 */
package com.miritix.boyz;

/**
 * State of a playlist manager's last request. The names are persisted and broadcast: never rename.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
