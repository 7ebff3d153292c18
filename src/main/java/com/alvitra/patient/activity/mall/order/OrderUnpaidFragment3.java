/*
 * Lists the signed-in patient's unpaid mall orders page by page and lets the user pay one through
 * a bottom popup offering WeChat or Alipay. Pulling down resets mPageNum to 1 and pulling up
 * advances it; postOrderListUnpay then posts that page and merges the parsed orders into
 * mListSimailar, which the adapter shows. Each row's pay button opens showPaymentMethod, and
 * tapping a method calls postPayOrder with the matching channel string, whose reply is passed to
 * Pingpp.createPayment. The static payMethodSelect is shared by getView, the popup's select
 * methods and getPayMethodSelect.
 */
package com.alvitra.patient.activity.mall.order;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.alvitra.patient.MyApplication;
import com.alvitra.patient.R;
import com.alvitra.patient.activity.mall.ShopResultActivity;
import com.alvitra.patient.activity.mall.base.BaseLazyLoadFragment;
import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.http.HttpUrlType;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.http.KKHVolleyClient;
import com.alvitra.patient.model.mall.OrderCreateProductBean;
import com.alvitra.patient.model.mall.OrderDetailBean;
import com.alvitra.patient.ui.PullToRefreshListView;
import com.alvitra.patient.ui.XListViewFooter;
import com.alvitra.patient.ui.XListViewHeader;
import com.alvitra.patient.util.ViewHolder;
import com.alvitra.patient.utility.ImageManager;
import com.alvitra.patient.utility.SystemServiceUtil;
import com.alvitra.patient.utility.json.FastJsonUtils;
import com.pingplusplus.android.Pingpp;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * CLASS: 我的订单，未支付，fragment
 */
public class OrderUnpaidFragment3 extends BaseLazyLoadFragment {

	/**
	 * The two values payMethodSelect takes; getPayMethodSelect turns 0 into "wx" and 1 into
	 * "alipay".
	 */
	private final static int TYPE_WECHAT = 0;
	private final static int TYPE_ALIPAY = 1;

	/**
	 * Static, so every instance of this fragment shares it; getView writes it for each row it
	 * binds, selectAlipay and selectWechat write it from the popup, and the pay button and
	 * getPayMethodSelect read it.
	 */
	private static int payMethodSelect = TYPE_WECHAT;

	private LinearLayout mLinearNodata;// 无数据页面

	private PullToRefreshListView mListView;

	private OrderListAdapter mAdapter;

	// 支付pop窗口相关
	private PopupWindow popPay;
	/**
	 * Assigned each time showPaymentMethod inflates the popup; selectAlipay and selectWechat use
	 * them, so those two may only run after the popup's views are looked up.
	 */
	private ImageView imgAlipaySelect;
	private ImageView imgWechatSelect;
	private ImageView imgAppleSelect;
	// 列表加载
	int mPageNum = 1;

	/**
	 * Holds every order loaded so far across pages; after the first successful load the adapter
	 * holds this same list, so changes here are what the list shows.
	 */
	private List<OrderDetailBean> mListSimailar = new ArrayList<OrderDetailBean>();

	@Override
	protected int setContentView() {
		return R.layout.fragment_4_mallhome_recommend;
	}

	@Override
	protected void initLayoutView(View contentView) {
		initView(contentView);
	}

	@Override
	protected void lazyLoad() {
		// Uses whatever mPageNum currently holds, which is 1 until a pull changes it.
		postOrderListUnpay();
	}

	@Override
	protected void stopLoad() {
		super.stopLoad();
	}

