package com.welreria.developer;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, so each PendingIntent gets its own and does not replace an earlier one.
 */
public final class IdGenerator {
    /**
     * The first code is 1. The atomic increment gives concurrent callers different codes.
     */
    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
