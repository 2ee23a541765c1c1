/*
 * Calls the given tick every 500 ms on the main looper until stopped; run reposts itself after
 * each tick, and the running flag keeps start from chaining a second schedule.
 */
package com.dev.app.nawal.zoghbi;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick every half second on the main thread, e.g. to blink the time while paused. */
public class BlinkController implements Runnable {

	private static final long INTERVAL_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean running;

	public BlinkController(Runnable tick) {
		this.tick = tick;
	}

	/** A second start while running keeps the one schedule. */
	public void start() {
		if (!running) {
			running = true;
			handler.postDelayed(this, INTERVAL_MS);
		}
	}

	public void stop() {
		running = false;
		// Removing the posted run is what ends the chain, since run never checks the flag.
		handler.removeCallbacks(this);
	}

	@Override
	public void run() {
		tick.run();
		handler.postDelayed(this, INTERVAL_MS);
	}
}
