/*
 * Shows the patient's score history, loaded from the server page by page and appended to one list.
 * Each request sends the before_pk cursor saved from the previous response and a fixed page size;
 * a cursor of 0 marks the first page, which clears the list and attaches the adapter. Later pages
 * are appended when the footer's load-more fires, and that is enabled only while the server
 * reports a next page. An empty view covers a first page with no rows, and a text link opens a
 * dialog that explains how points are earned.
 */
package com.alvitra.patient.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.alvitra.patient.R;
import com.alvitra.patient.dialog.KKHAlertDialogFragment;
import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.http.KKHVolleyClient;
import com.alvitra.patient.manager.ActionBarFactory;
import com.alvitra.patient.model.ScoreDetails;
import com.alvitra.patient.ui.PullToRefreshListView;
import com.alvitra.patient.ui.XListViewFooter;
import com.alvitra.patient.ui.XListViewHeader;
import com.alvitra.patient.utility.CommonUtils;
import com.alvitra.patient.utility.DateTimeUtil;
import com.alvitra.patient.utility.MyHandlerManager;
import com.alvitra.patient.utility.ResUtil;
import com.alvitra.patient.widget.ComplexListItemCollection;
import com.alvitra.patient.widget.GenericListAdapter;
import com.alvitra.patient.widget.GenericListItem;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScoreDetailsActivity extends BaseActivity implements View.OnClickListener {

    private static final int PAGE_SIZE = 20;

    PullToRefreshListView mListView;
    XListViewFooter mFooterView;
    XListViewHeader mHeaderView;
    View mEmtpyView;
    TextView mHowToEarnPointsShow;

    /**
     * Paging cursor: 0 before the first response, then the before_pk value from each response's
     * meta.
     */
    int mBeforePk = 0;
    boolean isLoadingMore = false;

    ComplexListItemCollection<GenericListItem> mItems = new ComplexListItemCollection<>();
    GenericListAdapter mAdapter = new GenericListAdapter(mItems);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_score_details);
        initActionbar();
        initViews();
        initData();
    }

    private void initActionbar() {
        ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
        ((TextView) findViewById(R.id.title)).setText("积分详情");
        findViewById(R.id.left).setOnClickListener(this);
    }

    private void initViews() {
        mHowToEarnPointsShow = (TextView) findViewById(R.id.how_to_earn_points);
        mHowToEarnPointsShow.setOnClickListener(this);
        mListView = (PullToRefreshListView) findViewById(R.id.list);
        mEmtpyView = findViewById(android.R.id.empty);
        mHeaderView = new XListViewHeader(this);
        mFooterView = new XListViewFooter(this);
        mListView.setHeaderView(mHeaderView);
        mListView.setFooterView(mFooterView);
        // Pull-to-refresh stays off for good; load-more starts off and is turned on only by a
        // response whose meta says has_next_page.
        mListView.setPullRefreshEnable(false);
        mListView.setPullLoadEnable(false);
        mListView.setXListViewListener(new PullToRefreshListView.IXListViewListener() {

            @Override
            public void onRefresh() {
            }

            @Override
            public void onLoadMore() {
                isLoadingMore = true;
                getScoreDetail();
            }
        });
    }

    private void initData() {
        getScoreDetail();
    }

    private void getScoreDetail() {
        // Example: the first call sends before_pk=0 and page_size=20; if meta returns before_pk
        // 57, the next load-more sends before_pk=57 and gets the next page.
        KKHVolleyClient.newConnection(String.format("patients/%d/score/details/", Patient.getPK()))
                .addParameter("before_pk", mBeforePk)
                .addParameter("page_size", PAGE_SIZE)
                .doGet(new KKHIOAgent() {
                    @Override
                    public void success(JSONObject json) {
                        JSONObject meta = json.optJSONObject("meta");
                        boolean hasNextPage = meta.optBoolean("has_next_page");
                        if (hasNextPage) {
                            mListView.setPullLoadEnable(true);
                        } else {
                            mListView.setPullLoadEnable(false);
                        }
                        JSONArray array = json.optJSONArray("objects");
                        // The cursor is still 0 here, so this branch runs only for the first page.
                        // Clearing first means that reloading from 0 replaces the rows instead of
                        // adding to them.
                        if (mBeforePk == 0) {
                            mItems.clear();
                        }
                        // The empty view appears only when the first page has no rows; a later
                        // empty page leaves the rows already shown and hides it.
                        if (mBeforePk == 0 && (array == null || array.length() == 0)) {
                            mEmtpyView.setVisibility(View.VISIBLE);
                        } else {
                            mEmtpyView.setVisibility(View.GONE);
                        }
                        for (int i = 0; array != null && i < array.length(); i++) {
                            mItems.addItem(new Item(new ScoreDetails(array.optJSONObject(i))));
                        }

                        // The adapter is attached on the first page only; later pages notify it,
                        // which keeps the rows already shown.
                        if (mBeforePk == 0) {
                            mListView.setAdapter(mAdapter);
                        } else {
                            mAdapter.notifyDataSetChanged();
                        }
                        // The cursor is updated last, after the first-page checks above have read
                        // the old value.
                        mBeforePk = meta.optInt("before_pk");
                    }

                    @Override
                    public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                        super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                        // A failed first page hides the empty view as well, so the screen does not
                        // show an empty message for a request that failed.
                        if (mBeforePk == 0) {
                            mEmtpyView.setVisibility(View.GONE);
                        }
                    }
                });
    }

    @Override
    public void onClick(View v) {
        // Taps that come too soon after the previous one are ignored, so one quick double tap
        // cannot open two dialogs or finish twice.
        if (!CommonUtils.isFastDoubleClick()) {
            switch (v.getId()) {
                case R.id.left:
                    finish();
                    break;
                case R.id.how_to_earn_points:
                    KKHAlertDialogFragment dialogFragment = new KKHAlertDialogFragment();
                    dialogFragment.setMessage(ResUtil.getStringRes(R.string.how_to_earn_points_content));
                    dialogFragment.setPositiveButtonText(ResUtil.getStringRes(R.string.i_know));
                    MyHandlerManager.showDialog(myHandler, dialogFragment);
                    break;
            }
        }
    }


    /**
     * Read-only row for one score entry: red with a minus sign for spending, green with a plus
     * sign otherwise.
     */
    public class Item extends GenericListItem<ScoreDetails> {
        static final int LAYOUT = R.layout.item_scores_details;

        public Item(ScoreDetails scoreDetails) {
            super(scoreDetails, LAYOUT, false);
        }

        @Override
        public boolean isInteractive() {
            return false;
        }

        @Override
        public void prepareView(View view) {
            super.prepareView(view);
            ScoreDetails scoreDetails = getData();
            ViewHolder holder;
            // A recycled row carries its ViewHolder in the tag, so the three lookups run only when
            // a row view is first bound.
            if (view.getTag() != null && view.getTag() instanceof ViewHolder) {
                holder = (ViewHolder) view.getTag();
            } else {
                holder = new ViewHolder(view);
            }
            holder.titleShow.setText(scoreDetails.getTitle());
            holder.dateShow.setText(DateTimeUtil.convertTsToDetailedDate(scoreDetails.getTs()));
            // The sign is chosen by isExpenditure and not by the value: an expenditure of 10 is
            // shown as "- 10" with the unit suffix, in red.
            if (scoreDetails.isExpenditure()) {
                holder.scoreShow.setTextColor(ResUtil.getResources().getColor(R.color.text_red));
                holder.scoreShow.setText(String.format("- %d分", scoreDetails.getScore()));
            } else {
                holder.scoreShow.setTextColor(ResUtil.getResources().getColor(R.color.apple_green));
                holder.scoreShow.setText(String.format("+ %d分", scoreDetails.getScore()));
            }
        }

        class ViewHolder {
            TextView titleShow;
            TextView dateShow;
            TextView scoreShow;

            /**
             * Storing the holder in the view's tag is what lets prepareView find and reuse it the
             * next time this row view is bound.
             */
            ViewHolder(View view) {
                titleShow = (TextView) view.findViewById(R.id.title_show);
                dateShow = (TextView) view.findViewById(R.id.date_show);
                scoreShow = (TextView) view.findViewById(R.id.score_show);
                view.setTag(this);
            }
        }
    }
}
