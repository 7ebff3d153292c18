/*
 * Screen where a patient enters a redeem code and sends it. onCreateView inflates the layout, lets
 * Injector fill the @InjectView fields, styles the text box, links its text to the save button,
 * and sets up the back and title views. Pressing save logs an analytics event and calls onSave.
 * onSave POSTs the code for the current patient, closing the screen on success or showing a
 * failure toast and keeping it open otherwise.
 */
package com.alvitra.patient.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.salesuite.saf.inject.Injector;
import cn.salesuite.saf.inject.annotation.InjectView;

import com.flurry.android.FlurryAgent;
import com.alvitra.patient.R;
import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.http.KKHHttpClient;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.utility.ToastUtil;

import org.json.JSONObject;

public class RedeemFragment extends com.alvitra.patient.app.BaseFragment {

	@InjectView(id = R.id.left)
	private TextView leftView;	
	@InjectView(id = R.id.title)
	private TextView titleView;	
	@InjectView(id = R.id.button)
	private Button mButton;
	@InjectView(id = R.id.text)
    private EditText mEditor;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_redeem, container, false);
		// Fills the @InjectView fields from this view. Every use of mButton, mEditor, leftView and
		// titleView below depends on this running first.
		Injector.injectInto(this, view);
		mButton.setText(R.string.save);
        mEditor.setHint(R.string.setting_redeem);
        mEditor.setBackgroundResource(R.drawable.background_edittext_corners);
        // Starts disabled, since the box is empty until the user types.
        mButton.setEnabled(false);
        mButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				FlurryAgent.logEvent("Settings_Redeem_Sent");
				onSave();
			}
		});
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mEditor.getLayoutParams();
        // Weight 0 stops the layout from stretching the box, leaving the fixed height of 130
        // pixels to decide its size.
        layoutParams.weight = 0;
        layoutParams.height = 130;
        mEditor.setLayoutParams(layoutParams);
        mEditor.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        mEditor = (EditText) view.findViewById(R.id.text);
        mEditor.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// afterTextChanged runs after this for the same edit and disables the button again
				// if the text became empty, so deleting the last character leaves the button
				// disabled.
				mButton.setEnabled(true);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				String value = s.toString();
	        	if (value.length() > 0) {
	        		mButton.setEnabled(true);
	        	} else {
	        		mButton.setEnabled(false);
	        	}
			}
		});
        initViews();

		return view;

	}

    private void initViews() {
        leftView.setVisibility(View.VISIBLE);
        leftView.setText(R.string.back);
        leftView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                mContext.finish();
			}
		});
        titleView.setText(R.string.setting_redeem);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle(R.string.setting_redeem);
        // Focuses the box and asks for the soft keyboard so the user can type the code straight
        // away.
        mEditor.requestFocus();
    	getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    	getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);		
    }

    protected void onSave() {
		// The patient pk comes from Patient.getPK(), so patient 7 posts to patients/7/redeem/ with
		// the text exactly as typed in the code parameter.
		KKHHttpClient
		.newConnection(String.format("patients/%d/redeem/", Patient.getPK()))
		.addParameter("code", mEditor.getText().toString())
		.doPost(new KKHIOAgent() {

		    @Override
		    public void success(JSONObject json) {
                ToastUtil.showLong(getActivity(), R.string.send_success);
                mContext.finish();		    	
		    }

			@Override
			public void failure(Exception ex) {
				// The screen stays open with the typed code so the user can try again.
				ToastUtil.showLong(getActivity(), R.string.save_failed);
			}
		});		
	}
}
