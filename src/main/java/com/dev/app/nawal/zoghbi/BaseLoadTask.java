/*
 * Makes every lookup task end the same way on the main thread. onPostExecute hands the result on
 * and only then drops the listener, while onCancelled drops it without delivering, so a cancelled
 * task reaches no listener.
 */
package com.dev.app.nawal.zoghbi;

import android.os.AsyncTask;

/**
 * A track-info lookup. Its result reaches the listener on the main thread, once, and never after
 * cancel(true); the listener is let go as soon as the task ends, since it holds an activity.
 */
public abstract class BaseLoadTask<Params, Result> extends AsyncTask<Params, Void, Result> {

	/** Connect and read time-out in ms: a hung lookup would hold up every later one. */
	static final int TIMEOUT = 10000;

	/** Hands the result to the listener. */
	abstract void deliver(Result result);

	/**
	 * Clears the task's listener reference; called last on every ending path.
	 */
	abstract void dropListener();

	@Override
	protected final void onPostExecute(Result result) {
		deliver(result);
		dropListener();
	}

	@Override
	protected final void onCancelled() {
		dropListener();
	}
}
