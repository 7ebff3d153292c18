/*
 * Lists the products of one shop category in a pull-to-refresh list fed from the shop host's
 * product/list endpoint. onCreate reads the category from the intent, sets up the gray mall bar,
 * wires the refresh and load-more callbacks, and makes the first request. postProductList sends
 * the current mPageNum. Its callback either replaces the shared mListProduct (page 1) or appends
 * to it, and the inner adapter renders that list. Load-more is switched on only after a full page
 * arrives, and a failed request rolls the page number back so the next attempt asks for the same
 * page.
 */
package com.alvitra.patient.activity.mall;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alvitra.patient.MyApplication;
import com.alvitra.patient.R;
import com.alvitra.patient.activity.BaseActivity;
import com.alvitra.patient.http.HttpUrlType;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.http.KKHVolleyClient;
import com.alvitra.patient.manager.ActionBarFactory;
import com.alvitra.patient.model.mall.ShopClassBean;
import com.alvitra.patient.model.search.SearchProductBean;
import com.alvitra.patient.ui.PullToRefreshListView;
import com.alvitra.patient.ui.XListViewFooter;
import com.alvitra.patient.ui.XListViewHeader;
import com.alvitra.patient.util.ViewHolder;
import com.alvitra.patient.utility.ImageManager;
import com.alvitra.patient.utility.json.FastJsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The products of one shop category, titled with the category's name, ten a page. A tap opens the
 * product's detail.
 */
public class MallCommodityClassListActivity extends BaseActivity {

    private PullToRefreshListView mListView;
    private LinearLayout mLinearNodata;
    private CommodityListAdapter mAdapter;
    private ShopClassBean mClassBean;
    /**
     * Page to request next, where 1 means a fresh load that replaces the list. onLoadMore raises
     * it before the request, and failure takes that raise back.
     */
    int mPageNum = 1;
    /**
     * Shared by reference with the adapter, so rows change by mutating this list and calling
     * notifyDataSetChanged; assigning a new list would leave the adapter on the old one.
     */
    private List<SearchProductBean> mListProduct = new ArrayList<>();

    /**
     * The category is passed as a Serializable extra, which onCreate casts back to ShopClassBean.
     */
    public static void startActivity(Context context, ShopClassBean classBean) {
        Intent intent = new Intent(context, MallCommodityClassListActivity.class);
        intent.putExtra("classBean", classBean);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.getInstance().addActivity(this);
        setContentView(R.layout.fragment_4_mall_commoditylist);
        // Without the extra this is null, and the title line below would throw, so the screen must
        // be opened with a category.
        mClassBean = (ShopClassBean) getIntent().getSerializableExtra("classBean");

        ActionBarFactory.setActionBar(this, R.layout.actionbar_main_mall_back_title_gray);
        ((TextView) findViewById(R.id.title_mall_center_text)).setText(mClassBean.getName());
        findViewById(R.id.title_mall_left_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mLinearNodata = (LinearLayout) findViewById(R.id.search_page_refresh_nodata);
        mListView = (PullToRefreshListView) findViewById(R.id.commodity_list_listview);
        mListView.setHeaderView(new XListViewHeader(this));
        mListView.setFooterView(new XListViewFooter(this));
        mListView.setPullRefreshEnable(true);
        // Load-more starts off; the first response that brings a full page turns it on.
        mListView.setPullLoadEnable(false);
        mListView.setXListViewListener(new PullToRefreshListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                // With the page reset to 1, the success callback clears the old rows before adding
                // the new ones.
                mPageNum = 1;
                postProductList();
                // Called as soon as the request is sent; the response arrives later through its
                // callback, so the indicator ends before the data does.
                mListView.stopRefresh();
            }

            @Override
            public void onLoadMore() {
                // For example, after page 1 the counter becomes 2 and the request asks for the
                // second block of 10 products.
                mPageNum++;
                postProductList();
                mListView.stopLoadMore();
            }
        });
        mAdapter = new CommodityListAdapter(this, mListProduct);
        mListView.setAdapter(mAdapter);

