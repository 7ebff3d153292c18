/*
 * Shows a full-screen, untitled loading layout and installs the app's extra dex files on a
 * background AsyncTask. After that task ends it tells MyApplication the install is done, then ends
 * the whole process.
 */
package com.alvitra.patient.activity;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.multidex.MultiDex;
import android.view.WindowManager;

import com.alvitra.patient.MyApplication;
import com.alvitra.patient.R;
import com.alvitra.patient.utility.MLog;

public class LoadResActivity extends Activity {

    @Override
    public void onCreate(Bundle bundle) {
        // The title feature has to be requested before any content view is set, so it comes first,
        // even before super.onCreate.
        this.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        super.onCreate(bundle);
        getWindow()
                .setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.overridePendingTransition(R.anim.null_anim, R.anim.null_anim);
        setContentView(R.layout.layout_load);
        new LoadDexTask().execute();
    }

    // Back is ignored while the dex is being installed.
    @Override
    public void onBackPressed() {
    }

    class LoadDexTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] arrayOfObject) {
            try {
                // Any exception is caught and logged, so doInBackground always returns and
                // onPostExecute still runs, whether the install worked or not.
                MultiDex.install(LoadResActivity.this.getApplication());
                MLog.d("loadDex: install finish");
                ((MyApplication)LoadResActivity.this.getApplication()).installFinish(LoadResActivity.this.getApplication());
            } catch (Exception localException) {
                MLog.e("loadDex: " + localException.getLocalizedMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object object) {
            MLog.d("loadDex: get install finish");
            LoadResActivity.this.finish();
            // Runs after finish() and ends the process outright, on success and on failure alike.
            System.exit(0);
        }
    }
}
