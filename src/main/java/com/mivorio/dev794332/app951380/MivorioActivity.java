/*
 * Each screen is set up in onCreate: the subclass's setContentView runs first, then, when the
 * toolbar is enabled, the Up arrow is shown if the subclass reports its parent as reachable. Up
 * presses are resolved by findParent, which walks the subclass's list of class names and returns
 * the first one that loads and is not the screen's own class. That class is started with
 * CLEAR_TOP, and the current screen is finished.
 */
package com.mivorio.dev794332.app951380;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets their content and toolbar, and offers Up navigation when a
 * parent screen named in the parent class names array exists.
 */
public abstract class MivorioActivity extends AppCompatActivity
{
	/**
	 * Decides whether an activity's parent screen can be reached.
	 */
	public static class ParentChecker
	{
		/**
		 * True only for screens of this base class whose parent list names a loadable class other
		 * than their own.
		 */
		public boolean isReachable(Activity activity, String style)
		{
			return activity instanceof MivorioActivity && findParent((MivorioActivity) activity) != null;
		}
	}

	protected abstract void setContentView();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract boolean isParentReachable();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isToolbarEnabled();

	/**
	 * The first class named in the parent class names array that exists and is not the
	 * activity's own.
	 */
	static Class<?> findParent(MivorioActivity activity)
	{
		final String[] names = activity.getParentClassNamesArray();
		if (names != null) {
			for (String name : names) {
				try {
					// A name that does not load is skipped, so the list can name classes that are
					// not part of the app and fall through to the next entry.
					final Class<?> parent = Class.forName(name);
					// A screen that names itself is passed over, so Up never restarts the same
					// screen class.
					if (parent != activity.getClass()) {
						return parent;
					}
				} catch (ClassNotFoundException e) {
					// not part of this app
				}
			}
		}
		return null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Runs before the action bar is fetched, so whatever bar the subclass installs while
		// setting its content is the one configured here.
		setContentView();
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null && isToolbarEnabled()) {
			actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	protected void setToolbarTitle(int resId)
	{
		setTitle(resId);
	}

	/**
	 * Called with a toolbar colour and a title colour picked for it; -1 means none.
	 */
	protected void onToolbarSwatchReady(int swatch, int titleColor)
	{
	}

	public void onDelayedAdLoad()
	{
	}

	/**
	 * By default this returns the framework's answer for the menu.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflate)
	{
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Only the home button is handled here; when no parent resolves, it falls through to the
		// framework's handling.
		if (item.getItemId() == android.R.id.home) {
			final Class<?> parent = findParent(this);
			if (parent != null) {
				// CLEAR_TOP returns to an existing instance of the parent by removing the screens
				// above it, and finish() drops this screen even when the parent was not on the
				// stack.
				startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				finish();
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}
}
