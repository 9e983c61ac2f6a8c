/*
 * Keeps one process-wide atomic counter; each next() call, from any thread, returns a new value,
 * starting at 1.
 */
package com.mivorio.dev455392.app973210;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that do not repeat, so PendingIntents never match each other.
 */
public final class IdGenerator {
    private static final AtomicInteger last = new AtomicInteger();

    private IdGenerator() {
    }

    public static int next() {
        return last.incrementAndGet();
    }
}
