/*
 * Lets the user choose Alipay or bank transfer for a pending payment, or cancel it. The payment
 * details arrive as fragment arguments in onCreate, are kept in fields, and are passed on
 * unchanged to the chosen payment fragment, which then replaces this one in the R.id.main
 * container. Each button first records an analytics event whose name depends on whether the source
 * type is "PHN" or "APT"; other source types log nothing. Two helpers post payment status to the
 * server. One only sends the request; the other, on success, pops the back stack and posts refresh
 * events for the call, appointment and prescription lists.
 */
package com.alvitra.patient.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.alvitra.patient.R;
import com.alvitra.patient.domain.event.UpdateAppointListEvent;
import com.alvitra.patient.domain.event.UpdateCallListEvent;
import com.alvitra.patient.domain.event.UpdatePrescribeListEvent;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.http.KKHVolleyClient;
import com.alvitra.patient.utility.MyHandlerManager;
import com.alvitra.patient.utility.ThemeUtil;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

public class PayOtherFragment extends BaseFragment {
    private TextView mAlipayBtn;
    private TextView mBankBtn;
    private Button mCancelBtn;

    /**
     * Read once in onCreate. A missing "pk" or "total_amount" reads as 0, and a missing string
     * reads as null.
     */
    long mPK;
    int mTotalAmount;
    String mDoctorName;
    String mSourceType;
    View mOuterLayout;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The caller must set arguments before the fragment is created; with no arguments,
        // getArguments() returns null and this first read throws.
        mPK = getArguments().getLong("pk");
        mTotalAmount = getArguments().getInt("total_amount");
        mDoctorName = getArguments().getString("doctor_name");
        mSourceType = getArguments().getString("source_type");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the XML root's layout attributes are not resolved against
        // container; the fragment system attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_pay_other_method, null);
        mOuterLayout = view.findViewById(R.id.outer_layout);
        mAlipayBtn = (TextView)view.findViewById(R.id.button_alipay);
        mBankBtn = (TextView)view.findViewById(R.id.button_bank);
        mCancelBtn = (Button)view.findViewById(R.id.button_cancel);
        ThemeUtil.applyTheme(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Returning true consumes every touch that lands on the outer layout, so it is not handled
        // by views behind it.
        mOuterLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        mAlipayBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The literal goes first so that a null source type just skips logging instead of
                // throwing.
                if ("PHN".equals(mSourceType)) {
                    MobclickAgent.onEvent(getActivity(), "Call_Alipay_Payment");
                } else if ("APT".equals(mSourceType)) {
                    MobclickAgent.onEvent(getActivity(), "Appointment_Alipay_Payment");
                }
                // The next fragment gets the same four values under the same keys, so it can read
                // them exactly as onCreate does here.
                Fragment mFragment = new AliPayFragment();
                Bundle bundle = new Bundle();
                bundle.putLong("pk", mPK);
                bundle.putInt("total_amount", mTotalAmount);
                bundle.putString("doctor_name", mDoctorName);
                bundle.putString("source_type", mSourceType);
                mFragment.setArguments(bundle);
                // The top back-stack entry is popped before the replace is committed, so the new
                // screen's entry takes its place rather than stacking above it.
                getFragmentManager().popBackStack();
                getFragmentManager().beginTransaction().replace(R.id.main, mFragment).addToBackStack(null).commit();
            }

        });
        mBankBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ("PHN".equals(mSourceType)) {
                    MobclickAgent.onEvent(getActivity(), "Call_Bank_Payment");
                } else if ("APT".equals(mSourceType)) {
                    MobclickAgent.onEvent(getActivity(), "Appointment_Bank_Payment");
                }
                // This is the same hand-off as the Alipay branch, with BankPayFragment as the
                // target.
                Fragment mFragment = new BankPayFragment();
                Bundle bundle = new Bundle();
                bundle.putLong("pk", mPK);
                bundle.putInt("total_amount", mTotalAmount);
                bundle.putString("doctor_name", mDoctorName);
                bundle.putString("source_type", mSourceType);
                mFragment.setArguments(bundle);
                getFragmentManager().popBackStack();
                getFragmentManager().beginTransaction().replace(R.id.main, mFragment).addToBackStack(null).commit();
            }
        });
        mCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ("PHN".equals(mSourceType)) {
                    MobclickAgent.onEvent(getActivity(), "Call_Cancel_Payment");
                } else if ("APT".equals(mSourceType)) {
                    MobclickAgent.onEvent(getActivity(), "Appointment_Cancle_Payment ");
                }
                // Cancel only pops the back stack; it sends no request and creates no payment
                // fragment.
                getFragmentManager().popBackStack();
            }
        });
    }

    /**
     * Static, so it can be called without an instance; posts source_id, source_type and
     * payment_method to genprepay/, and its success callback does nothing with the reply.
     */
    public static void postGenPrePay(long pk,String sourceType,String paymentMethod) {
        KKHVolleyClient.newConnection("genprepay/").addParameter("source_id",pk).
            addParameter("source_type",sourceType).addParameter("payment_method",paymentMethod).doPost(new KKHIOAgent() {

            @Override
            public void success(JSONObject json) {
            }
        });
    }

    /**
     * Sends the same three parameters to frontpaysuccess/; the pop and the refresh events below
     * happen only in the success callback.
     */
    public void postFrontPaySuccess(long pk,String sourceType,String paymentMethod) {
        KKHVolleyClient.newConnection("frontpaysuccess/").addParameter("source_id",pk).
            addParameter("source_type",sourceType).addParameter("payment_method",paymentMethod).doPost(new KKHIOAgent() {

            @Override
            public void success(JSONObject json) {
                MyHandlerManager.fragmentPopBackStack(myHandler);
                // All three lists are told to refresh whatever the sourceType was.
                eventBus.post(new UpdateCallListEvent());
                eventBus.post(new UpdateAppointListEvent());
                eventBus.post(new UpdatePrescribeListEvent());
            }
        });
    }
}
