/*
 * Repeats BaseFragment's bus registration and myHandler lifecycle for list fragments, which extend
 * ListFragment and so cannot inherit it; changes to one class should be made in the other too.
 */
package com.alvitra.patient.fragment;

import android.app.ListFragment;
import android.os.Bundle;

import com.alvitra.patient.activity.BaseActivity;
import com.alvitra.patient.domain.event.NoEvent;

import de.greenrobot.event.EventBus;

/**
 * BaseFragment's event bus and myHandler for the list fragments.
 */
public class BaseListFragment extends ListFragment {

    public EventBus eventBus = EventBus.getDefault();
    public BaseActivity.MyPauseHandler myHandler = new BaseActivity.MyPauseHandler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myHandler.setActivity(getActivity());
        eventBus.register(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        myHandler.setActivity(getActivity());
        // The handler is pointed at the current activity before it is resumed.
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
        myHandler.setActivity(null);
    }

    /**
     * Keeps register from failing on subclasses that declare no onEvent method of their own.
     */
    public void onEvent(NoEvent event) {
    }
}
