/*
 * Callback that takes a TrackInfo result for an AudioItem and closes the progress dialog. It
 * clears and then refills the owner's track-info fields: title and description come from the item,
 * while artist, album and year come from the result, or are left blank when the result is null. It
 * then refreshes the views, finishes the request and opens dialog 2.
 */
package com.mivorio.dev794332.app951380;

final class TrackInfoLoadCallback implements TrackInfoCallback {

    final Audio510452 owner;
    final AudioItem item;

    TrackInfoLoadCallback(Audio510452 owner, AudioItem item) {

        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is the progress dialog, dialog 2 the track info dialog
        owner.removeDialog(3);
        Audio510452.clearTrackInfo(owner);
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The Shoutcast field is always blank on this path.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio510452.updateTrackInfoViews(owner);
        // Set before the refresh so finishTrackInfoRequest() sees that track info is showing.
        owner.showingTrackInfo = true;
        Audio510452.finishTrackInfoRequest(owner);
        owner.showDialog(2);
    }
}
