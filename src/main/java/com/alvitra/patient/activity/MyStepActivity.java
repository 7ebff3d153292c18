/*
 * Shows the patient's step count for today as an animated number, a distance and a progress wheel,
 * and lets them trade yesterday's steps for score points through the server. On creation it works
 * out today's and yesterday's date strings, reads the stored step counts for both from
 * StepRepository, asks the server what yesterday's steps are worth and starts StepService if it is
 * not running. Later step counts arrive through onEvent, which animates the first update from zero
 * and sets later ones directly, tracked by hasAnimator. The exchange button posts yesterday's
 * steps and briefly shows a success layout before hiding the whole yesterday section.
 */
package com.alvitra.patient.activity;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alvitra.patient.MyApplication;
import com.alvitra.patient.R;
import com.alvitra.patient.dialog.KKHAlertDialogFragment;
import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.domain.event.UpdateStepsEvent;
import com.alvitra.patient.greenDao.common.Step;
import com.alvitra.patient.greenDao.common.repository.StepRepository;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.http.KKHVolleyClient;
import com.alvitra.patient.manager.ActionBarFactory;
import com.alvitra.patient.service.StepService;
import com.alvitra.patient.utility.DateTimeUtil;
import com.alvitra.patient.utility.MyHandlerManager;
import com.alvitra.patient.utility.SystemServiceUtil;
import com.alvitra.patient.view.ProgressWheel;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

