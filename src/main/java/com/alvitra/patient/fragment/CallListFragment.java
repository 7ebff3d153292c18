package com.alvitra.patient.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.alvitra.patient.MyApplication;
import com.alvitra.patient.R;
import com.alvitra.patient.activity.CallDetailActivity;
import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.domain.event.UpdateCallListEvent;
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

public class CallListFragment extends com.alvitra.patient.app.BaseFragment{
	PullToRefreshListView mTodoListView;
	XListViewHeader headerView;
	XListViewFooter footView;
	Handler handler = new Handler();
	List<Task> mTaskList;
	List<Task> mCompletedList;
	/**
	 * Single item collection backing mAdapter. refreshView and the click handler clear and refill
	 * it, then set the adapter again to redraw the list.
	 */
	ComplexListItemCollection<GenericListItem> mItems = new ComplexListItemCollection<GenericListItem>();
    GenericListAdapter mAdapter = new GenericListAdapter(mItems);
    View emptyView;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_todo_list, null);
		mTodoListView = (PullToRefreshListView) view
				.findViewById(R.id.todo_list);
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
		// Load-more is off and its callback is empty; pulling down fetches the completed list
		// rather than reloading the pending one.
		mTodoListView.setPullLoadEnable(false);
		mTodoListView.setXListViewListener(new PullToRefreshListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				MobclickAgent.onEvent(getActivity(), "My_Todo_Pull_Refresh");
				getTodoList(true);
			}

			@Override
			public void onLoadMore() {
			}
		});
		mTodoListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				MobclickAgent.onEvent(getActivity(), "My_Todo_List_Select");
				// position minus one indexes mItems, so tapping list position 1 reads item 0.
				if(mItems.getItem(position - 1).getData() instanceof Task){
					Task task = (Task)mItems.getItem(position - 1).getData();
					Intent intent = new Intent(getActivity(), CallDetailActivity.class);
					intent.putExtra("call_pk", task.getTodoPk());
					startActivity(intent);
				}else{
					mItems.clear();
					mItems.addItem(new NoTaskFragment.DiviterItem("查看已完成事项(往下拉)"));
					for (Task t : mTaskList) {
						mItems.addItem(new NoTaskFragment.TodoItem(t));
					}
					mTodoListView.setAdapter(mAdapter);
				}
			}
		});
		// When an earlier getTodoList(false) response is cached, it is drawn at once and then
		// replaced by the fetch below.
		if(MyApplication.getInstance().session.get("SESSION_TODO_UNFINISHED_LIST") != null){
			Task unFinishedTask = (Task)MyApplication.getInstance().session.get("SESSION_TODO_UNFINISHED_LIST");
			mTodoListView.setPullRefreshEnable(unFinishedTask.getCallCount() - unFinishedTask.getList().size() > 0);
			initData(null, (Task)MyApplication.getInstance().session.get("SESSION_TODO_UNFINISHED_LIST"));
			refreshView(false, unFinishedTask.getCallCount());
		}
		getTodoList(false);
	}

	private void getTodoList(final boolean isCompleted) {
		KKHVolleyClient client = KKHVolleyClient.newConnection(
				String.format("patients/%d/todos/",
						Patient.getPK()));
		if(isCompleted){
			// The completed=1 parameter is sent only for the pull-down fetch.
			client.addParameter("completed", 1);
		}
		client.doGet(new KKHIOAgent() {
					@Override
					public void success(JSONObject object) {
						// The refresh indicator is stopped half a second after the response rather
						// than at once.
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								mTodoListView.stopRefresh();
							}
						}, 500);
						Task task = new Task(object);
						if(isCompleted){
							MyApplication.getInstance().session.put("SESSION_TODO_FINISHED_LIST", task);
							// This branch reads the unfinished list from the session, so it
							// requires an earlier unfinished response to be cached there.
							initData(task, (Task)MyApplication.getInstance().session.get("SESSION_TODO_UNFINISHED_LIST"));
						}else{
							MyApplication.getInstance().session.put("SESSION_TODO_UNFINISHED_LIST", task);
							initData(null, (Task)MyApplication.getInstance().session.get("SESSION_TODO_UNFINISHED_LIST"));
							// Unlike the cached path, this compares callCount against the
							// PHN-filtered pending count.
							mTodoListView.setPullRefreshEnable(task.getCallCount() - mTaskList.size() > 0);
						}
						refreshView(isCompleted, task.getCallCount());
					}
				});
	}
	
	/**
	 * Rebuilds both lists from scratch and keeps only PHN tasks. finishedTask may be null;
	 * unFinishedTask must not be.
	 */
	private void initData(Task finishedTask, Task unFinishedTask){
		mCompletedList = new ArrayList<Task>();
		mTaskList = new ArrayList<Task>();
		if(finishedTask != null){
			for (Task task : finishedTask.getList()) {
				if("PHN".equals(task.getTodoType())){
					mCompletedList.add(task);
				}
			}
		}
		for (Task task : unFinishedTask.getList()) {
			if("PHN".equals(task.getTodoType())){
				mTaskList.add(task);
			}
		}
	}
	
	/**
	 * In the completed view, the finished items come first, then a collapse divider if there are
	 * any, then the pending items. In the pending view, an expand divider appears only when
	 * callCount exceeds the pending PHN count, so 4 calls with 4 pending items give no divider.
	 */
	private void refreshView(boolean isCompleted, int callCount){
		mItems.clear();
		if(isCompleted){
			for (Task task : mCompletedList) {
				mItems.addItem(new NoTaskFragment.CompletedItem(task));
			}
			if(mCompletedList.size() != 0){
				mItems.addItem(new NoTaskFragment.DiviterItem("收起已完成事项"));
			}
		}else{
			if(callCount - mTaskList.size() > 0){
				mItems.addItem(new NoTaskFragment.DiviterItem("查看已完成事项(往下拉)"));
			}
		}
		for (Task task : mTaskList) {
			mItems.addItem(new NoTaskFragment.TodoItem(task));
		}
		// An empty result leaves the empty view's visibility unchanged.
		if (mItems.count() > 0) {
			emptyView.setVisibility(View.GONE);
		}
		mTodoListView.setAdapter(mAdapter);
	}
	
	/**
	 * Posted by BankPayFragment after a confirmed payment and by CallDetailFragment on destroy;
	 * this reloads only the unfinished list.
	 */
	public void onEvent(UpdateCallListEvent event){
		getTodoList(false);
	}
}
