/*
 * A Runnable that removes dialog 3 from the owner and shows a long toast with the
 * unable-to-get-track-info message.
 */
package com.mivorio.dev794332.app951380;

import android.widget.Toast;

final class Audio510462ToastRunnable implements Runnable
{
	final Audio510462 owner;

	Audio510462ToastRunnable(Audio510462 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
