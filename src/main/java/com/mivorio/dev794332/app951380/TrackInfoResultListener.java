package com.mivorio.dev794332.app951380;

/**
 * Forwards results to the activity. Only error codes -3 and -1 store the queried URL in
 * lastBadHtml.
 */
final class TrackInfoResultListener implements ShoutcastInfoLoader.ResultListener
{
    final AudioItem item;
    final Audio510484 audio;

    TrackInfoResultListener(final Audio510484 audio, final AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(final ResultItem result)
    {
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(final String url, final int errorCode)
    {
        switch (errorCode)
        {
        case ShoutcastInfoLoader.ERROR_NOT_SHOUTCAST:   // Keep the URL
        case ShoutcastInfoLoader.ERROR_INVALID:   // Keep the URL
            audio.lastBadHtml = url;
            break;
        default:
            break;
        }
    }
}
