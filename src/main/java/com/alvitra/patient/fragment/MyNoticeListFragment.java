/*
 * Shows the stored system notices as a list in which date header rows are interleaved with notice
 * rows. initData reads the notice list saved under "system_notice_list_receive", resets every
 * notice's status to 0, writes it back, and reloads it. bindData then rebuilds mItems, which backs
 * mAdapter. Clicking a notice logs an analytics event, and a notice with a link opens
 * WebViewNoticeActivity. An UpdateNoticeEvent reruns the whole load-and-bind path.
 */
package com.alvitra.patient.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvitra.patient.R;
import com.alvitra.patient.activity.WebViewNoticeActivity;
import com.alvitra.patient.config.Preference;
import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.domain.event.UpdateNoticeEvent;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.http.KKHVolleyClient;
import com.alvitra.patient.model.Notice;
import com.alvitra.patient.model.NoticeModel;
import com.alvitra.patient.utility.DateTimeUtil;
import com.alvitra.patient.utility.ImageManager;
import com.alvitra.patient.utility.StringUtil;
import com.alvitra.patient.utility.ThemeUtil;
import com.alvitra.patient.utility.json.GsonUtils;
import com.alvitra.patient.widget.ComplexListItemCollection;
import com.alvitra.patient.widget.GenericListAdapter;
import com.alvitra.patient.widget.GenericListItem;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MyNoticeListFragment extends BaseListFragment {
	/**
	 * Intent extra key under which the clicked Notice is handed to WebViewNoticeActivity.
	 */
	public static final String NOTICE_OBJECT = "NOTICE_OBJECT";
	List<Notice> mNoticeList;
	/**
	 * Notice that opened the most recent date header; bindData uses it to decide whether the next
	 * notice needs a new header.
	 */
	Notice mLastNotice;

	/**
	 * mItems holds DateItem and NoticeItem rows in display order, and mAdapter is built over this
	 * same collection, so clearing and refilling mItems changes what the adapter shows.
	 */
	ComplexListItemCollection<GenericListItem> mItems = new ComplexListItemCollection<GenericListItem>();
	GenericListAdapter mAdapter = new GenericListAdapter(mItems);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_notice_list, null);
		ThemeUtil.applyTheme(view);
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initActionBar();
		this.getListView().setDivider(null);
		initData();
	}

	/**
	 * Setting status 0 on every notice and saving the list persists that state for all stored
	 * notices before the list is displayed.
	 */
	private void initData() {
		List<Notice> nList = (List<Notice>) Preference
				.getObject("system_notice_list_receive");
		if (null != nList && nList.size() > 0) {
			for (Notice notice : nList) {
				notice.setStatus(0);
			}
			Preference.saveObject("system_notice_list_receive", nList);
		}

		// The list is read again after the save, so mNoticeList is whatever the preference store
		// now returns.
		mNoticeList = (List<Notice>) Preference
				.getObject("system_notice_list_receive");
		bindData();
	}

	private void bindData() {

		// mLastNotice is reset as well, so the first notice of every rebuild always gets a header.
		mItems.clear();
		mLastNotice = null;
		if (mNoticeList != null && mNoticeList.size() > 0) {
			for (Notice notice : mNoticeList) {

				// a date header is shown when more than an hour has passed since the last one
				if (mLastNotice == null
						|| 3600 < (notice.getTs() - mLastNotice.getTs())) {
					// The gap is measured from the notice that opened the current header, not from
					// the previous notice: timestamps 1000, 2000, 5000 give headers before 1000
					// and 5000 only, because 2000-1000=1000 and 5000-1000=4000>3600. A smaller
					// timestamp gives a negative difference and never opens a header.
					mItems.addItem(new DateItem(DateTimeUtil
							.convertTimeForConversationDetail(notice.getTs())));
					mLastNotice = notice;
				}
				mItems.addItem(new NoticeItem(notice));
			}
		}
		// The same adapter instance is set again on each rebind.
		setListAdapter(mAdapter);
	}

	private void initActionBar() {
		this.getActivity().setTitle("系统通知");

		// Expects the host activity's layout to contain R.id.left; the listener finishes the
		// activity.
		ImageView mLeftView = (ImageView) getActivity().findViewById(R.id.left);
		mLeftView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});
	}

	private void getNotices() {
		KKHVolleyClient client = KKHVolleyClient
				.newConnection(String.format("patients/%d/notice/",
						Patient.getPK()))
				.addParameter("platform", "android")
				.addParameter("afterts", Preference.getString("last_notice_ts"));
		
		client.doGet(new KKHIOAgent(getActivity(), KKHIOAgent.CENTER_LOADING) {
			@Override
			public void success(JSONObject json) {
				NoticeModel model = GsonUtils.parseObject(json.toString(), NoticeModel.class);
			}
		});
	};

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// The cast assumes the clicked position holds a NoticeItem; DateItem rows report
		// themselves as non-interactive.
		Notice notice = (Notice) mItems.getItem(position).getData();
		
		Map<String, String> params = new HashMap<String, String>();
		// A non-blank link_url decides both the analytics "type" value and whether the web view is
		// opened; text-only notices are logged but open nothing.
		if (StringUtil.isNotBlank(notice.getLink_url())) {
			params.put("type", "url");
			
			
			Intent intent = new Intent(getActivity(), WebViewNoticeActivity.class);
			// Passing a Notice object as an extra requires Notice to be Parcelable or
			// Serializable.
			intent.putExtra(NOTICE_OBJECT, notice);
			startActivity(intent);
		}else {
			params.put("type", "text");
		}
		
		MobclickAgent.onEvent(getActivity(),
				"SystemMsg_Select", params);

	}

	/**
	 * Reloads from preferences and rebinds the list when an UpdateNoticeEvent is delivered.
	 */
	public void onEvent(UpdateNoticeEvent event) {
		initData();
	}

	static class NoticeItem extends GenericListItem<Notice> {
		static final int LAYOUT = R.layout.conversation_msg_notices_cell;

		public NoticeItem(Notice data) {
			super(data, LAYOUT, true);
		}

		@Override
		public boolean isInteractive() {
			return true;
		}

		@Override
		public void prepareView(View view) {
			super.prepareView(view);
			Notice notice = getData();
			TextView titleTextView = (TextView) view
					.findViewById(R.id.title_show);
			ImageView coverImageView = (ImageView) view
					.findViewById(R.id.cover_img);
			TextView summaryTextView = (TextView) view
					.findViewById(R.id.summary_show);
			titleTextView.setText(notice.getTitle());
			// Both branches set the cover visibility and the summary line limit, so the row's look
			// depends only on this notice: linked notices show a cover image and a two-line
			// ellipsized summary, plain ones show the full text.
			if (StringUtil.isNotBlank(notice.getLink_url())) {
				coverImageView.setVisibility(View.VISIBLE);
				ImageManager.imageLoader(notice.getCover_pic_url(), coverImageView, R.drawable.sysnoti_default);
				summaryTextView.setMaxLines(2);
				summaryTextView.setEllipsize(TextUtils.TruncateAt.END);
			} else {
				coverImageView.setVisibility(View.GONE);
				summaryTextView.setMaxLines(Integer.MAX_VALUE);
			}
			summaryTextView.setText(notice.getDetail());
		}
	}

	static class DateItem extends GenericListItem<String> {
		static final int LAYOUT = R.layout.item_date;

		public DateItem(String data) {
			super(data, LAYOUT, false);
		}

		@Override
		public boolean isInteractive() {
			return false;
		}

		@Override
		public void prepareView(View view) {
			super.prepareView(view);
			TextView textView = (TextView) view.findViewById(R.id.text);
			textView.setText(getData());
		}
	}
}
