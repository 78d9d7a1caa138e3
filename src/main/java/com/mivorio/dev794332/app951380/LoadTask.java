package com.mivorio.dev794332.app951380;

import android.os.AsyncTask;

/**
 * A background lookup of a screen, which the screen can cancel.
 */
public abstract class LoadTask extends AsyncTask<Object, Void, Object>
{
}
