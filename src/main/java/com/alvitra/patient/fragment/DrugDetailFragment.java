/*
 * Shows one drug, identified by the "pk" argument. The user chooses a quantity from 1 to 999 and
 * sees the total price, and can either go on to AddressListFragment to place an order or open
 * DrugDetailFragment1 for the full description. onCreate reads the arguments and onCreateView
 * looks up the views. onActivityCreated wires every listener and then starts the fetch. drugDetail
 * stays null until that fetch succeeds, so each handler checks it before pricing or navigating,
 * and bindData runs only from the success callback.
 */
package com.alvitra.patient.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.alvitra.patient.R;
import com.alvitra.patient.dialog.LoadingDialogFragment;
import com.alvitra.patient.http.KKHHttpClient;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.model.DrugDetail;
import com.alvitra.patient.utility.ImageManager;
import com.alvitra.patient.utility.StringUtil;
import com.alvitra.patient.utility.ThemeUtil;

import org.json.JSONObject;

public class DrugDetailFragment extends BaseFragment {
	/**
	 * 0 when no DOCTOR_ID argument was given; it is only forwarded to AddressListFragment.
	 */
	int doctorId;
	int mItemPk;
	TextView mTotalAmount;
	DrugDetail drugDetail;
	View mImageSub;
	View mImageAdd;
	EditText mDrugCountEditText;
	TextView titleView;
	TextView leftView;
	Button mCreateOrderBtn;
	ImageView mItemPic;
	TextView mItemName;
	TextView mItemAmount;
	View mDrugInfoView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Bundle.getInt yields 0 when the key is missing, which would request drug 0.
		mItemPk = getArguments().getInt("pk");
		doctorId = getArguments().getInt("DOCTOR_ID", 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_drug_detail, null);
		mCreateOrderBtn = (Button) view.findViewById(R.id.create_order);
		mImageSub = view.findViewById(R.id.item_amt_sub);
		mImageAdd = view.findViewById(R.id.item_amt_add);
		mDrugCountEditText = (EditText) view.findViewById(R.id.drug_count);
		leftView = (TextView) view.findViewById(R.id.left);
		titleView = (TextView) view.findViewById(R.id.title);
		mItemPic = (ImageView) view.findViewById(R.id.item_pic);
		mItemName = (TextView) view.findViewById(R.id.item_name);
		mTotalAmount = (TextView) view.findViewById(R.id.total_amount);
		mItemAmount = (TextView) view.findViewById(R.id.item_amount);
		mDrugInfoView = view.findViewById(R.id.drug_info_layout);
		ThemeUtil.applyTheme(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		leftView.setVisibility(View.VISIBLE);
		leftView.setText(R.string.back);
		leftView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getFragmentManager().popBackStack();
			}
		});
		titleView.setText("药品详情");
		mDrugCountEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (StringUtil.isNotBlank(s)) {
					// A typed 0 is replaced with "1" and the cursor is moved after it; that
					// setText fires this watcher again with "1", which then passes.
					int drugCount = Integer.valueOf(s.toString());
					if (drugCount == 0) {
						mDrugCountEditText.setText("1");
						mDrugCountEditText.setSelection(1);
						drugCount = 1;
					}
					if (drugDetail != null)
						mTotalAmount.setText(String.format("%s元",
								String.format("%.2f", drugDetail.getUnitPrice() * drugCount)));
				}
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		mImageAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FlurryAgent.logEvent("Drug_Add_Quantity");
				int count = 1;
				if (StringUtil.isNotBlank(mDrugCountEditText.getText()
						.toString())) {
					count = Integer.valueOf(mDrugCountEditText.getText()
							.toString());
					// Caps the quantity at 999, so 999 stays 999; empty text gives 1 with no
					// increment.
					if (count < 999) {
						count++;
					}
				}
				if (drugDetail != null)
					mTotalAmount.setText(String.format("%s元",
							String.format("%.2f", drugDetail.getUnitPrice() * count)));
				// Setting the text also triggers the TextWatcher, which recomputes the same total.
				mDrugCountEditText.setText(String.valueOf(count));
				mDrugCountEditText.setSelection(String.valueOf(count).length());
			}
		});
		mImageSub.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FlurryAgent.logEvent("Drug_Minus_Quantity");
				int count = 1;
				if (StringUtil.isNotBlank(mDrugCountEditText.getText()
						.toString())) {
					count = Integer.valueOf(mDrugCountEditText.getText()
							.toString());
				}
				// Floors the quantity at 1; empty text also yields 1.
				if (count > 1) {
					count--;
				}
				if (drugDetail != null)
					mTotalAmount.setText(String.format("%s元",
							String.format("%.2f", drugDetail.getUnitPrice() * count)));
				mDrugCountEditText.setText(String.valueOf(count));
				mDrugCountEditText.setSelection(String.valueOf(count).length());
			}
		});
		mCreateOrderBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FlurryAgent.logEvent("Drug_Place_Order");
				if (drugDetail == null)
					return;
				Fragment fragment = new AddressListFragment();
				Bundle args = new Bundle();
				args.putInt("item_pk", mItemPk);
				args.putString("item_type", drugDetail.getType());
				// The quantity is passed as the raw field text, not as a parsed number.
				args.putString("quantity", mDrugCountEditText.getText().toString());
				args.putInt("DOCTOR_ID", doctorId);
				fragment.setArguments(args);
				getFragmentManager().beginTransaction()
						.replace(R.id.main, fragment).addToBackStack(null)
						.commit();
			}
		});
		mDrugInfoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (drugDetail == null)
					return;
				Fragment fragment = new DrugDetailFragment1();
				Bundle args = new Bundle();
				// An empty default keeps the key present; the first picture replaces it when the
				// drug has any.
				args.putString("drug_pic", "");
				args.putString("drug_name", drugDetail.getName());
				args.putString("drug_desc", drugDetail.getDescription());
				if (!drugDetail.getPics().isEmpty())
					args.putString("drug_pic", drugDetail.getPics().get(0));
				fragment.setArguments(args);
				getFragmentManager().beginTransaction()
						.replace(R.id.main, fragment).addToBackStack(null)
						.commit();
			}
		});
		getDrugDetail();
	}

	private void getDrugDetail() {
		// The request runs behind a LoadingDialogFragment on this fragment's manager.
		KKHHttpClient.newConnection(String.format("drugs/%d/", mItemPk)).doGet(
				new KKHIOAgent(getFragmentManager(),
						LoadingDialogFragment.class) {
					@Override
					public void success(final JSONObject result) {
						// The only place drugDetail is assigned; the null checks in the click
						// handlers depend on this.
						drugDetail = new DrugDetail(result);

						bindData();
					}

					@Override
					public void failure(Exception exp) {

					}
				});
	}

	private void bindData() {
		String itemPicUrl = "";
		// With no pictures the URL stays empty and the placeholder drawable is shown.
		if (drugDetail.getPics().size() != 0)
			itemPicUrl = drugDetail.getPics().get(0);
		ImageManager.imageLoader(itemPicUrl, mItemPic, R.drawable.drug_img_placeholder_l);
		mItemAmount.setText(String.format("价格:    %s元", "" + drugDetail.getUnitPrice()));
		mItemName.setText(drugDetail.getName());
		// Reuses any quantity already typed before the data arrived, so the total matches the
		// field.
		int count = 1;
		if (StringUtil.isNotBlank(mDrugCountEditText.getText().toString())) {
			count = Integer.valueOf(mDrugCountEditText.getText().toString());
		}
		mTotalAmount.setText(String.format("%s元",
				String.format("%.2f", drugDetail.getUnitPrice() * count)));
	}

}
