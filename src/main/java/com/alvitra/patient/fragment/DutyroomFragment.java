/*
 * Shows the duty-office screen, where the patient types a question, picks a department and sends
 * both on to a family-members screen. On each resume it fetches the office status from the server
 * to switch the header and button between the open and closed layouts. It also fetches a news list
 * and rotates its items through one banner. initNews, setNewsDisappearedRunnable and
 * showNewsRunnable pass control to each other through myHandler, sharing mNewsArray, count and
 * mIsStopRefreshNews. onPause breaks this chain by setting the flag and removing both pending
 * runnables.
 */
package com.alvitra.patient.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvitra.patient.R;
import com.alvitra.patient.activity.DutyroomFamilyMembersActivity;
import com.alvitra.patient.activity.DutyroomHistoryQuestionActivity;
import com.alvitra.patient.activity.DutyroomSpecialtyActivity;
import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.domain.event.ClearQuestionMessageEvent;
import com.alvitra.patient.domain.event.UpdateDutyroomDepartmentEvent;
import com.alvitra.patient.domain.event.UpdateDutyroomEvent;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.http.KKHVolleyClient;
import com.alvitra.patient.model.DutyroomStatus;
import com.alvitra.patient.utility.BitmapUtil;
import com.alvitra.patient.utility.DateTimeUtil;
import com.alvitra.patient.utility.DisplayUtil;
import com.alvitra.patient.utility.ImageManager;
import com.alvitra.patient.utility.ResUtil;
import com.alvitra.patient.utility.StringUtil;
import com.alvitra.patient.utility.ThemeUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class DutyroomFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Intent extra keys read by the next screens; SPECIALTY_PK carries mSpecialtyPk, which stays 0
     * until a department event arrives.
     */
    public static final String SPECIALTY_PK = "SPECIALTY_PK";
    public static final String DESCRIPTION = "DESCRIPTION";
    public static final String IS_OPENING = "IS_OPENING";
    View mDutyroomTitleLayout;
    TextView mDutyroomOpenShow;
    TextView mDutyroomTimeShow;
    TextView mDepartmentShow;
    View mQuestionLayout;
    ImageView mQuestionAvatarImg;
    TextView mQuestionDescShow;
    EditText mQuestionEdit;
    Button mContentBtn;
    ImageView mMainBadgeDot;

    /**
     * Set in onPause and cleared in onResume, so initNews does nothing while the fragment is
     * paused, even if the news request returns late.
     */
    boolean mIsStopRefreshNews = false;

    /**
     * Null until the first status response arrives; the send-button click checks for null before
     * using it.
     */
    DutyroomStatus mDutyroomStatus;
    int mSpecialtyPk;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frag_dutyroom, null);

        mDepartmentShow = (TextView) rootView.findViewById(R.id.department_show);
        mQuestionEdit = (EditText) rootView.findViewById(R.id.question_edit);
        mContentBtn = (Button) rootView.findViewById(R.id.content_btn);
        mDutyroomTitleLayout = rootView.findViewById(R.id.dutyroom_title_layout);
        mDutyroomOpenShow = (TextView) rootView.findViewById(R.id.dutyroom_open_show);
        mDutyroomTimeShow = (TextView) rootView.findViewById(R.id.dutyroom_time_show);
        mQuestionLayout = rootView.findViewById(R.id.question_layout);
        mQuestionAvatarImg = (ImageView) rootView.findViewById(R.id.question_avatar);
        mQuestionDescShow = (TextView) rootView.findViewById(R.id.question_desc);

        mContentBtn.setOnClickListener(this);
        rootView.findViewById(R.id.choose_department_layout).setOnClickListener(this);

        ThemeUtil.applyTheme(rootView);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initActionBar();
        initView();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Must be cleared before initNews below, or that call would return at once.
        mIsStopRefreshNews = false;

        // The status and news requests run in parallel; initNews first shows any news kept from
        // before the pause, and the news response calls it again with the fresh list.
        getDutyroomStatus();
        initNews();
        getDutyroomNews();
    }

    @Override
    public void onPause() {
        super.onPause();

        mIsStopRefreshNews = true;

        // Both runnables re-post each other, so both must be removed to stop the rotation.
        myHandler.removeCallbacks(setNewsDisappearedRunnable);
        myHandler.removeCallbacks(showNewsRunnable);
    }

    private void initView() {
        mQuestionEdit.requestFocus();

        // Add Text Change Listener
        mQuestionEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {

                // Sending needs both a chosen department (nonzero pk) and non-blank text; clearing
                // the text or having no department disables the button.
                if (mSpecialtyPk != 0 && StringUtil.isNotBlank(cs.toString())) {
                    mContentBtn.setEnabled(true);
                } else {
                    mContentBtn.setEnabled(false);
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mQuestionEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    MobclickAgent.onEvent(getActivity(), "DutyOffice_Question_Input");
                }
            }

        });
    }

    private void initActionBar() {
        getActivity().setTitle(R.string.dutyroom);
        // These views belong to the hosting activity's title bar, so the click handlers are bound
        // again each time initActionBar runs, including after an UpdateDutyroomEvent.
        getActivity().findViewById(R.id.left).setOnClickListener(this);

        TextView right = (TextView) getActivity().findViewById(R.id.right);
        // The right title button reads "history questions" and opens the history list in onClick.
        right.setText("历史问题");
        right.setVisibility(View.VISIBLE);
        right.setOnClickListener(this);

        mMainBadgeDot = (ImageView) getActivity().findViewById(R.id.main_badge_dot);
    }

    private void getDutyroomStatus() {
        // The path is built from the current patient's PK; a successful response replaces
        // mDutyroomStatus and redraws the header, badge and button.
        KKHVolleyClient.newConnection(String.format("patients/%d/duty_office/status/", Patient.getPK()))
                .doGet(new KKHIOAgent(getActivity(), KKHIOAgent.TITLE_LOADING) {
                    public void success(JSONObject response) {
                        mDutyroomStatus = new DutyroomStatus(response);
                        initDutyroomView();
                    }
                });
    }

    /**
     * The current news list and the index of the item on screen; count is kept when the list is
     * replaced.
     */
    JSONArray mNewsArray = new JSONArray();
    private int count = 0;

    private void initNews() {
        if (mIsStopRefreshNews) {
            return;
        }

        // The slide-in animation is attached before the layout becomes visible, so it plays when
        // the banner appears.
        Animation animation = AnimationUtils.loadAnimation(myHandler.getActivity(), R.anim.pop_slide_in_from_bottom);
        mQuestionLayout.setAnimation(animation);

        // optJSONObject returns null for an out-of-range index, such as any index into an empty
        // list; then nothing is shown or scheduled, and the rotation stops until initNews runs
        // again.
        JSONObject news = mNewsArray.optJSONObject(count);
        if (news != null) {
            ImageManager.imageLoader(news.optString("header_pic"), mQuestionAvatarImg,
                    BitmapUtil.createCircularImageByName(news.optString("content"), mQuestionAvatarImg));
            mQuestionDescShow.setText(news.optString("content"));
            mQuestionLayout.setVisibility(View.VISIBLE);

            myHandler.removeCallbacks(setNewsDisappearedRunnable);
            // Removing first keeps a single pending hide when initNews is called twice, once on
            // resume and once from the news response.
            myHandler.postDelayed(setNewsDisappearedRunnable, 3000);
        }
    }

    private void getDutyroomNews() {
        // Requests news with from_user_type set to PAT; this agent shows no loading title, unlike
        // the status request.
        KKHVolleyClient.newConnection("duty_office/news/").addParameter("from_user_type", "PAT")
                .doGet(new KKHIOAgent() {
                    public void success(JSONObject response) {
                        JSONArray newsArray = response.optJSONArray("objects");
                        if (newsArray != null) {
                            mNewsArray = newsArray;
                        } else {
                            // A response without "objects" gives an empty list, so initNews shows
                            // nothing and the rotation stops.
                            mNewsArray = new JSONArray();
                        }

                        initNews();
                    }
                });
    }

    private void initDutyroomView() {

        // The badge dot lives in the activity's title bar and reflects the server's new-message
        // flag.
        if (mDutyroomStatus.isHasNewMessage()) {
            mMainBadgeDot.setVisibility(View.VISIBLE);
        } else {
            mMainBadgeDot.setVisibility(View.GONE);
        }

        if (mDutyroomStatus.isOpen()) {
            mQuestionEdit.setHint(R.string.hint_dutyroom_is_opening);
            setDutyroomOpeningView();
        } else {
            mQuestionEdit.setHint(R.string.hint_dutyroom_not_open);
            setDutyroomNotOpeningView();
        }
    }

    private void setDutyroomOpeningView() {
        // Open state: large red "opening" headline, a small gray end time below it with a 7dp top
        // margin, and the button labeled "ask".
        mDutyroomOpenShow.setTextSize(ResUtil.getIntegerRes(R.integer.font_size_xlarge));
        mDutyroomOpenShow.setTextColor(ResUtil.getResources().getColor(R.color.text_red));
        mDutyroomOpenShow.setText(R.string.dutyroom_opening);

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mDutyroomTimeShow.getLayoutParams();
        params.setMargins(0, DisplayUtil.dip2px(7), 0, 0);
        mDutyroomTimeShow.setLayoutParams(params);
        mDutyroomTimeShow.setTextSize(ResUtil.getIntegerRes(R.integer.font_size_small));
        mDutyroomTimeShow.setTextColor(ResUtil.getResources().getColor(R.color.text_gray));
        // Shows the end time as formatted by convertDutyTime, followed by "ends".
        mDutyroomTimeShow.setText(String.format("%s结束", DateTimeUtil.convertDutyTime(mDutyroomStatus.getEndTs())));

        mContentBtn.setText("提问");
    }

    private void setDutyroomNotOpeningView() {
        // Closed state reverses the emphasis: a small black label, then a large green time range
        // with a 15dp margin, and the button labeled "leave message".
        mDutyroomOpenShow.setTextSize(ResUtil.getIntegerRes(R.integer.font_size_small));
        mDutyroomOpenShow.setTextColor(ResUtil.getResources().getColor(R.color.text_black));
        mDutyroomOpenShow.setText(R.string.dutyroom_open_time);

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mDutyroomTimeShow.getLayoutParams();
        params.setMargins(0, DisplayUtil.dip2px(15), 0, 0);
        mDutyroomTimeShow.setLayoutParams(params);
        mDutyroomTimeShow.setTextSize(ResUtil.getIntegerRes(R.integer.font_size_xlarge));
        mDutyroomTimeShow.setTextColor(ResUtil.getResources().getColor(R.color.apple_green));
        // The Date constructor takes milliseconds, while the tsToString calls below get the same
        // value divided by 1000.
        int days = DateTimeUtil.getIntervalDays(new Date(mDutyroomStatus.getStartTs()), DateTimeUtil.getNowDate());
        // For a start on the current day (interval 0) only the start-end time range is shown;
        // otherwise convertTimeForDutyroom's text for the start is placed before the range.
        if (days == 0) {
            mDutyroomTimeShow.setText(String.format("%s-%s",
                    DateTimeUtil.tsToString(DateTimeUtil.getTimeOnlyDateFormat(), mDutyroomStatus.getStartTs() / 1000),
                    DateTimeUtil.tsToString(DateTimeUtil.getTimeOnlyDateFormat(), mDutyroomStatus.getEndTs() / 1000)));
        } else {
            mDutyroomTimeShow.setText(DateTimeUtil.convertTimeForDutyroom(mDutyroomStatus.getStartTs() / 1000) +
                    String.format("%s-%s",
                            DateTimeUtil.tsToString(DateTimeUtil.getTimeOnlyDateFormat(), mDutyroomStatus.getStartTs() / 1000),
                            DateTimeUtil.tsToString(DateTimeUtil.getTimeOnlyDateFormat(), mDutyroomStatus.getEndTs() / 1000)));
        }

        mContentBtn.setText("留言");
    }

    private void hideNewsView() {
        // Replacing the list with an empty one means a pending showNewsRunnable will find no item,
        // so the banner stays hidden.
        mNewsArray = new JSONArray();
        myHandler.removeCallbacks(setNewsDisappearedRunnable);
        mQuestionLayout.setVisibility(View.GONE);
    }

    /**
     * Step two of the rotation: three seconds after an item appears, fades the banner out, then
     * schedules the next item half a second later.
     */
    Runnable setNewsDisappearedRunnable = new Runnable() {

        @Override
        public void run() {
            Animation animation = AnimationUtils.loadAnimation(myHandler.getActivity(), R.anim.disappeared);
            mQuestionLayout.setAnimation(animation);
            mQuestionLayout.setVisibility(View.GONE);

            myHandler.removeCallbacks(showNewsRunnable);
            myHandler.postDelayed(showNewsRunnable, 500);
        }
    };

    Runnable showNewsRunnable = new Runnable() {

        @Override
        public void run() {
            // Show news
            if (count < mNewsArray.length() - 1) {
                count++;

                initNews();
            } else {
                count = 0;

                initNews();
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left:
                getActivity().finish();
                break;
            case R.id.right: {
                MobclickAgent.onEvent(getActivity(), "Chat_DutyOffice_History_Question");

                Intent historyQuestionIntent = new Intent(getActivity(), DutyroomHistoryQuestionActivity.class);
                startActivity(historyQuestionIntent);
                break;
            }
            case R.id.choose_department_layout: {
                MobclickAgent.onEvent(getActivity(), "DutyOffice_Department");

                selectSpecialty();
                break;
            }
            case R.id.content_btn:
                // Does nothing until the patient has a non-blank name and the status has loaded;
                // the analytics event differs between the open and closed states.
                if (!StringUtil.isBlank(Patient.currentPatient().getName()) && mDutyroomStatus != null) {

                    if (mDutyroomStatus.isOpen()) {
                        MobclickAgent.onEvent(getActivity(), "DutyOffice_Button_Ask");
                    } else {
                        MobclickAgent.onEvent(getActivity(), "DutyOffice_Button_Msg");
                    }

                    Intent intent = new Intent(getActivity(), DutyroomFamilyMembersActivity.class);
                    // Passes the current department pk, the raw question text and the open flag;
                    // the button's enabled state is not checked again here.
                    intent.putExtra(SPECIALTY_PK, mSpecialtyPk);
                    intent.putExtra(DESCRIPTION, mQuestionEdit.getText().toString());
                    intent.putExtra(IS_OPENING, mDutyroomStatus.isOpen());
                    startActivity(intent);
                }
                break;
        }
    }

    private void selectSpecialty() {
        Intent intent = new Intent(getActivity(), DutyroomSpecialtyActivity.class);
        // Sends the current pk so the specialty screen receives it; the choice comes back through
        // the UpdateDutyroomDepartmentEvent handler, not as an activity result.
        intent.putExtra(SPECIALTY_PK, mSpecialtyPk);
        startActivity(intent);
    }

    /**
     * Stores the chosen department and enables the button if text is already present, the case the
     * text watcher cannot see because the text has not changed.
     */
    public void onEvent(UpdateDutyroomDepartmentEvent event) {
        mDepartmentShow.setText(event.name);
        mSpecialtyPk = event.pk;
        if (StringUtil.isNotBlank(mQuestionEdit.getText().toString())) {
            mContentBtn.setEnabled(true);
        }
    }

    public void onEvent(UpdateDutyroomEvent event) {
        // Refetches the status and rebinds the title-bar views.
        getDutyroomStatus();
        initActionBar();
    }

    public void onEvent(ClearQuestionMessageEvent event) {
        // Setting empty text fires the text watcher, which disables the send button.
        mQuestionEdit.setText("");
    }

}
