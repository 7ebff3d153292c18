/*
 * Gives every screen two shared pieces: a registration on the default EventBus from onCreate to
 * onDestroy, and a MyPauseHandler pointed at the screen. The lifecycle methods drive the handler:
 * onResume points it at the screen and resumes it, onPause pauses it, and onDestroy clears it. The
 * handler decodes each message by arg1 into a fragment change, a dialog, an activity start, a
 * finish or a back stack pop on the current activity.
 */
package com.alvitra.patient.activity;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;

import com.alvitra.patient.MyApplication;
import com.alvitra.patient.domain.event.NoEvent;
import com.alvitra.patient.model.PauseData;
import com.alvitra.patient.utility.StringUtil;
import com.alvitra.patient.widget.PauseHandler;

import de.greenrobot.event.EventBus;

/**
 * Base of the app's screens. It registers the screen on the event bus for its onEvent methods,
 * and gives it myHandler, which holds fragment transactions and activity starts (see
 * MyHandlerManager) while the screen is paused.
 */
public class BaseActivity extends AppCompatActivity {

    public MyApplication app = MyApplication.getInstance();
    public EventBus eventBus = EventBus.getDefault();
    /**
     * There is one handler per screen. Its class is static, so it reaches the screen only through
     * the activity field set in the lifecycle methods.
     */
    public MyPauseHandler myHandler = new MyPauseHandler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myHandler.setActivity(this);
        // A subclass must call super.onCreate for its onEvent methods to be registered.
        eventBus.register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The activity is set before resume(), so anything resume() lets through already has this
        // screen to act on.
        myHandler.setActivity(this);
        myHandler.resume();
        MyApplication.activityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        myHandler.pause();
        MyApplication.activityPaused();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering stops the bus from calling a destroyed screen. Clearing the handler's
        // activity makes processMessage skip any later message.
        eventBus.unregister(this);
        myHandler.setActivity(null);
    }

    /**
     * Gives every screen an event method, so registering never fails for one that has none.
     */
    public void onEvent(NoEvent event) {
    }

    /**
     * Runs the MyHandlerManager messages against the current activity; with no activity they are
     * skipped.
     */
    public static class MyPauseHandler extends PauseHandler {

        public Activity activity;

        public Activity getActivity() {
            return activity;
        }

        public void setActivity(Activity activity) {
            this.activity = activity;
        }

        @Override
        protected boolean storeMessage(Message message) {
            return true;
        }

        @Override
        protected void processMessage(Message msg) {
            final Activity activity = this.activity;
            // Only messages whose what equals this value are handled; any other what, or a null
            // activity, is dropped.
            if (activity == null || msg.what != 4276803) {
                return;
            }
            switch (msg.arg1) {
                case 500:
                    // arg2 is the container id and obj the new fragment. It replaces whatever is
                    // there and joins the back stack, so back returns to the previous fragment.
                    activity.getFragmentManager().beginTransaction().replace(msg.arg2, (Fragment) msg.obj).addToBackStack(null).commit();
                    break;
                case 600:
                    // obj is a DialogFragment, added under the tag "ALERT" without entering the
                    // back stack.
                    activity.getFragmentManager().beginTransaction().add((DialogFragment) msg.obj, "ALERT").commit();
                    break;
                case 700:
                    PauseData next = (PauseData) msg.obj;
                    // obj is a PauseData naming the screen to start. Its bundle, if any, becomes
                    // the extras, and isFinish closes the current screen after the start.
                    Intent intent = new Intent(activity, next.getClassName());
                    if (next.getBundle() != null) {
                        intent.putExtras(next.getBundle());
                    }
                    activity.startActivity(intent);
                    if (next.isFinish()) {
                        activity.finish();
                    }
                    break;
                case 704:
                    // a doctor's conversation, by "DOCTOR_PK"
                    ConversationDetailActivity.startActivity(activity, String.valueOf(((Bundle) msg.obj).getInt("DOCTOR_PK")), false);
                    break;
                case 705:
                    // a doctor's page, by "DOCTOR_ID"
                    Intent doctorIntent = new Intent(activity, DoctorDetailActivity.class);
                    // The id arrives as an int in the bundle and is widened to long for the extra.
                    doctorIntent.putExtra("DOCTOR_ID", (long) ((Bundle) msg.obj).getInt("DOCTOR_ID"));
                    activity.startActivity(doctorIntent);
                    break;
                case 702:
                    PauseData finish = (PauseData) msg.obj;
                    // With isReturnResult, the caller gets RESULT_OK plus the bundle as data.
                    // Otherwise the screen just finishes and keeps the result it already had,
                    // RESULT_CANCELED by default.
                    if (finish.isReturnResult()) {
                        Intent data = new Intent();
                        if (finish.getBundle() != null) {
                            data.putExtras(finish.getBundle());
                        }
                        activity.setResult(Activity.RESULT_OK, data);
                    }
                    activity.finish();
                    break;
                case 800:
                    PauseData popBack = (PauseData) msg.obj;
                    // With no name only the top entry is popped; with a name, every entry down to
                    // and including that one is popped.
                    if (StringUtil.isBlank(popBack.getFragmentPopBackStackName())) {
                        activity.getFragmentManager().popBackStack();
                    } else {
                        activity.getFragmentManager().popBackStack(popBack.getFragmentPopBackStackName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    }
                    break;
            }
        }
    }
}
