/*
 * Test classes extend this base to inherit its static JUnit class hooks, and JUnit runs a
 * superclass's @BeforeClass before the subclass's own.
 */
package com.alvitra.patient.start;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import standin.server.StandInServer;

/** A test class that runs against the stand-in server, started, as seeded, before its first test and stopped after its last. */
public abstract class WithStandInServer {

    @BeforeClass
    public static void startServer() {
        StandInServer.start();
    }

    @AfterClass
    public static void stopServer() {
        StandInServer.stop();
    }
}
