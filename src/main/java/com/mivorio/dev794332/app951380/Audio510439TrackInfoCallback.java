/*
 * Writes a track-info lookup result for one AudioItem into an Audio510439 and opens dialog 2 with
 * it. Title and description are taken from the item, whatever the lookup found.
 */
package com.mivorio.dev794332.app951380;

final class Audio510439TrackInfoCallback implements TrackInfoCallback {

	private final AudioItem item;
	private final Audio510439 context;
	
	Audio510439TrackInfoCallback(Audio510439 c, AudioItem audioItem) {
		item = audioItem;
		context = c;
	};
	
	/**
	 * A null info clears artist, album and year to empty strings. The Shoutcast field is always
	 * cleared. All fields must be set before updateTrackInfoViews and showDialog read them.
	 */
	@Override
	public final void onTrackInfo(TrackInfo info) {
		context.removeDialog(3);
		context.clearTrackInfo();
		context.trackInfoTitle = item.title;
		if (info != null) {
			context.trackInfoArtist = info.artist;
			context.trackInfoAlbum = info.album;
			context.trackInfoYear = info.year;
		} else {
			context.trackInfoArtist = "";
			context.trackInfoAlbum = "";
			context.trackInfoYear = "";
		}
		context.trackInfoShoutcast = "";
		context.trackInfoDescription = item.description;
		context.updateTrackInfoViews();
		context.showingTrackInfo = true;
		// The request ends after the flag is set and just before dialog 2 is shown.
		context.finishTrackInfoRequest();
		context.showDialog(2);
	}
	
}
