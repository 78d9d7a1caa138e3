/*
 * Downloads a URL into a local file by first streaming the body into a sibling .part file and
 * renaming it to the target once all bytes are in. Before any body is read, the status code and
 * content type are checked. The callback sets the progress step, learns the announced length, and
 * can cancel at each report by returning true. A final report covers bytes left over after the
 * last full step.
 */
package com.mivorio.dev794332.app951380;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a file over HTTP into a local file, reporting progress and stopping when asked. Only a
 * complete file is left at the target.
 */
final class FileFetcher
{
	interface ProgressCallback
	{
		int getBufferSize();

		/**
		 * @return true to cancel the fetch
		 */
		boolean onProgress(long downloadedBytes);

		void setTotalBytes(long totalBytes);
	}

	private FileFetcher()
	{
	}

	/**
	 * Throws IOException for an answer that is not 2xx, of an unacceptable type, or broken off; a
	 * cancel returns normally. Either way no partial file stays behind.
	 */
	static void fetch(String fromUri, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes,
			ProgressCallback callback) throws IOException
	{
		final HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(30000);
		if (acceptHeader != null) {
			connection.setRequestProperty("Accept", acceptHeader);
		}
		// The outer finally always deletes this file: after a successful rename nothing is left
		// under this name, and after a failure or cancel the partial data goes.
		final File partFile = new File(toFile.getPath() + ".part");
		try {
			final int code = connection.getResponseCode();
			// Integer division keeps only the status class, so 200 and 206 both give 2, while 404
			// gives 4 and throws.
			if (code / 100 != 2) {
				throw new IOException("HTTP " + code + " for " + fromUri);
			}
			final String type = connection.getContentType();
			if (type != null && unacceptableMimeTypes != null) {
				// Parameters are cut off before comparing, so "text/html; charset=UTF-8" is
				// matched as "text/html".
				final String mimeType = type.split(";")[0].trim();
				for (String unacceptable : unacceptableMimeTypes) {
					if (unacceptable.equalsIgnoreCase(mimeType)) {
						throw new IOException("Unacceptable type " + mimeType + " for " + fromUri);
					}
				}
			}
			// getContentLength() gives -1 when the server sends no length, and that -1 is passed
			// on as is.
			callback.setTotalBytes(connection.getContentLength());
			final File folder = toFile.getParentFile();
			if (folder != null) {
				folder.mkdirs();
			}
			boolean cancelled = false;
			final InputStream in = connection.getInputStream();
			final OutputStream out = new FileOutputStream(partFile);
			try {
				final byte[] buffer = new byte[8192];
				long total = 0;
				long reported = 0;
				// A read of 0 or -1 ends the loop, and a cancel is checked before each further
				// read.
				for (int n; !cancelled && (n = in.read(buffer)) > 0; ) {
					out.write(buffer, 0, n);
					total += n;
					// A report is made once at least one step of bytes has arrived since the last
					// report; with a 65536 step and full 8192-byte reads, every eighth read
					// reports.
					if (total - reported >= callback.getBufferSize()) {
						reported = total;
						cancelled = callback.onProgress(total);
					}
				}
				// Reports the tail that never reached a full step; for example, 70000 bytes with a
				// 65536 step gives reports at 65536 and 70000.
				if (!cancelled && total > reported) {
					cancelled = callback.onProgress(total);
				}
			} finally {
				out.close();
				in.close();
			}
			// renameTo signals failure by returning false rather than throwing, so its result is
			// checked; a cancel skips the rename and leaves nothing at the target.
			if (!cancelled && !partFile.renameTo(toFile)) {
				throw new IOException("Unable to write " + toFile);
			}
		} finally {
			partFile.delete();
			connection.disconnect();
		}
	}
}
