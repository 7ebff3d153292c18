/*
 * Shows a rating screen for a duty-room question, where the user picks a good or bad rating and
 * writes a review of at most 140 characters, then submits it to the server. onCreate reads the
 * question key and doctor details from the arguments. onCreateView wires the toggle and the text
 * counter. onActivityCreated sets up the activity's action bar and preselects a rating. Submitting
 * posts the rating and review, then shows a result dialog; from the good-rating dialog the user
 * can go on to the gift screen, which gets the same three values.
 */
package com.alvitra.patient.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvitra.patient.R;
import com.alvitra.patient.activity.SendGiftsToDoctorActivity;
import com.alvitra.patient.dialog.KKHAlertDialogFragment;
import com.alvitra.patient.dialog.LoadingDialogFragment;
import com.alvitra.patient.domain.event.UpdateDutyroomConversationStateEvent;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.http.KKHVolleyClient;
import com.alvitra.patient.model.Rate;
import com.alvitra.patient.utility.MyHandlerManager;
import com.alvitra.patient.utility.ResUtil;
import com.alvitra.patient.utility.StringUtil;
import com.alvitra.patient.utility.ThemeUtil;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

/**
 * TEXT_MAX_LENGTH only drives the remaining-characters counter; nothing in this class cuts off
 * longer input.
 */
public class DutyroomRateFragment extends BaseFragment implements View.OnClickListener {
    private static final int TEXT_MAX_LENGTH = 140;

    long mQuestionPk;
    String doctorName;
    String doctorPicUrl;
    TextView mLeftTextNum;

    /**
     * Holds 5.0f for good and 1.0f for bad once a toggle is applied; before that it is the default
     * 0.0f.
     */
    float mRating;
    /**
     * When mRate is non-null with a non-zero id, bindData takes the rating and review from it, and
     * submitting does not post again.
     */
    Rate mRate;

