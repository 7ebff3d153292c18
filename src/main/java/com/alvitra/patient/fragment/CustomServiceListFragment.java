package com.alvitra.patient.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.alvitra.patient.MyApplication;
import com.alvitra.patient.R;
import com.alvitra.patient.activity.PayServiceCustomDetailActivity;
import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.domain.event.UpdateCustomServiceListEvent;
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

public class CustomServiceListFragment extends com.alvitra.patient.app.BaseFragment {

    PullToRefreshListView mTodoListView;
    View emptyView;
    ComplexListItemCollection<GenericListItem> mItems = new ComplexListItemCollection<GenericListItem>();
    GenericListAdapter mAdapter = new GenericListAdapter(mItems);
    XListViewHeader headerView;
    XListViewFooter footView;
    /**
     * Completed "OTH" tasks. initData replaces this list on every call, and it stays empty unless
     * a completed response was passed in.
     */
    List<Task> mCompletedList;
    /**
     * Unfinished "OTH" tasks. Both initData and the row-collapsing click handler read from it.
     */
    List<Task> mTaskList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_todo_list, null);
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
        // Load-more is never used. The only gesture is pull-down, which fetches the completed
        // items.
        mTodoListView.setPullLoadEnable(false);

        mTodoListView.setXListViewListener(new PullToRefreshListView.IXListViewListener() {
            @Override
            public void onRefresh() {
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
                // The list view's positions run one ahead of mItems because of the leading header
                // row, so position 1 maps to item 0.
                if (mItems.getItem(position - 1).getData() instanceof Task) {
                    Task task = (Task) mItems.getItem(position - 1).getData();
                    Intent intent = new Intent(getActivity(), PayServiceCustomDetailActivity.class);
                    intent.putExtra("CUSTOM_SERVICE_PK", task.getTodoPk());
                    startActivity(intent);
                } else {
                    // A tap on a row whose data is not a Task collapses the completed items. The
                    // list is rebuilt from the hint divider plus the unfinished tasks, and the
                    // divider is added here without checking any count.
                    mItems.clear();
                    mItems.addItem(new NoTaskFragment.DiviterItem("查看已完成事项(往下拉)"));
                    for (Task task : mTaskList) {
                        mItems.addItem(new NoTaskFragment.TodoItem(task));
                    }
                    mTodoListView.setAdapter(mAdapter);
                }
            }
        });

        // Cached data lets the list appear before the network answers. It is still refetched
        // below.
        if (MyApplication.getInstance().session.get("SESSION_TODO_UNFINISHED_LIST") != null) {
            Task task = (Task) MyApplication.getInstance().session.get("SESSION_TODO_UNFINISHED_LIST");
            boolean isPull = false;
            // Pull is enabled only while the appointment count exceeds the appointments already
            // loaded. For example, a count of 5 with 3 loaded gives 2, so pulling is allowed.
            if ((task.getAppointCount() - task.getAppointList().size()) > 0) {
                isPull = true;
            }
            mTodoListView.setPullRefreshEnable(isPull);
            initData(null, (Task) MyApplication.getInstance().session.get("SESSION_TODO_UNFINISHED_LIST"));
            refreshView(false, task.getmOtherCount());
        }
        getTodoList(false);
    }

    private void getTodoList(final boolean isCompleted) {

        KKHVolleyClient client = KKHVolleyClient.newConnection(String.format("patients/%d/todos/", Patient.getPK()));
        if (isCompleted)
        client.addParameter("completed", 1);
        client.doGet(new KKHIOAgent() {

            @Override
            public void success(JSONObject json) {
                // The header spinner is stopped half a second later rather than at once.
                myHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mTodoListView.stopRefresh();
                    }
                }, 500);
                Task task = new Task(json);

                if (isCompleted) {
                    MyApplication.getInstance().session.put("SESSION_TODO_FINISHED_LIST", task);
                    // A completed response is paired with the cached unfinished list, so both
                    // sections are rebuilt together.
                    initData(task, (Task) MyApplication.getInstance().session.get("SESSION_TODO_UNFINISHED_LIST"));
                } else {
                    MyApplication.getInstance().session.put("SESSION_TODO_UNFINISHED_LIST", task);
                    boolean isPull = false;
                    initData(null, (Task) MyApplication.getInstance().session.get("SESSION_TODO_UNFINISHED_LIST"));
                    // Pull stays enabled while the server's other-count exceeds the filtered
                    // unfinished tasks. For example, 7 against 4 gives 3, so true.
                    if ((task.getmOtherCount()) - mTaskList.size() > 0) {
                        isPull = true;
                    }
                    mTodoListView.setPullRefreshEnable(isPull);
                }
                // totalCount is the response's other-count. It decides whether the "see completed"
                // divider appears.
                refreshView(isCompleted, task.getmOtherCount());

            }
        });
    }

    /**
     * Keeps only tasks of type "OTH". finishedTask may be null, which leaves the completed list
     * empty. unFinishedTask is read without a check.
     */
    private void initData(Task finishedTask, Task unFinishedTask) {
        mCompletedList = new ArrayList<Task>();
        mTaskList = new ArrayList<Task>();
        if (finishedTask != null) {
            for (Task task : finishedTask.getList()) {
                if ("OTH".equals(task.getTodoType())) {
                    mCompletedList.add(task);
                }
            }
        }
        for (Task task : unFinishedTask.getList()) {
            if ("OTH".equals(task.getTodoType())) {
                mTaskList.add(task);
            }
        }
    }

    /**
     * Row order is: completed items, then a collapse divider if any exist, then the unfinished
     * tasks. Example: 2 completed and 3 unfinished gives 6 rows.
     */
    private void refreshView(boolean isCompleted, int totalCount) {
        mItems.clear();
        if (isCompleted) {
            for (Task task : mCompletedList) {
                mItems.addItem(new NoTaskFragment.CompletedItem(task));
            }
            if (mCompletedList.size() != 0)
                mItems.addItem(new NoTaskFragment.DiviterItem("收起已完成事项"));
        } else if (totalCount - mTaskList.size() > 0) {
            mItems.addItem(new NoTaskFragment.DiviterItem("查看已完成事项(往下拉)"));
        }
        for (Task task : mTaskList) {
            mItems.addItem(new NoTaskFragment.TodoItem(task));
        }
        // This only hides the empty view; nothing here shows it again.
        if (mItems.count() > 0) {
            emptyView.setVisibility(View.GONE);
        }
        // Setting the adapter again makes the list redraw the rebuilt rows.
        mTodoListView.setAdapter(mAdapter);
    }

    // 收到更新事件后重新加载未完成的待办列表
    public void onEvent(UpdateCustomServiceListEvent event) {
        getTodoList(false);
    }

}
