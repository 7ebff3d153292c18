/*
 * Shows one customer's orders for a single order state as a paged, pull-to-refresh list, and lets
 * the user re-order or look up logistics from it. The list is loaded through lazyLoad and the two
 * list listeners, which all call postOrderListPaid with the shared mPageNum. Each successful page
 * is appended to mListSimailar, and the adapter is then pointed at that same list, so the fragment
 * and the adapter share one list of orders. The re-order flow runs postOrderAnother, then either
 * opens the shopping cart or shows showConfirmDialog, whose positive button sends the same request
 * again with ensure set to 1.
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alvitra.patient.R;
import com.alvitra.patient.activity.mall.ShoppingCartActivity;
import com.alvitra.patient.activity.mall.base.BaseLazyLoadFragment;
import com.alvitra.patient.dialog.CommodityLogisticDialog;
import com.alvitra.patient.dialog.KKHAlertDialogFragment;
import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.http.HttpUrlType;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.http.KKHVolleyClient;
import com.alvitra.patient.model.LogisticModel;
import com.alvitra.patient.model.mall.OrderCreateProductBean;
import com.alvitra.patient.model.mall.OrderDetailBean;
import com.alvitra.patient.model.mall.ProductDetailBean;
import com.alvitra.patient.ui.PullToRefreshListView;
import com.alvitra.patient.ui.XListViewFooter;
import com.alvitra.patient.ui.XListViewHeader;
import com.alvitra.patient.util.ViewHolder;
import com.alvitra.patient.utility.ImageManager;
import com.alvitra.patient.utility.MyHandlerManager;
import com.alvitra.patient.utility.json.FastJsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderUnreceivefragment2 extends BaseLazyLoadFragment {

    private PullToRefreshListView mListView;
    private OrderListAdapter mAdapter;
    private LinearLayout mLinearNodata;
    private CommodityLogisticDialog setmealDialog;

    /**
     * The current page sent as "page". It starts at 1, a refresh resets it to 1, load-more raises
     * it, and a failed or non-200 response lowers it again, but never below 1.
     */
    int mPageNum = 1;

    /**
     * Holds every order loaded so far, across all pages. After the first refreshData the adapter
     * reads this same list, so clear and addAll here change what the rows show once
     * notifyDataSetChanged runs.
     */
    private List<OrderDetailBean> mListSimailar = new ArrayList<>();

    @Override
    protected int setContentView() {
        // The inflated layout must contain search_page_refresh_nodata and recommend_listview,
        // because initView looks both up without null checks.
        return R.layout.fragment_4_mallhome_recommend;
    }

    @Override
    protected void initLayoutView(View inflateView) {

        // initView must run before any request result arrives, because the request callbacks use
        // mListView, mAdapter and mLinearNodata directly.
        initView(inflateView);

    }

    @Override
    protected void lazyLoad() {
        // The first load uses whatever mPageNum holds, which is 1 on a fresh fragment.
        postOrderListPaid();
    }

    private void initView(View view) {

        mLinearNodata = (LinearLayout) view.findViewById(R.id.search_page_refresh_nodata);
        mListView = (PullToRefreshListView) view.findViewById(R.id.recommend_listview);

        XListViewHeader headerView = new XListViewHeader(getActivity());
        XListViewFooter footView = new XListViewFooter(getActivity());

        mListView.setHeaderView(headerView);
        mListView.setFooterView(footView);

        mListView.setPullRefreshEnable(true);
        // Load-more starts off and is turned on only once a page of at least 10 orders has
        // arrived.
        mListView.setPullLoadEnable(false);

        mListView.setXListViewListener(new PullToRefreshListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                // Going back to page 1 makes the success handler clear the accumulated orders
                // before it adds the new page, so a refresh replaces the list instead of appending
                // to it.
                mPageNum = 1;
                postOrderListPaid();
                mListView.stopRefresh();
            }

            @Override
            public void onLoadMore() {
                // The page number is raised before the request, and a failed request lowers it
                // again.
                mPageNum++;
                postOrderListPaid();
                mListView.stopLoadMore();
            }
        });

        // The adapter starts with its own empty list. The first refreshData swaps in
        // mListSimailar.
        mAdapter = new OrderListAdapter(getActivity(), new ArrayList<OrderDetailBean>());
        mListView.setAdapter(mAdapter);
    }

    private void showGuideDialog(LogisticModel logisticModel) {
        // A null model, for example when parsing the "data" object yields nothing, shows no dialog
        // at all.
        if (logisticModel != null) {
            setmealDialog = new CommodityLogisticDialog(logisticModel);
            MyHandlerManager.showDialog(myHandler, setmealDialog);
        }
    }

    private void closeGuideDialog() {
        // Only the most recently created logistics dialog is held, so only that one can be
        // dismissed here.
        if (setmealDialog != null) {
            setmealDialog.dismiss();
        }
    }


    private void refreshListData(List<OrderDetailBean> list) {
        // A null list leaves both the rows and the no-data view unchanged. An empty list clears
        // the rows and shows the no-data view.
        if (list != null) {
            mAdapter.refreshData(list);
            showHasDataView(list);
        }
    }

    // 有数据时隐藏、无数据时显示 无数据提醒界面
    private void showHasDataView(List<OrderDetailBean> result) {
        if (result != null) {
            if (result.size() > 0) {
                mLinearNodata.setVisibility(View.GONE);
            } else {
                mLinearNodata.setVisibility(View.VISIBLE);
            }
        } else {
            mLinearNodata.setVisibility(View.VISIBLE);
        }
    }

    private void showConfirmDialog(final OrderDetailBean detailBean) {

        // The positive button repeats the re-order with ensure 1, and the negative button does
        // nothing. The dialog is added through the activity's fragment manager under the tag
        // "ALERT".
        KKHAlertDialogFragment alert = new KKHAlertDialogFragment();
        alert.setMessage("当前有商品过期，是否继续购买");
        alert.setPositiveButtonText("确定");
        alert.setPositiveButton(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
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
        getActivity().getFragmentManager().beginTransaction().add(alert, "ALERT").commit();

    }

    /**
     * 请求物流信息
     *
     */
    private void postLogisticInfo() {

        KKHVolleyClient.newConnection("http://logistics-api.example/", "logistics/info").
                addParameter("os", "android").
                addParameter("v", 1).
                addParameter("action", "logistics_info").
                addParameter("logis_name","shentong").
                addParameter("logis_num","3354134381166").

                doPost(HttpUrlType.URL_HOST_SHOP, new KKHIOAgent(getActivity(), KKHIOAgent.CENTER_LOADING) {
                    @Override
                    public void success(JSONObject jsonObject) {

                        // A status other than 200 is ignored here: no dialog and no toast. Only
                        // failure() shows the error toast.
                        if (jsonObject.optInt("status") == 200) {
                            JSONObject obj = jsonObject.optJSONObject("data");

                            LogisticModel logisticModel = FastJsonUtils.parseObject(obj.toString(),LogisticModel.class);

                            showGuideDialog(logisticModel);
                        }
                    }

                    @Override
                    public void failure(boolean isTimeout, int errorCode,
                                        String errorMsgToUser, JSONObject response) {
                        super.failure(isTimeout, errorCode, errorMsgToUser,
                                response);
                        Toast.makeText(getActivity(), "获取物流信息失败", Toast.LENGTH_SHORT).show();

                    }
                });
    }

    /**
     * 获取订单列表
     *
     */
    private void postOrderListPaid() {

        // The state filter comes from UserOrderTotalActivity, and the user is identified by the
        // kkid and user_token held in Patient.
        KKHVolleyClient.newConnection(HttpUrlType.URL_HOST_SHOP,"v2/order/list/").
                addParameter("os", "android").
                addParameter("v", 1).
                addParameter("action", "list").
                addParameter("current_state", UserOrderTotalActivity.USERINFO_ORDER_TYPE_2_PAID).
                addParameter("page", mPageNum).
                addParameter("kkid", Patient.getKkid()).
                addParameter("user_token", Patient.getUserToken()).


                doPost(HttpUrlType.URL_HOST_SHOP, new KKHIOAgent(getActivity(), KKHIOAgent.CENTER_LOADING) {
                    @Override
                    public void success(JSONObject jsonObject) {

                        if (jsonObject.optInt("status") == 200) {
                            JSONArray dataArray = jsonObject.optJSONArray("data");
                            List<OrderDetailBean> list = FastJsonUtils.parseList(dataArray.toString(),OrderDetailBean.class);

                            // Page 1 means a first load or a refresh, so earlier pages are dropped
                            // before this page is added.
                            if (mPageNum == 1) {
                                mListSimailar.clear();
                                mPageNum = 1;
                            }

                            // For example, if page 1 returns 10 orders, the list holds 10 and
                            // load-more is enabled. If page 2 then returns 4, the list holds 14
                            // and load-more is switched off.
                            mListSimailar.addAll(list);
                            refreshListData(mListSimailar);
                            // A page with fewer than 10 orders is taken as the last one. A full
                            // page of exactly 10 keeps load-more on, and if the next page then
                            // comes back empty, 0 < 10 turns it off.
                            if (list.size() < 10) {
                                mListView.setPullLoadEnable(false);
                            } else {
                                mListView.setPullLoadEnable(true);
                            }

                        }else{
                            // On a non-200 status the header and footer are stopped here, because
                            // the listeners stop them only when the request is sent.
                            mListView.stopRefresh();
                            mListView.stopLoadMore();
                            // The orders already shown stay; a later page steps the page number back.
                            if (mPageNum > 1) {
                                mPageNum--;
                            }
                            refreshListData(mListSimailar);
                        }


                    }

                    @Override
                    public void failure(boolean isTimeout, int errorCode,
                                        String errorMsgToUser, JSONObject response) {
                        super.failure(isTimeout, errorCode, errorMsgToUser,
                                response);
                        // The same rollback applies to a transport failure. If loading page 3
                        // fails, mPageNum returns to 2, so the next load-more asks for page 3
                        // again, and the orders already shown are redrawn unchanged.
                        mListView.stopRefresh();
                        mListView.stopLoadMore();
                        if (mPageNum > 1) {
                            mPageNum--;
                        }
                        refreshListData(mListSimailar);

                        Toast.makeText(getActivity(), "订单列表失败", Toast.LENGTH_SHORT).show();
                    }
                });

    }

    /**
     * 再来一单 请求
     *
     */
    private void postOrderAnother(final OrderDetailBean detailBean, int ensureType) {

        // ensure carries ensureType, which the confirmation dialog sets to 1. The order is
        // identified to the server by its id_order, sent as o_kkid.
        KKHVolleyClient.newConnection(HttpUrlType.URL_HOST_SHOP,"v2/order/another").
                addParameter("action", "another").
                addParameter("ensure", ensureType).
                addParameter("o_kkid", detailBean.getId_order()).
                addParameter("kkid", Patient.getKkid()).
                addParameter("user_token", Patient.getUserToken()).

                doPost(HttpUrlType.URL_HOST_SHOP, new KKHIOAgent(getActivity(), KKHIOAgent.CENTER_LOADING) {
                    @Override
                    public void success(JSONObject jsonObject) {

                        if (jsonObject.optInt("status") == 200) {
                            JSONObject dataObj = jsonObject.optJSONObject("data");
                            // An is_expired value of 0 opens the shopping cart. A value of 1 asks
                            // the user to confirm the purchase despite the expired products. Any
                            // other value, or a non-200 status, does nothing.
                            int isExpired = dataObj.optInt("is_expired");
                            if (isExpired == 0) {

                                ShoppingCartActivity.startActivity(getActivity(),1);

                            } else if (isExpired == 1) {

                                JSONArray dataArray = dataObj.optJSONArray("expired_product_list");
                                FastJsonUtils.parseList(dataArray.toString(),ProductDetailBean.class);
                                showConfirmDialog(detailBean);
                            }

                        }
                    }

                    @Override
                    public void failure(boolean isTimeout, int errorCode,
                                        String errorMsgToUser, JSONObject response) {
                        super.failure(isTimeout, errorCode, errorMsgToUser,
                                response);
                        Toast.makeText(getActivity(), "创建订单列表失败", Toast.LENGTH_SHORT).show();
                    }
                });

    }

    /**
     * Binds orders to rows. Each row lists the order's products in a nested LinearLayout instead
     * of in a child list.
     */
    private class OrderListAdapter extends BaseAdapter {

        private Context mContext;
        private LayoutInflater mInflater;
        private List<OrderDetailBean> mList;

        OrderListAdapter(Context context, List<OrderDetailBean> list) {
            mContext = context;
            mInflater = LayoutInflater.from(context);
            mList = list;
        }

        /**
         * The given list is stored by reference, not copied. Later changes to it show up on the
         * next notifyDataSetChanged.
         */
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
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are inflated once and then reused. Every view is set again on each call,
            // because a reused row still carries the previous order's text, listeners and
            // children.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.fragment_4_userorder_paid_item, null);
            }

            final OrderDetailBean orderDetailBean = getItem(position);

            RelativeLayout mLinLogistics = ViewHolder.get(convertView, R.id.linear_unreceive);
            // The logistics strip is hidden in every row of this list. Its click handler would
            // call postLogisticInfo.
            mLinLogistics.setVisibility(View.GONE);
            mLinLogistics.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    postLogisticInfo();
                }
            });

            LinearLayout mLinCommodity = ViewHolder.get(convertView, R.id.linear_commodity);

            TextView txtOrderCode = ViewHolder.get(convertView, R.id.userorder_waybill_item_num);
            TextView txtOrderDate = ViewHolder.get(convertView, R.id.userorder_waybill_item_date);
            TextView txtOrderPay = ViewHolder.get(convertView, R.id.userorder_item_price);
            TextView txtOrderWholePay = ViewHolder.get(convertView, R.id.userorder_item_price_delete);
            TextView txtOrderTransPay = ViewHolder.get(convertView, R.id.userorder_item_waybill_money);
            ImageView imgOrderPayment = ViewHolder.get(convertView, R.id.userorder_item_zhifu_img);
            Button butOrderTo = ViewHolder.get(convertView, R.id.userorder_item_confirm);

            butOrderTo.setText("再来一单");
            // The button is relabelled and hidden in every row here.
            butOrderTo.setVisibility(View.GONE);

            txtOrderCode.setText("订单编号 " + orderDetailBean.getReference());
            txtOrderDate.setText(orderDetailBean.getDate_add());
            txtOrderPay.setText("￥" + orderDetailBean.getTotal_paid_real());
            if (orderDetailBean.getTotal_paid_real() < orderDetailBean.getTotal_paid()) {
                txtOrderWholePay.setText("￥" + orderDetailBean.getTotal_paid());

                // setFlags replaces the paint's whole flag set. The else branch does not clear the
                // strike-through flag, but the empty text leaves nothing to draw on a reused row.
                txtOrderWholePay.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            } else {
                txtOrderWholePay.setText("");
            }
            txtOrderTransPay.setText("(含运费：￥" + orderDetailBean.getCarrier_fee() + ")");
            // Only the exact strings "alipay" and "wx" get their own icons. Every other payment
            // value gets the third icon.
            if (orderDetailBean.getPayment().equals("alipay")) {
                imgOrderPayment.setImageDrawable(getResources().getDrawable(R.drawable.mall_zhifubao_icon));
            } else if (orderDetailBean.getPayment().equals("wx")) {
                imgOrderPayment.setImageDrawable(getResources().getDrawable(R.drawable.mall_weixingzhifu_icon));
            } else {
                imgOrderPayment.setImageDrawable(getResources().getDrawable(R.drawable.mall_applepay_icon));
            }

            // Product rows are rebuilt from scratch on every bind.
            initList(mInflater, mLinCommodity, orderDetailBean.getOrder_product_list());

            // For example, products with original wholesale prices 30 and 20 give originalTotal
            // 50. If total_paid_real is 45, the row shows "￥50.0" struck through. At 50 or more,
            // the text is cleared. The text set here replaces the one set from total_paid above.
            float originalTotal = 0;
            for (OrderCreateProductBean orderProductBean : orderDetailBean.getOrder_product_list()) {
                originalTotal += orderProductBean.getOriginal_wholesale_price();

            }
            if (orderDetailBean.getTotal_paid_real() < originalTotal) {
                txtOrderWholePay.setText("￥" + originalTotal);

                txtOrderWholePay.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            } else {
                txtOrderWholePay.setText("");
            }

            butOrderTo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });


            return convertView;
        }

        /**
         * The old children are removed first, because a reused row still holds the product views
         * of the order it showed last. An empty product list leaves the container empty.
         */
        private void initList(LayoutInflater mInflater, LinearLayout mLinear, List<OrderCreateProductBean> layoutList) {

            mLinear.removeAllViews();

            for (OrderCreateProductBean orderProductBean : layoutList) {

                View convertView = mInflater.inflate(R.layout.fragment_4_mall_shopcart_order_item_wuliu, null);
                ImageView imgProduct = ViewHolder.get(convertView, R.id.userorder_item_commodity_img);
                TextView txtProductTitle = ViewHolder.get(convertView, R.id.userorder_item_commodity_title);
                TextView txtProductStandard = ViewHolder.get(convertView, R.id.userorder_item_commodity_standard);
                TextView txtProductPrice = ViewHolder.get(convertView, R.id.userorder_item_commodity_price);
                TextView txtProductWholePrice = ViewHolder.get(convertView, R.id.userorder_item_commodity_delete);
                TextView txtProductNum = ViewHolder.get(convertView, R.id.userorder_item_commodity_num);


                // A null cover image shows the default drawable directly. Otherwise the image
                // loader is passed the same default drawable alongside the URL.
                if (orderProductBean.getP_info().getCover_img() != null) {

                    ImageManager.imageLoaderNoUrlMap(orderProductBean.getP_info().getCover_img(), imgProduct, R.drawable.default_popular_science);
                } else {
                    imgProduct.setImageDrawable(mContext.getResources().getDrawable(R.drawable.default_popular_science));
                }

                txtProductTitle.setText(orderProductBean.getProduct_name());
                // A null or empty spec string (guige) blanks the spec line instead of showing the
                // "规格：" prefix alone.
                if (!TextUtils.isEmpty(orderProductBean.getP_info().getGuige())) {

                    txtProductStandard.setText("规格：" + orderProductBean.getP_info().getGuige());
                } else {
                    txtProductStandard.setText("");
                }
                txtProductPrice.setText("￥" + orderProductBean.getP_info().getPrice());
                // The product's wholesale price is struck through only when it is above the
                // selling price. For example, price 8 and wholesale price 10 show "￥10.0" struck
                // through, and equal prices show nothing.
                if (orderProductBean.getP_info().getPrice() < orderProductBean.getP_info().getWholesale_price()) {
                    txtProductWholePrice.setText("￥" + orderProductBean.getP_info().getWholesale_price());

                    txtProductWholePrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
                } else {
                    txtProductWholePrice.setText("");
                }
                txtProductNum.setText("x" + orderProductBean.getProduct_quantity());

                // Each product view keeps its bean as the tag.
                convertView.setTag(orderProductBean);

                mLinear.addView(convertView);

            }

        }
    }

}
