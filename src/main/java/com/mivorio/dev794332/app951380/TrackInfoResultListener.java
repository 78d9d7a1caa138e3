package com.mivorio.dev794332.app951380;

/**
 * Forwards results to the activity. Only error codes -3 and -1 store the returned HTML in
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
    public final void onError(final String html, final int errorCode)
    {
        switch (errorCode)
        {
        case -3:   // Keep the HTML
        case -1:   // Keep the HTML
            audio.lastBadHtml = html;
            break;
        default:
            break;
        }
    }
}
