/*
 * Confirmation screen for requesting an extra appointment slot with one doctor. Its arguments
 * supply the doctor id, an optional condition text and a gift amount. It shows the condition only
 * when not blank, and labels the confirm button with the apple count or as free. The agreement
 * link and the confirm button each replace the R.id.main container and push onto the back stack:
 * one with AgreeAppointFragment, the other with AppointTimeFragment carrying the doctor id. Both
 * log an analytics event first. The back arrow finishes the activity.
 */
package com.alvitra.patient.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvitra.patient.R;
import com.alvitra.patient.utility.StringUtil;
import com.alvitra.patient.utility.ThemeUtil;
import com.umeng.analytics.MobclickAgent;

public class AppointFragment extends BaseFragment {
    long mDoctorId;

    TextView mAgreeAppoint;
    Button mConfirmAppoint;
    View mConditionView;
    TextView mConditionText;

    String mCondition;
    int mGiftAmount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing long or int arguments read as 0, so an absent "gift_amount" produces the free
        // label.
        mDoctorId = getArguments().getLong("DOCTOR_ID");
        mCondition = getArguments().getString("condition");
        mGiftAmount = getArguments().getInt("gift_amount");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.frag_appoint, null);

        mAgreeAppoint = (TextView) view.findViewById(R.id.agree_appoint);
        mConfirmAppoint = (Button) view.findViewById(R.id.confirm_appoint);
        mConditionText = (TextView) view.findViewById(R.id.condition);
        mConditionView = view.findViewById(R.id.condition_layout);

        ThemeUtil.applyTheme(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initActionBar();
        // When the condition is blank, the condition layout keeps whatever visibility the layout
        // file gives it.
        if(StringUtil.isNotBlank(mCondition)) {
            mConditionView.setVisibility(View.VISIBLE);
            mConditionText.setText(mCondition);
        }

        // Any non-zero amount, including negative, takes the priced label; for 5 the button reads
        // "申请加号(5个苹果)".
        if(mGiftAmount != 0) {
            mConfirmAppoint.setText(String.format("申请加号(%d个苹果)", mGiftAmount));
        }else {
            mConfirmAppoint.setText("申请加号(免费)");
        }

        mAgreeAppoint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(getActivity(), "Appointment_Agreement");
                // addToBackStack lets the back key return to this screen from the agreement page.
                getFragmentManager().beginTransaction()
                        .replace(R.id.main, new AgreeAppointFragment()).addToBackStack(null)
                        .commit();

            }
        });

        mConfirmAppoint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(getActivity(), "Appointment_Confirm");
                Fragment fragment = new AppointTimeFragment();
                Bundle args = new Bundle();
                // The doctor id is forwarded under the same "DOCTOR_ID" key this fragment read it
                // from.
                args.putLong("DOCTOR_ID", mDoctorId);
                fragment.setArguments(args);
                getFragmentManager().beginTransaction()
                        .replace(R.id.main, fragment).addToBackStack(null).commit();
            }
        });
    }

    private void initActionBar() {
        getActivity().setTitle("专家预约");

        // R.id.left is looked up in the activity, so this must run after the activity's view
        // exists.
        ImageView mLeftView = (ImageView) getActivity().findViewById(R.id.left);
        mLeftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

    }

}
