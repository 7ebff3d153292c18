/*
 * Shows the patient's gift balance as a coloured line of text and fills a list with gift packages
 * fetched from the server, one row per package. Tapping a row's buy button stores that package's
 * amount in buyingAmount and opens BuyServiceActivity with the package id, amount and whole-unit
 * price. When an UpdateGiftPayingStatusEvent reaches this activity, the stored buyingAmount is
 * added to the balance and redrawn, so that event must follow a row tap. A second payment path
 * asks the server for a WeChat prepay order and sends it to the WeChat app, keeping its outTradeNo
 * for postFrontPaySuccess.
 */
package com.alvitra.patient.activity;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alvitra.patient.MyApplication;
import com.alvitra.patient.R;
import com.alvitra.patient.dialog.LoadingDialogFragment;
import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.domain.event.UpdateGiftAmountEvent;
import com.alvitra.patient.domain.event.UpdateGiftPayingStatusEvent;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.http.KKHVolleyClient;
import com.alvitra.patient.manager.ActionBarFactory;
import com.alvitra.patient.model.Gift;
import com.alvitra.patient.model.WXPay;
import com.alvitra.patient.utility.CommonUtils;
import com.alvitra.patient.utility.ResUtil;
import com.alvitra.patient.utility.StringUtil;
import com.alvitra.patient.utility.SystemServiceUtil;
import com.alvitra.patient.utility.ThemeUtil;
import com.alvitra.patient.widget.ComplexListItemCollection;
import com.alvitra.patient.widget.GenericListAdapter;
import com.alvitra.patient.widget.GenericListItem;
import com.alvitra.patient.wxapi.WXManager;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class BuyGiftsActivity extends BaseActivity implements View.OnClickListener {
    public static final String BUYING_GIFTS = "GFT";

    /**
     * The adapter wraps this same collection, so clearing or adding items here is what the list
     * shows after the adapter is set.
     */
    ComplexListItemCollection<GenericListItem> mItems = new ComplexListItemCollection<>();
    GenericListAdapter mAdapter = new GenericListAdapter(mItems);

    /**
     * Written by GiftItem's buy button and read by onEvent; it holds the amount of the last tapped
     * package, or 0 before any tap.
     */
    int buyingAmount;
    TextView mAppleBalance;

    private IWXAPI api;
    private WXPay wxPay = null;
    /**
     * Set only in postGenPrePay's success callback, so it is null until a prepay order has come
     * back.
     */
    String outTradeNo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.getInstance().addActivity(this);
        View view = SystemServiceUtil.getLayoutInflater().inflate(R.layout.activity_buy_more_gifts, null);
        ThemeUtil.applyTheme(view);
        setContentView(view);
        api = WXManager.getIWXAPI();
        initActionBar();
        initViews();
        setAppleBalance();
        setHeaderView();
        getGiftList();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Posted on every destroy, paid or not, so listeners can re-read the gift amount after
        // this screen closes.
        eventBus.post(new UpdateGiftAmountEvent());
    }

    private void initActionBar() {
        ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
        ((TextView) findViewById(R.id.title)).setText(R.string.my_apple);
        findViewById(R.id.left).setOnClickListener(this);
        TextView rightView = (TextView) findViewById(R.id.right);
        rightView.setText(R.string.history_record);
        rightView.setOnClickListener(this);
    }

    ListView giftListView;
    private void initViews() {
        giftListView = (ListView) findViewById(R.id.gift_list_view);
        mAppleBalance = (TextView) findViewById(R.id.apple_balance);
    }

    private void setAppleBalance() {
        SpannableString spanString = new SpannableString(String.format(ResUtil.getStringRes(R.string.remaining_apple_with_no), Patient.getGiftAmount()));
        ForegroundColorSpan span = new ForegroundColorSpan(getResources().getColor(R.color.apple_green));
        // The colour starts right after the remaining_apple prefix and stops one character before
        // the end, so the last character keeps the default colour; for example, a prefix of length
        // 5 and a formatted string of length 10 colour characters 5 to 8. This assumes the
        // formatted text begins with the remaining_apple text.
        spanString.setSpan(span, ResUtil.getStringRes(R.string.remaining_apple).length(), spanString.length() -1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mAppleBalance.setText(spanString);
    }

    private void setHeaderView() {
        View view = SystemServiceUtil.getLayoutInflater().inflate(R.layout.buy_gifts_footer, null);
        ThemeUtil.applyTheme(view);
        // Added as a list footer, not a header, so it shows below the last package row.
        giftListView.addFooterView(view);
        view.findViewById(R.id.need_buy_to_h5).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BuyGiftsActivity.this, BaseWebViewForPayActivity.class);
                intent.putExtra("WEB_VIEW_URL", "http://api.clinic.example/wap/pat/gifts/purchase/notice");
                intent.putExtra("WEB_VIEW_ACTION_BAR_TITLE", "苹果购买须知");
                startActivity(intent);
            }
        });
    }

    private void getGiftList() {
        KKHVolleyClient.newConnection(String.format("patients/%d/giftsalepackages/", Patient.getPK())).doGet(new KKHIOAgent(){
            @Override
            public void success(JSONObject json) {
                JSONArray array = json.optJSONArray("objects");
                // A missing "objects" key gives null, which bindData treats as an empty list.
                bindData(array);
            }
        });
    }

    private void bindData(JSONArray array) {
        // Cleared first so a repeated fetch replaces the rows instead of adding to them.
        mItems.clear();
        if(array != null && array.length() > 0) {
            for (int i = 0; i < array.length(); i++) {
                mItems.addItem(new GiftItem(array.optJSONObject(i)));
            }
        }
        // The adapter is set after the loop on every call, including when the list is empty.
        giftListView.setAdapter(mAdapter);
    }

    @Override
    public void onClick(View v) {
        // Taps that come too soon after the previous one are ignored, so a double tap opens the
        // history screen only once.
        if (!CommonUtils.isFastDoubleClick()) {
            switch (v.getId()) {
                case R.id.left:
                    finish();
                    break;
                case R.id.right:
                    MobclickAgent.onEvent(myHandler.activity, "My_Apple_History");
                    Intent intent = new Intent(myHandler.activity, MyAppleRecordHistoryActivity.class);
                    startActivity(intent);
                    break;
            }
        }
    }

    private void gotoBuyGift(int packageId) {
        // The app must be installed and must support the pay API; otherwise a long toast explains
        // which check failed, and no request is sent.
        if (api.isWXAppInstalled()) {
            if (api.isWXAppSupportAPI()) {
                postGenPrePay(packageId);
            } else {
                Toast.makeText(BuyGiftsActivity.this, R.string.wx_unsupport,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(BuyGiftsActivity.this, R.string.wx_uninstall,
                    Toast.LENGTH_LONG).show();
        }
    }

    private void postGenPrePay(int packageId) {
        KKHVolleyClient.newConnection(String.format("patients/%d/app_no_mch_purchase/gifts/", Patient.getPK()))
                .addParameter("package_id", packageId)
                .doPost(new KKHIOAgent(getFragmentManager(), LoadingDialogFragment.class){
            @Override
            public void success(JSONObject json) {
                wxPay = new WXPay();
                wxPay.setWXPay(json);
                // Kept so postFrontPaySuccess can name this order by its trade number later.
                outTradeNo = wxPay.getOutTradeNo();
                PayReq req = new PayReq();
                req.appId = MyApplication.getInstance().getWXAppId();
                req.partnerId = wxPay.getPartnerId();
                req.prepayId = wxPay.getPrepayId();
                req.nonceStr = wxPay.getNonceStr();
                req.timeStamp = wxPay.getTimestamp();
                req.packageValue = wxPay.getPackage();
                req.sign = wxPay.getSign();
                // Hands the request to the WeChat app; this method does not get the payment result
                // back.
                api.sendReq(req);
            }
        });
    }

    public void onEvent(UpdateGiftPayingStatusEvent event) {
        // Adds the amount stored by the last buy-button tap; with no earlier tap this adds 0.
        Gift.addGiftAmount(buyingAmount);
        setAppleBalance();
    }

    private void postFrontPaySuccess() {
        // Reports the WeChat order under source type GFT using outTradeNo; the success callback is
        // empty, so the response is not used.
        KKHVolleyClient.newConnection("frontpaysuccess/")
                .addParameter("source_id", outTradeNo)
                .addParameter("source_type", BUYING_GIFTS)
                .addParameter("payment_method", "WEIXIN")
                .doPost(new KKHIOAgent(){
                    @Override
                    public void success(JSONObject json) {
                    }
                });
    }

    /**
     * Declared as an inner class so each row's click handler can write the activity's buyingAmount
     * and use its myHandler.
     */
    class GiftItem extends GenericListItem<JSONObject> {
        static final int LAYOUT = R.layout.gift_item;
        public GiftItem(JSONObject object) {
            super(object, LAYOUT, true);
        }

        @Override
        public boolean isInteractive() {
            return true;
        }

        @Override
        public void prepareView(View view) {
            super.prepareView(view);
            final JSONObject giftJson = getData();
            ImageView giftImage = (ImageView) view.findViewById(R.id.gift_image);
            TextView amountView = (TextView) view.findViewById(R.id.amount_show);
            View originalPriceLayout = view.findViewById(R.id.original_price_rl);
            TextView originalPriceView = (TextView) view.findViewById(R.id.original_price_show);
            Button buyButton = (Button) view.findViewById(R.id.buy_btn);
            amountView.setText(String.format(ResUtil.getStringRes(R.string.gift_amount), giftJson.optInt("amount")));
            // optString gives an empty string when origin_price is missing, so packages without an
            // original price hide the struck-through price.
            if (StringUtil.isBlank(giftJson.optString("origin_price"))) {
                originalPriceLayout.setVisibility(View.GONE);
            } else {
                originalPriceLayout.setVisibility(View.VISIBLE);
                // Prices arrive in hundredths and are cut down by integer division, so 1999 shows
                // as ¥19.
                originalPriceView.setText("¥" + String.valueOf(giftJson.optInt("origin_price") / 100));
                originalPriceView.setPaintFlags(originalPriceView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }
            buyButton.setText("¥" + String.valueOf(giftJson.optInt("package_price") / 100));
            buyButton.setEnabled(true);
            buyButton.setOnClickListener(v -> {
                if (!CommonUtils.isFastDoubleClick()) {
                    // Read again at tap time from this row's JSON, so the stored amount always
                    // matches the package that was tapped.
                    buyingAmount = giftJson.optInt("amount");
                    Map<String, String> params = new HashMap<>();
                    params.put("amount", "" + buyingAmount);
                    MobclickAgent.onEvent(myHandler.activity, "Gift_Purchase_Clicked", params);
                    Intent intent = new Intent(myHandler.activity, BuyServiceActivity.class);
                    intent.putExtra("PACKAGE_PK", giftJson.optInt("package_id"));
                    intent.putExtra(BuyServiceActivity.APPLE_NUMBER, buyingAmount);
                    // Sends the same truncated whole-unit price that the button shows, so a price
                    // of 1999 arrives as 19.
                    intent.putExtra(BuyServiceActivity.PAY_AMOUNT, giftJson.optInt("package_price") / 100);
                    startActivity(intent);
                }
            });
        }
    }
}
