package com.mivorio.dev794332.app951380;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import station.StationServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CacheTest
{
	/**
	 * Package prefix of the action and extra names; listen strips exactly its length from each
	 * received action.
	 */
	private static final String P = "com.mivorio.dev794332.app951380.";
	/**
	 * Chime file on the local station; slowStation serves the same address more slowly on the same
	 * port.
	 */
	private static final String CHIME = "http://127.0.0.1:8765/files/chime.wav";
	private StationServer station;
	private HttpServer slow;
	/**
	 * Shared by every receiver registered through listen; synchronized so that adds from other
	 * threads are not lost.
	 */
	private final List<String> broadcasts = Collections.synchronizedList(new ArrayList<String>());

	@Before
	public void startStation() throws Exception
	{
		station = StationServer.fromSettings();
		// Every media source reports 60 seconds and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
	}

	@After
	public void stopStation()
	{
		station.stop();
		// Only slowStation sets slow, so most tests have nothing more to stop here.
		if (slow != null) {
			slow.stop(0);
		}
	}

	/** Replaces the station with one that sends its files slowly, a kilobyte every 150 ms. */
	private void slowStation() throws IOException
	{
		// The normal station goes first so that port 8765 is free for the replacement.
		station.stop();
		slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
		slow.createContext("/files/", exchange -> {
			// substring(7) drops the leading /files/, so the rest of the path names a file under
			// stubs/files.
			final byte[] file = Files.readAllBytes(new File("stubs/files", exchange.getRequestURI().getPath().substring(7)).toPath());
			exchange.getResponseHeaders().set("Content-Type", "audio/wav");
			// The full length is declared before the body, so the client knows the size while
			// bytes still trickle in.
			exchange.sendResponseHeaders(200, file.length);
			try (OutputStream out = exchange.getResponseBody()) {
				for (int i = 0; i < file.length; i += 1024) {
					out.write(file, i, Math.min(1024, file.length - i));
					out.flush();
					// At 1024 bytes per 150 ms, a 10240-byte file takes ten chunks, about 1.5
					// seconds.
					Thread.sleep(150);
				}
			} catch (InterruptedException | IOException e) {
				// the download was given up
			}
		});
		// A cached thread pool serves several slow downloads at once instead of queueing them
		// behind each other.
		slow.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		slow.start();
	}

	private void listen(String... actions)
	{
		final IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(action);
		}
		// Intent categories must all be in the filter to match, and the DOWNLOADED intent sent in
		// this class carries CATEGORY_DEFAULT.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// Only the part after the prefix is kept, for example
				// FileDownloader.broadcast.CANCELLED.
				broadcasts.add(intent.getAction().substring(P.length()));
			}
		}, filter);
	}

	private static void settle() throws Exception
	{
		// Fifteen rounds of Start.idle give chained asynchronous steps a chance to run before
		// assertions.
		for (int i = 0; i < 15; i++) {
			Start.idle();
		}
	}

	private static void waitFor(File file) throws Exception
	{
		// Gives up after 200 rounds if the file never appears, then settles once more so the
		// states and broadcasts that follow also arrive.
		for (int i = 0; i < 200 && !file.isFile(); i++) {
			Start.idle();
		}
		settle();
	}

	@Test
	public void contextMenuDownloadsPlaysRestartsAndDeletes() throws Exception
	{
		final Activity screen = Start.launch("Audio510409");
		final AudioCacheService cache = Start.service(AudioCacheService.class);
		// This context item must leave the chime file in the directory that AudioCacheMap.EMPTY
		// reports as the cache directory.
		PlayerTest.contextItem(screen, 12, 2);
		settle();
		final File file = new File(cache.getFilePath(CHIME));
		assertTrue(file.isFile());
		assertTrue(file.getParentFile().equals(new File(AudioCacheMap.EMPTY.getCacheDirectory())));
		// Progress is set to 5000 first, so the next item visibly resets it to 0.
		cache.setItemProgress(CHIME, 5000);
		PlayerTest.contextItem(screen, 18, 2);
		assertEquals(0, cache.getItem(CHIME).progress);
		// After this item both the file and its cache entry must be gone.
		PlayerTest.contextItem(screen, 19, 2);
		settle();
		assertFalse(file.exists());
		assertFalse(cache.isInCache(CHIME));
		// This item must download the file again and also start the Chime track playing.
		PlayerTest.contextItem(screen, 11, 2);
		settle();
		assertTrue(file.isFile());
		assertEquals(AudioService.PlaybackState.Playing, Start.service(AudioService.class).getState());
		assertEquals("Chime", Start.service(AudioService.class).getCurrentItem().title);
	}

	@Test
	public void downloadAndPlayWaitsForTheScreensListWhileAnotherPlays() throws Exception
	{
		// A track from another screen's playlist is already playing before the Audio510409 screen
		// is built.
		PlayerTest.tapRow(Start.launch("Audio510420"), 0);
		final Activity screen = Robolectric.buildActivity(Audio510409.class).setup().get();
		Start.idle();
		PlayerTest.contextItem(screen, 11, 2);
		settle();
		final AudioService player = Start.service(AudioService.class);
		assertEquals("Chime", player.getCurrentItem().title);
		// The player must have switched to this screen's playlist, identified by the activity
		// class name.
		assertEquals(Audio510409.class.getName(), player.getPlaylist().id);
	}

	@Test
	public void cancelStopsTheDownloadAndTheNextOneStillArrives() throws Exception
	{
		final Activity screen = Start.launch("Audio510420");
		// The slow server takes over the port only after launch, so the downloads below are
		// throttled.
		slowStation();
		final AudioCacheService cache = Start.service(AudioCacheService.class);
		// Only cancel and error broadcasts are recorded; the final check expects one cancel and no
		// error.
		listen(P + "FileDownloader.broadcast.CANCELLED", P + "FileDownloader.broadcast.ERROR");
		// Each pair is a group id and an item id; 300 ms of real time after each lets the slow
		// download get going before the next item.
		for (int[] entry : new int[][] { { 12, 4 }, { 12, 5 }, { 13, 4 } }) {
			final RoboMenuItem item = new RoboMenuItem(entry[1]);
			item.setGroupId(entry[0]);
			screen.onContextItemSelected(item);
			Start.deliver();
			Thread.sleep(300);
		}
		final String bell = ((AudioItem) ((PlaylistAdapter) ((android.support.v7.widget.RecyclerView) screen.findViewById(R.id.recycler))
				.getAdapter()).getItem(4)).url;
		// The gong address is built from the bell address by swapping the name.
		final String gong = bell.replace("bell", "gong");
		// The later download finishing is the point at which the cancelled one is checked.
		waitFor(new File(cache.getFilePath(gong)));
		assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(bell).state);
		// A cancelled download must not leave a partial file behind.
		assertFalse(new File(cache.getFilePath(bell)).exists());
		assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(gong).state);
		assertEquals("[FileDownloader.broadcast.CANCELLED]", broadcasts.toString());
	}

	@Test
	public void serviceIntentsDownloadAndAnswerAlreadyInCacheAndDelete() throws Exception
	{
		Start.host();
		final AudioCacheService cache = Start.service(AudioCacheService.class);
		listen(P + "AudioCache.broadcast.DOWNLOADING", P + "FileDownloader.broadcast.PROGRESS", P + "AudioCache.broadcast.DOWNLOADED",
				P + "AudioCache.broadcast.ALREADY_IN_CACHE", P + "AudioCache.broadcast.DELETED");
		final Intent download = new Intent(AudioCacheService.ACTION_DOWNLOAD).putExtra(AudioCacheService.EXTRA_FROM_URI, CHIME);
		// onStartCommand is called directly, with start ids 1, 2 and 3 for the three requests.
		cache.onStartCommand(download, 0, 1);
		settle();
		cache.selectFile("audio_cache.dat");
		settle();
		assertTrue(cache.isInCache(CHIME));
		// The service must have left the foreground once the download finished.
		assertTrue(shadowOf(cache).isForegroundStopped());
		// A second request for the same address must not download again; the broadcast list
		// expects ALREADY_IN_CACHE for it.
		cache.onStartCommand(download, 0, 2);
		settle();
		assertTrue(shadowOf(cache).isForegroundStopped());
		cache.onStartCommand(new Intent(AudioCacheService.ACTION_DELETE).putExtra(AudioCacheService.EXTRA_FROM_URI, CHIME), 0, 3);
		settle();
		assertFalse(cache.isInCache(CHIME));
		// The list keeps arrival order, and PROGRESS is expected ahead of DOWNLOADING.
		assertEquals(Arrays.asList("FileDownloader.broadcast.PROGRESS", "AudioCache.broadcast.DOWNLOADING",
				"AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.ALREADY_IN_CACHE", "AudioCache.broadcast.DELETED"), broadcasts);
	}

	@Test
	public void cacheFileRoundTripsAndOtherFilesGoThroughTheUpdater() throws Exception
	{
		Start.host();
		final AudioCacheService cache = Start.service(AudioCacheService.class);
		cache.selectFile("first.dat");
		cache.setItemState("key", CacheItem.CacheState.PAUSED);
		cache.setItemProgress("key", 1234);
		// first.dat is saved, then its in-memory map is dropped with null, so the values checked
		// after the load must come from the file.
		cache.onStartCommand(new Intent(AudioCacheService.ACTION_SAVE_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, "first.dat"), 0, 1);
		settle();
		AudioCacheService.putCacheMap("first.dat", null);
		cache.onStartCommand(new Intent(AudioCacheService.ACTION_LOAD_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, "first.dat"), 0, 2);
		settle();
		assertEquals(1234, AudioCacheService.getCacheMap("first.dat").getItem("key").progress);
		assertEquals(CacheItem.CacheState.PAUSED, AudioCacheService.getCacheMap("first.dat").getState("key"));

		// A DOWNLOADED broadcast naming other.dat must update that cache file, which is then read
		// back directly with AudioCacheLoader.
		final Intent downloaded = new Intent(P + "FileDownloader.broadcast.DOWNLOADED").addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(AudioCacheService.EXTRA_FROM_URI, CHIME).putExtra(P + "extra.TO_PATH", "/music/chime.wav")
				.putExtra(P + "extra.AUDIO_CACHE_FILENAME", "other.dat");
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(downloaded);
		settle();
		final AudioCacheMap other = AudioCacheLoader.read(RuntimeEnvironment.getApplication(), "other.dat");
		assertTrue(other.hasFile(CHIME));
		assertEquals("/music/chime.wav", other.getFilePath(CHIME));
	}

	@Test
	public void fileDownloaderFetchesRejectsHtmlAndReportsHttpErrors() throws Exception
	{
		// A temporary folder holds a real WAV copy and an HTML page, and a fresh StationServer
		// serves it on the same port.
		final File folder = Files.createTempDirectory("files").toFile();
		Files.copy(new File("stubs/files/chime.wav").toPath(), new File(folder, "chime.wav").toPath());
		Files.write(new File(folder, "page.html").toPath(), "<html></html>".getBytes("UTF-8"));
		station.stop();
		station = new StationServer("127.0.0.1", 8765, folder, "chime.wav", 100);
		Start.host();
		final FileDownloader downloader = Start.service(FileDownloader.class);
		listen(P + "FileDownloader.broadcast.DOWNLOADING", P + "FileDownloader.broadcast.PROGRESS",
				P + "FileDownloader.broadcast.DOWNLOADED", P + "FileDownloader.broadcast.ERROR");
		final File target = new File(RuntimeEnvironment.getApplication().getCacheDir(), "x");
		for (String name : new String[] { "chime.wav", "page.html", "none.wav" }) {
			// The target is deleted before each round, so isFile reflects only that round.
			target.delete();
			// text/html is listed as unacceptable, so page.html must be refused; none.wav does not
			// exist on the server.
			final ArrayList<String> html = new ArrayList<>(Collections.singletonList("text/html"));
			downloader.onStartCommand(new Intent().putExtra(AudioCacheService.EXTRA_FROM_URI, "http://127.0.0.1:8765/files/" + name)
					.putExtra(P + "extra.TO_PATH", target.getPath()).putExtra(P + "extra.ACCEPT_HEADER", "audio/*")
					.putStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES", html), 0, 1);
			settle();
			// The file name serves as the assertion message; only chime.wav may leave a file.
			assertEquals(name, "chime.wav".equals(name), target.isFile());
		}
		// Every request starts with DOWNLOADING; the refused page and the missing file end in
		// ERROR with no PROGRESS.
		assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED", "DOWNLOADING", "ERROR", "DOWNLOADING", "ERROR"),
				shortNames());
		// Here TO_PATH is a folder, and the file must land inside it under the name taken from the
		// address.
		downloader.onStartCommand(new Intent().putExtra(AudioCacheService.EXTRA_FROM_URI, "http://127.0.0.1:8765/files/chime.wav")
				.putExtra(P + "extra.TO_PATH", target.getParent()), 0, 2);
		settle();
		assertTrue(new File(target.getParentFile(), "chime.wav").isFile());
	}

	private List<String> shortNames()
	{
		final List<String> names = new ArrayList<>();
		for (String broadcast : broadcasts) {
			names.add(broadcast.substring(broadcast.lastIndexOf('.') + 1));
		}
		return names;
	}

	@Test
	public void syncTaskFollowsFilesAndThePlayer() throws Exception
	{
		final Activity screen = Start.launch("Audio510409");
		PlayerTest.tapRow(screen, 0);
		final AudioCacheService cache = Start.service(AudioCacheService.class);
		final File kept = new File(RuntimeEnvironment.getApplication().getFilesDir(), "high.wav");
		// An empty file is created so the high-tone entry points at a path that exists.
		new FileOutputStream(kept).close();
		cache.setItemState("audio/tone_low.wav", CacheItem.CacheState.STOPPED);
		cache.setItemState("audio/tone_high.wav", CacheItem.CacheState.DOWNLOADED);
		cache.cacheMap.setPath("audio/tone_high.wav", kept.getPath());
		cache.setItemSaved(CHIME, true);
		// The chime entry is marked saved but points at a path that does not exist.
		cache.cacheMap.setPath(CHIME, "/gone/chime.wav");
		// After a pause, stop, restart and resume cycle, the entries must match the files and the
		// player. The playing low tone must read PLAYING. The existing high-tone file must stay
		// cached, and the missing chime file must drop out.
		Start.controller.pause().stop().restart().resume();
		settle();
		assertEquals(CacheItem.CacheState.PLAYING, cache.getItem("audio/tone_low.wav").state);
		assertTrue(cache.isInCache("audio/tone_high.wav"));
		assertFalse(cache.isInCache(CHIME));
	}

	@Test
	public void stoppedTrackLeavesItsCacheEntryStopped() throws Exception
	{
		final Activity screen = Start.launch("Audio510409");
		final AudioCacheService cache = Start.service(AudioCacheService.class);
		PlayerTest.tapRow(screen, 2);
		Start.controller.pause().stop().restart().resume();
		settle();
		// While the remote chime plays, its entry reads STREAMING; after the stop menu item and
		// another cycle it must read STOPPED.
		assertEquals(CacheItem.CacheState.STREAMING, cache.getItem(CHIME).state);
		PlayerTest.menu(screen, R.id.stop);
		Start.controller.pause().stop().restart().resume();
		settle();
		assertEquals(CacheItem.CacheState.STOPPED, cache.getItem(CHIME).state);
	}

	@Test
	public void downloadOfAnotherCacheFileStartsItsTrackOnce() throws Exception
	{
		Start.host();
		final AudioCacheService cache = Start.service(AudioCacheService.class);
		final AtomicInteger plays = new AtomicInteger();
		// A global receiver counts the PLAY broadcasts sent by the PendingIntent passed to
		// download.
		RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				plays.incrementAndGet();
			}
		}, new IntentFilter(P + "PLAY"));
		cache.selectFile("first.dat");
		// The download starts while first.dat is selected; the selection then moves to second.dat,
		// and the same address is marked QUEUED there.
		cache.download(CHIME, false, true, PendingIntent.getBroadcast(RuntimeEnvironment.getApplication(), 0, new Intent(P + "PLAY"), 0));
		cache.selectFile("second.dat");
		cache.setItemState(CHIME, CacheItem.CacheState.QUEUED);
		settle();
		assertTrue(AudioCacheLoader.read(RuntimeEnvironment.getApplication(), "first.dat").hasFile(CHIME));
		// The file must be recorded in first.dat, and the PendingIntent must fire exactly once
		// despite the entry in the second map.
		assertEquals(1, plays.get());
	}

	@Test
	public void fetcherLeavesNoFileOnErrorsOrCancel() throws Exception
	{
		final File target = new File(RuntimeEnvironment.getApplication().getCacheDir(), "fetched");
		// onProgress returns true on every chunk; the assertions below expect a fetch with this
		// callback to leave no file.
		final FileFetcher.ProgressCallback cancel = new FileFetcher.ProgressCallback()
		{
			@Override
			public int getBufferSize()
			{
				return 1024;
			}

			@Override
			public boolean onProgress(long downloadedBytes)
			{
				return true;
			}

			@Override
			public void setTotalBytes(long totalBytes)
			{
			}
		};
		// A fetch of an existing file with this callback must not leave a partial target.
		FileFetcher.fetch(CHIME, target, "audio/*", null, cancel);
		assertFalse(target.exists());
		try {
			// A missing file, an excluded audio/wav type and a stopped station must each throw
			// IOException and leave no target.
			FileFetcher.fetch("http://127.0.0.1:8765/files/none.wav", target, "audio/*", null, cancel);
			fail();
		} catch (IOException expected) {
			assertFalse(target.exists());
		}
		try {
			FileFetcher.fetch(CHIME, target, "audio/*", Collections.singletonList("audio/wav"), cancel);
			fail();
		} catch (IOException expected) {
			assertFalse(target.exists());
		}
		station.stop();
		try {
			FileFetcher.fetch(CHIME, target, "audio/*", null, cancel);
			fail();
		} catch (IOException expected) {
			assertFalse(target.exists());
		}
	}

	@Test
	public void cacheMapPathsCopiesAndEvents()
	{
		final List<String> changes = new ArrayList<>();
		final AudioCacheMap map = new AudioCacheMap(null);
		// Each notified change is logged as key=state, so repeated notifications would show up as
		// duplicates.
		map.statusListener = (key, state) -> changes.add(key + "=" + state);
		// Unknown keys and null give an empty path, while an absolute path comes back unchanged.
		assertEquals("", map.getFilePath("http://host/unknown.wav"));
		assertEquals("", map.getFilePath(null));
		assertEquals("/abs/file.wav", map.getFilePath("/abs/file.wav"));
		assertEquals(CacheItem.CacheState.NONE, map.getState("nothing"));
		map.setState("a", CacheItem.CacheState.QUEUED);
		// Setting the same state twice must notify only once.
		map.setState("a", CacheItem.CacheState.QUEUED);
		// Changing the item returned by getItem must not change the map's state, so getItem hands
		// out a copy.
		map.getItem("a").state = CacheItem.CacheState.ERROR;
		assertEquals(CacheItem.CacheState.QUEUED, map.getState("a"));
		assertEquals(Collections.singletonList("a=QUEUED"), changes);
		// The same file name on two hosts must map to different cache paths.
		assertFalse(map.createFilePath("http://one/x.wav").equals(map.createFilePath("http://two/x.wav")));
		map.setSaved("b", true);
		assertTrue(map.hasFile("b"));
		// A saved entry counts as having a file yet has an empty path.
		assertEquals("", map.getFilePath("b"));
		final AudioCacheMap merged = new AudioCacheMap(null);
		// mergeFrom must carry over both the state entry and the saved entry.
		merged.mergeFrom(map);
		assertTrue(merged.hasEntry("a") && merged.hasFile("b"));
		// An empty file name has no registered cache map.
		assertNull(AudioCacheService.getCacheMap(""));
	}
}
