// Stand-in for New Relic's AsyncTaskInstrumentation (no registry serves New Relic). Own code, an
// analytics stand-in: only starts the task as AsyncTask.execute does.
package com.newrelic.agent.android.instrumentation;

import android.os.AsyncTask;

public class AsyncTaskInstrumentation {

    @SafeVarargs
    public static <Params, Progress, Result> AsyncTask<Params, Progress, Result> execute(
            AsyncTask<Params, Progress, Result> task, Params... params) {
        return task.execute(params);
    }
}
