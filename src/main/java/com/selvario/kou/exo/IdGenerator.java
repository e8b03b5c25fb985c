package com.selvario.kou.exo;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids that differ within a run of the app, such as PendingIntent request codes.
 */
public class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    public static int next() {
        return lastId.incrementAndGet();
    }
}
