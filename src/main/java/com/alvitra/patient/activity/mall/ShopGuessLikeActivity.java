/*
 * Shows a paged list of recommended products fetched from the shop host, lets the user tick items
 * and set quantities, and then adds the ticked items to the cart in one request. postGuessyoulike
 * loads pages of ten into mListGuess. That same list is handed to CartAdapter, so the adapter and
 * the activity share the same bean objects, and taps in a row change those beans' selected and
 * selectnum fields directly. The bottom button reads that list: with nothing ticked it asks for
 * confirmation, and otherwise getAttributeJson turns the ticked beans into the productinfo JSON
 * that postAddProductToCart sends. A successful add returns result code 1001 and finishes the
 * activity, while mPageNum tracks the page to request and is stepped back when a later page fails.
 */
package com.alvitra.patient.activity.mall;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alvitra.patient.MyApplication;
import com.alvitra.patient.R;
import com.alvitra.patient.activity.BaseActivity;
import com.alvitra.patient.activity.MainActivity;
import com.alvitra.patient.dialog.KKHAlertDialogFragment;
import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.domain.event.mall.ShopToMallClassEvent;
import com.alvitra.patient.http.HttpUrlType;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.http.KKHVolleyClient;
import com.alvitra.patient.manager.ActionBarFactory;
import com.alvitra.patient.model.mall.ProductGuessBean;
import com.alvitra.patient.ui.PullToRefreshListView;
import com.alvitra.patient.ui.XListViewFooter;
import com.alvitra.patient.ui.XListViewHeader;
import com.alvitra.patient.util.ViewHolder;
import com.alvitra.patient.utility.ImageManager;
import com.alvitra.patient.utility.json.FastJsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopGuessLikeActivity extends BaseActivity implements View.OnClickListener {
    private LinearLayout mLinearNodata;
    private PullToRefreshListView mListView;
    private LinearLayout mLinShopCart;
    /**
     * One-based page index sent as "page"; pull-to-refresh resets it to 1 and load-more increments
     * it before the request is made.
     */
    int mPageNum = 1;
    /**
     * Accumulates every loaded page in order; after the first successful load the adapter holds
     * this same list object, not a copy.
     */
    List<ProductGuessBean> mListGuess = new ArrayList<>();
    private CartAdapter mAdapter;
    /*
     * 从购物车页面进入
     */
    public static final int SHOP_CART_TYPE = 0;
    /*
    * 从个人中心进入
    */
    public static final int USERINFO_CART_TYPE = 1;

    /**
     * Read from the "orderfromType" extra in checkParam, falling back to SHOP_CART_TYPE when the
     * caller gave none.
     */
    private int mFromType = SHOP_CART_TYPE;

    public static void startActivity(Context context, int orderfromType) {
        Intent intent = new Intent(context, ShopGuessLikeActivity.class);
        intent.putExtra("orderfromType", orderfromType);
        context.startActivity(intent);
    }

    /**
     * Only this entry point lets the 1001 result set by postAddProductToCart reach the caller,
     * under request code 1000.
     */
    public static void startActivityForResult(Activity context, int orderfromType) {
        Intent intent = new Intent(context, ShopGuessLikeActivity.class);
        intent.putExtra("orderfromType", orderfromType);
        context.startActivityForResult(intent, 1000);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_4_mall_guesslike);
        MyApplication.getInstance().addActivity(this);
        // The order matters: initView must run before postGuessyoulike, because the response
        // callback uses mListView and mAdapter.
        checkParam();
        initActionBar();
        initView();
        postGuessyoulike();
    }

    private void checkParam() {
        mFromType = getIntent().getIntExtra("orderfromType", SHOP_CART_TYPE);
    }

    private void initActionBar() {
        ActionBarFactory.setActionBar(ShopGuessLikeActivity.this, R.layout.actionbar_main_mall_back_title_gray);
        TextView mTxtTitle = (TextView) findViewById(R.id.title_mall_center_text);
        ImageView mImgBack = (ImageView) findViewById(R.id.title_mall_left_back);
        ImageView mImgCart = (ImageView) findViewById(R.id.title_mall_right_cart);
        mTxtTitle.setText("猜你喜欢");
        mImgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShopGuessLikeActivity.this.finish();
            }
        });
    }

    private void initView() {
        mListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_listview);
        XListViewHeader headerView = new XListViewHeader(this);
        XListViewFooter footView = new XListViewFooter(this);
        mListView.setHeaderView(headerView);
        mListView.setFooterView(footView);
        mListView.setPullRefreshEnable(true);
        mListView.setPullLoadEnable(true);
        mListView.setXListViewListener(new PullToRefreshListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                // Resetting to page 1 makes the success callback clear mListGuess, so the reload
                // replaces the list rather than appending to it.
                mPageNum = 1;
                postGuessyoulike();
                // The indicator is stopped right after the request is issued, not from the
                // response callback.
                mListView.stopRefresh();
            }

            @Override
            public void onLoadMore() {
                // Incremented before the request, so the failure path and the non-200 path undo it
                // by stepping back one page.
                mPageNum++;
                postGuessyoulike();
                mListView.stopLoadMore();
            }
        });
        mLinearNodata = (LinearLayout) findViewById(R.id.pull_refresh_nodata);
        mLinShopCart = (LinearLayout) findViewById(R.id.exchange_btn);
        // Called last because initAdapter attaches the click listener to mLinShopCart, which must
        // already be found.
        initAdapter();
    }

    private void initAdapter() {
        // Starts with its own empty list; refreshViewData later swaps in mListGuess after the
        // first successful response.
        mAdapter = new CartAdapter(this, new ArrayList<ProductGuessBean>());
        mListView.setAdapter(mAdapter);
        mLinShopCart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListGuess != null) {
                    // With no item ticked the user is asked whether to leave; otherwise every
                    // ticked bean is sent in a single cart request.
                    if (isSelectNull(mListGuess)) {
                        showConfirmDialog();
                    } else {
                        postAddProductToCart(mListGuess);
                    }
                }
            }
        });
    }

    /**
     * Returns true when no bean in mListGuess has selected == 1, which includes an empty list. The
     * loop reads the mListGuess field, not the listGuess argument, and stops at the first ticked
     * bean.
     */
    private boolean isSelectNull(List<ProductGuessBean> listGuess) {
        boolean flag = true;
        for (ProductGuessBean productGuessBean : mListGuess) {
            if (productGuessBean.getSelected() == 1) {
                flag = false;
                break;
            }
        }
        return flag;
    }


    //未选商品时的确认弹框
    private void showConfirmDialog() {
        // Shown as a DialogFragment tagged "ALERT". Its positive button has an empty handler; the
        // negative button leaves through onBackPressed.
        KKHAlertDialogFragment alert = new KKHAlertDialogFragment();
        alert.setMessage("不要优惠了？");
        alert.setPositiveButtonText("留下来");
        alert.setPositiveButton(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alert.setNegativeButtonText("不要了");
        alert.setNegativeButton(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onBackPressed();
            }
        });
        alert.setSupportCancel(false);
        getFragmentManager()
                .beginTransaction()
                .add(alert, "ALERT")
                .commit();
    }


    private void selectAddress() {
        mLinShopCart.setClickable(true);
        mLinShopCart.setBackgroundResource(R.drawable.background_panel_green_corners_13);
    }

    private void closeAddress() {
        mLinShopCart.setClickable(false);
        mLinShopCart.setBackgroundResource(R.drawable.background_panel_gray_corners_13);
    }


    @Override
    public void onClick(View v) {
    }

    /**
     * Points the adapter at the given list and redraws. If the list is empty, pull-to-refresh is
     * switched off; a null list leaves the view unchanged.
     */
    public void refreshViewData(List<ProductGuessBean> mListGuess) {
        if (mListGuess != null) {
            mAdapter.refreshData(mListGuess);
            if (mListGuess.size() == 0) {
                mListView.setPullRefreshEnable(false);
            }
        }
    }

    private void showNodataView(List<ProductGuessBean> LGuessBeen) {
        if (LGuessBeen == null || LGuessBeen.size() <= 0) {
            mLinearNodata.setVisibility(View.VISIBLE);
            closeAddress();
        } else {
            mLinearNodata.setVisibility(View.GONE);
            closeAddress();
        }
    }

    private void postGuessyoulike() {
        KKHVolleyClient.newConnection
                (HttpUrlType.URL_HOST_SHOP, "product/guessyoulike")
                .addParameter("os", "android")
                .addParameter("v", 1)
                .addParameter("action", "showyoulike")
                .addParameter("page", mPageNum)
                .addParameter("page_size", 10)
                .doPost(HttpUrlType.URL_HOST_SHOP, new KKHIOAgent(this, KKHIOAgent.CENTER_LOADING) {
                    @Override
                    public void success(JSONObject json) {
                        // Only status 200 in the body counts as success; any other status goes to
                        // the else branch below, which leaves the list untouched.
                        int status = json.optInt("status");
                        if (status == 200) {
                            JSONObject result = json.optJSONObject("data");
                            JSONArray array = result.optJSONArray("product_list");
                            List<ProductGuessBean> guessBeen = FastJsonUtils.parseList(array.toString(), ProductGuessBean.class);
                            // On page 1 the old items are dropped first, so both the first load
                            // and a pull-to-refresh show only fresh data.
                            if (mPageNum == 1) {
                                mListGuess.clear();
                                mPageNum = 1;
                            }

                            // Every incoming item starts unticked with a quantity of 1. This
                            // matches the reduce button's rule that a count of 1 hides it.
                            for (ProductGuessBean productGuessBean : guessBeen) {
                                productGuessBean.setSelectnum(1);
                                productGuessBean.setSelected(0);
                            }
                            mListGuess.addAll(guessBeen);

                            ShopGuessLikeActivity.this.refreshViewData(mListGuess);
                            // A page holding fewer than the requested page_size of 10 is treated
                            // as the last one. For example, if page 3 returns 4 items, load-more
                            // is disabled and the footer is added, while a full page of 10 keeps
                            // load-more on.
                            if (guessBeen.size() < 10) {
                                // 最后一页：追加跳转商城分类的底部视图
                                mListView.setPullLoadEnable(false);
                                View view = LayoutInflater.from(ShopGuessLikeActivity.this).inflate(R.layout.xlistview_footer2, null);
                                mListView.addFooterView(view);
                                view.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(ShopGuessLikeActivity.this, MainActivity.class);
                                        // The footer opens MainActivity with tab id 2 and posts
                                        // ShopToMallClassEvent(1) on the eventBus inherited from
                                        // BaseActivity.
                                        intent.putExtra("TAG_CURRENT_TAB_ID", 2);
                                        startActivity(intent);
                                        eventBus.post(new ShopToMallClassEvent(1));
                                    }
                                });
                            } else {
                                mListView.setPullLoadEnable(true);
                            }
                        } else {
                            // Any status other than 200 stops the load-more indicator and steps
                            // a later page back. The list stays as it was.
                            if (mPageNum > 1) {
                                mPageNum--;
                            }
                            mListView.stopLoadMore();
                        }
                    }

                    @Override
                    public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject response) {
                        super.failure(isTimeout, errorCode, errorMsgToUser, response);
                        // Rolls back the page that load-more advanced, so the next load-more asks
                        // for it again. For example, page 2 becomes 3, the request fails, mPageNum
                        // goes back to 2, and the next scroll requests 3 again.
                        if (mPageNum > 1) {
                            mPageNum--;
                        }
                        mListView.stopLoadMore();
                        Toast.makeText(ShopGuessLikeActivity.this, "获取列表失败", Toast.LENGTH_SHORT).show();
                        // The adapter keeps showing what was already loaded. mListGuess keeps its
                        // items.
                        refreshViewData(mListGuess);
                    }
                });
    }

    /**
     * 获取选中json
     */
    private String getAttributeJson(List<ProductGuessBean> mListGuess) {
        // Stays empty when the list is null; a non-null list with nothing ticked yields "[]".
        String productinfo = "";
        if (mListGuess != null) {
            JSONArray array = new JSONArray();
            for (ProductGuessBean productBean : mListGuess) {
                // Only ticked beans are written, so p_selected is always 1 in the output. For
                // example, a bean ticked with quantity 3 becomes
                // {"p_kkid":…,"p_quantity":3,"p_selected":1,"p_attribute":{}}, where p_attribute
                // is always an empty object.
                if (productBean.getSelected() == 1) {//选中的状态
                    JSONObject jsonObject = new JSONObject();
                    JSONObject jsonObjAttribute = new JSONObject();
                    try {
                        jsonObject.put("p_kkid", productBean.getKkid());
                        jsonObject.put("p_quantity", productBean.getSelectnum());
                        jsonObject.put("p_selected", productBean.getSelected());
                        jsonObject.put("p_attribute", jsonObjAttribute);
                        array.put(jsonObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            productinfo = array.toString();
        }
        return productinfo;
    }
    /*
    * 批量增加购物车信息
   */
    private void postAddProductToCart(List<ProductGuessBean> mListGuess) {
        KKHVolleyClient.newConnection
                (HttpUrlType.URL_HOST_SHOP, "cart/addmultiproduct")
                .addParameter("os", "android")
                .addParameter("v", 1)
                .addParameter("action", "addcart")
                .addParameter("productinfo", getAttributeJson(mListGuess))
                .addParameter("kkid", Patient.getKkid())
                .addParameter("user_token", Patient.getUserToken())
                .doPost(HttpUrlType.URL_HOST_SHOP, new KKHIOAgent(ShopGuessLikeActivity.this, KKHIOAgent.CENTER_LOADING) {
                    @Override
                    public void success(JSONObject json) {
                        int status = json.optInt("status");
                        // On status 200 the caller gets result code 1001 and this screen closes;
                        // any other status shows a toast and keeps the user here with the
                        // selection intact.
                        if (status == 200) {
                            JSONObject result = json.optJSONObject("data");
                            Intent intent = new Intent();
                            ShopGuessLikeActivity.this.setResult(1001, intent);
                            finish();
                        } else {
                            Toast.makeText(ShopGuessLikeActivity.this, "选择购物车商品失败", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject response) {
                        super.failure(isTimeout, errorCode, errorMsgToUser, response);
                        Toast.makeText(ShopGuessLikeActivity.this, "选择购物车商品失败", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Renders the shared ProductGuessBean list. Row controls write straight into the bean of their
     * row, so the selection survives scrolling and is later read by getAttributeJson.
     */
    private class CartAdapter extends BaseAdapter {

        private List<ProductGuessBean> mList;
        private Context mContext;
        private LayoutInflater mInflater;

        CartAdapter(Context context, List<ProductGuessBean> list) {
            mContext = context;
            mInflater = LayoutInflater.from(context);
            mList = list;
        }

        public void refreshData(List<ProductGuessBean> list) {
            // Keeps a reference to the list passed in, so later changes to that list show up on
            // the next notifyDataSetChanged.
            mList = list;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public ProductGuessBean getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused as they are. All text, icons and listeners below are set
            // again on each call, so a reused view shows and edits the bean at its new position.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.fragment_4_mall_shopcart_item, null);
            }

            final ProductGuessBean productBean = getItem(position);
            // An empty or null spec clears the label, so a recycled row doesn't keep the previous
            // product's spec.
            if (!TextUtils.isEmpty(productBean.getGuige())){
                ((TextView) ViewHolder.get(convertView, R.id.shopcart_item_standard)).setText("规格：" + productBean.getGuige());
            }else {
                ((TextView) ViewHolder.get(convertView, R.id.shopcart_item_standard)).setText("");
            }
            ((TextView) ViewHolder.get(convertView, R.id.shopcart_item_tm_price)).setText("￥" + String.valueOf(productBean.getTb_price()));
            ((TextView) ViewHolder.get(convertView, R.id.shopcart_item_jd_price)).setText("￥" + String.valueOf(productBean.getJd_price()));
            ((TextView) ViewHolder.get(convertView, R.id.shopcart_item_price)).setText("￥" + productBean.getPrice());
            ((TextView) ViewHolder.get(convertView, R.id.shopcart_item_title)).setText(productBean.getName());
            // The wholesale price is shown struck through only when the selling price is lower.
            // For example, price 80 with wholesale price 100 shows "￥100" crossed out, and
            // otherwise the field is blanked.
            if (productBean.getPrice() < productBean.getWholesale_price()) {
                ((TextView) ViewHolder.get(convertView, R.id.shopcart_item_price_shixiao)).setText("￥" + productBean.getWholesale_price());
                ((TextView) ViewHolder.get(convertView, R.id.shopcart_item_price_shixiao)).getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            } else {
                ((TextView) ViewHolder.get(convertView, R.id.shopcart_item_price_shixiao)).setText("");
            }
            final TextView txtSelectNum = ViewHolder.get(convertView, R.id.item_setmeal_listpage_txtnum);
            ImageView roundedPic = ViewHolder.get(convertView, R.id.shopcart_item_img);
            final ImageView imgReduce = ViewHolder.get(convertView, R.id.shopcart_item_reduce);
            final ImageView selectIcon = ViewHolder.get(convertView, R.id.shopcart_item_select_icon);
            txtSelectNum.setText(String.valueOf(productBean.getSelectnum()));
            // Hides the minus button whenever the quantity is 1 or less.
            refreshButNum(imgReduce, productBean.getSelectnum());
            if (productBean.getSelected() == 1) {
                selectIcon.setImageDrawable(getResources().getDrawable(R.drawable.xuanze_h_icon));
            } else {
                selectIcon.setImageDrawable(getResources().getDrawable(R.drawable.xuanze_icon));
            }
            // Toggles selected between 0 and 1 and swaps the icon in place, without a full adapter
            // refresh.
            selectIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (productBean.getSelected() == 1) {
                        selectIcon.setImageDrawable(getResources().getDrawable(R.drawable.xuanze_icon));
                        productBean.setSelected(0);
                    } else {
                        selectIcon.setImageDrawable(getResources().getDrawable(R.drawable.xuanze_h_icon));
                        productBean.setSelected(1);
                    }
                }
            });


            // A null cover image falls back to the default drawable instead of calling the image
            // loader.
            if (productBean.getCover_img() != null) {
                ImageManager.imageLoaderNoUrlMap(productBean.getCover_img(), roundedPic, R.drawable.default_popular_science);
            } else {
                roundedPic.setImageDrawable(mContext.getResources().getDrawable(R.drawable.default_popular_science));
            }
            ((ImageView) ViewHolder.get(convertView, R.id.shopcart_item_delete)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            // Tapping the picture opens the product detail page for this bean's kkid.
            roundedPic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MallCommodityDetailActivity.startActivity(mContext, productBean.getKkid());
                }
            });
            // The UI keeps the count at least 1: at 2, one tap gives 1 and hides this button, so
            // it can't be tapped again to reach 0.
            imgReduce.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int selectNum = productBean.getSelectnum();
                    selectNum--;
                    txtSelectNum.setText(String.valueOf(selectNum));
                    refreshButNum(imgReduce, selectNum);
                    productBean.setSelectnum(selectNum);
                }
            });
            ((ImageView) ViewHolder.get(convertView, R.id.shopcart_item_add)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int selectNum = productBean.getSelectnum();
                    selectNum++;
                    txtSelectNum.setText(String.valueOf(selectNum));
                    refreshButNum(imgReduce, selectNum);
                    productBean.setSelectnum(selectNum);
                }
            });
            return convertView;
        }

        /**
         * Uses INVISIBLE rather than GONE, so the row layout keeps the button's space when it is
         * hidden.
         */
        private void refreshButNum(View imgView, int selectNum) {
            if (selectNum <= 1) {
                imgView.setVisibility(View.INVISIBLE);
            } else {
                imgView.setVisibility(View.VISIBLE);
            }
        }
    }
}
