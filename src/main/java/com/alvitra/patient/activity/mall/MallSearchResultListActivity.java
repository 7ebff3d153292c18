/*
 * Shows shop product search results for a keyword passed in the "searchWord" extra, and hands the
 * current search text back to the caller when it closes. onCreate reads the keyword, builds the
 * search action bar, and then builds the list. The text watcher sends a POST to the shop
 * "search/result" endpoint for each non-empty edit. The response's product list is parsed, tagged
 * and given to the inner adapter, which also switches the no-data view. Emptying the box, touching
 * it or tapping cancel all leave through onBackPressed, which puts the text and the isClose flag
 * into result code 1001.
 */
package com.alvitra.patient.activity.mall;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvitra.patient.MyApplication;
import com.alvitra.patient.R;
import com.alvitra.patient.activity.BaseActivity;
import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.http.HttpUrlType;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.http.KKHVolleyClient;
import com.alvitra.patient.manager.ActionBarFactory;
import com.alvitra.patient.model.search.BaseSearchBean;
import com.alvitra.patient.model.search.SearchCategoryBean;
import com.alvitra.patient.model.search.SearchProductBean;
import com.alvitra.patient.ui.PullToRefreshListView;
import com.alvitra.patient.ui.XListViewFooter;
import com.alvitra.patient.ui.XListViewHeader;
import com.alvitra.patient.util.ViewHolder;
import com.alvitra.patient.utility.ImageManager;
import com.alvitra.patient.utility.json.FastJsonUtils;
import com.zhy.view.flowlayout.TagFlowLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Result screen for mall search. It both shows results and acts as a relay that returns the edited
 * keyword to the page that opened it.
 */
public class MallSearchResultListActivity extends BaseActivity implements View.OnClickListener {

	private PullToRefreshListView mListView;
	private CommodityListAdapter mAdapter;

	private LinearLayout mLinearNodata;
	private TextView mImgCancel;

	private EditText mEdtSearch;
	private ImageView mIconDelete;

	private TextView mTxtTitle;
	private int mIdCategory;
	/**
	 * Keyword taken from the launching intent; the pull listeners reuse it for their requests.
	 */
	private String mCartBean = "";



	public static void startActivity(Context context, String searchWord) {
		Intent intent = new Intent(context, MallSearchResultListActivity.class);
		intent.putExtra("searchWord", searchWord);
		context.startActivity(intent);
	}

	/**
	 * Launches with request code 1000. The result arrives from onBackPressed with code 1001 and
	 * the extras "searchWord" and "isClose".
	 */
	public static void startActivityForResult(Activity context, String searchWord) {
		Intent intent = new Intent(context, MallSearchResultListActivity.class);
		intent.putExtra("searchWord", searchWord);
		context.startActivityForResult(intent, 1000);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().addActivity(this);
		setContentView(R.layout.fragment_4_mall_commoditylist);

		// The keyword must be read before initActionBar, because initActionBar writes it into the
		// search box.
		checkParam();
		initActionBar();
		initView();

	}

	private void checkParam() {
		mCartBean =  getIntent().getStringExtra("searchWord");
	}