    EditText mRateEdit;
    TextView mTipsShow;
    private LinearLayout mGoodLayout;
    private ImageView mGoodImg;
    private LinearLayout mBadLayout;
    private ImageView mBadImg;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same three argument keys are passed on as intent extras when the gift screen is
        // opened from the success dialog.
        mQuestionPk = getArguments().getLong("QUESTION_PK");
        doctorName = getArguments().getString("DOCTOR_NAME");
        doctorPicUrl = getArguments().getString("DOCTOR_PIC_URL");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the layout's root layout params are not resolved against
        // the container.
        View v = inflater.inflate(R.layout.frag_dutyroom_rate, null);
        mGoodLayout = (LinearLayout) v.findViewById(R.id.good_layout);
        mGoodImg = (ImageView) v.findViewById(R.id.good_img);
        mBadLayout = (LinearLayout) v.findViewById(R.id.bad_layout);
        mBadImg = (ImageView) v.findViewById(R.id.bad_img);
        mTipsShow = (TextView) v.findViewById(R.id.tip_show);
        mLeftTextNum = (TextView) v.findViewById(R.id.left_text_num);
        mRateEdit = (EditText) v.findViewById(R.id.rate_edit);
        // Logs an analytics event on every focus change, both when the field gains focus and when
        // it loses it, because hasFocus is not checked.
        mRateEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                MobclickAgent.onEvent(getActivity(), "Rate_Review_Field_Begin");
            }
        });
        mRateEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // shows how many characters are left
                int size = s.toString().length();
                // Past 140 characters the counter stops updating and keeps showing its last value,
                // which is 0. For example, 25 characters set it to 140 - 25 = 115.
                if (size <= TEXT_MAX_LENGTH){
                    mLeftTextNum.setText("剩"+(TEXT_MAX_LENGTH - size)+"字");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Both rating areas go to this fragment's onClick, which tells them apart by view id.
        v.findViewById(R.id.good_layout).setOnClickListener(this);
        v.findViewById(R.id.bad_layout).setOnClickListener(this);

        ThemeUtil.applyTheme(v);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The action bar views belong to the activity, so they are looked up only once the
        // activity exists. bindData runs after onCreateView has filled in the rating views it
        // changes.
        initActionBar();
        bindData();
    }

    private void initActionBar() {
        ImageView mLeftView = (ImageView) getActivity().findViewById(R.id.left);
        mLeftView.setVisibility(View.VISIBLE);
        mLeftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        getActivity().setTitle(R.string.doctor_rate_edit_title);

        // The right action-bar view becomes the submit button. Its handler checks for a blank
        // review before posting.
        TextView mRightView = (TextView) getActivity().findViewById(R.id.right);
        mRightView.setText(R.string.submit);
        mRightView.setVisibility(View.VISIBLE);
        mRightView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(getActivity(), "DutyOffice_Review_Submit");
                // A blank review does not block submitting. The dialog asks for confirmation, and
                // only its positive button posts; a cancel or the negative button leaves the
                // screen open.
                if (StringUtil.isBlank(mRateEdit.getText().toString())){
                    KKHAlertDialogFragment alert = new KKHAlertDialogFragment();
                    alert.setMessage(ResUtil.getStringRes(R.string.doctor_rate_edit_no_message_tip));
                    alert.setNegativeButtonText(ResUtil
                            .getStringRes(R.string.doctor_rate_edit_no_message_negative_button_text));
                    alert.setPositiveButtonText(ResUtil
                            .getStringRes(R.string.doctor_rate_edit_no_message_positive_button_text));
                    alert.setPositiveButton(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Posting happens only when there is no saved rate with a non-zero id,
                            // so an existing review is never posted a second time.
                            if (mRate == null || mRate.getId() == 0){
                                postRateAdd();
                            }
                        }
                    });
                    alert.setSupportCancel(true);
                    getFragmentManager().beginTransaction().add(alert, "ALERT").commit();
                } else {
                    if (mRate == null || mRate.getId() == 0){
                        postRateAdd();
                    }
                }
            }
        });
    }

    /**
     * With no saved rate, mRating is still 0.0f, which is not 5.0f, so the bad rating is
     * preselected. Passing false lets the setters fill the review from mRate when there is one.
     */
    private void bindData() {
        if (mRate != null && mRate.getId() != 0){
            setRating();
        } else {
            if (5.0f == mRating){
                setGoodRating(false);
            } else {
                setBadRating(false);
            }
        }
    }

    private void setRating() {
        // Any stored value other than exactly 5.0f is shown as bad. For example, 4.0f shows the
        // bad option, and mRating is then overwritten to 1.0f.
        mRating = mRate.getRating();
        if (5.0f == mRating){
            setGoodRating(false);
        } else {
            setBadRating(false);
        }
    }

    /**
     * isChangingRating is true when the user taps a toggle. The stored review is then left alone,
     * so text the user has typed is not replaced. The opposite option's background is cleared with
     * resource 0, so only one option looks selected.
     */
    private void setGoodRating(boolean isChangingRating) {
        mRating = 5.0f;
        mGoodLayout.setBackgroundResource(R.drawable.background_button_corners_white_green_25);
        mGoodImg.setImageResource(R.drawable.rate_good_sel);
        if (!isChangingRating && mRate != null && StringUtil.isNotBlank(mRate.getReview())){
            mRateEdit.setText(mRate.getReview());
        }
        mTipsShow.setText(R.string.doctor_rate_good_tip);
        mBadLayout.setBackgroundResource(0);
        mBadImg.setImageResource(R.drawable.rate_bad_def);
    }

    /**
     * Mirror of setGoodRating. It sets 1.0f, highlights the bad option, shows the bad-rating tip
     * and resets the good option's look.
     */
    private void setBadRating(boolean isChangingRating) {
        mRating = 1.0f;
        mBadLayout.setBackgroundResource(R.drawable.background_button_corners_white_green_25);
        mBadImg.setImageResource(R.drawable.rate_bad_sel);
        if (!isChangingRating && mRate != null && StringUtil.isNotBlank(mRate.getReview())){
            mRateEdit.setText(mRate.getReview());
        }
        mTipsShow.setText(R.string.doctor_rate_bad_tip);
        mGoodLayout.setBackgroundResource(0);
        mGoodImg.setImageResource(R.drawable.rate_good_def);
    }

    private void postRateAdd() {
        // The question key goes into the path through %d. The review is trimmed before sending, so
        // a review of only spaces is sent as an empty string.
        KKHVolleyClient.newConnection(String.format("duty_office/questions/%d/review/create/", mQuestionPk))
                .addParameter("rating", mRating)
                .addParameter("review", mRateEdit.getText().toString().trim())
                .doPost(new KKHIOAgent(getFragmentManager(), LoadingDialogFragment.class) {
                    @Override
                    public void success(JSONObject json) {
                        alert();
                        // Tells subscribers on the shared event bus that the conversation state
                        // changed, passing false.
                        eventBus.post(new UpdateDutyroomConversationStateEvent(false));
                    }
                });
    }

    /**
     * The dialog shown depends on the submitted rating. Good gets two buttons, where "later" only
     * closes and "gift" closes and opens the gift screen. Bad gets one button that closes. Every
     * button logs its own analytics event.
     */
    private void alert() {
        KKHAlertDialogFragment alert = new KKHAlertDialogFragment();
        alert.setLayoutId(R.layout.frag_alert_custom);
        alert.setTitle(ResUtil.getStringRes(R.string.doctor_rate_edit_submit_success));
        if (mRating == 5.0f) {
            alert.setMessage(ResUtil.getStringRes(R.string.good_rate_message));
            alert.setNegativeButtonText(ResUtil.getStringRes(R.string.send_apple_next_time));
            alert.setNegativeButton(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    MobclickAgent.onEvent(getActivity(),"DutyOffice_Review_Submit_Good_Popup_Later");
                    MyHandlerManager.finishActivity(myHandler);
                }
            });
            alert.setPositiveButtonText(ResUtil.getStringRes(R.string.send_apple));
            alert.setPositiveButton(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    MobclickAgent.onEvent(getActivity(),"DutyOffice_Review_Submit_Good_Popup_Gift");
                    // The activity is closed through the handler before the gift activity is
                    // started with the question key, doctor name and picture URL.
                    MyHandlerManager.finishActivity(myHandler);
                    Intent intent = new Intent(myHandler.getActivity(), SendGiftsToDoctorActivity.class);
                    intent.putExtra("QUESTION_PK", mQuestionPk);
                    intent.putExtra("DOCTOR_NAME", doctorName);
                    intent.putExtra("DOCTOR_PIC_URL", doctorPicUrl);
                    startActivity(intent);
                }
            });
        } else {
            alert.setMessage(ResUtil.getStringRes(R.string.bad_rate_message));
            alert.setPositiveButtonText(ResUtil.getStringRes(R.string.i_know));
            alert.setPositiveButton(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    MobclickAgent.onEvent(getActivity(),"DutyOffice_Review_Submit_Bad_Popup_Ok");
                    MyHandlerManager.finishActivity(myHandler);
                }
            });
        }
        // Shown through myHandler rather than this fragment's own fragment manager.
        MyHandlerManager.showDialog(myHandler, alert);
    }

    @Override
    public void onClick(View v) {
        // Ids other than the two rating areas are ignored.
        switch (v.getId()){
            case R.id.good_layout:
                MobclickAgent.onEvent(getActivity(), "DutyOffice_Review_Good");
                setGoodRating(true);
                break;
            case R.id.bad_layout:
                MobclickAgent.onEvent(getActivity(), "DutyOffice_Review_Bad");
                setBadRating(true);
                break;
        }

    }
}
