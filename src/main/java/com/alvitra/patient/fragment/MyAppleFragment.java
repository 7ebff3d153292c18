/*
 * Shows the patient's remaining apple balance, with the amount highlighted in green, and opens the
 * gift-purchase screen from a button. The balance is bound once the activity exists and again
 * whenever a started activity returns.
 */
package com.alvitra.patient.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alvitra.patient.R;
import com.alvitra.patient.activity.BuyGiftsActivity;
import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.utility.ResUtil;
import com.umeng.analytics.MobclickAgent;

public class MyAppleFragment extends BaseFragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_my_apple, null);
        initActionBar();
        initViews(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        bindData();
    }

    private void initActionBar() {
    }

    private void initViews(View v) {
        mAppleBalance = (TextView) v.findViewById(R.id.apple_balance);
        mBuyApples = (TextView) v.findViewById(R.id.buy_apples);
        mBuyApples.setOnClickListener(this);
    }

    private void bindData() {
        // The span runs from the end of the remaining_apple text up to but not including the last
        // character, so it expects the formatted text to start with that text, and the final
        // character keeps the default colour.
        SpannableString spanString = new SpannableString(String.format(ResUtil.getStringRes(R.string.remaining_apple_with_no), Patient.getGiftAmount()));
        ForegroundColorSpan span = new ForegroundColorSpan(getResources().getColor(R.color.apple_green));
        spanString.setSpan(span, ResUtil.getStringRes(R.string.remaining_apple).length(), spanString.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mAppleBalance.setText(spanString);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buy_apples:
                MobclickAgent.onEvent(getActivity(), "My_Apple_Buy");
                Intent intent =  new Intent(getActivity(), BuyGiftsActivity.class);
                // Started for a result so that onActivityResult can rebind the balance on return.
                startActivityForResult(intent, 1000);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Rebinds for every request and result code, a cancelled purchase included, reading the
        // amount again from Patient.
        bindData();
    }

    /**
     * Both are assigned in initViews before bindData runs.
     */
    TextView mAppleBalance;
    TextView mBuyApples;
}
