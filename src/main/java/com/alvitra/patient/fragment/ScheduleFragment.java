package com.alvitra.patient.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TabHost.TabContentFactory;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import com.alvitra.patient.R;
import com.alvitra.patient.MyApplication;
import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.http.KKHHttpClient;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.model.Todo;
import com.alvitra.patient.utility.DateTimeUtil;
import com.alvitra.patient.utility.StringUtil;
import com.alvitra.patient.utility.SystemServiceUtil;
import com.alvitra.patient.utility.ThemeUtil;
import com.alvitra.patient.widget.GenericListItem;

import java.sql.Date;
import java.util.Calendar;

import org.json.JSONObject;

public class ScheduleFragment extends Fragment {
	
	public static final String TODO_TYPE_PHN = "PHN";
	public static final String TODO_TYPE_APT = "APT";
	public static final String TODO_TYPE_ORD = "ORD";
	
	public static final String UNFINISHED_LIST = "UNFINISHED_LIST";
	public static final String FINISHED_LIST = "FINISHED_LIST";
	
	TextView mTitleView;
	TabHost mTabHost;
	View mTopView;
	View emptyView;
	
	/**
	 * Tab tags given to buildTabSpec and matched again in onTabChanged.
	 */
	final String TAG_APPOINT = "appoint";
	final String TAG_CALL = "call";
	final String TAG_ORDER = "order";
	
	
	public ScheduleFragment() {
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.frag_schedule, container, false);
		mTabHost = (TabHost) v.findViewById(android.R.id.tabhost);
		mTitleView = (TextView)v.findViewById(R.id.title);
		mTopView = v.findViewById(R.id.top);
		emptyView = v.findViewById(android.R.id.empty);
		ThemeUtil.applyTheme(v);
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		mTitleView.setText(R.string.status_service);
		
