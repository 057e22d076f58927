/*
 * Runs a Runnable on the main thread every 500 ms, after the first delay, until stop() is called.
 * The loop posts itself again after each tick, and stop() removes the pending post.
 */
package com.cyvodor.btsidol;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between {@link #start()} and {@link #stop()},
 * for a blinking label.
 */
public class BlinkController {

	private static final long INTERVAL_MILLIS = 500L;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean running;

	private final Runnable loop = new Runnable() {
		@Override
		public void run() {
			tick.run();
			handler.postDelayed(this, INTERVAL_MILLIS);
		}
	};

	public BlinkController(Runnable tick) {
		this.tick = tick;
	}

	/** Starts ticking; does nothing while already started. */
	public void start() {
		// The running flag keeps a second start() from posting a second loop, which would double
		// the tick rate.
		if (!running) {
			running = true;
			handler.postDelayed(loop, INTERVAL_MILLIS);
		}
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(loop);
	}
}
