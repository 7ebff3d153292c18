/*
 * Runs the order-confirmation screen for a list of cart items passed in through the intent. It
 * renders each item, totals the prices and fetches the default delivery address, postage, usable
 * coupons and the stored-value balance over HTTP. The field moneyTotal is the running amount on
 * the pay button: it starts as the item sum, gains postage when shipping is not free, and loses
 * the chosen coupon's value. Submitting goes either to the stored-value confirmation popup or to
 * the channel popup, then postCreateOrder and postPayOrder, which may hand a charge to Pingpp.
 * onActivityResult takes the payment outcome, a picked coupon or a picked address.
 */
package com.alvitra.patient.activity.mall;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.alvitra.patient.MyApplication;
import com.alvitra.patient.R;
import com.alvitra.patient.activity.BaseActivity;
import com.alvitra.patient.activity.BaseWebViewForPayActivity;
import com.alvitra.patient.activity.mall.order.UserCouponActivity;
import com.alvitra.patient.activity.recharge.RechargeMemberMineActivity;
import com.alvitra.patient.activity.recharge.model.RechargeUserInfoBean;
import com.alvitra.patient.config.Constant;
import com.alvitra.patient.dialog.KKHAlertDialogFragment;
import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.domain.event.mall.ShopOrderSuccessEvent;
import com.alvitra.patient.http.HttpUrlType;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.http.KKHVolleyClient;
import com.alvitra.patient.manager.ActionBarFactory;
import com.alvitra.patient.model.mall.AddressBean;
import com.alvitra.patient.model.mall.CouponBean;
import com.alvitra.patient.model.mall.OrderCreateModel;
import com.alvitra.patient.model.mall.OrderDetailBean;
import com.alvitra.patient.model.mall.PostageBean;
import com.alvitra.patient.model.mall.ProductCartBean;
import com.alvitra.patient.util.ScreenUtil;
import com.alvitra.patient.util.ViewHolder;
import com.alvitra.patient.utility.DisplayUtil;
import com.alvitra.patient.utility.ImageManager;
import com.alvitra.patient.utility.MathUtil;
import com.alvitra.patient.utility.SystemServiceUtil;
import com.alvitra.patient.utility.ToastUtil;
import com.alvitra.patient.utility.json.FastJsonUtils;
import com.alvitra.patient.utility.json.GsonUtils;
import com.pingplusplus.android.Pingpp;
import com.umeng.analytics.MobclickAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 商城 订单确认和支付
 *
 */
public class ShoppingOrderDetailActivity extends BaseActivity implements View.OnClickListener {

    public static final int SHOP_ADDRESSLIST_ORDRE_TYPE = 0;
    public static final int USERINFO_ORDER_TYPE_1_UNPAY = 1;
    public static final int USERINFO_ORDER_TYPE_2_PAID = 2;
    public static final int USERINFO_ORDER_TYPE_3_WAIT_RECEIVE = 3;
    public static final int USERINFO_ORDER_TYPE_4_COMPLETE = 4;

    private TextView mTxtTitle;                     //标题
    private ImageView mImgBack;                     //返回
    private ImageView mImgRightCart;                //购物车

    private LinearLayout mLinAddress;                   //订单头部收货地址
    private TextView mTxtAddressName;                   //订单头部收货地址姓名
    private TextView mTxtAddressPhone;                   //订单头部收货地址电话
    private TextView mTxtAddress;                       //订单头部收货地址
    private TextView mTxtTisi;                          // 未选择地址提示

    private LinearLayout mLinOrder;                         //底部下单按钮
    private TextView mTxtPayPayMoney;                       //底部下单文字

    private LinearLayout mLinCommodity;                     //商品信息
    private LinearLayout mLinZhifu;                         //选择支付方式
    private LinearLayout mLinCoupon;                        //选择优惠券

    private TextView mTxtTotalPrice;                        // 商品总价
    private TextView mTxtTotalPriceDelete;                        // 商品总价删除线
    private TextView mTxtTransPrice;                        // 运费总价
    private TextView mTxtYouhuiPrice;                        // 优惠总价
    private TextView mTxtCouponPrice;                        // 可用优惠券
    private ImageView mImgCouponToNext;                     // 优惠券是否可用点击
    private TextView mTxtPayMethod;                         // 支付方式文本
    private ImageView mImgPayMethod;                        // 支付方式图标

    private EditText mEdtRemark;                        //留言信息
    private TextView mTxtGuize;                             //商品信息规则

    private PopupWindow popPay;
    private ListView mListView;

    /**
     * Recomputed from the items by refreshOrderViewPrice, then changed in place by
     * showPostageView, showRechargeSelectMoney and the coupon branch of onActivityResult. Those
     * callbacks can arrive in any order, so its value depends on everything applied so far.
     */
    float moneyTotal = 0.00f;           //订单结算商品花费
    /**
     * Sum of wholesale_price times quantity. It only decides whether the struck-through original
     * total is shown.
     */
    float moneyTotalHospital = 0.00f;           //订单结算原药店出售价格
    /**
     * The sum of allowed-coupon items times 100, passed through MathUtil.floatKeepOneBit. It is
     * sent as order_total_price when listing coupons and handed to the coupon picker.
     */
    float mCouponMoney = 0.00f;                 //订单结算可使用优惠券花费

    //Ａctivity 所用参数
    private List<ProductCartBean> mListCart;
    /**
     * Stays null until postAddressList finds a default address or an address comes back from the
     * address screen. Both submit paths refuse to continue while it is null.
     */
    AddressBean mAddressBean = null;

    private static final int TYPE_WECHAT = 0;
    private static final int TYPE_ALIPAY = 1;
    private static final int TYPE_RECHARGE = 2;
    /**
     * This is static, so a choice survives into a later instance in the same process. bindCartData
     * resets it to TYPE_WECHAT, and the stored-value submit path sets TYPE_RECHARGE.
     */
    private static int payMethodSelect = TYPE_WECHAT;

