/*
 * Values fall into the load, expand and save jobs, each with an in-progress value and its
 * outcomes; UNKNOWN belongs to none of them.
 */
package net.mivorio.dev715649.app1005873;

/**
 * The state of a playlist manager's last job, kept in its preferences under "STATUS" and sent in
 * its broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
