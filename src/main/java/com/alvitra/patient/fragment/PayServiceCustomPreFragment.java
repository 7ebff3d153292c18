/*
 * Shows a custom service's name, condition and price before the patient applies for it; the
 * PayService comes in as a parcelable argument. onCreate reads the service, and onCreateView finds
 * the views and wires the apply button. onActivityCreated sets the title, back arrow and texts
 * once both the views and the activity's layout exist. If the service carries a gift amount,
 * applying hands it to PayServiceCustomDetailActivity; otherwise the application is posted
 * straight to the server. The server's reply picks the next screen: a non-zero patient fee opens
 * the detail activity for the created record, and otherwise the patient goes to the conversation
 * with the doctor.
 */
package com.alvitra.patient.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvitra.patient.R;
import com.alvitra.patient.activity.ConversationDetailActivity;
import com.alvitra.patient.activity.PayServiceCustomDetailActivity;
import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.domain.event.GetFollowingsEvent;
import com.alvitra.patient.greenDao.Doctor;
import com.alvitra.patient.greenDao.Message;
import com.alvitra.patient.greenDao.repository.DoctorRepository;
import com.alvitra.patient.greenDao.repository.MessageRepository;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.http.KKHVolleyClient;
import com.alvitra.patient.model.PauseData;
import com.alvitra.patient.model.PayService;
import com.alvitra.patient.utility.MyHandlerManager;
import com.alvitra.patient.utility.ResUtil;
import com.alvitra.patient.utility.StringUtil;
import com.alvitra.patient.utility.ThemeUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PayServiceCustomPreFragment extends BaseFragment {
    TextView mServiceNameTextView;

    /**
     * This container wraps the description text and is hidden as a whole when the service has no
     * condition.
     */
    View mServiceDescView;
    TextView mServiceDescTextView;

    Button mApplyBtn;

    PayService mPayService;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same key is reused when the object is forwarded to the detail activity in the click
        // handler.
        mPayService = (PayService)getArguments().getParcelable("PAY_SERVICE_OBJECT");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_pay_service_custom_pre, null);
        mServiceNameTextView = (TextView)view.findViewById(R.id.service_name_show);
        mServiceDescView = view.findViewById(R.id.service_desc_ll);
        mServiceDescTextView = (TextView)view.findViewById(R.id.service_desc);
        mApplyBtn = (Button)view.findViewById(R.id.apply_btn);
        mApplyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Analytics values must be strings, so the numeric source pk is joined to an empty
                // string.
                Map<String, String> params = new HashMap<String, String>();
                params.put("custom_name", mPayService.getSourceName());
                params.put("custom_id", "" + mPayService.getSourcePk());
                MobclickAgent.onEvent(myHandler.activity, "Custom_Service_Apply", params);
                // Paid services go to the detail screen; free ones are applied for directly
                if (mPayService.getGiftAmount() != 0) {
                    // The whole PayService is passed on under the same key. This activity is then
                    // finished, so pressing back does not return to the pre-apply screen.
                    Intent intent = new Intent(getActivity(), PayServiceCustomDetailActivity.class);
                    intent.putExtra("PAY_SERVICE_OBJECT", mPayService);
                    startActivity(intent);
                    getActivity().finish();
                } else {
                    applyForCustomService();
                }
            }
        });
        ThemeUtil.applyTheme(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Both steps need the created views, and initActionBar also needs the host activity's
        // layout, so they run here rather than in onCreate.
        initActionBar();
        bindData();
    }

    private void bindData() {
        mServiceNameTextView.setText(String.format(ResUtil.getStringRes(R.string.service_name), mPayService.getSourceName()));
        // When StringUtil.isNotBlank rejects the condition, the whole description row is hidden
        // rather than left showing empty text.
        if (StringUtil.isNotBlank(mPayService.getCondition())) {
            mServiceDescTextView.setText(mPayService.getCondition());
        } else {
            mServiceDescView.setVisibility(View.GONE);
        }
        // An amount of zero shows the free label. Any other amount, for example 30, is formatted
        // into apply_for_custom_service, which matches the paid branch of the click handler.
        if (mPayService.getGiftAmount() == 0) {
            mApplyBtn.setText(R.string.apply_for_custom_service_free);
        } else {
            mApplyBtn.setText(String.format(ResUtil.getStringRes(R.string.apply_for_custom_service), mPayService.getGiftAmount()));
        }
    }

    private void initActionBar() {
        getActivity().setTitle(mPayService.getSourceName());
        // R.id.left is looked up in the activity, not in this fragment's view, so the host layout
        // must contain it; tapping it finishes the whole activity.
        ImageView leftView = (ImageView) getActivity().findViewById(R.id.left);
        leftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
    }

    private void applyForCustomService() {
        // The path is built from the patient pk and the service's source id (not its source pk),
        // both formatted with %d, so both must be integral values.
        KKHVolleyClient myClient = new KKHVolleyClient(String.format("patients/%d/custom_services/%d/apply/", Patient.getPK(), mPayService.getSourceId()));
        myClient.doPost(new KKHIOAgent(getActivity(), KKHIOAgent.CENTER_LOADING) {
            @Override
            public void success(org.json.JSONObject json) {
                // Runs before the reply is parsed; it sends its own request only when the doctor
                // is not already stored locally.
                postAddFollower();
                // The message in the reply is optional and is saved locally only when present.
                JSONObject msgObj = json.optJSONObject("message");
                if (msgObj != null) {
                    Message message = new Message(msgObj);
                    MessageRepository.saveMessage(message);
                }
                JSONObject recordObj = json.optJSONObject("custom_service_record");
                // The reply must contain custom_service_record, whose pk and patient_fee decide
                // the next screen.
                long recordPk = recordObj.optLong("pk");
                int recordFee = recordObj.optInt("patient_fee");
                // For example, a patient_fee of 50 opens the detail activity with the record pk
                // under CUSTOM_SERVICE_PK. A fee of 0 means nothing is owed, and the patient lands
                // in the doctor's conversation.
                if (recordFee != 0) {
                    Intent intent = new Intent(myHandler.getActivity(), PayServiceCustomDetailActivity.class);
                    intent.putExtra("CUSTOM_SERVICE_PK", recordPk);
                    startActivity(intent);
                    getActivity().finish();
                } else {
                    PauseData pauseData = new PauseData();
                    // The conversation bundle is keyed by a value that
                    // Message.combinationDoctorType derives from the doctor pk.
                    pauseData.setBundle(ConversationListFragment.setConversationBundle(Message.combinationDoctorType(mPayService.getDoctorPk())));
                    pauseData.setClassName(ConversationDetailActivity.class);
                    MyHandlerManager.gotoActivity(myHandler, pauseData);
                }
            }
        });
    }

    private void postAddFollower() {
        // If the doctor is already in the local repository, no request is sent. Otherwise the
        // patient is added as the doctor's follower, and a GetFollowingsEvent is posted on
        // success.
        Doctor mDoctor = DoctorRepository.getDoctorForId(mPayService.getDoctorPk());
        if (mDoctor == null) {
            KKHVolleyClient.newConnection(String.format("doctors/%s/followers/add/", mPayService.getDoctorPk())).addParameter("patient_pk", Patient.getPK()).doPost(new KKHIOAgent() {

                @Override
                public void success(org.json.JSONObject json) {
                    eventBus.post(new GetFollowingsEvent());
                }

            });
             
        }
    }
}
