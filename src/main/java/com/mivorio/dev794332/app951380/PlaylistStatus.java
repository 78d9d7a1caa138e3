/*
 * Names each step of a manager's load, expand and save work, each with its in-progress, success,
 * failure and cancel outcomes.
 */
package com.mivorio.dev794332.app951380;

/**
 * Status of a playlist manager's last request, persisted by name in its preferences.
 */
public enum PlaylistStatus
{
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING, EXPANDING, EXPANDED,
	ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
