/*
 * Lets the patient enter or correct their name and send it to the server. The name field starts
 * filled with MyApplication's wxName, and a text watcher keeps the submit button enabled only
 * while the trimmed text is non-blank. Submitting posts the name to the patient update endpoint.
 * On success the in-memory current Patient is updated from the response, and MyHandlerManager
 * opens MainActivity and finishes this screen.
 */
package com.alvitra.patient.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.alvitra.patient.MyApplication;
import com.alvitra.patient.R;
import com.alvitra.patient.dialog.LoadingDialogFragment;
import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.http.KKHVolleyClient;
import com.alvitra.patient.manager.ActionBarFactory;
import com.alvitra.patient.model.PauseData;
import com.alvitra.patient.utility.MyHandlerManager;
import com.alvitra.patient.utility.ResUtil;
import com.alvitra.patient.utility.StringUtil;
import com.alvitra.patient.utility.ThemeUtil;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

public class PatientProfileOnlyNameActivity extends BaseActivity {
    View mView;
    EditText mName;
    Button mBtnSubmit;

    private void postPatientDetail() {
        // The request sends only the "name" parameter, and KKHIOAgent is built with
        // LoadingDialogFragment. The PauseData handed to gotoActivity carries both the target
        // class and the finish flag, so this screen is closed after navigating.
        KKHVolleyClient.newConnection(String.format("patients/%d/update/", Patient.getPK())).addParameter("name", mName.getText().toString()).doPost(new KKHIOAgent(getFragmentManager(), LoadingDialogFragment.class) {
            @Override
            public void success(JSONObject json) {
                Patient patient = Patient.currentPatient();
                // The response JSON is applied to the current patient before navigating, so the
                // next screen reads the server's stored values.
                patient.set(json);
                
                PauseData data = new PauseData();
                data.setFinish(true);
                data.setClassName(MainActivity.class);
                MyHandlerManager.gotoActivity(myHandler, data);
            }
        });
    }
    
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.getInstance().addActivity(this);
        setContentView(R.layout.activity_patient_profile_only_name);
        initActionBar();
        
        mView = findViewById(R.id.view);
        mName = (EditText)findViewById(R.id.name);
        // The watcher is attached below this line, so this prefill does not run onTextChanged. The
        // submit button's first enabled state comes from the layout, not from the prefilled text.
        mName.setText(MyApplication.getInstance().wxName);
        mBtnSubmit = (Button)findViewById(R.id.submit);
        
        mName.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(getApplicationContext(), "Patient_Info_Name_Input_Select");
            }
        });
        
        mName.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Whitespace-only input such as "   " trims to empty and disables the button.
                mBtnSubmit.setEnabled(StringUtil.isNotBlank(s.toString().trim()));
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            
            @Override
            public void afterTextChanged(Editable s) {}
        });
        
        mBtnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(getApplicationContext(), "Register_Save_Button");
                // This click-time check repeats the blank test. A blank name shows the
                // name_chk_null toast and sends no request.
                if (!StringUtil.isNotBlank(mName.getText().toString())) {
                    Toast.makeText(getApplicationContext(), ResUtil.getStringRes(R.string.name_chk_null), Toast.LENGTH_SHORT).show();
                    return;
                }
                postPatientDetail();
            }
        });
        
        // The theme is applied to the root view only after all the views and listeners are set up.
        ThemeUtil.applyTheme(mView);
    }
    
    private void initActionBar() {
        // The back arrow closes the screen without sending the name.
        ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
        ImageView mLeftView = (ImageView) findViewById(R.id.left);
        mLeftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
