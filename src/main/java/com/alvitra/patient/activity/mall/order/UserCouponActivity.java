/*
 * Shows the patient's coupons in a list and, when opened from order checkout, lets the user pick
 * one and hand it back to the caller. checkParam reads the launch mode and order price from the
 * intent. onCreate then posts one of two coupon-list requests: action "list" for plain browsing,
 * or "list_availability" with the order total when selecting. A successful response is parsed into
 * CouponBean objects, kept in mListCoupon and pushed into the inner CouponAdapter. A row tap
 * returns a result only in select mode, putting the tapped bean under "result_coupon" and
 * finishing with RESULT_CODE_COUPEN.
 */
package com.alvitra.patient.activity.mall.order;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alvitra.patient.MyApplication;
import com.alvitra.patient.R;
import com.alvitra.patient.activity.BaseActivity;
import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.http.HttpUrlType;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.http.KKHVolleyClient;
import com.alvitra.patient.manager.ActionBarFactory;
import com.alvitra.patient.model.mall.CouponBean;
import com.alvitra.patient.util.ViewHolder;
import com.alvitra.patient.utility.json.FastJsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserCouponActivity extends BaseActivity implements View.OnClickListener {

    // 优惠券的界面 0 ，下单里的优惠券1
    public static int REQUEST_CODE_COUPEN = 400;
    /**
     * Result code passed to setResult when a row is tapped in select mode; the chosen CouponBean
     * travels with it under the "result_coupon" extra.
     */
    public static int RESULT_CODE_COUPEN = 401;

    /**
     * Launch modes carried in the "from_type" extra. Only FROM_TYPE_ORDER_SELECT changes behaviour
     * (which request is sent and whether taps return a result); any other value behaves as default
     * browsing.
     */
    public static int FROM_TYPE_DEFAULT = 0;
    public static int FROM_TYPE_ORDER_SELECT = 1;

    private ListView mListView;
    private CouponAdapter mAdapter;
    /**
     * Order total from the "price" extra, 0 when absent; it is only sent to the server in select
     * mode, as order_total_price.
     */
    private float mMoneyFloat;

    private int mFromTypeClass = 0;

    /**
     * Last list parsed from the server, and the same list object the adapter shows, so a list-view
     * position indexes it directly. It stays null until a request succeeds.
     */
    private List<CouponBean> mListCoupon;

    /**
     * Empty-state view, made visible when a response yields a null or empty list.
     */
    LinearLayout mViewNodata;

    /**
     * Opens the screen for browsing; no "price" extra is set, so mMoneyFloat reads as 0.
     */
    public static void startActivity(Context context, int fromType) {
        Intent intent = new Intent(context, UserCouponActivity.class);
        intent.putExtra("from_type", fromType);
        context.startActivity(intent);
    }

    /**
     * Opens the screen for a result so the caller receives the picked coupon: pass
     * FROM_TYPE_ORDER_SELECT as fromtype, the order total as moneyt, and a request code such as
     * REQUEST_CODE_COUPEN.
     */
    public static void startActivityforResult(Activity context, int fromtype, float moneyt,
                                              int code) {
        Intent intent = new Intent(context, UserCouponActivity.class);
        intent.putExtra("from_type", fromtype);
        intent.putExtra("price", moneyt);
        context.startActivityForResult(intent, code);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_4_mall_personcoupon);
        MyApplication.getInstance().addActivity(this);
        // checkParam must run before the branch below, which reads mFromTypeClass, and initView
        // must run before either request, because the response callbacks use mAdapter and
        // mViewNodata.
        checkParam();
        initActionBar();
        initView();
        if (mFromTypeClass == FROM_TYPE_ORDER_SELECT) {
            postCouponListSelect(mMoneyFloat);
        } else {
            postCouponList();
        }
    }

    private void checkParam() {
        mFromTypeClass = getIntent().getIntExtra("from_type", 0);
        mMoneyFloat = getIntent().getFloatExtra("price", 0f);
    }

    private void initActionBar() {
        ActionBarFactory.setActionBar(this, R.layout.actionbar_main_mall_back_title_gray);
        TextView mTxtTitle = (TextView) findViewById(R.id.title_mall_center_text);
        ImageView mImgBack = (ImageView) findViewById(R.id.title_mall_left_back);
        ImageView mImgCart = (ImageView) findViewById(R.id.title_mall_right_cart);
        mTxtTitle.setText("优惠券");
        mImgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initView() {
        mListView = (ListView) findViewById(R.id.coupon_list_listview);
        mViewNodata = (LinearLayout) findViewById(R.id.pull_refresh_nodata);
        initAdapter();
    }

    private void initAdapter() {
        // The adapter starts on an empty list so getCount works before the response arrives;
        // refreshData later swaps in the parsed list.
        mAdapter = new CouponAdapter(UserCouponActivity.this, new ArrayList<CouponBean>());
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mFromTypeClass == FROM_TYPE_ORDER_SELECT) {
                    Intent cIntent = new Intent();
                    // position indexes mListCoupon, the same list the adapter displays, so the
                    // returned bean matches the tapped row. putExtra accepts it, so CouponBean is
                    // Serializable or Parcelable.
                    cIntent.putExtra("result_coupon", mListCoupon.get(position));
                    setResult(RESULT_CODE_COUPEN, cIntent);
                    finish();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Null list: only the empty-state view is shown and the adapter keeps what it had. Empty list:
     * the empty-state view is shown and the adapter is cleared. Non-empty list: the adapter shows
     * the new rows.
     */
    private void refreshListData(List<CouponBean> list) {
        if (list == null) {
            mViewNodata.setVisibility(View.VISIBLE);
        } else {
            if (list.size() == 0) {
                mViewNodata.setVisibility(View.VISIBLE);
            }
            mAdapter.refreshData(list);
        }
    }

    /**
     * Default listing: posts os, v=1, action "list" and the current patient's kkid and user_token
     * to the coupon list endpoint, with a centred loading indicator while it runs.
     */
    private void postCouponList() {
        KKHVolleyClient.newConnection(HttpUrlType.URL_HOST_COUPON, "v2/coupon/list/")
                .addParameter("os", "android").addParameter("v", 1)
                .addParameter("action", "list")
                .addParameter("kkid", Patient.getKkid())
                .addParameter("user_token", Patient.getUserToken())
                .doPost(HttpUrlType.URL_HOST_COUPON, new KKHIOAgent(this, KKHIOAgent.CENTER_LOADING) {
                    @Override
                    public void success(JSONObject jsonObject) {
                        // Only status 200 updates the list; any other status reaching success
                        // leaves the screen unchanged with no message. The coupons are read from
                        // data.coupon_list.
                        if (jsonObject.optInt("status") == 200) {
                            JSONArray array = jsonObject.optJSONObject("data").optJSONArray(
                                    "coupon_list");
                            FastJsonUtils.parseList(array.toString(), CouponBean.class);
                            // The array is re-serialised to JSON text and parsed into CouponBean
                            // objects, one per array entry.
                            mListCoupon = FastJsonUtils.parseList(array.toString(), CouponBean.class);
                            refreshListData(mListCoupon);
                        }
                    }

                    @Override
                    public void failure(boolean isTimeout, int errorCode, String errorMsgToUser,
                                        JSONObject jsonObject) {
                        // The base handler runs first, then a short toast is shown; the list and
                        // empty-state view are left as they were.
                        super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                        Toast.makeText(UserCouponActivity.this, "获取优惠券失败", Toast.LENGTH_SHORT).show();
                    }

                });
    }

    /**
     * Select-mode listing: same endpoint and parameters as postCouponList, plus action
     * "list_availability" and the order total as order_total_price. The response is handled the
     * same way.
     */
    private void postCouponListSelect(float price) {
        KKHVolleyClient
                .newConnection(HttpUrlType.URL_HOST_COUPON, "v2/coupon/list/")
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
                            JSONArray array = jsonObject.optJSONObject("data").optJSONArray(
                                    "coupon_list");
                            FastJsonUtils.parseList(array.toString(), CouponBean.class);
                            mListCoupon = FastJsonUtils.parseList(array.toString(), CouponBean.class);
                            refreshListData(mListCoupon);
                        }
                    }

                    @Override
                    public void failure(boolean isTimeout, int errorCode, String errorMsgToUser,
                                        JSONObject jsonObject) {
                        super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                        Toast.makeText(UserCouponActivity.this, "获取优惠券失败", Toast.LENGTH_SHORT).show();
                    }

                });
    }

    /**
     * Builds one row per CouponBean from the item layout, showing value, expiry date, minimum
     * spend and an expandable usage-detail panel toggled by an arrow image.
     */
    private class CouponAdapter extends BaseAdapter {
        private Context mContext;
        private LayoutInflater mInflater;
        private List<CouponBean> mList;

        CouponAdapter(Context context, List<CouponBean> list) {
            this.mContext = context;
            this.mInflater = LayoutInflater.from(context);
            this.mList = list;
        }

        /**
         * Keeps the given list by reference rather than copying it, which is what keeps the
         * activity's mListCoupon and the displayed rows in step.
         */
        public void refreshData(List<CouponBean> list) {
            mList = list;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public CouponBean getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled when convertView is non-null; the text fields below are reset on
            // every call, so a reused row shows the current coupon's values.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.fragment_4_mall_personcoupon_item, null);
            }
            final CouponBean couponBean = getItem(position);
            ((TextView) ViewHolder.get(convertView, R.id.coupon_item_title)).setText(couponBean
                    .getCoupon_value() + "元满减券");
            ((TextView) ViewHolder.get(convertView, R.id.coupon_item_date)).setText(couponBean
                    .getExpiry_date());
            ((TextView) ViewHolder.get(convertView, R.id.coupon_item_price)).setText(String
                    .valueOf(couponBean.getCoupon_value()));
            ((TextView) ViewHolder.get(convertView, R.id.coupon_item_youhui_condition))
                    .setText("满" +couponBean.getMin_use_price() + "元可用");
            // The panel and arrow are final so the click listener below toggles the views of this
            // row.
            final LinearLayout mLinearDetail = (LinearLayout) ViewHolder.get(convertView,
                    R.id.coupon_item_use_detail_linear);
            final ImageView imgDetailUse = (ImageView) ViewHolder.get(convertView,
                    R.id.coupon_item_use_img);
            TextView txtDescription =(TextView) ViewHolder.get(convertView,
                    R.id.coupon_item_use_detail_txt);
            // The category description uses "<br />" as line breaks; each is replaced by a newline
            // plus "* " and a leading "* " is added, so "A<br />B" becomes "* A\n* B".
            String description=replaceAllDemo(couponBean.getCategory_data().getDescription(), "<br />", "\n* ");
            txtDescription.setText("* "+description);

            imgDetailUse.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // GONE expands the panel and shows the up arrow; any other visibility
                    // collapses it to GONE and shows the down arrow.
                    if (mLinearDetail.getVisibility() == View.GONE) {
                        mLinearDetail.setVisibility(View.VISIBLE);
                        imgDetailUse.setImageDrawable(getResources().getDrawable(
                                R.drawable.arrow_2_up_gray));
                    } else {
                        mLinearDetail.setVisibility(View.GONE);
                        imgDetailUse.setImageDrawable(getResources().getDrawable(
                                R.drawable.arrow_2_dowm_gray));
                    }
                }
            });
            return convertView;
        }

        /**
         * 把新说字符串传递进去，把相应的key的值替换
         */
        public String replaceAllDemo(String datas,String key,String value) {
            // String.replaceAll treats key as a regular expression and value as a replacement
            // pattern in which "$" and "\" are special; "<br />" and "\n* " contain neither.
            String newTarget = datas.replaceAll(key, value);
            System.out.println(newTarget);
            return newTarget;
        }
    }

}
