/*
 * A repeating main-thread ticker: a self-reposting Runnable, with a running flag that keeps
 * start() idempotent.
 */
package com.mivorio.dev794332.app951380;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second from start() until stop().
 */
public class BlinkTimer
{
	private static final long PERIOD_MILLIS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable task;
	private boolean running;
	private final Runnable tick = new Runnable()
	{
		@Override
		public void run()
		{
			task.run();
			// Reposts itself after each run, so the first run comes half a second after start()
			// and the next every half second after that.
			handler.postDelayed(this, PERIOD_MILLIS);
		}
	};

	public BlinkTimer(Runnable task)
	{
		this.task = task;
	}

	public void start()
	{
		// The guard keeps repeated start() calls from queuing several ticks at once.
		if (!running) {
			running = true;
			handler.postDelayed(tick, PERIOD_MILLIS);
		}
	}

	public void stop()
	{
		running = false;
		// Removing the pending tick ends the cycle, and start() can post again afterwards.
		handler.removeCallbacks(tick);
	}
}
