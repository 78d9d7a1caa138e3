/*
 * TrackInfoTask's onPostExecute passes its result straight to this callback.
 */
package com.mivorio.dev794332.app951380;

/**
 * Receives a track's tags on the UI thread; null when none could be read.
 */
public interface TrackInfoCallback
{
	void onTrackInfo(TrackInfo trackInfo);
}
