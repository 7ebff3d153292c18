/*
 * Replaces an AppCompat activity's action bar content with a layout inflated from a resource. It
 * hides the title and home icon, removes elevation and the toolbar's content insets, and applies
 * the theme to the new view.
 */
package com.alvitra.patient.manager;

import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.alvitra.patient.utility.SystemServiceUtil;
import com.alvitra.patient.utility.ThemeUtil;

public class ActionBarFactory {

    public static void setActionBar(AppCompatActivity activity, int resource) {
        ActionBar actionBar = activity.getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);

        View customizedActionBar = getCustomizedActionBar(resource);
        actionBar.setCustomView(customizedActionBar);
        actionBar.setElevation(0);

        ThemeUtil.applyTheme(customizedActionBar);

        // The cast requires the custom view's parent to be the support Toolbar; zeroing its insets
        // lets the layout reach both edges.
        Toolbar parent = (Toolbar) customizedActionBar.getParent();
        //to remove margin in action bar
        parent.setContentInsetsAbsolute(0, 0);
    }

    private static View getCustomizedActionBar(int resource) {
        return SystemServiceUtil.getLayoutInflater().inflate(resource, null);
    }
}
