/*
 * Sets up a back-bar screen and, on a fresh start only, hands the launching intent's extras
 * unchanged to the detail fragment as its arguments, so every key the caller put in the intent
 * reaches the fragment.
 */
package com.alvitra.patient.activity;

import android.os.Bundle;

import com.alvitra.patient.MyApplication;
import com.alvitra.patient.R;
import com.alvitra.patient.fragment.GroupRoomDetailFragment;
import com.alvitra.patient.manager.ActionBarFactory;

/**
 * Detail of a group room (the "CHAT_ID" extra): hosts GroupRoomDetailFragment under a back bar,
 * which sets the bar's title and buttons. The member list and nickname pages replace it in the
 * same container.
 */
public class GroupRoomDetailActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.getInstance().addActivity(this);
        setContentView(R.layout.activity_simple);
        ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
        if (savedInstanceState == null) {
            GroupRoomDetailFragment fragment = new GroupRoomDetailFragment();
            // When the intent carries no extras, getExtras returns null and the fragment is left
            // without arguments.
            fragment.setArguments(getIntent().getExtras());
            getFragmentManager().beginTransaction().replace(R.id.main, fragment).commit();
        }
    }
}
