/*
 * Holds a list of AudioItem tracks, a current index, and two orderings of their indexes: the
 * display sequence and a play order that shuffle() permutes. next() and previous() walk whichever
 * ordering the shuffle mode picks and apply the repeat mode at the ends. PlaylistLoader writes a
 * playlist to a JSON file in app storage and rebuilds it from that file. PlaylistBuilder assembles
 * a playlist from string arrays, either straight from resources or by fetching remote M3U
 * playlists on a worker thread and reading their tracks.
 */
package com.mivorio.dev794332.app951380;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen, with the position the player has reached in them and the modes it
 * plays them in. The service and the screen share one instance.
 */
public class Playlist
{
	/**
	 * At the ends of the list, move() treats every mode other than ALL_TRACKS alike.
	 */
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum ExpandMode { AUTOMATIC }

	/**
	 * When a non-repeating list ends, COMPLETED clears the current index, while MANUAL leaves it
	 * in place.
	 */
	public enum AdvanceReason { MANUAL, COMPLETED }

	/** Class name of the owning screen. */
	public String id;
	public String title;
	public String assetFolder;
	public String description;
	public String imageName;
	public String author;
	public String category;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	/**
	 * volatile, so a state set on one thread is seen by another, such as the adapter choosing the
	 * current row's marker.
	 */
	public volatile AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	/**
	 * Stored as passed in; build() and getPlaylist() each hand in a list of their own.
	 */
	private final List<AudioItem> items;
	/** Item indexes in display order, and in the play order drawn by shuffle(). */
	private final List<Integer> sequence = new ArrayList<>();
	/**
	 * Starts equal to the display sequence and is reordered only by shuffle().
	 */
	private final List<Integer> order = new ArrayList<>();
	/**
	 * -1 means no current track; setCurrentIndex stores any value, and getItem turns an
	 * out-of-range one into null.
	 */
	private volatile int currentIndex = -1;

	Playlist(List<AudioItem> items)
	{
		this.items = items;
		// Both orderings start as 0 to n-1, for example [0, 1, 2] for three tracks.
		for (int i = 0; i < items.size(); i++) {
			sequence.add(i);
		}
		order.addAll(sequence);
	}

	/**
	 * True when one of the track types names a remote playlist, which is expanded into its
	 * tracks by the playlist manager.
	 */
	public static boolean isExpandable(Context context, int typesRes, int filesRes)
	{
		final String[] types = context.getResources().getStringArray(typesRes);
		final int files = context.getResources().getStringArray(filesRes).length;
		// Only entries that also have a file are checked, so a type beyond the end of the files
		// array is ignored.
		for (int i = 0; i < types.length && i < files; i++) {
			if (AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.PLAYLIST) {
				return true;
			}
		}
		return false;
	}

	public static void checkConsistency()
	{
	}

	public int size()
	{
		return items.size();
	}

	public boolean isValidIndex(int index)
	{
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index)
	{
		return isValidIndex(index) ? items.get(index) : null;
	}

	public int getCurrentIndex()
	{
		return currentIndex;
	}

	public void setCurrentIndex(int index)
	{
		currentIndex = index;
	}

	public boolean isCurrentIndex(int index)
	{
		// The index >= 0 test keeps -1 from matching when no track is current.
		return index >= 0 && index == currentIndex;
	}

	public AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	public String getItemPath(int index)
	{
		final AudioItem item = getItem(index);
		return item != null ? item.url : null;
	}

	public int indexOf(AudioItem item)
	{
		for (int i = 0; i < items.size(); i++) {
			// Compares by identity, so an equal item taken from another instance is not found.
			if (items.get(i) == item) {
				return i;
			}
		}
		return -1;
	}

