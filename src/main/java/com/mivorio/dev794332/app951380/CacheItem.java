/*
 * A plain mutable record that the cache loader and saver convert to and from JSON field by field.
 * AudioCacheMap keeps the live instances and hands out only copies.
 */
package com.mivorio.dev794332.app951380;

/**
 * What the cache knows of one audio address: its file, whether that file is complete, the state
 * of its download or playback and the position to resume from.
 */
public class CacheItem
{
	public enum CacheState
	{
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	public boolean saved;
	/**
	 * A new item starts with no state, no file and a progress of 0.
	 */
	public CacheState state = CacheState.NONE;
	public String fileName = "";
	public int progress;

	public static CacheItem empty()
	{
		return new CacheItem();
	}

	/**
	 * Copies all four fields. The file name String is shared, which is harmless because strings
	 * cannot change.
	 */
	CacheItem copy()
	{
		final CacheItem copy = new CacheItem();
		copy.saved = saved;
		copy.state = state;
		copy.fileName = fileName;
		copy.progress = progress;
		return copy;
	}
}
