/*
 * Decides, for the touch events an activity passes in, whether to hide the soft keyboard, based on
 * a hide code registered for one BaseActivity. registerKeyboardHideEvent creates a fresh static
 * DataHolder with the code and the activity, and the add methods then record views in that holder,
 * so they must run after registering. dispatchKeyboardHideEvent saves the ACTION_DOWN event and
 * start point in the holder. On ACTION_UP it classifies the gesture as a slide or a tap and
 * hit-tests the left button, the recorded clickable views and the focused EditText. It returns
 * TRUE only when a hide through the focused field succeeded, SUPER otherwise.
 */
package com.alvitra.patient.manager;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.IBinder;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.alvitra.patient.MyApplication;
import com.alvitra.patient.R;
import com.alvitra.patient.activity.BaseActivity;

import java.lang.reflect.Method;

/**
 * This class handle all the events will lead the keyboard to hide;
 * DataHolder is a cache for event temporary.  (see @DataHolder about its use)
 *
 * Depending on the registered hide code, these cases will lead the keyboard to hide:
 * 1.Touch outside of the focused '@EditText';
 * 2.Slide on the activity;
 * 3.Touch the left button of an activity.
 *
 * Clickable views can be cached in this class; touching one of them does not hide the keyboard
 * through the focused '@EditText', it is hidden only if the view was added with hideKeyboard set.
 */
public class KeyboardHideManager {
    /**
     * Hide codes for registerKeyboardHideEvent (LEFT_BUTTON_EVENT is combined with SLIDE_OUT or TOUCH_OUT),
     * and results of dispatchKeyboardHideEvent: TRUE when the keyboard was hidden, SUPER otherwise.
     */
    public static final int TRUE = 1,
            NONE = 1, SLIDE_OUT = 2, TOUCH_OUT = 4,
            LEFT_BUTTON_EVENT = 8, UP_DOWN_SLIDE_OUT = 32,
            FALSE = 0, SUPER = -1, NEVER = 0x10;
    /**
     * Largest movement in pixels, exclusive and on each axis, for an up event to count as a tap: a
     * move of 4 px passes, 5 px does not.
     */
    private final static int TOUCH_SLOP = 5;
    /**
     * Smallest vertical travel in pixels, exclusive, for a slide; half the vertical travel must
     * also exceed the horizontal travel, so a 150 px drop with 80 px sideways (75 < 80) is no
     * slide.
     */
    private final static int SLIDE_SLOP = 100;
    /**
     * Shared state for whichever activity registered last; while it is null, dispatch returns
     * SUPER and the add methods cannot run.
     */
    private static DataHolder holder;

    /**
     * Records a view whose tap is handled apart from the focused-field check; this overload sets
     * its hide flag to true. It dereferences holder, so registerKeyboardHideEvent must have run.
     */
    public static void addClickableView(View view) {
        holder.addClickableView(view);
    }

    /**
     * The caller picks the hide flag: with false, a tap on the view leaves the keyboard as it is.
     */
    public static void addClickableView(View view, boolean needHideKeyboard) {
        holder.addClickableView(view, needHideKeyboard);
    }

    /**
     * Records the view in the holder's unclickable list with its hide flag false; like the other
     * add methods it needs a registered holder.
     */
    public static void addunClickableView(View view) {
        holder.addUnclickableView(view);
    }

    public static void addUnclickableView(View view, boolean needHideKeyboard) {
        holder.addUnclickableView(view, needHideKeyboard);
    }

    /**
     * Builds a new holder each time, so views recorded for an earlier registration are dropped; a
     * non-BaseActivity is ignored and the previous holder stays. Dispatch matches the code
     * exactly. 2, 4, 32, 10 (LEFT_BUTTON_EVENT 8 + SLIDE_OUT 2) and 12 (LEFT_BUTTON_EVENT 8 +
     * TOUCH_OUT 4) act; other values such as NONE or NEVER fall through and give SUPER.
     */
    public static void registerKeyboardHideEvent(Activity activity, int hideCode) {
        if(activity instanceof BaseActivity){
            holder = new DataHolder();
            holder.setHideCode(hideCode);
            holder.setBase(activity);
        }
    }

