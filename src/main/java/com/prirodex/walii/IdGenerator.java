/*
 * Hands out ints from one counter shared across the process, each call to next returning one more
 * than the last, starting at 1.
 */
package com.prirodex.walii;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Distinct ids for PendingIntent request codes, so a new PendingIntent never reuses the extras of
 * an older one.
 */
public class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    public static int next() {
        return lastId.incrementAndGet();
    }
}
