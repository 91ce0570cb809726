/*
 * Hands out increasing request codes from one process-wide counter.
 */
package com.rennono.baby.crying.sounds;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. Each call gives a new code, so intents that differ only in
 * their extras still get PendingIntents of their own.
 */
final class RequestCodes {
    private static final AtomicInteger lastCode = new AtomicInteger(0);

    private RequestCodes() {
    }

    static int next() {
        // The atomic increment keeps codes distinct across threads; the first code is 1.
        return lastCode.incrementAndGet();
    }
}
