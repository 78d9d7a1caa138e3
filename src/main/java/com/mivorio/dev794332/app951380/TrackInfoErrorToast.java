/*
 * Runnable that closes progress dialog 3 and shows a long toast saying that track info could not
 * be retrieved.
 */
package com.mivorio.dev794332.app951380;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {

    final Audio510452 owner;

    TrackInfoErrorToast(Audio510452 owner) { this.owner = owner; }

    @Override
    public void run() {

        // Dismiss the progress dialog
        owner.removeDialog(3);

        Toast toast = Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        toast.show();
    }
}
