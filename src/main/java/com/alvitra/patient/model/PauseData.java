/*
 * Holds a set of navigation parameters as plain fields with getters and setters: a back-stack name
 * to pop, a flag for returning a result, a delay, a target class with a Bundle of arguments, a
 * fragment in either the framework or the support-library form, a layout id and a finish flag. No
 * method here reads one field to act on another, so the code that fills and reads the object
 * decides how the values combine.
 */
package com.alvitra.patient.model;

import android.app.Fragment;
import android.os.Bundle;

public class PauseData {

    private String fragmentPopBackStackName;
    private boolean  isReturnResult;
    private long delay;
    private Class className;
    private Bundle bundle;
    /**
     * There are two fragment fields because android.app.Fragment and the support v4 Fragment are
     * unrelated types, so neither field can hold the other kind.
     */
    private Fragment fragment;
    private android.support.v4.app.Fragment fragmentV4;
    private int fragmentLayout;
    private boolean isFinish;

    public String getFragmentPopBackStackName() {
        return fragmentPopBackStackName;
    }

    public void setFragmentPopBackStackName(String fragmentPopBackStackName) {
        this.fragmentPopBackStackName = fragmentPopBackStackName;
    }

    public boolean isReturnResult() {
        return isReturnResult;
    }

    public void setReturnResult(boolean returnResult) {
        isReturnResult = returnResult;
    }

    public long getDelay() {
        return delay;
    }

    public void setDelay(long delay) {
        this.delay = delay;
    }

    public Class getClassName() {
        return className;
    }

    public void setClassName(Class className) {
        this.className = className;
    }

    public Bundle getBundle() {
        return bundle;
    }

    public void setBundle(Bundle bundle) {
        this.bundle = bundle;
    }

    public Fragment getFragment() {
        return fragment;
    }

    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    public android.support.v4.app.Fragment getFragmentV4() {
        return fragmentV4;
    }

    public void setFragmentV4(android.support.v4.app.Fragment fragmentV4) {
        this.fragmentV4 = fragmentV4;
    }

    public int getFragmentLayout() {
        return fragmentLayout;
    }

    public void setFragmentLayout(int fragmentLayout) {
        this.fragmentLayout = fragmentLayout;
    }

    public boolean isFinish() {
        return isFinish;
    }

    public void setFinish(boolean finish) {
        isFinish = finish;
    }
}
