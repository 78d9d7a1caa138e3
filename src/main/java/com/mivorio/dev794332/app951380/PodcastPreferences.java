/*
 * Answers the player type with a constant, so every caller gets STREAM whatever context it passes.
 */
package com.mivorio.dev794332.app951380;

import android.content.Context;

/**
 * Player settings; the app plays every source through the streaming player.
 */
public final class PodcastPreferences
{
	private PodcastPreferences()
	{
	}

	public static PlayerType getPlayerType(Context context)
	{
		return PlayerType.STREAM;
	}
}
