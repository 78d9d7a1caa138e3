package com.mivorio.dev794332.app951380;

final class TrackInfoFallback implements Runnable {

    final Audio510452 owner;
    final AudioItem item;

    TrackInfoFallback(Audio510452 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    public void run () {

        // Dialog 3 is the progress dialog, dialog 2 the track info dialog
        owner.removeDialog(3);

        // The request is finished before the fields below are set. Only title and description come
        // from the item; the other fields stay blank.
        Audio510452.clearTrackInfo(owner);
        Audio510452.finishTrackInfoRequest(owner);

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio510452.updateTrackInfoViews(owner);
        owner.showingTrackInfo = true;

        owner.showDialog(2);
    }
}
