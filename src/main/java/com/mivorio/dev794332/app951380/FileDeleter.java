/*
 * Deletes the file at the first given path on a background thread, then reports on the UI thread
 * whether that path no longer exists.
 */
package com.mivorio.dev794332.app951380;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and tells whether it is gone.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean>
{
	public interface DeleteCallback
	{
		void onDeleted(boolean deleted);
	}

	private final DeleteCallback callback;

	public FileDeleter(DeleteCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		final File file = new File(paths[0]);
		// A file that was already absent counts as deleted: delete() fails but exists() is false,
		// so the callback still gets true.
		return file.delete() || !file.exists();
	}

	@Override
	protected void onPostExecute(Boolean deleted)
	{
		if (callback != null) {
			callback.onDeleted(deleted);
		}
	}
}
