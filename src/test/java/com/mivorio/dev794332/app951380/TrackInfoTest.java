/*
 * Tests the track info dialog opened from a row's context menu. It covers tags read through the
 * shadowed MediaMetadataRetriever, a live stream's title and station status, remembering an
 * unusable status page, cancelling, rotation, status page parsing and lookup error codes. Each
 * test starts the station server and keys asset sources by offset, so tags registered with tag are
 * found for the asset the screen reads. Tests that need other server behaviour stop the station
 * and bind their own HttpServer to the same address.
 */
package com.mivorio.dev794332.app951380;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import station.StationServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
	private StationServer station;

	@Before
	public void startStation() throws Exception
	{
		station = StationServer.fromSettings();
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
	}

	@After
	public void stopStation()
	{
		// Tests that replace the server with their own HttpServer leave this null.
		if (station != null) {
			station.stop();
		}
	}

	static void tag(DataSource source, String artist, String album, String year)
	{
		// Metadata is keyed by data source, so the source must equal the one the app reads.
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
	}

	static DataSource asset(String path) throws Exception
	{
		try (AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd(path)) {
			// Built from the asset's descriptor, offset and length, which the transform turns into
			// an offset-based key.
			return DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
		}
	}

	/** Asks for the track info of a row, as its context menu entry does, and waits for the lookup. */
	static Dialog trackInfo(Activity screen, int position) throws Exception
	{
		PlayerTest.contextItem(screen, 6, position);
		// Ten fixed idle rounds give the lookup time to finish; whatever dialog was shown last is
		// returned.
		for (int i = 0; i < 10; i++) {
			Start.idle();
		}
		return ShadowDialog.getLatestDialog();
	}

	static String shown(Dialog dialog, int id)
	{
		final View view = dialog.findViewById(id);
		// Null stands for a hidden section; a visible one is read as text.
		return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
	}

	@Test
	public void assetTrackShowsItsTagsAndEmptySectionsStayHidden() throws Exception
	{
		tag(asset("audio/tone_low.wav"), "The Tones", "Calm", null);
		final Dialog info = trackInfo(Start.launch("Audio510409"), 0);
		assertEquals("Low tone", shown(info, R.id.title_text));
		assertEquals("The Tones", shown(info, R.id.artist_text));
		assertEquals("Calm", shown(info, R.id.album_text));
		// A null year tag leaves the year section hidden, and an asset has no station section.
		assertNull(shown(info, R.id.year_text));
		assertNull(shown(info, R.id.shoutcast_text));
		assertEquals("A calm low tone, stored with the app", shown(info, R.id.description_text));
	}

	@Test
	public void remoteFileShowsItsTags() throws Exception
	{
		tag(DataSource.toDataSource("http://127.0.0.1:8765/files/chime.wav"), "Bells", "Rings", "2024");
		final Dialog info = trackInfo(Start.launch("Audio510420"), 2);
		assertEquals("Chime", shown(info, R.id.title_text));
		assertEquals("Bells", shown(info, R.id.artist_text));
		assertEquals("2024", shown(info, R.id.year_text));
	}

	@Test
	public void liveStreamShowsSongTitleAndStationStatus() throws Exception
	{
		final Dialog info = trackInfo(Start.launch("Audio510439"), 3);
		// line.separator keeps the expected text right on any platform: the row title, a blank
		// line, then the song title from the status page.
		final String nl = System.getProperty("line.separator");
		assertEquals("Station live" + nl + nl + "chime.wav", shown(info, R.id.title_text));
		// The status lines come from the station's status page: online, listener counts, peak,
		// maximum and bitrate.
		assertEquals("Stream is online" + nl + "0 listeners (0 unique)" + nl + "Peak: 0 listeners" + nl + "Max: 100 listeners"
				+ nl + "Bitrate: 64 kbps", shown(info, R.id.shoutcast_text));
	}

	@Test
	public void invalidStatusPageIsRememberedAndNotAskedAgain() throws Exception
	{
		final Activity screen = Start.launch("Audio510484");
		station.stop();
		station = null;
		final AtomicInteger asked = new AtomicInteger();
		// The replacement answers /7.html with a page lacking status data and counts each request.
		final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
		server.createContext("/7.html", exchange -> {
			asked.incrementAndGet();
			final byte[] page = "<html><body>no status here</body></html>".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, page.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(page);
			}
		});
		server.start();
		try {
			Dialog info = trackInfo(screen, 3);
			assertEquals("Station live", shown(info, R.id.title_text));
			assertNull(shown(info, R.id.shoutcast_text));
			info.dismiss();
			info = trackInfo(screen, 3);
			assertEquals("Station live", shown(info, R.id.title_text));
			// The second lookup after dismissing must not ask again: asked stays 1, and only the
			// title is shown.
			assertEquals(1, asked.get());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void unreadableAssetShowsTitleAndDescriptionAndNoItemGivesAToast() throws Exception
	{
		final Activity screen = Start.launch("Audio510409");
		final AudioItem row = (AudioItem) ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler))
				.getAdapter()).getItem(1);
		// The row is pointed at an asset path with no tags to read; title and description must
		// still show and the artist section stay hidden.
		row.url = "audio/missing.wav";
		final Dialog info = trackInfo(screen, 1);
		assertEquals("High tone", shown(info, R.id.title_text));
		assertNull(shown(info, R.id.artist_text));
		assertEquals("A bright high tone, stored with the app", shown(info, R.id.description_text));
		// Opening dialog id 3 directly, with no looked-up track behind it, must produce the
		// unable_to_get_track_info toast.
		screen.showDialog(3);
		Start.idle();
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cancellingTheProgressStopsTheLookup() throws Exception
	{
		final Activity screen = Start.launch("Audio510420");
		PlayerTest.contextItem(screen, 6, 3);
		// The progress dialog is cancelled right away; had a result dialog been shown later, it
		// would be the latest and showing.
		ShadowDialog.getLatestDialog().cancel();
		for (int i = 0; i < 10; i++) {
			Start.idle();
		}
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void infoDialogAndItsScrollSurviveARotation() throws Exception
	{
		// The first row's description is then made 200 copies of a line, taller than the scroll
		// view, so a scroll to 7 can take effect.
		final Activity screen = Start.launch("Audio510409");
		((AudioItem) ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(0))
				.description = new String(new char[200]).replace("\0", "A long description\n");
		trackInfo(screen, 0);
		((ScrollView) ShadowDialog.getLatestDialog().findViewById(R.id.scrollview)).scrollTo(0, 7);
		assertEquals(7, ShadowDialog.getLatestDialog().findViewById(R.id.scrollview).getScrollY());
		// recreate runs a full configuration change; the dialog must come back showing and the new
		// screen must hold the scroll offset 7.
		Start.controller.recreate();
		Start.idle();
		final Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals("Low tone", shown(info, R.id.title_text));
		assertEquals(7, ((Audio510409) Start.controller.get()).trackInfoScrollY);
	}

	@Test
	public void statusPageParsing()
	{
		// The body is split on commas: six numbers in the order current, status, peak, max, unique
		// and bitrate, then everything left, commas included, as the song title.
		final ResultItem result = ShoutcastInfoLoader.parse("<html><body>12,1,45,100,10,128,Artist, with a comma - Song</body></html>");
		assertEquals(12, result.currentListeners);
		assertEquals(1, result.status);
		assertEquals(45, result.peakListeners);
		assertEquals(100, result.maxListeners);
		assertEquals(10, result.uniqueListeners);
		assertEquals(128, result.bitrate);
		assertEquals("Artist, with a comma - Song", result.getSongTitle());
		// Too few fields, a non-numeric number field or no body each give null.
		assertNull(ShoutcastInfoLoader.parse("<html><body>12,1,45</body></html>"));
		assertNull(ShoutcastInfoLoader.parse("<html><body>a,1,45,100,10,128,x</body></html>"));
		assertNull(ShoutcastInfoLoader.parse("no page"));
	}

	@Test
	public void lookupErrorCodes() throws Exception
	{
		// A one-element array, so the anonymous listener can record the last error code.
		final int[] code = new int[1];
		final ShoutcastInfoLoader.ResultListener listener = new ShoutcastInfoLoader.ResultListener()
		{
			@Override
			public void onResult(ResultItem resultItem)
			{
			}

			@Override
			public void onError(String url, int error)
			{
				code[0] = error;
			}
		};
		station.stop();
		station = null;
		final HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
		failing.createContext("/7.html", exchange -> {
			// Length -1 sends the 404 with no body.
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		failing.start();
		try {
			final ShoutcastInfoLoader http404 = new ShoutcastInfoLoader(listener);
			// doInBackground and onPostExecute are called directly, so the lookup runs
			// synchronously on the test thread.
			http404.doInBackground("http://127.0.0.1:8765/stream");
			http404.onPostExecute(null);
			assertEquals(ShoutcastInfoLoader.ERROR_NOT_SHOUTCAST, code[0]);
		} finally {
			failing.stop(0);
		}
		// With both servers stopped nothing listens on 8765, giving ERROR_UNREACHABLE.
		final ShoutcastInfoLoader unreachable = new ShoutcastInfoLoader(listener);
		unreachable.doInBackground("http://127.0.0.1:8765/stream");
		unreachable.onPostExecute(null);
		assertEquals(ShoutcastInfoLoader.ERROR_UNREACHABLE, code[0]);
		final ShoutcastInfoLoader badUrl = new ShoutcastInfoLoader(listener);
		// A string that is not a URL reports ERROR_NOT_SHOUTCAST, the same code as the 404.
		badUrl.doInBackground("not a url");
		badUrl.onPostExecute(null);
		assertEquals(ShoutcastInfoLoader.ERROR_NOT_SHOUTCAST, code[0]);
	}
}
