/*
 * Hands out increasing ints from a shared atomic counter, starting at 1, so two concurrent calls
 * get different values.
 */
package com.evlalor.thebestofalanwalker;

import java.util.concurrent.atomic.AtomicInteger;

/** Fresh PendingIntent request codes. */
public class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    /** A request code no earlier call returned. */
    public static int next() {
        return lastId.incrementAndGet();
    }
}
