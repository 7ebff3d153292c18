/*
 * Ties each fragment to the default EventBus from onCreate to onDestroy, and keeps myHandler
 * pointed at the fragment's activity, resuming and pausing it with the fragment.
 */
package com.alvitra.patient.fragment;

import android.app.Fragment;
import android.os.Bundle;

import com.alvitra.patient.activity.BaseActivity;
import com.alvitra.patient.domain.event.NoEvent;

import de.greenrobot.event.EventBus;

/**
 * Base of the fragments: registered on the event bus while it exists, with myHandler running
 * MyHandlerManager messages against its activity while resumed.
 */
public class BaseFragment extends Fragment {

    public EventBus eventBus = EventBus.getDefault();
    public BaseActivity.MyPauseHandler myHandler = new BaseActivity.MyPauseHandler();
    /**
     * Left for subclasses to set once their first creation is done.
     */
    protected boolean isCreate = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myHandler.setActivity(getActivity());
        eventBus.register(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set again on each resume so the handler holds the activity the fragment is attached to
        // now, not only the one seen in onCreate.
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
        // Cleared last so the handler keeps no activity reference once the fragment is destroyed.
        myHandler.setActivity(null);
    }

    /**
     * Gives every subclass at least one onEvent method, which the bus requires of each object
     * passed to register.
     */
    public void onEvent(NoEvent event) {
    }
}
