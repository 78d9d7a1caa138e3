/*
 * launch runs host, which calls reset and registers the bindings, then starts the chosen launcher
 * activity and idles until its list has rows. The static services map, filled on first use, is the
 * state these methods share until the next reset. idle sleeps, delivers pending started intents
 * and drains every looper, and tests call it in bounded loops to wait for background work.
 */
package com.mivorio.dev794332.app951380;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts a screen the way the launcher does, with Robolectric as the host: run with
 * mvn -B -q test -Dtest=Start [-Dscreen=Audio510420]. It plays any source for ten seconds, reads
 * tags of any source (an asset's by its place in the package), lets the screen load its playlist
 * and prints the title and the rows.
 * As the host it keeps one instance of each service, hands it the intents the app starts and
 * binds the player and the cache service.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
	@Test
	public void start() throws Exception
	{
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		// Asset sources are keyed as "asset@" plus their offset, the same key TrackInfoTest.asset
		// produces for its tags.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// Without -Dscreen the property is null and the suffix compared is ".null"; unless an
		// entry ends with it, the first launcher entry is used.
		final Activity screen = launch(System.getProperty("screen"));
		final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		System.out.println("Title: " + ((AppCompatActivity) screen).getSupportActionBar().getTitle());
		final PlaylistAdapter rows = (PlaylistAdapter) list.getAdapter();
		for (int i = 0; rows != null && i < rows.getItemCount(); i++) {
			final AudioItem row = (AudioItem) rows.getItem(i);
			System.out.println("Row " + i + ": " + row.title + " - " + row.description + " (" + row.url + ")");
		}
	}

	/**
	 * Starts the launcher entry of the named screen, or the first one, and waits until it has
	 * loaded its list.
	 */
	static Activity launch(String screen) throws Exception
	{
		host();
		final Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		final List<ResolveInfo> entries = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
		// The last entry whose name ends with "." + screen wins; with no match the first entry
		// stays.
		String name = entries.get(0).activityInfo.name;
		for (ResolveInfo entry : entries) {
			if (entry.activityInfo.name.endsWith("." + screen)) {
				name = entry.activityInfo.name;
			}
		}
		// The launcher intent gets an explicit class so the activity receives it as its starting
		// intent.
		controller = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), main.setClassName(main.getPackage(), name))
				.setup();
		final Activity activity = controller.get();
		final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		// Up to 200 rounds of at least 20 ms each; if the list never fills, the activity is
		// returned anyway.
		for (int i = 0; i < 200 && (list.getAdapter() == null || list.getAdapter().getItemCount() == 0); i++) {
			idle();
		}
		return activity;
	}

	static final Map<String, Service> services = new HashMap<>();
	/** The screen last launched. */
	static ActivityController<? extends Activity> controller;
	/** Robolectric also lists bound intents as started; the host does not start them. */
	private static final Intent[] BINDS = new Intent[2];
	/**
	 * Pre-incremented for each delivered intent, so delivered starts get ids 1, 2, 3 and so on.
	 */
	private static int startId;

	/**
	 * Binds the screens to the one player and the one cache service.
	 */
	static void host() throws Exception
	{
		reset();
		final Application app = RuntimeEnvironment.getApplication();
		BINDS[0] = new Intent("com.mivorio.dev794332.app951380.audio.action.START", null, app, AudioService.class);
		BINDS[1] = new Intent(app, AudioCacheService.class);
		for (Intent bind : BINDS) {
			// onBind runs once here, and Robolectric hands that binder to every bindService call
			// matching the intent.
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
					service(Class.forName(bind.getComponent().getClassName()).asSubclass(Service.class)).onBind(bind));
		}
	}

	/**
	 * Forgets what the last test left in the process: services, receivers of its screens and the
	 * playlists its managers hold.
	 */
	static void reset() throws Exception
	{
		services.clear();
		// Nulling the support library's private singleton field makes the next getInstance build a
		// fresh manager without receivers from earlier screens.
		final Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
		broadcasts.setAccessible(true);
		broadcasts.set(null, null);
		// With the prefix these suffixes name the same six managers as PlaylistTest.MANAGERS.
		for (String manager : new String[] { "09", "20", "39", "52", "62", "84" }) {
			Class.forName("com.mivorio.dev794332.app951380.Audio5104" + manager + "_PlaylistManager")
					.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, (Playlist) null);
		}
	}

	static <T extends Service> T service(Class<T> type)
	{
		if (!services.containsKey(type.getName())) {
			// Built and run through create() on first request only.
			services.put(type.getName(), Robolectric.buildService(type).create().get());
		}
		return type.cast(services.get(type.getName()));
	}

	/**
	 * Hands the started intents to their services and runs what the threads have queued.
	 */
	static void idle() throws Exception
	{
		// The sleep gives background threads time to post their work before the loopers are
		// drained.
		Thread.sleep(20);
		deliver();
		// Copied so that loopers added while idling do not disturb the iteration.
		for (Looper looper : new ArrayList<>(ShadowLooper.getAllLoopers())) {
			shadowOf(looper).idle();
		}
	}

	/**
	 * Hands the started intents to their services.
	 */
	static void deliver() throws Exception
	{
		Intent started;
		while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			// filterEquals ignores extras, so any start intent matching a binding's action, data,
			// type, component and categories is dropped.
			if (started.filterEquals(BINDS[0]) || started.filterEquals(BINDS[1])) {
				continue;
			}
			service(Class.forName(started.getComponent().getClassName()).asSubclass(Service.class))
					.onStartCommand(started, 0, ++startId);
		}
	}

}
