/*
 * Tests what a launched screen shows: its title, an empty ad container, controls tinted from the
 * toolbar theme and no Up arrow. It also covers Up navigation for a screen that names a parent,
 * and how AspectRatioImageView measures against an ancestor view. Screens come from Start.launch,
 * while ChildScreen is built directly after Start.host.
 */
package com.mivorio.dev794332.app951380;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest
{
	/** The dark toolbar overlay's text colours. */
	private static final int PRIMARY = 0xFFFFFFFF;
	/**
	 * 0xB3 is 179 of 255, so secondary items are white at about 70 percent opacity.
	 */
	private static final int SECONDARY = 0xB3FFFFFF;

	/** A screen whose parent is named, as activity_000_classes would name it. */
	public static class ChildScreen extends Audio510409
	{
		@Override
		public String[] getParentClassNamesArray()
		{
			// The first name is expected not to resolve; the test requires Up to start the second.
			return new String[] { "com.example.Missing", Audio510420.class.getName() };
		}
	}

	@Test
	public void screenOpensWithTitleControlsListAndEmptyAdContainerColouredFromTheToolbarTheme() throws Exception
	{
		final Activity screen = Start.launch("Audio510439");
		assertEquals("Station Mix", ((AppCompatActivity) screen).getSupportActionBar().getTitle());
		assertEquals(0, ((LinearLayout) screen.findViewById(R.id.contentAdLayout)).getChildCount());
		// Play and pause are tinted with the primary colour, the text views use it as text colour,
		// and the mode indicators get the secondary one.
		for (int id : new int[] { R.id.play, R.id.pause }) {
			assertEquals(new PorterDuffColorFilter(PRIMARY, PorterDuff.Mode.SRC_IN), ((ImageView) screen.findViewById(id)).getColorFilter());
		}
		for (int id : new int[] { R.id.track_title, R.id.time_current, R.id.time_total }) {
			assertEquals(PRIMARY, ((TextView) screen.findViewById(id)).getCurrentTextColor());
		}
		for (int id : new int[] { R.id.indicator_shuffle, R.id.indicator_repeat }) {
			assertEquals(new PorterDuffColorFilter(SECONDARY, PorterDuff.Mode.SRC_IN), ((ImageView) screen.findViewById(id)).getColorFilter());
		}
		assertEquals(0, ((AppCompatActivity) screen).getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
	}

	@Test
	public void namedParentScreenIsOfferedAsUp() throws Exception
	{
		// Start.host binds the services here because ChildScreen is not reached through
		// Start.launch.
		Start.host();
		final ChildScreen screen = Robolectric.buildActivity(ChildScreen.class).setup().get();
		assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		// Pressing home must start the named parent and finish the child.
		screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertEquals(Audio510420.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void aspectRatioImageViewMeasuresToItsReferenceAncestor()
	{
		final FrameLayout frame = new FrameLayout(RuntimeEnvironment.getApplication());
		frame.setId(R.id.recycler);
		// The frame is the ancestor relativeTo points at: it carries the recycler id and 400 by
		// 300 layout params.
		frame.setLayoutParams(new ViewGroup.LayoutParams(400, 300));
		final AspectRatioImageView image = new AspectRatioImageView(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet()
				.addAttribute(R.attr.adjust, "width|height").addAttribute(R.attr.relativeTo, "@id/recycler")
				.addAttribute(R.attr.widthRatio, "0.5").addAttribute(R.attr.heightRatio, "0.5").build());
		final ShapeDrawable picture = new ShapeDrawable();
		picture.setIntrinsicWidth(100);
		picture.setIntrinsicHeight(50);
		image.setImageDrawable(picture);
		frame.addView(image);
		image.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
		// Expected 200 by 100: half the frame's width is 200, and the drawable's 100 by 50 shape
		// gives 100 at that width, below half the height (150). The 1000 exact specs do not decide
		// it.
		assertEquals(200, image.getMeasuredWidth());
		assertEquals(100, image.getMeasuredHeight());
	}
}
