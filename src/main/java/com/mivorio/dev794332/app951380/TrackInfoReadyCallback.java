/*
 * Callback that copies a lookup result into the activity's track-info fields. Title and
 * description come from the item, and artist, album and year come from the TrackInfo. It then
 * updates the views, marks the request finished and shows dialog 2.
 */
package com.mivorio.dev794332.app951380;

final class TrackInfoReadyCallback implements TrackInfoCallback
{
    final AudioItem item;
    final Audio510484 audio;

    TrackInfoReadyCallback(final Audio510484 audio, final AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info)
    {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.trackInfoTitle = item.title;

        // A null info still produces the dialog, with blank artist, album and year and only the
        // title and description filled.
        if (info != null)
        {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        }
        else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }

        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;

        audio.finishTrackInfoRequest();
        audio.showDialog(2);
    }
}
