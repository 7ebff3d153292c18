/*
 * Collects a good-or-bad rating and an optional text review for one doctor, then posts them to the
 * doctor's reviews endpoint. The doctor id comes from the "doctor_id" extra through injection, so
 * Injector.injectInto must run after setContentView and before initViews uses the views. Clicking
 * one of the two layouts sets both the highlight and the rating field. Save reads that field and
 * the review text, and a successful post tells listeners on the event bus to refresh the doctor's
 * details, then closes the screen.
 */
package com.alvitra.patient.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.salesuite.saf.inject.Injector;
import cn.salesuite.saf.inject.annotation.InjectExtra;
import cn.salesuite.saf.inject.annotation.InjectView;

import com.flurry.android.FlurryAgent;
import com.alvitra.patient.R;
import com.alvitra.patient.MyApplication;
import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.domain.event.UpdateDoctorDetailEvent;
import com.alvitra.patient.http.KKHHttpClient;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.utility.ThemeUtil;

import org.json.JSONObject;

public class RateActivity extends com.alvitra.patient.app.BaseActivity {

    public final static String DOCTOR_ID = "doctor_id";
    /**
     * Filled by injection from the DOCTOR_ID extra.
     */
    @InjectExtra(key = DOCTOR_ID)
    private int doctorId;

    @InjectView(id = R.id.good_layout)
    private LinearLayout goodLayout;
    @InjectView(id = R.id.bad_layout)
    private LinearLayout badLayout;
    @InjectView(id = R.id.good_image)
    private ImageView goodView;
    @InjectView(id = R.id.bad_image)
    private ImageView badView;
    @InjectView(id = R.id.good_text)
    private TextView goodText;
    @InjectView(id = R.id.bad_text)
    private TextView badText;
    @InjectView(id = R.id.title)
    private TextView titleView;
    @InjectView(id = R.id.left)
    private TextView leftView;
    @InjectView(id = R.id.right)
    private TextView rightView;
    @InjectView(id = R.id.rate_text)
    private EditText rateEditText;
    @InjectView(id = R.id.left_text_num)
    private TextView leftTextNum;

    /**
     * Only two values are ever sent: 5 for good and 1 for bad. The default 5 matches the good
     * option highlighted in initViews.
     */
    private int rating = 5;
    /**
     * Makes the "review field begin" analytics event fire at most once per screen instance.
     */
    boolean isRateReview = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.getInstance().addActivity(this);
        setContentView(R.layout.activity_rate);
        Injector.injectInto(this);
        initViews();
    }

    private void initViews() {
    	ThemeUtil.applyTheme(findViewById(R.id.outerlayout));
        leftView.setVisibility(View.VISIBLE);
        leftView.setText(R.string.cancel);
        // Clears the left view's compound icons, so only the "cancel" text shows; tapping it
        // closes the screen without posting.
        leftView.setCompoundDrawables(null, null, null, null);
        leftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleView.setText(R.string.rate);
        rightView.setVisibility(View.VISIBLE);
        rightView.setText(R.string.save);
        rightView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlurryAgent.logEvent("Rate_Save_Button");
                postRateAdd();
            }
        });

        // The initial look matches the good option, the same state the good click handler sets, so
        // the visuals agree with rating = 5 before any tap.
        goodLayout.setBackgroundResource(R.drawable.rate_good_frame);
        badLayout.setBackgroundResource(0);
        goodView.setBackgroundResource(R.drawable.rate_good_selected);
        badView.setBackgroundResource(R.drawable.rate_bad_def);

        goodLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlurryAgent.logEvent("Rate_Good_Button");
                goodLayout.setBackgroundResource(R.drawable.rate_good_frame);
                badLayout.setBackgroundResource(0);
                goodView.setBackgroundResource(R.drawable.rate_good_selected);
                badView.setBackgroundResource(R.drawable.rate_bad_def);
                rating = 5;
            }
        });
        badLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlurryAgent.logEvent("Rate_Bad_Button");
                goodLayout.setBackgroundResource(0);
                badLayout.setBackgroundResource(R.drawable.rate_bad_frame);
                goodView.setBackgroundResource(R.drawable.rate_good_def);
                badView.setBackgroundResource(R.drawable.rate_bad_selected);
                rating = 1;
            }
        });
        
        rateEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int length = s.toString().length();
                // The counter shows what is left of 200 characters. For example, 150 typed shows
                // 50 left. Beyond 200 it is not updated, so it keeps its last value.
                if (length <= 200) {
                    leftTextNum.setText("剩" + (200 - length) + "字");
                }
                // Any edit re-enables Save, even deleting text back to empty.
                rightView.setEnabled(true);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Runs before the first change, so the analytics event marks the first keystroke,
                // not the finished review.
                if (!isRateReview) {
                    isRateReview = true;
                    FlurryAgent.logEvent("Rate_Review_Field_Begin");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private void postRateAdd() {
        // The int id is formatted with %s, which prints its decimal value in the path, for example
        // "doctors/42/reviews/add/".
        KKHHttpClient.newConnection(String.format("doctors/%s/reviews/add/", doctorId))
                .addParameter("patient_pk", Patient.getPK())
                .addParameter("rating", rating)
                .addParameter("review", rateEditText.getText().toString())
                .doPost(new KKHIOAgent() {
					@Override
					public void success(JSONObject json) {
						// Posted before finish(), so listeners can reload the doctor details that
						// the new review changes.
						eventBus.post(new UpdateDoctorDetailEvent());
						finish();
					}

					@Override
					public void failure(Exception ex) {

					}
				});
    }
}
