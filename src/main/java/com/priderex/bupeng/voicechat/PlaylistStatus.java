package com.priderex.bupeng.voicechat;

/**
 * The state of a playlist manager's last load, expansion or save. Stored and broadcast by name().
 */
public enum PlaylistStatus
{
    /**
     * Constants are stored and broadcast by name, so renaming one breaks saved and sent values.
     */
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
