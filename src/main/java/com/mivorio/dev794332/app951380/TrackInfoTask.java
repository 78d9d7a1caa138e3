/*
 * Extracts artist, album and year with MediaMetadataRetriever in the background, then hands a
 * TrackInfo, or null on failure, to the callback given at construction. doInBackground picks the
 * data source from the type of params[0]. It always releases the retriever and closes a passed
 * AssetFileDescriptor. onPostExecute forwards the result unchanged.
 */
package com.mivorio.dev794332.app951380;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads artist, album and year of an asset, given as its file descriptor, or of a remote file,
 * given as its address.
 */
public class TrackInfoTask extends LoadTask
{
	private final TrackInfoCallback callback;

	public TrackInfoTask(TrackInfoCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Object doInBackground(Object... params)
	{
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			if (params[0] instanceof AssetFileDescriptor) {
				final AssetFileDescriptor fd = (AssetFileDescriptor) params[0];
				retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			} else {
				// Anything other than an AssetFileDescriptor is cast to String here, and a failed
				// cast is a RuntimeException that yields null.
				retriever.setDataSource((String) params[0], new HashMap<String, String>());
			}
			final TrackInfo info = new TrackInfo();
			info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
			return info;
		} catch (RuntimeException e) {
			// Failing to open the source or read its tags ends here, so the callback receives null
			// rather than an exception.
			return null;
		} finally {
			try {
				retriever.release();
				if (params[0] instanceof AssetFileDescriptor) {
					((AssetFileDescriptor) params[0]).close();
				}
			} catch (IOException | RuntimeException e) {
				// nothing more to release
			}
		}
	}

	@Override
	protected void onPostExecute(Object result)
	{
		callback.onTrackInfo((TrackInfo) result);
	}
}
