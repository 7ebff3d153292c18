/*
 * Runs AppStartTest through JUnit, prints every failure's stack trace and then a pass/fail tally,
 * and ends the process with an exit status that reports the outcome.
 */
package com.alvitra.patient.start;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The README's start command: the app from its launcher under Robolectric, with the real
 * MyApplication, against the stand-in server; each screen's texts printed, its picture under
 * target/screens.
 */
public class StartApp {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppStartTest.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // Failed tests are included in the run count, so passes are runs minus failures: for
        // example, 3 run with 1 failure prints "2 passed, 1 failed".
        System.out.println((result.getRunCount() - result.getFailureCount()) + " passed, " + result.getFailureCount() + " failed");
        // A nonzero status lets a calling script tell a failed run from a passed one.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
