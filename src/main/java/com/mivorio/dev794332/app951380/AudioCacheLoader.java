/*
 * Loads one cache file on a background worker and reports the outcome through a local broadcast.
 * The request names the file and may carry a merge flag, which is passed back unchanged so the
 * receiver knows what to do with the result. read() copies the raw bytes under FILE_LOCK, the same
 * lock AudioCacheSaver.write takes, so a read never sees a file that is half written. The JSON is
 * then parsed outside the lock into a fresh map, and onHandleIntent registers that map with
 * AudioCacheService.
 */
package com.mivorio.dev794332.app951380;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

/**
 * Reads a cache file from the app's storage into a new map, registers it with the cache service
 * and answers LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService
{
	static final String BROADCAST_PREFIX = "com.mivorio.dev794332.app951380.AudioCacheLoader.broadcast.";
	static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev794332.app951380.extra.MERGE_AND_DELETE";
	/** Held while a cache file is read or written. */
	static final Object FILE_LOCK = new Object();

	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		// Starts as LOADED and is replaced only in a catch block. FileNotFoundException has to be
		// caught before IOException because it is a subclass, or a missing file would be reported
		// as ERROR.
		String result = "LOADED";
		try {
			// putCacheMap runs only when read returns a map, so a failed load never registers a
			// partial or empty map.
			AudioCacheService.putCacheMap(filename, read(this, filename));
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			result = "ERROR";
		}
		// The action is the prefix plus the result, for example the prefix followed by
		// FILE_NOT_FOUND.
		final Intent broadcast = new Intent(BROADCAST_PREFIX + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		// Defaults to false when the request had no flag.
		broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	/**
	 * The map stored in a cache file; a missing file throws FileNotFoundException, a file that is
	 * no cache map IOException.
	 */
	static AudioCacheMap read(Context context, String filename) throws IOException
	{
		// A missing name is reported the same way as a missing file, so the caller gets
		// FILE_NOT_FOUND rather than ERROR.
		if (filename == null || filename.length() == 0) {
			throw new FileNotFoundException("No cache file named");
		}
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Only the file access is locked, and parsing happens after the lock is released.
		synchronized (FILE_LOCK) {
			final InputStream in = context.openFileInput(filename);
			try {
				final byte[] buffer = new byte[8192];
				// Stops once read returns -1 at end of stream. The bytes are buffered whole
				// because JSON needs the complete text.
				for (int n; (n = in.read(buffer)) > 0; ) {
					bytes.write(buffer, 0, n);
				}
			} finally {
				in.close();
			}
		}
		try {
			final JSONObject json = new JSONObject(bytes.toString("UTF-8"));
			// A loaded map starts with no listener. Whoever registers it has to attach one.
			final AudioCacheMap map = new AudioCacheMap(null);
			for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
				final String key = keys.next();
				final JSONObject entry = json.getJSONObject(key);
				final CacheItem item = new CacheItem();
				item.saved = entry.getBoolean("saved");
				// valueOf throws IllegalArgumentException for an unknown state name. Like a
				// missing field, which raises JSONException, this becomes an IOException below, so
				// the service reports ERROR.
				item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
				item.fileName = entry.getString("fileName");
				item.progress = entry.getInt("progress");
				map.put(key, item);
			}
			return map;
		} catch (JSONException | IllegalArgumentException e) {
			throw new IOException("Not a cache file: " + filename, e);
		}
	}
}