    /**
     * Assigned only when showPaymentMethod inflates the popup, so selectAlipay and selectWechat
     * can run only after that.
     */
    private ImageView imgAlipaySelect;
    private ImageView imgWechatSelect;
    private ImageView imgAppleSelect;
    private ImageView mImgRechargeSelect;

    private TextView mTxtRechargeYue;       // 充值余额

    /**
     * Filled by postUsercenter on each resume. While it is null, the stored-value submit path does
     * nothing.
     */
    RechargeUserInfoBean mUserInfoBean = null;
    /**
     * The stored-value confirmation popup. It is set to null whenever the close text or a second
     * call dismisses it.
     */
    private PopupWindow mPopupWindow;  // 弹框

    /**
     * While true, coupons are shown as unusable and submitting takes the stored-value path instead
     * of the channel popup.
     */
    private boolean isRechargeSelect = false;  // 是否选择储值支付

    /**
     * Null until postCouponList succeeds. showRechargeSelectMoney acts only when this holds at
     * least one coupon.
     */
    private List<CouponBean> mListCoupon = null;


    public static void startActivity(Context context, int fromType, OrderDetailBean orderdetailbean) {
        Intent intent = new Intent(context, ShoppingOrderDetailActivity.class);
        intent.putExtra("orderfromType", fromType);
        intent.putExtra("orderDetailBean", orderdetailbean);
        context.startActivity(intent);
    }


