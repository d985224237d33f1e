package com.ixranix.oumkaltoum;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents: each call gives a code not given before in this process, so an
 * equal intent never gets back an earlier PendingIntent with its old extras.
 */
public final class IdGenerator {

    private static final AtomicInteger NEXT = new AtomicInteger(1);

    public static int next() {
        return NEXT.getAndIncrement();
    }
}
