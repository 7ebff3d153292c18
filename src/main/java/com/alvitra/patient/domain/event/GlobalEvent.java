/*
 * Carries a typed global notification with an optional Bundle, an inline flag and an activity
 * reference. Every constructor ends in one of the two constructors that call
 * Preference.setFlag(type), so creating the event records its type there. setType changes the type
 * afterward without calling setFlag again.
 */
package com.alvitra.patient.domain.event;

import android.os.Bundle;

import com.alvitra.patient.activity.BaseActivity;
import com.alvitra.patient.config.Preference;

public class GlobalEvent {

    /**
     * Null until setActivity is called, because no constructor sets it.
     */
    BaseActivity activity;
    String type;
    Bundle bundle;
    boolean isInLine;

    /**
     * Delegates with isInLine false, so bundle stays null.
     */
    public GlobalEvent(String type) {
        this(type, false);
    }

    public GlobalEvent(String type, Bundle bundle) {
        this(type, bundle, false);
    }

    public GlobalEvent(String type, boolean isInLine) {
        Preference.setFlag(type);
        this.type = type;
        this.isInLine = isInLine;
    }

    public GlobalEvent(String type, Bundle bundle, boolean isInLine) {
        Preference.setFlag(type);
        this.type = type;
        this.bundle = bundle;
        this.isInLine = isInLine;
    }

    public BaseActivity getActivity() {
        return activity;
    }

    public void setActivity(BaseActivity activity) {
        this.activity = activity;
    }

    public boolean isInLine() {
        return isInLine;
    }

    public void setIsInLine(boolean isInLine) {
        this.isInLine = isInLine;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Bundle getBundle() {
        return bundle;
    }

    public void setBundle(Bundle bundle) {
        this.bundle = bundle;
    }
}
