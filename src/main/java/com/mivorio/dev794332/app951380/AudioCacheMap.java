/*
 * Holds the live cache entries for one cache file in a ConcurrentHashMap. Callers only ever
 * receive copies, through getItem and snapshot, so outside code changes entries only through the
 * setters. Each setter goes through entry(), which creates a default item for a key it has not
 * seen. Only setState notifies statusListener, and only on a real change. The static cache folder,
 * set by the cache service, is shared by every map and is used to resolve bare file names into
 * paths.
 */
package com.mivorio.dev794332.app951380;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache entries of one cache file, keyed by audio address. Safe to use from several threads;
 * state changes are reported to the status listener.
 */
public class AudioCacheMap
{
	public interface CacheMapListener
	{
		void onFileDeleted(String key, String path, boolean deleted);
	}

	/**
	 * A shared instance with no listener.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/** Folder of the downloaded files, set when the cache service starts. */
	private static volatile String cacheDirectory = "";

	CacheMapListener listener;
	CacheStatusHandler.StatusListener statusListener;
	/**
	 * ConcurrentHashMap rejects null keys, which is why every accessor checks the key for null
	 * first.
	 */
	private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

	public AudioCacheMap(CacheMapListener listener)
	{
		this.listener = listener;
	}

	static void setCacheDirectory(String directory)
	{
		cacheDirectory = directory;
	}

	public String getCacheDirectory()
	{
		return cacheDirectory;
	}

	public boolean hasEntry(String key)
	{
		return key != null && items.containsKey(key);
	}

	/**
	 * True when the entry is marked saved, whether or not it has a path.
	 */
	public boolean hasFile(String key)
	{
		final CacheItem item = key != null ? items.get(key) : null;
		return item != null && item.saved;
	}

	/**
	 * A copy of the entry, or an empty item; never null.
	 */
	public CacheItem getItem(String key)
	{
		final CacheItem item = key != null ? items.get(key) : null;
		return item != null ? item.copy() : CacheItem.empty();
	}

	public CacheItem.CacheState getState(String key)
	{
		return getItem(key).state;
	}

	public void setState(String key, CacheItem.CacheState state)
	{
		// Calling a setter for an unknown key adds a default entry, so setters also act as
		// inserts.
		final CacheItem item = entry(key);
		if (item != null && item.state != state) {
			item.state = state;
			// The field is read once into a local, so a listener cleared by another thread between
			// the check and the call cannot cause a null dereference.
			final CacheStatusHandler.StatusListener listener = statusListener;
			if (listener != null) {
				listener.onStatusChanged(key, state);
			}
		}
	}

	public void setSaved(String key, boolean saved)
	{
		final CacheItem item = entry(key);
		if (item != null) {
			item.saved = saved;
		}
	}

	public void setProgress(String key, int progress)
	{
		final CacheItem item = entry(key);
		if (item != null) {
			item.progress = progress;
		}
	}

	public void setPath(String key, String path)
	{
		final CacheItem item = entry(key);
		if (item != null) {
			// A null path is stored as "", keeping fileName non-null for getFilePath and for
			// serialization.
			item.fileName = path != null ? path : "";
		}
	}

	private CacheItem entry(String key)
	{
		if (key == null) {
			return null;
		}
		final CacheItem item = items.get(key);
		if (item != null) {
			return item;
		}
		// The new item is read back from the map, and that stored instance is what the setter then
		// changes.
		items.put(key, new CacheItem());
		return items.get(key);
	}

	/**
	 * The file of an entry's key, or of a file name: an absolute path stays as it is, a bare name
	 * lies in the cache folder. "" when unknown.
	 */
	public String getFilePath(String keyOrName)
	{
		// A key that has an entry resolves through its fileName. For example, with the folder
		// "/c", an entry whose fileName is "ab_x.mp3" gives "/c/ab_x.mp3", and an absolute
		// fileName is returned as is. A key with no entry that looks like an address containing
		// "://" gives "", and so does any bare name before the folder is set.
		if (keyOrName == null || keyOrName.length() == 0) {
			return "";
		}
		final CacheItem item = items.get(keyOrName);
		if (item != null) {
			return item.fileName.length() > 0 ? getFilePath(item.fileName) : "";
		}
		if (keyOrName.startsWith("/")) {
			return keyOrName;
		}
		if (keyOrName.contains("://") || cacheDirectory.length() == 0) {
			return "";
		}
		return new File(cacheDirectory, keyOrName).getAbsolutePath();
	}

	/**
	 * A path in the cache folder that no other address gets: the address's hash before its last
	 * name.
	 */
	public String createFilePath(String uri)
	{
		String name = uri.substring(uri.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		return new File(cacheDirectory, Integer.toHexString(uri.hashCode()) + "_" + name).getAbsolutePath();
	}

	/**
	 * Copies the other map's entries into this one, without events.
	 */
	public void mergeFrom(AudioCacheMap other)
	{
		// Each entry is copied, so later changes in the other map do not reach this one. An entry
		// with the same key is overwritten.
		for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
			items.put(entry.getKey(), entry.getValue().copy());
		}
	}

	Map<String, CacheItem> snapshot()
	{
		// Gives the saver a detached HashMap of copies, so it can serialize while other threads
		// keep changing the live entries.
		final Map<String, CacheItem> copy = new HashMap<>();
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			copy.put(entry.getKey(), entry.getValue().copy());
		}
		return copy;
	}

	void put(String key, CacheItem item)
	{
		// Stores the given instance itself, not a copy, so the caller must not keep changing it.
		items.put(key, item);
	}
}
