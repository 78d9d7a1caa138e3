package com.mivorio.dev794332.app951380;

final class Audio510420$16 implements ShoutcastInfoLoader.ResultListener
{
	final Audio510420 activity;
	final AudioItem val$item;

	Audio510420$16( final Audio510420 activity, final AudioItem val$item )
	{
		super();
		this.activity = activity;
		this.val$item = val$item;
	}

	@Override
	public final void onResult( final ResultItem resultItem )
	{
		// The result is passed on together with the item this listener was created for.
		this.activity.showTrackInfo( this.val$item, resultItem );
	}

	@Override
	public final void onError( final String lastBadHtml, final int n )
	{
		// Codes -3 and -1 fall through to keep the failing HTML; -2 and any other code are
		// ignored.
		switch ( n )
		{
			case -3:
			case -1:
				this.activity.lastBadHtml = lastBadHtml;
			case -2:
			default:
		}
	}
}