	/**
	 * 初始化view
	 */
	private void initView(View contentView) {
		mLinearNodata = (LinearLayout) contentView.findViewById(R.id.search_page_refresh_nodata);
		mListView = (PullToRefreshListView) contentView.findViewById(R.id.recommend_listview);

		// 下拉刷新view
		XListViewHeader headerView = new XListViewHeader(getActivity());
		XListViewFooter footView = new XListViewFooter(getActivity());
		mListView.setHeaderView(headerView);
		mListView.setFooterView(footView);
		mListView.setPullRefreshEnable(true);
		// Load-more starts off and is switched on only after a page comes back with at least 10
		// orders.
		mListView.setPullLoadEnable(false);
		mListView.setXListViewListener(new PullToRefreshListView.IXListViewListener() {

			@Override
			public void onRefresh() {
				// Going back to page 1 makes the success handler clear the accumulated orders
				// before adding the reply.
				mPageNum = 1;
				postOrderListUnpay();
				// Called straight after the request is issued, so the header closes without
				// waiting for the reply.
				mListView.stopRefresh();
			}

			@Override
			public void onLoadMore() {
				// The page is advanced before the request; both error paths step it back when it
				// is above 1.
				mPageNum++;
				postOrderListUnpay();
				mListView.stopLoadMore();
			}
		});

		// The adapter starts with its own empty list; refreshListData later swaps in
		// mListSimailar.
		mAdapter = new OrderListAdapter(getActivity(), new ArrayList<OrderDetailBean>());
		mListView.setAdapter(mAdapter);
	}

	/**
	 * 选择支付方式
	 * 
	 * @param bean 待支付的订单
	 * @param PAY_METHOD_SELECT 默认选中的支付方式
	 */
	private void showPaymentMethod(final OrderDetailBean bean,
			int PAY_METHOD_SELECT) {
		View view = SystemServiceUtil.getLayoutInflater().inflate(R.layout.pop_payment_method, null);
		ImageView imgBack = (ImageView) view.findViewById(R.id.pop_payment_left_back);

		// 支付方式选择
		LinearLayout linearPayAlipay = (LinearLayout) view.findViewById(R.id.zhifu_alipay_linear);
		LinearLayout linearPayWechat = (LinearLayout) view.findViewById(R.id.zhifu_wechat_linear);
		// 苹果支付，显示苹果支付的价格
		TextView view2 = (TextView) view.findViewById(R.id.zhifu_apple_num);

		imgAlipaySelect = (ImageView) view.findViewById(R.id.zhifu_alipay_img_select);
		imgWechatSelect = (ImageView) view.findViewById(R.id.zhifu_wechat_img_select);

		// Marks the preselected method; any other value leaves both markers as the layout draws
		// them.
		switch (PAY_METHOD_SELECT) {
		case TYPE_WECHAT:
			selectWechat();
			break;
		case TYPE_ALIPAY:
			selectAlipay();
			break;

		default:
			break;
		}
		popPay = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
				true);
		popPay.setBackgroundDrawable(new ColorDrawable());
		popPay.setOutsideTouchable(false);
		popPay.setAnimationStyle(R.style.pop_bottom);
		popPay.showAtLocation(mListView, Gravity.BOTTOM, 0, 0);

		WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
		// Dims the activity to 70% while the popup is up; the dismiss listener restores full
		// opacity however the popup closes.
		lp.alpha = 0.7f;
		getActivity().getWindow().setAttributes(lp);

		imgBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				popPay.dismiss();
			}
		});

		popPay.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
				lp.alpha = 1f;
				getActivity().getWindow().setAttributes(lp);
			}
		});

		// The popup closes first, then selectAlipay sets payMethodSelect so getPayMethodSelect
		// yields "alipay" for the request.
		linearPayAlipay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dimissPaymentPop(); // 关闭pop窗口
				selectAlipay();
				postPayOrder(bean,getPayMethodSelect());
			}
		});
		
		linearPayWechat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dimissPaymentPop(); // 关闭pop窗口
				selectWechat();
				// Logs an analytics event for the WeChat choice only; the Alipay branch logs none.
				MobclickAgent.onEvent(getActivity(), "My_Order_Nopay_Payment_Popup_WeChat_Click");
				postPayOrder(bean, getPayMethodSelect());
			}
		});
	}

	/**
	 * Any value other than the two types falls back to "wx".
	 */
	private String getPayMethodSelect() {
		String paymentChannel = "wx";
		switch (payMethodSelect) {
		case TYPE_WECHAT:
			paymentChannel = "wx";
			break;
		case TYPE_ALIPAY:
			paymentChannel = "alipay";
			break;
		default:
			break;
		}
		return paymentChannel;
	}
	/**
	 * 关闭支付pop窗口
	 */
	private void dimissPaymentPop() {
		// Guards the case where the popup was never created.
		if (popPay != null) {
			popPay.dismiss();
		}
	}
	
	private void selectAlipay() {
		imgAlipaySelect.setImageDrawable(getResources().getDrawable(R.drawable.xuanze_h_icon));
		imgWechatSelect.setImageDrawable(getResources().getDrawable(R.drawable.xuanze_icon));
		payMethodSelect = TYPE_ALIPAY;
	}

	private void selectWechat() {
		imgWechatSelect.setImageDrawable(getResources().getDrawable(R.drawable.xuanze_h_icon));
		imgAlipaySelect.setImageDrawable(getResources().getDrawable(R.drawable.xuanze_icon));
		payMethodSelect = TYPE_WECHAT;
	}

	/**
	 * A null list leaves both the adapter and the no-data panel unchanged.
	 */
	private void refreshListData(List<OrderDetailBean> listProduct) {
		if (listProduct != null) {
			mAdapter.refreshData(listProduct);
			showHasDataView(listProduct);
		}
	}

	/**
	 * The no-data panel shows for a null or empty list and hides once there is at least one order.
	 */
	private void showHasDataView(List<OrderDetailBean> data) {
		if (null != data) {
			if (data.size() > 0) {
				mLinearNodata.setVisibility(View.GONE);
			} else {
				mLinearNodata.setVisibility(View.VISIBLE);
			}
		} else {
			mLinearNodata.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 获取未支付 订单
	 */
	private void postOrderListUnpay() {
		// Requests one page of orders in the unpaid state, identified by the patient's kkid and
		// token.
		KKHVolleyClient
				.newConnection(HttpUrlType.URL_HOST_SHOP, "v2/order/list/")
				.addParameter("os", "android")
				.addParameter("v", 1)
				.addParameter("action", "list")
				.addParameter("current_state",
						UserOrderTotalActivity.USERINFO_ORDER_TYPE_1_UNPAY)
				.addParameter("page", mPageNum)
				.addParameter("kkid", Patient.getKkid())
				.addParameter("user_token", Patient.getUserToken())
				.doPost(HttpUrlType.URL_HOST_SHOP,
						new KKHIOAgent(getActivity(), KKHIOAgent.CENTER_LOADING) {

							@Override
							public void success(JSONObject responseStr) {
								// Only status 200 counts as success; the "data" array is parsed
								// into order beans.
								if (responseStr.optInt("status") == 200) {
									JSONArray jsonArray = responseStr
											.optJSONArray("data");

									List<OrderDetailBean> list = FastJsonUtils
											.parseList(jsonArray.toString(),
													OrderDetailBean.class);

									if (mPageNum == 1) {
										mListSimailar.clear();
										mPageNum = 1;
									}
									mListSimailar.addAll(list);
									refreshListData(mListSimailar);
									// A page of fewer than 10 orders is taken as the last: 7
									// orders turns load-more off, 10 leaves it on.
									if (list.size() < 10) {
										mListView.setPullLoadEnable(false);
									} else {
										mListView.setPullLoadEnable(true);
									}
								} else {
									// On a non-200 status the orders already shown stay; a later
									// page steps the page number back.
									mListView.stopRefresh();
									mListView.stopLoadMore();
									if (mPageNum > 1) {
										mPageNum--;
									}
									refreshListData(mListSimailar);
									Toast.makeText(getActivity(), "订单列表失败",
											Toast.LENGTH_SHORT).show();
								}
							}

							@Override
							public void failure(boolean isResponse,
									int errorCode, String errorMsg,
									JSONObject responseStr) {
								// The base handling runs first, then the list state is restored
								// the same way as for a non-200 status.
								super.failure(isResponse, errorCode, errorMsg,
										responseStr);
								mListView.stopRefresh();
								mListView.stopLoadMore();
								// For example, a failed load of page 3 returns mPageNum to 2, so
								// the next pull up asks for page 3 again.
								if (mPageNum > 1) {
									mPageNum--;
								}
								refreshListData(mListSimailar);
								Toast.makeText(getActivity(), "订单列表失败",
										Toast.LENGTH_SHORT).show();
							}
						});
	}

	private class OrderListAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private Context mContext;

		private List<OrderDetailBean> mList;

		OrderListAdapter(Context context, List<OrderDetailBean> data) {
			mContext = context;
			mInflater = LayoutInflater.from(context);
			this.mList = data;
		}

		/**
		 * Keeps the passed list itself rather than a copy, then redraws.
		 */
		public void refreshData(List<OrderDetailBean> data) {
			this.mList = data;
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
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are inflated only when none is recycled; every field is set again below so a
			// recycled row shows nothing from its earlier order.
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.fragment_4_userorder_paid_item, null);
			}

			final OrderDetailBean orderDetailBean = getItem(position);

			LinearLayout mLinCommodity = (LinearLayout) convertView
					.findViewById(R.id.linear_commodity);// 存放商品列表的布局view

			// 订单编号
			TextView txtOrderCode = ViewHolder.get(convertView,
					R.id.userorder_waybill_item_num);
			// 下单日期
			TextView txtOrderDate = ViewHolder.get(convertView,
					R.id.userorder_waybill_item_date);
			// 实际订单价格
			TextView txtOrderPay = ViewHolder.get(convertView,
					R.id.userorder_item_price);
			// 删除线，原价
			TextView txtOrderWholePay = ViewHolder.get(convertView,
					R.id.userorder_item_price_delete);
			// 运费、wuliu运费
			TextView txtOrderTransPay = ViewHolder.get(convertView,
					R.id.userorder_item_waybill_money);
			// 订单支付方式
			ImageView imgOrderPayment = ViewHolder.get(convertView,
					R.id.userorder_item_zhifu_img);

			Button butOrderTo = ViewHolder.get(convertView,
					R.id.userorder_item_confirm);
			butOrderTo.setText("去支付");

			txtOrderCode.setText("订单编号 " + orderDetailBean.getReference());
			txtOrderDate.setText(orderDetailBean.getDate_add());
			txtOrderPay.setText("￥" + orderDetailBean.getTotal_paid_real());
			txtOrderTransPay.setText("(含运费：￥" + orderDetailBean.getCarrier_fee()
					+ ")");
			// Sets both the payment icon and payMethodSelect from the order's stored method; "wx"
			// and any unknown value both get WeChat.
			if (orderDetailBean.getPayment().equals("alipay")) {
				payMethodSelect = TYPE_ALIPAY;
				imgOrderPayment.setImageDrawable(getResources().getDrawable(R.drawable.mall_zhifubao_icon));
			} else if (orderDetailBean.getPayment().equals("wx")) {
				payMethodSelect = TYPE_WECHAT;
				imgOrderPayment.setImageDrawable(getResources().getDrawable(R.drawable.mall_weixingzhifu_icon));
			}else{
				payMethodSelect = TYPE_WECHAT;
				imgOrderPayment.setImageDrawable(getResources().getDrawable(R.drawable.mall_weixingzhifu_icon));
			}

			// 商品列表
			initList(mInflater, mLinCommodity, orderDetailBean.getOrder_product_list());

			// 显示总原价格
			float originalTotal = 0f;
			// Adds each product's original wholesale price once, whatever its quantity: products
			// at 30 and 20 give 50.
			for (OrderCreateProductBean bean : orderDetailBean.getOrder_product_list()) {
				originalTotal = originalTotal + bean.getOriginal_wholesale_price();
			}
			// With 50 as the original total and 45 paid, "￥50.0" shows struck through; otherwise
			// the text is cleared, so a strike flag left on a recycled row shows nothing.
			if (orderDetailBean.getTotal_paid_real() < originalTotal) {
				txtOrderWholePay.setText("￥" + originalTotal);
				txtOrderWholePay.getPaint().setFlags(
						Paint.STRIKE_THRU_TEXT_FLAG);
			} else {
				txtOrderWholePay.setText("");
			}

			// 去支付
			butOrderTo.setOnClickListener(new View.OnClickListener() {
				// Passes payMethodSelect as it stands at click time, which is the last value
				// written by getView or by a popup choice.
				@Override
				public void onClick(View v) {
					// 支付方式 付款
					showPaymentMethod(orderDetailBean, payMethodSelect);
				}
			});

			return convertView;
		}

		/**
		 * 展示购物车列表的商品信息
		 */
		private void initList(LayoutInflater mInflater,LinearLayout mLinear, List<OrderCreateProductBean> layoutList) {
			// Needed because a recycled row still holds the product views of the order it showed
			// before.
			mLinear.removeAllViews();// 清空旧的商品视图
			for (OrderCreateProductBean entity : layoutList) {
				View convertView = mInflater.inflate(R.layout.fragment_4_mall_shopcart_order_item_wuliu, null);

				ImageView imgProduct = ViewHolder.get(convertView, R.id.userorder_item_commodity_img);
				// 商品名称
				TextView txtProductTitle = ViewHolder.get(convertView, R.id.userorder_item_commodity_title);
				// 选中商品的规格
				TextView txtProductStandard = ViewHolder.get(convertView, R.id.userorder_item_commodity_standard);
				// 商品价格
				TextView txtProductPrice = ViewHolder.get(convertView, R.id.userorder_item_commodity_price);
				// 商品原价格，删除线
				TextView txtProductWholePrice = ViewHolder.get(convertView, R.id.userorder_item_commodity_delete);
				// 商品数量
				TextView txtProductNum = ViewHolder.get(convertView, R.id.userorder_item_commodity_num);

				// 商品图片链接
				if (entity.getP_info().getCover_img() != null) {
					// A non-null cover image is loaded with the placeholder as fallback; a null
					// one shows the placeholder directly.
					ImageManager.imageLoaderNoUrlMap(entity.getP_info().getCover_img(), imgProduct, R.drawable.default_popular_science);
				} else {
					imgProduct.setImageDrawable(mContext.getResources().getDrawable(R.drawable.default_popular_science));
				}
				// 名称
				txtProductTitle.setText(entity.getProduct_name());
				// 规格
				if (!TextUtils.isEmpty(entity.getP_info().getGuige())) {
					txtProductStandard.setText("规格：" + entity.getP_info().getGuige());
				} else {
					txtProductStandard.setText("");
				}

				// 显示未普通会员时的价格
				txtProductPrice.setText("￥" + entity.getP_info().getPrice());
				// The struck wholesale price shows only when the product's price is below it.
				if (entity.getP_info().getPrice() < entity.getP_info().getWholesale_price()) {
					txtProductWholePrice.setText("￥" + entity.getP_info().getWholesale_price());
					txtProductWholePrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
				} else {
					txtProductWholePrice.setText("");
				}

				// 商品总数
				txtProductNum.setText("x" + entity.getProduct_quantity());

				convertView.setTag(entity);
				mLinear.addView(convertView);
			}
		}
	}

	/**
	 * 订单支付post
	 */
	private void postPayOrder(OrderDetailBean bean, String paymentChannel) {

		// The WeChat open id kept on the application object is sent as open_id with every pay
		// request, whichever channel is chosen.
		String wxOpenId = MyApplication.getInstance().wxOpenId;
		KKHVolleyClient.newConnection(HttpUrlType.URL_HOST_SHOP, "v2/order/view/")
				.addParameter("os", "android").addParameter("v", 1)
				.addParameter("action", "pay")
				.addParameter("o_kkid", bean.getKkid())
				.addParameter("open_id", wxOpenId)
				.addParameter("payment_channel", paymentChannel)
				.addParameter("kkid", Patient.getKkid())
				.addParameter("user_token", Patient.getUserToken())
				.doPost(HttpUrlType.URL_HOST_SHOP, new KKHIOAgent(getActivity(), KKHIOAgent.CENTER_LOADING) {

					@Override
					public void success(JSONObject responseStr) {

						// On status 200 the "pay" object under data.order is handed as a string to
						// Pingpp.createPayment; any other status opens ShopResultActivity with 0.
						if (responseStr.optInt("status") == 200) {

							JSONObject json_data = responseStr.optJSONObject("data");
							JSONObject json_order = json_data.optJSONObject("order");
							JSONObject jsonWechat = json_order.optJSONObject("pay");
							Pingpp.createPayment(getActivity(),jsonWechat.toString());
						} else {
							ShopResultActivity.startActivity(getActivity(), 0);
						}
					}

					@Override
					public void failure(boolean isResponse, int errorCode,
							String errorMsg, JSONObject responseStr) {

						// A failed request shows a toast and opens the same result page with 0 as
						// a non-200 status does.
						super.failure(isResponse, errorCode, errorMsg,responseStr);
						Toast.makeText(getActivity(), "支付订单失败", Toast.LENGTH_SHORT).show();
						// 跳转到提交失败的页面
						ShopResultActivity.startActivity(getActivity(), 0);
					}
				});

	}
}
