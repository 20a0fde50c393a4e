package com.welvoro.hicampus;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/** The start command's entry point (mvn -q test-compile exec:exec@start): runs LaunchApp through JUnitCore. */
public final class StartApp {
    private StartApp() {
    }

    public static void main(String[] args) {
        Result result = new JUnitCore().run(LaunchApp.class);
        // Traces go to stderr, so stdout carries only the one OK/FAILED line.
        for (Failure f : result.getFailures()) {
            System.err.println(f.getTrace());
        }
        System.out.println(result.wasSuccessful() ? "StartApp: OK" : "StartApp: FAILED");
        // Volley and Glide worker threads are not daemons: exit explicitly
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
