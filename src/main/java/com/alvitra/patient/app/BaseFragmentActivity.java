package com.alvitra.patient.app;

import android.support.v4.app.FragmentActivity;

/**
 * Base for the old screens that host support-library fragments and draw their own title bar.
 */
public class BaseFragmentActivity extends FragmentActivity {
}
