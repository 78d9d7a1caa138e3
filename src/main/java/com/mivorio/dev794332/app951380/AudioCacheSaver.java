/*
 * Persists the cache map that AudioCacheService has registered for a file name, then broadcasts
 * SAVED or ERROR along with that name. The work runs as a foreground service, and its notification
 * is removed when the work ends. write() is shared with AudioCacheUpdater: it serializes a
 * snapshot into JSON and then replaces the file under AudioCacheLoader.FILE_LOCK, so readers never
 * see a partial file.
 */
package com.mivorio.dev794332.app951380;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * Writes the registered map of a cache file to the app's storage and answers SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService
{
	static final String BROADCAST_PREFIX = "com.mivorio.dev794332.app951380.AudioCacheSaver.broadcast.";
	private static final int NOTIFICATION_ID = 2;

	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Foreground starts before any work is done and stops only after the broadcast.
		startForeground(NOTIFICATION_ID, notification(this));
		final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		final AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		String result = "SAVED";
		try {
			// A file name with no registered map is reported as ERROR, like a failed write.
			if (map == null) {
				throw new IOException("No cache map for " + filename);
			}
			write(this, filename, map);
		} catch (IOException e) {
			result = "ERROR";
		}
		final Intent broadcast = new Intent(BROADCAST_PREFIX + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
		stopForeground(true);
	}

	static Notification notification(Context context)
	{
		// Uses the cache service's notification channel, the stock download icon and the app name.
		// AudioCacheUpdater shares this notification too.
		return new NotificationCompat.Builder(context, AudioCacheService.NOTIFICATION_CHANNEL_ID)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setContentTitle(context.getString(R.string.app_name))
				.build();
	}

	static void write(Context context, String filename, AudioCacheMap map) throws IOException
	{
		try {
			final JSONObject json = new JSONObject();
			// Works on copies, so the live map can keep changing while the JSON is built outside
			// the lock.
			for (Map.Entry<String, CacheItem> entry : map.snapshot().entrySet()) {
				final CacheItem item = entry.getValue();
				// The keys and the state's enum name match what AudioCacheLoader.read expects, so
				// a saved file can be read back.
				json.put(entry.getKey(), new JSONObject().put("saved", item.saved).put("state", item.state.name())
						.put("fileName", item.fileName).put("progress", item.progress));
			}
			synchronized (AudioCacheLoader.FILE_LOCK) {
				// MODE_PRIVATE replaces the whole file, so the file always holds exactly this
				// snapshot.
				final OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					out.write(json.toString().getBytes("UTF-8"));
				} finally {
					out.close();
				}
			}
		} catch (JSONException e) {
			// Wrapped so that callers handle a single exception type and report ERROR.
			throw new IOException(e);
		}
	}
}
