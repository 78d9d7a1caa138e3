/*
 * Marks one key as downloaded in a named cache file and writes the file back, then broadcasts
 * SAVED or ERROR. The broadcast carries all of the request's extras, so the receiver gets the file
 * name, key and path back. When the cache service has registered a map for that file, the update
 * goes into that live map. Otherwise the file is read, or a new map is started if the file is
 * missing.
 */
package com.mivorio.dev794332.app951380;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the active one, and answers SAVED or
 * ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService
{
	static final String BROADCAST_PREFIX = "com.mivorio.dev794332.app951380.AudioCacheUpdater.broadcast.";
	private static final int NOTIFICATION_ID = 3;

	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		startForeground(NOTIFICATION_ID, AudioCacheSaver.notification(this));
		final String filename = intent.getStringExtra("com.mivorio.dev794332.app951380.extra.AUDIO_CACHE_FILENAME");
		final String key = intent.getStringExtra("com.mivorio.dev794332.app951380.extra.KEY");
		String result = "SAVED";
		try {
			// Using the registered map keeps the live copy and the file in step, and setState then
			// also notifies that map's status listener.
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			if (map == null) {
				try {
					map = AudioCacheLoader.read(this, filename);
				} catch (FileNotFoundException e) {
					// A missing file is not an error here, because the write below creates it.
					map = new AudioCacheMap(null);
				}
			}
			// setPath creates the entry when the key is new. The later setState fires only if the
			// state was not already DOWNLOADED.
			map.setPath(key, intent.getStringExtra("com.mivorio.dev794332.app951380.extra.PATH"));
			map.setSaved(key, true);
			map.setState(key, CacheItem.CacheState.DOWNLOADED);
			// Writes the whole map, not just this entry.
			AudioCacheSaver.write(this, filename, map);
		} catch (IOException e) {
			result = "ERROR";
		}
		final Intent broadcast = new Intent(BROADCAST_PREFIX + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Copies every request extra, not just the result.
		broadcast.putExtras(intent.getExtras());
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
		stopForeground(true);
	}
}
