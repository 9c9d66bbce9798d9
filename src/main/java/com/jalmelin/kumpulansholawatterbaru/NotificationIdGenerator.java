package com.jalmelin.kumpulansholawatterbaru;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a new number on every call, so that PendingIntents that differ only in their extras
 * are kept apart by their request codes.
 */
public final class NotificationIdGenerator {

    private static final AtomicInteger last = new AtomicInteger();

    private NotificationIdGenerator() {
    }

    public static int next() {
        return last.incrementAndGet();
    }
}
