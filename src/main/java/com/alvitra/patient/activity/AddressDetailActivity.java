/*
 * Lets the patient enter a new delivery address and posts it to the server. The region text in
 * mAddressPCZ is not typed here: tapping the address layout opens ProvinceCityZoneActivity, and
 * the text arrives later through onEvent with an UpdateAddressEvent. Four text watchers share one
 * rule. The save button is enabled only when name, mobile, region and street are all non-blank and
 * checkMobile accepts the mobile. Saving posts the combined address and closes the screen on
 * success.
 */
package com.alvitra.patient.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alvitra.patient.R;
import com.alvitra.patient.dialog.LoadingDialogFragment;
import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.domain.event.UpdateAddressEvent;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.http.KKHVolleyClient;
import com.alvitra.patient.manager.ActionBarFactory;
import com.alvitra.patient.manager.KeyboardHideManager;
import com.alvitra.patient.utility.ResUtil;
import com.alvitra.patient.utility.StringUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class AddressDetailActivity extends BaseActivity implements View.OnClickListener{

    View mAddressLayoutView;
    /**
     * Region text shown in a TextView and filled only by onEvent. It is both a precondition for
     * saving and the prefix of the posted address.
     */
    TextView mAddressPCZ;
    Button mSaveBtn;
    EditText mRecipientName;
    EditText mRecipientMobile;
    EditText mAddress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frag_address_detail);
        initActionBar();
        initViews();
    }


    private void initActionBar() {
        ActionBarFactory.setActionBar(this, R.layout.actionbar_back);

        TextView titleView = (TextView) findViewById(R.id.title);
        titleView.setText(ResUtil.getResources().getString(R.string.new_address));

        findViewById(R.id.left).setOnClickListener(this);
    }

    private void initViews() {


        mAddressLayoutView = findViewById(R.id.address_layout);
        mAddressPCZ = (TextView) findViewById(R.id.address_p_c_z);
        mSaveBtn = (Button) findViewById(R.id.save_btn);
        mRecipientName = (EditText) findViewById(R.id.recipient_name);
        mRecipientMobile = (EditText) findViewById(R.id.recipient_mobile);
        mAddress = (EditText) findViewById(R.id.address);
        // The name and mobile are prefilled from the stored patient before any watcher is
        // attached. The prefill therefore runs no checks, and save stays disabled until one of the
        // four fields changes.
        mRecipientName.setText(Patient.currentPatient().getName());
        mRecipientMobile.setText(Patient.getMobile());
        mSaveBtn.setEnabled(false);

        mAddressLayoutView.setOnClickListener(this);
        mRecipientName.setOnClickListener(this);
        mRecipientMobile.setOnClickListener(this);
        mAddress.setOnClickListener(this);
        mSaveBtn.setOnClickListener(this);


        // Each watcher tests its own new text s plus the current text of the other three views;
        // the four watchers differ only in which view s stands for. When all four are non-blank
        // the decision passes to checkMobile, otherwise save is disabled at once.
        mRecipientName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Example: with a name, mobile "13800000000", a region and a street all filled,
                // checkMobile enables save; clearing the street then makes the street watcher
                // disable it.
                if (StringUtil.isNotBlank(s) && StringUtil.isNotBlank(mRecipientMobile.getText().toString()) && StringUtil.isNotBlank(mAddressPCZ.getText().toString()) && StringUtil.isNotBlank(mAddress.getText().toString())) {
                    checkMobile();
                } else {
                    mSaveBtn.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mRecipientMobile.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (StringUtil.isNotBlank(s) && StringUtil.isNotBlank(mRecipientName.getText().toString()) && StringUtil.isNotBlank(mAddressPCZ.getText().toString()) && StringUtil.isNotBlank(mAddress.getText().toString())) {
                    checkMobile();
                } else {
                    mSaveBtn.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // onEvent's setText also fires this watcher, so picking a region can enable save without
        // any typing.
        mAddressPCZ.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (StringUtil.isNotBlank(s) && StringUtil.isNotBlank(mRecipientMobile.getText().toString()) && StringUtil.isNotBlank(mRecipientName.getText().toString()) && StringUtil.isNotBlank(mAddress.getText().toString())) {
                    checkMobile();
                } else {
                    mSaveBtn.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mAddress.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (StringUtil.isNotBlank(s) && StringUtil.isNotBlank(mRecipientMobile.getText().toString()) && StringUtil.isNotBlank(mAddressPCZ.getText().toString()) && StringUtil.isNotBlank(mRecipientName.getText().toString())) {
                    checkMobile();
                } else {
                    mSaveBtn.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }


    /**
     * Clicks on the three input fields only log an analytics event. Only save and the address
     * layout do real work, and the back button closes the screen without saving.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left:
                finish();
                break;
            case R.id.save_btn:
                MobclickAgent.onEvent(AddressDetailActivity.this, "Drug_Address_Save");
                postAddressAdd();
                break;
            case R.id.address:
                MobclickAgent.onEvent(AddressDetailActivity.this, "Drug_Address_Input_Address");
                break;
            case R.id.recipient_name:
                MobclickAgent.onEvent(AddressDetailActivity.this, "Drug_Address_Input_Name");
                break;
            case R.id.recipient_mobile:
                MobclickAgent.onEvent(AddressDetailActivity.this, "Drug_Address_Input_Mobile");
                break;
            case R.id.address_layout:
                MobclickAgent.onEvent(AddressDetailActivity.this, "Drug_Address_Input_Province");
                // Hides the keyboard before starting the region picker.
                KeyboardHideManager.hideKeyboardByForce();
                Intent intent = new Intent(AddressDetailActivity.this,ProvinceCityZoneActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    // Saving is allowed only when the recipient mobile looks like an 11-digit mobile number
    private void checkMobile() {
        // Example: "13800000000" matches (1, then 3, then nine digits). "12800000000" fails on the
        // second character, and "1380000000" fails because it has only eight digits after the
        // prefix.
        String telRegex = "^([1][3,4,5,7,8])([0-9]{9})$";
        Pattern pattern = Pattern.compile(telRegex);
        Matcher matcher = pattern.matcher(mRecipientMobile.getText());
        mSaveBtn.setEnabled(matcher.matches());
    }

    /**
     * Region and street are joined with no separator into one address parameter; region "X" and
     * street "Y 5" post as "XY 5". On success the activity finishes, and AddressListActivity
     * refetches its list in onResume.
     */
    private void postAddressAdd(){
        KKHVolleyClient.newConnection(String.format("patients/%d/addresses/add/", Patient.getPK()))
                .addParameter("address",mAddressPCZ.getText().toString()+mAddress.getText().toString())
                .addParameter("recipient_name",mRecipientName.getText().toString())
                .addParameter("recipient_mobile",mRecipientMobile.getText().toString())
                .doPost(new KKHIOAgent(getFragmentManager(), LoadingDialogFragment.class) {
                    @Override
                    public void success(JSONObject json) {
                        AddressDetailActivity.this.finish();
                    }
                });

    }


    /**
     * Posting to mAddressPCZ queues the setText on the UI thread, so the view is touched there
     * whichever thread delivers the event. The region watcher then runs the save check.
     */
    public void onEvent(final UpdateAddressEvent event) {
        mAddressPCZ.post(new Runnable() {
            @Override
            public void run() {
                mAddressPCZ.setText(event.getAddress());
            }
        });
    }
}