	private void initActionBar() {
		ActionBarFactory.setActionBar(this, R.layout.actionbar_main_mall_back_title_green_search_page);

		mEdtSearch = (EditText) findViewById(R.id.search_page_edt);
		mIconDelete = (ImageView) findViewById(R.id.search_page_delete);
		mImgCancel = (TextView) findViewById(R.id.search_page_cancel);
		mImgCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Marks this exit as a cancel so the caller receives isClose=true. Every other way
				// out leaves the flag false.
				isCloseSearch = true;
				onBackPressed();
			}

		});

		initEditText();

		// The watcher is attached before this setText, so the incoming keyword itself starts the
		// first search. With no keyword, setText(null) gives empty text and the watcher leaves the
		// screen at once.
		mEdtSearch.setText(mCartBean);
	}

	private void initEditText() {

		mEdtSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (TextUtils.isEmpty(s.toString())) {
					mIconDelete.setVisibility(View.INVISIBLE);
					// Empty text means the user cleared the query, so the screen returns to the
					// caller with an empty searchWord.
					onBackPressed();
				} else {
					mIconDelete.setVisibility(View.VISIBLE);
					
					// Each non-empty edit sends its own request. The list ends up showing
					// whichever response calls refreshListData last.
					postSearchResult(s.toString());
				}

			}
		});
		mIconDelete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clearing the text runs the watcher's empty branch, so the delete icon also
				// closes this screen.
				mEdtSearch.setText("");
			}
		});
		// Touching the search box goes back to the search page for editing
		mEdtSearch.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Any touch on the box returns to the previous page for editing. Returning false
				// leaves the event unconsumed.
				onBackPressed();
				return false;
			}
		});
	}

	private void initView() {
		mLinearNodata = (LinearLayout) findViewById(R.id.search_page_refresh_nodata);
		mListView = (PullToRefreshListView) findViewById(R.id.commodity_list_listview);
		XListViewHeader headerView = new XListViewHeader(this);
		XListViewFooter footView = new XListViewFooter(this);

		mListView.setHeaderView(headerView);
		mListView.setFooterView(footView);

		// Both pull gestures are switched off here, so the list normally changes only through the
		// text watcher's searches.
		mListView.setPullRefreshEnable(false);
		mListView.setPullLoadEnable(false);
		mListView.setXListViewListener(new PullToRefreshListView.IXListViewListener() {

			@Override
			public void onRefresh() {
				// A pull-to-refresh would reset paging to the first page before searching again
				// with the original keyword.
				mPageNum = 1;
				postSearchResult(mCartBean);
				mListView.stopRefresh();
			}

			@Override
			public void onLoadMore() {
				mPageNum++;
				postSearchResult(mCartBean);
				mListView.stopLoadMore();
			}
		});
		initAdapter();
	}

	private void initAdapter() {
		// Starts empty, so the list shows no rows until the first response arrives.
		ArrayList<SearchProductBean> list = new ArrayList<SearchProductBean>();
		mAdapter = new CommodityListAdapter(this, list);

		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			}
		});
	}

	/**
	 * Read by onBackPressed. Only the cancel button sets it.
	 */
	private boolean isCloseSearch = false;

	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		// The result is set before super.onBackPressed, which ends the activity, so the caller
		// gets the latest text.
		intent.putExtra("searchWord", mEdtSearch.getText().toString());
		intent.putExtra("isClose", isCloseSearch);

		setResult(1001, intent);
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {

	}

	private class CommodityListAdapter extends BaseAdapter {
		private List<SearchProductBean> mList;
		private Context mContext;
		private LayoutInflater mInflater;

		CommodityListAdapter(Context context, List<SearchProductBean> list) {
			mContext = context;
			mInflater = LayoutInflater.from(context);
			mList = list;
		}

		/**
		 * Replaces the list reference instead of appending, so each response fully replaces the
		 * rows shown.
		 */
		public void refreshData(List<SearchProductBean> list) {
			mList = list;
			notifyDataSetChanged();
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
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// A row view is inflated only when there is none to reuse. Recycled rows get every
				// field overwritten below, so no value from an earlier product stays behind.
				convertView = mInflater.inflate(R.layout.fragment_4_mall_commoditylist_item, null);
			}

			final SearchProductBean productBean = getItem(position);

			((TextView) ViewHolder.get(convertView, R.id.commodity_class_item_title)).setText(productBean.getName());
			((TextView) ViewHolder.get(convertView, R.id.commodity_class_item_spec))
					.setText("规格：" + productBean.getGuige());
			((TextView) ViewHolder.get(convertView, R.id.shopcart_item_price))
					.setText("￥" + productBean.getPrice());
			((TextView) ViewHolder.get(convertView, R.id.shopcart_item_price_shixiao))
					.setText("医院价：￥" + productBean.getWholesale_price());
			((TextView) ViewHolder.get(convertView, R.id.shopcart_item_price_shixiao)).getPaint().setFlags(
					Paint.STRIKE_THRU_TEXT_FLAG);

			((TextView) ViewHolder.get(convertView, R.id.commodity_class_item_price))
					.setText("￥" + productBean.getPrice());
			((TextView) ViewHolder.get(convertView, R.id.commodity_class_item_price_prescent)).setText("000");

			TextView txtGuige = (TextView) ViewHolder.get(convertView, R.id.commodity_class_item_content);
			ImageView roundedPic = (ImageView) ViewHolder.get(convertView, R.id.commodity_class_item_imageview);
			ImageView iconMadein = (ImageView) ViewHolder.get(convertView, R.id.commodity_class_item_icon);
			TagFlowLayout layout = (TagFlowLayout) ViewHolder.get(convertView, R.id.id_flowlayout);

			// The "商品规格：" prefix is added only when short_msg has text. Otherwise the raw value is
			// set, which clears any text left from a recycled row.
			if (!TextUtils.isEmpty(productBean.getShort_msg())) {
				txtGuige.setText("商品规格：" + productBean.getShort_msg());
			} else {
				txtGuige.setText(productBean.getShort_msg());
			}
			// Without a cover URL, the default image is set directly. This keeps a recycled row
			// from showing the previous product's picture.
			if (productBean.getCover_img() != null)
				ImageManager.imageLoaderNoUrlMap(productBean.getCover_img(), roundedPic,
						R.drawable.default_popular_science);
			else
				roundedPic.setImageDrawable(mContext.getResources().getDrawable(R.drawable.default_popular_science));
			if (productBean.getMadein().getIcon() != null)
				ImageManager.imageLoaderNoUrlMap(productBean.getMadein().getIcon(), iconMadein,
						R.drawable.default_popular_science);
			else
				iconMadein.setImageDrawable(mContext.getResources().getDrawable(R.drawable.default_popular_science));

			// The listener is set again on every bind, so a recycled row opens the product it now
			// shows, by its kkid.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MallCommodityDetailActivity.startActivity(mContext, String.valueOf(productBean.getKkid()));
				}
			});

			return convertView;
		}
	}
	/**
	 * Page counter: onRefresh resets it to 1 and onLoadMore adds 1.
	 */
	int mPageNum = 1;

	private void refreshListData(List<SearchProductBean> list) {

		// A null list leaves the adapter's rows unchanged, but the no-data view is still shown
		// below.
		if (list != null)
			mAdapter.refreshData(list);

		refreshResultData(list);
	}

	/**
	 * The no-data view is hidden only when the list has at least one item. For example, null gives
	 * visible, size 0 gives visible and size 3 gives gone.
	 */
	private void refreshResultData(List<SearchProductBean> list) {
		if (list != null)
			if (list.size() > 0) {
				mLinearNodata.setVisibility(View.GONE);
			} else {
				mLinearNodata.setVisibility(View.VISIBLE);
			}
		else
			mLinearNodata.setVisibility(View.VISIBLE);
	}

	private void postSearchResult(String keyword) {

		// Sends os, v=1, the patient's kkid and the keyword.
		KKHVolleyClient.newConnection(HttpUrlType.URL_HOST_SHOP, "search/result").addParameter("os", "android")
				.addParameter("v", 1)
				.addParameter("kkid", Patient.getKkid())
				.addParameter("keyword", keyword).doPost(HttpUrlType.URL_HOST_SHOP, new KKHIOAgent() {

					@Override
					public void success(JSONObject json) {
						// Only status 200 changes the list. Other statuses leave the current rows
						// and no-data state as they are.
						if (json.optInt("status") == 200) {

							JSONObject data = json.optJSONObject("data");
							JSONArray array = data.optJSONObject("product").optJSONArray("list");
							List<SearchProductBean> listBean = FastJsonUtils.parseList(array.toString(), SearchProductBean.class);
							
							
							JSONArray array2 = data.optJSONObject("category").optJSONArray("list");
							List<SearchCategoryBean> listCate = FastJsonUtils.parseList(array2.toString(), SearchCategoryBean.class);
							for(SearchCategoryBean bean: listCate) {
								bean.setType(BaseSearchBean.TYPE_CATEGORY);
							}
							// Each product is tagged TYPE_PRODUCT before display. The category
							// beans are tagged TYPE_CATEGORY but are not passed to the adapter.
							for(SearchProductBean bean: listBean) {
								bean.setType(BaseSearchBean.TYPE_PRODUCT);
							}
							
							refreshListData(listBean);
						}

					}

					@Override
					public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
						 super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
						 // After the base failure handling runs, an empty list clears the rows and
						 // shows the no-data view.
						 refreshListData(new ArrayList<SearchProductBean>());
					}
				});
	}
}
