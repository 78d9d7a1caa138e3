/*
 * Robolectric checks of app start-up. Launching Audio510409 through Start must show its action-bar
 * title and a four-row playlist. The Glide instance built for the application must decode in
 * ARGB_8888.
 */
package com.mivorio.dev794332.app951380;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AppTest
{
	@Test
	public void launcherEntryOpensScreenWithTitleAndRows() throws Exception
	{
		final Activity screen = Start.launch("Audio510409");
		assertEquals("Morning Tones", ((AppCompatActivity) screen).getSupportActionBar().getTitle());
		final PlaylistAdapter rows = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
		// Index 3 is the last of the four rows.
		assertEquals(4, rows.getItemCount());
		assertEquals("Station live", ((AudioItem) rows.getItem(3)).title);
	}

	@Test
	public void glideModuleFromManifestSetsDecodeFormat() throws Exception
	{
		// getDecodeFormat is not public, so it is reached by reflection and made accessible before
		// invoke.
		final Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
		decodeFormat.setAccessible(true);
		assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(Glide.get(RuntimeEnvironment.getApplication())));
	}
}