		getTodoList();
	}
	
	private void getTodoList() {		
		// Patient.getPK() fills a %d placeholder, so it must be an integer type.
		KKHHttpClient client = KKHHttpClient.newConnection(String.format("patients/%d/todos/", Patient.getPK()));
		client.doGet(new KKHIOAgent() {

			@Override
			public void success(JSONObject result) {
				final Todo todo = new Todo(result);
				MyApplication.getInstance().session.put(UNFINISHED_LIST, todo);
				
				// When all three counts are zero, mTopView is shown and emptyView is left as
				// inflated. Otherwise emptyView is hidden and mTopView is left untouched.
				if (todo.mAppointCount == 0 && todo.mCallCount == 0 && todo.mOrderCount == 0)
					mTopView.setVisibility(View.VISIBLE);
				
				else
					emptyView.setVisibility(View.GONE);
				
				
				// The tabs are built before the content is placed.
				setupTabs(todo);
						
				Fragment frag = null;
				// The priority is appointments, then calls, then orders, which is the same order
				// setupTabs adds tabs. The first fragment therefore matches the first tab, which
				// TabHost makes current. With all counts zero, frag stays null and no content is
				// added.
				if (todo.mAppointCount != 0)
					frag = new AppointListFragment();
				else if (todo.mCallCount != 0)
					frag = new CallListFragment();
				else if (todo.mOrderCount != 0)
					frag = new PrescribeListFragment();
				if (frag != null)
					try {
					// Any exception from the transaction is discarded, and content_frame1 is left
					// unchanged.
					getChildFragmentManager().beginTransaction().replace(R.id.content_frame1, frag).commit();
					} catch (Exception e) {}
			}

			// On failure no tabs are built and the views keep their inflated state.
			@Override
			public void failure(Exception exception) {
			}
			
		});
	}
	
	/**
	 * TabHost requires content for every tab, but the real content is the child fragment in
	 * content_frame1, so each tab gets an empty View.
	 */
	TabContentFactory dummyTabContentFactory = new TabContentFactory() {
		@Override
		public View createTabContent(String tag) {
			return new View(MyApplication.getInstance());
		}
	};
	
	void setupTabs(Todo todo) {
		// setup() must run before addTab when the TabHost is found by id rather than hosted by a
		// TabActivity.
		mTabHost.setup();
		if (todo.mAppointCount != 0) {
			TabSpec tab = buildTabSpec(mTabHost, TAG_APPOINT, R.string.tab_appoint_text);
			mTabHost.addTab(tab);
		}
		if (todo.mCallCount != 0) {
			TabSpec tab = buildTabSpec(mTabHost, TAG_CALL, R.string.tab_call_text);
			mTabHost.addTab(tab);
		}
		if (todo.mOrderCount != 0) {
			TabSpec tab = buildTabSpec(mTabHost, TAG_ORDER, R.string.tab_order_text);
			mTabHost.addTab(tab);
		}
			
		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {
				// The AppointListFragment default covers both TAG_APPOINT and any unexpected tag.
				Fragment frag = new AppointListFragment();
				if (tabId.equals(TAG_APPOINT)) {
				} else if (tabId.equals(TAG_CALL))
					frag = new CallListFragment();
				else if (tabId.equals(TAG_ORDER))
					frag = new PrescribeListFragment();
				getChildFragmentManager().beginTransaction().replace(R.id.content_frame1, frag).commit();
			}
			
		});
	}
	
	/**
	 * Each indicator is a themed tab_todo view with its label text set. All tabs share the dummy
	 * content factory.
	 */
	protected TabSpec buildTabSpec(TabHost tabHost, String tag, int textRes) {
		
		TabSpec tab = tabHost.newTabSpec(tag);
		View v = SystemServiceUtil.getLayoutInflater().inflate(R.layout.tab_todo, null);
		ThemeUtil.applyTheme(v);
		TextView label = (TextView) v.findViewById(R.id.label);
		label.setText(textRes);
		tab.setIndicator(v);
		tab.setContent(dummyTabContentFactory);
		return tab;
	}
	
	/**
	 * A list row that shows its string data in the diviter text view.
	 */
	public static class DiviterItem extends GenericListItem<String> {
		static final int LAYOUT = R.layout.frag_diviter_item; 
		
		public DiviterItem(String content) {
			super(content, LAYOUT, true);
		}
		
		@Override
		public boolean isInteractive() {
			return true;
		}
		
		@Override
		public void prepareView(View view) {
			super.prepareView(view);
			final TextView diviterTextView = (TextView) view.findViewById(R.id.diviter);
			diviterTextView.setText(getData());
		}
	}
	
	public static class TodoItem extends GenericListItem<Todo> {
		
		static final int LAYOUT = R.layout.frag_todo_item;
		
		/**
		 * Set from mTs in prepareView and read again there for the weekday and time in the "APV"
		 * case.
		 */
		Calendar ca=Calendar.getInstance();
		
		public TodoItem(Todo todo) {
			super(todo, LAYOUT, true);
		}
		
		@Override
		public boolean isInteractive() {
			return true;
		}
		
		@Override
		public void prepareView(View view) {
			super.prepareView(view);
			
			final TextView dateTextView = (TextView) view.findViewById(R.id.date);
			final TextView timeTextView = (TextView) view.findViewById(R.id.time);
			final TextView statusTextView = (TextView)view.findViewById(R.id.status_desc);
			final TextView infoTextView = (TextView) view.findViewById(R.id.info);
			final TextView verify = (TextView) view.findViewById(R.id.verify);
			// The time is hidden by default. Only the PHN and APT branches show it.
			timeTextView.setVisibility(View.GONE);
			
			int month;
			int day;
			// mTs is in seconds. Multiplying by 1000L gives milliseconds in long arithmetic.
			// Example: mTs=86400 gives 86,400,000 ms, which in a UTC zone is Calendar.MONTH 0 (so
			// month 1) and day 2. A zero mTs uses the separate mMonth and mDay fields instead.
			if (0 != getData().mTs) {
				java.util.Date date = new java.util.Date(getData().mTs * 1000L);
				ca.setTime(date);
				month = ca.get(Calendar.MONTH) + 1;
				day = ca.get(Calendar.DAY_OF_MONTH);
			}
			else {
				month = getData().mMonth;
				day = getData().mDay;
			}
			
			dateTextView.setVisibility(View.VISIBLE);
			dateTextView.setText(String.format("%d月%d日", month, day));
			
			statusTextView.setText(getData().mStatusDesc);
			
			
			if (ScheduleFragment.TODO_TYPE_PHN.equals(getData().mTodoType)) {
				
				timeTextView.setVisibility(View.VISIBLE);
				// The verify view is visible only while the status is "NEW".
				if ("NEW".equals(getData().mStatus))
					verify.setVisibility(View.VISIBLE);
				else
					verify.setVisibility(View.GONE);
				
				// The weekday and time are read from ca, which is set from mTs only when mTs is
				// non-zero, so this branch requires a non-zero mTs.
				if ("APV".equals(getData().mStatus) && 0 != getData().mTs) {
					// Weekday and time are read from ca, which is set from mTs only when mTs is
					// non-zero, so this branch requires a non-zero mTs.
					timeTextView.setText(String.format("星期%s %s", DateTimeUtil.dayOfWeek(ca.get(Calendar.DAY_OF_WEEK)), DateTimeUtil.dayOfTime(ca.get(Calendar.HOUR_OF_DAY), ca.get(Calendar.MINUTE))));
				} else {
					// Any other status, or a zero timestamp, hides the date and shows fixed
					// placeholder text.
					dateTextView.setVisibility(View.GONE);
					timeTextView.setText("-时间未定-");
				}
				infoTextView.setText(String.format("%s %s", getData().mDoctorName, getData().mDepartmentName));
				
			} else if (ScheduleFragment.TODO_TYPE_ORD.equals(getData().mTodoType)) { 
				
				String itemName = "";
				int itemQuantity = 0;
				// Only the first order line is shown. With no order lines, itemName stays empty
				// and the info text is not set.
				if (!getData().mOrderlines.getList().isEmpty()) {
					itemName = getData().mOrderlines.getList().get(0).getItemName();
					itemQuantity = getData().mOrderlines.getList().get(0).getQuantity();
				}
				
				if (StringUtil.isNotBlank(itemName)) 
					infoTextView.setText(itemName + "x" + itemQuantity);
				
			} else if (ScheduleFragment.TODO_TYPE_APT.equals(getData().mTodoType)) {
				
				timeTextView.setVisibility(View.VISIBLE);
				timeTextView.setText(getData().mWeekdayDesc + " " + getData().mTimeslotDesc);
				infoTextView.setText(String.format("%s %s", getData().mDoctorName, getData().mDepartmentName));
			}
		}
		
	}
	
	public static class CompletedItem extends GenericListItem<Todo> {
		
		static final int LAYOUT = R.layout.frag_completed_item;
		
		Calendar ca=Calendar.getInstance();
		
		public CompletedItem(Todo todo) {
			super(todo, LAYOUT, true);
		}
		
		@Override
		public boolean isInteractive() {
			return true;
		}
		
		@Override
		public void prepareView(View view) {
			super.prepareView(view);
			
			final TextView dateTextView = (TextView) view.findViewById(R.id.date);
			final TextView contentTextView = (TextView) view.findViewById(R.id.content);
			
			String dateStr;
			if (0 != getData().mTs) {
				// java.sql.Date is a subclass of java.util.Date, so Calendar.setTime accepts it.
				// Example: mTs=86400 in a UTC zone gives "1-2-1970".
				Date date = new Date(getData().mTs * 1000L);
				ca.setTime(date);
				dateStr = ca.get(Calendar.MONTH) + 1 + "-" + ca.get(Calendar.DAY_OF_MONTH) + "-" +
				ca.get(Calendar.YEAR);
			}
			else {
				// A zero mTs builds the date from mMonth, mDay and mYear in the same
				// month-day-year order.
				dateStr = getData().mMonth + "-" + getData().mDay + "-" + getData().mYear;
			}
			dateTextView.setText(dateStr);
			if (ScheduleFragment.TODO_TYPE_PHN.equals(getData().mTodoType)) {
				contentTextView.setText(getData().mDoctorName + " " + getData().mDepartmentName);
			} else if (ScheduleFragment.TODO_TYPE_ORD.equals(getData().mTodoType)) { 
				String itemName = "";
				if (!getData().mOrderlines.getList().isEmpty()) {
					itemName = getData().mOrderlines.getList().get(0).getItemName() + "x" + getData().mOrderlines.getList().get(0).getQuantity();
				}
				
				contentTextView.setText(itemName);
			} else if (ScheduleFragment.TODO_TYPE_APT.equals(getData().mTodoType)) {
				contentTextView.setText(getData().mDoctorName + " " + getData().mDepartmentName);
			}
		}
		
	}
}
