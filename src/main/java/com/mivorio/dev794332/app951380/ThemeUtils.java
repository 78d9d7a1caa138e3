/*
 * Static helpers that read values from a context's theme. resolveResourceId asks the theme for an
 * attribute and returns 0 when it does not resolve. The colour getters read one attribute through
 * obtainStyledAttributes and recycle the TypedArray in a finally block, so the array is freed even
 * if reading throws. Missing colours fall back to 0, or to the primary colour the caller passes
 * in.
 */
package com.mivorio.dev794332.app951380;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from the current theme.
 */
public final class ThemeUtils
{
	private ThemeUtils()
	{
	}

	/**
	 * The resource an attribute of the theme points at, or 0 when it does not resolve.
	 */
	public static int resolveResourceId(Context context, int attr)
	{
		final TypedValue value = new TypedValue();
		// Passing true follows references through to the final resource, so resourceId is that end
		// resource rather than an intermediate attribute.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	public static Context getThemedContext(Context context, int theme)
	{
		return new ContextThemeWrapper(context, theme);
	}

	public static int getTextColor(Context context)
	{
		return resolveColorAttr(context, android.R.attr.textColorPrimary);
	}

	/**
	 * The theme's secondary text colour, or the primary one when it has none.
	 */
	public static int getSecondaryTextColor(Context context, int primary)
	{
		final TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.textColorSecondary });
		try {
			return a.hasValue(0) ? a.getColor(0, primary) : primary;
		} finally {
			a.recycle();
		}
	}

	public static int resolveColorAttr(Context context, int attr)
	{
		final TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		try {
			// An attribute the theme lacks yields 0, which is a fully transparent colour.
			return a.getColor(0, 0);
		} finally {
			a.recycle();
		}
	}
}
