/*
 * Lists products similar to one cart item, fetched page by page from the shop host's
 * product/similarlist endpoint. onCreate reads the ProductCartBean extra, sets up the action bar
 * and a pull-to-refresh list, then requests page 1 for that item's id_product. Pull-to-refresh
 * resets mPageNum to 1, and load-more increments it before each request. The response callback
 * appends to mListSimailar, which the adapter then holds as its own data, and it rolls the page
 * back on failure. The inner adapter binds each ProductGuessBean to a row with prices, images and
 * tags, and tapping a row opens the product detail screen.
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alvitra.patient.MyApplication;
import com.alvitra.patient.R;
import com.alvitra.patient.activity.BaseActivity;
import com.alvitra.patient.domain.event.mall.ShopOrderSuccessEvent;
import com.alvitra.patient.http.HttpUrlType;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.http.KKHVolleyClient;
import com.alvitra.patient.manager.ActionBarFactory;
import com.alvitra.patient.model.mall.ProductCartBean;
import com.alvitra.patient.model.mall.ProductGuessBean;
import com.alvitra.patient.ui.PullToRefreshListView;
import com.alvitra.patient.ui.XListViewFooter;
import com.alvitra.patient.ui.XListViewHeader;
import com.alvitra.patient.util.ViewHolder;
import com.alvitra.patient.utility.ImageManager;
import com.alvitra.patient.utility.json.FastJsonUtils;
import com.zhy.view.flowlayout.FlowLayout;
import com.zhy.view.flowlayout.TagAdapter;
import com.zhy.view.flowlayout.TagFlowLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShopSimilarListActivity extends BaseActivity implements View.OnClickListener {

	private ImageView mImgBack;
	private TextView mTxtTitle;
	private PullToRefreshListView mListView;
	private LinearLayout mLinearNodata;
	private CommodityListAdapter mAdapter;
	/**
	 * Holds every page loaded since the last page-1 response. After the first refreshListData
	 * call, the adapter holds this same list object, so appending here changes its rows.
	 */
	private List<ProductGuessBean> mListSimailar = new ArrayList<ProductGuessBean>();
	private ProductCartBean mCartBean = null;
	/**
	 * One-based page number sent as the page parameter. The response callback reads it to decide
	 * whether to clear the list or append to it.
	 */
	int mPageNum = 1;
	private int mIdCategory;
	
	public static void startActivity(Context context, ProductCartBean cartBean) {
		Intent intentc = new Intent(context,
				ShopSimilarListActivity.class);
		intentc.putExtra("shopcartbean", cartBean);
		context.startActivity(intentc);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().addActivity(this);
		setContentView(R.layout.fragment_4_mall_commoditylist);
		checkParam();
		initActionBar(mCartBean);
		initView();
		// Needs mCartBean from checkParam and mAdapter from initView, since the request and its
		// callback use both.
		postSimilarList(mCartBean);
	}
	private void checkParam() {
	    mCartBean = (ProductCartBean) getIntent().getSerializableExtra("shopcartbean");
	}

	private void initActionBar(ProductCartBean cartBean) {
		ActionBarFactory.setActionBar(this, R.layout.actionbar_main_mall_back_title_gray);
		mTxtTitle = (TextView) findViewById(R.id.title_mall_center_text);

		mImgBack = (ImageView) findViewById(R.id.title_mall_left_back);
		mImgBack.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mTxtTitle.setText("相似商品");
	}

	private void initView() {
		mLinearNodata = (LinearLayout) findViewById(R.id.search_page_refresh_nodata);
		mListView = (PullToRefreshListView) findViewById(R.id.commodity_list_listview);
		XListViewHeader headerView = new XListViewHeader(this);
		XListViewFooter footView = new XListViewFooter(this);
		mListView.setHeaderView(headerView);
		mListView.setFooterView(footView);
		mListView.setPullRefreshEnable(true);
		// Load-more starts enabled, and the response callback turns it off after a short page.
		mListView.setPullLoadEnable(true);
		mListView.setXListViewListener(new PullToRefreshListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				// stopRefresh and stopLoadMore are called right after the request is issued, not
				// when its response arrives.
				mPageNum = 1;
				postSimilarList(mCartBean);
				mListView.stopRefresh();
			}

			@Override
			public void onLoadMore() {
				mPageNum++;
				postSimilarList(mCartBean);
				mListView.stopLoadMore();
			}

		});
		initAdapter();
	}

	private void initAdapter() {
		// Starts with an empty list, and refreshListData later swaps in mListSimailar.
		mAdapter = new CommodityListAdapter(this, new ArrayList<ProductGuessBean>());
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		default:
			break;
		}
	}

	/**
	 * A null list is ignored, which leaves both the adapter and the no-data view as they were.
	 */
	private void refreshListData(List<ProductGuessBean> list){
		if (list != null) {
			mAdapter.refreshData(list);
			showHasDataView(list);
		}
	}
	private void showHasDataView(List<ProductGuessBean> list) {
		// An empty list shows the no-data view, and one or more items hide it.
		if (list != null) {
			if (list.size() > 0) {
				mLinearNodata.setVisibility(View.GONE);
			} else {
				mLinearNodata.setVisibility(View.VISIBLE);
			}
		} else {
			mLinearNodata.setVisibility(View.VISIBLE);
		}
	}

	private void postSimilarList(ProductCartBean cartBean){
		// Sends os, v, action, page and the cart item's id_product. mPageNum is read at call time,
		// so callers set it before calling.
		KKHVolleyClient.newConnection(HttpUrlType.URL_HOST_SHOP, "product/similarlist")
		.addParameter("os", "android").addParameter("v", 1).addParameter("action", "view").addParameter("page", mPageNum)
		.addParameter("id_product", cartBean.getId_product())
		.doPost(HttpUrlType.URL_HOST_SHOP, new KKHIOAgent(this,KKHIOAgent.CENTER_LOADING){

			@Override
			public void success(JSONObject json) {
				// A status other than 200 stops load-more and steps back the page number. The list
				// and the no-data view are left as they were.
				if (json.optInt("status") == 200) {
					JSONObject data = json.optJSONObject("data");
					JSONArray groupjson = data.optJSONArray("product_list");
					List<ProductGuessBean> list = FastJsonUtils.parseList(groupjson.toString(), ProductGuessBean.class);
					// Page 1 means a fresh load, so the old items are dropped before the new ones
					// are appended.
					if (mPageNum == 1) {
						mListSimailar.clear();
						mPageNum = 1;
					}
					mListSimailar.addAll(list);
					refreshListData(mListSimailar);
					// A page shorter than 10 items is taken as the last one. For example, page 3
					// returning 4 items turns load-more off, while a page of 10 keeps it on, and a
					// later refresh that returns a full page turns it back on.
					if (list.size() < 10) {
						mListView.setPullLoadEnable(false);
					} else {
						mListView.setPullLoadEnable(true);
					}
				} else { // 错误
					if (mPageNum > 1) {
						mPageNum--;
					}
					mListView.stopLoadMore();
				}
			}
			
			@Override
			public void failure(boolean isTimeout, int errorCode, String errorMsgToUser,JSONObject jsonObject) {
				super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
				// Rolling back keeps the next load-more on the same page. A failed page 3 leaves
				// mPageNum at 2, so the next pull asks for page 3 again, and page 1 never drops
				// below 1.
				if (mPageNum > 1) {
					mPageNum--;
				}
				mListView.stopLoadMore();
				Toast.makeText(ShopSimilarListActivity.this, "获取列表失败", Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * ShopResultActivity posts ShopOrderSuccessEvent when it sends the user to the order list, and
	 * this screen closes along with it.
	 */
	public void onEvent(ShopOrderSuccessEvent event) {
		finish();
	}
	
	/**
	 * Binds ProductGuessBean rows. refreshData replaces mList as a whole rather than copying the
	 * new list into it.
	 */
	private class CommodityListAdapter extends BaseAdapter {

		private Context mContext;
		private LayoutInflater mInflater;
		private List<ProductGuessBean> mList;
		private String[] mVals = {"营养配方","补脑必备","粉色秘密的神奇"};
		
		CommodityListAdapter(Context context, List<ProductGuessBean> list) {
			super();
			this.mContext = context;
			this.mInflater = LayoutInflater.from(context);
			this.mList = list;
		}
		public void refreshData(List<ProductGuessBean> list) {
			this.mList = list;
			notifyDataSetChanged();
		}
		@Override
		public int getCount() {
			return mList.size();
		}
		@Override
		public ProductGuessBean getItem(int position) {
			return mList.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows reuse convertView, so each bind sets every field below, including
			// blank ones, to clear the previous product's values.
			if (convertView == null) {

				convertView = mInflater.inflate(
						R.layout.fragment_4_mall_commoditylist_item, null);
			}
			final ProductGuessBean productBean = getItem(position);
			TextView txtName = (TextView) ViewHolder.get(convertView,
					R.id.commodity_class_item_title);
			 txtName. setText(productBean. getName());
			 // The spec line gets a label prefix only when a spec exists; otherwise it is blanked.
			 if (!TextUtils.isEmpty(productBean.getGuige())) {
				   ((TextView) ViewHolder.get(convertView,R.id.commodity_class_item_spec)).setText("规格："+productBean.getGuige());
			} else {
				((TextView) ViewHolder.get(convertView,R.id.commodity_class_item_spec)).setText("");
			}
			 ((TextView) ViewHolder.get(convertView,R.id.shopcart_item_price)).setText("￥"+productBean.getPrice());
			 ((TextView) ViewHolder.get(convertView,R.id.shopcart_item_price_shixiao)).setText("医院价：￥"+productBean.getWholesale_price());
			 ((TextView) ViewHolder.get(convertView,R.id.shopcart_item_price_shixiao)).getPaint().setFlags(
	                    Paint.STRIKE_THRU_TEXT_FLAG);
			 //全价
			 ((TextView) ViewHolder.get(convertView,R.id.commodity_class_item_price)).setText("￥"+productBean.getPrice());
			 ((TextView) ViewHolder.get(convertView,R.id.commodity_class_item_price_prescent)).setText("000");
			 ((TextView) ViewHolder.get(convertView,R.id.commodity_class_item_guijia)).setText(productBean.getMadein().getName());
			 
			 // The hospital price set above stays, struck through, only when it exceeds the sale
			 // price. A price of 80 with a hospital price of 100 shows it, while 100 against 80,
			 // or equal prices, blank it.
			 if(productBean.getPrice()<productBean.getWholesale_price()){
				 ((TextView) ViewHolder.get(convertView,R.id.shopcart_item_price_shixiao)).setText("医院价：￥"+productBean.getWholesale_price());
				 ((TextView) ViewHolder.get(convertView,R.id.shopcart_item_price_shixiao)).getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
			 }else{
				 ((TextView) ViewHolder.get(convertView,R.id.shopcart_item_price_shixiao)).setText("");
			 }
			
			
			 TextView txtGuige = (TextView) ViewHolder.get(convertView,
		                R.id.commodity_class_item_content);

		      ImageView roundedPic = (ImageView) ViewHolder
		                .get(convertView, R.id.commodity_class_item_imageview);
		      ImageView iconMadein = (ImageView) ViewHolder
		                .get(convertView, R.id.commodity_class_item_icon);
		      final TagFlowLayout mFlowLayout = (TagFlowLayout) ViewHolder.get(convertView, R.id.id_flowlayout);
		       // A non-empty short message gets a label prefix, and an empty or null one is set as
		       // is, which blanks the view.
		       if (!TextUtils.isEmpty(productBean.getShort_msg())) {
		    	   txtGuige.setText("商品特点："+productBean.getShort_msg());
				} else {
					txtGuige.setText(productBean.getShort_msg());
		       }
		       // A null cover falls back to the default drawable, which also replaces a recycled
		       // row's old image.
		       if (productBean.getCover_img() != null) {
			        ImageManager.imageLoaderNoUrlMap(productBean.getCover_img(),
		                    roundedPic, R.drawable.default_popular_science);
				} else {
					roundedPic.setImageDrawable(mContext.getResources().getDrawable(
		                    R.drawable.default_popular_science));
				}		       
		       if (productBean.getMadein().getIcon() != null) {
		        	ImageManager.imageLoaderNoUrlMap(productBean.getMadein().getIcon(),
		                    iconMadein, R.drawable.default_popular_science);
				} else {
					iconMadein.setImageDrawable(mContext.getResources().getDrawable(
		                    R.drawable.default_popular_science));
				}
		        // Each bind builds a new TagAdapter from getKkhtags. Each tag is inflated against
		        // mFlowLayout without being attached, leaving the adding to the flow layout.
		        mFlowLayout.setAdapter(new TagAdapter<String>(productBean.getKkhtags())
		        {
		            @Override
		            public View getView(FlowLayout parent, int position, String s)
		            {
		                TextView tv = (TextView) mInflater.inflate(R.layout.tv_flowlayout_yingyangpeifang,
		                        mFlowLayout, false);
		                tv.setText(s);
		                return tv;
		            }
		        });

		        // The listener is reset on each bind so that a recycled row opens its current
		        // product, passing kkid as a string.
		        convertView.setOnClickListener(new View.OnClickListener() {
		            @Override
		            public void onClick(View v) {
                        MallCommodityDetailActivity
                                    .startActivity(
                                            mContext,String.valueOf(productBean.getKkid()));
		            }
		        });
		       

			return convertView;
		}
       
	}
}
