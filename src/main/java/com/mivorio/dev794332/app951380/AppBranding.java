/*
 * Reads the app label's resource id from the application info and turns an id into text; an id of
 * 0 falls back to the label the package manager loads.
 */
package com.mivorio.dev794332.app951380;

import android.content.Context;

/**
 * The app's name as the screens show it.
 */
public final class AppBranding
{
	private AppBranding()
	{
	}

	public static int getAppNameResId(Context context)
	{
		return context.getApplicationInfo().labelRes;
	}

	public static String getAppName(Context context, int resId)
	{
		return resId != 0 ? context.getString(resId)
				: context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
