package com.SoldeDex.andapps18;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, unique in the process. Seeded from the clock so codes of an
 * earlier run, whose PendingIntents may still exist, are not reused at once.
 */
public final class IdGenerator {
    private static final AtomicInteger last =
            new AtomicInteger((int) (System.currentTimeMillis() & 0x3fffffff));

    private IdGenerator() {
    }

    /** Never negative. */
    public static int nextId() {
        return last.incrementAndGet() & 0x7fffffff;
    }
}
