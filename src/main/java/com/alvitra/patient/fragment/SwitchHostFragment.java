/*
 * Lets the user type a server host and port, stores them on the MyApplication singleton, and
 * closes the activity. The switch button stays disabled until the host field holds non-blank text;
 * the port field is optional. The action bar title and back arrow are set once the activity
 * exists, and the keyboard is hidden for both fields when the fragment is destroyed.
 */
package com.alvitra.patient.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.alvitra.patient.MyApplication;
import com.alvitra.patient.R;
import com.alvitra.patient.utility.StringUtil;
import com.alvitra.patient.utility.SystemServiceUtil;
import com.alvitra.patient.utility.ThemeUtil;

public class SwitchHostFragment extends BaseFragment {
	EditText mHostEdit;
	EditText mPortEdit;
	Button mSwitchBtn;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_switch_host, null);
		mHostEdit = (EditText) view.findViewById(R.id.host_edit);
		mPortEdit = (EditText) view.findViewById(R.id.port_edit);
		mSwitchBtn = (Button) view.findViewById(R.id.switch_btn);
		ThemeUtil.applyTheme(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		initActionBar();
		initView();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Uses each field's window token to dismiss the soft keyboard, so the fields assigned in
		// onCreateView must exist.
		SystemServiceUtil.hideKeyBoard(mHostEdit.getWindowToken());
		SystemServiceUtil.hideKeyBoard(mPortEdit.getWindowToken());
	}

	private void initView() {
		// Starts disabled because the watcher below only reacts to later edits, so an untouched
		// empty host could not be submitted.
		mSwitchBtn.setEnabled(false);
		mHostEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Checked on each change, so erasing the host back to blank disables the button
				// again.
				if (StringUtil.isNotBlank(s.toString())) {
					mSwitchBtn.setEnabled(true);
				} else {
					mSwitchBtn.setEnabled(false);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		mSwitchBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MyApplication.getInstance().urlhost = String.format(
						"https://%s/", mHostEdit.getText().toString());
				// A blank port, or text that is not an integer, falls back to 443.
				if (StringUtil.isNotBlank(mPortEdit.getText().toString())) {
					try {
						// For example, "8080" stores 8080, while "80a" throws and the catch stores
						// 443.
						MyApplication.getInstance().urlPort = Integer
								.valueOf(mPortEdit.getText().toString());
					} catch (NumberFormatException e) {
						MyApplication.getInstance().urlPort = 443;
					}
				} else {
					MyApplication.getInstance().urlPort = 443;
				}
				// Closes the host screen once both values are stored.
				getActivity().finish();
			}
		});
	}

	private void initActionBar() {
		// The title is set from a literal string, not a resource.
		getActivity().setTitle("切换服务器");
		// The back arrow belongs to the activity's layout, not this fragment's view, so it is
		// found through getActivity().
		ImageView mLeftView = (ImageView) getActivity().findViewById(R.id.left);
		mLeftView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				getActivity().finish();
			}
		});
	}

}
