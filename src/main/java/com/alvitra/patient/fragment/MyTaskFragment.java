package com.alvitra.patient.fragment;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alvitra.patient.MyApplication;
import com.alvitra.patient.R;
import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.domain.event.UpdateMyTaskEvent;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.http.KKHVolleyClient;
import com.alvitra.patient.model.Task;
import com.alvitra.patient.utility.ResUtil;
import com.alvitra.patient.utility.ThemeUtil;
import com.viewpagerindicator.TabPageIndicator;

import org.json.JSONObject;

public class MyTaskFragment extends com.alvitra.patient.app.BaseFragment {
	public static final String TODO_TYPE_APT = "APT";
	public static final String TODO_TYPE_ORD = "ORD";
	public static final String TODO_TYPE_PHN = "PHN";
	public static final String TODO_TYPE_OTHER = "OTH";

	ViewPager mViewPager;
	TabPageIndicator mTabPageIndicator;

	/**
	 * Tab titles in pager order; each index matches the fragment that MyTaskAdapter.getItem
	 * creates at the same position.
	 */
	private final String[] CONTENT = new String[] { "加号", "电话", "配药", "其他" };
	Task mTask;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.simple_tabs, null);
		mViewPager = (ViewPager) view.findViewById(R.id.pager);
		mTabPageIndicator = (TabPageIndicator) view.findViewById(R.id.tab_indicator);

		ThemeUtil.applyTheme(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initActionBar();
		// The session cache lets a reopened screen skip the network request; the tabs are only
		// built once a Task is available.
		mTask = (Task) MyApplication.getInstance().session
				.get("SESSION_TODO_UNFINISHED_LIST");
		if (null != mTask) {
			bindData();
		} else {
			getTodoList();
		}
	}

	private void initActionBar() {
		this.getActivity().setTitle(
				ResUtil.getStringRes(R.string.my_service_history));
		ImageView mLeftView = (ImageView) getActivity().findViewById(R.id.left);
		mLeftView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});
	}

	private void bindData() {
		// Each bind creates a new adapter on the child fragment manager and re-attaches the
		// indicator to the pager.
		if (null != getChildFragmentManager()) {
			FragmentPagerAdapter adapter = new MyTaskAdapter(
					getChildFragmentManager());
			mViewPager.setAdapter(adapter);
			mTabPageIndicator.setVisibility(View.VISIBLE);
			mTabPageIndicator.setViewPager(mViewPager);
		}
	}

	private void getTodoList() {
		KKHVolleyClient client = KKHVolleyClient.newConnection(
				String.format("patients/%d/todos/", Patient.getPK()));
		client.doGet(new KKHIOAgent() {
			@Override
			public void success(JSONObject json) {
				// The JSON response is parsed into a Task and stored in the session before
				// binding, so later visits find it in onActivityCreated.
				mTask = new Task(json);
				MyApplication.getInstance().session.put(
						"SESSION_TODO_UNFINISHED_LIST", mTask);
				bindData();
			}
		});
	}

	/**
	 * Maps pager positions 0 to 3 onto the appointment, call, prescription and custom-service list
	 * fragments; any position above 2 gets the custom-service list.
	 */
	class MyTaskAdapter extends FragmentPagerAdapter {
		FragmentManager fm;

		public MyTaskAdapter(FragmentManager fm) {
			super(fm);
			this.fm = fm;
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment;
			if (position == 0) {
				fragment = new AppointListFragment();
			} else if (1 == position) {
				fragment = new CallListFragment();
			} else if (2 == position) {
				fragment = new PrescribeListFragment();
			} else {
				fragment = new CustomServiceListFragment();
			}

			return fragment;
		}

		/**
		 * Returning null, together with the empty restoreState, means no pager state is saved or
		 * restored by this adapter.
		 */
		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// The modulo keeps the index inside CONTENT; since getCount equals CONTENT.length,
			// positions 0 to 3 map to themselves.
			return CONTENT[position % CONTENT.length].toUpperCase();
		}

		@Override
		public int getCount() {
			return CONTENT.length;
		}
	}

	public void onEvent(UpdateMyTaskEvent event) {
		getTodoList();
	}
}
