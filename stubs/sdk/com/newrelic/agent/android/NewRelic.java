// Stand-in for the New Relic agent (no registry serves it). Own code, an analytics stand-in:
// starting it records nothing and sends nothing.
package com.newrelic.agent.android;

import android.content.Context;

public class NewRelic {

    private final String token;

    private NewRelic(String token) {
        this.token = token;
    }

    public static NewRelic withApplicationToken(String token) {
        return new NewRelic(token);
    }

    public void start(Context context) {
    }
}
