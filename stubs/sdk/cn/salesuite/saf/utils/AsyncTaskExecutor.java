// Stand-in for the SAF framework's AsyncTaskExecutor (no registry serves SAF). Own code written
// from the app's callers: runs a task on the thread pool, so tasks run side by side.
package cn.salesuite.saf.utils;

import android.os.AsyncTask;

public class AsyncTaskExecutor {

    @SafeVarargs
    public static <T> void executeAsyncTask(AsyncTask<T, ?, ?> task, T... params) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
