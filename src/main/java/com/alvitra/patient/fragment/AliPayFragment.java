/*
 * Handles an Alipay payment for a call, appointment or custom-service order. onCreate reads the
 * order from the arguments, and onActivityCreated fills in the amount and remark and picks a
 * success message by source type. It also sends genprepay at once; the reply's out_trade_no is
 * stored in a field. Tapping the paid button opens a confirmation dialog, and its positive button
 * calls postFrontPaySuccess. For CSR orders that call sends the stored out_trade_no, and for other
 * types it sends pk. When it succeeds, the screen pops itself off the back stack and posts five
 * update events.
 */
package com.alvitra.patient.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvitra.patient.R;
import com.alvitra.patient.dialog.KKHAlertDialogFragment;
import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.domain.event.UpdateAppointListEvent;
import com.alvitra.patient.domain.event.UpdateCallListEvent;
import com.alvitra.patient.domain.event.UpdateCustomServiceEvent;
import com.alvitra.patient.domain.event.UpdateCustomServiceListEvent;
import com.alvitra.patient.domain.event.UpdatePrescribeListEvent;
import com.alvitra.patient.greenDao.Message;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.http.KKHVolleyClient;
import com.alvitra.patient.utility.MyHandlerManager;
import com.alvitra.patient.utility.ResUtil;
import com.alvitra.patient.utility.ThemeUtil;

import org.json.JSONObject;

public class AliPayFragment extends BaseFragment {
    TextView payNumView;
    TextView remarkInfoView;
    Button mBtnPaid;

    /**
     * mPK identifies the order being paid and is sent as source_id.
     */
    long mPK;
    String mDoctorName;
    /**
     * Whole-unit amount shown with a 元 suffix, so 30 displays as "30元".
     */
    int mTotalAmount;
    String mSourceType;
    /**
     * Set only for PHN, APT and CSR; any other source type leaves it null.
     */
    String mMsg;

    /**
     * Null until the genprepay reply arrives, and an empty string if that reply has no
     * out_trade_no key.
     */
    String outTradeNo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must be non-null. A missing long or int reads as 0 and a missing string
        // as null.
        mPK = getArguments().getLong("pk");
        mDoctorName = getArguments().getString("doctor_name");
        mTotalAmount = getArguments().getInt("total_amount");
        mSourceType = getArguments().getString("source_type");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_alipay, null);
        payNumView = (TextView) view.findViewById(R.id.pay_num);
        remarkInfoView = (TextView) view.findViewById(R.id.remark_info);
        mBtnPaid = (Button) view.findViewById(R.id.btn_paid);

        ThemeUtil.applyTheme(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initActionBar();

        payNumView.setText("" + mTotalAmount + "元");

        remarkInfoView.setText(mDoctorName + " " + Patient.getMobile());

        // The literal is compared first, so a null mSourceType just matches nothing. CSR is
        // matched against the enum constant's name.
        if ("PHN".equals(mSourceType)) {
            mMsg = ResUtil.getStringRes(R.string.pay_success_call_msg);
        } else if ("APT".equals(mSourceType)) {
            mMsg = ResUtil.getStringRes(R.string.pay_success_appointment_msg);
        } else if (Message.MessageType.CSR.name().equals(mSourceType)) {
            mMsg = ResUtil.getStringRes(R.string.pay_success_custom_service_msg);
        }

        mBtnPaid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A new dialog is built on every tap. Only the positive button has a listener, and
                // the negative button and cancel run no code here.
                KKHAlertDialogFragment dialogFragment = new KKHAlertDialogFragment();
                dialogFragment.setTitle(ResUtil.getStringRes(R.string.pay_success_title));
                dialogFragment.setImageId(R.drawable.paid);
                dialogFragment.setMessage(mMsg);
                dialogFragment.setPositiveButtonText(ResUtil.getStringRes(R.string.have_paid));
                dialogFragment.setPositiveButton(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        postFrontPaySuccess(mPK, mSourceType, "ALIPAY");
                    }
                });
                dialogFragment.setNegativeButtonText(ResUtil.getStringRes(R.string.back));
                dialogFragment.setSupportCancel(true);
                dialogFragment.setLayoutId(R.layout.frag_alert_custom_image);
                dialogFragment.show(getFragmentManager().beginTransaction(), "alipay");
            }
        });

        // Sent as soon as the screen is set up. A CSR confirmation tapped before the reply arrives
        // would send a null source_id.
        postGenPrePay(mPK, mSourceType, "ALIPAY");
    }

    private void initActionBar() {
        ImageView mLeftView = (ImageView) getActivity().findViewById(R.id.left);
        mLeftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });
        getActivity().setTitle(R.string.pay_alipay_title);
    }

    private void postGenPrePay(long pk, String sourceType, String paymentMethod) {
        KKHVolleyClient.newConnection("genprepay/").addParameter("source_id", pk).addParameter("source_type", sourceType)
                .addParameter("payment_method", paymentMethod).doPost(new KKHIOAgent() {
            @Override
            public void success(JSONObject json) {
                outTradeNo = json.optString("out_trade_no");
            }
        });
    }

    public void postFrontPaySuccess(long pk, String sourceType, String paymentMethod) {
        KKHVolleyClient client = KKHVolleyClient.newConnection("frontpaysuccess/");
        // CSR orders are identified by the out_trade_no returned from genprepay, and every other
        // type by pk.
        if (!Message.MessageType.CSR.name().equals(sourceType)) {
            client.addParameter("source_id", pk);
        } else {
            client.addParameter("source_id", outTradeNo);
        }
        client.addParameter("source_type", sourceType).addParameter("payment_method", paymentMethod)
                .doPost(new KKHIOAgent() {
            @Override
            public void success(JSONObject json) {
                // These steps run only on success: the fragment pops off the back stack, and the
                // update events let other screens refresh. On failure this screen stays open.
                MyHandlerManager.fragmentPopBackStack(myHandler);
                eventBus.post(new UpdateCallListEvent());
                eventBus.post(new UpdateAppointListEvent());
                eventBus.post(new UpdatePrescribeListEvent());
                eventBus.post(new UpdateCustomServiceListEvent());
                eventBus.post(new UpdateCustomServiceEvent());
            }
        });
    }
}
