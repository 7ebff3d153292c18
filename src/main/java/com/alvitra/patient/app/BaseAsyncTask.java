/*
 * Runs onExecute on the background thread through doInBackground, and handles the optional dialog
 * on the UI thread, in onPreExecute and onPostExecute. A subclass that overrides either of those
 * must call super, or the dialog is not shown or not closed.
 */
package com.alvitra.patient.app;

import android.app.Dialog;
import android.os.AsyncTask;

/**
 * AsyncTask whose work is written in onExecute. A dialog given to the constructor is shown while the
 * task runs and dismissed when it ends.
 */
public abstract class BaseAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    private Dialog mDialog;

    public BaseAsyncTask() {
    }

    public BaseAsyncTask(Dialog dialog) {
        mDialog = dialog;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (mDialog != null) {
            mDialog.show();
        }
    }

    @Override
    protected Result doInBackground(Params... params) {
        return onExecute(params);
    }

    protected abstract Result onExecute(Params... params);

    @Override
    protected void onPostExecute(Result result) {
        super.onPostExecute(result);
        // isShowing skips a dialog that was already closed.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }
}
