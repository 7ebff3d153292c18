/*
 * Shows a paged, pull-to-refresh list of the user's orders in one order state and lets each order
 * be put back into the shopping cart. lazyLoad and the list's refresh and load-more callbacks all
 * call postOrderListUnpay, which posts the page held in mPageNum. On success it merges the parsed
 * page into mListSimailar, hands that list to OrderListAdapter and updates the no-data view. Each
 * row's button posts the order to the add-to-cart endpoint and opens the cart on a 200 status.
 * postOrderAnother and showConfirmDialog work as a pair: a response flagging expired products
 * opens the dialog, and its confirm button repeats the request with ensure set to 1.
 */
package com.alvitra.patient.activity.mall.order;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alvitra.patient.R;
import com.alvitra.patient.activity.mall.ShoppingCartActivity;
import com.alvitra.patient.activity.mall.base.BaseLazyLoadFragment;
import com.alvitra.patient.dialog.KKHAlertDialogFragment;
import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.http.HttpUrlType;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.http.KKHVolleyClient;
import com.alvitra.patient.model.mall.OrderCreateProductBean;
import com.alvitra.patient.model.mall.OrderDetailBean;
import com.alvitra.patient.model.mall.ProductDetailBean;
import com.alvitra.patient.ui.PullToRefreshListView;
import com.alvitra.patient.ui.XListViewFooter;
import com.alvitra.patient.ui.XListViewHeader;
import com.alvitra.patient.util.ViewHolder;
import com.alvitra.patient.utility.ImageManager;
import com.alvitra.patient.utility.json.FastJsonUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The network callbacks use mListView, mAdapter and mLinearNodata, which are created in initView.
 * The base class must therefore call initLayoutView before lazyLoad.
 */
public class OrderCompleteFragment4 extends BaseLazyLoadFragment {

	private LinearLayout mLinearNodata;
	private PullToRefreshListView mListView;
	private OrderListAdapter mAdapter;
    /**
     * This is the 1-based page sent as "page". Refresh resets it to 1 and load-more raises it
     * before the request. Both failure paths lower it again, so a page that fails is asked for
     * again on the next load-more.
     */
    int mPageNum = 1;
    /**
     * Holds every page loaded so far. After the first refreshData the adapter holds this same list
     * instance. It is cleared only when a page-1 response succeeds.
     */
    private List<OrderDetailBean> mListSimailar = new ArrayList<OrderDetailBean>();

	@Override
	protected int setContentView() {
		// The layout must contain both search_page_refresh_nodata and recommend_listview, because
		// initView casts them without checks.
		return R.layout.fragment_4_mallhome_recommend;
	}

	@Override
	protected void initLayoutView(View view) {
		this.initView(view);
	}

	@Override
	protected void lazyLoad() {
		this.postOrderListUnpay();
	}

