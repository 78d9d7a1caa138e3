/*
 * Ends a track-info request for an Audio510409 that got no result: it closes progress dialog 3 and
 * shows a long toast, leaving every track-info field as it was.
 */
package com.mivorio.dev794332.app951380;

import android.widget.Toast;

final class Audio510409ToastRunnable implements Runnable
{
	final Audio510409 activity;

	Audio510409ToastRunnable( final Audio510409 activity )
	{
		super();
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		// Removes dialog 3 and shows a message instead of the track info dialog.
		this.activity.removeDialog( 3 );
		Toast.makeText( this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}
}
