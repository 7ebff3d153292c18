/*
 * Lets the patient type free-text feedback and post it to the server, tagged as a patient with
 * their key. The submit button is a view in the activity's action bar. The text watcher turns it
 * on and off and changes its colour by whether the field is empty, and it is hidden again when the
 * fragment is destroyed. On success the fragment pops itself off the back stack; on failure it
 * stays open with a toast.
 */
package com.alvitra.patient.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.salesuite.saf.utils.ToastUtil;

import com.alvitra.patient.R;
import com.alvitra.patient.dialog.LoadingDialogFragment;
import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.http.KKHVolleyClient;
import com.alvitra.patient.utility.SystemServiceUtil;
import com.alvitra.patient.utility.ThemeUtil;

import org.json.JSONObject;

public class FeedBackFragment extends com.alvitra.patient.app.BaseFragment {

	private EditText editText;
	/**
	 * The submit button is owned by the activity, not by this fragment's layout.
	 */
	TextView mRightView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_feedback, null);
		ThemeUtil.applyTheme(v);
		// initActionBar must run before initViews, because the text watcher uses mRightView.
		initActionBar();
		initViews(v);
		return v;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// The button is hidden here because it belongs to the activity and would otherwise stay
		// visible on the screen that comes back.
		mRightView.setVisibility(View.GONE);
	}

	private void initActionBar() {
		getActivity().setTitle(R.string.about_feedback);

		ImageView mLeftView = (ImageView) getActivity().findViewById(R.id.left);
		mLeftView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The keyboard is hidden using the edit field's window token before the fragment
				// is popped.
				SystemServiceUtil.hideKeyBoard(editText.getWindowToken());
				getFragmentManager().popBackStack();
			}
		});

		mRightView = (TextView) getActivity().findViewById(R.id.right);
		mRightView.setVisibility(View.VISIBLE);
		mRightView.setText(R.string.submit);
		// Submit starts disabled, so empty feedback cannot be sent until the watcher turns it on.
		mRightView.setEnabled(false);
		mRightView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				PostFeedBack();
			}
		});
	}

	private void initViews(View v) {
		editText = (EditText) v.findViewById(R.id.text);
		editText.requestFocus();
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// This enables the button on every change, and afterTextChanged then sets the
				// final state. For example, deleting the last character enables it here, then
				// disables it and turns it gray there.
				mRightView.setEnabled(true);
			}

			@Override
			public void afterTextChanged(Editable s) {
				// submit is enabled only for non-empty feedback
				if (s.toString().length() > 0) {
					mRightView.setEnabled(true);
					// isAdded guards getResources, which needs the fragment to be attached.
					if (isAdded())
						mRightView.setTextColor(getResources().getColor(R.color.apple_green));
				} else {
					mRightView.setEnabled(false);
					if (isAdded())
						mRightView.setTextColor(getResources().getColor(R.color.text_gray));
				}
			}
		});
	}

	private void PostFeedBack() {
		KKHVolleyClient.newConnection("feedbacks/add/")
				.addParameter("feedback", editText.getText().toString())
				.addParameter("user_type", "PAT")
				.addParameter("user_id", Patient.getPK())
				.doPost(new KKHIOAgent(getActivity().getFragmentManager(), LoadingDialogFragment.class) {

					@Override
					public void success(JSONObject json) {
						ToastUtil.showShort(mContext, R.string.send_success);
						getFragmentManager().popBackStack();
					}

					@Override
					public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
						// The agent's default failure handling runs first, then the failure toast
						// is shown. The fragment stays open so the user can try again.
						super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
						ToastUtil.showShort(mContext, R.string.send_fail);
					}
				});
	}
}
