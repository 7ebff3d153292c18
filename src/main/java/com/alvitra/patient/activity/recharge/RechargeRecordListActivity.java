/*
 * Shows the signed-in patient's recharge history as a list, with an empty-state view when there is
 * nothing to show. onCreate reads the launch type, builds the action bar and the list with an
 * empty adapter, then posts one request to the shop host. Both the success and failure callbacks
 * end in refreshArticleData, which swaps the adapter's list and toggles the empty-state view from
 * the same list. The inner adapter turns each record into a row with a fixed label, the signed
 * amount and the creation time.
 */
package com.alvitra.patient.activity.recharge;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alvitra.patient.MyApplication;
import com.alvitra.patient.R;
import com.alvitra.patient.activity.BaseActivity;
import com.alvitra.patient.activity.recharge.model.RechargeRecordBean;
import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.http.HttpUrlType;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.http.KKHVolleyClient;
import com.alvitra.patient.manager.ActionBarFactory;
import com.alvitra.patient.util.ViewHolder;
import com.alvitra.patient.utility.json.FastJsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RechargeRecordListActivity extends BaseActivity implements
		View.OnClickListener {
	/**
	 * Values carried in the "paytype" extra; checkParam falls back to FROM_TYPE_PAY_FAILURE when
	 * the extra is absent.
	 */
	public static final int FROM_TYPE_PAY_FAILURE = 0;
	public static final int FROM_TYPE_PAY_SUCCESS = 1;
	private TextView mTxtTitle;
	private TextView mTxtAgain;
	private Button mButOrder;
	private Button mButShare;
	private ListView mListView;

	private RechargeAdapter mAdapter;
	private int mFromType = FROM_TYPE_PAY_FAILURE;
	private LinearLayout mLinearNodata;

	/**
	 * The "paytype" key written here is the one checkParam reads back, so the two must stay in
	 * step.
	 */
	public static void startActivity(Context context, int fromtype) {
		Intent intent = new Intent(context, RechargeRecordListActivity.class);
		intent.putExtra("paytype", fromtype);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_4_recharge_member_record);
		MyApplication.getInstance().addActivity(this);
		// initView has to run before postRechargeList, because the response callback uses mAdapter
		// and mLinearNodata and would fail on null fields if the request were sent first.
		checkParam();
		initActionBar();
		initView();
		postRechargeList(); // 充值记录

	}

	private void checkParam() {
		mFromType = getIntent().getIntExtra("paytype", FROM_TYPE_PAY_FAILURE);
	}

	private void initActionBar() {
		ActionBarFactory.setActionBar(this, R.layout.actionbar_main_mall_back_title_gray_detail);

		mTxtTitle = (TextView) findViewById(R.id.title_mall_center_text);
		ImageView mImgBack = (ImageView) findViewById(R.id.title_mall_left_back);
		ImageView mImgCart = (ImageView) findViewById(R.id.title_mall_right_cart);
		mTxtTitle.setText("充值记录");

		mImgBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

	}

	private void initView() {
		mListView = (ListView) findViewById(R.id.member_mine_listview);
		mLinearNodata = (LinearLayout) findViewById(R.id.search_page_refresh_nodata);

		initAdapter();
	}

	private void initAdapter() {
		// Starting from an empty list makes getCount return 0 until the response arrives, so the
		// ListView can be bound at once.
		mAdapter = new RechargeAdapter(this, new ArrayList<RechargeRecordBean>());
		mListView.setAdapter(mAdapter);
	}

	/**
	 * A null list is ignored, leaving the current rows and empty-state view untouched; a non-null
	 * list, even an empty one, replaces the rows.
	 */
	private void refreshArticleData(List<RechargeRecordBean> list) {
		if (list != null) {
			mAdapter.refreshData(list);
			showHasDataView(list);
		}
	}

	/**
	 * The empty-state view is hidden only when the list holds at least one record; a null or
	 * zero-size list shows it.
	 */
	private void showHasDataView(List<RechargeRecordBean> list) {
		if (list != null) {
			if (list.size() > 0) {
				mLinearNodata.setVisibility(View.GONE);
			} else {
				mLinearNodata.setVisibility(View.VISIBLE);
			}
		} else {
			mLinearNodata.setVisibility(View.VISIBLE);
		}
	}

	// 获取充值记录
	private void postRechargeList() {
		// Posts the patient's kkid and user_token to "recharge/getlist"; the agent is created with
		// CENTER_LOADING as its loading style.
		KKHVolleyClient
		.newConnection(HttpUrlType.URL_HOST_SHOP, "recharge/getlist")
		.addParameter("os", "android") 
		.addParameter("v", 1)
		.addParameter("action", "view") 
		.addParameter("kkid", Patient.getKkid())
		.addParameter("user_token", Patient.getUserToken())
		.doPost(HttpUrlType.URL_HOST_SHOP, new KKHIOAgent(this, KKHIOAgent.CENTER_LOADING) {
			@Override
			public void success(JSONObject response) {
				
				// Only status 200 parses the "data" array into beans; any other status is treated
				// as no records, so the list is cleared and the empty-state view shows.
				int status=response.optInt("status");
				if(status==200){
					JSONArray addition = response.optJSONArray("data");
					List<RechargeRecordBean> list = FastJsonUtils.parseList(addition.toString(), RechargeRecordBean.class);	
					refreshArticleData(list);
				}else{
					refreshArticleData(new ArrayList<RechargeRecordBean>());
				}
				

			}
			@Override
			public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject errorResponse) {
				super.failure(isTimeout, errorCode, errorMsgToUser, errorResponse);
				// After the base failure handling, an empty list is pushed so stale rows disappear
				// and the empty-state view shows.
				refreshArticleData(new ArrayList<RechargeRecordBean>());
			}

		});

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		// Only the finish_btn_order id is handled; clicks from any other view fall through and do
		// nothing.
		switch (v.getId()) {
		case R.id.finish_btn_order:

			finish();
			break;
		}
	}

	private class RechargeAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Context mContext;
		private List<RechargeRecordBean> mList;

		public RechargeAdapter(Context context, List<RechargeRecordBean> list) {
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
			mList = list;
		}

		/**
		 * Stores the caller's list reference rather than a copy, so later changes to that list
		 * appear on the next redraw.
		 */
		public void refreshData(List<RechargeRecordBean> list) {
			mList = list;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public RechargeRecordBean getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused as is; every field is set again below, so no text from an
			// earlier record can remain.
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.activity_4_recharge_mine_recordlist, parent,
						false);
			}

			final RechargeRecordBean recordBean = getItem(position);

			TextView txtName = ViewHolder.get(convertView,
					R.id.spannel_item_body_name);
			TextView txtMoney = ViewHolder.get(convertView,
					R.id.spannel_item_body_money);
			TextView txtDate = ViewHolder.get(convertView,
					R.id.spannel_item_body_date);

			if (recordBean.getChannel().equals("wx")) {
				txtName.setText("储值卡充值");
			} else if (recordBean.getChannel().equals("alipay")) {
				txtName.setText("储值卡充值");
			}else{
				txtName.setText("储值卡充值");
			}
			
			// Text is "+", then the currency sign from the "&yen" entity, then the cash value. For
			// example, recharge_cash 100 gives "+" + sign + "100".
			txtMoney.setText("+"+Html.fromHtml("&yen")
					.toString() + recordBean.getRecharge_cash() + "");
			// The creation time is shown exactly as the server returned it, with no formatting.
			txtDate.setText(recordBean.getCreated_at());

			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

				}
			});

			return convertView;
		}
	}

}
