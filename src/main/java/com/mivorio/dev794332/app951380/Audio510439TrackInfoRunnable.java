/*
 * Opens dialog 2 for one AudioItem in an Audio510439 using the item alone, after closing dialog 3.
 */
package com.mivorio.dev794332.app951380;

final class Audio510439TrackInfoRunnable implements Runnable {

	private final AudioItem item;
	private final Audio510439 context;
	
	Audio510439TrackInfoRunnable(Audio510439 c, AudioItem audioItem) {
		item = audioItem;
		context = c;
	};
	
	/**
	 * This is the fallback without track info: only the item's own title and description are
	 * shown. Fields must be set before updateTrackInfoViews.
	 */
	@Override
	public final void run() {
		context.removeDialog(3);
		context.clearTrackInfo();
		// The request is ended before the fields are filled, whereas the callback ends it after
		// setting showingTrackInfo.
		context.finishTrackInfoRequest();
		context.trackInfoTitle = item.title;
		context.trackInfoArtist = "";
		context.trackInfoAlbum = "";
		context.trackInfoYear = "";
		context.trackInfoShoutcast = "";
		context.trackInfoDescription = item.description;
		context.updateTrackInfoViews();
		context.showingTrackInfo = true;
		context.showDialog(2);
	}
	
}