	private void initView(View v) {
		mLinearNodata = (LinearLayout) v.findViewById(R.id.search_page_refresh_nodata);

        mListView = (PullToRefreshListView)v.findViewById(R.id.recommend_listview);
		XListViewHeader headerView = new XListViewHeader(getActivity());
		XListViewFooter footView = new XListViewFooter(getActivity());
        mListView.setHeaderView(headerView);
        mListView.setFooterView(footView);
        mListView.setPullRefreshEnable(true);
        // Load-more stays off until a successful response returns a full page of ten orders.
        mListView.setPullLoadEnable(false);
        mListView.setXListViewListener(new PullToRefreshListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                // Refresh starts again from page 1, so the success handler clears the orders
                // already collected before adding the new page.
                mPageNum= 1;
                postOrderListUnpay();
                mListView.stopRefresh();
            }

            @Override
            public void onLoadMore() {
                // The page is raised before the request is sent; the failure and non-200 paths
                // step it back.
                mPageNum++;
                postOrderListUnpay();
                mListView.stopLoadMore();
            }
        });

		// 设置第一次启动界面操作（加载数据状态）
		mAdapter = new OrderListAdapter(getActivity(), new ArrayList<OrderDetailBean>());
		// The adapter starts with its own empty list, so the row count is 0 until the first
		// response replaces the list.
		mListView.setAdapter(mAdapter);
	}

	// 刷新单页面list
	private void refreshListData(List<OrderDetailBean> list) {
		// A null list leaves both the adapter and the no-data view as they were.
		if (list != null) {
			mAdapter.refreshData(list);
            this.showHasDataView(list);
		}
	}

    /**
     * A null or empty list shows the no-data view, and any list with at least one order hides it.
     */
    private void showHasDataView(List<OrderDetailBean> list) {
        if (list != null) {
            if (list.size() > 0 ) {
                mLinearNodata.setVisibility(View.GONE);
            } else {
                mLinearNodata.setVisibility(View.VISIBLE);
            }
        } else {
            mLinearNodata.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Confirming sends the reorder again with ensure=1, and cancelling does nothing. The dialog is
     * added through the activity's fragment manager under the tag "ALERT".
     */
    private void showConfirmDialog(final OrderDetailBean orderDetailBean) {
        KKHAlertDialogFragment alert = new KKHAlertDialogFragment();
        alert.setMessage("当前有商品过期，是否继续购买");
        alert.setPositiveButtonText("确定");
        alert.setPositiveButton(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //加入购物车
                postOrderAnother(orderDetailBean,1);
            }
        });
        alert.setNegativeButtonText("取消");
        alert.setNegativeButton(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alert.setSupportCancel(false);
        getActivity().getFragmentManager().beginTransaction().add(alert, "ALERT").commit();
    }

	// ----------------------------------------------------------------------------------
	// 数据接口
	// ----------------------------------------------------------------------------------
	private void postOrderListUnpay() {
		// current_state takes its value from UserOrderTotalActivity, so that constant decides
		// which orders this list shows. kkid and user_token come from Patient at the time of each
		// request.
		KKHVolleyClient.newConnection(HttpUrlType.URL_HOST_SHOP, "v2/order/list/")
				.addParameter("os", "android")
				.addParameter("v", 1)
				.addParameter("action", "list")
                .addParameter("current_state", UserOrderTotalActivity.USERINFO_ORDER_TYPE_4_COMPLETE)
                .addParameter("page", mPageNum)
				.addParameter("kkid", Patient.getKkid())
                .addParameter("user_token", Patient.getUserToken())
				.doPost(HttpUrlType.URL_HOST_SHOP, new KKHIOAgent(getActivity(), KKHIOAgent.CENTER_LOADING) {
					@Override
					public void success(JSONObject jsonObject) {
						// Only a status field of 200 counts as success. Any other status goes to
						// the else branch, which behaves like failure but shows no toast.
						if (jsonObject.optInt("status") == 200) {
							JSONArray array = jsonObject.optJSONArray("data");
							List<OrderDetailBean> list = FastJsonUtils.parseList(array.toString(), OrderDetailBean.class);
                            // Page 1 replaces what was collected, and later pages append. For
                            // example, page 1 returns 10 orders, and load-more then asks for page
                            // 2, which returns 4; the list then holds 14 orders.
                            if ( mPageNum == 1 ) {
                                mListSimailar.clear();
                                mPageNum = 1;
                            }
                            mListSimailar.addAll(list);
                            refreshListData(mListSimailar);
							// Fewer than ten orders is read as the last page. In the example, the
							// page of 4 turns load-more off, while a page of 10 keeps it on.
							if (list.size() < 10) {
								mListView.setPullLoadEnable(false);
							} else {
								mListView.setPullLoadEnable(true);
							}
						} else {
                            // On a non-200 status the orders already shown stay; a later page
                            // steps the page number back.
                            mListView.stopRefresh();
                            mListView.stopLoadMore();
                            if (mPageNum > 1) {
                                mPageNum--;
                            }
                            // Passing the unchanged list again re-notifies the adapter and
                            // re-checks the no-data view.
                            refreshListData(mListSimailar);
						}
					}

					@Override
					public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
						// A failed request keeps the visible list, steps a later page back and
						// shows a toast on top of the base handling.
						super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                        mListView.stopRefresh();
                        mListView.stopLoadMore();
                        if (mPageNum > 1) {
                            mPageNum--;
                        }
                        // The list shown before the failed request stays visible; only the page
                        // counter and the refresh indicators change.
                        refreshListData(mListSimailar);
						Toast.makeText(getActivity(), "订单列表失败", Toast.LENGTH_SHORT).show();
					}
				});
	}
    //加入购物车
    private void postAddProductToCart(OrderDetailBean orderDetailBean) {
        // The order's kkid is sent as o_kkid, and on a 200 status the cart opens with the argument
        // 1. Any other status has no visible effect.
        KKHVolleyClient.newConnection(HttpUrlType.URL_HOST_SHOP, "cart/addmultiproduct")
                .addParameter("os", "android")
                .addParameter("v", 1)
                .addParameter("action","addcart")
                .addParameter("o_kkid", orderDetailBean.getKkid())
                .addParameter("kkid",Patient.getKkid())
                .addParameter("user_token", Patient.getUserToken())
                .doPost(HttpUrlType.URL_HOST_SHOP, new KKHIOAgent(getActivity(), KKHIOAgent.CENTER_LOADING) {
                    @Override
                    public void success(JSONObject jsonObject) {
                        if (jsonObject.optInt("status") == 200) {
                            jsonObject.optJSONObject("data");
                            ShoppingCartActivity.startActivity(getActivity(), 1);
                        }
                    }

                    @Override
                    public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                        super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                        Toast.makeText(getActivity(), "创建订单失败", Toast.LENGTH_SHORT).show();
                    }
                });
    }
    /****
     * 再来订单接口
     */
    private void postOrderAnother(final OrderDetailBean orderDetailBean ,int ensure) {
        // ensure is 1 when the request comes from the expired-product dialog.
        KKHVolleyClient.newConnection(HttpUrlType.URL_HOST_SHOP, "v2/order/another")
                .addParameter("action", "another")
                .addParameter("ensure", ensure)
                .addParameter("o_kkid",orderDetailBean.getId_order())
                .addParameter("kkid", Patient.getKkid())
                .addParameter("user_token", Patient.getUserToken())
                .doPost(HttpUrlType.URL_HOST_SHOP, new KKHIOAgent(getActivity(), KKHIOAgent.CENTER_LOADING) {
                    @Override
                    public void success(JSONObject jsonObject) {
                        if (jsonObject.optInt("status") == 200) {
                            JSONObject jsonObject1 = jsonObject.optJSONObject("data");

                            // With is_expired 0 the cart opens, and with 1 the expired-product
                            // dialog appears. Any other value, or a non-200 status, produces no
                            // visible result.
                            int isexpired = jsonObject1.optInt("is_expired");
                            if ( isexpired == 0 ) {
                                //去购物车
                                ShoppingCartActivity.startActivity(getActivity(), 1);
                            } else if ( isexpired == 1 ){
                                JSONArray array = jsonObject1.optJSONArray("expired_product_list");
                                FastJsonUtils.parseList(array.toString(), ProductDetailBean.class);
                                //过期
                                showConfirmDialog(orderDetailBean);
                            }
                        }
                    }

                    @Override
                    public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                        super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                        Toast.makeText(getActivity(), "创建订单列表失败", Toast.LENGTH_SHORT).show();
                    }
                });
    }
	// ----------------------------------------------------------------------------------
	// 适配器
	// ----------------------------------------------------------------------------------
	private class OrderListAdapter extends BaseAdapter {

		private Context mContext;
		private LayoutInflater mInflater;
		/**
		 * refreshData replaces this reference rather than copying the list, so after the first
		 * load the adapter reads the fragment's mListSimailar directly.
		 */
		private List<OrderDetailBean> mList;

		OrderListAdapter(Context context, List<OrderDetailBean> list) {
			mContext = context;
			mInflater = LayoutInflater.from(context);
			mList = list;
		}

		public void refreshData(List<OrderDetailBean> list) {
			mList = list;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public OrderDetailBean getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as the item id, so ids follow the list order.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Recycled rows are rebound in full below, including the product rows and the button
			// listener, so no values from an earlier order remain.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.fragment_4_userorder_paid_item, null);
			}
			final OrderDetailBean orderDetailBean = getItem(position);
			LinearLayout mLinCommodity = (LinearLayout) convertView.findViewById(R.id.linear_commodity);
			TextView txtOrderCode = (TextView) ViewHolder.get(convertView, R.id.userorder_waybill_item_num);
			TextView txtOrderDate = (TextView) ViewHolder.get(convertView, R.id.userorder_waybill_item_date);
			TextView txtOrderPay = (TextView) ViewHolder.get(convertView, R.id.userorder_item_price);
			TextView txtOrderWholePay = (TextView) ViewHolder.get(convertView, R.id.userorder_item_price_delete);
			TextView txtOrderTransPay = (TextView) ViewHolder.get(convertView, R.id.userorder_item_waybill_money);
			ImageView imgOrderPayment = (ImageView) ViewHolder.get(convertView, R.id.userorder_item_zhifu_img);
			Button butOrderTo = (Button) ViewHolder.get(convertView, R.id.userorder_item_confirm);
			// 再来一单
			butOrderTo.setText("再来一单");

			txtOrderCode.setText("订单编号 " + orderDetailBean.getReference());
			txtOrderDate.setText(orderDetailBean.getDate_add());
			txtOrderPay.setText("￥"+orderDetailBean.getTotal_paid_real());
			txtOrderWholePay.setText("￥"+orderDetailBean.getTotal_paid());
			txtOrderWholePay.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);

            if ( orderDetailBean.getTotal_paid_real() < orderDetailBean.getTotal_paid() ) {
                txtOrderWholePay.setText("￥"+orderDetailBean.getTotal_paid());
                txtOrderWholePay.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            } else {
                txtOrderWholePay.setText("");
			}

			txtOrderTransPay.setText("(含运费：￥" + orderDetailBean.getCarrier_fee() + ")");
			// Two payment codes each select their own icon. Any other value falls through to the
			// third icon.
			if (orderDetailBean.getPayment().equals("alipay")) {
				imgOrderPayment.setImageDrawable(getResources().getDrawable(R.drawable.mall_zhifubao_icon));
			} else if (orderDetailBean.getPayment().equals("wx")) {
				imgOrderPayment.setImageDrawable(getResources().getDrawable(R.drawable.mall_weixingzhifu_icon));
			} else {
				imgOrderPayment.setImageDrawable(getResources().getDrawable(R.drawable.mall_applepay_icon));
			}
			// Product rows are rebuilt on every bind from the order's product list.
			this.initList(mInflater, mLinCommodity, orderDetailBean.getOrder_product_list());
			//原价格
			float originalTotal = 0;
			// The summed original prices overwrite the struck-through price set just above, so
			// this block decides what is shown. For products at 30 and 20, originalTotal is 50.0; with
			// total_paid_real 45 the view shows "￥50.0" struck through, and with 50 or more it is
			// blank. The product list must not be null, and an empty list sums to 0.
			for (OrderCreateProductBean bean : orderDetailBean.getOrder_product_list()) {
				originalTotal = originalTotal + bean.getOriginal_wholesale_price();
			}
            if ( orderDetailBean.getTotal_paid_real() < originalTotal ) {
                txtOrderWholePay.setText("￥"+originalTotal);
                txtOrderWholePay.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            } else {
                txtOrderWholePay.setText("");
            }
            // The listener is replaced on each bind, so a recycled row acts on the order it
            // currently shows. The analytics event is logged before the cart request is sent.
            butOrderTo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MobclickAgent.onEvent(getActivity(), "My_Order_Nopay_Payment_Click");
                    postAddProductToCart(orderDetailBean);
                }
            });
			return convertView;
		}

		/**
		 * Removing the old children first stops product rows from piling up when a recycled row is
		 * bound to another order. Each product then gets a newly inflated row.
		 */
		private void initList(LayoutInflater mInflater, LinearLayout mLinear, List<OrderCreateProductBean> layoutList) {
			mLinear.removeAllViews();
			for (OrderCreateProductBean productBean : layoutList) {
				View convertView = mInflater.inflate(R.layout.fragment_4_mall_shopcart_order_item_wuliu, null);
				ImageView imgProduct = (ImageView) ViewHolder.get(convertView, R.id.userorder_item_commodity_img);
				TextView txtProductTitle = (TextView) ViewHolder.get(convertView, R.id.userorder_item_commodity_title);
				TextView txtProductStandard = (TextView) ViewHolder.get(convertView, R.id.userorder_item_commodity_standard);
				TextView txtProductPrice = (TextView) ViewHolder.get(convertView, R.id.userorder_item_commodity_price);
				TextView txtProductWholePrice = (TextView) ViewHolder.get(convertView, R.id.userorder_item_commodity_delete);
				TextView txtProductNum = (TextView) ViewHolder.get(convertView, R.id.userorder_item_commodity_num);

				// p_info must not be null. A null cover image falls back to the default drawable,
				// which is also what the image loader is given.
				if (productBean.getP_info().getCover_img() != null) {
                    ImageManager.imageLoaderNoUrlMap(productBean.getP_info().getCover_img(), imgProduct, R.drawable.default_popular_science);
				} else {
					imgProduct.setImageDrawable(mContext.getResources().getDrawable(R.drawable.default_popular_science));
				}
				txtProductTitle.setText(productBean.getProduct_name());
				if (!TextUtils.isEmpty(productBean.getP_info().getGuige())) {
					txtProductStandard.setText("规格：" + productBean.getP_info().getGuige());
				} else {
					txtProductStandard.setText("");
				}
				txtProductStandard.setText(productBean.getP_info().getGuige());
				txtProductPrice.setText("￥" + productBean.getP_info().getPrice());
				// The wholesale price is struck through only when the unit price is lower. For
				// example, with a price of 8 and a wholesale price of 10, the row shows "￥10.0"
				// struck through; with equal prices the field is blank.
				if (productBean.getP_info().getPrice() < productBean.getP_info().getWholesale_price()) {
					txtProductWholePrice.setText("￥" + productBean.getP_info().getWholesale_price());
					txtProductWholePrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
				} else {
					txtProductWholePrice.setText("");
				}

				// The quantity is shown as "x" followed by the count, for example "x2".
				txtProductNum.setText("x" + productBean.getProduct_quantity());
				convertView.setTag(productBean);
				mLinear.addView(convertView);
			}
		}
	}
}
