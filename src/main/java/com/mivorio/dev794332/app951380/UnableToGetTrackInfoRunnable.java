/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast,
 * using the activity as context.
 */
package com.mivorio.dev794332.app951380;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable
{
    final Audio510484 audio;

    UnableToGetTrackInfoRunnable(final Audio510484 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
