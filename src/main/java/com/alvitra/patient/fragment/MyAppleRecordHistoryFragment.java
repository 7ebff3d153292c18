/*
 * Shows the patient's apple gift account history in a list that loads further entries only by
 * pulling up. Paging uses a cursor: each request sends before_pk, starting at 0, and the
 * response's next_pk becomes the next cursor, with 0 ending load-more. The first response with
 * entries builds the adapter; once a load-more has been triggered, later responses only notify it.
 * Each entry is parsed into a GiftModel and drawn by GiftItem with a signed, coloured amount.
 */
package com.alvitra.patient.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvitra.patient.R;
import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.http.KKHVolleyClient;
import com.alvitra.patient.ui.PullToRefreshListView;
import com.alvitra.patient.ui.XListViewFooter;
import com.alvitra.patient.ui.XListViewHeader;
import com.alvitra.patient.utility.DateTimeUtil;
import com.alvitra.patient.widget.ComplexListItemCollection;
import com.alvitra.patient.widget.GenericListAdapter;
import com.alvitra.patient.widget.GenericListItem;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyAppleRecordHistoryFragment extends BaseFragment {

    PullToRefreshListView mList;
    RelativeLayout mEmpty;
    /**
     * Cursor sent as before_pk: 0 on the first request, then the last next_pk received.
     */
    int mBeforePk = 0;
    /**
     * Set on the first load-more and never cleared; it tells setupResponse whether to create the
     * adapter or just notify it.
     */
    boolean isLoadingMore = false;
    XListViewFooter mFooterView;
    XListViewHeader mHeaderView;
    GenericListAdapter mAdapter;
    ComplexListItemCollection<GenericListItem> mItems = new ComplexListItemCollection<GenericListItem>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_apple_record_history, null);
        initViews(view);
        // The first request is sent here, before onActivityCreated sets up the paging listener;
        // its response only needs mList and mEmpty, which initViews has just looked up.
        sendRequest();
        return view;
    }

    private void initViews(View v) {
        mList = (PullToRefreshListView) v.findViewById(R.id.list);
        mEmpty = (RelativeLayout) v.findViewById(R.id.empty);
        mHeaderView = new XListViewHeader(getActivity());
        mFooterView = new XListViewFooter(getActivity());
        mList.setHeaderView(mHeaderView);
        mList.setFooterView(mFooterView);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mList.setPullRefreshEnable(false);// turn off pull down refresh
        mList.setPullLoadEnable(true);// turn on load more
        mList.setXListViewListener(new PullToRefreshListView.IXListViewListener() {
            @Override
            public void onRefresh() {
            }

            @Override
            public void onLoadMore() {
                isLoadingMore = true;
                sendRequest();
            }
        });
    }

    /**
     * Fetches one page of 20 entries before mBeforePk; only the success callback is overridden
     * here.
     */
    private void sendRequest() {
        KKHVolleyClient.newConnection(String.format("patients/%d/gifts/account/", Long.valueOf(Patient.getPK())))
             .addParameter("gift_pk", 1)
             .addParameter("before_pk", mBeforePk)
             .addParameter("page_size", 20)
             .doGet(new KKHIOAgent(getActivity(), KKHIOAgent.TITLE_LOADING) {
                 @Override
                 public void success(JSONObject json) {
                     setupResponse(json);
                 }
             });
    }

    private void setupResponse(JSONObject json) {
        JSONObject meta = json.optJSONObject("meta");
        JSONArray historyItems = json.optJSONArray("objects");
        int len = historyItems.length();
        // With no entries nothing changes: the empty view and the list keep their current
        // visibility, and the cursor stays the same.
        if (len != 0) {
            mEmpty.setVisibility(View.GONE);
            mList.setVisibility(View.VISIBLE);
            int nextPk = meta.optInt("next_pk");
            // A next_pk of 0, which is also what optInt returns when the key is absent, marks the
            // last page, so pulling up is turned off.
            if (nextPk == 0) {
                mList.setPullLoadEnable(false);
            }
            // Example: a response with next_pk 41 makes the next load-more send before_pk=41.
            mBeforePk = nextPk;
            for (int i = 0; i < historyItems.length(); i++) {
                JSONObject obj = historyItems.optJSONObject(i);
                mItems.addItem(new GiftItem(new GiftModel(obj)));
            }
            // The first page creates and sets the adapter; after a load-more, new entries are
            // appended to the same mItems, so notifying the existing adapter is enough.
            if (!isLoadingMore) {
                mAdapter = new GenericListAdapter(mItems);
                mList.setAdapter(mAdapter);
            } else {
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Inner, non-static class, so prepareView can call the fragment's getResources for the amount
     * colours.
     */
    private class GiftItem extends GenericListItem<GiftModel> {

        static final int LAYOUT = R.layout.gifts_history_item;

        public GiftItem(GiftModel giftModels) {
            super(giftModels, LAYOUT, true);
        }

        @Override
        public boolean isInteractive() {
            return false;
        }

        @Override
        public void prepareView(View view) {
            super.prepareView(view);
            GiftModel model = getData();
            TextView title = (TextView) view.findViewById(R.id.item_title);
            title.setText(model.title);

            TextView remark = (TextView) view.findViewById(R.id.item_remark);
            remark.setText(model.remark);

            TextView amount = (TextView) view.findViewById(R.id.item_amount);
            TextView date = (TextView) view.findViewById(R.id.item_date);
            date.setText(DateTimeUtil.tsToString(DateTimeUtil.getDateOnlyHyphen(), model.ts));

            // Expenditures get a minus prefix in red and income a plus prefix in apple green; the
            // amount value itself is printed as parsed.
            if (model.isExpenditure) {
                amount.setText(String.format("- %d个", model.amount));
                amount.setTextColor(getResources().getColor(R.color.red));
            } else {
                amount.setText(String.format("+ %d个", model.amount));
                amount.setTextColor(getResources().getColor(R.color.apple_green));
            }
        }
    }

    /**
     * One history entry parsed with opt getters, so missing keys become 0, an empty string or
     * false instead of throwing.
     */
    class GiftModel {

        int giftPk;
        String title;
        String remark;
        long ts;
        int amount;
        boolean isExpenditure;

        public GiftModel(JSONObject obj) {
            giftPk = obj.optInt("pk");
            title = obj.optString("title");
            remark = obj.optString("remark");
            ts = obj.optLong("ts");
            amount = obj.optInt("amount");
            isExpenditure = obj.optBoolean("is_expenditure");
        }

    }
}
