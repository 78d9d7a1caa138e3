/*
 * Takes the result of a track-info lookup for one AudioItem and writes it into the Audio510420
 * activity's trackInfo fields, which updateTrackInfoViews then puts on screen before dialog 2
 * opens. Title and description always come from the item, and only artist, album and year come
 * from the lookup.
 */
package com.mivorio.dev794332.app951380;

final class Audio510420TrackInfoCallback implements TrackInfoCallback
{
	final Audio510420 activity;
	final AudioItem item;

	Audio510420TrackInfoCallback( final Audio510420 activity, final AudioItem item )
	{
		super();
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo( final TrackInfo trackInfo )
	{
		// Dialog 3 is removed before the track fields are filled and dialog 2 is shown.
		this.activity.removeDialog( 3 );
		this.activity.clearTrackInfo();
		this.activity.trackInfoTitle = this.item.title;
		// With no track info, artist, album and year are blanked so no values from an earlier
		// track remain.
		if ( trackInfo != null )
		{
			this.activity.trackInfoArtist = trackInfo.artist;
			this.activity.trackInfoAlbum = trackInfo.album;
			this.activity.trackInfoYear = trackInfo.year;
		}
		else
		{
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		// Always cleared here, whatever the lookup returned.
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.updateTrackInfoViews();
		// Set before showDialog(2) so the flag is already true when the dialog is shown.
		this.activity.showingTrackInfo = true;
		// The request is ended only after the views are filled and the flag is set, just before
		// dialog 2 opens.
		this.activity.finishTrackInfoRequest();
		this.activity.showDialog( 2 );
	}
}
