/*
 * Runnable that fills the activity's track-info fields from the item alone, with blank artist,
 * album, year and shoutcast fields, after removing dialog 3 and clearing and finishing the
 * request, then refreshes the views and shows dialog 2.
 */
package com.mivorio.dev794332.app951380;

final class ShowTrackInfoRunnable implements Runnable
{
    final AudioItem item;
    final Audio510484 audio;

    ShowTrackInfoRunnable(final Audio510484 audio, final AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.finishTrackInfoRequest();

        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);

    }
}
