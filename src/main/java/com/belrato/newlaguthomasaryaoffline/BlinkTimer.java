/*
 * Calls the wrapped Runnable on the main looper every 500 ms while started. The first call comes
 * one tick after start(), and stop() removes the tick still waiting to run.
 */
package com.belrato.newlaguthomasaryaoffline;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its Runnable on the main thread at a steady tick between start() and stop().
 */
public class BlinkTimer {
	private static final long TICK_MILLIS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable runnable;
	private boolean running;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			if (running) {
				runnable.run();
				handler.postDelayed(this, TICK_MILLIS);
			}
		}
	};

	public BlinkTimer(Runnable runnable) {
		this.runnable = runnable;
	}

	public void start() {
		// The guard keeps a second start() from posting a second tick chain, which would double
		// the rate.
		if (!running) {
			running = true;
			handler.postDelayed(tick, TICK_MILLIS);
		}
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(tick);
	}
}
