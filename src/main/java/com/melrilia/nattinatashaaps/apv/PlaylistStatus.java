/*
 * Playlist manager phases in three groups: loading, expanding and saving, each with its
 * in-progress, success, error and cancel values.
 */
package com.melrilia.nattinatashaaps.apv;

/**
 * Status of a playlist manager's last step. Stored and broadcast by name, so the spelling is fixed.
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
