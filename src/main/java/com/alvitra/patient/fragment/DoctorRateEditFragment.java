/*
 * Lets a patient score a doctor on three star bars plus optional text, then submits the review.
 * Once the activity exists, it sets up the back arrow and loads the patient's existing review for
 * this doctor into the bars and text box. Submit stays disabled until all three bars are above
 * zero. A nonzero mQuestionPk switches to question mode: a different endpoint and text key, a
 * confirmation when the text is blank, an event-bus post after success and, for high scores, an
 * offer to open the gift screen. Every success dialog finishes the activity through myHandler.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.alvitra.patient.R;
import com.alvitra.patient.activity.SendGiftsToDoctorActivity;
import com.alvitra.patient.dialog.KKHAlertDialogFragment;
import com.alvitra.patient.dialog.LoadingDialogFragment;
import com.alvitra.patient.domain.Patient;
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

public class DoctorRateEditFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Caps only the remaining-characters label; nothing here stops the user typing past it.
     */
    private static final int TEXT_MAX_LENGTH = 800;

    long mDoctorId;

    RatingBar responseSpeedRatingBar;

    RatingBar serviceAttitudeRatingBar;

    RatingBar isUsefulRatingBar;

    TextView mTipsShow;

    TextView mLeftTextNum;

    EditText mRateEdit;

    Button submitBtn;

    /**
     * Chooses what the back arrow does: true finishes the whole activity, false only pops this
     * fragment off the back stack.
     */
    boolean mIsSkip;

    Rate mRate;

    /**
     * Zero means a plain doctor review; any other value is the question being reviewed and
     * switches URLs, parameter names, analytics events and the success dialog.
     */
    long mQuestionPk;

    String doctorName;

    String doctorPicUrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDoctorId = getArguments().getLong("DOCTOR_ID", 0);
        mIsSkip = getArguments().getBoolean("RATE_LIST_IS_SKIP", false);
        // No default is given, so a missing key reads as 0 and selects doctor-review mode.
        mQuestionPk = getArguments().getLong("QUESTION_PK");
        doctorName = getArguments().getString("DOCTOR_NAME");
        doctorPicUrl = getArguments().getString("DOCTOR_PIC_URL");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_doctor_rate_edit, null);
        responseSpeedRatingBar = (RatingBar) view.findViewById(R.id.response_speed_rating_bar);
        serviceAttitudeRatingBar = (RatingBar) view.findViewById(R.id.service_attitude_rating_bar);
        isUsefulRatingBar = (RatingBar) view.findViewById(R.id.is_useful_rating_bar);
        mTipsShow = (TextView) view.findViewById(R.id.tip_show);
        mLeftTextNum = (TextView) view.findViewById(R.id.left_text_num);
        mRateEdit = (EditText) view.findViewById(R.id.rate_edit);
        submitBtn = (Button) view.findViewById(R.id.submit_btn);

        // All three bar listeners ignore fromUser, so programmatic setRating calls in bindData
        // also land here and re-run setSubmitBtn.
        responseSpeedRatingBar.setOnRatingBarChangeListener((RatingBar ratingBar, float rating, boolean fromUser) -> {
            MobclickAgent.onEvent(getActivity(), "Rate_Rec_Speed");
            setSubmitBtn();
        });

        serviceAttitudeRatingBar.setOnRatingBarChangeListener((RatingBar ratingBar, float rating, boolean fromUser) -> {
            MobclickAgent.onEvent(getActivity(), "Rate_Attitude");
            setSubmitBtn();
        });

        isUsefulRatingBar.setOnRatingBarChangeListener((RatingBar ratingBar, float rating, boolean fromUser) -> {
            MobclickAgent.onEvent(getActivity(), "Rate_Helpful");
            setSubmitBtn();
        });

        mRateEdit.setOnFocusChangeListener((v, hasFocus) -> {
            MobclickAgent.onEvent(getActivity(), "Rate_Input");
        });

        mRateEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Past 800 characters the label is left untouched, so it keeps its last value.
                int size = s.toString().length();
                if (size <= TEXT_MAX_LENGTH) {
                    // For example, 120 typed characters show 680 remaining.
                    mLeftTextNum.setText("剩" + (TEXT_MAX_LENGTH - size) + "字");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        submitBtn.setOnClickListener(this);
        ThemeUtil.applyTheme(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs here rather than in onCreateView because it reaches into the activity's own views
        // for the back arrow and title.
        initActionBar();
        getRate();
    }

    private void initActionBar() {
        ImageView mLeftView = (ImageView) getActivity().findViewById(R.id.left);

        mLeftView.setVisibility(View.VISIBLE);
        mLeftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIsSkip) {
                    getActivity().finish();
                } else {
                    getFragmentManager().popBackStack();
                }
            }
        });
        getActivity().setTitle(R.string.doctor_rate_edit_title);
    }

    private void getRate() {
        // Fetches this patient's review of this doctor, using the same URL that postRate uses in
        // doctor mode; the response is applied only in success.
        KKHVolleyClient.newConnection(String.format("doctors/%d/review/patients/%d/", mDoctorId, Patient.getPK())).doGet(new KKHIOAgent(getFragmentManager(), LoadingDialogFragment.class) {

            @Override
            public void success(JSONObject json) {
                // Replaces any previous Rate, and bindData reads from it straight away, so mRate
                // is only non-null after this callback.
                mRate = new Rate();
                mRate.set(json);
                bindData();
            }
        });
    }

    private void bindData() {
        // Server ratings are on a 10-point scale, the rating bars show half of it
        responseSpeedRatingBar.setRating(mRate.getSpeedAvgRating() / 2.0F);
        serviceAttitudeRatingBar.setRating(mRate.getAttitudeAvgRating() / 2.0F);
        isUsefulRatingBar.setRating(mRate.getValueAvgRating() / 2.0F);
        // Setting the text also fires the TextWatcher, which refreshes the remaining-characters
        // label.
        mRateEdit.setText(mRate.getReview());
        // Called explicitly so the button state is right even when a loaded score is zero.
        setSubmitBtn();
    }

    private void setSubmitBtn() {
        // A bar left at 0 means that category is unrated, and one missing category is enough to
        // block submission.
        if (responseSpeedRatingBar.getRating() == 0 || serviceAttitudeRatingBar.getRating() == 0 || isUsefulRatingBar.getRating() == 0) {
            submitBtn.setEnabled(false);
        } else {
            submitBtn.setEnabled(true);
        }
    }

    private void postRate() {
        MobclickAgent.onEvent(getActivity(),"Rate_Submit");
        String url;
        // The doctor-review URL is used both to read and to write the review; question mode posts
        // to a create endpoint keyed only by the question.
        if (mQuestionPk == 0) {
            url = String.format("doctors/%d/review/patients/%d/", mDoctorId, Patient.getPK());
        } else {
            MobclickAgent.onEvent(getActivity(),"DutyOffice_Review_Submit");
            url = String.format("duty_office/questions/%d/review/create/", mQuestionPk);
        }
        KKHVolleyClient client = KKHVolleyClient.newConnection(url);
        // The cast truncates the star value before doubling, so 4 stars sends 8 and any half star
        // is dropped, giving only even values from 0 to 10.
        client.addParameter("speed_rating", (int)responseSpeedRatingBar.getRating() * 2)
                .addParameter("attitude_rating", (int)serviceAttitudeRatingBar.getRating() * 2)
                .addParameter("value_rating", (int)isUsefulRatingBar.getRating() * 2);

        // The two endpoints name the text field differently; text is trimmed, so surrounding
        // spaces are never sent.
        if (mQuestionPk == 0) {
            client.addParameter("review_text", mRateEdit.getText().toString().trim());
        } else {
            client.addParameter("review", mRateEdit.getText().toString().trim());
        }
        client.doPost(new KKHIOAgent(getFragmentManager(), LoadingDialogFragment.class) {
            @Override
            public void success(JSONObject json) {
                // The dialog comes first and reads the bars' current ratings; the event then lets
                // listeners update the duty-room conversation state.
                DoctorRateEditFragment.this.alert();
                if (mQuestionPk != 0) {
                    DoctorRateEditFragment.this.eventBus.post(new UpdateDutyroomConversationStateEvent(false));
                }
            }

            @Override
            public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                // Only defers to the agent's default failure handling; no dialog is shown and the
                // screen stays open.
                super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
            }
        });
    }

    private void alert() {
        KKHAlertDialogFragment alert = new KKHAlertDialogFragment();
        alert.setLayoutId(R.layout.frag_alert_custom);
        alert.setTitle(ResUtil.getStringRes(R.string.doctor_rate_edit_submit_success));
        if (mQuestionPk == 0) {
            setDoctorAlert(alert);
        } else {
            // Averages the three scores on the server's 10-point scale; for example, 3, 2 and 3
            // stars give (6 + 4 + 6) / 3 = 5.33, which reaches the threshold, while 2, 2 and 3
            // stars give 4.67, which does not.
            float avgRate = (responseSpeedRatingBar.getRating() * 2
                    + serviceAttitudeRatingBar.getRating() * 2
                    + isUsefulRatingBar.getRating() * 2) / 3;

            if (avgRate >= 5) {
                alert.setMessage(ResUtil.getStringRes(R.string.good_rate_message));
                alert.setNegativeButtonText(ResUtil.getStringRes(R.string.send_apple_next_time));

                // Both buttons finish the activity through myHandler; only the positive one then
                // starts the gift screen.
                alert.setNegativeButton((dialogInterface, i) -> {
                    MobclickAgent.onEvent(getActivity(),"DutyOffice_Review_Submit_Good_Popup_Later");
                    MyHandlerManager.finishActivity(myHandler);
                });

                alert.setPositiveButtonText(ResUtil.getStringRes(R.string.send_apple));
                alert.setPositiveButton((dialog, which) -> {
                    MobclickAgent.onEvent(getActivity(),"DutyOffice_Review_Submit_Good_Popup_Gift");
                    MyHandlerManager.finishActivity(myHandler);
                    Intent intent = new Intent(myHandler.getActivity(), SendGiftsToDoctorActivity.class);
                    intent.putExtra("QUESTION_PK", mQuestionPk);
                    intent.putExtra("DOCTOR_NAME", doctorName);
                    intent.putExtra("DOCTOR_PIC_URL", doctorPicUrl);
                    startActivity(intent);
                });
            } else {
                setDoctorAlert(alert);
            }
        }

        // Shown through myHandler, unlike the blank-text prompt in onClick, which goes through the
        // fragment manager directly.
        MyHandlerManager.showDialog(myHandler, alert);
    }

    /**
     * Used for every doctor-mode review and for question reviews averaging below 5; it offers one
     * button that closes the activity.
     */
    private void setDoctorAlert(KKHAlertDialogFragment alert) {
        alert.setMessage(ResUtil.getStringRes(R.string.bad_rate_message));
        alert.setPositiveButtonText(ResUtil.getStringRes(R.string.i_know));
        alert.setPositiveButton((dialog, which) -> {
            // The analytics event is sent only in question mode, though the activity is finished
            // in both modes.
            if (mQuestionPk != 0) {
                MobclickAgent.onEvent(getActivity(),"DutyOffice_Review_Submit_Bad_Popup_Ok");
            }
            MyHandlerManager.finishActivity(myHandler);
        });
    }

    @Override
    public void onClick(View v) {
        // Only question reviews ask for confirmation on blank text; its positive button submits
        // anyway, and the negative button or a cancel leaves the form open.
        if (mQuestionPk != 0 && StringUtil.isBlank(mRateEdit.getText().toString())) {
            KKHAlertDialogFragment alert = new KKHAlertDialogFragment();
            alert.setMessage(ResUtil.getStringRes(R.string.doctor_rate_edit_no_message_tip));
            alert.setNegativeButtonText(ResUtil.getStringRes(R.string.doctor_rate_edit_no_message_negative_button_text));
            alert.setPositiveButtonText(ResUtil.getStringRes(R.string.doctor_rate_edit_no_message_positive_button_text));
            alert.setPositiveButton((dialog, which) -> {
                postRate();
            });
            alert.setSupportCancel(true);
            getFragmentManager().beginTransaction().add(alert, "ALERT").commit();
        } else {
            postRate();
        }
    }
}
