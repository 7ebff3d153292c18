// Stand-in for New Relic's JSONObjectInstrumentation (no registry serves New Relic). Own code, an
// analytics stand-in: only parses the text as org.json does.
package com.newrelic.agent.android.instrumentation;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONObjectInstrumentation {

    public static JSONObject init(String json) throws JSONException {
        return new JSONObject(json);
    }
}
