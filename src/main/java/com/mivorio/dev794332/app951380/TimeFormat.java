/*
 * Converts milliseconds to whole seconds, truncating: 3725000 ms is 3725 s and shows as 1:02:05,
 * while 65000 ms shows as 1:05.
 */
package com.mivorio.dev794332.app951380;

import java.util.Locale;

/**
 * Formats a play time: m:ss, or h:mm:ss from one hour on.
 */
public final class TimeFormat
{
	private TimeFormat()
	{
	}

	public static String format(int milliseconds)
	{
		final int seconds = milliseconds / 1000;
		if (seconds >= 3600) {
			return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
