/*
 * An atomic counter starting at 0 hands out 1, 2, 3 and so on, never repeating a code across
 * threads in one process.
 */
package com.cyvodor.btsidol;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out a new request code for each PendingIntent, so that none reuses another's extras. */
public final class RequestCodes {

	private static final AtomicInteger last = new AtomicInteger();

	private RequestCodes() {
	}

	public static int next() {
		return last.incrementAndGet();
	}
}
