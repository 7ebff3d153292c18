package com.alvitra.patient.manager;

import android.graphics.RectF;

import com.alvitra.patient.R;
import com.alvitra.patient.domain.event.GlobalEvent;
import com.alvitra.patient.view.highlight.HighLight;

import java.util.ArrayList;
import java.util.List;

/**
 * All the global events will use this manager to manager.
 * To register a event, get a GlobalEvent object and call GlobalEventManager.getInstance().handleEvent(event);
 * <p/>
 * After registering, the global events in line will execute one by one: only one global event can be
 * executed at the same time, while 'mRunningState' is true the next event stays in the list.
 */
public class GlobalEventManager {

    private static GlobalEventManager mInstance;
    /**
     * True from the moment a queued event is launched until a RESET_RUNNING_STATE event or
     * setRunningState(false) clears it. While it is true, every in-line event waits in mEventList.
     */
    private static boolean mRunningState = false;
    List<GlobalEvent> mEventList = new ArrayList<GlobalEvent>();

    private GlobalEventManager() {

    }

    /**
     * The instance is created lazily on the first call and reused afterwards.
     */
    public static GlobalEventManager getInstance() {
        if (mInstance == null) {
            mInstance = new GlobalEventManager();
        }
        return mInstance;
    }

    /**
     * In-line events are appended and launched only when nothing is running. Any other event is
     * acted on at once by type. Only three types do work here; other types, including the other
     * constants below, map to -1 and are ignored.
     */
    public synchronized void handleEvent(GlobalEvent event) {
        if (event.isInLine()) {
            mEventList.add(event);
            startGlobalEvent();
        } else {
            String type = event.getType();
            int realWorkType;
            // Switching on a String throws NullPointerException if the event has no type.
            switch (type) {
                case LAUNCH_A_GLOBAL_EVENT:
                    realWorkType = 0;
                    break;

                case RESET_RUNNING_STATE:
                    realWorkType = 1;
                    break;

                case GUIDE_DIALOG_4_FORUM_FRAGMENT:
                    realWorkType = 2;
                    break;

                default:
                    realWorkType = -1;
            }
            switch (realWorkType) {
                case 0:
                    startGlobalEvent();
                    break;

                case 1:
                    setRunningState(false);
                    break;

                case 2:
                    showGuideDialog4Forum(event);
                    break;
            }
        }
    }

    /**
     * Call this method, the top event will be launched.
     * If a global event is running or the list is empty, this will do nothing;
     */
    private void startGlobalEvent() {
        if (!mRunningState && mEventList != null && mEventList.size() != 0) {
            // The queue is first in, first out. The in-line flag is cleared before re-entering
            // handleEvent, so the event takes the type branch instead of being queued again. The
            // re-entrant call works because synchronized is reentrant on the same monitor.
            GlobalEvent event = mEventList.remove(0);
            event.setIsInLine(false);
            // This is set before dispatch, so a LAUNCH_A_GLOBAL_EVENT coming from the queue cannot
            // start the next queued event while this one runs.
            mRunningState = true;
            handleEvent(event);
        }
    }

    public static final String ADD_PATIENT_GUIDE_POP = "add_patient_guide_pop";
    public static final String LAUNCH_A_GLOBAL_EVENT = "launch_a_global_event";
    public static final String RESET_RUNNING_STATE = "reset_running_state";
    public static final String SHOW_ANNOUNCEMENT = "show_announcement";
    public static final String SHOW_AUTH_SUCCESS_DIALOG = "show_auth_success_dialog";
    public static final String MEDAL_CARD_SHARE_DIALOG = "medal_card_share_dialog";
    public static final String REQUEST_LUCKY_MONEY = "request_lucky_money";
    public static final String SHOW_LUCKY_MONEY = "show_lucky_money";
    public static final String OBTAIN_GIFT_DIALOG = "obtain_gift_dialog";
    public static final String SHOW_SIGN_IN = "show_sign_in";
    public static final String GUIDE_DIALOG_4_FORUM_FRAGMENT = "guide_dialog_4_forum_fragment";

    public void setRunningState(boolean runningState) {
        mRunningState = runningState;
    }

    private void showGuideDialog4Forum(GlobalEvent event) {
        new HighLight(event.getActivity())
                .anchor(event.getActivity().getWindow().getDecorView())
                .addHighLight(R.id.left, R.layout.guide_4_forum_fragment, new HighLight.OnPosCallback() {
                            @Override
                            public void getPos(float rightMargin, float bottomMargin, RectF rectF, HighLight.MarginInfo marginInfo) {
                                marginInfo.leftMargin = 0;
                                // Places the guide layout flush with the left edge, directly below
                                // the highlighted R.id.left view.
                                marginInfo.topMargin = rectF.bottom;
                            }
                        }
                )
                .addDismissCallBack(new HighLight.OnDismissCallBack() {
                    @Override
                    public void onCallBack() {
                    }
                })
                .show();
    }
}
