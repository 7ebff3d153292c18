/*
 * Confirms paying for a service with gifts: it shows how many gifts the PayService costs and, on
 * confirm, posts a buy_service request for the patient. On success, the local gift balance drops
 * by that amount, any returned message is saved, an UpdateGiftAmountEvent is posted and a success
 * dialog is shown. Error code 4001 instead opens a dialog offering to buy gifts in
 * BuyGiftsActivity. An ApplyServiceSuccessEvent takes the patient to the conversation with the
 * service's doctor.
 */
package com.alvitra.patient.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvitra.patient.R;
import com.alvitra.patient.activity.BuyGiftsActivity;
import com.alvitra.patient.activity.ConversationDetailActivity;
import com.alvitra.patient.dialog.ApplyServiceSuccessDialogFragment;
import com.alvitra.patient.dialog.KKHAlertDialogFragment;
import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.domain.event.ApplyServiceSuccessEvent;
import com.alvitra.patient.domain.event.UpdateGiftAmountEvent;
import com.alvitra.patient.greenDao.Message;
import com.alvitra.patient.greenDao.repository.MessageRepository;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.http.KKHVolleyClient;
import com.alvitra.patient.model.Gift;
import com.alvitra.patient.model.PauseData;
import com.alvitra.patient.model.PayService;
import com.alvitra.patient.utility.MyHandlerManager;
import com.alvitra.patient.utility.ThemeUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The fragment itself is the click listener and is registered only on confirm_pay_btn in
 * onCreateView.
 */
public class PayServiceFragment extends BaseFragment implements View.OnClickListener{
    TextView mShouldPayGiftAmountShow;
    PayService mPayService;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPayService = (PayService) getArguments().getParcelable("PAY_SERVICE_OBJECT");
    }

    private void initActionBar() {
        getActivity().setTitle(mPayService.getSourceName());
        ImageView mLeftView = (ImageView) getActivity().findViewById(R.id.left);
        mLeftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.frag_pay_service, null);
        mShouldPayGiftAmountShow = (TextView)mView.findViewById(R.id.should_pay_gift_amount);
        mView.findViewById(R.id.confirm_pay_btn).setOnClickListener(this);
        ThemeUtil.applyTheme(mView);
        return mView;
    }



    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initView();
    }


    private void initView() {
        // Joining the amount to an empty string makes it text; passing the int directly would pick
        // the setText overload that treats it as a resource id, so 30 would be looked up as
        // resource 30.
        mShouldPayGiftAmountShow.setText("" + mPayService.getGiftAmount());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.confirm_pay_btn:
                Map<String, String> params = new HashMap<String, String>();
                params.put("source_type", mPayService.getSourceType());
                // The event is logged before the request is sent, so it is counted even when the
                // purchase then fails.
                MobclickAgent.onEvent(myHandler.activity, "Apple_Payment", params);
                postBuyService();
                break;
        }
    }

    private void postBuyService() {
        // Only doctor_pk, source_type and source_pk are sent; the gift amount is used solely on
        // the client, after success.
        KKHVolleyClient.newConnection(String.format("patients/%d/buy_service/", Patient.getPK()))
                .addParameter("doctor_pk", mPayService.getDoctorPk())
                .addParameter("source_type", mPayService.getSourceType())
                .addParameter("source_pk", mPayService.getSourcePk())
                .doPost(new KKHIOAgent(getActivity(), KKHIOAgent.TITLE_LOADING) {

                    @Override
                    public void success(JSONObject json) {
                        // The local balance is lowered by the same amount shown on screen (for
                        // example 30) before UpdateGiftAmountEvent is posted, so listeners read
                        // the reduced value.
                        Gift.subGiftAmount(mPayService.getGiftAmount());
                        JSONObject msgObj = json.optJSONObject("message");
                        if (msgObj != null) {
                            Message message = new Message(msgObj, false);
                            MessageRepository.saveMessage(message);
                        }
                        eventBus.post(new UpdateGiftAmountEvent());

                        ApplyServiceSuccessDialogFragment mAlert = new ApplyServiceSuccessDialogFragment();
                        mAlert.setServiceType(mPayService.getSourceType());
                        MyHandlerManager.showDialog(myHandler, mAlert);
                    }

                    @Override
                    public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                        // Super runs first, so the agent's default failure handling still happens
                        // for every error, 4001 included.
                        super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                        // Not enough gifts: offer to buy more
                        if (4001 == errorCode) {
                            showDialog(errorMsgToUser);
                        }
                    }
                });
    }


    private void showDialog(String msg) {
        final KKHAlertDialogFragment dialogFragment = new KKHAlertDialogFragment();
        // The message is the server's errorMsgToUser, passed through unchanged.
        dialogFragment.setMessage(msg);
        dialogFragment.setSupportCancel(true);
        dialogFragment.setPositiveButtonText("去购买");
        // The dialog can be cancelled. Both buttons log an analytics event tagged with the source
        // type, and only the positive one leaves this screen, opening BuyGiftsActivity with
        // request code 1000.
        dialogFragment.setPositiveButton(new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Map<String, String> params = new HashMap<String, String>();
                params.put("source_type", mPayService.getSourceType());
                MobclickAgent.onEvent(myHandler.activity, "Apple_Not_Enough_Buy", params);
                Intent intent = new Intent(getActivity(), BuyGiftsActivity.class);
                startActivityForResult(intent, 1000);
            }
        });
        dialogFragment.setNegativeButton(new DialogInterface.OnClickListener() {


            @Override
            public void onClick(DialogInterface dialog, int which) {
                Map<String, String> params = new HashMap<String, String>();
                params.put("source_type", mPayService.getSourceType());
                MobclickAgent.onEvent(myHandler.activity, "Apple_Not_Enough_Cancel", params);
            }
        });
        MyHandlerManager.showDialog(myHandler, dialogFragment);
    }



    /**
     * Builds the conversation target from the doctor pk the same way the custom-service flow does.
     * It reads mPayService, so it depends on onCreate having already run.
     */
    public void onEvent(ApplyServiceSuccessEvent event) {
        PauseData pauseData = new PauseData();
        pauseData.setBundle(ConversationListFragment.setConversationBundle(Message.combinationDoctorType(mPayService.getDoctorPk())));
        pauseData.setClassName(ConversationDetailActivity.class);
        MyHandlerManager.gotoActivity(myHandler, pauseData);
    }
}
