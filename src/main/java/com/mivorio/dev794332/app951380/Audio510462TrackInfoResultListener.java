/*
 * Passes Shoutcast info results for one item to the owner's showTrackInfo, and on error records
 * the failing URL for two specific error codes.
 */
package com.mivorio.dev794332.app951380;

final class Audio510462TrackInfoResultListener implements ShoutcastInfoLoader.ResultListener
{
	final Audio510462 owner;
	final AudioItem item;

	Audio510462TrackInfoResultListener(Audio510462 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(ResultItem resultItem)
	{
		// Each result is paired with the item given at construction.
		this.owner.showTrackInfo(this.item, resultItem);
	}

	@Override
	public final void onError(String url, int code)
	{
        // Only these two codes store the URL in lastBadHtml; other codes are dropped.
        if ((code == ShoutcastInfoLoader.ERROR_NOT_SHOUTCAST) || (code == ShoutcastInfoLoader.ERROR_INVALID))
        {
            this.owner.lastBadHtml = url;
        }
	}
}
