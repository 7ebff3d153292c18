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
import com.alvitra.patient.activity.AppointDetailActivity;
import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.domain.event.UpdateAppointListEvent;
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

import org.json.JSONObject;

public class AppointListFragment extends com.alvitra.patient.app.BaseFragment {
    XListViewFooter footView;
    XListViewHeader headerView;
    /**
     * Used only to delay stopping the refresh animation after a response.
     */
    Handler myHandler = new Handler();
    PullToRefreshListView mTodoListView;
    ComplexListItemCollection<GenericListItem> mItems = new ComplexListItemCollection<GenericListItem>();
    /**
     * The adapter wraps mItems, so refreshView clears and refills the collection and then
     * reattaches the same adapter.
     */
    GenericListAdapter mAdapter = new GenericListAdapter(mItems);
    View emptyView;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.frag_todo_list, null);

        mTodoListView = (PullToRefreshListView) view.findViewById(R.id.todo_list);

        headerView = new XListViewHeader(getActivity());
        footView = new XListViewFooter(getActivity());
        mTodoListView.setFooterView(footView);
        mTodoListView.setHeaderView(headerView);

        emptyView = view.findViewById(android.R.id.empty);

        ThemeUtil.applyTheme(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Paging is off; onLoadMore below is left empty.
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
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MobclickAgent.onEvent(getActivity(), "My_Todo_List_Select");

                // The item index is position minus one, offset for the pull header at position 0.
                if (mItems.getItem(position - 1).getData() instanceof Task) {
                    Task task = (Task) mItems.getItem(position - 1).getData();
                    Intent intent = new Intent(getActivity(), AppointDetailActivity.class);
                    intent.putExtra("pk", task.getTodoPk());
                    startActivity(intent);
                } else {
                    // Non-Task rows collapse the list: a divider plus the cached unfinished items,
                    // without the completed section.
                    mItems.clear();
                    mItems.addItem(new NoTaskFragment.DiviterItem("查看已完成事项(往下拉)"));
                    Task task = (Task) MyApplication.getInstance().session.get("SESSION_TODO_UNFINISHED_LIST");
                    for (Task t : task.getAppointList()) {
                        mItems.addItem(new NoTaskFragment.TodoItem(t));
                    }
                    mTodoListView.setAdapter(mAdapter);
                }
            }
        });

        // The cached unfinished list is drawn immediately, before the network request below
        // returns.
        if (MyApplication.getInstance().session.get("SESSION_TODO_UNFINISHED_LIST") != null) {
            Task task = (Task) MyApplication.getInstance().session.get("SESSION_TODO_UNFINISHED_LIST");
            // Pull-down is enabled only when the total count exceeds the unfinished list size. A
            // count of 5 with 3 unfinished gives 2 and enables it; 3 with 3 disables it.
            mTodoListView.setPullRefreshEnable(task.getAppointCount() - task.getAppointList().size() > 0);
            refreshView(false, null, task);
        }

        // The unfinished list is fetched on every creation, whether or not a cached copy was
        // shown.
        getTodoList(false);
    }

    private void getTodoList(final boolean isTodoComplete) {
        KKHVolleyClient client = KKHVolleyClient.newConnection(String.format("patients/%d/todos/", Patient.getPK()));
        if (isTodoComplete) {
            client.addParameter("completed", 1);
        }
        client.doGet(new KKHIOAgent() {
            @Override
            public void success(JSONObject json) {
                // The 500 ms delay keeps the refresh header visible briefly; it runs for both
                // kinds of fetch.
                myHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mTodoListView.stopRefresh();
                    }
                }, 500);
                Task task = new Task(json);
                // A completed fetch only updates the finished cache and leaves the pull-down
                // setting as it was.
                if (isTodoComplete) {
                    MyApplication.getInstance().session.put("SESSION_TODO_FINISHED_LIST", task);
                } else {
                    mTodoListView.setPullRefreshEnable(task.getAppointCount() - task.getAppointList().size() > 0);
                    MyApplication.getInstance().session.put("SESSION_TODO_UNFINISHED_LIST", task);
                }

                // Both cached lists are passed, so a completed fetch still redraws the unfinished
                // items from the session.
                refreshView(isTodoComplete,
                        (Task) MyApplication.getInstance().session.get("SESSION_TODO_FINISHED_LIST"),
                        (Task) MyApplication.getInstance().session.get("SESSION_TODO_UNFINISHED_LIST"));
            }

        });
    }

    /**
     * In completed mode the order is completed items, the "收起已完成事项" divider, then unfinished
     * items. Otherwise it is an optional "查看已完成事项(往下拉)" divider, then unfinished items.
     */
    private void refreshView(boolean isTodoComplete, Task task, Task unCompleteTask) {
        mItems.clear();
        if (isTodoComplete) {
            if (task != null) {
                for (Task t : task.getAppointList()) {
                    mItems.addItem(new NoTaskFragment.CompletedItem(t));
                }
                mItems.addItem(new NoTaskFragment.DiviterItem("收起已完成事项"));
            }

        } else {
            // The divider appears under the same count-versus-size rule that enables pull-down.
            if (unCompleteTask.getAppointCount() - unCompleteTask.getAppointList().size() > 0) {
                mItems.addItem(new NoTaskFragment.DiviterItem("查看已完成事项(往下拉)"));
            }
        }

        if (unCompleteTask != null) {
            for (Task t : unCompleteTask.getAppointList()) {
                mItems.addItem(new NoTaskFragment.TodoItem(t));
            }

        }
        // The empty view is hidden once any row exists; this method never shows it again.
        if (mItems.count() > 0) {
            emptyView.setVisibility(View.GONE);
        }
        mTodoListView.setAdapter(mAdapter);
    }

    /**
     * An UpdateAppointListEvent refetches only the unfinished list.
     */
    public void onEvent(UpdateAppointListEvent event) {
        getTodoList(false);
    }

}
