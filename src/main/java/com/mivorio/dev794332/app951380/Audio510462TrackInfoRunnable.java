/*
 * Shows track info for an item using only its title and description, leaving artist, album, year
 * and Shoutcast blank, after removing dialog 3; it then opens dialog 2.
 */
package com.mivorio.dev794332.app951380;

final class Audio510462TrackInfoRunnable implements Runnable
{
	final Audio510462 owner;
	final AudioItem item;

	Audio510462TrackInfoRunnable(Audio510462 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		this.owner.removeDialog(3);
		Audio510462.clearTrackInfo(this.owner);
		// The request is finished before the fields are set, unlike in the callback path.
		Audio510462.finishTrackInfoRequest(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio510462.updateTrackInfoViews(this.owner);
        // The flag is set before the dialog opens, as in the callback path.
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
	}
}
