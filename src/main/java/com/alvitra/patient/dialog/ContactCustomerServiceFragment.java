/*
 * Presents a bottom-anchored dialog with four ways to reach customer service: a phone call, an
 * in-app conversation, a WeChat account notice, or cancel. Each choice logs an analytics event
 * first. The in-app path is a chain of steps around the service doctor's PK from MyApplication. If
 * that doctor is not stored locally, getDoctorDetail fetches and stores it. gotoConversationDetail
 * then checks for an existing conversation; when there is none, postAddConversation creates one
 * and calls back with true. Only after a conversation exists is the dialog dismissed and
 * ConversationDetailActivity opened through a PauseData handed to MyHandlerManager.
 */
package com.alvitra.patient.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import com.alvitra.patient.MyApplication;
import com.alvitra.patient.R;
import com.alvitra.patient.activity.ConversationDetailActivity;
import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.fragment.ConversationListFragment;
import com.alvitra.patient.greenDao.Doctor;
import com.alvitra.patient.greenDao.Message;
import com.alvitra.patient.greenDao.repository.DoctorRepository;
import com.alvitra.patient.greenDao.repository.MessageRepository;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.http.KKHVolleyClient;
import com.alvitra.patient.model.PauseData;
import com.alvitra.patient.utility.IntentUtil;
import com.alvitra.patient.utility.MyHandlerManager;
import com.alvitra.patient.utility.ResUtil;
import com.alvitra.patient.utility.SystemServiceUtil;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

public class ContactCustomerServiceFragment extends BaseDialogFragment implements View.OnClickListener {
    Dialog dialog;
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialog = new Dialog(getActivity(), R.style.Dialog);
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.mystyle);
        View view = SystemServiceUtil.getLayoutInflater().inflate(R.layout.frag_contact_service,null);
        view.findViewById(R.id.call_service).setOnClickListener(this);
        view.findViewById(R.id.conv_service).setOnClickListener(this);
        view.findViewById(R.id.wechat_service).setOnClickListener(this);
        view.findViewById(R.id.cancel).setOnClickListener(this);
        // Any touch event on out_layout, starting with the first press, cancels and dismisses the
        // dialog and consumes the event. The window's own touch-outside cancel is turned off
        // below, so this listener handles taps off the panel.
        view.findViewById(R.id.out_layout).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                dialog.cancel();
                dialog.dismiss();
                return true;
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(view);
        return dialog;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.call_service:
                MobclickAgent.onEvent(getActivity(), "Profile_Contact_Service_Call_Customer_Click");
                startActivity(IntentUtil.createIntentPhoneCall("400-555-0100"));
                break;
            case R.id.conv_service:
                MobclickAgent.onEvent(getActivity(), "Profile_Contact_Service_APP_Customer_Click");
                // The local lookup picks the path: a stored doctor goes straight to the
                // conversation check, and a missing one is fetched first.
                final long servicePK = MyApplication.getInstance().getKKHServicePK();
                Doctor doctor = DoctorRepository.getDoctorForId(servicePK);
                if(doctor != null){
                    gotoConversationDetail(servicePK, MessageRepository.hasConversation(Message.combinationDoctorType(servicePK)));
                }else{
                    getDoctorDetail(servicePK);
                }
                break;
            case R.id.wechat_service:
                MobclickAgent.onEvent(getActivity(), "Profile_Contact_Service_WX_Customer_Click");
                KKHAlertDialogFragment alert = new KKHAlertDialogFragment();
                alert.setMessage(ResUtil.getStringRes(R.string.customer_service_wechat_account));
                alert.setPositiveButtonText(ResUtil.getStringRes(R.string.i_know));
                // The alert only displays the account text, so its positive button has nothing to
                // do.
                alert.setPositiveButton(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                });
                alert.setSupportCancel(false);
                getFragmentManager().beginTransaction().add(alert, "ALERT")
                        .commit();
                break;
            case R.id.cancel:
                MobclickAgent.onEvent(getActivity(), "Profile_Contact_Service_Cancel_Click");
                dialog.dismiss();
                break;
        }
    }

    /**
     * Creates the conversation on the server for the current patient and the service doctor. It
     * then re-enters gotoConversationDetail with true, so the second pass navigates instead of
     * posting again.
     */
    private void postAddConversation(final long servicePK) {
        KKHVolleyClient.newConnection("conversations/add/")
                .addParameter("patient_pk", Patient.getPK())
                .addParameter("doctor_pk", servicePK)
                .doPost(new KKHIOAgent(getFragmentManager(), LoadingDialogFragment.class) {
            @Override
            public void success(JSONObject json) {
                gotoConversationDetail(servicePK, true);
            }
        });
    }
    /**
     * The dialog is dismissed before the activity is started, and only on the branch where a
     * conversation already exists.
     */
    private void gotoConversationDetail(long doctorPK, boolean hasConversation){
        if(hasConversation){
            dialog.dismiss();
            PauseData pauseData = new PauseData();
            pauseData.setBundle(ConversationListFragment.setConversationBundle(Message.combinationDoctorType(doctorPK)));
            pauseData.setClassName(ConversationDetailActivity.class);
            MyHandlerManager.gotoActivity(
                    myHandler, pauseData);
        }else{
            postAddConversation(doctorPK);
        }
    }

    /**
     * Builds the path from the PK, so 42 gives doctorsforpatient/42/. On success it saves the
     * "doctor" object before the conversation check, so later clicks find the doctor locally.
     */
    private void getDoctorDetail(final long doctorPK){
        KKHVolleyClient client = KKHVolleyClient.newConnection(String.format("doctorsforpatient/%d/", doctorPK));
        client.addParameter("patient_pk", Patient.getPK());
        client.doGet(new KKHIOAgent(getFragmentManager(), LoadingDialogFragment.class) {
            @Override
            public void success(JSONObject json) {
                Doctor doctor = new Doctor(json.optJSONObject("doctor"));
                DoctorRepository.insertOrUpdate(doctor);
                gotoConversationDetail(doctorPK, MessageRepository.hasConversation(Message.combinationDoctorType(doctorPK)));
            }
        });
    }
}