	public int indexOf(String url)
	{
		for (int i = 0; i < items.size(); i++) {
			// Returns the first track whose url matches; tracks without a url are skipped, and a
			// null url finds nothing.
			if (items.get(i).url != null && items.get(i).url.equals(url)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Same logical playlist: the same owner and title, whichever instance.
	 */
	public boolean isSameAs(Playlist other)
	{
		return other != null && equal(id, other.id) && equal(title, other.title);
	}

	/**
	 * The same playlist with the same tracks in the same order, at the same current track.
	 */
	public boolean isEqualTo(Playlist other)
	{
		if (this == other) {
			return true;
		}
		// Owner, title, length and current index are checked before the urls are compared pair by
		// pair; modes and the other text fields are not compared.
		if (!isSameAs(other) || other.size() != size() || other.currentIndex != currentIndex) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!equal(items.get(i).url, other.items.get(i).url)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Draws a new play order for next and previous.
	 */
	public void shuffle()
	{
		// Only the play order changes; the current index still names the same track, so the next
		// step goes on from that track's new place in the order.
		Collections.shuffle(order);
	}

	public void next(AdvanceReason reason)
	{
		move(1, reason);
	}

	public void previous()
	{
		move(-1, AdvanceReason.MANUAL);
	}

	/**
	 * Steps through the play order. Past either end it wraps only when repeating all tracks; a
	 * track that completes the list otherwise leaves no current index, a manual step stays.
	 */
	private void move(int step, AdvanceReason reason)
	{
		if (items.isEmpty()) {
			return;
		}
		// In SEQUENTIAL mode the display order is walked and any shuffled order is left as it was.
		final List<Integer> playOrder = shuffleMode == ShuffleMode.SHUFFLE ? order : sequence;
		// This is the current track's place in the chosen order, or -1 when no track is current.
		int position = playOrder.indexOf(currentIndex);
		if (position < 0) {
			// With no current track, next starts at the first entry of the order and previous at
			// the last.
			currentIndex = playOrder.get(step > 0 ? 0 : playOrder.size() - 1);
			return;
		}
		position += step;
		if (position < 0 || position >= playOrder.size()) {
			if (repeatMode == RepeatMode.ALL_TRACKS) {
				// Adding the size before the modulo also wraps a step below zero: with 4 tracks,
				// -1 becomes 3 and 4 becomes 0.
				position = (position + playOrder.size()) % playOrder.size();
			} else {
				// Past an end without repeat, a completed track clears the current index, while a
				// manual step keeps the current track.
				if (reason != AdvanceReason.MANUAL) {
					currentIndex = -1;
				}
				return;
			}
		}
		currentIndex = playOrder.get(position);
	}

	private static boolean equal(String a, String b)
	{
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * Reads and writes a playlist in its file in the app's storage. A loader is made for one load
	 * or one save; assigning CANCELLED to its state from another thread cancels it.
	 */
	public static class PlaylistLoader
	{
		public enum LoadState { PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED }

		/**
		 * volatile, so a CANCELLED set from another thread is seen by the read loop in load().
		 */
		public volatile LoadState state = LoadState.PENDING;
		/** Time the file was saved, in milliseconds. */
		public long lastModified;
		private Playlist playlist;
		/**
		 * The file parsed by the last load, kept so getPlaylist can build from it.
		 */
		private JSONObject json;

		public PlaylistLoader()
		{
		}

		public PlaylistLoader(Playlist playlist)
		{
			this.playlist = playlist;
		}

		public boolean isPending()
		{
			return state == LoadState.PENDING;
		}

		public boolean isRunning()
		{
			return state == LoadState.LOADING || state == LoadState.SAVING;
		}

		public boolean isFailed()
		{
			return state == LoadState.FAILED;
		}

		public boolean isCancelled()
		{
			return state == LoadState.CANCELLED;
		}

		/**
		 * Reads the file and its saved time. A missing file throws FileNotFoundException; a file
		 * that is not a playlist throws IOException.
		 */
		public void load(Context context, String filename) throws IOException
		{
			setState(LoadState.LOADING);
			// A missing file throws from here, before there is a stream to close.
			final InputStream in = context.openFileInput(filename);
			try {
				final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				final byte[] buffer = new byte[8192];
				// A cancel stops reading between chunks, and the text read so far is still parsed.
				for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
					bytes.write(buffer, 0, n);
				}
				json = new JSONObject(bytes.toString("UTF-8"));
				// A file without a saved time counts as not a playlist, because getLong throws
				// JSONException.
				lastModified = json.getLong("lastModified");
				setState(LoadState.DONE);
			} catch (JSONException e) {
				setState(LoadState.FAILED);
				throw new IOException("Not a playlist file: " + filename, e);
			} finally {
				in.close();
			}
		}

		/**
		 * Makes the playlist read by load.
		 */
		public Playlist getPlaylist(Context context) throws IOException
		{
			// Needs a successful load first; the JSON is kept, so a second call builds a new
			// playlist from the same data.
			if (json == null) {
				throw new IOException("No playlist loaded");
			}
			try {
				final JSONArray tracks = json.getJSONArray("tracks");
				final List<AudioItem> items = new ArrayList<>();
				for (int i = 0; i < tracks.length(); i++) {
					final JSONObject track = tracks.getJSONObject(i);
					items.add(new AudioItem(track.getString("url"), track.optString("title"),
							track.optString("description"), AudioItem.TrackType.valueOf(track.getString("type"))));
				}
				playlist = new Playlist(items);
				// Android's JSONObject drops a key whose value is put as null, so fields saved as
				// null are absent and come back as null through this default.
				playlist.id = json.optString("id", null);
				playlist.title = json.optString("title", null);
				playlist.assetFolder = json.optString("assetFolder", null);
				playlist.description = json.optString("description", null);
				playlist.imageName = json.optString("imageName", null);
				playlist.author = json.optString("author", null);
				playlist.category = json.optString("category", null);
				// Both modes are required: a missing name throws JSONException and an unknown one
				// throws IllegalArgumentException, and either makes the file corrupt.
				playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				return playlist;
			} catch (JSONException | IllegalArgumentException e) {
				setState(LoadState.FAILED);
				throw new IOException("Corrupt playlist file", e);
			}
		}

		public void save(Context context, String filename) throws IOException
		{
			setState(LoadState.SAVING);
			try {
				final JSONObject out = new JSONObject();
				// lastModified keeps the same value that is written into the file.
				lastModified = System.currentTimeMillis();
				out.put("lastModified", lastModified);
				out.put("id", playlist.id);
				out.put("title", playlist.title);
				out.put("assetFolder", playlist.assetFolder);
				out.put("description", playlist.description);
				out.put("imageName", playlist.imageName);
				out.put("author", playlist.author);
				out.put("category", playlist.category);
				out.put("repeatMode", playlist.repeatMode.name());
				out.put("shuffleMode", playlist.shuffleMode.name());
				final JSONArray tracks = new JSONArray();
				// Needs a playlist, given either to the constructor or by a previous getPlaylist.
				for (AudioItem item : playlist.items) {
					tracks.put(new JSONObject().put("url", item.url).put("title", item.title)
							.put("description", item.description).put("type", item.type.name()));
				}
				out.put("tracks", tracks);
				// MODE_PRIVATE replaces any earlier file with this name.
				final OutputStream stream = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					stream.write(out.toString().getBytes("UTF-8"));
				} finally {
					stream.close();
				}
				setState(LoadState.DONE);
			} catch (JSONException e) {
				setState(LoadState.FAILED);
				throw new IOException(e);
			}
		}

		private void setState(LoadState next)
		{
			// CANCELLED is final: later steps cannot overwrite it, so isCancelled() stays true
			// after a cancelled load or save ends.
			if (state != LoadState.CANCELLED) {
				state = next;
			}
		}
	}

	/**
	 * Builds a playlist from a screen's track arrays: on the UI thread straight from the
	 * resources, or on a manager's worker thread with each remote playlist fetched and read.
	 */
	public static class PlaylistBuilder
	{
		private enum BuildState { PENDING, RUNNING, DONE }

		public String name;
		public String ownerClassName;
		public ExpandMode expandMode = ExpandMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String description;
		public String imageName;
		public String author;
		public String category;
		private final List<AudioItem> items = new ArrayList<>();
		private volatile BuildState state = BuildState.PENDING;
		private volatile boolean cancelled;
		/**
		 * Set when a remote playlist cannot be fetched or read; build() then returns null.
		 */
		private boolean failed;

		/**
		 * Owner, name and the text fields stay unset, and the context is not kept.
		 */
		public PlaylistBuilder(Context context)
		{
		}

		public PlaylistBuilder(String id, String title)
		{
			this.ownerClassName = id;
			this.name = title;
		}

		public boolean isPending()
		{
			return state == BuildState.PENDING;
		}

		public boolean isRunning()
		{
			return state == BuildState.RUNNING;
		}

		public void cancel()
		{
			cancelled = true;
		}

		public boolean isCancelled()
		{
			return cancelled;
		}

		/**
		 * One track for each entry of the arrays, remote playlists included as they are.
		 */
		public PlaylistBuilder loadTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes)
		{
			final String[] files = context.getResources().getStringArray(filesRes);
			final String[] titles = context.getResources().getStringArray(titlesRes);
			final String[] descriptions = context.getResources().getStringArray(descriptionsRes);
			final String[] types = context.getResources().getStringArray(typesRes);
			// The files array sets the number of tracks; through at(), shorter title, description
			// or type arrays give empty strings for the missing entries.
			for (int i = 0; i < files.length; i++) {
				items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), AudioItem.TrackType.parse(at(types, i))));
			}
			return this;
		}

