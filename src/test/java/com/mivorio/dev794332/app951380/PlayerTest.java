/*
 * Robolectric tests of playback through the Audio510409 screen and AudioService, whose four rows
 * play as Low tone, High tone, Chime and a live station. Every source reports 3000 ms, so letting
 * 3100 ms of looper time pass reaches a track's end. The static helpers tapRow, click, menu,
 * contextItem and text are also used by other test classes. Those that act end with Start.idle
 * before the caller asserts.
 */
package com.mivorio.dev794332.app951380;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest
{
	private Activity screen;
	private AudioService player;

	@Before
	public void startScreen() throws Exception
	{
		// 3000 ms duration with no preparation delay, short enough for the end-of-track test to
		// run past.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		screen = Start.launch("Audio510409");
		player = Start.service(AudioService.class);
	}

	static void tapRow(Activity screen, int position) throws Exception
	{
		final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		// Scrolling first gives the row a laid-out view holder; findViewHolderForAdapterPosition
		// returns null for rows that are not laid out.
		list.scrollToPosition(position);
		Start.idle();
		list.findViewHolderForAdapterPosition(position).itemView.performClick();
		Start.idle();
	}

	static void click(Activity screen, int id) throws Exception
	{
		screen.findViewById(id).performClick();
		Start.idle();
	}

	static void menu(Activity screen, int id) throws Exception
	{
		shadowOf(screen).clickMenuItem(id);
		Start.idle();
	}

	static void contextItem(Activity screen, int group, int position) throws Exception
	{
		// The row position becomes the menu item's id, with the group id set separately.
		final RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(group);
		screen.onContextItemSelected(item);
		Start.idle();
	}

	static String text(Activity screen, int id)
	{
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Lets the clock run, so that playback goes on. */
	private static void play(long millis) throws Exception
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		Start.idle();
	}

	@Test
	public void tappedRowPlaysAndPauseResumesWithTheTimeBlinking() throws Exception
	{
		tapRow(screen, 1);
		assertEquals(AudioService.PlaybackState.Playing, player.getState());
		assertEquals("High tone", text(screen, R.id.track_title));
		assertEquals(3000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
		// 3000 ms is 3 whole seconds, which shows as 0:03.
		assertEquals("0:03", text(screen, R.id.time_total));
		click(screen, R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, player.getState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		// Two distinct visibilities while paused mean the time is blinking.
		assertEquals(2, BlinkAndAutoPlayTest.timeVisibilities(screen).size());
		click(screen, R.id.play);
		assertEquals(AudioService.PlaybackState.Playing, player.getState());
		assertEquals("High tone", player.getCurrentItem().title);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
		click(screen, R.id.pause);
		// With the screen paused, stopped and destroyed, the sampled visibility must stay
		// constant.
		Start.controller.pause().stop().destroy();
		assertEquals(1, BlinkAndAutoPlayTest.timeVisibilities(screen).size());
	}

	@Test
	public void seekBarFollowsPositionAndDraggingSeeks() throws Exception
	{
		tapRow(screen, 0);
		// 1100 ms of play passes one second, so progress is at least 1000 and the time reads 0:01.
		play(1100);
		assertTrue(((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() >= 1000);
		assertEquals("0:01", text(screen, R.id.time_current));
		final SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		// The listener is called with fromUser true, as a drag would, and the player must then be
		// at 2500 ms or later.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2500, true);
		Start.idle();
		assertTrue(player.getCurrentPosition() >= 2500);
	}

	@Test
	public void stopNextAndPreviousMoveThroughTheList() throws Exception
	{
		tapRow(screen, 0);
		click(screen, R.id.next);
		assertEquals("High tone", player.getCurrentItem().title);
		click(screen, R.id.next);
		assertEquals("Chime", player.getCurrentItem().title);
		click(screen, R.id.prev);
		assertEquals("High tone", player.getCurrentItem().title);
		// The stop option must stop playback and bring back the play button.
		menu(screen, R.id.stop);
		assertEquals(AudioService.PlaybackState.Stopped, player.getState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void shuffleOnPlaysEveryTrackOnceRoundTheList() throws Exception
	{
		click(screen, R.id.indicator_shuffle);
		click(screen, R.id.indicator_repeat);
		click(screen, R.id.indicator_repeat);
		tapRow(screen, 0);
		final Set<String> played = new HashSet<>();
		played.add(player.getCurrentItem().url);
		for (int i = 0; i < 3; i++) {
			click(screen, R.id.next);
			played.add(player.getCurrentItem().url);
		}
		// Four picks giving four distinct addresses means shuffle visited every track once.
		assertEquals(4, played.size());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
	}

	@Test
	public void endOfTrackStartsTheNextAndRepeatModesDecideAtTheEnd() throws Exception
	{
		tapRow(screen, 1);
		// Starting from High tone, 3100 ms passes the 3000 ms end, and Chime must follow.
		play(3100);
		assertEquals("Chime", player.getCurrentItem().title);
		// After one repeat tap, Chime must still be the current item once its end has passed.
		click(screen, R.id.indicator_repeat);
		play(3100);
		assertEquals("Chime", player.getCurrentItem().title);
		click(screen, R.id.indicator_repeat);
		// After a second tap, the end of the last row must wrap to Low tone; after a third, it
		// must stop playback.
		tapRow(screen, 3);
		play(3100);
		assertEquals("Low tone", player.getCurrentItem().title);
		click(screen, R.id.indicator_repeat);
		tapRow(screen, 3);
		play(3100);
		assertEquals(AudioService.PlaybackState.Stopped, player.getState());
	}

	@Test
	public void liveStreamPlaysWithoutDurationAndBrokenSourceShowsError() throws Exception
	{
		tapRow(screen, 3);
		assertEquals(AudioService.PlaybackState.Playing, player.getState());
		// The live row reports a duration of -1 and counts as streaming.
		assertEquals(-1, player.getDuration());
		assertTrue(player.isStreaming());
		// An IOException is registered for the chime address, so selecting row 2 fails; the player
		// must stop, and the title must show the exception text.
		ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1:8765/files/chime.wav"), new IOException("No such file"));
		tapRow(screen, 2);
		assertEquals(AudioService.PlaybackState.Stopped, player.getState());
		assertEquals("No such file", text(screen, R.id.track_title));
	}

	@Test
	public void optionsMenuSharesTheNowPlayingTextAndTellsWhenThereIsNoCurrentTrack() throws Exception
	{
		tapRow(screen, 0);
		menu(screen, R.id.share);
		final Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The shared text must name the playing track.
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Low tone"));
		menu(screen, R.id.goto_current_track);
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void autoPlayTrackStartsThatTrackOnceListAndServiceAreReady() throws Exception
	{
		// A second Audio510409 screen is built with AutoPlayTrack 2, and the same service must
		// then play Chime.
		final Intent launch = new Intent(RuntimeEnvironment.getApplication(), Audio510409.class).putExtra("AutoPlayTrack", 2);
		Robolectric.buildActivity(Audio510409.class, launch).setup();
		Start.idle();
		assertEquals(AudioService.PlaybackState.Playing, player.getState());
		assertEquals("Chime", player.getCurrentItem().title);
	}

	@Test
	public void contextMenuPlaysPausesStopsAndRestarts() throws Exception
	{
		// Each item is addressed by a group id and a row, and the assertion after it states what
		// that item must do to the player.
		contextItem(screen, 14, 1);
		assertEquals("High tone", player.getCurrentItem().title);
		play(1500);
		// After 1500 ms of play, this item must bring the position back under 500 ms.
		contextItem(screen, 18, 1);
		assertTrue(player.getCurrentPosition() < 500);
		contextItem(screen, 16, 1);
		assertEquals(AudioService.PlaybackState.Paused, player.getState());
		contextItem(screen, 15, 2);
		assertEquals("Chime", player.getCurrentItem().title);
		contextItem(screen, 17, 2);
		assertEquals(AudioService.PlaybackState.Stopped, player.getState());
	}

	@Test
	public void setAsAlarmCopiesTheFileAndMakesItTheDefault() throws Exception
	{
		// Mounted external storage and a granted write permission are the conditions this test
		// sets up for the copy.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		contextItem(screen, 3, 1);
		Start.idle();
		final Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM);
		assertNotNull(alarm);
		// The same number of bytes is read from the asset and from the alarm URI, and the two must
		// match byte for byte.
		final byte[] asset = new byte[8044];
		final byte[] copied = new byte[8044];
		try (InputStream in = screen.getAssets().open("audio/tone_high.wav");
				InputStream out = screen.getContentResolver().openInputStream(alarm)) {
			in.read(asset);
			out.read(copied);
		}
		assertTrue(Arrays.equals(asset, copied));
	}

	@Test
	public void liveStreamIsRefusedAsNotificationSoundAndDeniedPermissionStopsTheRequest() throws Exception
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Row 3 is the live stream, so setting it as a notification sound must be refused with a
		// toast.
		contextItem(screen, 2, 3);
		assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.notification_sound)),
				ShadowToast.getTextOfLatestToast());
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		contextItem(screen, 2, 1);
		// The denied result is delivered by hand with request code 2, and afterwards no
		// notification ringtone may be set.
		screen.onRequestPermissionsResult(2, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				new int[] { android.content.pm.PackageManager.PERMISSION_DENIED });
		Start.idle();
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
	}

	@Test
	public void playerEdges() throws Exception
	{
		tapRow(screen, 1);
		final Intent play = new Intent(player.getPlayAction(), null, screen, AudioService.class);
		// Index 99 is out of range for four rows, so this play intent must leave High tone
		// current.
		player.onStartCommand(new Intent(play).putExtra("com.mivorio.dev794332.app951380.extra.TRACK_INDEX", 99), 0, 1);
		Start.idle();
		assertEquals("High tone", player.getCurrentItem().title);
		click(screen, R.id.pause);
		// Playing index 1 again while paused must resume it, so 500 ms later the position is at
		// least 500.
		player.onStartCommand(new Intent(play).putExtra("com.mivorio.dev794332.app951380.extra.TRACK_INDEX", 1), 0, 2);
		Start.idle();
		play(500);
		assertTrue(player.getCurrentPosition() >= 500);
		final Playlist playing = player.getPlaylist();
		// Clearing and then restoring the same playlist must not interrupt playback.
		player.setPlaylist(null);
		player.setPlaylist(playing);
		assertEquals(AudioService.PlaybackState.Playing, player.getState());
		// A stop followed by a plain play intent must leave the player not stopped.
		player.onStartCommand(new Intent(player.getStopAction(), null, screen, AudioService.class), 0, 3);
		player.onStartCommand(new Intent(play), 0, 4);
		Start.idle();
		assertFalse(player.isStopped());
	}
}
