package com.mivorio.dev794332.app951380;

final class Audio510420$18 implements Runnable
{
	final Audio510420 activity;
	final AudioItem val$item;

	Audio510420$18( final Audio510420 activity, final AudioItem val$item )
	{
		super();
		this.activity = activity;
		this.val$item = val$item;
	}

	@Override
	public final void run()
	{
		// Fallback that shows the item's own title and description with all other track fields
		// blanked.
		this.activity.removeDialog( 3 );
		this.activity.clearTrackInfo();
		this.activity.finishTrackInfoRequest();
		this.activity.trackInfoTitle = this.val$item.title;
		final Audio510420 activity = this.activity;
		final String trackInfoArtist = "";
		activity.trackInfoArtist = trackInfoArtist;
		activity.trackInfoAlbum = trackInfoArtist;
		activity.trackInfoYear = trackInfoArtist;
		activity.trackInfoShoutcast = trackInfoArtist;
		activity.trackInfoDescription = this.val$item.description;
		this.activity.updateTrackInfoViews();
		// Set before showDialog(2), as in the track-info callback.
		this.activity.showingTrackInfo = true;
		this.activity.showDialog( 2 );
	}
}
