/*
 * Lists the user's paid shop orders and lets the user reorder one of them. When the base class
 * triggers a lazy load, the fragment posts a request for page 1 of paid orders, parses the
 * returned data array into order beans and passes them to the inner adapter. The adapter renders
 * each order as a row with nested product rows, and the fragment shows or hides a no-data view to
 * match. A row's button sends a reorder request with ensure 0. If the server reports expired
 * products, a popup lists them and its confirm repeats the request with ensure 1; a response with
 * no expired products opens the shopping cart instead.
 */
package com.alvitra.patient.activity.mall.order;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.alvitra.patient.MyApplication;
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
import com.alvitra.patient.util.ViewHolder;
import com.alvitra.patient.utility.ImageManager;
import com.alvitra.patient.utility.SystemServiceUtil;
import com.alvitra.patient.utility.json.FastJsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fragment for the paid tab of the order list. The data requests start from lazyLoad, so the views
 * must already be set up by initLayoutView.
 */
public class OrderPaidFragment1 extends BaseLazyLoadFragment {

    /**
     * Used only as the anchor view when the expired-products popup is shown centred on screen.
     */
    private View mRootView;
    /**
     * Placeholder shown when the fetched list is empty and hidden when at least one order exists.
     */
    private LinearLayout mLinearNodata;

    private ListView mListView;

    /**
     * Created in initView with an empty list, so it must exist before any response reaches
     * refreshListData.
     */
    private OrderListAdapter mAdapter;

    @Override
    protected int setContentView() {
        // The layout must contain the no-data container, refresh_view and recommend_listview ids
        // that initView looks up.
        return R.layout.fragment_4_mallhome_recommend;
    }

    @Override
    protected void initLayoutView(View view) {
        initView(view);
    }

    @Override
    protected void lazyLoad() {
        // Every lazy load refetches page 1 from scratch. No paging state is kept between calls.
        postOrderListPaid();
    }

    @Override
    protected void stopLoad() {
        super.stopLoad();

    }

    private void initView(View view) {

        mLinearNodata = (LinearLayout) view.findViewById(R.id.search_page_refresh_nodata);

        mRootView = view.findViewById(R.id.refresh_view);

        mListView = (ListView) view.findViewById(R.id.recommend_listview);

        // Starting from an empty list makes getCount return 0, so the list draws nothing until the
        // first response arrives.
        mAdapter = new OrderListAdapter(getActivity(), new ArrayList<OrderDetailBean>());

        mListView.setAdapter(mAdapter);

    }

    /**
     * A null list is ignored, so the previous rows and the previous no-data state both stay. An
     * empty list clears the rows and shows the placeholder.
     */
    private void refreshListData(List<OrderDetailBean> list) {
        if(list != null) {
            mAdapter.refreshData(list);
            showHasDataView(list);
        }
    }

    /**
     * For example, 3 orders hides the placeholder, while 0 orders or a null list shows it.
     */
    private void showHasDataView(List<OrderDetailBean> list) {
        if(list != null) {
            if(list.size() >0) {
                mLinearNodata.setVisibility(View.GONE);
            }else {
                mLinearNodata.setVisibility(View.VISIBLE);
            }
        }else {
            mLinearNodata.setVisibility(View.VISIBLE);
        }

    }
    /**
     * Binds OrderDetailBean items to order rows. Each row rebuilds its own product sub-rows on
     * every bind.
     */
    private class OrderListAdapter extends BaseAdapter{

        private LayoutInflater mInflater;
        private Context mContext;
        private List<OrderDetailBean> mList;

        OrderListAdapter(Context context, List<OrderDetailBean> list) {
            mContext = context;
            mInflater = LayoutInflater.from(context);
            mList = list;
        }

