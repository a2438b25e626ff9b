package com.vellelin.terbaik.myapp;

/**
 * The steps of a playlist manager's work, stored by name in its shared preferences.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING,
    CANCELLED_LOADING,
    CANCELLED_EXPANDING
}