    /**
     * Only ACTION_DOWN and ACTION_UP are examined and moves are ignored, so a gesture is judged
     * from its first and last points.
     */
    public static int dispatchKeyboardHideEvent(BaseActivity activity, MotionEvent ev) {
        // SUPER is the default, so any path that neither returns nor sets TRUE reports SUPER.
        int keyboardCheckedStatus = SUPER;
        if (holder != null && holder.getHideCode() != FALSE) {// if a register on touch event;
            // Events from any activity other than the registered one are left alone, so a holder
            // registered for another screen does not act here.
            if (activity != null && activity == holder.getBase()) {//the registered activity is the showing activity;
                switch (holder.getHideCode()) {
                    case 2:
                        //slide down out side of @EditText will make keyboard hide;
                        switch (ev.getAction()) {
                            // The down point and event are saved so the up event can measure the
                            // travel and hit-test the original touch position.
                            case MotionEvent.ACTION_DOWN:
                                holder.startPoint = new Point();
                                holder.startPoint.x = (int) ev.getX();
                                holder.startPoint.y = (int) ev.getY();
                                holder.event = ev;
                                break;
                            case MotionEvent.ACTION_UP:
                                // Example: down at (50, 200) and up at (80, 350) give deltaY 150 >
                                // 100 and 75 > 30, a downward slide; an upward move has a negative
                                // deltaY and never qualifies in this case.
                                int deltaX = (int) ev.getX() - holder.startPoint.x;
                                int deltaY = (int) ev.getY() - holder.startPoint.y;
                                int absDeltaX = Math.abs(deltaX);
                                int absDeltaY = Math.abs(deltaY);
                                if (deltaY > SLIDE_SLOP && (deltaY * 0.5 > absDeltaX)) {
                                    View focusedView = activity.getCurrentFocus();
                                    // Hides only when an EditText holds focus and the down point
                                    // lay outside it; TRUE also needs the input method manager to
                                    // report the hide.
                                    if (isShouldHideInput(focusedView, holder.event)) {
                                        if (hideSoftInput(activity, focusedView.getWindowToken())) {
                                            keyboardCheckedStatus = TRUE;
                                        }
                                    }
                                } else if (absDeltaX < TOUCH_SLOP && absDeltaY < TOUCH_SLOP) {
                                    // A tap (both deltas under 5 px) on a recorded clickable view
                                    // hides the keyboard only if the view was added with its flag
                                    // set; the status stays SUPER either way, and the first hit in
                                    // insertion order ends the loop.
                                    if (holder.getClickableViews() != null && holder.getClickableViews().size() > 0) {
                                        for (ViewData data : holder
                                                .getClickableViews()) {
                                            if (isViewClicked(data.view, holder.event)) {
                                                if (data.hideKeyboard) {
                                                    hideSoftInput(activity);
                                                }
                                                keyboardCheckedStatus = SUPER;
                                                break;
                                            }
                                        }
                                    }
                                }
                                break;
                        }
                        break;
                    case 4:
                        //touch all the outer region of @EditText in side an activity will make keyboard hide;
                        switch (ev.getAction()) {
                            // Only the down event is kept and no tap or slide test is made, so any
                            // up after a down is judged at the down point.
                            case MotionEvent.ACTION_DOWN:
                                holder.event = ev;
                                break;
                            case MotionEvent.ACTION_UP:
                                // Skips an up that has no saved down event in this registration.
                                if (holder.event != null) {
                                    //check which clickable view is clicked;
                                    if (holder.getClickableViews() != null
                                            && holder.getClickableViews().size() > 0) {
                                        for (ViewData data : holder
                                                .getClickableViews()) {
                                            if (isViewClicked(data.view, holder.event)) {
                                                if (data.hideKeyboard) {
                                                    hideSoftInput(activity);
                                                }
                                                // Returning here skips the focused-field check, so a
                                                // touch on a recorded clickable view never hides the
                                                // keyboard through the EditText path.
                                                return SUPER;
                                            }
                                        }
                                    }
                                    //if no clickable view is touched;
                                    View focusedView = activity.getCurrentFocus();
                                    // Reached when no clickable view contains the down point; a
                                    // touch inside the focused EditText keeps the keyboard.
                                    if (isShouldHideInput(focusedView, holder.event)) {
                                        if (hideSoftInput(activity, focusedView.getWindowToken())) {
                                            keyboardCheckedStatus = TRUE;
                                        }
                                    }
                                }
                                break;
                        }
                        break;
                    // Combines the downward slide rule of case 2 with a tap on the view whose id
                    // is left.
                    case 10:
                        //slide down or touch the left button will make keyboard hide;
                        switch (ev.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                holder.startPoint = new Point();
                                holder.startPoint.x = (int) ev.getX();
                                holder.startPoint.y = (int) ev.getY();
                                holder.event = ev;
                                break;
                            case MotionEvent.ACTION_UP:
                                if (holder.event != null) {
                                    int absDeltaX = Math.abs((int) ev.getX() - holder.startPoint.x);
                                    int deltaY = (int) ev.getY() - holder.startPoint.y;
                                    int absDeltaY = Math.abs((int) ev.getY() - holder.startPoint.y);
                                    if (deltaY > SLIDE_SLOP && (deltaY * 0.5 > absDeltaX)) {
                                        View focusedView = activity.getCurrentFocus();
                                        if (isShouldHideInput(focusedView, holder.event)) {
                                            if (hideSoftInput(activity, focusedView.getWindowToken())) {
                                                keyboardCheckedStatus = TRUE;
                                            }
                                        }
                                    } else {
                                        if (absDeltaX < TOUCH_SLOP && absDeltaY < TOUCH_SLOP) {
                                            // Looked up on each tap; if the activity has no view
                                            // with id left, isViewClicked gets null and returns
                                            // false.
                                            View leftView = activity.findViewById(R.id.left);
                                            if (isViewClicked(leftView, holder.event)) {
                                                View focusedView = activity.getCurrentFocus();
                                                if (isShouldHideInput(focusedView, holder.event)) {
                                                    // The hide result is not reported: the status stays
                                                    // SUPER even when the keyboard closes.
                                                    hideSoftInput(activity, focusedView.getWindowToken());
                                                }
                                                keyboardCheckedStatus = SUPER;
                                                // This break leaves the ACTION_UP handling, so the
                                                // clickable-view loop is skipped after a left-button
                                                // tap.
                                                break;
                                            }
                                            if (holder.getClickableViews() != null
                                                    && holder.getClickableViews().size() > 0) {
                                                for (ViewData data : holder
                                                        .getClickableViews()) {
                                                    if (isViewClicked(data.view, holder.event)) {
                                                        if (data.hideKeyboard) {
                                                            hideSoftInput(activity);
                                                        }
                                                        keyboardCheckedStatus = SUPER;
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                break;
                        }
                        break;
                    // Runs the touch rule of case 4, with the left button checked before the
                    // recorded views.
                    case 12:
                        //touch the left button or the outer region of @EditText will make keyboard hide;
                        switch (ev.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                holder.event = ev;
                                break;
                            case MotionEvent.ACTION_UP:
                                if (holder.event != null) {
                                    View leftView = activity.findViewById(R.id.left);
                                    if (isViewClicked(leftView, holder.event)) {
                                        View focusedView = activity.getCurrentFocus();
                                        if (isShouldHideInput(focusedView, holder.event)) {
                                            // As in case 10, a left-button touch outside the
                                            // focused EditText hides the keyboard but still
                                            // reports SUPER.
                                            hideSoftInput(activity, focusedView.getWindowToken());
                                        }
                                        keyboardCheckedStatus = SUPER;
                                        break;
                                    }
                                    //check which visible clickable view is clicked;
                                    if (holder.getClickableViews() != null
                                            && holder.getClickableViews().size() > 0) {
                                        for (ViewData data : holder
                                                .getClickableViews()) {
                                            // Unlike the other cases, a recorded view counts only
                                            // while VISIBLE, so a hidden view under the touch
                                            // falls through to the focused-field check.
                                            if (isViewClicked(data.view, holder.event)
                                                    && data.view.getVisibility() == View.VISIBLE) {
                                                if (data.hideKeyboard) {
                                                    hideSoftInput(activity);
                                                }
                                                return SUPER;
                                            }
                                        }
                                    }
                                    //if no clickable view is touched;
                                    View focusedView = activity.getCurrentFocus();
                                    if (isShouldHideInput(focusedView, holder.event)) {
                                        if (hideSoftInput(activity, focusedView.getWindowToken())) {
                                            keyboardCheckedStatus = TRUE;
                                        }
                                    }
                                }
                                break;
                        }
                        break;
                    // Code 32 (UP_DOWN_SLIDE_OUT) measures absolute vertical travel, so slides up
                    // and down both qualify.
                    case 32:
                        //slide up or down out side of @EditText will make keyboard hide;
                        switch (ev.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                holder.startPoint = new Point();
                                holder.startPoint.x = (int) ev.getX();
                                holder.startPoint.y = (int) ev.getY();
                                holder.event = ev;
                                break;
                            case MotionEvent.ACTION_UP:
                                int deltaX = (int) ev.getX() - holder.startPoint.x;
                                int deltaY = (int) ev.getY() - holder.startPoint.y;
                                int absDeltaX = Math.abs(deltaX);
                                int absDeltaY = Math.abs(deltaY);
                                // Example: down at (100, 400) and up at (120, 250) give absDeltaY
                                // 150 > 100 and 75 > 20, so this upward slide hides the keyboard
                                // here, though case 2 would not.
                                if (absDeltaY > SLIDE_SLOP && (absDeltaY * 0.5 > absDeltaX)) {
                                    View focusedView = activity.getCurrentFocus();
                                    if (isShouldHideInput(focusedView, holder.event)) {
                                        if (hideSoftInput(activity, focusedView.getWindowToken())) {
                                            keyboardCheckedStatus = TRUE;
                                        }
                                    }
                                } else if (absDeltaX < TOUCH_SLOP && absDeltaY < TOUCH_SLOP) {
                                    if (holder.getClickableViews() != null
                                            && holder.getClickableViews().size() > 0) {
                                        for (ViewData data : holder
                                                .getClickableViews()) {
                                            if (isViewClicked(data.view, holder.event)) {
                                                if (data.hideKeyboard) {
                                                    hideSoftInput(activity);
                                                }
                                                keyboardCheckedStatus = SUPER;
                                                break;
                                            }
                                        }
                                    }
                                }
                                break;
                        }
                        break;
                }

            }
        }
        // Reached with SUPER for a missing holder, hide code FALSE, another activity, an unmatched
        // code or an action other than down or up.
        return keyboardCheckedStatus;
    }

    /**
     * Check if the view is being clicked;
     */
    private static boolean isViewClicked(View view, MotionEvent event) {
        // Builds a box from the view's window position and size and tests the event coordinates
        // with strict bounds. For example, a 100 x 40 view at (10, 20) spans x 10 to 110 and y 20
        // to 60, and a touch at x = 10 lies outside. A null view is never clicked.
        boolean clicked = false;
        if (view != null) {
            int[] l = {0, 0};
            view.getLocationInWindow(l);
            int left = l[0];
            int top = l[1];
            int bottom = top + view.getHeight();
            int right = left + view.getWidth();
            if (event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom) {
                clicked = true;
            }
        }
        return clicked;
    }

    // true only when the view is an @EditText and the touch is outside of it;
    private static boolean isShouldHideInput(View v, MotionEvent event) {
        // Uses the same strict box test as isViewClicked with the result inverted; a null or
        // non-EditText view gives false, so focus on other widgets never leads to a hide.
        boolean hide = false;
        if (v != null && (v instanceof EditText)) {
            int[] l = {0, 0};
            v.getLocationInWindow(l);
            int left = l[0];
            int top = l[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();
            if (event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom) {
                hide = false;
            } else {
                hide = true;
            }
        }
        return hide;
    }

    /**
     * 强制隐藏输入法键盘
     */
    public static void hideKeyboardByForce(){
        // Looks up a method named closeCurrentInput on InputMethodManager by reflection, makes it
        // accessible and invokes it on the application's manager. Any exception, such as the
        // method not existing, is printed and swallowed, leaving the keyboard as it was.
        try {
            Method method = InputMethodManager.class.getDeclaredMethod("closeCurrentInput");
            method.setAccessible(true);
            method.invoke(getInputMethodManager());
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public static void showKeyboard(View view){
        MyApplication instance = MyApplication.getInstance();
        InputMethodManager imm = (InputMethodManager) instance.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT marks the request as not explicitly asked for by the user, and the system
        // may decline it.
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * 找到输入法的管理器
     */
    public static InputMethodManager getInputMethodManager(){
        // The manager comes from the application instance, so it is available without an activity.
        return (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /**
     * 获取系统service
     */
    public static Object getSystemService(String serviceName){
        MyApplication instance = MyApplication.getInstance();
        // Any service name accepted by the application context can be passed; the caller casts the
        // result.
        return instance.getSystemService(serviceName);
    }

    /**
     * Returns the manager's own report of whether the keyboard was hidden; a null token, as for a
     * view not attached to a window, yields false without a call. HIDE_NOT_ALWAYS leaves a
     * keyboard shown with SHOW_FORCED in place.
     */
    private static boolean hideSoftInput(BaseActivity activity, IBinder token) {
        if (token != null) {
            InputMethodManager im = (InputMethodManager) activity
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            return im.hideSoftInputFromWindow(token,
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
        return false;
    }

    /**
     * Hides the keyboard for whatever view has focus in the activity, and does nothing when no
     * view is focused or it has no window token; dispatch uses it for flagged clickable views,
     * where no result is needed.
     */
    public static void hideSoftInput(Activity activity) {
        View focusedView = activity.getCurrentFocus();
        if (focusedView != null) {
            IBinder token = focusedView.getWindowToken();
            if (token != null) {
                InputMethodManager im = (InputMethodManager) activity
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    /**
     * Same as the activity variant but for a given view, with the manager taken from the supplied
     * context; a null view or missing token does nothing.
     */
    public static void hideSoftInput(Context context, View editorView) {
        if (editorView != null) {
            IBinder token = editorView.getWindowToken();
            if (token != null) {
                InputMethodManager im = (InputMethodManager) context
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                im.hideSoftInputFromWindow(token,
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }
}
