package com.mivorio.dev130378.app158040;

/**
 * The state of a RadioNNNN_PlaylistManager's work, kept by name in its SharedPreferences and sent
 * as its STATUS extra.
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