    /**
     * The list is cast to Serializable, so the caller must pass a serializable List implementation
     * such as ArrayList, or the cast throws. checkParam reads it back under the same "list" key.
     */
    public static void startActivity(Context context, List<ProductCartBean> mListCart2) {
        Intent intent = new Intent(context, ShoppingOrderDetailActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("list", (Serializable) mListCart2);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    /**
     * Steps run in order: the cart must be read and the views looked up before bindCartData writes
     * prices and rows into them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_4_mall_shoporderdetail_detail);
        MyApplication.getInstance().addActivity(this);
        checkParam();
        initActionBar();
        initView();
        bindCartData(mListCart);
    }


    /**
     * The balance is fetched on every resume, so coming back from the recharge screen opened by
     * showRechargeChongzhiDialog shows the new amount.
     */
    @Override
    public void onResume() {
        super.onResume();
        postUsercenter();
    }

/**
 * The cast is unchecked. If the "list" extra is absent, mListCart is null and bindCartData renders
 * nothing and sends no requests.
 */
private void checkParam() {
        mListCart = (List<ProductCartBean>) getIntent().getSerializableExtra("list");
    }

    private void initActionBar() {
        ActionBarFactory.setActionBar(this, R.layout.actionbar_main_mall_back_title_gray);
        mTxtTitle = (TextView) findViewById(R.id.title_mall_center_text);
        mImgBack = (ImageView) findViewById(R.id.title_mall_left_back);
        mImgRightCart = (ImageView) findViewById(R.id.title_mall_right_cart);
        mTxtTitle.setText("订单确认");

        mImgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * The activity is the click listener for these rows and for the popup rows, and onClick tells
     * them apart by view id.
     */
    private void initView() {
        mLinAddress = (LinearLayout) findViewById(R.id.shopcart_header_address);
        mTxtAddressName = (TextView) findViewById(R.id.shopcart_address_name);
        mTxtAddressPhone = (TextView) findViewById(R.id.shopcart_address_telephone);
        mTxtAddress = (TextView) findViewById(R.id.shopcart_address_txt);
        mTxtTisi = (TextView) findViewById(R.id.shopcart_tishi);
        mLinOrder =(LinearLayout) findViewById(R.id.exchange_btn);
        mTxtPayPayMoney = (TextView) findViewById(R.id.exchange_apple_count_tv);
        mLinCommodity = (LinearLayout) findViewById(R.id.shop_orderdetail_commodity_linear);
        mLinZhifu=(LinearLayout) findViewById(R.id.shoporder_total_zhifu_linear);
        mLinCoupon = (LinearLayout) findViewById(R.id.shoporder_total_coupon_linear);
        mTxtTotalPrice = (TextView) findViewById(R.id.shoporder_total_commodity_price);
        mTxtTotalPriceDelete = (TextView) findViewById(R.id.shoporder_total_commodity_price_delete);
        mTxtTransPrice = (TextView) findViewById(R.id.shoporder_total_express_price);
        mTxtYouhuiPrice = (TextView) findViewById(R.id.shoporder_total_commodity_benefit_price);
        mTxtCouponPrice = (TextView) findViewById(R.id.shoporder_total_commodity_benefit_quan_price);
        mImgCouponToNext = (ImageView) findViewById(R.id.shoporder_total_commodity_benefit_quan_next);
        mTxtPayMethod = (TextView) findViewById(R.id.shoporder_total_zhifu_paymethod_txt);
        mImgPayMethod = (ImageView) findViewById(R.id.shoporder_total_zhifu_paymethod_img);
        mEdtRemark = (EditText) findViewById(R.id.shoporder_total_commodity_edit);
        mTxtGuize = (TextView) findViewById(R.id.shop_orderdetail_guize_huanhuo);
        mTxtRechargeYue = (TextView) findViewById(R.id.shoporder_total_recharge_yue);
        mImgRechargeSelect = (ImageView) findViewById(R.id.shoporder_total_recharge_select);
        mTxtGuize.setOnClickListener(this);
        mLinZhifu.setOnClickListener(this);
        mLinOrder.setOnClickListener(this);
        mLinCoupon.setOnClickListener(this);
        mLinAddress.setOnClickListener(this);
        mImgRechargeSelect.setOnClickListener(this);

    }


    /**
     * 绑定客户端信息到界面
     * @param list
     */
    private void bindCartData(List<ProductCartBean> list) {
        // refreshOrderViewPrice must run before postPostageInfo, because the postage request sends
        // the moneyTotal it has just computed. The three requests are asynchronous, and each one
        // updates views or moneyTotal whenever its reply arrives.
        if (list != null) {
            //显示商品列表信息
            refreshCartViewList(mLinCommodity, list);
            //显示订单价格
            refreshOrderViewPrice(list);
            //显示支付方式
            showPayViewMethod(TYPE_WECHAT);
            //获取收货地址列表
            postAddressList();
            //获取邮费信息
            postPostageInfo(moneyTotal);
            //获取可用优惠券金额
            postCouponPrice(list);
        }
    }

    /**
     * 计算可用优惠券的商品金额并获取优惠券列表
     * @param list
     */
    private void postCouponPrice(List<ProductCartBean> list) {
        if (list != null) {
            // Only items with allowed_coupon equal to 1 count. Example: item A at 10 with quantity
            // 2 is allowed and item B at 5 with quantity 1 is not, so moneyCoupon is 20.
            // Multiplied by 100 that gives 2000 before floatKeepOneBit.
            float moneyCoupon = 0.00f;
            //计算所选购商品可用优惠券的价格
            for (ProductCartBean beanCoupon : list) {
                if (beanCoupon.getP_info().getAllowed_coupon() == 1) {
                    moneyCoupon += beanCoupon.getP_info().getPrice() * beanCoupon.getQuantity();
                }
            }
            mCouponMoney = MathUtil.floatKeepOneBit(moneyCoupon * 100) ;

            //获取优惠券列表
            postCouponList(mCouponMoney);
        }
    }

    /**
     * 显示订单价格
     * @param list
     */
    private void refreshOrderViewPrice(List<ProductCartBean> list) {
        if (list != null) {
            //初始化价格
            moneyTotal = 0.00f;
            moneyTotalHospital = 0.00f;
            for (ProductCartBean bean : list) {
                // Example: price 9.9 and wholesale 12 with quantity 2 give moneyTotal 19.8 and
                // moneyTotalHospital 24, so the struck-through 24 is shown.
                moneyTotal += bean.getP_info().getPrice() * bean.getQuantity();
                moneyTotalHospital += bean.getP_info().getWholesale_price() * bean.getQuantity();
            }
            //商品总价
            mTxtTotalPrice.setText(String.valueOf(MathUtil.floatKeepOneBit(moneyTotal)));
            //原商品总价
            if (moneyTotal < moneyTotalHospital) {
                mTxtTotalPriceDelete.setText("￥" + String.valueOf(MathUtil.floatKeepOneBit(moneyTotalHospital)));
                mTxtTotalPriceDelete.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            } else {
                // When the sale total is not below the wholesale total, the strike-through text is
                // cleared.
                mTxtTotalPriceDelete.setText("");;
            }
            //底部显示需要支付的金额
            showPayViewMoney(moneyTotal);
        }
    }
    /**
     * 显示支付方式
     * @param i
     */
    private void showPayViewMethod(int i) {
        // Only the two channel constants change the summary row. Any other value, such as
        // TYPE_RECHARGE, leaves it and payMethodSelect untouched.
        if (i == TYPE_WECHAT) {
            showWechat() ;
        } else if (i == TYPE_ALIPAY) {
            showAlipay();
        }
    }
    /**
     * 显示可能发生的邮费
     */
    private void showPostageView(PostageBean bean) {
        // is_free_shipping 0 adds the postage to moneyTotal, and 1 shows it as waived without
        // adding it. Example: items 19.8 and postage 6 at 0 give a button amount of 25.8. Any
        // other flag changes neither the label nor the total, but the button is still refreshed.
        if (bean != null) {
            if (bean.getIs_free_shipping() == 0) {
                mTxtTransPrice.setText(String.valueOf(bean.getPostage()) + "元");
                moneyTotal += bean.getPostage();
            } else if (bean.getIs_free_shipping() == 1){
                mTxtTransPrice.setText(String.valueOf(bean.getPostage()) + "元（已免邮）");
            }
            showPayViewMoney(moneyTotal);
        }
    }

    /**
     * 显示支付多少问题
     */
    private void showPayViewMoney(float price) {
        // The amount is passed through MathUtil.floatKeepOneBit before it is shown, while
        // moneyTotal itself stays unrounded.
        mTxtPayPayMoney.setText("去支付（￥" + MathUtil.floatKeepOneBit(price) + "）");
    }

    /**
     * Adds or subtracts the chosen coupon's value when stored value is toggled. Nothing happens
     * unless coupons were listed and one was picked. onClick calls this before it clears
     * couponBeanResult, so the value is still readable when it is added back.
     */
    private void showRechargeSelectMoney(boolean isChecked) {
        if (mListCoupon != null && mListCoupon.size() > 0) {
            if (couponBeanResult != null) {
                if (isChecked) {
                    moneyTotal += couponBeanResult.getCoupon_value();
                    showPayViewMoney(moneyTotal);
                } else {
                    moneyTotal -= couponBeanResult.getCoupon_value();
                    showPayViewMoney(moneyTotal);
                }
            }
        }
    }

    /**
     * 显示优惠券数量
     */
    private void showCouponView(List<CouponBean> list, boolean rechargeSelected) {
        // A null list and an empty list both disable the coupon row and hide the arrow. rechargeSelected
        // changes only the wording for the empty case. It is true when the empty list comes from
        // selecting stored value.
        if (list == null) {
            // A null list is treated like an empty one: the row is greyed out, cannot be clicked
            // and loses its arrow.
            mTxtCouponPrice.setText("无优惠券可用");
            mTxtCouponPrice.setTextColor(Color.parseColor("#999999"));
            mLinCoupon.setClickable(false);
            mImgCouponToNext.setVisibility(View.GONE);
        } else if (list.size() == 0){
            if (rechargeSelected) {
                mTxtCouponPrice.setText("不可使用优惠券");
            } else {
            mTxtCouponPrice.setText("无优惠券可用");
            }
            mTxtCouponPrice.setTextColor(Color.parseColor("#999999"));
            mLinCoupon.setClickable(false);
            mImgCouponToNext.setVisibility(View.GONE);

        } else {//list.size() > 0
            // Example: three coupons show the count 3 with the row clickable, so tapping it opens
            // the coupon picker.
            mTxtCouponPrice.setText(list.size() + "张优惠券可用");
            mTxtCouponPrice.setTextColor(Color.parseColor("#999999"));
            mLinCoupon.setClickable(true);
            mImgCouponToNext.setVisibility(View.VISIBLE);
        }
    }


    /**
     * 动态显示商品布局.
     */
    private void refreshCartViewList(LinearLayout mLinear, List<ProductCartBean> layoutList) {
        // Inflates one row per item and appends it to the container without removing existing
        // children, so each call adds a full set of rows.
        if (layoutList != null) {
            for (final ProductCartBean productBean : layoutList) {
                View convertView = LayoutInflater.from(this).inflate(R.layout.fragment_4_mall_shopcart_order_item, null);
                //商品名
                ((TextView) ViewHolder.get(convertView, R.id.shoporder_item_commodity_title)).setText(productBean.getP_info().getName());

                //规格
                if (!TextUtils.isEmpty(productBean.getProduct_attribute_string())){
                    ((TextView)ViewHolder.get(convertView, R.id.shoporder_item_commodity_standard)).setText("规格：" + productBean.getProduct_attribute_string());
                } else {
                    ((TextView)ViewHolder.get(convertView, R.id.shoporder_item_commodity_standard)).setText("");
                }
                //淘宝价格
                ((TextView) ViewHolder.get(convertView, R.id.shoporder_item_commodity_tm_price)).setText("￥" + String.valueOf(productBean.getP_info().getTb_price()));
                //京东价格
                ((TextView) ViewHolder.get(convertView, R.id.shoporder_item_commodity_jd_price)).setText("￥" + String.valueOf(productBean.getP_info().getJd_price()));
                //售价
                ((TextView) ViewHolder.get(convertView, R.id.shoporder_item_commodity_price)).setText("￥" + productBean.getP_info().getPrice());
                // The struck-through wholesale price appears only when the item sells below it.
                // Otherwise the text is cleared so no stale value shows.
                if (productBean.getP_info().getPrice() < productBean.getP_info().getWholesale_price() ) {
                    ((TextView) ViewHolder.get(convertView, R.id.shoporder_item_commodity_price_delete)).setText("￥" + productBean.getP_info().getWholesale_price());
                    ((TextView) ViewHolder.get(convertView, R.id.shoporder_item_commodity_price_delete)).getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
                } else {
                    ((TextView) ViewHolder.get(convertView, R.id.shoporder_item_commodity_price_delete)).setText("");
                }

                //购买数量
                ((TextView) ViewHolder.get(convertView, R.id.shoporder_item_commodity_num)).setText("x" + productBean.getQuantity());

                //显示图片
                ImageView roundedPic = (ImageView) ViewHolder.get(convertView, R.id.shoporder_item_commodity_img);
                // A null cover image falls back to the default drawable without calling the image
                // loader.
                if (productBean.getP_info().getCover_img() != null) {
                    ImageManager.imageLoaderNoUrlMap(productBean.getP_info().getCover_img(), roundedPic, R.drawable.default_popular_science);
                } else {
                    roundedPic.setImageDrawable(getResources().getDrawable(R.drawable.default_popular_science));
                }
                // The row's tag holds its cart bean.
                convertView.setTag(productBean);
                mLinear.addView(convertView);
            }
        }
    }

    /**
     * 选择支付宝支付
     */
    private void selectAlipay() {
        // Marks the alipay row in the popup, clears the wechat mark, then updates the summary row
        // and payMethodSelect through showAlipay.
        imgAlipaySelect.setImageDrawable(getResources().getDrawable(R.drawable.xuanze_h_icon));
        imgWechatSelect.setImageDrawable(getResources().getDrawable(R.drawable.xuanze_icon));
        showAlipay();
    }

    /**
     * getPayMethodSelect maps the value set here to the "alipay" channel.
     */
    private void showAlipay() {
        mTxtPayMethod.setText("支付宝");
        mImgPayMethod.setImageDrawable(getResources().getDrawable(R.drawable.mall_zhifubao_icon));
        payMethodSelect = TYPE_ALIPAY;
    }

    /**
     * 选择微信支付
     */
    private void selectWechat() {
        // The mirror of selectAlipay. It also needs the popup images to have been inflated first.
        imgWechatSelect.setImageDrawable(getResources().getDrawable(R.drawable.xuanze_h_icon));
        imgAlipaySelect.setImageDrawable(getResources().getDrawable(R.drawable.xuanze_icon));
        showWechat();
    }
    /**
     * getPayMethodSelect maps this value to the "wx" channel.
     */
    private void showWechat() {
        mTxtPayMethod.setText("微信");
        mImgPayMethod.setImageDrawable(getResources().getDrawable(R.drawable.mall_weixingzhifu_icon));
        payMethodSelect = TYPE_WECHAT;
    }

    /**
     * 弹出支付方式选择布局
     * @param PAY_METHOD_SELECT  0微信，1支付宝
     */
    private void showPaymentMethod(int PAY_METHOD_SELECT) {
        // A fresh popup is inflated on every call. The selection images are reassigned before the
        // switch, because selectWechat and selectAlipay write into them. TYPE_RECHARGE matches
        // neither case, so neither mark is set.
        View layout = SystemServiceUtil.getLayoutInflater().inflate(R.layout.pop_payment_method,null);
        ImageView imgBack = (ImageView) layout.findViewById(R.id.pop_payment_left_back);
        LinearLayout linearPayAlipay = (LinearLayout) layout.findViewById(R.id.zhifu_alipay_linear);
        LinearLayout linearPayWechat = (LinearLayout) layout.findViewById(R.id.zhifu_wechat_linear);
        TextView txtAppleNum = (TextView) layout.findViewById(R.id.zhifu_apple_num);
        imgAlipaySelect = (ImageView) layout.findViewById(R.id.zhifu_alipay_img_select);
        imgWechatSelect = (ImageView) layout.findViewById(R.id.zhifu_wechat_img_select);

        linearPayAlipay.setOnClickListener(this);
        linearPayWechat.setOnClickListener(this);

        //选择支付方式文字
        switch (PAY_METHOD_SELECT){
            case TYPE_WECHAT:
                //选择微信
                selectWechat();
                break;
            case TYPE_ALIPAY:
                //选择支付宝
                selectAlipay();
                break;
        }

        // The popup is focusable, and it gets a background drawable so the back key can dismiss it
        // on platform versions that need one.
        popPay = new PopupWindow(layout, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
        popPay.setBackgroundDrawable(new ColorDrawable());
        popPay.setOutsideTouchable(false);
        popPay.setAnimationStyle(R.style.pop_bottom);
        popPay.showAtLocation(mLinZhifu, Gravity.BOTTOM, 0, 0);

        // The window is dimmed to 0.7 alpha while the popup shows, and the dismiss listener below
        // restores it to 1.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = 0.7f;
        getWindow().setAttributes(lp);

        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popPay.dismiss();
            }
        });

        popPay.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.alpha = 1f;
                getWindow().setAttributes(lp);
            }
        });
    }


    /**
     * Acts as a toggle: if the popup is already showing, it is dismissed and set to null instead
     * of being rebuilt. Its width is the screen width minus DisplayUtil.dip2px(90); for example,
     * if that returns 270 on a 1080-pixel screen, the width is 810.
     */
    private void showRechargeZhifuDialog(RechargeUserInfoBean amount, float moneyTotal) {

        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
            mPopupWindow = null;
        } else {
        View contentView = LayoutInflater.from(this).inflate(R.layout.popup_4_applemine_recharge_order_zhifu, null);
        mPopupWindow = new PopupWindow(contentView,
                ScreenUtil.getScreenWidth(this)- DisplayUtil.dip2px(90), WindowManager.LayoutParams.WRAP_CONTENT, true);
        mPopupWindow.setOutsideTouchable(false);
        TextView mTxtCancel = (TextView) contentView.findViewById(R.id.order_recharge_close_txt);
        TextView mTxtPrice = (TextView) contentView.findViewById(R.id.order_recharge_zhifu_price);
        TextView mTxtYue = (TextView) contentView.findViewById(R.id.order_recharge_mine_yue);
        Button mButConfirm = (Button) contentView.findViewById(R.id.order_recharge_zhifu_but);
        // Cancel and confirm go through onClick under order_recharge_close_txt and
        // order_recharge_zhifu_but.
        mTxtCancel.setOnClickListener(this);
        mButConfirm.setOnClickListener(this);
        mTxtPrice.setText("￥" + MathUtil.floatKeepOneBit(moneyTotal));
        mTxtYue.setText("可用余额：￥" + amount.getAmount());
        mPopupWindow.setBackgroundDrawable(getResources().getDrawable(R.color.background_main));
        mPopupWindow.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = 0.7f;
        getWindow().setAttributes(lp);
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.alpha = 1f;
                getWindow().setAttributes(lp);
            }
        });
        }
    }


    /**
     * Shown when the balance is not above the total. The positive button opens the recharge screen
     * with 1, and on return onResume fetches the balance again.
     */
    private void showRechargeChongzhiDialog() {

        KKHAlertDialogFragment alert = new KKHAlertDialogFragment();
        alert.setMessage("您的储值余额不足，无法支付，您可点击下方去充值，也可以使用其他支付方式支付。");
        alert.setPositiveButtonText("去充值");
        alert.setNegativeButtonText("取消");
        alert.setPositiveButton(new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                RechargeMemberMineActivity.startActivity(ShoppingOrderDetailActivity.this, 1);
            }
        });
        alert.setSupportCancel(true);
        // The dialog fragment is added under the "ALERT" tag through the fragment manager instead
        // of a direct show call.
        getFragmentManager().beginTransaction().add(alert, "ALERT").commit();
    }

    /**
     * Returns the remark text, with an empty field giving an empty string, which postPayOrder
     * sends as "remark".
     */
    private String getEdtRemark(){
        String  strRemark = mEdtRemark.getText().toString();
        if (strRemark == null || strRemark.length() == 0) {
            strRemark = "";
        }
        return strRemark;
    }

    /**
     * Returns an empty string when no coupon is chosen or its kkid is null. This includes after
     * stored value is selected, because that clears couponBeanResult.
     */
    private String getCouponKkid(){
        String kkidStr = "";
        if (couponBeanResult != null && couponBeanResult.getKkid() != null) {
            kkidStr = couponBeanResult.getKkid();
        }
        return kkidStr;
    }

    /**
     * Values outside the three constants fall back to "wx". TYPE_RECHARGE maps to "qpg".
     */
    private String getPayMethodSelect(){
        String paymentChannel = "wx";
        switch (payMethodSelect) {
            case TYPE_WECHAT:
                paymentChannel = "wx";
                break;
            case TYPE_ALIPAY:
                paymentChannel = "alipay";
                break;
            case TYPE_RECHARGE:
                paymentChannel = "qpg";
                break;
        }
        return paymentChannel;
    }

    /**
     * 显示收货地址的方法
     */

    private void showAddressView(AddressBean addressBean) {
       // A null address shows the hint and blanks all three fields, so an earlier address never
       // stays visible.
       if (addressBean == null) {
           mTxtTisi.setVisibility(View.VISIBLE);
           mTxtAddressName.setText("");
           mTxtAddressPhone.setText("");
           mTxtAddress.setText("");
           } else {
           mTxtTisi.setVisibility(View.GONE);
           mTxtAddressName.setText(addressBean.getFirstname());
           mTxtAddressPhone.setText(String.valueOf(addressBean.getPhone()));
           mTxtAddress.setText(addressBean.getAddress1());
       }
    }

    /**
     * Handles clicks from the screen's own rows and from both popups, because all of them register
     * this activity as their listener.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.shopcart_header_address:
                //进入地址管理，编辑页面　（跳转有返回　数据回传刷新）
                ShopAddressListActivity.startActivityResult(this, true, mAddressBean);
                break;
            case R.id.shoporder_total_zhifu_linear:
                //支付方式
                showPaymentMethod(payMethodSelect);
                break;
            case R.id.shoporder_total_coupon_linear:
                MobclickAgent.onEvent(this, "Confirm_Order_Coupon_Click");
                //进入优惠券选择页面
                UserCouponActivity.startActivityforResult(this, UserCouponActivity.FROM_TYPE_ORDER_SELECT, mCouponMoney, UserCouponActivity.REQUEST_CODE_COUPEN);
                break;
            case R.id.shop_orderdetail_guize_huanhuo:
                //退换规则
                MobclickAgent.onEvent(this, "Confirm_Order_Rule_Click");
                Intent intent = new Intent(this, BaseWebViewForPayActivity.class);
                intent.putExtra("WEB_VIEW_URL", "http://api.shop.example/wap/wxmall/delivery/rules/");
                intent.putExtra("WEB_VIEW_ACTION_BAR_TITLE", "退换货规则");
                startActivity(intent);
                break;

            case R.id.shoporder_total_recharge_select:
                // Example: a total of 50 with a 10 coupon applied shows 40, and selecting stored
                // value shows 50 again. Deselecting restores the coupon list but applies no
                // coupon, because couponBeanResult was cleared when stored value was selected.
                if (!isRechargeSelect) {
                    //选中储值支付
                    isRechargeSelect = true;
                    mImgRechargeSelect.setImageDrawable(getResources().getDrawable(R.drawable.xuanze_h_icon));

                    //优惠券可选状态变成非可选状态，清空已选优惠券
                    showCouponView(new ArrayList<CouponBean>(), isRechargeSelect);
                    //重新计算支付金额
                    showRechargeSelectMoney(isRechargeSelect);
                    couponBeanResult = null;
                } else {
                    //当前储值选中，反选
                    mImgRechargeSelect.setImageDrawable(getResources().getDrawable(R.drawable.xuanze_icon));
                    isRechargeSelect = false;
                    //优惠券恢复可选状态
                    showCouponView(mListCoupon, isRechargeSelect);
                    //重新计算支付金额
                    showRechargeSelectMoney(isRechargeSelect);
                }
                break;

            // Picking a channel in the popup records it and immediately starts order creation, so
            // no separate confirm step follows.
            case R.id.zhifu_alipay_linear:
                // 选中支付宝
                selectAlipay();
                popPay.dismiss();
                MobclickAgent.onEvent(this, "Confirm_Order_Payment_Popup_Alipay_Click");
                postCreateOrder(mAddressBean);
                break;

            case R.id.zhifu_wechat_linear:
                // 选中微信
                selectWechat();
                popPay.dismiss();
                MobclickAgent.onEvent(this, "Confirm_Order_Payment_Popup_WeChat_Click");
                postCreateOrder(mAddressBean);
                break;

            case R.id.exchange_btn:
                //提交订单
                if (mAddressBean == null) {
                    //未选择收货地址
                    ToastUtil.showMidShort(this, "请选择收货地址");
                } else {
                    MobclickAgent.onEvent(this, "Confirm_Order_Payment_Click");
                    // The comparison is strict. Example: a balance of 50 and a total of 50 open
                    // the recharge dialog, not the payment popup.
                    if (isRechargeSelect) {
                        //储值支付
                        payMethodSelect = TYPE_RECHARGE;
                        if (mUserInfoBean != null) {
                            if (mUserInfoBean.getAmount() > moneyTotal) {
                                showRechargeZhifuDialog(mUserInfoBean, moneyTotal);
                            } else {
                                showRechargeChongzhiDialog();
                            }
                        }
                    } else {
                        // The channel popup opens with the current choice already marked.
                        showPaymentMethod(payMethodSelect);
                    }
                }
                break;

            case R.id.order_recharge_close_txt:
                if (mPopupWindow != null && mPopupWindow.isShowing()) {
                    mPopupWindow.dismiss();
                    mPopupWindow = null;
                }
                break;

            // Creates the order. getPayMethodSelect then yields "qpg", because submitting set
            // TYPE_RECHARGE.
            case R.id.order_recharge_zhifu_but:
                //确认支付
                postCreateOrder(mAddressBean);
                break;

            default:
                break;
        }
    }

    /**
     * onActivityResult获得支付结果
     */

    private CouponBean couponBeanResult ;
    /**
     * Handles three results: the payment outcome, a picked coupon and a picked address. Other
     * request and result codes are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        /**
         * 处理Ping++返回的data
         */
        if (requestCode == Constant.REQUEST_CODE_PAYMENT) {
            // Any pay_result other than "success", including fail, cancel and invalid, opens the
            // result screen with 0. A result code other than RESULT_OK is ignored.
            if (resultCode == Activity.RESULT_OK) {
                String result = data.getExtras().getString("pay_result");
                /**处理返回值
                 * "success" - payment succeed
                 * "fail"    - payment failed
                 * "cancel"  - user canceld
                 * "invalid" - payment plugin not installed
                 */
                String errorMsg =
                        data.getExtras().getString("error_msg"); // 错误信息
                String extraMsg =
                        data.getExtras().getString("extra_msg"); // 额外信息
                System.out.println(String.format("result:%s--errorMsg:%s--extraMsg:%s", result, errorMsg, extraMsg));
                if ("success".equals(result)) {
                    ShopResultActivity.startActivity(this, 1);
                }else {
                    ShopResultActivity.startActivity(this, 0);
                }

            }
        }
        /**
         * 处理接收到的优惠券信息
         */
        else if (requestCode == UserCouponActivity.REQUEST_CODE_COUPEN && resultCode == UserCouponActivity.RESULT_CODE_COUPEN) {
            //重新选择优惠券时先退回之前优惠券的金额
            if (couponBeanResult != null) {
                moneyTotal += couponBeanResult.getCoupon_value();
            }
            couponBeanResult = (CouponBean) data.getSerializableExtra("result_coupon");
            mTxtCouponPrice.setText("-￥" + couponBeanResult.getCoupon_value());
            mTxtCouponPrice.setTextColor(Color.parseColor("#f95130"));
            String kkidStr = couponBeanResult.getKkid();

            moneyTotal -= couponBeanResult.getCoupon_value();
            showPayViewMoney(moneyTotal);

        }
        /**
         * 处理接受到的收货地址
         */

        else if (requestCode == 1000 && resultCode == 1001) {
            mAddressBean = (AddressBean) data.getSerializableExtra("addressdefault");
            showAddressView(mAddressBean);
        }

    }
    /**
     * 获取收货地址
     */
    private void postAddressList() {
        // Sets the first address flagged is_default 1 and returns. If no address is flagged,
        // mAddressBean stays null and the hint remains visible.
        KKHVolleyClient.newConnection(HttpUrlType.URL_HOST_SHOP, "v2/order/listaddress/")
                .addParameter("os", "android")
                .addParameter("v", 1)
                .addParameter("action", "list")
                .addParameter("kkid", Patient.getKkid())
                .addParameter("user_token", Patient.getUserToken())
                .doPost(HttpUrlType.URL_HOST_SHOP, new KKHIOAgent(this, KKHIOAgent.CENTER_LOADING) {
                    @Override
                    public void success(JSONObject jsonObject) {
                        if (jsonObject.optInt("status") == 200) {
                            JSONArray array = jsonObject.optJSONArray("data");
                            List<AddressBean> list = GsonUtils.parseToArrayList(array.toString(), AddressBean.class);
                            for (AddressBean address : list) {
                                if (address.getIs_default() == 1) {
                                    mAddressBean = address;

                                    showAddressView(mAddressBean);
                                    return;
                                }
                            }
                        }
                    }
                    @Override
                    public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                        super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                        Toast.makeText(ShoppingOrderDetailActivity.this, "获取地址列表失败", Toast.LENGTH_SHORT).show();
                    }
                });

    }

    /***
     * 获取优惠券列表
     */
    private void postCouponList(float price) {
        // Sends the eligible amount as order_total_price. On status 200 it reads data.coupon_list
        // into mListCoupon and shows the count.
        KKHVolleyClient.newConnection(HttpUrlType.URL_HOST_COUPON, "v2/coupon/list/")
                .addParameter("os", "android")
                .addParameter("v", 1)
                .addParameter("action", "list_availability")
                .addParameter("order_total_price", price)
                .addParameter("kkid", Patient.getKkid())
                .addParameter("user_token", Patient.getUserToken())
                .doPost(HttpUrlType.URL_HOST_SHOP, new KKHIOAgent(this, KKHIOAgent.CENTER_LOADING) {
                    @Override
                    public void success(JSONObject jsonObject) {
                        if (jsonObject.optInt("status") == 200) {
                            JSONArray array = jsonObject.optJSONObject("data").optJSONArray("coupon_list");
                            mListCoupon = FastJsonUtils.parseList(array.toString(), CouponBean.class);
                            if (mListCoupon != null) {
                                showCouponView(mListCoupon, false);
                            }
                        }
                    }
                    @Override
                    public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                        super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                        Toast.makeText(ShoppingOrderDetailActivity.this, "获取优惠券失败", Toast.LENGTH_SHORT).show();
                    }
                });
    }


    /***
     * 获取邮费信息
     */
    private void postPostageInfo(float price) {
        // Sends the moneyTotal from when bindCartData ran, which is the item sum before any
        // coupon. The reply goes to showPostageView whatever its status field says.
        KKHVolleyClient.newConnection(HttpUrlType.URL_HOST_SHOP, "v2/postage/exemptinfo")
                .addParameter("os", "android")
                .addParameter("v", 1)
                .addParameter("action", "view")
                .addParameter("money", price)
                .doPost(HttpUrlType.URL_HOST_SHOP, new KKHIOAgent(this, KKHIOAgent.CENTER_LOADING) {
                    @Override
                    public void success(JSONObject jsonObject) {
                        int status = jsonObject.optInt("status");
                        JSONObject object = jsonObject.optJSONObject("data");
                        PostageBean postageBean = FastJsonUtils.parseObject(object.toString(), PostageBean.class);
                        showPostageView(postageBean);

                    }

                    @Override
                    public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                        super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                        Toast.makeText(ShoppingOrderDetailActivity.this, "获取优惠券失败", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /***
     * 创建订单
     */
    private void postCreateOrder(AddressBean addressBean) {
        // This guard covers the popup and stored-value confirm paths, which call here without the
        // submit button's own address check.
        if (addressBean == null) {
            //未选择收货地址
            ToastUtil.showMidShort(this, "请选择收货地址");
            return;
        }
        // Only the address id and user credentials go with creation. The coupon, remark and
        // channel are sent in the pay step.
        KKHVolleyClient.newConnection(HttpUrlType.URL_HOST_SHOP, "v2/order/create/")
                .addParameter("os", "android")
                .addParameter("v", 1)
                .addParameter("action", "create")
                .addParameter("id_address", addressBean.getId_address())
                .addParameter("kkid", Patient.getKkid())
                .addParameter("user_token", Patient.getUserToken())
                .doPost(HttpUrlType.URL_HOST_SHOP, new KKHIOAgent(this, KKHIOAgent.CENTER_LOADING) {
                    @Override
                    public void success(JSONObject jsonObject) {
                        if (jsonObject.optInt("status") == 200) {
                            JSONObject object = jsonObject.optJSONObject("data");
                            OrderCreateModel createModel = FastJsonUtils.parseObject(object.toString(), OrderCreateModel.class);

                            if (createModel.getOrder() == null) {
                                ToastUtil.showShort(ShoppingOrderDetailActivity.this, "创建订单失败");
                            } else {
                                // Coupon, remark and channel are read when the reply arrives, so
                                // they reflect the screen state at that moment.
                                String cKkid = getCouponKkid();
                                String strRemark = getEdtRemark();
                                String payType = getPayMethodSelect();
                                //去支付
                                postPayOrder(createModel.getOrder(), cKkid, strRemark, payType);
                            }
                        }
                    }
                    @Override
                    public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                        super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                        Toast.makeText(ShoppingOrderDetailActivity.this, "创建订单失败", Toast.LENGTH_SHORT).show();

                    }
                });

    }

    /**
     * 支付订单
     */
    private void postPayOrder(OrderDetailBean detailBean, String cKkid, String strRemark, String payType) {
        String wxOpenId = MyApplication.getInstance().wxOpenId;
        KKHVolleyClient.newConnection(HttpUrlType.URL_HOST_SHOP, "v2/order/view/")
                .addParameter("os", "android")
                .addParameter("v", 1)
                .addParameter("action", "pay")
                .addParameter("o_kkid", detailBean.getKkid())
                .addParameter("open_id", wxOpenId)
                .addParameter("c_kkid", cKkid)
                .addParameter("payment_channel", payType)
                .addParameter("remark", strRemark)
                .addParameter("kkid", Patient.getKkid())
                .addParameter("user_token", Patient.getUserToken())
                .doPost(HttpUrlType.URL_HOST_SHOP, new KKHIOAgent(this, KKHIOAgent.CENTER_LOADING) {
                    @Override
                    public void success(JSONObject jsonObject) {
                        if (jsonObject.optInt("status") == 200) {
                            JSONObject object = jsonObject.optJSONObject("data");
                            // A missing or empty data object means there is no charge to hand off,
                            // and the success screen opens directly.
                            if (object == null || object.length() == 0 ) {
                                ShopResultActivity.startActivity(ShoppingOrderDetailActivity.this, 1);
                            } else {
                                // The data.order.pay object is passed as a JSON string to
                                // Pingpp.createPayment. Its outcome comes back in the
                                // Constant.REQUEST_CODE_PAYMENT branch of onActivityResult.
                                JSONObject jsonWechat = object.optJSONObject("order").optJSONObject("pay");
                                Pingpp.createPayment(ShoppingOrderDetailActivity.this, jsonWechat.toString());
                            }

                        } else {
                            // A non-200 status is handled like a network failure: a toast and the
                            // result screen with 0.
                            Toast.makeText(ShoppingOrderDetailActivity.this, "支付订单失败,请重试", Toast.LENGTH_SHORT).show();
                            ShopResultActivity.startActivity(ShoppingOrderDetailActivity.this, 0);
                        }
                    }

                    @Override
                    public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                        super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                        Toast.makeText(ShoppingOrderDetailActivity.this, "支付订单失败,请重试", Toast.LENGTH_SHORT).show();
                        ShopResultActivity.startActivity(ShoppingOrderDetailActivity.this, 0);
                    }
                });

    }

    /**
     * 获取储值金额
     */
    private void postUsercenter() {
        // Stores the reply in mUserInfoBean and shows its amount next to the stored-value option.
        // That amount is the one checked against moneyTotal on submit.
        KKHVolleyClient.newConnection(HttpUrlType.URL_HOST_USRCENTER, "user/accountinfo")
                .addParameter("os", "android")
                .addParameter("v", 1)
                .addParameter("action", "get")
                .addParameter("kkid", Patient.getKkid())
                .addParameter("user_token", Patient.getUserToken())
                .doPost(HttpUrlType.URL_HOST_SHOP, new KKHIOAgent() {
                    @Override
                    public void success(JSONObject jsonObject) {
                        if (jsonObject.optInt("status") == 200) {
                            JSONObject object = jsonObject.optJSONObject("data");
                            mUserInfoBean = FastJsonUtils.parseObject(object.toString(), RechargeUserInfoBean.class);
                            mTxtRechargeYue.setText("(余额￥" + mUserInfoBean.getAmount() + ")");
                        }
                    }
                    @Override
                    public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                        super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                        Toast.makeText(ShoppingOrderDetailActivity.this, "获取用户信息失败", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    //创建订单成功关闭本页面
    public void onEvent(ShopOrderSuccessEvent event) {
        // Closes this screen when a ShopOrderSuccessEvent is delivered to this method.
        finish();
    }
}