        /**
         * Swaps in the caller's list reference rather than copying it. notifyDataSetChanged then
         * makes the ListView call getView again for the visible rows.
         */
        public void refreshData(List<OrderDetailBean> list){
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
            // The position is the id, so ids are stable only until the next refreshData call.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A new row is inflated only when no recycled view is offered. A recycled row keeps
            // its old text, icon and listener, which is why every field below is set again on each
            // bind.
            if(convertView == null)
                convertView = mInflater.inflate(R.layout.fragment_4_userorder_paid_item, null);

            final OrderDetailBean orderDetailBean = getItem(position);

            LinearLayout mLinCommodity = (LinearLayout) convertView.findViewById(R.id.linear_commodity);

            TextView txtOrderCode = (TextView) ViewHolder.get(convertView, R.id.userorder_waybill_item_num);
            TextView txtOrderDate = (TextView) ViewHolder.get(convertView, R.id.userorder_waybill_item_date);

            TextView txtOrderPay = (TextView) ViewHolder.get(convertView, R.id.userorder_item_price);
            TextView txtOrderWholePay = (TextView) ViewHolder.get(convertView, R.id.userorder_item_price_delete);

            TextView txtOrderTransPay = (TextView) ViewHolder.get(convertView, R.id.userorder_item_waybill_money);

            TextView view = (TextView) ViewHolder.get(convertView, R.id.userorder_item_zhifu_text);
            ImageView imgOrderPayment = (ImageView) ViewHolder.get(convertView, R.id.userorder_item_zhifu_img);

            Button butOrderTo = (Button) ViewHolder.get(convertView, R.id.userorder_item_confirm);
            // The label is the same for every row, but it is set on each bind because the button
            // comes from the shared row layout.
            butOrderTo.setText("再来一单");

            txtOrderCode.setText("订单编号" + orderDetailBean.getId_order());
            txtOrderDate.setText(orderDetailBean.getDate_add());

            // Total_paid_real is shown as the amount paid. Total_paid is shown beside it with
            // strike-through, as the pre-discount figure.
            txtOrderPay.setText("￥" + orderDetailBean.getTotal_paid_real());

            txtOrderWholePay.setText("￥" + orderDetailBean.getTotal_paid());
            txtOrderWholePay.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);

            txtOrderTransPay.setText("含运费：￥" + orderDetailBean.getCarrier_fee());

            // Payment "alipay" picks one icon and "wx" picks another. Any other value, including
            // an unknown one, falls through to the third icon.
            if(orderDetailBean.getPayment().equals("alipay")) {
                imgOrderPayment.setImageDrawable(getResources().getDrawable(R.drawable.mall_zhifubao_icon));
            }else if(orderDetailBean.getPayment().equals("wx")){
                imgOrderPayment.setImageDrawable(getResources().getDrawable(R.drawable.mall_weixingzhifu_icon));
            }else {
                imgOrderPayment.setImageDrawable(getResources().getDrawable(R.drawable.mall_applepay_icon));
            }

            // Rebuilds the product sub-rows for this order inside the row's commodity container.
            initList(mInflater, mLinCommodity, orderDetailBean.getOrder_product_list());

