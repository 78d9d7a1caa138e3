/*
 * Tests how the playlist screens and their playlist-manager services load, expand, save, refresh
 * and cancel playlists. Results are judged by the status each manager writes to its private
 * preferences, the broadcasts it sends and the rows its screen shows. A local station server runs
 * for each test. Start.reset clears shared services, the broadcast manager and every manager's
 * current playlist, so no test sees another's state. Every wait is a bounded loop of Start.idle
 * rounds, so a timeout fails on the next assertion instead of hanging.
 */
package com.mivorio.dev794332.app951380;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ProgressBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import station.StationServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
	/**
	 * Preference names, intent actions and extra keys are built from this prefix, e.g. P +
	 * "Audio510420" + ".PlaylistManager" names that manager's preference file.
	 */
	private static final String P = "com.mivorio.dev794332.app951380.";
	private StationServer station;
	private final List<String> broadcasts = new ArrayList<>();

	@Before
	public void startStation() throws Exception
	{
		station = StationServer.fromSettings();
		// Clears the managers' held playlists before any launch, so a list left by the previous
		// test is not shown as already loaded.
		Start.reset();
	}

	@After
	public void stopStation()
	{
		station.stop();
	}

	/**
	 * Start.reset names the same six managers by suffix, so the two lists must change together.
	 */
	static final Class<?>[] MANAGERS = { Audio510409_PlaylistManager.class, Audio510420_PlaylistManager.class,
			Audio510439_PlaylistManager.class, Audio510452_PlaylistManager.class, Audio510462_PlaylistManager.class,
			Audio510484_PlaylistManager.class };

	/**
	 * The method is static, hence the null target; a reflective failure becomes an AssertionError
	 * so callers need no checked exceptions.
	 */
	static void setCurrentPlaylist(Class<?> manager, Playlist playlist)
	{
		try {
			manager.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, playlist);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static String status(String screen)
	{
		// "UNKNOWN" means the manager has not written a status yet.
		return RuntimeEnvironment.getApplication().getSharedPreferences(P + screen + ".PlaylistManager", Context.MODE_PRIVATE)
				.getString("STATUS", "UNKNOWN");
	}

	private static int rows(Activity screen)
	{
		return ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount();
	}

	@Test
	public void expandableScreenExpandsFirstThenLoadsItsFileAndRefreshes() throws Exception
	{
		// With the server up, the first launch expands the remote list, writes
		// Audio510420_playlist.json and ends SAVED with six rows.
		Activity screen = Start.launch("Audio510420");
		assertEquals(6, rows(screen));
		assertTrue(new File(screen.getFilesDir(), "Audio510420_playlist.json").isFile());
		assertEquals("SAVED", status("Audio510420"));
		// Relaunching with the server stopped must show the same six rows from the saved file, so
		// the status is FRESH rather than an expansion result.
		station.stop();
		screen = Start.launch("Audio510420");
		assertEquals(6, rows(screen));
		assertEquals("FRESH", status("Audio510420"));

		station = StationServer.fromSettings();
		shadowOf(screen).clickMenuItem(R.id.refresh);
		assertTrue(MenuItemCompat.getActionView(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh)) instanceof ProgressBar);
		// Waits up to 50 rounds for SAVED; the extra round lets the screen handle the last
		// broadcast, after which the progress view must be gone.
		for (int i = 0; i < 50 && !"SAVED".equals(status("Audio510420")); i++) {
			Start.idle();
		}
		Start.idle();
		assertEquals(6, rows(screen));
		assertNull(MenuItemCompat.getActionView(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh)));
	}

	@Test
	public void refreshWhilePlayingKeepsThePlayingRowCurrent() throws Exception
	{
		// Gives every source a 60-second duration, so the tapped track is still playing when the
		// refresh lands.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		final Activity screen = Start.launch("Audio510484");
		PlayerTest.tapRow(screen, 1);
		refresh(screen, Audio510484_PlaylistManager::getCurrentPlaylist);
		PlayerTest.contextItem(screen, 16, 1);
		assertEquals(AudioService.PlaybackState.Paused, Start.service(AudioService.class).getState());
	}

	/** Taps Refresh and waits until the screen's manager holds the rebuilt list. */
	private static void refresh(Activity screen, Supplier<Playlist> current) throws Exception
	{
		// The wait ends once the manager holds a different Playlist object than before the tap,
		// compared by identity, or after 50 rounds, in which case later assertions fail instead.
		final Playlist before = current.get();
		shadowOf(screen).clickMenuItem(R.id.refresh);
		for (int i = 0; i < 50 && current.get() == before; i++) {
			Start.idle();
		}
		Start.idle();
	}

	@Test
	public void refreshFollowsThePlayingTrackIntoAChangedRemoteList() throws Exception
	{
		// Stub files are copied to a temporary folder so the test can add more.m3u to what the
		// server serves without touching stubs/files.
		final File folder = Files.createTempDirectory("station").toFile();
		for (File file : new File("stubs/files").listFiles()) {
			Files.copy(file.toPath(), new File(folder, file.getName()).toPath());
		}
		station.stop();
		station = new StationServer("127.0.0.1", 8765, folder, "chime.wav", 100);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		final Activity screen = Start.launch("Audio510420");
		PlayerTest.tapRow(screen, 4);
		// The M3U file is written after the launch, so only the refresh can see it; it lists
		// chime, bell and gong in that order.
		final FileOutputStream m3u = new FileOutputStream(new File(folder, "more.m3u"));
		m3u.write("#EXTM3U\nhttp://127.0.0.1:8765/files/chime.wav\nhttp://127.0.0.1:8765/files/bell.wav\nhttp://127.0.0.1:8765/files/gong.wav\n"
				.getBytes("UTF-8"));
		m3u.close();
		refresh(screen, Audio510420_PlaylistManager::getCurrentPlaylist);
		PlayerTest.click(screen, R.id.next);
		// Next landing on gong.wav shows the service carried the playing track's position into the
		// rebuilt list instead of keeping its old index.
		assertEquals("http://127.0.0.1:8765/files/gong.wav", Start.service(AudioService.class).getCurrentItem().url);
	}

	@Test
	public void staleFileIsExpandedAgainAndUnreachablePlaylistEndsInError() throws Exception
	{
		// A hand-written saved file with a small lastModified and one track; six rows after launch
		// show the list was expanded again instead of read from it.
		final File saved = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Audio510420_playlist.json");
		final FileOutputStream out = new FileOutputStream(saved);
		out.write(("{\"lastModified\":1000,\"id\":\"x\",\"title\":\"old\",\"repeatMode\":\"OFF\",\"shuffleMode\":\"SEQUENTIAL\","
				+ "\"tracks\":[{\"url\":\"a\",\"title\":\"Old\",\"description\":\"\",\"type\":\"FILE\"}]}").getBytes("UTF-8"));
		out.close();
		Activity screen = Start.launch("Audio510420");
		assertEquals(6, rows(screen));

		// With neither a saved file nor a reachable server, the manager must end in
		// ERROR_EXPANDING and Refresh must not be left showing progress.
		saved.delete();
		station.stop();
		screen = Start.launch("Audio510420");
		for (int i = 0; i < 20; i++) {
			Start.idle();
		}
		assertEquals("ERROR_EXPANDING", status("Audio510420"));
		assertNull(MenuItemCompat.getActionView(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh)));
	}

	@Test
	public void everyManagerLoadsExpandsSavesAndCancels() throws Exception
	{
		final Context app = RuntimeEnvironment.getApplication();
		final BroadcastReceiver receiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
			}
		};
		for (Class<?> manager : MANAGERS) {
			final String screen = manager.getSimpleName().replace("_PlaylistManager", "");
			final String prefix = P + screen + ".PlaylistManager.";
			final IntentFilter filter = new IntentFilter();
			for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
				filter.addAction(prefix + "broadcast." + name);
			}
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			// Registered per manager and unregistered at the loop's end, so the list holds only
			// this manager's broadcasts.
			LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
			broadcasts.clear();

			run(manager, new Intent(prefix + "action.LOAD").putExtra(P + "PlaylistManager.extra.FILENAME", "t.json"));
			assertEquals(screen, "NOT_FOUND", status(screen));
			// EXPAND works on the manager's current playlist, so an empty one built from just an
			// id and a title is installed first.
			final Playlist.PlaylistBuilder skeleton = new Playlist.PlaylistBuilder("id", "title");
			setCurrentPlaylist(manager, skeleton.build());
			// getIdentifier returns 0 when no such array exists; the titles, descriptions and
			// types ids are taken as fixed offsets from this one.
			final int files = app.getResources().getIdentifier(screen + "_track_files", "array", app.getPackageName());
			run(manager, new Intent(prefix + "action.EXPAND")
					.putExtra(P + "PlaylistManager.extra.FILES_RES_ID", files)
					.putExtra(P + "PlaylistManager.extra.TITLES_RES_ID", files + 2)
					.putExtra(P + "PlaylistManager.extra.DESCRIPTIONS_RES_ID", files - 1)
					.putExtra(P + "PlaylistManager.extra.TRACK_TYPES_RES_ID", files + 3));
			assertEquals(screen, "EXPANDED", status(screen));
			run(manager, new Intent(prefix + "action.SAVE").putExtra(P + "PlaylistManager.extra.FILENAME", "t.json"));
			assertEquals(screen, "SAVED", status(screen));
			run(manager, new Intent(prefix + "action.LOAD").putExtra(P + "PlaylistManager.extra.FILENAME", "t.json"));
			assertEquals(screen, "FRESH", status(screen));
			// A CANCEL before the next LOAD makes that load end CANCELLED_LOADING and broadcast
			// ERROR.
			run(manager, new Intent(prefix + "action.CANCEL"));
			run(manager, new Intent(prefix + "action.LOAD").putExtra(P + "PlaylistManager.extra.FILENAME", "t.json"));
			assertEquals(screen, "CANCELLED_LOADING", status(screen));
			// The screen name is the assertion message, so a failure names the manager; the five
			// actions must arrive in exactly this order.
			assertEquals(screen, "[PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED, PLAYLIST_LOADED, ERROR]", broadcasts.toString());
			LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
			new File(app.getFilesDir(), "t.json").delete();
		}
	}

	private static void run(Class<?> manager, Intent intent) throws Exception
	{
		// onStartCommand is called directly on the shared instance with start id 1; five fixed
		// idle rounds then let the manager's background work and broadcasts finish.
		intent.setClassName(RuntimeEnvironment.getApplication(), manager.getName());
		Start.service(manager.asSubclass(android.app.Service.class)).onStartCommand(intent, 0, 1);
		for (int i = 0; i < 5; i++) {
			Start.idle();
		}
	}

	@Test
	public void shuffleAndRepeatFollowIndicatorsAndMenusAndSurviveARestart() throws Exception
	{
		Activity screen = Start.launch("Audio510439");
		PlayerTest.click(screen, R.id.indicator_shuffle);
		PlayerTest.menu(screen, R.id.repeat_mode_all);
		assertTrue(checked(screen, R.id.shuffle_mode_on));
		assertTrue(checked(screen, R.id.repeat_mode_all));
		// Start.launch resets services and held playlists, so the states seen after relaunch must
		// have been kept outside them.
		Start.controller.pause().stop().destroy();
		screen = Start.launch("Audio510439");
		assertTrue(checked(screen, R.id.shuffle_mode_on));
		assertTrue(checked(screen, R.id.repeat_mode_all));
		PlayerTest.menu(screen, R.id.shuffle_mode_off);
		PlayerTest.click(screen, R.id.indicator_repeat);
		assertTrue(checked(screen, R.id.shuffle_mode_off));
		assertTrue(checked(screen, R.id.repeat_mode_off));
	}

	private static boolean checked(Activity screen, int id) throws Exception
	{
		// Invalidating and idling rebuilds the menu from current state before the check mark is
		// read.
		screen.invalidateOptionsMenu();
		Start.idle();
		return shadowOf(screen).getOptionsMenu().findItem(id).isChecked();
	}

	@Test
	public void listPositionSurvivesLeavingAndReopening() throws Exception
	{
		final RecyclerView list = (RecyclerView) Start.launch("Audio510484").findViewById(R.id.recycler);
		// After scrolling to row 3, destroying and relaunching, row 3 or a later one must still be
		// visible.
		list.scrollToPosition(3);
		Start.idle();
		Start.controller.pause().stop().destroy();
		final Activity screen = Start.launch("Audio510484");
		Start.idle();
		assertTrue(((LinearLayoutManager) ((RecyclerView) screen.findViewById(R.id.recycler)).getLayoutManager())
				.findLastVisibleItemPosition() >= 3);
	}

	@Test
	public void loaderReportsMissingCorruptAndCancelled() throws Exception
	{
		final Context app = RuntimeEnvironment.getApplication();
		try {
			new Playlist.PlaylistLoader().load(app, "none.json");
			fail();
		} catch (FileNotFoundException expected) {
		}
		final FileOutputStream out = app.openFileOutput("bad.json", Context.MODE_PRIVATE);
		out.write("{\"lastModified\":".getBytes("UTF-8"));
		out.close();
		final Playlist.PlaylistLoader corrupt = new Playlist.PlaylistLoader();
		try {
			corrupt.load(app, "bad.json");
			fail();
		} catch (IOException expected) {
			assertTrue(corrupt.isFailed());
		}
		final Playlist.PlaylistLoader cancelled = new Playlist.PlaylistLoader(new Playlist.PlaylistBuilder("a", "b").build());
		// The state is set directly, so save runs on an already cancelled loader and must leave it
		// cancelled and not running.
		cancelled.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		cancelled.save(app, "c.json");
		assertTrue(cancelled.isCancelled());
		assertFalse(cancelled.isRunning());
	}

	@Test
	public void builderToleratesShortArraysAndUnknownTypes()
	{
		// Two URLs, one title, no descriptions and two types: row 1 gets an empty title, the
		// unknown type "vinyl" falls back to FILE, and row 0 is an asset.
		final Playlist playlist = new Playlist.PlaylistBuilder("a", "b")
				.addTracks(new String[] { "x.wav", "y.wav" }, new String[] { "X" }, new String[0], new String[] { "asset", "vinyl" })
				.build();
		assertEquals(2, playlist.size());
		assertEquals("", playlist.getItem(1).title);
		assertEquals(AudioItem.TrackType.FILE, playlist.getItem(1).type);
		assertTrue(playlist.getItem(0).isAsset());
		final Playlist.PlaylistBuilder unreachable = new Playlist.PlaylistBuilder("a", "b");
		// With the server stopped a "playlist" entry cannot be fetched, and build then returns
		// null.
		station.stop();
		assertNull(unreachable.addTracks(new String[] { "http://127.0.0.1:8765/files/more.m3u" }, null, null,
				new String[] { "playlist" }).build());
	}
}
