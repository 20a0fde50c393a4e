package com.welvoro.hicampus;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Runs the main looper until a condition holds (Volley and Glide deliver their results through it). */
public final class Idle {
    private Idle() {
    }

    /**
     * On timeout this returns false instead of throwing. With () -> false it is a fixed wait of
     * timeoutMillis.
     */
    public static boolean until(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idle();
            // The sleep gives background threads time to post their results before the next idle.
            Thread.sleep(10);
        }
        return true;
    }
}
