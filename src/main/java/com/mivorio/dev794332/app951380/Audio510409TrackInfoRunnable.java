/*
 * Shows track info for one AudioItem in an Audio510409 when no lookup data is available. Dialog 3
 * is closed and dialog 2 opens with the item's title and description.
 */
package com.mivorio.dev794332.app951380;

final class Audio510409TrackInfoRunnable implements Runnable
{
	final Audio510409 activity;
	final AudioItem item;

	Audio510409TrackInfoRunnable( final Audio510409 activity, final AudioItem item )
	{
		super();
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Fallback that shows the item's own title and description with all other track fields
		// blanked.
		this.activity.removeDialog( 3 );
		this.activity.clearTrackInfo();
		// Unlike the callback, this ends the request before the fields are filled, rather than
		// after setting the flag.
		this.activity.finishTrackInfoRequest();
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.updateTrackInfoViews();
		// Set before showDialog(2), as in the track-info callback.
		this.activity.showingTrackInfo = true;
		this.activity.showDialog( 2 );
	}
}
