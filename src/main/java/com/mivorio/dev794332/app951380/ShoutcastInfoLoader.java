/*
 * Runs in the background and keeps only the protocol, host and port of the stream address, then
 * asks that server for /7.html. A capped amount of the page is read, and the comma list inside its
 * body is parsed. The result, or null, reaches onPostExecute; on null it reports the stored url
 * and error code and then an empty result, so the listener always gets onResult.
 */
package com.mivorio.dev794332.app951380;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks the SHOUTcast v1 server of a live stream for its status page /7.html. A failure is told
 * with the queried address and a code, and then an empty result follows: -1 the answer is no
 * valid status page, -2 the server could not be reached, -3 the address is no SHOUTcast v1 server.
 */
public class ShoutcastInfoLoader extends LoadTask
{
	public interface ResultListener
	{
		void onResult(ResultItem resultItem);

		void onError(String url, int code);
	}

	static final int ERROR_INVALID = -1;
	static final int ERROR_UNREACHABLE = -2;
	static final int ERROR_NOT_SHOUTCAST = -3;

	private final ResultListener listener;
	private String url;
	private int error;

	public ShoutcastInfoLoader(ResultListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected Object doInBackground(Object... params)
	{
		// The url is kept in a field so onPostExecute can name it in an error.
		url = (String) params[0];
		HttpURLConnection connection = null;
		try {
			final URL stream = new URL(url);
			// A port of -1, meaning none in the address, makes the URL use the protocol's default
			// port.
			connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
			connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible)");
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			// getContentType() already sends the request, so the getResponseCode() that follows
			// reads the same answer.
			final String type = connection.getContentType();
			// A server that answers the page with audio is treated as a plain stream, not as a
			// status page.
			if (connection.getResponseCode() != 200 || (type != null && type.startsWith("audio/"))) {
				error = ERROR_NOT_SHOUTCAST;
				return null;
			}
			final InputStream in = connection.getInputStream();
			final ByteArrayOutputStream body = new ByteArrayOutputStream();
			final byte[] buffer = new byte[4096];
			// The size is checked before each read, so the body can go up to 4095 bytes past 65536
			// before reading stops.
			for (int n; body.size() < 65536 && (n = in.read(buffer)) > 0; ) {
				body.write(buffer, 0, n);
			}
			in.close();
			final ResultItem result = parse(body.toString("UTF-8"));
			if (result == null) {
				error = ERROR_INVALID;
			}
			return result;
		} catch (IllegalArgumentException e) {
			error = ERROR_NOT_SHOUTCAST;
		} catch (IOException e) {
			// A malformed address counts as no server at all, while other I/O errors, timeouts
			// included, count as unreachable.
			error = e instanceof java.net.MalformedURLException ? ERROR_NOT_SHOUTCAST : ERROR_UNREACHABLE;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return null;
	}

	/**
	 * Reads "current,status,peak,max,unique,bitrate,song title" from the page's body; the song
	 * title may hold commas. Null when the page has not all seven fields or a number is not one.
	 */
	static ResultItem parse(String page)
	{
		// The tags are matched exactly in lower case, so an upper-case <BODY> is not found.
		final int start = page.indexOf("<body>");
		final int end = page.indexOf("</body>");
		if (start < 0 || end < start) {
			return null;
		}
		// Adding 6 skips the six characters of <body>; the limit of 7 keeps every comma after the
		// sixth in the title, so "3,1,5,100,2,128,A, B" gives the title "A, B".
		final String[] fields = page.substring(start + 6, end).split(",", 7);
		if (fields.length < 7) {
			return null;
		}
		try {
			final ResultItem result = new ResultItem();
			result.currentListeners = Integer.parseInt(fields[0].trim());
			// The second field is the status, while the first is the current listener count.
			result.status = Integer.parseInt(fields[1].trim());
			result.peakListeners = Integer.parseInt(fields[2].trim());
			result.maxListeners = Integer.parseInt(fields[3].trim());
			result.uniqueListeners = Integer.parseInt(fields[4].trim());
			result.bitrate = Integer.parseInt(fields[5].trim());
			// The title is kept untrimmed, unlike the numbers.
			result.songTitle = fields[6];
			return result;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	@Override
	protected void onPostExecute(Object result)
	{
		if (result == null) {
			// onError comes first, then onResult with the shared empty item, so a listener that
			// only handles onResult still gets a result.
			listener.onError(url, error);
			listener.onResult(ResultItem.empty());
		} else {
			listener.onResult((ResultItem) result);
		}
	}
}
