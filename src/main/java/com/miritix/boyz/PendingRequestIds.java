/*
 * Hands out request codes from an AtomicInteger, so concurrent callers in one process never
 * receive the same code.
 */
package com.miritix.boyz;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. They outlive the process, so the sequence starts from the
 * clock: a code used before would return the old PendingIntent with its old extras.
 */
public final class PendingRequestIds {
    /**
     * Seeded with whole seconds since the epoch: a process started 100 s after another begins 100
     * higher.
     */
    private static final AtomicInteger NEXT = new AtomicInteger((int) (System.currentTimeMillis() / 1000));

    private PendingRequestIds() {
    }

    public static int next() {
        return NEXT.incrementAndGet();
    }
}
