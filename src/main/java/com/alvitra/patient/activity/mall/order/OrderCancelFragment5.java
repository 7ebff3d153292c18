/*
 * Shows the signed-in patient's cancelled shop orders in a pull-to-refresh list, fetched one page
 * at a time from the shop host's "v2/order/list/" endpoint. The lazy-load hook and the list's
 * refresh and load-more callbacks all go through postOrderListUnpay, which uses the shared page
 * counter mPageNum and appends each successful page to mListSimailar before handing that list to
 * the adapter. Each order row has a "重新下单" button that posts the order to "cart/addmultiproduct"
 * and opens the shopping cart on a 200 status. postOrderAnother and showConfirmDialog call each
 * other: an expired-product answer raises the dialog, and confirming it re-posts with ensure 1.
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

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderCancelFragment5 extends BaseLazyLoadFragment {

    private LinearLayout mLinearNodata;
    private PullToRefreshListView mListView;
    private OrderListAdapter mAdapter;
    /**
     * One-based page number sent as "page". Refresh resets it to 1, load-more increments it, and a
     * response for page 1 clears the accumulated list.
     */
    int mPageNum = 1;
    /**
     * Orders gathered across all pages loaded so far. After the first successful load, the adapter
     * holds this same list instance, so later appends show after the next notify.
     */
    private List<OrderDetailBean> mListSimailar = new ArrayList<>();

    @Override
    protected int setContentView() {
        return R.layout.fragment_4_mallhome_recommend;
    }

    @Override
    protected void initLayoutView(View rootView) {
        initView(rootView);
    }

    @Override
    protected void lazyLoad() {
        // The first visible load fetches page mPageNum, which is 1 unless a refresh or load-more
        // has already changed it.
        postOrderListUnpay();
    }

    private void initView(View v) {
        mLinearNodata = (LinearLayout) v.findViewById(R.id.search_page_refresh_nodata);
        mListView = (PullToRefreshListView) v.findViewById(R.id.recommend_listview);
        XListViewHeader headerView = new XListViewHeader(getActivity());
        XListViewFooter footView = new XListViewFooter(getActivity());
        mListView.setHeaderView(headerView);
        mListView.setFooterView(footView);
        // 允许刷新
        mListView.setPullRefreshEnable(true);
        // 是否允许加载更多。
        mListView.setPullLoadEnable(false);
        // Load-more stays disabled here; the success handler turns it on only after a page of at
        // least 10 orders arrives.
        mListView.setXListViewListener(new PullToRefreshListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                mPageNum = 1;
                postOrderListUnpay();
                // The refresh indicator stops right after the request is issued, not when the
                // response arrives, so the header can close before the list updates.
                mListView.stopRefresh();
            }

            @Override
            public void onLoadMore() {
                // Requests the next page. If that request fails, the counter stays advanced, so
                // the following load-more skips ahead again.
                mPageNum ++;
                postOrderListUnpay();
                mListView.stopLoadMore();
            }
        });
        // Until the first successful response, the adapter shows its own empty list.
        mAdapter = new OrderListAdapter(getActivity(), new ArrayList<OrderDetailBean>());
        mListView.setAdapter(mAdapter);
    }

    private void refreshListData(List<OrderDetailBean> orderDetailBeans) {
        // A null list is ignored, leaving the adapter contents and the no-data panel as they were.
        if (orderDetailBeans != null) {
            mAdapter.refreshData(orderDetailBeans);
            showHasDataView(orderDetailBeans);
        }
    }

    /**
     * The no-data panel is shown for a null or empty list and hidden when at least one order
     * exists.
     */
    private void showHasDataView(List<OrderDetailBean> orders) {
        if (orders != null) {
            if (orders.size() > 0) {
                mLinearNodata.setVisibility(View.GONE);
            } else {
                mLinearNodata.setVisibility(View.VISIBLE);
            }
        } else {
            mLinearNodata.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Asks whether to keep buying when the order holds an expired product; only the positive
     * button does anything.
     */
    private void showConfirmDialog(final OrderDetailBean detailBean) {
        KKHAlertDialogFragment alert = new KKHAlertDialogFragment();
        alert.setMessage("当前有商品过期，是否继续购买");
        alert.setPositiveButtonText("确定");
        alert.setPositiveButton(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Re-sends the same order with ensure set to 1, after the user has accepted the
                // expired items.
                postOrderAnother(detailBean, 1);
            }
        });
        alert.setNegativeButtonText("取消");
        alert.setNegativeButton(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        alert.setSupportCancel(false);
        // The dialog is added through the host activity's fragment manager under the tag "ALERT".
        getActivity().getFragmentManager().beginTransaction().add(alert, "ALERT").commit();
    }

    /** 订单列表 */
    private void postOrderListUnpay() {
        // Requests one page of orders whose current_state is the cancelled type, identified by the
        // patient's kkid and user token.
        KKHVolleyClient
                .newConnection(HttpUrlType.URL_HOST_SHOP, "v2/order/list/")
                .addParameter("os", "android")
                .addParameter("v", 1)
                .addParameter("action", "list")
                .addParameter("current_state", UserOrderTotalActivity.USERINFO_ORDER_TYPE_5_CANCEL)
                .addParameter("page", mPageNum)
                .addParameter("kkid", Patient.getKkid())
                .addParameter("user_token", Patient.getUserToken())
                .doPost(HttpUrlType.URL_HOST_SHOP,
                        new KKHIOAgent(getActivity(), KKHIOAgent.CENTER_LOADING) {

                            @Override
                            public void success(JSONObject jsonObject) {
                                int reason = jsonObject.optInt("status");
                                if (reason == 200) {
                                    JSONArray array = jsonObject.optJSONArray("data");
                                    // The "data" array is parsed into order beans with the
                                    // FastJson helper.
                                    List<OrderDetailBean> list = FastJsonUtils.parseList(array.toString(), OrderDetailBean.class);
                                    // Page 1 means a fresh load or a refresh, so earlier pages are
                                    // dropped and the new page replaces them rather than being
                                    // appended.
                                    if (mPageNum == 1) {
                                        mListSimailar.clear();
                                        mPageNum = 1;
                                    }
                                    mListSimailar.addAll(list);
                                    // Passing the accumulated list makes the adapter point at
                                    // mListSimailar itself and updates the no-data panel.
                                    refreshListData(mListSimailar);
                                    // A page of fewer than 10 orders is treated as the last one.
                                    // For example, 10 orders keep load-more on, while 7 turn it
                                    // off.
                                    if (list.size() < 10) {
                                        mListView.setPullLoadEnable(false);
                                    } else {
                                        mListView.setPullLoadEnable(true);
                                    }
                                } else {
                                    // On a non-200 status the adapter gets a new empty list and
                                    // the no-data panel appears, but mListSimailar keeps its
                                    // earlier orders, so a later page-2 success appends to them.
                                    mListView.stopRefresh();
                                    mListView.stopLoadMore();
                                    refreshListData(new ArrayList<OrderDetailBean>());
                                }
                            }

                            @Override
                            public void failure(boolean timeout, int errorCode, String errorMsgToUser, JSONObject obj) {
                                super.failure(timeout, errorCode, errorMsgToUser, obj);
                                mListView.stopRefresh();
                                mListView.stopLoadMore();
                                // Network or agent failures clear the visible list the same way as
                                // a non-200 status, and a short toast reports the failure.
                                refreshListData(new ArrayList<OrderDetailBean>());
                                Toast.makeText(getActivity(), "订单列表失败", Toast.LENGTH_SHORT).show();
                            }
                        });
    }

    /**
     * ensureType is sent as "ensure". If the response says nothing is expired (is_expired 0), the cart
     * opens. If it is 1, the user is asked to confirm. Any other value, and any non-200 status,
     * does nothing.
     */
    private void postOrderAnother(final OrderDetailBean detailBean, int ensureType) {
        // Identifies the order by its id_order value, unlike the add-to-cart request, which sends
        // the order's kkid.
        KKHVolleyClient
                .newConnection(HttpUrlType.URL_HOST_SHOP, "v2/order/another")
                .addParameter("action", "another")
                .addParameter("ensure", ensureType)
                .addParameter("o_kkid", detailBean.getId_order())
                .addParameter("kkid", Patient.getKkid())
                .addParameter("user_token", Patient.getUserToken())
                .doPost(HttpUrlType.URL_HOST_SHOP,
                        new KKHIOAgent(getActivity(), KKHIOAgent.CENTER_LOADING) {

                            @Override
                            public void success(JSONObject jsonObject) {
                                int status = jsonObject.optInt("status");
                                if (status == 200) {
                                    JSONObject object = jsonObject.optJSONObject("data");
                                    int isexpired = object.optInt("is_expired");
                                    if (isexpired == 0) {
                                        // The cart screen is opened with the argument 1 from both
                                        // this path and the add-to-cart path.
                                        ShoppingCartActivity.startActivity(getActivity(), 1);
                                    } else if (isexpired == 1) {
                                        JSONArray array = object.optJSONArray("expired_product_list");
                                        List<ProductDetailBean> list = FastJsonUtils.parseList(array.toString(), ProductDetailBean.class);
                                        showConfirmDialog(detailBean);
                                    }
                                }
                            }

                            @Override
                            public void failure(boolean timeout, int errorCode, String errorMsgToUser, JSONObject obj) {
                                super.failure(timeout, errorCode, errorMsgToUser, obj);
                                Toast.makeText(getActivity(), "创建订单列表失败", Toast.LENGTH_SHORT).show();
                            }
                        });
    }

    /**
     * Runs when a row's reorder button is pressed. Any 200 status opens the cart; the returned
     * data is read but not otherwise used.
     */
    private void postAddProductToCart(OrderDetailBean detailBean) {
        KKHVolleyClient
                .newConnection(HttpUrlType.URL_HOST_SHOP, "cart/addmultiproduct")
                .addParameter("os", "android")
                .addParameter("v", 1)
                .addParameter("action", "addcart")
                .addParameter("o_kkid", detailBean.getKkid())
                .addParameter("kkid", Patient.getKkid())
                .addParameter("user_token", Patient.getUserToken())
                .doPost(HttpUrlType.URL_HOST_SHOP,
                        new KKHIOAgent(getActivity(), KKHIOAgent.CENTER_LOADING) {

                            @Override
                            public void success(JSONObject json) {
                                int reason = json.optInt("status");
                                if (reason == 200) {
                                    JSONObject jsonObject = json.optJSONObject("data");
                                    ShoppingCartActivity.startActivity(getActivity(), 1);
                                }
                            }

                            @Override
                            public void failure(boolean timeout, int errorCode, String errorMsgToUser, JSONObject obj) {
                                super.failure(timeout, errorCode, errorMsgToUser, obj);
                                Toast.makeText(getActivity(), "创建订单失败", Toast.LENGTH_SHORT).show();
                            }
                        });
    }

    /**
     * Builds one row per order, with a nested vertical list of that order's products filled in by
     * initList.
     */
    private class OrderListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private List<OrderDetailBean> mList;
        private Context mContext;

        OrderListAdapter(Context context, List<OrderDetailBean> list) {
            mContext = context;
            mInflater = LayoutInflater.from(context);
            mList = list;
        }

        public void refreshData(List<OrderDetailBean> list) {
            // Swaps the backing list reference instead of copying it, then asks the list view to
            // redraw.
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
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // A fresh row is inflated only when the list view has no recycled row to hand
                // back; otherwise every field below is overwritten.
                convertView = mInflater.inflate(R.layout.fragment_4_userorder_paid_item, null);
            }
            final OrderDetailBean orderDetailBean = getItem(position);
            LinearLayout mLinCommodity = (LinearLayout) convertView.findViewById(R.id.linear_commodity);
            TextView txtOrderCode = ViewHolder.get(convertView, R.id.userorder_waybill_item_num);
            TextView txtOrderDate = ViewHolder.get(convertView, R.id.userorder_waybill_item_date);
            TextView txtOrderPay = ViewHolder.get(convertView, R.id.userorder_item_price);
            TextView txtOrderWholePay = ViewHolder.get(convertView, R.id.userorder_item_price_delete);
            TextView txtOrderTransPay = ViewHolder.get(convertView, R.id.userorder_item_waybill_money);
            ImageView imgOrderPayment = ViewHolder.get(convertView, R.id.userorder_item_zhifu_img);
            Button butOrderTo = ViewHolder.get(convertView, R.id.userorder_item_confirm);
            // Each row's button is relabelled for reordering, because the shared item layout is
            // also used for paid orders.
            butOrderTo.setText("重新下单");

            txtOrderCode.setText("订单编号 " + orderDetailBean.getReference());
            txtOrderDate.setText(orderDetailBean.getDate_add());
            txtOrderPay.setText("￥" + orderDetailBean.getTotal_paid_real());
            // This struck-through total, based on total_paid, is always replaced by the
            // originalTotal check further down.
            if (orderDetailBean.getTotal_paid_real() < orderDetailBean.getTotal_paid()) {
                txtOrderWholePay.setText("￥" + orderDetailBean.getTotal_paid());
                // setFlags replaces all paint flags with strike-through. The flag is never cleared
                // on recycled rows, but the else branches blank the text, so nothing struck shows.
                txtOrderWholePay.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG); // 设置中划线。
            } else {
                txtOrderWholePay.setText("");
            }
            txtOrderTransPay.setText("(含运费：￥" + orderDetailBean.getCarrier_fee() +")");

            // The "alipay" and "wx" payment values get their own icons; any other value falls
            // through to the third icon.
            if (orderDetailBean.getPayment().equals("alipay")) {
                imgOrderPayment.setImageDrawable(getResources().getDrawable(R.drawable.mall_zhifubao_icon));
            } else if (orderDetailBean.getPayment().equals("wx")) {
                imgOrderPayment.setImageDrawable(getResources().getDrawable(R.drawable.mall_weixingzhifu_icon));
            } else {
                imgOrderPayment.setImageDrawable(getResources().getDrawable(R.drawable.mall_applepay_icon));
            }

            // Rebuilds the product sub-rows for this order inside the row's commodity container.
            initList(mInflater, mLinCommodity, orderDetailBean.getOrder_product_list());

            // Adds up each product's original wholesale price, once per product line. For example,
            // real paid 80 with lines of 50 and 40 gives 90.0, so "￥90.0" is shown struck through;
            // a real paid of 90 or more blanks it.
            float originalTotal = 0;
            for (OrderCreateProductBean productBean : orderDetailBean.getOrder_product_list()) {
                originalTotal += productBean.getOriginal_wholesale_price();
            }
            if (orderDetailBean.getTotal_paid_real() < originalTotal) {
                txtOrderWholePay.setText("￥" + originalTotal);
                txtOrderWholePay.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG); // 设置中划线。
            } else {
                txtOrderWholePay.setText("");
            }
            // The listener is set again on every bind, so a recycled row always reorders the order
            // it currently shows.
            butOrderTo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    postAddProductToCart(orderDetailBean);
                }
            });
            return convertView;
        }

        private void initList(LayoutInflater mInflater, LinearLayout mLinear, List<OrderCreateProductBean> layoutList) {
            // Recycled rows still hold the previous order's product views, so they are removed
            // first; otherwise products from several orders would pile up.
            mLinear.removeAllViews();
            for (final OrderCreateProductBean productBean : layoutList) {
                // A new sub-row is inflated for every product on every bind, because these
                // sub-rows are not recycled.
                View convertView = mInflater.inflate(R.layout.fragment_4_mall_shopcart_order_item_wuliu, null);
                ImageView imgProduct = ViewHolder.get(convertView,
                        R.id.userorder_item_commodity_img);
                TextView txtProductTitle = ViewHolder.get(convertView,
                        R.id.userorder_item_commodity_title);
                TextView txtProductStandard = ViewHolder.get(convertView,
                        R.id.userorder_item_commodity_standard);
                TextView txtProductPrice = ViewHolder.get(convertView,
                        R.id.userorder_item_commodity_price);
                TextView txtProductWholePrice = ViewHolder.get(convertView,
                        R.id.userorder_item_commodity_delete);
                TextView txtProductNum = ViewHolder.get(convertView,
                        R.id.userorder_item_commodity_num);

                // A missing cover image URL falls back to the default drawable; otherwise the
                // image manager loads the URL with that drawable as its placeholder.
                if (productBean.getP_info().getCover_img() != null) {
                    ImageManager.imageLoaderNoUrlMap(productBean.getP_info().getCover_img(), imgProduct, R.drawable.default_popular_science);
                } else {
                    imgProduct.setImageDrawable(mContext.getResources().getDrawable(R.drawable.default_popular_science));
                }
                txtProductTitle.setText(productBean.getProduct_name());
                // The spec line ("规格：") is shown only for a non-empty guige value and is blanked
                // otherwise.
                if (!TextUtils.isEmpty(productBean.getP_info().getGuige())) {
                    txtProductStandard.setText("规格：" + productBean.getP_info().getGuige());
                } else {
                    txtProductStandard.setText("");
                }
                txtProductPrice.setText("￥" + productBean.getP_info().getPrice());
                // The wholesale price is shown struck through only when the current price is below
                // it. For example, price 30 with wholesale 45 shows "￥45" struck through.
                if (productBean.getP_info().getPrice() < productBean.getP_info().getWholesale_price()) {
                    txtProductWholePrice.setText("￥" + productBean.getP_info().getWholesale_price());
                    txtProductWholePrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG); // 设置中划线。
                } else {
                    txtProductWholePrice.setText("");
                }

                txtProductNum.setText("x" + productBean.getProduct_quantity());

                // Each product view carries its product bean as a tag, so it can be read back from
                // the view.
                convertView.setTag(productBean);
                mLinear.addView(convertView);
            }
        }
    }
}
