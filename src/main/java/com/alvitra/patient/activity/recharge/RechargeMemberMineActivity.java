/*
 * Shows the user's recharge balance and a two-column grid of recharge tiers, and drives the
 * purchase of a tier. On creation it fetches account info and the tier rules in parallel. The
 * rules callback preselects the first hot tier, and tapping a tier changes the selection and the
 * credited total shown in the footer. The pay button opens a bottom payment popup whose rows
 * record the channel in the static payMethodSelect, then chain postRechargeCreate into
 * postPayOrder, which hands the returned charge JSON to Pingpp.createPayment. A successful result
 * arriving in onActivityResult opens the recharge record list and reloads the balance.
 */
package com.alvitra.patient.activity.recharge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.alvitra.patient.MyApplication;
import com.alvitra.patient.R;
import com.alvitra.patient.activity.BaseActivity;
import com.alvitra.patient.activity.mall.order.UserOrderTotalActivity;
import com.alvitra.patient.activity.recharge.adapter.RecyclerRechargeAdapter;
import com.alvitra.patient.activity.recharge.model.RechargeRecordBean;
import com.alvitra.patient.activity.recharge.model.RechargeRuleBean;
import com.alvitra.patient.activity.recharge.model.RechargeUserInfoBean;
import com.alvitra.patient.config.Constant;
import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.http.HttpUrlType;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.http.KKHVolleyClient;
import com.alvitra.patient.manager.ActionBarFactory;
import com.alvitra.patient.ui.RecyclerViewItemDecoration;
import com.alvitra.patient.utility.DisplayUtil;
import com.alvitra.patient.utility.SystemServiceUtil;
import com.alvitra.patient.utility.json.FastJsonUtils;
import com.pingplusplus.android.Pingpp;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RechargeMemberMineActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Values callers pass as fromtype to startActivity; they travel as the "paytype" extra and are
     * read back into mFromType by checkParam.
     */
    public static final int FROM_TYPE_PAY_FAILURE = 0;
    public static final int FROM_TYPE_PAY_SUCCESS = 1;

    /**
     * Internal channel codes; getPayMethodSelect maps them to the channel strings sent to the
     * server ("wx" and "alipay").
     */
    private static final int TYPE_WECHAT = 0;   //微信
    private static final int TYPE_ALIPAY = 1;   //支付宝

    /**
     * Static, so the chosen channel is shared by every instance of this screen and outlives a
     * single activity within the process; the payment popup reopens with the last channel picked.
     */
    private static int payMethodSelect = TYPE_WECHAT;

    private int mFromType = FROM_TYPE_PAY_FAILURE;
    private TextView mTxtMoneyUser;

    private TextView mTxtMoneyToday;
    private TextView mTxtShuoming;
    private TextView mTxtDaozhang;
    private Button mButOrder;
    private Button mButOrderChongzhi;


    private RecyclerView mRecyclerView;

    private TextView mTxtTitle;
    private TextView mTxtRight;

    private PopupWindow mPopupWindow;

    private RecyclerRechargeAdapter mRecyclerAdapter;

    /**
     * Builds an explicit intent for this screen and carries fromtype under the "paytype" key that
     * checkParam reads.
     */
    public static void startActivity(Context context, int fromtype) {
        Intent intent = new Intent(context, RechargeMemberMineActivity.class);
        intent.putExtra("paytype", fromtype);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: views are bound before the two requests start, because their
        // callbacks write into mTxtMoneyUser, the adapter and mTxtDaozhang.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_4_recharge_member_mine);
        MyApplication.getInstance().addActivity(this);
        checkParam();
        initActionBar();
        initView();


        // Both requests run independently; the balance and the tier grid can fill in either order.
        postUsercenter();
        postRechargeRules();
    }

    /**
     * Index of the selected tier in the adapter's list, -1 meaning none. It is set by
     * refreshArticleData from the hot tier or by a grid click, and passed to the adapter so it can
     * highlight that item.
     */
    private int selectCurrentPosition = -1;
    /**
     * Base amount of the selected tier, sent as recharge_cash by postRechargeCreate. It stays 0
     * until some tier has been selected.
     */
    private int mRechargeMoney = 0;

    private void checkParam() {
        // A missing extra falls back to 0, which equals FROM_TYPE_PAY_FAILURE.
        mFromType = getIntent().getIntExtra("paytype", 0);
    }

    private void initActionBar() {
        ActionBarFactory.setActionBar(this, R.layout.actionbar_main_mall_back_title_gray);

        mTxtTitle = (TextView) findViewById(R.id.title_mall_center_text);
        mTxtRight = (TextView) findViewById(R.id.title_mall_right_text);
        ImageView mImgBack = (ImageView) findViewById(R.id.title_mall_left_back);
        mTxtTitle.setText("我的余额");
        mTxtRight.setText("充值记录");
        mTxtRight.setVisibility(View.VISIBLE);

        mTxtRight.setTextColor(getResources().getColor(R.color.text_999999));
        // The activity itself handles this click; onClick routes it by view id to the recharge
        // record list.
        mTxtRight.setOnClickListener(this);

        mImgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initView() {
        mTxtMoneyUser = (TextView) findViewById(R.id.member_mine_money);
        mTxtMoneyToday = (TextView) findViewById(R.id.member_mine_money_today);
        mTxtShuoming = (TextView) findViewById(R.id.member_mine_money_shuoming);
        mTxtDaozhang = (TextView) findViewById(R.id.member_mine_grid_footer_price);
        mButOrder = (Button) findViewById(R.id.finish_btn_order);
        mButOrderChongzhi = (Button) findViewById(R.id.finish_btn_share);
        mRecyclerView = (RecyclerView) findViewById(R.id.member_mine_gridview);

        mTxtShuoming.setOnClickListener(this);
        mButOrder.setOnClickListener(this);
        mButOrderChongzhi.setOnClickListener(this);
        initRecycler();
    }

    private void initRecycler() {
        // The adapter starts with an empty list and the current selection (-1 at this point);
        // refreshArticleData later swaps in the server's rules.
        mRecyclerAdapter = new RecyclerRechargeAdapter(this, new ArrayList<RechargeRuleBean>(), selectCurrentPosition);
        GridLayoutManager mLayoutManager = new GridLayoutManager(this, 2);

        mLayoutManager.setSmoothScrollbarEnabled(true);
        mLayoutManager.setAutoMeasureEnabled(true);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setNestedScrollingEnabled(false);
        mRecyclerView.setLayoutManager(mLayoutManager);
        // RecyclerViewItemDecoration receives 40 as its spacing argument between grid cells.
        mRecyclerView.addItemDecoration(new RecyclerViewItemDecoration(40));
        mRecyclerView.setAdapter(mRecyclerAdapter);

        mRecyclerAdapter.setOnItemClickLitener(new RecyclerRechargeAdapter.OnItemClickLitener() {

            @Override
            public void onItemClick(View view, int position, RechargeRuleBean entity) {
                // The new position is stored before refreshItem so the adapter highlights the
                // tapped tier, and the footer then shows that tier's credited total.
                selectCurrentPosition = position;
                mRecyclerAdapter.refreshItem(selectCurrentPosition);
                refreshSelectDaozhang(entity);
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        });
    }

    /**
     * Shows what the user will receive: the yen sign decoded from the HTML entity, followed by
     * bonus plus base. For example amount_money 100 and re_cash 20 store 100 in mRechargeMoney and
     * display "¥120". A null entity leaves both the amount and the footer unchanged.
     */
    private void refreshSelectDaozhang(RechargeRuleBean entity) {
        if (entity != null) {
            mRechargeMoney = entity.getAmount_money();
            mTxtDaozhang.setText(Html.fromHtml("&yen").toString() + (entity.getRe_cash() + entity.getAmount_money()));
        }
    }

    /**
     * The payment popup and its selection icons are rebuilt on every showPaymentMethod call;
     * selectAlipay and selectWechat dereference these icon fields, so they may run only after that
     * popup has been inflated.
     */
    private PopupWindow popPay;
    private ImageView imgAlipaySelect;
    private ImageView imgAppleSelect;
    private ImageView imgWechatSelect;

    /**
     * Receives the current payMethodSelect and marks that channel before showing. Tapping a row
     * dismisses the popup, records the channel and starts order creation with mRechargeMoney.
     */
    private void showPaymentMethod(final int PAY_METHOD_SELECT) {
        View layout = SystemServiceUtil.getLayoutInflater().inflate(R.layout.pop_payment_method, null);
        ImageView imgBack = (ImageView) layout.findViewById(R.id.pop_payment_left_back);
        LinearLayout linearPayAlipay = (LinearLayout) layout.findViewById(R.id.zhifu_alipay_linear);
        LinearLayout linearPayWechat = (LinearLayout) layout.findViewById(R.id.zhifu_wechat_linear);
        TextView appleNum = (TextView) layout.findViewById(R.id.zhifu_apple_num);
        imgAlipaySelect = (ImageView) layout.findViewById(R.id.zhifu_alipay_img_select);
        imgWechatSelect = (ImageView) layout.findViewById(R.id.zhifu_wechat_img_select);


        switch (PAY_METHOD_SELECT) {
            case TYPE_WECHAT:
                selectWechat();
                break;
            case TYPE_ALIPAY:
                selectAlipay();
                break;
        }


        // Focusable and not dismissed by outside touches; only the back icon, a channel row or the
        // back key closes it.
        popPay = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popPay.setBackgroundDrawable(new ColorDrawable());
        popPay.setOutsideTouchable(false);
        popPay.setAnimationStyle(R.style.pop_bottom);
        // The anchor view supplies only the window token; the popup sits at the bottom of the
        // window, shifted by -30 on both axes.
        popPay.showAtLocation(mRecyclerView, Gravity.BOTTOM, -30, -30); //相对于父控件的位置（例如正中央Gravity.CENTER，下方Gravity.BOTTOM等）

        WindowManager.LayoutParams lp = getWindow().getAttributes();

        // Dims the activity window while the popup is up; the dismiss listener below sets alpha
        // back to 1.0.
        lp.alpha = 0.7f;

        getWindow().setAttributes(lp);
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popPay.dismiss();
            }
        });

        //popPay的dimiss回调
        popPay.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.alpha = 1.0f;
                getWindow().setAttributes(lp);
            }
        });

        linearPayAlipay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing first fires the dismiss listener, so the window is undimmed before
                // the network call shows its loading indicator.
                dimissPaymentPop();
                selectAlipay();
                postRechargeCreate(mRechargeMoney, getPayMethodSelect());
            }
        });

        linearPayWechat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dimissPaymentPop();
                selectWechat();
                postRechargeCreate(mRechargeMoney, getPayMethodSelect());
            }
        });
    }

    /**
     * Translates the static channel code into the server's channel string, e.g. TYPE_ALIPAY gives
     * "alipay". Any value other than the two codes falls back to "wx".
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
        }
        return paymentChannel;
    }

    /**
     * Null-checked because popPay exists only after the payment popup has been shown once.
     */
    private void dimissPaymentPop() {
        if (popPay != null) {
            popPay.dismiss();
        }
    }

    //切换支付方式-支付宝
    private void selectAlipay() {
        imgAlipaySelect.setImageDrawable(getResources().getDrawable(R.drawable._navigation_next_item));
        imgWechatSelect.setImageDrawable(getResources().getDrawable(R.drawable._navigation_next_item));
        payMethodSelect = TYPE_ALIPAY;
    }

    //切换支付方式-微信支付
    private void selectWechat() {
        imgWechatSelect.setImageDrawable(getResources().getDrawable(R.drawable._navigation_next_item));
        imgAlipaySelect.setImageDrawable(getResources().getDrawable(R.drawable._navigation_next_item));
        payMethodSelect = TYPE_WECHAT;
    }

    /**
     * Writes the balance as "¥" plus amount and today's total into the "今日充值…元" line; a null bean
     * leaves both views unchanged.
     */
    private void refreshUserInfo(RechargeUserInfoBean info) {
        if (info != null) {
            mTxtMoneyUser.setText(Html.fromHtml("&yen").toString() + info.getAmount());
            mTxtMoneyToday.setText("今日充值" + info.getToday_amount() + "元");
        }
    }

    /**
     * Preselects the first rule whose is_hot equals 1. If no rule is hot, selectCurrentPosition
     * keeps its earlier value, -1 on first load. The bounds check then keeps the footer update
     * from indexing past the list, e.g. a stale index 3 against a two-item list updates nothing. A
     * null list changes nothing at all.
     */
    private void refreshArticleData(List<RechargeRuleBean> ruleBeanList) {

        if (ruleBeanList != null) {
            for (int i = 0; i < ruleBeanList.size(); i++) {
                if (ruleBeanList.get(i).getIs_hot() == 1) {
                    selectCurrentPosition = i;
                    break;
                }
            }
            mRecyclerAdapter.refreshData(ruleBeanList, selectCurrentPosition);
            if (selectCurrentPosition >= 0 && selectCurrentPosition < ruleBeanList.size()) {
                refreshSelectDaozhang(ruleBeanList.get(selectCurrentPosition));
            }
        }
    }

    /**
     * Toggles the rules popup: a tap while it is showing dismisses it and drops the reference,
     * otherwise a fresh popup is built and shown.
     */
    private void showPopupWindowRule(View view) {

        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
            mPopupWindow = null;
        } else {
            View contentView = LayoutInflater.from(this).inflate(R.layout.popup_4_applemine_rule_item, null);

            mPopupWindow = new PopupWindow(
                    contentView,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, true);

            mPopupWindow.setTouchable(true);       //设置允许触摸弹出框
            mPopupWindow.setOutsideTouchable(true);
            //设置背景，点击外部和返回时弹出框才会响应
            Drawable mDrawable = getResources().getDrawable(R.drawable.popup_4_group);
            mPopupWindow.setBackgroundDrawable(mDrawable);

            // Placed below the tapped text, shifted 175dp to the left and 5dp down, with dp
            // converted to pixels for the current screen density.
            mPopupWindow.showAsDropDown(view, -DisplayUtil.dip2px(175.0f), DisplayUtil.dip2px(5.0f));  //第一个参数为相对于哪个控件

            WindowManager.LayoutParams lp = getWindow().getAttributes();
            // Dims the window like the payment popup; the dismiss listener restores full opacity
            // whether the popup is closed by toggling, by an outside touch or by back.
            lp.alpha = 0.7f;
            getWindow().setAttributes(lp);

            mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    WindowManager.LayoutParams lp = getWindow().getAttributes();
                    lp.alpha = 1.0f;
                    getWindow().setAttributes(lp);
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_mall_right_text:
                // The title's right text and the order button both open the recharge record list
                // on the same tab.
                RechargeRecordListActivity.startActivity(this, UserOrderTotalActivity.Tab_1);
                break;
            case R.id.member_mine_money_shuoming:
                showPopupWindowRule(mTxtShuoming);
                break;
            case R.id.finish_btn_order:
                RechargeRecordListActivity.startActivity(this, UserOrderTotalActivity.Tab_1);
                break;
            case R.id.finish_btn_share:
                MobclickAgent.onEvent(this, "My_Balance_Payment_Click");
                // Records an analytics event, then opens the payment popup preselected with the
                // last-used channel.
                showPaymentMethod(payMethodSelect);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //支付页面返回处理
        if (resultCode == Activity.RESULT_OK && requestCode == Constant.REQUEST_CODE_PAYMENT) {
            if (resultCode == Activity.RESULT_OK) {
                String result = data.getExtras().getString("pay_result");
                String errorMsg = data.getExtras().getString("error_msg"); // 错误信息
                String extraMsg = data.getExtras().getString("extra_msg"); // 额外信息
                System.out.println(String.format("result:%s--errorMsg:%s--extraMsg:%s", result, errorMsg, extraMsg));
                // Only the exact string "success" triggers follow-up: the record list opens and
                // the balance is fetched again so the new amount shows. Any other result is only
                // printed to standard output.
                if ("success".equals(result)) {
                    RechargeRecordListActivity.startActivity(this, FROM_TYPE_PAY_FAILURE);
                    postUsercenter();
                }
            }
        }
    }

    /**
     * Loads the account summary. Only a status of 200 updates the views; other statuses are
     * dropped silently, and transport failures show a toast after the base agent's own handling.
     */
    private void postUsercenter() {
        KKHVolleyClient.newConnection(HttpUrlType.URL_HOST_USRCENTER, "user/accountinfo").addParameter("os", "android").addParameter("v", 1)
                .addParameter("action", "get").addParameter("kkid", Patient.getKkid()).addParameter("user_token", Patient.getUserToken()).doPost(HttpUrlType.URL_HOST_SHOP,
                new KKHIOAgent(this, KKHIOAgent.CENTER_LOADING) {
                    @Override
                    public void success(JSONObject json) {
                        int status = json.optInt("status");
                        if (status == 200) {
                            JSONObject object = json.optJSONObject("data");
                            // The "data" object is converted back to text and parsed with FastJson
                            // into the bean read by refreshUserInfo.
                            RechargeUserInfoBean info = FastJsonUtils.parseObject(object.toString(), RechargeUserInfoBean.class);
                            refreshUserInfo(info);
                        }
                    }

                    @Override
                    public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject json) {
                        super.failure(isTimeout, errorCode, errorMsgToUser, json);
                        Toast.makeText(RechargeMemberMineActivity.this, "获取地址失败", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Loads the recharge tiers as a JSON array under "data". With status 200 they are parsed into
     * RechargeRuleBean items and passed to refreshArticleData, which replaces the grid contents
     * and preselection.
     */
    private void postRechargeRules() {
        KKHVolleyClient.newConnection(HttpUrlType.URL_HOST_SHOP, "recharge/getrules").addParameter("os", "android").addParameter("v", 1)
                .addParameter("action", "get").addParameter("kkid", Patient.getKkid()).addParameter("user_token", Patient.getUserToken()).doPost(HttpUrlType.URL_HOST_SHOP,
                new KKHIOAgent(this, KKHIOAgent.CENTER_LOADING) {
                    @Override
                    public void success(JSONObject json) {
                        int status = json.optInt("status");
                        if (status == 200) {
                            JSONArray object = json.optJSONArray("data");
                            List<RechargeRuleBean> list = FastJsonUtils.parseList(object.toString(), RechargeRuleBean.class);
                            refreshArticleData(list);
                        }
                    }

                    @Override
                    public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject json) {
                        super.failure(isTimeout, errorCode, errorMsgToUser, json);
                        Toast.makeText(RechargeMemberMineActivity.this, "获取地址失败", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * First step of paying: asks the server to create a recharge record for the given amount and
     * channel string. With status 200 the created record is passed straight on to postPayOrder
     * with the same channel.
     */
    private void postRechargeCreate(int cash, final String payType) {
        KKHVolleyClient.newConnection(HttpUrlType.URL_HOST_SHOP, "recharge/create").addParameter("os", "android").addParameter("v", 1)
                .addParameter("action", "create").addParameter("recharge_cash", cash).addParameter("channel", payType).addParameter("kkid", Patient.getKkid()).addParameter("user_token", Patient.getUserToken()).doPost(HttpUrlType.URL_HOST_SHOP,
                new KKHIOAgent(this, KKHIOAgent.CENTER_LOADING) {
                    @Override
                    public void success(JSONObject json) {
                        int status = json.optInt("status");
                        if (status == 200) {
                            JSONObject object = json.optJSONObject("data");
                            RechargeRecordBean createModel = FastJsonUtils.parseObject(object.toString(), RechargeRecordBean.class);

                            postPayOrder(createModel, payType);
                        }
                    }

                    @Override
                    public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject json) {
                        super.failure(isTimeout, errorCode, errorMsgToUser, json);
                        Toast.makeText(RechargeMemberMineActivity.this, "创建订单失败", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Second step: requests payment data for the created record, identified by its kkid as r_kkid,
     * along with the app's stored WeChat open id and the channel. The JSON found at data.order.pay
     * is handed to Pingpp.createPayment as a string.
     */
    private void postPayOrder(RechargeRecordBean createModel, final String payType) {
        String wxOpenId = MyApplication.getInstance().wxOpenId;


        KKHVolleyClient.newConnection(HttpUrlType.URL_HOST_SHOP, "recharge/view").addParameter("os", "android").addParameter("v", 1)
                .addParameter("action", "pay").addParameter("r_kkid", createModel.getKkid()).addParameter("open_id", wxOpenId).addParameter("payment_channel", payType).addParameter("kkid", Patient.getKkid()).addParameter("user_token", Patient.getUserToken()).doPost(HttpUrlType.URL_HOST_SHOP,
                new KKHIOAgent(this, KKHIOAgent.CENTER_LOADING) {
                    @Override
                    public void success(JSONObject json) {
                        int status = json.optInt("status");
                        if (status == 200) {
                            JSONObject object = json.optJSONObject("data");
                            JSONObject objectOrder = object.optJSONObject("order");
                            JSONObject jsonWechat = objectOrder.optJSONObject("pay");

                            // 调用 Pingpp 支付SDK
                            Pingpp.createPayment(RechargeMemberMineActivity.this, jsonWechat.toString());
                        }
                    }

                    @Override
                    public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject json) {
                        super.failure(isTimeout, errorCode, errorMsgToUser, json);
                        // Failures at either payment step end the flow with a toast; no retry is
                        // made and the selection on screen is kept.
                        Toast.makeText(RechargeMemberMineActivity.this, "支付订单失败", Toast.LENGTH_SHORT).show();
                    }
                });
    }
}
