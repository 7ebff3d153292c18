/*
 * Read-only drug page that shows the picture, name and description passed in as arguments, with a
 * back button that pops the back stack. DrugDetailFragment opens it and supplies the values,
 * setting drug_pic to an empty string when the drug has no pictures.
 */
package com.alvitra.patient.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvitra.patient.R;
import com.alvitra.patient.utility.ImageManager;
import com.alvitra.patient.utility.ThemeUtil;

public class DrugDetailFragment1 extends BaseFragment {

	ImageView mDrugPic;
	TextView mDrugName, mDrugDesc, mTitle, mLeft;
	String drugPic, drugName, drugDesc;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// These keys match the ones DrugDetailFragment puts into the arguments.
		drugPic = getArguments().getString("drug_pic");
		drugName = getArguments().getString("drug_name");
		drugDesc = getArguments().getString("drug_desc");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_drug_detail_simple, null);
		mDrugPic = (ImageView) view.findViewById(R.id.drug_pic);
		mDrugName = (TextView) view.findViewById(R.id.drug_name);
		mDrugDesc = (TextView) view.findViewById(R.id.drug_desc);
		mTitle = (TextView) view.findViewById(R.id.title);
		mLeft = (TextView) view.findViewById(R.id.left);
		ThemeUtil.applyTheme(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mTitle.setText("药品详情");
		mLeft.setVisibility(View.VISIBLE);
		mLeft.setText(R.string.back);
		mLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getFragmentManager().popBackStack();
			}
		});
		// An empty drugPic leaves the placeholder drawable showing.
		ImageManager.imageLoader(drugPic, mDrugPic, R.drawable.drug_img_placeholder_l);
		mDrugName.setText(drugName);
		mDrugDesc.setText(drugDesc);
	}
}
