/*
 * Robolectric tests of two screens, Audio510452 and Audio510462, built on two helpers. One helper
 * checks that the first launch builds and saves the playlist file and that a relaunch reads it.
 * The other opens the track-info dialog for a tagged asset, a remote file and a missing asset.
 * Asset file descriptors become asset@offset data sources, so shadow metadata registered for an
 * asset can be found by that name.
 */
package com.mivorio.dev794332.app951380;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

import station.StationServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LeanScreenTest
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
		station.stop();
	}

	private void opensByExpandingThenFromItsFile(String name, String title, int rows) throws Exception
	{
		Activity screen = Start.launch(name);
		assertEquals(title, ((AppCompatActivity) screen).getSupportActionBar().getTitle());
		assertEquals(rows, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		// SAVED after the first launch and FRESH after the relaunch are the statuses
		// PlaylistTest.status must report for this name.
		assertEquals("SAVED", PlaylistTest.status(name));
		assertTrue(new File(screen.getFilesDir(), name + "_playlist.json").isFile());
		// The screen is paused, stopped and destroyed, so the second launch starts anew and must
		// rebuild the same rows.
		Start.controller.pause().stop().destroy();
		screen = Start.launch(name);
		assertEquals(rows, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals("FRESH", PlaylistTest.status(name));
	}

	private void showsTrackInfo(String name) throws Exception
	{
		// Tags are registered for the low-tone asset before launch, so the dialog for row 0 can
		// show them.
		TrackInfoTest.tag(TrackInfoTest.asset("audio/tone_low.wav"), "The Tones", "Calm", "2023");
		final Activity screen = Start.launch(name);
		Dialog info = TrackInfoTest.trackInfo(screen, 0);
		assertEquals("Low tone", TrackInfoTest.shown(info, R.id.title_text));
		assertEquals("2023", TrackInfoTest.shown(info, R.id.year_text));
		info.dismiss();
		info = TrackInfoTest.trackInfo(screen, 3);
		// For row 3 the title must end with chime.wav and the stream line must start with Stream
		// is online.
		assertTrue(TrackInfoTest.shown(info, R.id.title_text).endsWith("chime.wav"));
		assertTrue(TrackInfoTest.shown(info, R.id.shoutcast_text).startsWith("Stream is online"));
		info.dismiss();
		((AudioItem) ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(1)).url = "audio/none.wav";
		info = TrackInfoTest.trackInfo(screen, 1);
		assertEquals("High tone", TrackInfoTest.shown(info, R.id.title_text));
		assertNull(TrackInfoTest.shown(info, R.id.artist_text));
		assertEquals("A bright high tone, stored with the app", TrackInfoTest.shown(info, R.id.description_text));
		// Dialog 3 must fail to build and instead show the unable_to_get_track_info toast.
		screen.showDialog(3);
		Start.idle();
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void audio510462KeepsTrackInfoWhenRotated() throws Exception
	{
		TrackInfoTest.tag(TrackInfoTest.asset("audio/tone_low.wav"), "The Tones", "Calm", "2023");
		final Dialog shown = TrackInfoTest.trackInfo(Start.launch("Audio510462"), 0);
		// The platform makes the recreated screen's managed dialog anew; Robolectric's showDialog does the same.
		Start.controller.recreate().get().showDialog(2);
		final Dialog info = ShadowDialog.getLatestDialog();
		// The recreated screen's dialog is a new object, but it must show the same tags and
		// description.
		assertNotSame(shown, info);
		assertEquals("Low tone", TrackInfoTest.shown(info, R.id.title_text));
		assertEquals("The Tones", TrackInfoTest.shown(info, R.id.artist_text));
		assertEquals("2023", TrackInfoTest.shown(info, R.id.year_text));
		assertEquals("A calm low tone, stored with the app", TrackInfoTest.shown(info, R.id.description_text));
	}

	@Test
	public void audio510452OpensByExpandingThenFromItsFile() throws Exception
	{
		opensByExpandingThenFromItsFile("Audio510452", "Remote Collection", 6);
	}

	@Test
	public void audio510462OpensByExpandingThenFromItsFile() throws Exception
	{
		opensByExpandingThenFromItsFile("Audio510462", "Quiet Hours", 4);
	}

	@Test
	public void audio510452ShowsTrackInfo() throws Exception
	{
		showsTrackInfo("Audio510452");
	}

	@Test
	public void audio510462ShowsTrackInfo() throws Exception
	{
		showsTrackInfo("Audio510462");
	}
}
