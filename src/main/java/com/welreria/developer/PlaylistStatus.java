package com.welreria.developer;

/**
 * Status of a playlist manager, stored by name in its shared preferences and sent in its
 * broadcasts.
 */
public enum PlaylistStatus {
    /**
     * Saved by name, so renaming or removing a constant loses the status already stored under it.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    CANCELLED_LOADING,
    ERROR_LOADING,
    EXPANDING,
    EXPANDED,
    CANCELLED_EXPANDING,
    ERROR_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
