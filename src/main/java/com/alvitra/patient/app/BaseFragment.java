/*
 * Gives each fragment the app instance, the default greenrobot bus and a handler that can be
 * paused, and ties them to the lifecycle. Registration on both buses in onCreate is undone in
 * onDestroy. The handler is resumed and paused with the fragment and loses its activity in
 * onDestroy, so subclasses that override these methods must call super.
 */
package com.alvitra.patient.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.alvitra.patient.MyApplication;
import com.alvitra.patient.activity.BaseActivity;
import com.alvitra.patient.domain.event.NoEvent;
import com.alvitra.patient.util.EventBusManager;

import de.greenrobot.event.EventBus;

/**
 * Base of the support-library fragments: registered on the event bus while it exists, with
 * myHandler running MyHandlerManager messages against its activity while resumed.
 */
public class BaseFragment extends Fragment {

    public MyApplication app = MyApplication.getInstance();
    public EventBus eventBus = EventBus.getDefault();
    public BaseActivity.MyPauseHandler myHandler = new BaseActivity.MyPauseHandler();
    /**
     * The activity this fragment is attached to.
     */
    public Activity mContext;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Set after super.onAttach, when getActivity already returns the host.
        mContext = getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myHandler.setActivity(getActivity());
        eventBus.register(this);
        // the SAF bus hands the same events to the @Subscribe methods
        EventBusManager.getInstance().register(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set again on every resume, so the handler always holds the current host before it
        // resumes.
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
        eventBus.unregister(this);
        EventBusManager.getInstance().unregister(this);
        // Clearing the activity keeps the handler from holding it after the fragment is gone.
        myHandler.setActivity(null);
    }

    /**
     * Gives every subclass at least one onEvent method, which EventBus 2 requires of any object it
     * registers.
     */
    public void onEvent(NoEvent event) {
    }
}
