package com.zebra.sdk.util.internal;

/**
 * Sleeps without a checked exception. An interrupt ends the sleep early and stays set on the
 * thread.
 */
public class Sleeper {

    private Sleeper() {
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
