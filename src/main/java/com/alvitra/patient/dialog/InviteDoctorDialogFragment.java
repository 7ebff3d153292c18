/*
 * Asks the user to confirm inviting a named doctor. On confirmation it sends a signed invitation
 * request in the background, then briefly shows a confirmation dialog. newInstance puts the name
 * and PK into the arguments and stores the caller's Context in a static field. onCreateDialog
 * reads the arguments to build the prompt, and the button dismisses this dialog before starting
 * InviteDoctorTask. The task's onPostExecute shows InvitedDoctorDialog on that static Context,
 * since this fragment's own dialog has already been dismissed.
 */
package com.alvitra.patient.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.salesuite.saf.http.rest.HttpResponseHandler;
import cn.salesuite.saf.http.rest.RestClient;
import cn.salesuite.saf.http.rest.UrlBuilder;
import cn.salesuite.saf.utils.AsyncTaskExecutor;

import com.alvitra.patient.MyApplication;
import com.alvitra.patient.R;
import com.alvitra.patient.app.BaseAsyncTask;
import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.http.URLRepository;
import com.alvitra.patient.util.AppUtil;
import com.alvitra.patient.utility.ThemeUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class InviteDoctorDialogFragment extends DialogFragment {
    private static final String DOCTOR_NAME = "doctor_name";
    private static final String DOCTOR_ID = "doctor_id";

    ImageView mLoadingImage;
    TextView mTextView;
    Button inviteBtn;
    static Context mContext;
    Handler handler = new Handler();
    InvitedDoctorDialog invitedDoctorDialog = null;

    public static InviteDoctorDialogFragment newInstance(Context ctx, String doctorName, long doctorPk) {
        mContext = ctx;
        InviteDoctorDialogFragment f = new InviteDoctorDialogFragment();

        Bundle args = new Bundle();
        args.putString(DOCTOR_NAME, doctorName);
        // The PK is stored as a string, so 42 becomes "42", matching the String parameters that
        // InviteDoctorTask takes.
        args.putString(DOCTOR_ID, doctorPk + "");
        f.setArguments(args);

        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = new Dialog(getActivity(), R.style.Dialog);

        // Requested before setContentView, which the window requires.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        MyApplication app = MyApplication.getInstance();

        LayoutInflater inflater = (LayoutInflater) app
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(
                R.layout.dialog_invite_doctor, null);

        ThemeUtil.applyTheme(contentView);
        mTextView = (TextView) contentView.findViewById(R.id.text);

        mLoadingImage = (ImageView) contentView.findViewById(R.id.loadingImage);

        inviteBtn = (Button) contentView.findViewById(R.id.invite_btn);

        mTextView.setText(getArguments().getString(DOCTOR_NAME) + app.getString(R.string.inviting_doctor_info));

        inviteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(getActivity(), "Invite_Doctor_Send_Button");

                dialog.dismiss();

                AsyncTaskExecutor.executeAsyncTask(new InviteDoctorTask(), new String[]{getArguments().getString(DOCTOR_ID)});
            }
        });
        dialog.setContentView(contentView);
        // Order matters: setCanceledOnTouchOutside(true) also marks the dialog cancelable, and the
        // next line turns that off again.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(false);
        return dialog;
    }

    public class InviteDoctorTask extends BaseAsyncTask<String, String[], Integer> {
        @Override
        protected Integer onExecute(String... args) {
            // Id "42" yields doctors/42/invitations/add/. The same relative path goes to the
            // signer and to the posted URL, so the two must stay identical.
            String uriPath = String.format("doctors/%s/invitations/add/", args[0]);
            Map<String, String> params = new HashMap<String, String>();
            params.put("patient_pk", Patient.getPK() + "");

            // 进行签名
            params = AppUtil.getEncryptMap(params, uriPath);

            UrlBuilder builder = new UrlBuilder(URLRepository.URL_HOST + uriPath);
            String url = builder.buildUrl();

            RestClient.post(url, params, new HttpResponseHandler() {

                @Override
                public void onSuccess(String content) {
                }
            });
            // Returns 1 once post has been called. onSuccess ignores the body, so the confirmation
            // below does not depend on the server reply.
            return 1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            if (result != null && result == 1) {
                invitedDoctorDialog = new InvitedDoctorDialog(mContext);
                invitedDoctorDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                invitedDoctorDialog.show();

                // Closes the confirmation after 2500 ms; the null check and the reset keep a later
                // run from dismissing it twice.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (invitedDoctorDialog != null) {
                            invitedDoctorDialog.dismiss();

                            invitedDoctorDialog = null;
                        }
                    }
                }, 2500);
            }
        }
    }
}
