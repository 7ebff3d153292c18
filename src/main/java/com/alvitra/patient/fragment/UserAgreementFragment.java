/*
 * Fills the text view inherited from OnlyTextBaseFragment with the user agreement text, titles the
 * activity, and makes the activity's back arrow finish it. This runs in onActivityCreated because
 * the title and arrow belong to the activity.
 */
package com.alvitra.patient.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.alvitra.patient.R;

public class UserAgreementFragment extends OnlyTextBaseFragment {
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initActionBar();
		initData();
	}

	private void initActionBar() {
		getActivity().setTitle(R.string.user_agree);
		ImageView mLeftView = (ImageView) getActivity().findViewById(R.id.left);
		mLeftView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getActivity().finish();
			}
		});
	}

	private void initData() {
		textView.setText(R.string.legals_tip);
	}
}
