/*
 * Shows the patient's account summary: the gift count held by Patient, a total score fetched from
 * the server, and rows that open the buy-apples, scores and cards screens. onCreate sets up the
 * action bar and views before initData because setApplesNum and getScores write into the TextViews
 * found in initViews. The raw score response is cached in jsonString and passed to
 * MyScoresActivity as an extra. The two onEvent handlers keep the gift count, the total and that
 * cache current while the screen stays open.
 */
package com.alvitra.patient.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.alvitra.patient.R;
import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.domain.event.UpdateGiftAmountEvent;
import com.alvitra.patient.domain.event.UpdateTotalScoreEvent;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.http.KKHVolleyClient;
import com.alvitra.patient.manager.ActionBarFactory;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class MyAccountActivity extends BaseActivity implements View.OnClickListener {
    /**
     * 我的苹果数量
     */
    TextView myApplesNumShow;
    /**
     * 我的积分总量
     */
    TextView mTotalScoresShow;
    /**
     * Intent extra key under which MyScoresActivity receives the cached score JSON.
     */
    public static final String SCORES_JSON_STRING = "SCORES_JSON_STRING";

    /**
     * Full score response as text. It stays null until the first getScores succeeds, so a tap on
     * the score row before then sends a null extra.
     */
    String jsonString;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);
        initActionbar();
        initViews();
        initData();
    }

    private void initActionbar() {
        ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
        ((TextView) findViewById(R.id.title)).setText(R.string.my_account);
        findViewById(R.id.left).setOnClickListener(this);
    }

    private void initViews() {
        myApplesNumShow = (TextView) findViewById(R.id.my_apples_num_show);
        mTotalScoresShow = (TextView) findViewById(R.id.total_scores_show);
        findViewById(R.id.buy_apples_now).setOnClickListener(this);
        findViewById(R.id.my_score_layout).setOnClickListener(this);
        findViewById(R.id.my_card_layout).setOnClickListener(this);
    }

    private void initData() {
        setApplesNum();
        getScores();
    }

    /**
     * Appends a suffix to the count; for example, a gift amount of 5 is shown as "5个".
     */
    private void setApplesNum() {
        myApplesNumShow.setText(String.format("%d个", Patient.getGiftAmount()));
    }

    /**
     * GETs patients/{pk}/score/ (pk 42 gives "patients/42/score/"). On success it caches the whole
     * body and shows its total_score field, which optString turns into an empty string if the
     * field is missing.
     */
    private void getScores() {
        KKHVolleyClient.newConnection(String.format("patients/%d/score/", Patient.getPK())).doGet(new KKHIOAgent() {
            @Override
            public void success(JSONObject json) {
                jsonString = json.toString();
                mTotalScoresShow.setText(json.optString("total_score"));
            }

        });
    }

    /**
     * Every tap except back logs an analytics event before starting its screen.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left:
                finish();
                break;
            case R.id.buy_apples_now:
                MobclickAgent.onEvent(this, "Profile_My_Apples_Click");
                Intent intent = new Intent(this, BuyGiftsActivity.class);
                startActivity(intent);
                break;
            case R.id.my_score_layout:
                MobclickAgent.onEvent(this, "Profile_My_Points_Click");
                Intent intent_score = new Intent(this, MyScoresActivity.class);
                intent_score.putExtra(SCORES_JSON_STRING, jsonString);
                startActivity(intent_score);
                break;
            case R.id.my_card_layout:
                MobclickAgent.onEvent(this, "Profile_My_VipCard_Click");
                Intent intent_card = new Intent(this, MyCardsActivity.class);
                startActivity(intent_card);
                break;
        }
    }

    public void onEvent(UpdateGiftAmountEvent event) {
        setApplesNum();
    }

    /**
     * Writes the new total into the cached JSON so the next MyScoresActivity launch sees it. When
     * nothing is cached yet, or the cache fails to parse, it refetches from the server instead.
     * The label and the gift count are refreshed on every path.
     */
    public void onEvent(UpdateTotalScoreEvent event) {
        if (jsonString == null) {
            getScores();
        } else {
            try {
                JSONObject jsonObject = new JSONObject(jsonString);
                jsonObject.put("total_score", event.getTotalScore());
                jsonString = jsonObject.toString();
            } catch (JSONException e) {
                getScores();
            }
        }
        mTotalScoresShow.setText(event.getTotalScore());
        setApplesNum();
    }
}