            // A new listener is attached on each bind, so a recycled row always reorders the order
            // bound to it now and not the one it showed before.
            butOrderTo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    postOrderAnother(orderDetailBean, 0);
                }
            });

            return convertView;
        }

        /**
         * Clearing the container first matters because the row may be recycled. Without it,
         * products from the previously bound order would pile up under the new one. Each product
         * gets its own inflated view, tagged with its bean.
         */
        private void initList(LayoutInflater mInflater, LinearLayout mLinear, List<OrderCreateProductBean> layoutList) {
            mLinear.removeAllViews();
            for(OrderCreateProductBean productBean:layoutList) {
                View convertView = mInflater.inflate(R.layout.fragment_4_mall_shopcart_order_item_wuliu, null);
                ImageView imgProduct = (ImageView) ViewHolder.get(convertView, R.id.userorder_item_commodity_img);
                TextView txtProductTitle = (TextView) ViewHolder.get(convertView, R.id.userorder_item_commodity_title);
                TextView txtProductStandard = (TextView) ViewHolder.get(convertView, R.id.userorder_item_commodity_standard);
                TextView txtProductPrice = (TextView) ViewHolder.get(convertView, R.id.userorder_item_commodity_price);
                TextView txtProductWholePrice = (TextView) ViewHolder.get(convertView, R.id.userorder_item_commodity_delete);
                TextView txtProductNum = (TextView) ViewHolder.get(convertView, R.id.userorder_item_commodity_num);

                // If there is no cover URL, the default image is set directly. Otherwise the
                // loader is given the URL with the same default drawable.
                if(productBean.getP_info().getCover_img() != null) {
                    ImageManager.imageLoaderNoUrlMap(productBean.getP_info().getCover_img(), imgProduct, R.drawable.default_popular_science);
                }else{
                    imgProduct.setImageDrawable(mContext.getResources().getDrawable(R.drawable.default_popular_science));
                }
                // The title comes from the order line's product_name, not from p_info.
                txtProductTitle.setText(productBean.getProduct_name());
                txtProductStandard.setText(productBean.getP_info().getGuige());
                txtProductPrice.setText("￥" + productBean.getP_info().getPrice());
                txtProductWholePrice.setText("￥" + productBean.getP_info().getWholesale_price());
                txtProductWholePrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
                // Quantity is shown with an "x" prefix. For example, 2 is shown as "x2".
                txtProductNum.setText("x" + productBean.getProduct_quantity());
                convertView.setTag(productBean);
                mLinear.addView(convertView);
            }
        }
    }

    /**
     * Requests the first page of orders in the paid state, authenticated with the patient's kkid
     * and token. Only status 200 updates the list. Any other status in a successful response
     * leaves the current rows as they are.
     */
    private void postOrderListPaid() {

        KKHVolleyClient.newConnection(HttpUrlType.URL_HOST_SHOP, "v2/order/list/")
                .addParameter("os", "android")
                .addParameter("v", 1)
                .addParameter("action", "list")
                .addParameter("current_state", UserOrderTotalActivity.USERINFO_ORDER_TYPE_2_PAID)
                .addParameter("page", 1)
                .addParameter("kkid", Patient.getKkid())
                .addParameter("user_token", Patient.getUserToken())
                .doPost(HttpUrlType.URL_HOST_SHOP, new KKHIOAgent(getActivity(), KKHIOAgent.CENTER_LOADING) {
                    @Override
                    public void success(JSONObject jsonObject) {
                        int status = jsonObject.optInt("status");
                        if(status == 200) {
                            JSONArray array = jsonObject.optJSONArray("data");
                            // The data array is parsed back from its JSON text into beans, one per
                            // order.
                            List<OrderDetailBean> flist =
                                    FastJsonUtils.parseList(array.toString(), OrderDetailBean.class);
                            refreshListData(flist);
                        }
                    }

                    @Override
                    public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                        // The base agent's failure handling runs first, then the fixed toast is
                        // shown.
                        super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                        Toast.makeText(getActivity(), "获取订单失败", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * ensureType is sent as "ensure". The list button sends 0, and the popup's confirm sends 1. On
     * status 200 the cart opens when no product has expired, and the first attempt shows the popup
     * otherwise. Any other status is silently ignored. Transport failures show
     * a toast.
     */
    private void postOrderAnother(final OrderDetailBean detailBean,final int ensureType) {

        // o_kkid carries this order's id_order, so the server rebuilds the cart from that past
        // order.
        KKHVolleyClient.newConnection(HttpUrlType.URL_HOST_SHOP,"v2/order/another")
                .addParameter("action", "another")
                .addParameter("ensure", ensureType)
                .addParameter("o_kkid", detailBean.getId_order())
                .addParameter("kkid", Patient.getKkid())
                .addParameter("user_token", Patient.getUserToken())
                .doPost(HttpUrlType.URL_HOST_SHOP, new KKHIOAgent(getActivity(), KKHIOAgent.CENTER_LOADING) {
                    @Override
                    public void success(JSONObject jsonObject) {

                        int status = jsonObject.optInt("status");
                        if (status == 200) {
                            JSONObject jsonData = jsonObject.optJSONObject("data");
                            // is_expired 0 means nothing blocks the reorder. The cart screen is
                            // then opened with argument 1.
                            if (jsonData.optInt("is_expired") == 0) {
                                ShoppingCartActivity.startActivity(getActivity(), 1);
                            } else if (ensureType == 0) {
                                // The data object is itself parsed as an OrderDetailBean, and its
                                // order_product_list supplies the products the popup lists. A
                                // confirmed retry with ensure 1 that still reports expired
                                // products does nothing, so the popup never opens twice.
                                String deleteStr = jsonData.toString();
                                OrderDetailBean orderDetailBean =
                                        FastJsonUtils.parseObject(deleteStr.toString(),OrderDetailBean.class);
                                showPaymentMethod(detailBean, orderDetailBean.getOrder_product_list());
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

    private void showConfirmDialog(final OrderDetailBean detailBean){
        final KKHAlertDialogFragment alert = new KKHAlertDialogFragment();
        alert.setMessage("当前有商品过期，是否继续购买");
        alert.setPositiveButtonText("确定");
        alert.setPositiveButton(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                postOrderAnother(detailBean,1);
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
     * Fills the popup container with one view per product. Unlike the adapter's version, it does
     * not clear the container first, which works because the popup inflates a fresh layout each
     * time. It shows p_info's name, leaves out quantity and strike-through, and adds nothing for a
     * null list.
     */
    private void initList(LinearLayout mLinear, List<OrderCreateProductBean> list) {
        if(list != null){
            for(OrderCreateProductBean bean : list){
                View convertView = LayoutInflater.from(MyApplication.getInstance()).inflate(R.layout.fragment_4_mall_shopcart_order_item_wuliu, null);
                ImageView imgProduct = (ImageView) ViewHolder.get(convertView, R.id.userorder_item_commodity_img);
                TextView txtProductTitle = (TextView) ViewHolder.get(convertView, R.id.userorder_item_commodity_title);
                TextView txtProductStandard = (TextView) ViewHolder.get(convertView, R.id.userorder_item_commodity_standard);
                TextView txtProductPrice = (TextView) ViewHolder.get(convertView, R.id.userorder_item_commodity_price);
                TextView txtProductWholePrice = (TextView) ViewHolder.get(convertView, R.id.userorder_item_commodity_delete);

                if(bean.getP_info().getCover_img() != null) {
                    ImageManager.imageLoaderNoUrlMap(bean.getP_info().getCover_img(), imgProduct, R.drawable.default_popular_science);
                }else{
                    imgProduct.setImageDrawable(mContext.getResources().getDrawable(R.drawable.default_popular_science));
                }

                txtProductTitle.setText(bean.getP_info().getName());
                txtProductStandard.setText(bean.getP_info().getGuige());
                txtProductPrice.setText("￥" + bean.getP_info().getPrice());
                txtProductWholePrice.setText("￥" + bean.getP_info().getWholesale_price());
                convertView.setTag(bean);
                mLinear.addView(convertView);
            }
        }
    }


    private void showPaymentMethod(final OrderDetailBean detailBean,List<OrderCreateProductBean> list){
        // A new layout is inflated on every call, so the popup's buttons and product list never
        // carry state over from an earlier popup.
        View layout = SystemServiceUtil.getLayoutInflater().inflate(R.layout.commodity_setmeal_guoqi_page, null);
        Button butCancel = (Button)layout.findViewById(R.id.finish_btn_share_guoqi);
        Button butConfirm = (Button)layout.findViewById(R.id.finish_btn_order_guoqi);
        LinearLayout linearLayout =  (LinearLayout) layout.findViewById(R.id.linear_wuliu_info);
        initList(linearLayout,list);

        // The popup spans the full width and wraps its content height.
        final PopupWindow popPay = new PopupWindow(layout,WindowManager.LayoutParams.MATCH_PARENT,WindowManager.LayoutParams.WRAP_CONTENT);
        popPay.setBackgroundDrawable(new BitmapDrawable());
        // With outside touches disabled, tapping around the popup does not dismiss it. The user
        // has to pick one of its buttons.
        popPay.setOutsideTouchable(false);
        // Focusable lets the popup take key input while it is shown.
        popPay.setFocusable(true);

        // Shown centred over mRootView, then the host window is dimmed to 0.7 alpha. The dismiss
        // listener below undoes the dimming.
        popPay.showAtLocation(mRootView, Gravity.CENTER,0 ,0);
        WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
        lp.alpha = 0.7f;
        getActivity().getWindow().setAttributes(lp);

        butConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing first restores the window alpha before the retry. The retry sends
                // ensure 1, so its response either opens the cart or does nothing.
                popPay.dismiss();
                postOrderAnother(detailBean,1);
            }
        });

        butCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popPay.dismiss();
            }
        });

        // The empty listener makes the popup body clickable, so taps on its blank areas are
        // consumed there.
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // Runs on every dismissal, whether from confirm or cancel, and resets the host window
        // alpha to 1 so the screen is no longer dimmed.
        popPay.setOnDismissListener(new PopupWindow.OnDismissListener(){
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
                lp.alpha = 1f;
                getActivity().getWindow().setAttributes(lp);
            }
        });
    }

}
