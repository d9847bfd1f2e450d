/*
 * Hands out increasing ints from one shared atomic counter, so callers on different threads never
 * get the same code; the first call returns 1.
 */
package com.melrilia.nattinatashaaps.apv;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Gives a fresh PendingIntent request code on every call.
 */
public class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    public static int nextId() {
        return lastId.incrementAndGet();
    }
}