public class MyStepActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Step goal that fills the progress wheel: 5000 steps gives 360 * 0.5 = 180 degrees.
     */
    public static final double totalSteps = 10000.0;
    private View yesterdayStepsLayout;
    private TextView yesterdayStepsShow;
    private TextView scoreExchangeShow;
    private Button btnExchange;
    private View exchangeLayout;
    private View exchangeSuccessLayout;
    /**
     * Step counts are kept as decimal strings, as read from storage or events; every place that
     * parses them with Integer.valueOf needs a plain integer string.
     */
    private String todaySteps;
    private String yesterdaySteps;
    /**
     * Date strings in DateTimeUtil.dateOnlyDateFormat, refreshed together by
     * setYesterdayAndTodayDate.
     */
    private String todayDate;
    private String yesterdayDate;
    /**
     * Yesterday's date in whole seconds, sent as generated_ts when asking for the exchangeable
     * score.
     */
    private long yesterdayDateTs;

    private ProgressWheel progressWheel;
    private TextView todayStepsShow;
    private TextView todayKMShow;

    /**
     * Set once the first animated display has run; after that onEvent updates the views without
     * animation.
     */
    private boolean hasAnimator;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MyApplication.getInstance().addActivity(this);

        setContentView(R.layout.activity_step);
        initActionBar();
        initView();
        // initView must run before initData, because the score request started there writes to the
        // views in its callback.
        initData();

    }

    private void initView() {
        yesterdayStepsLayout = findViewById(R.id.yesterday_steps_layout);
        yesterdayStepsShow = (TextView) findViewById(R.id.yesterday_steps_show);
        scoreExchangeShow = (TextView) findViewById(R.id.score_exchange_show);
        btnExchange = (Button) findViewById(R.id.btn_exchange);
        exchangeLayout = findViewById(R.id.exchange_layout);
        exchangeSuccessLayout = findViewById(R.id.exchange_success_layout);
        progressWheel = (ProgressWheel) findViewById(R.id.progressBarOne);
        todayStepsShow = (TextView) findViewById(R.id.today_steps_show);
        todayKMShow = (TextView) findViewById(R.id.total_km_show);

        btnExchange.setOnClickListener(this);
    }

    private void initData() {
        setYesterdayAndTodayDate();
        todaySteps = getStepsByDate(todayDate);
        yesterdaySteps = getStepsByDate(yesterdayDate);

        // A stored count of "0" for yesterday skips the score request, so the yesterday section is
        // left as the layout defines it.
        if (!"0".equals(yesterdaySteps)) {
            getStepsExchangeableScore();
        }

        // StepService is started only when the check for that service name reports it is not
        // running, so the start call is skipped while it runs.
        if (!SystemServiceUtil.isServiceRun(this, "com.alvitra.patient.step")) {
            Intent i = new Intent(this, StepService.class);
            startService(i);
        }
    }

    private void initActionBar() {
        ActionBarFactory.setActionBar(this, R.layout.actionbar_back_white);
        TextView titleTv = (TextView) findViewById(R.id.title);
        titleTv.setText(R.string.steps);
        findViewById(R.id.left).setOnClickListener(this);

        TextView rightTv = (TextView) findViewById(R.id.right);
        rightTv.setVisibility(View.VISIBLE);
        rightTv.setText("说明");
        rightTv.setOnClickListener(this);
        rightTv.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left:
                finish();
                break;
            case R.id.right:
                KKHAlertDialogFragment dialogFragment = new KKHAlertDialogFragment();
                dialogFragment.setMessage(R.string.step_content);
                dialogFragment.setPositiveButtonText(R.string.i_know);
                MyHandlerManager.showDialog(myHandler, dialogFragment);
                break;
            case R.id.btn_exchange:
                postScoreExchange();
                break;
        }
    }

    private void getStepsExchangeableScore() {
        KKHVolleyClient.newConnection(String.format("patients/%d/steps/exchangeable_score/", Patient.getPK()))
                .addParameter("generated_ts", yesterdayDateTs)
                .addParameter("steps", yesterdaySteps)
                .doGet(new KKHIOAgent() {
                    @Override
                    public void success(JSONObject json) {
                        // The layouts are made visible only when the server says yesterday's steps
                        // have not been exchanged yet; otherwise this callback changes nothing.
                        if (!json.optBoolean("has_exchanged")) {
                            yesterdayStepsLayout.setVisibility(View.VISIBLE);
                            exchangeLayout.setVisibility(View.VISIBLE);
                            yesterdayStepsShow.setText(String.format("昨日共行走 %s 步", yesterdaySteps));
                            scoreExchangeShow.setText(String.format("可兑换 %d 积分", json.optInt("score")));
                        }
                    }
                });
    }

    private void postScoreExchange() {
        KKHVolleyClient.newConnection(String.format("patients/%d/steps/exchange_score/", Patient.getPK()))
                .addParameter("steps", yesterdaySteps)
                .doPost(new KKHIOAgent() {
                    @Override
                    public void success(JSONObject json) {
                        // On success the button area is swapped for the success message, and 3000
                        // ms later the whole yesterday section is hidden.
                        exchangeLayout.setVisibility(View.GONE);
                        exchangeSuccessLayout.setVisibility(View.VISIBLE);
                        myHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                yesterdayStepsLayout.setVisibility(View.GONE);
                                exchangeSuccessLayout.setVisibility(View.GONE);
                            }
                        }, 3000);
                    }
                });
    }

    private void setYesterdayAndTodayDate() {
        Date date = DateTimeUtil.getNowDate();
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        todayDate = DateTimeUtil.dataToString(DateTimeUtil.dateOnlyDateFormat, cal.getTime());
        // Stepping the calendar back one day handles month and year boundaries, so the first of a
        // month becomes the last day of the month before.
        cal.add(Calendar.DATE, -1);
        yesterdayDate = DateTimeUtil.dataToString(DateTimeUtil.dateOnlyDateFormat, cal.getTime());
        // Parsing the date-only string back to a Date drops the time of day, so the value is
        // yesterday's parsed date, turned from milliseconds to seconds by dividing by 1000.
        yesterdayDateTs = DateTimeUtil.stringToDate(DateTimeUtil.dateOnlyDateFormat, yesterdayDate).getTime() / 1000;
    }

    private String getStepsByDate(String date) {
        // Looks up the stored Step keyed by "step_" plus the date string, passing "0" as the
        // second argument; the result is used without a null check, so the repository must return
        // a Step for every date.
        Step step = StepRepository.getTopOneStepByDate("step_" + date, "0");
        return step.getStep();
    }

    private String stepsConvertKM() {
        // Divides steps by 1.6 and truncates: 800 steps gives 500 and is shown with the m unit,
        // 3200 steps gives 2000 and is shown as 2 km, since m / 1000 is integer division and drops
        // the remainder.
        int m = (int) (Integer.valueOf(todaySteps) / 1.6);

        String s;
        if (m < 1000) {
            s = String.format("共 %d m", m);
        } else {
            s = String.format("共 %d km", m / 1000);
        }

        return s;
    }

    private void updateStepsProgress() {
        todayStepsShow.setText(todaySteps);
        todayKMShow.setText(stepsConvertKM());
        // progress wheel angle in degrees, full circle at totalSteps
        double progress = 360 * (Integer.valueOf(todaySteps) / totalSteps);
        progressWheel.setProgress((int)progress);
    }

    /**
     * Animates the step number and the wheel from 0 to today's values over 500 ms each, both
     * started together; the distance text is set at once.
     */
    private void setStepsProgress() {
        hasAnimator = true;
        todayKMShow.setText(stepsConvertKM());

        double progress = 360 * (Integer.valueOf(todaySteps) / totalSteps);

        ValueAnimator animatorStepShow = new ValueAnimator();
        animatorStepShow.setIntValues(0, Integer.valueOf(todaySteps));
        animatorStepShow.setDuration(500);
        animatorStepShow.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                todayStepsShow.setText(String.valueOf(animation.getAnimatedValue()));
            }
        });
        animatorStepShow.start();

        ValueAnimator animatorProgressShow = new ValueAnimator();
        animatorProgressShow.setIntValues(0, (int)progress);
        animatorProgressShow.setDuration(500);
        animatorProgressShow.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The animator was given int values, so the animated value is an Integer and the
                // cast holds.
                progressWheel.setProgress((Integer) animation.getAnimatedValue());
            }
        });
        animatorProgressShow.start();
    }

    public void onEvent(UpdateStepsEvent event) {
        // The event's count replaces today's value in every case; isTomorrow triggers a date
        // rollover first.
        todaySteps = event.getSteps();
        if (event.isTomorrow()) {
            // After the day changes, the dates are recomputed and yesterday's stored count is
            // reloaded, so an exchange offer can be requested for the day that just ended.
            setYesterdayAndTodayDate();
            yesterdaySteps = getStepsByDate(yesterdayDate);
            if (!"0".equals(yesterdaySteps)) {
                getStepsExchangeableScore();
            }
        }
        if (hasAnimator) {
            updateStepsProgress();
        } else {
            setStepsProgress();
        }
    }

}
