/*
 * Opens the family member picker for a duty room question. On a fresh start it copies three intent
 * extras into DutyroomFamilyMembersFragment's arguments under the same keys. It also copies
 * setTitle into the bar and pops the fragment back stack on back before closing.
 */
package com.alvitra.patient.activity;

import android.app.Fragment;
import android.os.Bundle;
import android.widget.TextView;

import com.alvitra.patient.MyApplication;
import com.alvitra.patient.R;
import com.alvitra.patient.fragment.DutyroomFamilyMembersFragment;
import com.alvitra.patient.manager.ActionBarFactory;

/**
 * Picks the family member a duty room question is asked for: hosts DutyroomFamilyMembersFragment
 * with the specialty, question text and open flag from the intent. Its add and edit forms go on
 * the back stack.
 */
public class DutyroomFamilyMembersActivity extends BaseActivity {
    TextView mTitleTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.getInstance().addActivity(this);
        setContentView(R.layout.activity_simple);
        initActionBar();
        // After recreation the restored fragment keeps the arguments it had.
        if (savedInstanceState == null) {
            Fragment fragment = new DutyroomFamilyMembersFragment();
            Bundle bundle = new Bundle();
            // Missing extras arrive as defaults: SPECIALTY_PK 0, DESCRIPTION null, IS_OPENING
            // false.
            bundle.putInt("SPECIALTY_PK", getIntent().getIntExtra("SPECIALTY_PK", 0));
            bundle.putString("DESCRIPTION", getIntent().getStringExtra("DESCRIPTION"));
            bundle.putBoolean("IS_OPENING", getIntent().getBooleanExtra("IS_OPENING", false));
            fragment.setArguments(bundle);
            getFragmentManager().beginTransaction().replace(R.id.main, fragment).commit();
        }
    }

    private void initActionBar() {
        ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
        mTitleTextView = (TextView) findViewById(R.id.title);
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        if (mTitleTextView != null) {
            // The title view is null until initActionBar has run; earlier calls only reach the
            // window title.
            mTitleTextView.setText(title);
        }
    }

    @Override
    public void setTitle(int titleId) {
        super.setTitle(titleId);
        if (mTitleTextView != null) {
            mTitleTextView.setText(titleId);
        }
    }

    @Override
    public void onBackPressed() {
        // For example, back from an open edit form returns to the member list; back from the list
        // itself closes the screen.
        if (getFragmentManager().getBackStackEntryCount() == 0) {
            super.onBackPressed();
        } else {
            getFragmentManager().popBackStack();
        }
    }
}
