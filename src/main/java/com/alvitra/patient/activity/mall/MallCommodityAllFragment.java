/*
 * Shows a two-level category browser, with top-level category tabs in a ListView on the left and
 * the subcategories of the selected tab in a GridView on the right. When the lazy-load base class
 * calls lazyLoad, postShopLeftType fetches the children of the fixed parent id and fills the left
 * adapter. It then requests the children of the tab at mCurrentPosition, and tapping a left row
 * repeats that second request for the new row. Both requests hit the same category-list endpoint
 * and differ only in id_parent. mListTab, mListGrid and mCurrentPosition are shared between the
 * click listeners and the network callbacks, and a grid reply is applied only if it still matches
 * the selected tab.
 */
package com.alvitra.patient.activity.mall;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alvitra.patient.R;
import com.alvitra.patient.activity.mall.base.BaseLazyLoadFragment;
import com.alvitra.patient.http.HttpUrlType;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.http.KKHVolleyClient;
import com.alvitra.patient.model.mall.ShopClassBean;
import com.alvitra.patient.util.ViewHolder;
import com.alvitra.patient.utility.ImageManager;
import com.alvitra.patient.utility.json.FastJsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MallCommodityAllFragment extends BaseLazyLoadFragment {

    /**
     * 父类ID位固定值
     */
    private static int ID_PARENT_TAB_CLASS = 2;

    private ListView mListView;
    private GridView mGridView;
    private LinearLayout mLinearNodata;
    //Variable
    private int mCurrentPosition = 0;
    private LeftAdapter mLeftAdapter;
    private RightAdapter mRightAdapter;

    /**
     * Top-level categories from the last successful tab response; null until then, and indexed by
     * the same position as the left list rows.
     */
    private List<ShopClassBean> mListTab;
    /**
     * Subcategories behind the grid cells, assigned only on a status 200 grid reply; grid click
     * positions index into this list.
     */
    private List<ShopClassBean> mListGrid;

    @Override
    protected int setContentView() {
        return R.layout.fragment_4_mallhome_allcommodity;
    }

    @Override
    protected void initLayoutView(View view) {
        initViews(view);
    }

    /**
     * Starts the loading chain: the left tabs load first, and their success callback then loads
     * the grid for the selected tab.
     */
    @Override
    protected void lazyLoad() {
        postShopLeftType();
    }

    @Override
    protected void stopLoad() {
        super.stopLoad();
    }

    private void initViews(View v) {
        mListView = (ListView) v.findViewById(R.id.all_commodity_listview);
        mGridView = (GridView) v.findViewById(R.id.all_commodity_gridview);
        mLinearNodata = (LinearLayout) v.findViewById(R.id.pull_refresh_nodata);
        this.initAdapter();
    }

    private void initAdapter() {
        // Both adapters start with empty lists so getCount works before any response arrives; real
        // data is swapped in later through refreshData.
        mLeftAdapter = new LeftAdapter(getActivity(), new ArrayList<ShopClassBean>(), mCurrentPosition);
        mRightAdapter = new RightAdapter(getActivity(), new ArrayList<ShopClassBean>());

        mListView.setAdapter(mLeftAdapter);
        mGridView.setAdapter(mRightAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The highlight moves at once, before the grid request returns; the stale-reply
                // check in postShopRightClass relies on mCurrentPosition already holding the new
                // row.
                mCurrentPosition = position;
                mLeftAdapter.refreshItem(mCurrentPosition);
                if (mListTab != null && mListTab.size() > 0) {
                    postShopRightClass(mListTab.get(position).getId_category());
                }
            }
        });

        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mListGrid != null && mListGrid.size() > 0) {
                    // Opens the class list screen for the tapped subcategory.
                    MallCommodityClassListActivity.startActivity(getActivity(), mListGrid.get(position));
                }
            }
        });

    }

    private void postShopLeftType() {
        // Requests the children of the fixed parent category; postShopRightClass reuses the same
        // endpoint and parameters with a different id_parent.
        KKHVolleyClient.newConnection(HttpUrlType.URL_HOST_SHOP, "v2/category/list")
                .addParameter("os", "android")
                .addParameter("v", 1)
                .addParameter("action", "view")
                .addParameter("id_parent", ID_PARENT_TAB_CLASS)
                .doPost(HttpUrlType.URL_HOST_SHOP, new KKHIOAgent(getActivity(), KKHIOAgent.CENTER_LOADING) {
                    @Override
                    public void success(JSONObject json) {
                        // Only status 200 is handled; any other status leaves the left list
                        // unchanged and shows no message.
                        if (json.optInt("status") == 200) {
                            JSONArray jsonArray = json.optJSONObject("data").optJSONArray("category_list");
                            mListTab = FastJsonUtils.parseList(jsonArray.toString(), ShopClassBean.class);
                            int length = mListTab.size();
                            // Passing mCurrentPosition keeps the earlier selected row highlighted
                            // when the tabs are loaded again.
                            mLeftAdapter.refreshData(mListTab, mCurrentPosition);
                            // With 5 tabs and mCurrentPosition 2, the grid for tab 2 is requested;
                            // with an empty list nothing is requested and the grid keeps its
                            // current content.
                            if (length > mCurrentPosition) {
                                postShopRightClass(mListTab.get(mCurrentPosition).getId_category());
                            }
                        }
                    }

                    @Override
                    public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                        super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                        Toast.makeText(getActivity(), "获取分类Tab失败", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    private void postShopRightClass(final int id_category) {
        KKHVolleyClient.newConnection(HttpUrlType.URL_HOST_SHOP, "v2/category/list")
                .addParameter("os", "android")
                .addParameter("v", 1)
                .addParameter("action", "view")
                .addParameter("id_parent", id_category)
                .doPost(HttpUrlType.URL_HOST_SHOP, new KKHIOAgent(getActivity(), KKHIOAgent.CENTER_LOADING) {
                    @Override
                    public void success(JSONObject json) {
                        // Drops stale replies: if the user taps tab A and then tab B, A's reply
                        // carries A's id_category while B is selected, so it returns without
                        // touching the grid.
                        if (mListTab == null || mCurrentPosition >= mListTab.size()
                                || mListTab.get(mCurrentPosition).getId_category() != id_category) {
                            return;
                        }
                        if (json.optInt("status") == 200) {
                            JSONArray jsonArray = json.optJSONObject("data").optJSONArray("category_list");
                            mListGrid = FastJsonUtils.parseList(jsonArray.toString(), ShopClassBean.class);
                            int length = mListGrid.size();
                            refreshGridList(mListGrid);
                        } else {
                            // A non-200 status shows an empty grid and the no-data view.
                            refreshGridList(new ArrayList<ShopClassBean>());
                        }
                    }

                    @Override
                    public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                        // On network failure the grid stays as it was, and only a toast is added
                        // after the base handling.
                        super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                        Toast.makeText(getActivity(), "获取分类数据失败", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Toggles the empty view, swaps the grid data and scrolls back to the first cell; the scroll
     * is posted 100 ms later so it runs after the grid has taken the new items.
     */
    private void refreshGridList(List<ShopClassBean> list) {
        showNodataView(list);
        if (list != null) {
            mRightAdapter.refreshData(list);
            //GridView滚动到顶部
            myHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mGridView.setSelection(0);
                }
            }, 100);
        }
    }

    private void showNodataView(List<ShopClassBean> list) {
        // An empty list and a null list both show the no-data layout.
        if (list != null && list.size() > 0) {
            mLinearNodata.setVisibility(View.GONE);
        } else {
            mLinearNodata.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Grid adapter for subcategories: each cell shows the category name and an image taken from
     * img_kkh_url.
     */
    private class RightAdapter extends BaseAdapter {

        private List<ShopClassBean> mList;
        private Context mContext;
        private LayoutInflater mInflater;

        public RightAdapter(Context context, List<ShopClassBean> list) {
            this.mContext = context;
            mInflater = LayoutInflater.from(context);
            mList = list;
        }

        public void refreshData(List<ShopClassBean> data) {
            // Stores the list reference itself, so after a 200 reply the fragment's mListGrid and
            // this adapter hold the same list object.
            this.mList = data;
            notifyDataSetChanged();
        }

        private int mSelection;

        public void refreshItem(int postion) {
            this.mSelection = postion;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public ShopClassBean getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A cell is inflated only when there is no recycled view; recycled cells are rebound,
            // with child views looked up through ViewHolder.get.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_4_mallhome_allcommodity_right_item,
                        parent, false);
            }
            ShopClassBean classItem = getItem(position);
            TextView txtTab = ((TextView) ViewHolder.get(convertView, R.id.all_commodity_right_item_text));
            ImageView imgPic = ((ImageView) ViewHolder.get(convertView, R.id.all_commodity_right_item_logo));
            txtTab.setText(classItem.getName());
            // An empty URL goes straight to the apple drawable with no load request; otherwise the
            // loader is called with that drawable as an argument.
            if (!TextUtils.isEmpty(classItem.getImg_kkh_url())) {
                ImageManager.imageLoaderNoUrlMap(classItem.getImg_kkh_url(), imgPic, R.drawable.apple);
            } else {
                imgPic.setImageDrawable(mContext.getResources().getDrawable(R.drawable.apple));
            }
            return convertView;
        }
    }

    /**
     * List adapter for top-level categories that tracks one selected position, which the fragment
     * sets through refreshData or refreshItem.
     */
    private class LeftAdapter extends BaseAdapter {

        private List<ShopClassBean> mList;
        private Context mContext;
        private LayoutInflater mInflater;

        public LeftAdapter(Context context, List<ShopClassBean> list, int position) {
            this.mContext = context;
            mInflater = LayoutInflater.from(context);
            mList = list;
            this.mSelection = position;
        }

        /**
         * Sets the data and the selection together, so a single notifyDataSetChanged redraws with
         * both consistent.
         */
        public void refreshData(List<ShopClassBean> data, int position) {
            this.mList = data;
            this.mSelection = position;
            notifyDataSetChanged();
        }

        private int mSelection;

        public void refreshItem(int postion) {
            this.mSelection = postion;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public ShopClassBean getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.fragment_4_mallhome_allcommodity_left_item,
                        parent, false);
            }
            ShopClassBean classItem = getItem(position);
            TextView txtTab = ((TextView) ViewHolder.get(convertView, R.id.all_commodity_left_item_title));
            ImageView imgPic = ((ImageView) ViewHolder.get(convertView, R.id.all_commodity_left_item_logo));
            txtTab.setText(classItem.getName());

            // Both branches set color and visibility because rows are recycled: a view reused from
            // selected row 0 for row 5 must be turned back to grey. INVISIBLE keeps the marker's
            // space, so the text does not shift when the selection moves.
            if (mSelection == position) {
                txtTab.setTextColor(Color.parseColor("#54BD00"));
                imgPic.setVisibility(View.VISIBLE);
            } else {
                txtTab.setTextColor(Color.parseColor("#7E807D"));
                imgPic.setVisibility(View.INVISIBLE);
            }
            return convertView;
        }
    }

}
