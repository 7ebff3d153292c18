/*
 * Dialog fragment base that routes fragment transactions, dialog shows, activity starts and
 * finishes, and back-stack pops through a PauseHandler. The handler is tied to this fragment's
 * lifecycle, so these operations are deferred while the fragment is paused. onResume attaches the
 * current activity and resumes the handler, onPause pauses it, and onDestroy detaches the
 * activity. Callers post messages to myHandler, with the action in arg1 and its data in obj and
 * arg2.
 */
package com.alvitra.patient.dialog;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import com.alvitra.patient.model.PauseData;
import com.alvitra.patient.utility.StringUtil;
import com.alvitra.patient.widget.PauseHandler;

public class BaseDialogFragment extends DialogFragment {

    /**
     * Public so that subclasses and callers can post messages. One instance lives for the life of
     * the fragment.
     */
    public MyPauseHandler myHandler = new MyPauseHandler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshed on every resume so that processMessage acts on the activity the fragment is
        // attached to now.
        myHandler.setActivity(getActivity());
        myHandler.resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        myHandler.pause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared so that the handler no longer holds the activity; messages processed after this
        // are ignored.
        myHandler.setActivity(null);
    }

    /**
     * Static so that it holds no implicit reference to the fragment; it reaches the activity only
     * through the field.
     */
    static class MyPauseHandler extends PauseHandler {

        protected Activity activity;

        final void setActivity(final Activity activity) {
            this.activity = activity;
        }

        @Override
        protected final boolean storeMessage(final Message message) {
            return true;
        }


        @Override
        protected final void processMessage(final Message msg) {
            // Reads the field once so that the null check and each use below see the same
            // activity.
            final Activity activity = this.activity;
            if (activity != null) {
                // Only what == 4276803 is handled; any other what, and any arg1 not listed below,
                // is ignored.
                switch (msg.what) {
                    case 4276803:
                        // arg1 picks the action, and obj must be of the type that case casts to: a
                        // Fragment, a DialogFragment or a PauseData.
                        switch (msg.arg1) {
                            case 500:
                                // replace the fragment in container msg.arg2
                                activity.getFragmentManager().beginTransaction().replace(msg.arg2, (Fragment) msg.obj).addToBackStack(null).commit();
                                break;
                            case 600:
                                // show a dialog fragment
                                activity.getFragmentManager().beginTransaction().add((DialogFragment) msg.obj, "ALERT").commit();
                                break;
                            case 700:
                                // start the next activity
                                PauseData nextActivityHandlerData = (PauseData) msg.obj;
                                // PauseData's class name is the target Activity class; its bundle,
                                // when non-null, becomes the extras.
                                Intent nextActivityIntent = new Intent(activity, nextActivityHandlerData.getClassName());
                                if (nextActivityHandlerData.getBundle() != null) {
                                    nextActivityIntent.putExtras(nextActivityHandlerData.getBundle());
                                }
                                activity.startActivity(nextActivityIntent);
                                if (nextActivityHandlerData.isFinish()) {
                                    activity.finish();
                                }
                                break;
                            case 702:
                                // finish the current activity
                                PauseData finishActivityHandlerData = (PauseData) msg.obj;
                                // A result is set only when requested: RESULT_OK with the bundle
                                // as extras. Otherwise the activity just finishes with no result
                                // set.
                                if (finishActivityHandlerData.isReturnResult()) {
                                    Intent data = new Intent();
                                    if (finishActivityHandlerData.getBundle() != null) {
                                        data.putExtras(finishActivityHandlerData.getBundle());
                                    }
                                    activity.setResult(Activity.RESULT_OK, data);
                                }
                                activity.finish();
                                break;
                            case 800:
                                // pop the fragment back stack
                                PauseData fragmentPopBackHandlerData = (PauseData) msg.obj;
                                // A blank name pops only the top entry; a name pops back through
                                // that entry, inclusive.
                                if (StringUtil.isBlank(fragmentPopBackHandlerData.getFragmentPopBackStackName())) {
                                    activity.getFragmentManager().popBackStack();
                                } else {
                                    activity.getFragmentManager().popBackStack(fragmentPopBackHandlerData.getFragmentPopBackStackName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                }
                                break;
                        }
                        break;
                }
            }
        }
    }
}
