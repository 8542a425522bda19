package com.music.mankirtaulakhsongs;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out distinct request codes, so that PendingIntents do not replace each other. */
final class PendingRequest {
    private static final AtomicInteger nextCode = new AtomicInteger(1000);

    private PendingRequest() {
    }

    static int nextRequestCode() {
        return nextCode.getAndIncrement();
    }
}
