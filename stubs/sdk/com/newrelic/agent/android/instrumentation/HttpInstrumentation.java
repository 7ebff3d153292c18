// Stand-in for New Relic's HttpInstrumentation (no registry serves New Relic). Own code, an
// analytics stand-in: hands the connection back unchanged.
package com.newrelic.agent.android.instrumentation;

import java.net.URLConnection;

public class HttpInstrumentation {

    public static URLConnection openConnection(URLConnection connection) {
        return connection;
    }
}
