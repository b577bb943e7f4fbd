/*
 * Constants run by phase after UNKNOWN: loading, expanding, then saving, each with working,
 * finished and failure values.
 */
package com.cyderel.liwhdi;

/**
 * The playlist manager's status, persisted by name in its shared prefs.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
