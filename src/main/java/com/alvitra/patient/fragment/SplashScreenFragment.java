/*
 * Shows the upgrade layout with a cancel button. Pressing the button sets the static close and
 * update flags on UpdateAPK, runs the fragment's own onDestroy, and starts SplashScreenActivity.
 * Each time the fragment starts it also hides the fragment in the R.id.main container, so the
 * upgrade screen is what remains visible.
 */
package com.alvitra.patient.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.alvitra.patient.R;
import com.alvitra.patient.activity.SplashScreenActivity;
import com.alvitra.patient.utility.ThemeUtil;
import com.alvitra.patient.utility.UpdateAPK;

public class SplashScreenFragment extends BaseFragment {

    private Button mCancleButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.upgrade, null);
        ThemeUtil.applyTheme(mView);
        // The button is only looked up here; its listener is attached in onStart, which relies on
        // this view already existing.
        mCancleButton = (Button)mView.findViewById(R.id.cancel_download);
        return mView;
    }

    @Override
    public void onStart() {
        super.onStart();
        mCancleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both shared static flags are set before navigating away: closed is true and
                // update is false.
                UpdateAPK.isClose = true;
                UpdateAPK.isUpdate = false;
                onDestroy();
                gotoNext();
            }
        });
        // Runs in a separate transaction committed on each start, after the listener is set.
        getFragmentManager().beginTransaction().hide(getFragmentManager().findFragmentById(R.id.main)).commit();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    private void gotoNext() {
        Intent intent = new Intent(getActivity(), SplashScreenActivity.class);
        getActivity().startActivity(intent);
    }
}
