/*
 * Routes a ShoutcastInfoLoader's outcome for one AudioItem back to its Audio510439.
 */
package com.mivorio.dev794332.app951380;

final class Audio510439TrackInfoResultListener implements ShoutcastInfoLoader.ResultListener {

	private final AudioItem item;
	private final Audio510439 context;
	
	Audio510439TrackInfoResultListener(Audio510439 c, AudioItem audioItem) {
		item = audioItem;
		context = c;
	};
	
	@Override
	public final void onResult(ResultItem result) {
		// The item comes from construction, because the loader's result alone doesn't say which
		// track it was for.
		context.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int errorCode) {
		switch (errorCode) {
		// Only these two codes keep the URL on the activity. All other codes are ignored.
		case ShoutcastInfoLoader.ERROR_NOT_SHOUTCAST: // No break - same as next.
		case ShoutcastInfoLoader.ERROR_INVALID:
			// Replaces any earlier bad URL.
			context.lastBadHtml = url;
			break;
		}
	}

}
