package com.mivorio.dev794332.app951380;

final class MetadataResultListener implements ShoutcastInfoLoader.ResultListener {

    final Audio510452 owner;
    final AudioItem item;

    MetadataResultListener(Audio510452 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onResult(ResultItem r) {
        Audio510452.showTrackInfo(owner, item, r);
    }

    @Override
    public void onError(String url, int code) {
        // Only statuses -3 and -1 keep the URL as lastBadHtml. All other errors are ignored
        // here.
        if (code == ShoutcastInfoLoader.ERROR_NOT_SHOUTCAST || code == ShoutcastInfoLoader.ERROR_INVALID) {
            owner.lastBadHtml = url;
        }
    }
}
