/*
 * Robolectric tests of the current-time view blinking while paused, and of the AutoPlayTrack
 * launch extra. timeVisibilities samples that view four times, 500 ms of main-looper time apart,
 * and returns the distinct visibilities seen. One value means the view is steady; two mean it
 * blinks.
 */
package com.mivorio.dev794332.app951380;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import station.StationServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BlinkAndAutoPlayTest
{
	static Set<Integer> timeVisibilities(android.app.Activity screen) throws Exception
	{
		final Set<Integer> seen = new HashSet<>();
		for (int i = 0; i < 4; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			Start.idle();
			seen.add(screen.findViewById(R.id.time_current).getVisibility());
		}
		return seen;
	}

	@Test
	public void audio510439BlinksTheTimeWhilePausedOnly() throws Exception
	{
		// Every source reports a 60000 ms duration and no preparation delay, so nothing ends
		// during the sampling.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		final android.app.Activity screen = Start.launch("Audio510439");
		PlayerTest.tapRow(screen, 0);
		assertEquals(1, timeVisibilities(screen).size());
		PlayerTest.click(screen, R.id.pause);
		assertEquals(2, timeVisibilities(screen).size());
		PlayerTest.click(screen, R.id.play);
		// Right after play resumes, the view must be visible rather than caught in a hidden blink
		// phase.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
		assertEquals(1, timeVisibilities(screen).size());
	}

	@Test
	public void audio510484AutoPlaysTheLaunchTrackOnAnIdlePlayerOnceItsListIsExpanded() throws Exception
	{
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// The station is stopped in finally, so a failing setup does not leave its port taken for
		// later tests.
		final StationServer station = StationServer.fromSettings();
		try {
			Start.host();
			Robolectric.buildActivity(Audio510484.class,
					new Intent(RuntimeEnvironment.getApplication(), Audio510484.class).putExtra("AutoPlayTrack", 1)).setup();
			// Twenty rounds of Start.idle leave room for the asynchronous steps before auto-play
			// is checked.
			for (int i = 0; i < 20; i++) {
				Start.idle();
			}
		} finally {
			station.stop();
		}
		final AudioService player = Start.service(AudioService.class);
		assertEquals(AudioService.PlaybackState.Playing, player.getState());
		// Extra value 1 must have started the track titled High tone.
		assertEquals("High tone", player.getCurrentItem().title);
	}
}