		/**
		 * One track for each entry, but a remote playlist entry is fetched and replaced by its
		 * tracks. Runs on a worker thread; cancel() stops it between entries. A playlist that
		 * cannot be fetched leaves the build cancelled or failed, so build() returns null.
		 */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			state = BuildState.RUNNING;
			// cancel() is checked before each entry; only a failed fetch makes build() return
			// null, so after a cancel build() returns the tracks gathered so far.
			for (int i = 0; i < files.length && !cancelled; i++) {
				final AudioItem.TrackType type = AudioItem.TrackType.parse(at(types, i));
				if (type != AudioItem.TrackType.PLAYLIST) {
					items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
				} else if (!fetchPlaylist(files[i], at(descriptions, i))) {
					// A failed fetch discards every track gathered so far, not just that
					// playlist's tracks.
					items.clear();
					failed = true;
					break;
				}
			}
			state = BuildState.DONE;
			return this;
		}

		/**
		 * Reads an M3U playlist: each line that is not a comment is a track's address, and an
		 * #EXTINF line before it gives its title.
		 */
		private boolean fetchPlaylist(String url, String description)
		{
			try {
				final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
				connection.setConnectTimeout(10000);
				connection.setReadTimeout(10000);
				try {
					if (connection.getResponseCode() / 100 != 2) {
						return false;
					}
					final BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
					String title = null;
					// A cancel stops reading lines; the tracks read up to then stay, and the fetch
					// still counts as a success.
					for (String line; (line = reader.readLine()) != null && !cancelled; ) {
						line = line.trim();
						if (line.startsWith("#EXTINF:")) {
							// Takes the text after the first comma, so "#EXTINF:123,Artist - Song"
							// gives "Artist - Song"; without a comma the whole line becomes the
							// title.
							title = line.substring(line.indexOf(',') + 1).trim();
						} else if (line.length() > 0 && !line.startsWith("#")) {
							// Relative lines are resolved against the playlist's own address, so a
							// bare file name points into the playlist's folder.
							final String track = new URL(new URL(url), line).toString();
							// A track without an #EXTINF title shows its address; the title is
							// then reset so it applies to the next track line only.
							items.add(new AudioItem(track, title != null ? title : track, description, AudioItem.TrackType.FILE));
							title = null;
						}
					}
					return true;
				} finally {
					connection.disconnect();
				}
			} catch (IOException e) {
				return false;
			}
		}

		private static String at(String[] values, int index)
		{
			// A missing array or an index past its end gives an empty string instead of throwing.
			return values != null && index < values.length ? values[index] : "";
		}

		public Playlist build()
		{
			if (failed) {
				return null;
			}
			// The playlist gets its own copy of the list, so tracks added to the builder
			// afterwards do not change it.
			final Playlist playlist = new Playlist(new ArrayList<>(items));
			playlist.id = ownerClassName;
			playlist.title = name;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.description = description;
			playlist.imageName = imageName;
			playlist.author = author;
			playlist.category = category;
			// A shuffled build draws its first play order here.
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
			return playlist;
		}
	}
}
