/*
 * Hands out increasing request codes from one process-wide atomic counter, so concurrent callers
 * never get the same value; the first call returns 1001.
 */
package net.mivorio.dev715649.app1005873;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Unique request codes, so that PendingIntents made for different requests never replace each
 * other.
 */
final class RequestCodes {
    private static final AtomicInteger lastCode = new AtomicInteger(1000);

    private RequestCodes() {
    }

    static int next() {
        return lastCode.incrementAndGet();
    }
}