        postProductList();
    }

    private void postProductList() {
        // Posts the category id with the page number and a page size of 10 to the shop host, using
        // the centered loading indicator.
        KKHVolleyClient.newConnection(HttpUrlType.URL_HOST_SHOP, "product/list")
                .addParameter("os", "android")
                .addParameter("v", 1)
                .addParameter("action", "list")
                .addParameter("id_category", mClassBean.getId_category())
                .addParameter("page", mPageNum)
                .addParameter("page_size", 10)
                .doPost(HttpUrlType.URL_HOST_SHOP, new KKHIOAgent(this, KKHIOAgent.CENTER_LOADING) {
                    @Override
                    public void success(JSONObject json) {
                        // A response whose status is not 200 changes nothing: the list, page
                        // number and load-more state stay as they were.
                        if (json.optInt("status") == 200) {
                            JSONArray array = json.optJSONObject("data").optJSONArray("product_list");
                            List<SearchProductBean> list = FastJsonUtils.parseList(array.toString(), SearchProductBean.class);
                            // Clearing only once the new page has arrived keeps the old rows on
                            // screen while a refresh is in flight.
                            if (mPageNum == 1) {
                                mListProduct.clear();
                            }
                            mListProduct.addAll(list);
                            mAdapter.notifyDataSetChanged();
                            // The no-data panel shows only when the whole list, not just this
                            // page, is empty.
                            mLinearNodata.setVisibility(mListProduct.size() > 0 ? View.GONE : View.VISIBLE);
                            // A page shorter than 10 marks the end. For example, 7 items on page 3
                            // turns load-more off, while exactly 10 keeps it on, so a category of
                            // 20 products takes a third request that returns 0 items.
                            mListView.setPullLoadEnable(list.size() >= 10);
                        }
                    }

                    @Override
                    public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                        super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                        // Takes back the increment made by onLoadMore so the same page is asked
                        // for again; page 1 never drops below 1.
                        if (mPageNum > 1) {
                            mPageNum--;
                        }
                        // The toast comes after the base class's own failure handling has run.
                        Toast.makeText(MallCommodityClassListActivity.this, "获取商品列表失败", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Renders mListProduct rows: name, spec, shop price, struck-through hospital price, short
     * description and cover image. Tapping a row opens that product's detail.
     */
    private class CommodityListAdapter extends BaseAdapter {
        private List<SearchProductBean> mList;
        private Context mContext;

        CommodityListAdapter(Context context, List<SearchProductBean> list) {
            mContext = context;
            mList = list;
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public SearchProductBean getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, since rows have no stable id of their own.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as-is, and every field below is rewritten, so nothing from
            // its previous product remains.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.fragment_4_mall_commoditylist_item, null);
            }
            final SearchProductBean productBean = getItem(position);
            ((TextView) ViewHolder.get(convertView, R.id.commodity_class_item_title)).setText(productBean.getName());
            ((TextView) ViewHolder.get(convertView, R.id.commodity_class_item_spec))
                    .setText(TextUtils.isEmpty(productBean.getGuige()) ? "" : "规格：" + productBean.getGuige());
            ((TextView) ViewHolder.get(convertView, R.id.shopcart_item_price)).setText("￥" + productBean.getPrice());
            TextView txtWholesale = ViewHolder.get(convertView, R.id.shopcart_item_price_shixiao);
            // The hospital price is drawn struck through to set it off against the shop price
            // above it.
            txtWholesale.setText("医院价：￥" + productBean.getWholesale_price());
            txtWholesale.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            ((TextView) ViewHolder.get(convertView, R.id.commodity_class_item_content))
                    .setText(TextUtils.isEmpty(productBean.getShort_msg()) ? "" : "商品规格：" + productBean.getShort_msg());
            ImageView imgPic = ViewHolder.get(convertView, R.id.commodity_class_item_imageview);
            // The default drawable is shown for this row when its product has no cover image.
            ImageManager.imageLoaderNoUrlMap(productBean.getCover_img(), imgPic, R.drawable.default_popular_science);
            // A new listener is set on every bind and captures this row's product, so a recycled
            // row opens the product it now shows.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MallCommodityDetailActivity.startActivity(mContext, productBean.getKkid());
                }
            });
            return convertView;
        }
    }
}
