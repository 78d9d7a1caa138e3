/*
 * A Runnable holding an Audio510439 that closes progress dialog 3 and tells the user, in a long
 * toast, that track info could not be got.
 */
package com.mivorio.dev794332.app951380;

import android.widget.Toast;

final class Audio510439ToastRunnable implements Runnable {

	private final Audio510439 context;
	
	Audio510439ToastRunnable(Audio510439 c) {
		context = c;
	};
	
	/**
	 * Only the dialog is removed and a toast shown. The track-info fields and showingTrackInfo are
	 * left untouched.
	 */
	@Override
	public final void run() {
		context.removeDialog(3);
		Toast.makeText(context, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
