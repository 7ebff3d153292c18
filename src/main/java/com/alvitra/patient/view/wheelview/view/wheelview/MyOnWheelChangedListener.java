package com.alvitra.patient.view.wheelview.view.wheelview;

/**
 * Listener notified when the current item of a MyWheelView changes.
 */
public interface MyOnWheelChangedListener {
    /**
     * Callback method to be invoked when current item changed
     * @param wheel the wheel view whose state has changed
     * @param oldValue the old value of current item
     * @param newValue the new value of current item
     */
    public void onChanged(MyWheelView wheel, int oldValue, int newValue);
}
