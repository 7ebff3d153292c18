/*
 * Shows a centered, full-width dialog with a parcel's tracking details from the LogisticModel
 * given to the constructor: the condition text, a label chosen by status code, and a list of
 * LogisticInfo events. onCreateDialog inflates the layout and captures the views, then calls
 * initData and initAdapter. Both skip their work when the model is null, which is the case after
 * framework re-creation through the empty constructor. The list is backed by the inner
 * RecommendAdapter, which formats each event's time two ways.
 */
package com.alvitra.patient.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alvitra.patient.MyApplication;
import com.alvitra.patient.R;
import com.alvitra.patient.model.LogisticInfo;
import com.alvitra.patient.model.LogisticModel;
import com.alvitra.patient.util.ViewHolder;
import com.alvitra.patient.utility.DateTimeUtil;
import com.alvitra.patient.utility.SystemServiceUtil;

import java.util.List;

public class CommodityLogisticDialog extends DialogFragment implements
		View.OnClickListener {
	Dialog dialog;
	private ListView mListView;
	private LogisticModel logisticModel;
	private TextView mTxtAddress;
	private TextView mTxtState;
	private ImageView mImgCacel;
	private RecommendAdapter mRecommendAdapter;

	/**
	 * Used by the framework when it re-creates the dialog. The model is then null.
	 */
	public CommodityLogisticDialog() {
	}

	/**
	 * Keeps the model until onCreateDialog reads it; it is not stored in arguments, so a
	 * re-created instance starts without it.
	 */
	public CommodityLogisticDialog(LogisticModel model) {
		logisticModel = model;
	}

	public Dialog onCreateDialog(Bundle savedInstanceState) {
		dialog = new Dialog(getActivity());

		// Must come before setContentView, because a window feature cannot be requested once
		// content has been added.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		View view = SystemServiceUtil.getLayoutInflater().inflate(
				R.layout.commodity_setmeal_logistic_page, null);

		LinearLayout mLinear3 = (LinearLayout) view
				.findViewById(R.id.linear_wuliu_info);
		mListView = (ListView) view
				.findViewById(R.id.linear_wuliu_info_listview);
		mTxtAddress = (TextView) view.findViewById(R.id.logtistic_page_address);
		mTxtState = (TextView) view.findViewById(R.id.logtistic_page_state);
		mImgCacel = (ImageView) view.findViewById(R.id.logistic_guide_dialog);

		dialog.setContentView(view);

		Window dialogWindow = dialog.getWindow();
		dialogWindow
				.setBackgroundDrawableResource(android.R.color.transparent);
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		lp.gravity = Gravity.CENTER;
		// Width fills the screen and height keeps the window default; none of these values take
		// effect until setAttributes below.
		lp.width = ViewGroup.LayoutParams.FILL_PARENT;
		initData(logisticModel);
		initAdapter(logisticModel);
		dialogWindow.setAttributes(lp);
		dialog.setCanceledOnTouchOutside(false);
		view.setOnClickListener(this);

		mImgCacel.setOnClickListener(this);
		return dialog;
	}

	/**
	 * Builds the adapter only when both the model and its event list are non-null, so
	 * RecommendAdapter.getCount never sees a null list; otherwise the ListView stays empty.
	 */
	private void initAdapter(LogisticModel logisticModel) {
		if (logisticModel != null && logisticModel.getData() != null) {
			mRecommendAdapter = new RecommendAdapter(getActivity(),
					logisticModel.getData());
			mListView.setAdapter(mRecommendAdapter);
		}
	}

	/**
	 * Maps status codes "0" through "6" to one fixed label each, so "3" selects the fourth label;
	 * any other code leaves the state view with the layout's text.
	 */
	private void initData(LogisticModel logisticModel) {
		if (logisticModel != null) {
			mTxtAddress.setText(logisticModel.getCondition());
			if (logisticModel.getStatus().equals("0")) {
				mTxtState.setText("在途");
			} else if (logisticModel.getStatus().equals("1")) {
				mTxtState.setText("揽件");
			} else if (logisticModel.getStatus().equals("2")) {
				mTxtState.setText("疑难");
			} else if (logisticModel.getStatus().equals("3")) {
				mTxtState.setText("签收");
			} else if (logisticModel.getStatus().equals("4")) {
				mTxtState.setText("退签");
			} else if (logisticModel.getStatus().equals("5")) {
				mTxtState.setText("派件");
			} else if (logisticModel.getStatus().equals("6")) {
				mTxtState.setText("退回");
			}

		}
	}

	/**
	 * Inflates one item row per event and appends it to the given LinearLayout, tagging each row
	 * with its LogisticInfo. Unlike getView, it shows the time as the raw number and leaves the
	 * date view unset.
	 */
	private void initList(LinearLayout mLinear, LogisticModel logisticModel) {
		if (logisticModel != null && logisticModel.getData() != null) {
			List<LogisticInfo> listLogistic = logisticModel.getData();
			for (LogisticInfo bean : listLogistic) {
				LayoutInflater mInflater = LayoutInflater.from(MyApplication
						.getInstance());
				View convertView = mInflater.inflate(
						R.layout.fragment_4_mall_receive_wuliu_item, null);
				TextView txtContext = ViewHolder.get(convertView,
						R.id.item_logtistic_context);
				TextView txtTime = ViewHolder.get(convertView,
						R.id.item_logtistic_time);
				TextView txtDate = ViewHolder.get(convertView,
						R.id.item_logtistic_date);
				// 赋值

				txtContext.setText(bean.getContext());
				txtTime.setText(String.valueOf(bean.getTime()));
				convertView.setTag(bean);
				mLinear.addView(convertView);
			}
		}
	}

	/**
	 * Holds the list it is given rather than a copy, so refreshData is the way to swap in new
	 * events and redraw.
	 */
	private class RecommendAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Context mContext;
		private List<LogisticInfo> mList;

		public RecommendAdapter(Context context, List<LogisticInfo> list) {
			super();
			this.mContext = context;
			mInflater = LayoutInflater.from(context);
			mList = list;
		}

		public void refreshData(List<LogisticInfo> list) {
			mList = list;
			notifyDataSetChanged();
		}

		public int getCount() {
			return mList.size();
		}

		public LogisticInfo getItem(int position) {
			return mList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Inflates against parent with attachToRoot false so the row gets ListView layout params
		 * without being added twice; recycled rows are rebound on every call.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.fragment_4_mall_receive_wuliu_item, parent,
						false);
			}
			LogisticInfo logisticInfo = getItem(position);
			TextView txtContext = ViewHolder.get(convertView,
					R.id.item_logtistic_context);
			TextView txtTime = ViewHolder.get(convertView,
					R.id.item_logtistic_time);
			TextView txtDate = ViewHolder.get(convertView,
					R.id.item_logtistic_date);
			// 赋值

			txtContext.setText(logisticInfo.getContext());
			// convertDutyTime gets the time scaled by 1000 (1500 becomes 1500000), while
			// convertTimeForDutyroom2 gets it unscaled; the long literal keeps the product in long
			// arithmetic.
			txtTime.setText(DateTimeUtil.convertDutyTime(logisticInfo.getTime()*1000L));
			txtDate.setText(DateTimeUtil.convertTimeForDutyroom2(logisticInfo.getTime()));
			return convertView;
		}

	}

	/**
	 * Acts only on the close image: cancel runs the dialog's cancel handling, then dismiss removes
	 * it. Clicks on the root view reach the default branch and do nothing.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.logistic_guide_dialog:
			dialog.cancel();
			dialog.dismiss();
			break;

		default:
			break;
		}

	}
}
