package com.alvitra.patient.view.wheelview.view.wheelview;

/**
 * Listener for taps on a MyWheelView item.
 */
public interface MyOnWheelClickedListener {
    /**
     * Callback method to be invoked when current item clicked
     * @param wheel the wheel view
     * @param itemIndex the index of clicked item
     */
    void onItemClicked(MyWheelView wheel, int itemIndex);
}
