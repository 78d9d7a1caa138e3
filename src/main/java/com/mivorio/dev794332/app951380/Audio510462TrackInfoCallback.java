/*
 * Fills the owner's track-info fields when a TrackInfoCallback result arrives, then shows dialog
 * 2. The item supplies the title and description; artist, album and year come from trackInfo, or
 * are blank when it is null, and the Shoutcast field is always blanked. The fields are set and the
 * views updated before the request is finished and the dialog shown.
 */
package com.mivorio.dev794332.app951380;

final class Audio510462TrackInfoCallback implements TrackInfoCallback
{
	final Audio510462 owner;
	final AudioItem item;

	Audio510462TrackInfoCallback(Audio510462 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this.owner.removeDialog(3);
		Audio510462.clearTrackInfo(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        if (trackInfo != null)
        {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        }
        else
        {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio510462.updateTrackInfoViews(this.owner);
        this.owner.showingTrackInfo = true;
        Audio510462.finishTrackInfoRequest(this.owner);
        this.owner.showDialog(2);
	}
}
