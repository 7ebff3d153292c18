/*
 * Pairs a view with a flag saying whether the keyboard should be hidden.
 */
package com.alvitra.patient.manager;

import android.view.View;

class ViewData {
    public View view;
    public boolean hideKeyboard;

    public ViewData(View view, boolean hideKeyboard) {
        this.view = view;
        this.hideKeyboard = hideKeyboard;
    }
}
