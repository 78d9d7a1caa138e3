/*
 * Declares the callback that is told the new state of a cache entry, keyed by its string.
 */
package com.mivorio.dev794332.app951380;

/**
 * Handles changes of cache entries.
 */
public interface CacheStatusHandler
{
	interface StatusListener
	{
		void onStatusChanged(String key, CacheItem.CacheState state);
	}
}
