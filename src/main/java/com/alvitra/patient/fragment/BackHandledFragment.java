/*
 * Reports itself as the selected fragment to a BackHandledInterface activity on every start, so
 * the activity holds whichever fragment started last.
 */
package com.alvitra.patient.fragment;

import android.app.Fragment;

/**
 * Fragment that tells its activity, when that is a BackHandledInterface, that it is the one
 * showing.
 */
public abstract class BackHandledFragment extends Fragment {

    @Override
    public void onStart() {
        super.onStart();
        if (getActivity() instanceof BackHandledInterface) {
            ((BackHandledInterface) getActivity()).setSelectedFragment(this);
        }
    }
}
