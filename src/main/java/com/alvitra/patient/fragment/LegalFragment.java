/*
 * Shows the user agreement screen with the matching title, and wires the action bar's left image
 * to pop this fragment off the back stack.
 */
package com.alvitra.patient.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alvitra.patient.R;
import com.alvitra.patient.utility.ThemeUtil;

public class LegalFragment extends com.alvitra.patient.app.BaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_legal, null);
        ThemeUtil.applyTheme(v);
		// This runs inside onCreateView, so it depends on the fragment already being attached,
		// since getActivity() is called.
		initActionBar();
		return v;
	}

	private void initActionBar() {
		getActivity().setTitle(R.string.user_agree);
		ImageView mLeftView = (ImageView) getActivity().findViewById(R.id.left);
		mLeftView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				getFragmentManager().popBackStack();
			}
		});
	}

}
