/*
 * Puts a back bar over one container, titled once here with the history string rather than
 * mirrored from the fragment, and adds the history fragment only on a fresh start. The activity
 * listens for clicks itself and finishes when the bar's left control is tapped.
 */
package com.alvitra.patient.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.alvitra.patient.R;
import com.alvitra.patient.fragment.MyAppleRecordHistoryFragment;
import com.alvitra.patient.manager.ActionBarFactory;

/**
 * The apple account history: hosts MyAppleRecordHistoryFragment under a back bar.
 */
public class MyAppleRecordHistoryActivity extends BaseActivity implements View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple);
        initActionBar();
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.main, new MyAppleRecordHistoryFragment()).commit();
        }
    }

    private void initActionBar() {
        ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
        ((TextView) findViewById(R.id.title)).setText(R.string.history_record);
        // In this bar layout, the left view is the back control; it is wired to this activity's
        // onClick.
        findViewById(R.id.left).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the left control is routed here; any other id falls through without effect.
        switch (v.getId()) {
            case R.id.left:
                finish();
                break;
        }
    }
}
