package com.alvitra.patient.app;

/**
 * The screens that name the app package's base get the same base as the others.
 */
public class BaseActivity extends com.alvitra.patient.activity.BaseActivity {
}
