/*
 * Passes a ShoutcastInfoLoader's outcome for one AudioItem back to an Audio510409. A result goes
 * to showTrackInfo together with that item, and the two error codes named first in the switch
 * store the reported string in the activity's lastBadHtml.
 */
package com.mivorio.dev794332.app951380;

final class Audio510409TrackInfoResultListener implements ShoutcastInfoLoader.ResultListener
{
	final Audio510409 activity;
	final AudioItem item;

	Audio510409TrackInfoResultListener( final Audio510409 activity, final AudioItem item )
	{
		super();
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult( final ResultItem resultItem )
	{
		// The result is passed on together with the item this listener was created for.
		this.activity.showTrackInfo( this.item, resultItem );
	}

	@Override
	public final void onError( final String lastBadHtml, final int code )
	{
		// Codes -3 and -1 fall through to keep the failing URL; -2 and any other code are
		// ignored.
		switch ( code )
		{
			case ShoutcastInfoLoader.ERROR_NOT_SHOUTCAST:
			case ShoutcastInfoLoader.ERROR_INVALID:
				// Overwrites any earlier value, so only the latest bad one is kept.
				this.activity.lastBadHtml = lastBadHtml;
			case ShoutcastInfoLoader.ERROR_UNREACHABLE:
			default:
		}
	}
}
