package com.dev.app.nawal.zoghbi;

import java.util.concurrent.atomic.AtomicInteger;

/** Fresh PendingIntent request codes; seeded from the clock so a restart does not repeat them. */
public final class IdGenerator {

	private static final AtomicInteger NEXT = new AtomicInteger((int) (System.currentTimeMillis() / 1000));

	private IdGenerator() {
	}

	public static int next() {
		return NEXT.incrementAndGet();
	}
}
