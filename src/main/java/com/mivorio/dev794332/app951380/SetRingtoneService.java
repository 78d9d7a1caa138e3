/*
 * Each intent is handled on the IntentService worker thread. The track, an asset folder and a
 * sound type are read from the extras, and a media store row flagged for that type is inserted.
 * The audio is copied into the row's stream, and the row is then set as the system default for the
 * type. Any IOException or runtime error turns the answer into ERROR, and the answer goes out as a
 * local broadcast whose action is the class prefix plus the result.
 */
package com.mivorio.dev794332.app951380;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track into the media store on external storage as ringtone, notification or alarm
 * sound and makes it the default of that type. Answers RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService
{
	private static final String PREFIX = "com.mivorio.dev794332.app951380.SetRingtoneService.";

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Extras are keyed with the class prefix, and a missing type defaults to a ringtone.
		final AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		final String assetFolder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		final int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		String result = "RINGTONE_SET";
		try {
			// The display name is the text after the last slash, so "a/b/song.mp3" gives
			// "song.mp3"; a url without a slash is used whole.
			final String name = item.url.substring(item.url.lastIndexOf('/') + 1);
			// The type is guessed from the file extension; an unknown extension gives null, and
			// the row then falls back to audio/mpeg.
			final String mimeType = URLConnection.guessContentTypeFromName(name);
			final ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
			// RELATIVE_PATH exists only from Q on, where it puts the file in the shared folder for
			// its type.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder(type));
			}
			// The three flags mark the row with the one type that was requested.
			values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.Media.IS_MUSIC, false);
			final Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			// insert returns null when the provider adds no row, and that is answered with ERROR
			// like any other failure.
			if (uri == null) {
				throw new IOException("Not added to the media store");
			}
			// The row exists before any data is written; copy closes the stream whether or not the
			// copy succeeds.
			copy(item, assetFolder, getContentResolver().openOutputStream(uri));
			// Setting the default comes last, so it is skipped when the copy fails.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		} catch (IOException | RuntimeException e) {
			result = "ERROR";
		}
		final Intent broadcast = new Intent(PREFIX + result);
		// With this category on the intent, a receiver's filter must also list CATEGORY_DEFAULT to
		// match.
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	/**
	 * The shared folder of a sound type on external storage.
	 */
	private static String folder(int type)
	{
		// Any type other than alarm or notification goes to the ringtones folder.
		return type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
				: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
	}

	/**
	 * Copies the asset, or fetches the remote file, into the media store's file.
	 */
	private void copy(AudioItem item, String assetFolder, OutputStream out) throws IOException
	{
		final InputStream in = item.isAsset()
				? getAssets().open(assetFolder != null && assetFolder.length() > 0 ? assetFolder + "/" + item.url : item.url)
				: new URL(item.url).openStream();
		try {
			final byte[] buffer = new byte[8192];
			// A read of 0 ends the copy, just as the -1 at the end of the stream does.
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
		} finally {
			// Both streams are closed even when the copy fails, the output first.
			out.close();
			in.close();
		}
	}
}
