package com.alvitra.patient.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.alvitra.patient.MyApplication;
import com.alvitra.patient.R;
import com.alvitra.patient.activity.OrderDetailActivity;
import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.domain.event.UpdatePrescribeListEvent;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.http.KKHVolleyClient;
import com.alvitra.patient.model.Task;
import com.alvitra.patient.ui.PullToRefreshListView;
import com.alvitra.patient.ui.XListViewFooter;
import com.alvitra.patient.ui.XListViewHeader;
import com.alvitra.patient.utility.ThemeUtil;
import com.alvitra.patient.widget.ComplexListItemCollection;
import com.alvitra.patient.widget.GenericListAdapter;
import com.alvitra.patient.widget.GenericListItem;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PrescribeListFragment extends com.alvitra.patient.app.BaseFragment {
	/** 我的待办任务列表 **/
	PullToRefreshListView mTodoListView;
	/**
	 * Passed to mAdapter at construction; refreshView clears and refills this same instance before
	 * reattaching the adapter.
	 */
	ComplexListItemCollection<GenericListItem> mItems = new ComplexListItemCollection<GenericListItem>();
	GenericListAdapter mAdapter = new GenericListAdapter(this.mItems);
	XListViewFooter footView;
	XListViewHeader headerView;
	View emptyView;
	/**
	 * Filtered tasks built by initData; stays null until initData first runs.
	 */
	List<Task> mTaskList;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_todo_list, null);

		mTodoListView = (PullToRefreshListView) view.findViewById(R.id.todo_list);

		headerView = new XListViewHeader(getActivity());
		footView = new XListViewFooter(getActivity());
		mTodoListView.setHeaderView(headerView);
		mTodoListView.setFooterView(footView);

		emptyView = view.findViewById(android.R.id.empty);

		ThemeUtil.applyTheme(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Both pull gestures are off, so in this class reloads come from onActivityCreated and
		// UpdatePrescribeListEvent.
		mTodoListView.setPullRefreshEnable(false);
		mTodoListView.setPullLoadEnable(false);

		mTodoListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				MobclickAgent.onEvent(PrescribeListFragment.this.getActivity(), "My_Todo_List_Select");
				// position - 1 offsets the header view added in onCreateView; an item whose data
				// is not a Task rebuilds the list from mTaskList instead of navigating.
				if (mItems.getItem(position - 1).getData() instanceof Task) {
					Task task = (Task) mItems.getItem(position - 1).getData();
					Intent intent = new Intent(getActivity(), OrderDetailActivity.class);
					intent.putExtra("order_pk", task.getTodoPk());
					startActivity(intent);
				} else {
					mItems.clear();
					for (Task t : mTaskList) {
						mItems.addItem(new NoTaskFragment.TodoItem(t));
					}
					mTodoListView.setAdapter(mAdapter);
				}
			}
		});

		// The cached session value lets the list render before the request in getTodoList returns.
		if (MyApplication.getInstance().session.get("SESSION_TODO_UNFINISHED_LIST") != null) {
			Task task = (Task) MyApplication.getInstance().session.get("SESSION_TODO_UNFINISHED_LIST");
			initData(task);
			refreshView();
		}

		getTodoList();
	}

	private void getTodoList() {
		KKHVolleyClient client = KKHVolleyClient.newConnection(String.format("patients/%d/todos/", Patient.getPK()));
		client.doGet(new KKHIOAgent() {
			@Override
			public void success(JSONObject json) {
				Task task = new Task(json);
				// Caching the response lets the next creation of this fragment render it before
				// its own request finishes.
				MyApplication.getInstance().session.put("SESSION_TODO_UNFINISHED_LIST", task);
				initData(task);
				refreshView();
			}
		});
	}

	/**
	 * Builds a fresh list on each call, so earlier results never accumulate; a null task yields an
	 * empty list, which refreshView renders as no items.
	 */
	private void initData(Task unFinishedTask) {
		mTaskList = new ArrayList<Task>();

		if (unFinishedTask != null) {
			for (Task task : unFinishedTask.getList()) {
				if ("ORD".equals(task.getTodoType())) {
					mTaskList.add(task);
				}
			}
		}
	}

	private void refreshView() {
		mItems.clear();
		for (Task task : mTaskList) {
			mItems.addItem(new NoTaskFragment.TodoItem(task));
		}
		// The empty view is hidden when items exist; this method does not show it again when a
		// later result is empty.
		if (mItems.count() > 0) {
			emptyView.setVisibility(View.GONE);
		}
		mTodoListView.setAdapter(mAdapter);
	}

	/**
	 * Handler for UpdatePrescribeListEvent; it re-fetches from the server, which also refreshes
	 * the session cache.
	 */
	public void onEvent(UpdatePrescribeListEvent event) {
		getTodoList();
	}
}
