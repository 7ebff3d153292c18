/*
 * Shows the patient's shop commodities in a grid, fetched ten per page from "qpgshop/commodities/"
 * and rendered through CommodityItem rows held in mItems. onResume and UpdateCommodityEvent reset
 * mPageNum to 1 and refetch. The grid's scroll listener asks for the next page once the visible
 * rows come near the end and the last accepted reply reported a next page. The success callback
 * accepts a reply only for the page it expects. On page 1 it replaces the items and reattaches the
 * adapter. On later pages it appends and notifies, then moves mPageNum forward.
 */
package com.alvitra.patient.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvitra.patient.R;
import com.alvitra.patient.app.BaseFragment;
import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.domain.event.UpdateCommodityEvent;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.http.KKHVolleyClient;
import com.alvitra.patient.model.Commodity;
import com.alvitra.patient.ui.PullToRefreshListView;
import com.alvitra.patient.utility.ImageManager;
import com.alvitra.patient.widget.ComplexListItemCollection;
import com.alvitra.patient.widget.GenericListAdapter;
import com.alvitra.patient.widget.GenericListItem;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommodityFragment extends BaseFragment implements View.OnClickListener {
    GridView mGridView;
    PullToRefreshListView mListView;

    /**
     * Page that the next request asks for; it advances only after an accepted reply reports
     * has_next_page, so it stays on the last page once the end is reached.
     */
    int mPageNum = 1;
    /**
     * Taken from the meta of the last accepted reply; gates both scroll-triggered loads and the
     * acceptance of replies past page 1.
     */
    boolean mHasNextPage;
    ComplexListItemCollection<CommodityItem> mItems = new ComplexListItemCollection<>();
    /**
     * The adapter reads mItems directly, so changes to mItems show after setAdapter or
     * notifyDataSetChanged.
     */
    GenericListAdapter mAdapter = new GenericListAdapter(mItems);

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.fragment_4_commodity, null);
        initViews(view);
        // Looks up R.id.right in the host activity rather than in this fragment's view, so the
        // activity layout must already contain that view.
        initActionBar();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Starting again at page 1 makes the reply clear mItems, so every resume rebuilds the grid
        // from the first page.
        mPageNum = 1;
        getQPGShopCommodities();
    }

    private void initActionBar() {
        getActivity().findViewById(R.id.right).setOnClickListener(this);
    }

    private void initViews(View view) {
        mGridView = (GridView) view.findViewById(R.id.grid_view);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Commodity commodity = mItems.getItem(position).getData();
            }
        });

        mGridView.setOnScrollListener(new PullToRefreshListView.OnXScrollListener() {
            @Override
            public void onXScrolling(View view) {

            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // For example, with 10 items loaded, first visible 4 and 6 visible, 4 + 6 + 1 = 11
                // >= 10 triggers a load; onScroll can fire several times before the reply arrives,
                // so the same page may be requested more than once.
                if (firstVisibleItem + visibleItemCount + 1 >= mItems.count() && mHasNextPage) {
                    getQPGShopCommodities();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.right:
                break;
        }
    }

    private void getQPGShopCommodities() {
        KKHVolleyClient.newConnection("qpgshop/commodities/")
                .addParameter("user_type", "PAT")
                .addParameter("user_pk", Patient.getPK())
                .addParameter("page_num", mPageNum)
                .addParameter("page_size", 10)
                .addParameter("only_favorite", 0)
                .doGet(new KKHIOAgent() {
                    @Override
                    public void success(JSONObject json) {
                        JSONObject meta = json.optJSONObject("meta");
                        int pageNum = meta.optInt("page_num");
                        // Past page 1, a reply counts only while the last one reported a next
                        // page: mPageNum stays on the last page, so a repeated request for it
                        // would append its rows again.
                        if (pageNum == mPageNum && (pageNum == 1 || mHasNextPage)) {
                            mHasNextPage = meta.optBoolean("has_next_page");
                            JSONArray rows = json.optJSONArray("objects");
                            // A page-1 reply replaces rather than extends the list.
                            if (mPageNum == 1) {
                                mItems.clear();
                            }

                            if (rows != null && rows.length() > 0) {
                                for (int i = 0; i < rows.length(); i++) {
                                    mItems.addItem(new CommodityItem(new Commodity(rows.optJSONObject(i))));
                                }
                            }

                            // Page 1 rebinds the adapter to the grid; later pages only signal that
                            // rows were appended.
                            if (mPageNum == 1) {
                                mGridView.setAdapter(mAdapter);
                            } else {
                                mAdapter.notifyDataSetChanged();
                            }

                            if (mHasNextPage) {
                                mPageNum++;
                            }
                        }
                    }
                });
    }

    public void onEvent(UpdateCommodityEvent event) {
        initActionBar();
        mPageNum = 1;
        getQPGShopCommodities();
    }

    /**
     * Grid row for one Commodity; isInteractive returns false, and prepareView fills a cached
     * ViewHolder from the commodity.
     */
    class CommodityItem extends GenericListItem<Commodity> {
        static final int LAYOUT = R.layout.item_4_fragment_commodity;
        public CommodityItem(Commodity data) {
            super(data, LAYOUT, false);
        }

        @Override
        public boolean isInteractive() {
            return false;
        }

        @Override
        public void prepareView(View convertView) {
            super.prepareView(convertView);

            Commodity commodity = getData();

            ViewHolder holder;
            // A recycled view carries its ViewHolder in its tag; a fresh view gets one, and the
            // ViewHolder constructor stores itself in the tag.
            if (convertView.getTag() != null && convertView.getTag() instanceof ViewHolder) {
                holder = (ViewHolder) convertView.getTag();
            } else {
                holder = new ViewHolder(convertView);
            }

            // Only the first carousel URL is loaded; with an empty list no image is requested.
            if (commodity.getCarouselPicUrls().size() > 0) {
                ImageManager.imageLoader(commodity.getCarouselPicUrls().get(0), holder.commodityPicImg);
            }
            holder.commodityTitleView.setText(commodity.getName());
            // %d needs an integral value, so the division truncates: an amount of 12999 shows as
            // 市场价 ￥129.
            holder.commodityPriceView.setText(String.format("市场价 ￥%d", commodity.getOriginalAmount() / 100));
            // With an integral amount, 250 becomes 25 and shows as "25个".
            holder.commodityRecommendAwardView.setText((commodity.getRewardAmount() / 10) + "个");

        }

        class ViewHolder {
            ImageView commodityPicImg;
            TextView commodityTitleView;
            TextView commodityPriceView;
            TextView commodityRecommendAwardView;
            ImageView commodityNewIcon;

            public ViewHolder(View view) {
                commodityPicImg = (ImageView) view.findViewById(R.id.commodity_pic_img);
                commodityTitleView = (TextView) view.findViewById(R.id.commodity_title_tv);
                commodityPriceView = (TextView) view.findViewById(R.id.commodity_price_tv);
                commodityRecommendAwardView = (TextView) view.findViewById(R.id.commodity_recommend_award_tv);
                commodityNewIcon = (ImageView) view.findViewById(R.id.commodity_new_icon);
                // Storing the holder in the tag lets later prepareView calls on the same view skip
                // the findViewById lookups.
                view.setTag(this);
            }
        }
    }
}
