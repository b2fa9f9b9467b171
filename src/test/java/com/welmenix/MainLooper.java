/*
 * Polls a condition on the test thread, idling Robolectric's main looper and sleeping 20 ms
 * between checks, and fails the test once the time limit passes.
 */
package com.welmenix;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Runs the main looper, where the app's tasks report their end, until a condition holds. */
public final class MainLooper {

    private MainLooper() {
    }

    public static void idleUntil(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One last idle runs whatever was posted while the condition was turning true.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
