/*
 * Hands out numbered tokens for calls and screen shares; any later prepare, cancel or retire
 * increments the counter and makes earlier tokens stale.
 */
package com.jalralix.room;

import java.util.concurrent.atomic.AtomicInteger;

/** Owns call/share session freshness. */
final class SessionEpochs {
    private final AtomicInteger calls = new AtomicInteger();
    private final AtomicInteger screens = new AtomicInteger();

    int prepareCall() {
        return calls.incrementAndGet();
    }

    int prepareScreen() {
        return screens.incrementAndGet();
    }

    /**
     * Example: prepareCall returns 3, then cancelAll sets the counter to 4, so allowsCall(3) is
     * false.
     */
    boolean allowsCall(int token) {
        return token > 0 && calls.get() == token;
    }

    boolean allowsScreen(int token) {
        return token > 0 && screens.get() == token;
    }

    void cancelScreen() {
        screens.incrementAndGet();
    }

    void cancelAll() {
        calls.incrementAndGet();
        screens.incrementAndGet();
    }

    void retireCall(int token) {
        // Advances only while the token is still current, so a stale token never invalidates a
        // newer call.
        if (token > 0) calls.compareAndSet(token, token + 1);
    }

    void retireScreen(int token) {
        if (token > 0) screens.compareAndSet(token, token + 1);
    }
}
