/*
 * Shows the details of one shop product, whose id arrives in the launching Intent. onCreate reads
 * the id, binds the action bar and content views, then posts a detail request. The parsed
 * ProductDetailBean fills the price texts, the image pager and a stacked list of detail images,
 * and each onResume re-fetches the cart total for a red badge. Several buttons open a bottom sheet
 * that is rebuilt on every open. In it the user picks one tag from each of two attribute groups
 * and a quantity, all held in activity fields and serialized to JSON for the add-to-cart request.
 * Its reply closes the sheet, clears the choices and refreshes the badge, while a header menu and
 * a title action lead to ShareSDK sharing or a customer service conversation.
 */
package com.alvitra.patient.activity.mall;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.NestedScrollView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.alvitra.patient.MyApplication;
import com.alvitra.patient.R;
import com.alvitra.patient.activity.BaseActivity;
import com.alvitra.patient.activity.ConversationDetailActivity;
import com.alvitra.patient.activity.mall.adapter.CardPagerAdapter;
import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.http.HttpUrlType;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.http.KKHVolleyClient;
import com.alvitra.patient.manager.ActionBarFactory;
import com.alvitra.patient.manager.ShareSDKManager;
import com.alvitra.patient.model.Share;
import com.alvitra.patient.model.SharedLog;
import com.alvitra.patient.model.mall.CardItem;
import com.alvitra.patient.model.mall.ProductAttribute;
import com.alvitra.patient.model.mall.ProductAttributeModel;
import com.alvitra.patient.model.mall.ProductCartModel;
import com.alvitra.patient.model.mall.ProductDetailBean;
import com.alvitra.patient.model.mall.ProductImageInfo;
import com.alvitra.patient.util.ScreenUtil;
import com.alvitra.patient.util.ViewHolder;
import com.alvitra.patient.utility.DisplayUtil;
import com.alvitra.patient.utility.ImageManager;
import com.alvitra.patient.utility.StringUtil;
import com.alvitra.patient.utility.SystemServiceUtil;
import com.alvitra.patient.utility.ToastUtil;
import com.alvitra.patient.utility.animator.ViewWrapper;
import com.alvitra.patient.utility.json.FastJsonUtils;
import com.umeng.analytics.MobclickAgent;
import com.zhy.view.flowlayout.FlowLayout;
import com.zhy.view.flowlayout.TagAdapter;
import com.zhy.view.flowlayout.TagFlowLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for most of its views through one switch on view id in onClick, and
 * as the scroll listener of the page's NestedScrollView.
 */
public class MallCommodityDetailActivity extends BaseActivity implements OnClickListener , NestedScrollView.OnScrollChangeListener {
    private TextView mTxtTitle, mTxtJDprice, mTxtTMprice, mTxtMadeIn, mTxtGuige, mTxtHospitalPrice, mTxtImageListTitle, mTxtPrice, mTxtDateAdd, mTxtDateUpd, mTxtIdProduct, mTxtKkid,
            mTxtCategoryDefault, mTxtShopCart, mTxtRedNum, mTxtBottomCustom, mTxtFlowName1, mTxtFlowName2;
    private Gallery mGallery = null;
    private ViewPager mViewPager = null;
    private Button mButPrice, mButPriceHeader;
    private LinearLayout mLinearImageList, mLinearCart, mLinearAddCart, mLinearColor, mLinearSize, mLinearRed;
    private TagFlowLayout mFlowLayoutCrowd, mFlowLayoutScene, mFlowLayoutColor, mFlowLayoutSize;
    private NestedScrollView mNestScrollView;
    private RelativeLayout mTxtBottomCart;
    private ImageView mImgMadeIcon, mImgCartIcon, mImgRightHeader, imgReduce;
    /**
     * mPopupWindow is the header menu, built anew on each open and set to null when a second tap
     * closes it; mPopPriceAndSize is the attribute and quantity sheet, replaced by a new instance
     * on every showPriceAndSize call.
     */
    private PopupWindow mPopupWindow, mPopPriceAndSize;
    /**
     * Groups A and B of the product's attribute1, kept in fields so the add-to-cart check and the
     * select listeners can index into them and can tell whether a choice is required.
     */
    List<ProductAttribute> colorList, sizeList;
    private List<CardItem> mListCard;
    private CardPagerAdapter mCardAdapter;
    /**
     * 60% of mAlbumHeight; with density 3 the album height is 435 * 3 = 1305 px and this trigger
     * distance is 783 px.
     */
    private float mTriggerDistance;
    private float mAlbumHeight;
    private String mUrlCart;
    /**
     * True while the cart strip sits in its expanded position, so the next cart icon click runs
     * the collapsing animation instead.
     */
    boolean isShowAnimator = false;
    /**
     * Measured width of the cart icon, refreshed before every draw by recordCartIconView; it is
     * the target width when the cart strip collapses back.
     */
    private int mWidth;
    private TextView txtSelectNum;
    /**
     * Quantity shown in the sheet and sent as p_quantity; starts at 1 and returns to 1 whenever
     * dimissPriceAndSize closes a showing sheet.
     */
    private int mTotalSelectNum = 1;
    /**
     * Product id from the "p_kkid" extra; getStringExtra yields null when the extra is absent.
     */
    private String mPkkid;
    /**
     * Stays null until the detail request succeeds, and every sheet and share path reads it.
     */
    private ProductDetailBean mProductDetailBean;

    private String[] mVals = {"黑色", "白色", "粉色 ", "紫色", "麻色", "墨绿色", "哈哈哈色", "Weclome", "ButtonImageView",};
    private String[] mValsSize = {"S", "M", "L ", "XL", "XXL", "XXXL"};
    /**
     * Fixed tag texts that viewFlowLayout binds to the crowd and scene flow layouts.
     */
    private String[] mValsCrowd = {"18-50岁成年人", "18-50岁成年人", "18-50岁成年人"};
    private String[] mValsScene = {"牙周炎", "白色"};
    /**
     * -1 means no tag chosen; each position is paired with the attribute field below and is used
     * to preselect the tag when the sheet is rebuilt.
     */
    private int mSelectColorPosition = -1, mSelectSizePosition = -1;
    private ProductAttribute mSelectColorAttribute, mSelectSizeAttribute;

    /**
     * Puts the id under the "p_kkid" extra key, the same key checkParam reads back.
     */
    public static void startActivity(Context context, String productIdorKKid) {
        final Intent intent = new Intent(context, MallCommodityDetailActivity.class);
        intent.putExtra("p_kkid", productIdorKKid);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.getInstance().addActivity(this);
        // The content view must be set before initView looks up its views; the detail request goes
        // last so its callback finds every view already bound.
        setContentView(R.layout.fragment_4_mall_commoditydetail);
        checkParam();
        initActionBar();
        initView();
        postProductDetail(mPkkid);
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume also runs after onCreate and on every return to this screen, so the badge
        // reflects cart changes made on other pages.
        postCartViewList();
    }

    private void checkParam() {
        mPkkid = getIntent().getStringExtra("p_kkid");
    }

    private void initActionBar() {
        // The action bar layout is installed first so the findViewById calls below can reach its
        // title views.
        ActionBarFactory.setActionBar(MallCommodityDetailActivity.this, R.layout.actionbar_main_mall_back_title_gray_detail);
        TextView mTxtTitle = (TextView) findViewById(R.id.title_mall_center_text);
        TextView mTxtRight = (TextView) findViewById(R.id.title_mall_right_text);
        ImageView mImgBack = (ImageView) findViewById(R.id.title_mall_left_back);
        mImgRightHeader = (ImageView) findViewById(R.id.title_mall_right_cart);
        mButPriceHeader = (Button) findViewById(R.id.mall_commodity_detail_price_header);

        // The header more icon starts hidden, so its menu listener below only acts once some other
        // code shows it.
        mImgRightHeader.setVisibility(View.GONE);
        mImgRightHeader.setImageDrawable(getResources().getDrawable(R.drawable.mall_more_icon));

        mTxtTitle.setText("商品详情");
        mImgBack.setImageDrawable(getResources().getDrawable(R.drawable.arrow_back_green));
        mImgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mTxtRight.setVisibility(View.VISIBLE);
        // Routes to the title_mall_right_text case in onClick, which fetches fresh share data
        // before sharing.
        mTxtRight.setOnClickListener(this);

        mImgRightHeader.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopupWindow(v);
            }
        });

        mButPriceHeader.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the same attribute sheet as the bottom buttons; while the detail is not
                // loaded the bean is null and nothing appears.
                showPriceAndSize(mProductDetailBean);
            }
        });
    }

    private void showPopupWindow(View view) {
        // Toggles the menu: a second tap while it is showing closes it and drops the reference,
        // otherwise a new window is inflated.
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
            mPopupWindow = null;
        } else {
            View contentView = LayoutInflater.from(this).inflate(R.layout.popup_4_add, null);
            // Both menu entries route to onClick, whose cases dismiss this menu before acting.
            contentView.findViewById(R.id.commodity_share_txt).setOnClickListener(MallCommodityDetailActivity.this);
            contentView.findViewById(R.id.commodity_custom_txt).setOnClickListener(MallCommodityDetailActivity.this);

            // The fourth argument makes the window focusable, which together with the background
            // drawable and outside touches lets a tap elsewhere close it.
            mPopupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            // 需要设置一下此参数，点击外边可消失
            mPopupWindow.setTouchable(true);
            mPopupWindow.setOutsideTouchable(true);
            // 设置点击窗口外边窗口消失
            mPopupWindow.setBackgroundDrawable(MallCommodityDetailActivity.this.getResources().getDrawable(R.drawable.popup_4_group));
            // Shifts the menu 75 dp left of the anchor's left edge and 1 dp below it, converted to
            // pixels by DisplayUtil.dip2px.
            mPopupWindow.showAsDropDown(view, -DisplayUtil.dip2px(75), DisplayUtil.dip2px(1));

            WindowManager.LayoutParams lp = getWindow().getAttributes();
            // The window is dimmed to 70% alpha while the menu is open; the dismiss listener below
            // puts it back to 1 however the menu closes.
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

    private void initView() {
        // 435 dp converted to pixels through the screen density.
        mAlbumHeight = getResources().getDisplayMetrics().density * 435;
        mTriggerDistance = mAlbumHeight * 0.6f;
        mNestScrollView = (NestedScrollView) findViewById(R.id.mall_commodity_detail_nestedscrollview);
        mGallery = (Gallery) findViewById(R.id.mallfragment_gallery);
        mViewPager = (ViewPager) this.findViewById(R.id.mallfragment_viewPager);
        mTxtShopCart = (TextView) findViewById(R.id.commodity_detail_shop_cart_txt);
        mButPrice = (Button) findViewById(R.id.commoditydetail_page_price_but);
        mTxtPrice = (TextView) this.findViewById(R.id.commoditydetail_page_price_txt);
        mLinearCart = (LinearLayout) findViewById(R.id.mall_commodity_detail_linear_cart);
        mImgCartIcon = (ImageView) findViewById(R.id.mall_commodity_detail_img_cart);

        mFlowLayoutCrowd = (TagFlowLayout) findViewById(R.id.id_flowlayout_crowd);
        mFlowLayoutScene = (TagFlowLayout) findViewById(R.id.id_flowlayout_scene);

        mTxtTitle = (TextView) findViewById(R.id.commoditydetail_page_title_txt);
        mTxtJDprice = (TextView) findViewById(R.id.commoditydetail_page_price_jd_txt);
        mTxtTMprice = (TextView) findViewById(R.id.commoditydetail_page_price_tm_txt);
        mTxtMadeIn = (TextView) findViewById(R.id.commoditydetail_page_madein_txt);
        mImgMadeIcon = (ImageView) findViewById(R.id.commoditydetail_page_madein_icon);
        mTxtGuige = (TextView) findViewById(R.id.commoditydetail_page_standard_txt);
        mTxtHospitalPrice = (TextView) findViewById(R.id.commoditydetail_page_price_hospital);
        mLinearImageList = (LinearLayout) findViewById(R.id.commoditydetail_imagelist_linear);
        mTxtImageListTitle = (TextView) findViewById(R.id.commoditydetail_imagelist_txt);
        mLinearAddCart = (LinearLayout) findViewById(R.id.commodity_addcart_bottom_linear);
        mLinearRed = (LinearLayout) findViewById(R.id.commodity_fragment_red_num_linear);
        mTxtBottomCart = (RelativeLayout) findViewById(R.id.commodity_shopcart_bottom_txt);
        mTxtRedNum = (TextView) findViewById(R.id.commodity_fragment_red_num);
        mTxtBottomCustom = (TextView) findViewById(R.id.commodity_custom_bottom_txt);

        mTxtBottomCart.setOnClickListener(this);
        mLinearAddCart.setOnClickListener(this);
        mTxtBottomCustom.setOnClickListener(this);
        mButPrice.setOnClickListener(this);
        mImgCartIcon.setOnClickListener(this);
        mTxtShopCart.setOnClickListener(this);
        // Registers this activity as the scroll listener; onScrollChange has an empty body.
        mNestScrollView.setOnScrollChangeListener(this);

        // The pager starts with an empty adapter here and receives its images later from
        // refreshViewpager.
        recordCartIconView();
        viewPagerView();
        viewFlowLayout();
    }

    /**
     * The pre-draw listener is never removed, so it runs before every frame and keeps mWidth equal
     * to the icon's current measured width; returning true lets each draw go ahead.
     */
    private void recordCartIconView() {
        ViewTreeObserver vto = mImgCartIcon.getViewTreeObserver();
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                mImgCartIcon.getMeasuredHeight();
                mWidth = mImgCartIcon.getMeasuredWidth();
                return true;
            }
        });
    }

    /**
     * Binds the fixed crowd and scene arrays; each tag is inflated with the flow layout as parent
     * but not attached, so the layout params in tv_flowlayout_crowd apply.
     */
    private void viewFlowLayout() {
        mFlowLayoutCrowd.setAdapter(new TagAdapter<String>(mValsCrowd) {
            @Override
            public View getView(FlowLayout parent, int position, String s) {
                TextView tv = (TextView) LayoutInflater.from(MallCommodityDetailActivity.this).inflate(R.layout.tv_flowlayout_crowd,
                        mFlowLayoutCrowd, false);
                tv.setText(s);
                return tv;
            }
        });

        mFlowLayoutScene.setAdapter(new TagAdapter<String>(mValsScene) {
            @Override
            public View getView(FlowLayout parent, int position, String s) {
                TextView tv = (TextView) LayoutInflater.from(MallCommodityDetailActivity.this).inflate(R.layout.tv_flowlayout_crowd,
                        mFlowLayoutScene, false);
                tv.setText(s);
                return tv;
            }
        });
    }

    /**
     * Expects mPopPriceAndSize to exist already, as set by showPriceAndSize. The quantity is reset
     * only if the sheet was showing; isReset true also clears both attribute choices. Cancel
     * passes false so choices survive to the next open, while add-to-cart replies pass true.
     */
    private void dimissPriceAndSize(boolean isReset) {
        if (mPopPriceAndSize.isShowing()) {
            mTotalSelectNum = 1;
            mPopPriceAndSize.dismiss();
        }

        if (isReset) resetPopPriceView();
    }

    /**
     * Clears both choices and positions, so the next rebuilt sheet preselects no tag and the
     * add-to-cart check asks for new choices.
     */
    private void resetPopPriceView() {
        mSelectSizeAttribute = null;
        mSelectColorAttribute = null;
        mSelectColorPosition = -1;
        mSelectSizePosition = -1;
    }

    /**
     * Hides the reduce button at 1 or below while INVISIBLE keeps its space in the row; at 2 a tap
     * on reduce gives 1 and the button disappears, so the UI cannot take the count under 1.
     */
    private void refreshButNum(View view, int num) {
        if (num <= 1) {
            view.setVisibility(View.INVISIBLE);
        } else {
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds a fresh sheet on each call, restoring the quantity and the tag positions from the
     * fields; a null bean means the detail is not loaded yet and nothing is shown.
     */
    private void showPriceAndSize(final ProductDetailBean productDetailBean) {
        if (productDetailBean != null) {
            View layout = SystemServiceUtil.getLayoutInflater().inflate(R.layout.pop_price_and_size, null);
            final LayoutInflater mInflater = LayoutInflater.from(this);

            mFlowLayoutColor = (TagFlowLayout) layout.findViewById(R.id.id_flowlayout_price_color);
            mFlowLayoutSize = (TagFlowLayout) layout.findViewById(R.id.id_flowlayout_price_size);

            mLinearColor = (LinearLayout) layout.findViewById(R.id.flowlayout_price_color_linear);
            mLinearSize = (LinearLayout) layout.findViewById(R.id.flowlayout_price_size_linear);

            mTxtFlowName1 = (TextView) layout.findViewById(R.id.flowlayout_price_name1);
            mTxtFlowName2 = (TextView) layout.findViewById(R.id.flowlayout_price_name2);

            Button butToCart = (Button) layout.findViewById(R.id.price_and_size_addcart);
            TextView txtCancel = (TextView) layout.findViewById(R.id.price_and_size_cancel);
            // These locals are captured by the reduce and add listeners below, which update the
            // count shown in this sheet instance.
            final TextView txtSelectNum = (TextView) layout.findViewById(R.id.item_setmeal_listpage_txtnum);
            final ImageView imgReduce = (ImageView) layout.findViewById(R.id.price_and_size_reduce);
            final ImageView imgAdd = (ImageView) layout.findViewById(R.id.price_and_size_add);
            ImageView imgIcon = (ImageView) layout.findViewById(R.id.price_and_size_img);
            TextView txtTitle = (TextView) layout.findViewById(R.id.price_and_size_title);
            TextView txtPrice = (TextView) layout.findViewById(R.id.price_and_size_price);

            txtCancel.setOnClickListener(this);
            // Closing the sheet with an outside tap skips dimissPriceAndSize, so a reopened sheet
            // shows the earlier quantity and tags; Cancel resets the quantity to 1.
            txtSelectNum.setText(String.valueOf(mTotalSelectNum));
            refreshButNum(imgReduce, mTotalSelectNum);

            // Full width and content height; the empty ColorDrawable background plus outside
            // touchable lets a tap outside close the sheet.
            mPopPriceAndSize = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            mPopPriceAndSize.setBackgroundDrawable(new ColorDrawable());
            mPopPriceAndSize.setOutsideTouchable(true);
            mPopPriceAndSize.setFocusable(true);
            mPopPriceAndSize.setAnimationStyle(R.style.pop_bottom);
            // mButPrice only supplies the window token here; Gravity.BOTTOM places the sheet at
            // the bottom of the screen.
            mPopPriceAndSize.showAtLocation(mButPrice, Gravity.BOTTOM, 0, 0);

            // Dims the activity window to 70% while the sheet is open; the dismiss listener
            // restores full alpha.
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.alpha = 0.7f;
            getWindow().setAttributes(lp);

            mPopPriceAndSize.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    WindowManager.LayoutParams lp = getWindow().getAttributes();
                    lp.alpha = 1f;
                    getWindow().setAttributes(lp);
                }
            });

            txtTitle.setText(productDetailBean.getName());
            txtPrice.setText("￥" + String.valueOf(productDetailBean.getPrice()));

            // The first product image serves as the sheet's thumbnail, with the default drawable
            // when its url is blank.
            if (StringUtil.isNotBlank(productDetailBean.getImages().get(0).getId_product_kkh_url())) {
                ImageManager.imageLoaderNoUrlMap(productDetailBean.getImages().get(0).getId_product_kkh_url(), imgIcon, R.drawable.default_popular_science);
            } else {
                imgIcon.setImageDrawable(getResources().getDrawable(R.drawable.default_popular_science));
            }

            // 减
            imgReduce.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The reduce button is hidden at 1, so this decrement is only reachable from 2
                    // or more.
                    mTotalSelectNum--;
                    txtSelectNum.setText(String.valueOf(mTotalSelectNum));
                    refreshButNum(imgReduce, mTotalSelectNum);
                }
            });

            // 加
            imgAdd.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // No upper limit is applied to the quantity here.
                    mTotalSelectNum++;
                    txtSelectNum.setText(String.valueOf(mTotalSelectNum));
                    refreshButNum(imgReduce, mTotalSelectNum);
                }
            });

            butToCart.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A group with entries needs a chosen tag; group A is checked first, so at
                    // most one toast appears per click.
                    if (colorList != null && colorList.size() > 0 && mSelectColorAttribute == null) {
                        ToastUtil.showShort(MallCommodityDetailActivity.this, "请选择商品属性");

                    } else if (sizeList != null && sizeList.size() > 0 && mSelectSizeAttribute == null) {
                        ToastUtil.showShort(MallCommodityDetailActivity.this, "请选择商品属性");
                    } else {
                        MobclickAgent.onEvent(MallCommodityDetailActivity.this, "Commodity_Detail_Attribute_Popup_Add_Cart_Click");
                        // Sends the chosen quantity and the group-to-attribute JSON; the reply
                        // closes the sheet and resets the choices.
                        postAddProductToCart(mProductDetailBean, mTotalSelectNum, getAttributeJson());
                    }
                }
            });

            // flowlayout
            ProductAttributeModel attributeModel = productDetailBean.getAttribute1();

            // Without an attribute model both sections are hidden and the add-to-cart check relies
            // on whatever colorList and sizeList already hold.
            if (attributeModel == null) {
                mLinearColor.setVisibility(View.GONE);
                mLinearSize.setVisibility(View.GONE);
            } else {
                colorList = attributeModel.getA();
                sizeList = attributeModel.getB();

                if (colorList != null && colorList.size() > 0) {
                    // Each tag shows the attribute's attribute_name, inflated from R.layout.tv
                    // with the flow layout as parent but not attached.
                    TagAdapter<ProductAttribute> mFlowAdapter1 = new TagAdapter<ProductAttribute>(colorList) {
                        @Override
                        public View getView(FlowLayout parent, int position, ProductAttribute s) {
                            TextView tv = (TextView) mInflater.inflate(R.layout.tv,
                                    mFlowLayoutColor, false);
                            tv.setText(s.getAttribute_name());
                            return tv;
                        }
                    };

                    mFlowLayoutColor.setAdapter(mFlowAdapter1);

                    // Restores the tag chosen before the sheet was last closed, using the stored
                    // position into the same list.
                    if (mSelectColorAttribute != null) {
                        mFlowAdapter1.setSelectedList(mSelectColorPosition);
                    }

                    mFlowLayoutColor.setOnTagClickListener(new TagFlowLayout.OnTagClickListener() {
                        @Override
                        public boolean onTagClick(View view, int position, FlowLayout parent) {
                            return true;
                        }
                    });

                    // Exactly one selected position records that attribute; an empty set, or a set
                    // with more entries, clears the choice, so the add-to-cart check asks again.
                    mFlowLayoutColor.setOnSelectListener(new TagFlowLayout.OnSelectListener() {
                        @Override
                        public void onSelected(Set<Integer> selectPosSet) {
                            String s = "choose:" + selectPosSet.toString();
                            if (selectPosSet.size() == 1) {
                                mSelectColorPosition = selectPosSet.iterator().next();
                                mSelectColorAttribute = colorList.get(mSelectColorPosition);
                            } else {
                                mSelectColorPosition = -1;
                                mSelectColorAttribute = null;
                            }
                        }
                    });

                    mLinearColor.setVisibility(View.VISIBLE);
                    // The section label comes from the first entry's group name in group A.
                    mTxtFlowName1.setText(colorList.get(0).getGroup_name());
                }

                if (sizeList != null && sizeList.size() > 0) {
                    // Same pattern as group A: the tag text is attribute_name and the stored
                    // position restores the earlier choice.
                    TagAdapter<ProductAttribute> mFlowAdapter = new TagAdapter<ProductAttribute>(sizeList) {
                        @Override
                        public View getView(FlowLayout parent, int position, ProductAttribute s) {
                            TextView tv = (TextView) mInflater.inflate(R.layout.tv,
                                    mFlowLayoutSize, false);
                            tv.setText(s.getAttribute_name());
                            return tv;
                        }
                    };

                    mFlowLayoutSize.setAdapter(mFlowAdapter);

                    if (mSelectSizeAttribute != null) {
                        mFlowAdapter.setSelectedList(mSelectSizePosition);
                    }

                    mFlowLayoutSize.setOnTagClickListener(new TagFlowLayout.OnTagClickListener() {
                        @Override
                        public boolean onTagClick(View view, int position, FlowLayout parent) {
                            return true;
                        }
                    });

                    // Exactly one selected position stores the group B attribute; any other set
                    // size clears the choice.
                    mFlowLayoutSize.setOnSelectListener(new TagFlowLayout.OnSelectListener() {
                        @Override
                        public void onSelected(Set<Integer> selectPosSet) {
                            String s = "choose:" + selectPosSet.toString();
                            if (selectPosSet.size() == 1) {
                                mSelectSizePosition = selectPosSet.iterator().next();
                                mSelectSizeAttribute = sizeList.get(mSelectSizePosition);
                            } else {
                                mSelectSizePosition = -1;
                                mSelectSizeAttribute = null;
                            }

                        }
                    });

                    mTxtFlowName2.setText(sizeList.get(0).getGroup_name());
                    mLinearSize.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * getCount reports Integer.MAX_VALUE so the Gallery can scroll a very long way, while getView
     * ignores both position and list and only returns a freshly inflated, sized image cell.
     */
    public class MallGalleryAdapter extends BaseAdapter {
        private List<String> pagerlist;
        private Context context;

        public MallGalleryAdapter(Context context, List<String> homepagerlist) {
            this.pagerlist = homepagerlist;
            this.context = context;
        }

        @Override
        public int getCount() {
            return Integer.MAX_VALUE;
        }

        @Override
        public Object getItem(int position) {
            return pagerlist.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = View.inflate(context, R.layout.fragment_4_mall_commoditydetail_gallery_item, null);
            ImageView iv = (ImageView) view.findViewById(R.id.iteam_usually_image);
            // Width is the screen width minus 200 px and height the screen width minus 80 dp; on a
            // 1080 px screen with density 3 that gives 880 by 840 px.
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ScreenUtil.getScreenWidth(context) - 200, ScreenUtil.getScreenWidth(context) - DisplayUtil.dip2px(80));
            iv.setLayoutParams(param);
            return view;
        }
    }

    /**
     * Fills the Gallery adapter with six fixed strings, measures it with unspecified specs and
     * scrolls its content 75 px; the item listeners have empty bodies.
     */
    private void galleryView() {
        List<String> list = new ArrayList<>();
        list.add("aaa");
        list.add("bbb");
        list.add("ccc");
        list.add("ddd");
        list.add("eee");
        list.add("fff");

        mGallery.setAdapter(new MallGalleryAdapter(this, list));
        mGallery.measure(0, 0);
        mGallery.scrollTo(75, 0);
        mGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });
        mGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }


    /**
     * Starts with an empty image list that refreshViewpager fills later; the offscreen limit keeps
     * three pages on each side of the current one alive.
     */
    private void viewPagerView() {
        mCardAdapter = new CardPagerAdapter(this, (new ArrayList<ProductImageInfo>()));
        mViewPager.setAdapter(mCardAdapter);
        mViewPager.setOffscreenPageLimit(3);
    }

    /**
     * Runs a translation from the current translationX to trans and a width change to scale
     * together over 2 seconds. ObjectAnimator drives the width through a width property on
     * ViewWrapper. The clicked icon stays unclickable until the set ends, so toggles cannot
     * overlap.
     */
    private void showAnimator(View view, final ImageView imageView, float trans, int scale) {

        ViewWrapper wrapper = new ViewWrapper(view);

        float curTranslationX = view.getTranslationX();

        ObjectAnimator translation = ObjectAnimator.ofFloat(view, "translationX", curTranslationX, trans);
        ObjectAnimator fangda = ObjectAnimator.ofInt(wrapper, "width", scale);

        AnimatorSet animSet = new AnimatorSet();
        animSet.play(translation).with(fangda);

        animSet.setDuration(2000);
        animSet.start();

        imageView.setClickable(false);

        // The listener is added right after start, but the end callback still arrives because the
        // animation finishes on a later frame.
        animSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                imageView.setClickable(true);
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
            }
        });
    }

    /**
     * Builds a Share from the bean's name, public share url and description, with Weibo left out;
     * the bean's share object must be non-null. A share image url is loaded synchronously on the
     * calling thread, with the url passed on instead if no bitmap comes back and a bundled bitmap
     * used when the url is blank.
     */
    private void showShare(ProductDetailBean detailBean) {
        ShareSDKManager shareSDKManager = new ShareSDKManager();
        Share share = new Share();
        share.setTitle(detailBean.getName());
        share.setTitleUrl(detailBean.getShare().getPub());
        share.setUrl(detailBean.getShare().getPub());
        share.setText(detailBean.getDescription());
        share.setNeedShareGroupchat(false);
        share.setNeedShareWeibo(false);
        if (!share.isNeedShareWeibo()) {
            shareSDKManager.addHiddenPlatform(SinaWeibo.NAME);
        }

        if (StringUtil.isNotBlank(detailBean.getShare().getShare_img())) {
            Bitmap bitmap = ImageManager.loadImageSync(detailBean.getShare().getShare_img());
            if (bitmap == null) {
                share.setImageUrlMomnet(detailBean.getShare().getShare_img());
            } else {
                share.setBitmap(bitmap);
            }

        } else {
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.wechat_invite);
            share.setBitmap(bitmap);
        }

        // The first product image url is also passed as the share image url when it is not blank.
        if (StringUtil.isNotBlank(detailBean.getImages().get(0).getId_product_kkh_url())) {
            share.setImageUrl(detailBean.getImages().get(0).getId_product_kkh_url());
        }
        SharedLog sharedLog = new SharedLog();
        share.setSharedLog(sharedLog);

        // Opens the share sheet in mini program form using mp_path; only the platform callback has
        // work, logging an analytics event for the two Wechat targets.
        shareSDKManager.showMinProgram(share, detailBean.getShare().getMp_path(), new ShareSDKManager.ShareListener() {
            @Override
            public void onSuccesss() {

            }

            @Override
            public void OnClickDefinePlant() {

            }

            @Override
            public void OnSharePlantform(String plantform) {
                if (Wechat.NAME.equals(plantform)) {
                    MobclickAgent.onEvent(MallCommodityDetailActivity.this, "Commodity_Detail_Share_Popup_WeChat_Click");
                } else if (WechatMoments.NAME.equals(plantform)) {
                    MobclickAgent.onEvent(MallCommodityDetailActivity.this, "Commodity_Detail_Share_Popup_WeChat_Friends_Click");
                }
            }
        });
    }

    /**
     * Maps each chosen attribute's group id to its attribute id, both as strings. With group 3
     * attribute 12 and group 4 attribute 20 the result is {"3":"12","4":"20"}. With no choice it
     * is an empty string, and two choices sharing one group id keep only the later value.
     */
    private String getAttributeJson() {
        String json = "";
        List<ProductAttribute> list = new ArrayList<>();
        if (mSelectColorAttribute != null) {
            list.add(mSelectColorAttribute);
        }
        if (mSelectSizeAttribute != null) {
            list.add(mSelectSizeAttribute);
        }

        if (list.size() > 0) {
            JSONObject object = new JSONObject();
            for (int i = 0; i < list.size(); i++) {
                try {
                    object.put(String.valueOf(list.get(i).getId_attribute_group()), String.valueOf(list.get(i).getId_attribute()));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            json = object.toString();
        }

        return json;
    }

    @Override
    public void onClick(View v) {
        // Dispatches every click registered with this activity by view id; ids with no case are
        // ignored.
        switch (v.getId()) {
            case R.id.title_mall_right_text:
                MobclickAgent.onEvent(this, "Commodity_Detail_Share_Click");
                // Sharing first asks the server for a current share image and mini program path;
                // the reply then calls showShare.
                postProductShare(mPkkid);
                break;

            case R.id.commoditydetail_page_price_but:
                // 显示规格价格弹窗
                showPriceAndSize(mProductDetailBean);
                break;

            case R.id.commodity_shopcart_bottom_txt:  // 购物车
                MobclickAgent.onEvent(this, "Commodity_Detail_Cart_Click");
                ShoppingCartActivity.startActivity(this, 0);
                break;

            case R.id.commodity_custom_bottom_txt:
                MobclickAgent.onEvent(this, "Commodity_Detail_Customer_Service_Click");
                // The customer service conversation is opened with the service id from the
                // application object, passed as a string with the flag true.
                long servicePKk = MyApplication.getInstance().getKKHServicePK();
                ConversationDetailActivity.startActivity(this, String.valueOf(servicePKk), true);
                break;

            case R.id.commodity_addcart_bottom_linear:  // 添加购物车
                MobclickAgent.onEvent(this, "Commodity_Detail_Add_Cart_Click");
                showPriceAndSize(mProductDetailBean);
                break;

            case R.id.mall_commodity_detail_img_cart:
                // Collapsing moves the strip back to offset 0 and shrinks it to the icon's
                // measured width. Expanding moves it a quarter of the screen right and widens it
                // to two fifths of the screen, e.g. 270 px and 432 px on a 1080 px screen.
                if (isShowAnimator) {
                    showAnimator(mLinearCart, mImgCartIcon, 0, mWidth);
                    isShowAnimator = false;
                } else {
                    showAnimator(mLinearCart, mImgCartIcon, ScreenUtil.getScreenWidth(this) / 4, ScreenUtil.getScreenWidth(this) * 2 / 5);
                    isShowAnimator = true;
                }

                break;

            case R.id.commodity_detail_shop_cart_txt:  // 价格加结算
                showPriceAndSize(mProductDetailBean);
                break;

            case R.id.price_and_size_cancel:  // 价格加结算  cancel
                // Cancel closes the sheet but keeps the chosen tags, so they are preselected on
                // the next open.
                dimissPriceAndSize(false);
                break;

            case R.id.commodity_share_txt:  // 分享
                // The menu is dismissed first so its dismiss listener restores the window alpha
                // before the share sheet opens.
                mPopupWindow.dismiss();
                showShare(mProductDetailBean);
                break;

            case R.id.commodity_custom_txt:  // 客服
                // Same conversation launch as the bottom customer service button, after closing
                // the menu.
                mPopupWindow.dismiss();
                long servicePK = MyApplication.getInstance().getKKHServicePK();
                ConversationDetailActivity.startActivity(this, String.valueOf(servicePK), true);
                break;
        }
    }

    @Override
    public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {

    }

    /**
     * Hides the pager for a null or empty list; otherwise hands the images to the card adapter.
     */
    private void refreshViewpager(List<ProductImageInfo> list) {
        if (list == null || list.size() == 0) {
            mViewPager.setVisibility(View.GONE);
        } else {
            mViewPager.setVisibility(View.VISIBLE);
            mCardAdapter.refreashData(list);
        }
    }

    /**
     * Fills the page from a parsed bean and does nothing for null; the made-in object must be
     * non-null, and the three price views share the same formatted price.
     */
    private void refreshViewData(ProductDetailBean mProduct) {
        if (mProduct != null) {
            mTxtTitle.setText(mProduct.getName());
            mButPrice.setText("￥" + String.valueOf(mProduct.getPrice()));
            mTxtPrice.setText(String.valueOf(mProduct.getPrice()));
            mButPriceHeader.setText("￥" + String.valueOf(mProduct.getPrice()));

            mTxtJDprice.setText("￥" + String.valueOf(mProduct.getJd_price()));
            mTxtTMprice.setText("￥" + String.valueOf(mProduct.getTb_price()));

            if (!TextUtils.isEmpty(mProduct.getGuige())) {
                mTxtGuige.setText("规格：" + mProduct.getGuige());
            } else {
                mTxtGuige.setText("");
            }

            // The struck-through hospital price appears only when the selling price is below the
            // wholesale price; price 59 with wholesale 79 shows "医院价￥79", while equal or lower
            // wholesale prices leave the text empty.
            if (mProduct.getPrice() < mProduct.getWholesale_price()) {
                mTxtHospitalPrice.setText("医院价￥" + String.valueOf(mProduct.getWholesale_price()));
                mTxtHospitalPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            } else {
                mTxtHospitalPrice.setText("");
            }

            mTxtMadeIn.setText(mProduct.getMadein().getName());
            ImageManager.imageLoader(mProduct.getMadein().getIcon(), mImgMadeIcon, R.drawable.default_popular_science);

            refreshViewpager(mProduct.getImages());
            // Detail images are appended to the container, so each successful detail response adds
            // another set of rows.
            initImageList(mLinearImageList, mProduct.getImages_detail());
        }
    }

    /**
     * Adds one image row per entry, as wide as the screen minus 20 dp, with a height that keeps
     * the image's aspect ratio. On a 1080 px screen with density 3, a 750x1500 image gives width
     * 1020 and height 1020 * 1500 / 750 = 2040. Integer arithmetic multiplies before dividing, and
     * each entry needs a non-zero width.
     */
    private void initImageList(LinearLayout mLinear, List<ProductImageInfo> layoutList) {
        if (layoutList != null) {
            showImageListTitle(layoutList);

            for (ProductImageInfo productBean : layoutList) {
                View convertView = LayoutInflater.from(this).inflate(R.layout.fragment_4_mall_commoditydetail_imagelist_item, null);
                ImageView imgProduct = (ImageView) ViewHolder.get(convertView, R.id.iteam_usually_imagelist_item);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ScreenUtil.getScreenWidth(this) - DisplayUtil.dip2px(20), (ScreenUtil.getScreenWidth(this) - DisplayUtil.dip2px(20)) * productBean.getHeight() / productBean.getWidth());
                imgProduct.setLayoutParams(params);

                // A null url gets the default drawable; any other url, even an empty one, is
                // handed to the image loader.
                if (productBean.getId_product_kkh_url() != null) {
                    ImageManager.imageLoaderNoUrlMap(productBean.getId_product_kkh_url(), imgProduct, R.drawable.default_popular_science);
                } else {
                    imgProduct.setImageDrawable(getResources().getDrawable(R.drawable.default_popular_science));
                }

                // Each row keeps its bean as the view tag.
                convertView.setTag(productBean);
                mLinear.addView(convertView);
            }
        }
    }

    /**
     * The detail images title is shown only when at least one detail image exists.
     */
    private void showImageListTitle(List<ProductImageInfo> layoutList) {
        if (layoutList != null && layoutList.size() > 0) {
            mTxtImageListTitle.setVisibility(View.VISIBLE);
        } else {
            mTxtImageListTitle.setVisibility(View.GONE);
        }
    }

    /**
     * On status 200 with data and a loaded bean, copies share_img and mp_path into the bean's
     * share object and opens the share sheet; optString gives an empty string for a missing key.
     * Before the detail is loaded a 200 reply does nothing, and other statuses or network failures
     * show a toast.
     */
    private void postProductShare(String pKkid) {
        KKHVolleyClient.newConnection(HttpUrlType.URL_HOST_SHOP, "product/share").addParameter("os", "android")
                .addParameter("p_kkid", pKkid)
                .doPost(HttpUrlType.URL_HOST_SHOP, new KKHIOAgent(this, KKHIOAgent.CENTER_LOADING) {
                    @Override
                    public void success(JSONObject json) {
                        if (json.optInt("status") == 200) {
                            JSONObject object = json.optJSONObject("data");
                            if (object != null && mProductDetailBean != null) {
                                String shareImg = object.optString("share_img");
                                String mpPath = object.optString("mp_path");
                                mProductDetailBean.getShare().setShare_img(shareImg);
                                mProductDetailBean.getShare().setMp_path(mpPath);
                                showShare(mProductDetailBean);
                            }
                        } else {
                            ToastUtil.showShort(MallCommodityDetailActivity.this, "获取分享失败");
                        }
                    }

                    @Override
                    public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                        super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                        Toast.makeText(MallCommodityDetailActivity.this, "获取分享失败", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * On status 200 with a data object, FastJson parses it into the bean and the page is filled;
     * other statuses are silent, and only a network failure shows a toast after the base class
     * handling.
     */
    private void postProductDetail(String pKkid) {
        KKHVolleyClient.newConnection(HttpUrlType.URL_HOST_SHOP, "v2/product/view/").addParameter("os", "android")
                .addParameter("v", 1)
                .addParameter("action", "view")
                .addParameter("p_kkid", pKkid)
                .doPost(HttpUrlType.URL_HOST_SHOP, new KKHIOAgent(this, KKHIOAgent.CENTER_LOADING) {
                    @Override
                    public void success(JSONObject json) {
                        if (json.optInt("status") == 200) {
                            JSONObject object = json.optJSONObject("data");
                            if (object != null) {
                                mProductDetailBean = FastJsonUtils.parseObject(object.toString(), ProductDetailBean.class);
                                refreshViewData(mProductDetailBean);
                            }
                        }
                    }

                    @Override
                    public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                        super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                        Toast.makeText(MallCommodityDetailActivity.this, "获取详情失败", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    // 添加购物车
    private void postAddProductToCart(ProductDetailBean productBean, int quantityNum, String attributes) {
        // The cart request uses the kkid from the parsed bean, not the id that started this
        // activity.
        String pKkid = productBean.getKkid();
        // p_attribute is the JSON from getAttributeJson or an empty string; the request also
        // carries the patient's kkid and user token.
        KKHVolleyClient.newConnection(HttpUrlType.URL_HOST_SHOP, "cart/addcartproduct").addParameter("os", "android")
                .addParameter("v", 1)
                .addParameter("action", "add")
                .addParameter("p_attribute", attributes)
                .addParameter("p_kkid", pKkid)
                .addParameter("p_quantity", quantityNum)
                .addParameter("p_selected", 1)
                .addParameter("type", 2)
                .addParameter("kkid", Patient.getKkid())
                .addParameter("user_token", Patient.getUserToken())
                .doPost(HttpUrlType.URL_HOST_SHOP, new KKHIOAgent() {
                    @Override
                    public void success(JSONObject json) {
                        // Status 200 confirms the add, closes and resets the sheet and re-fetches
                        // the badge count; any other status or a network failure also closes and
                        // resets the sheet, so the user starts the choice over.
                        if (json.optInt("status") == 200) {
                            JSONObject object = json.optJSONObject("data");
                            ProductCartModel model = FastJsonUtils.parseObject(object.toString(), ProductCartModel.class);
                            Toast.makeText(MallCommodityDetailActivity.this, "添加购物车成功", Toast.LENGTH_SHORT).show();
                            dimissPriceAndSize(true);
                            postCartViewList();
                        } else {
                            Toast.makeText(MallCommodityDetailActivity.this, "添加购物车失败", Toast.LENGTH_SHORT).show();
                            dimissPriceAndSize(true);
                        }
                    }

                    @Override
                    public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                        super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                        Toast.makeText(MallCommodityDetailActivity.this, "添加购物车失败", Toast.LENGTH_SHORT).show();
                        dimissPriceAndSize(true);
                    }
                });
    }

    /**
     * Status 200 passes data's total_num to the badge, and status 400 shows the server's msg.
     * Other statuses change nothing, while a network failure hides the badge through
     * refreshCartNum(0).
     */
    private void postCartViewList() {
        KKHVolleyClient.newConnection(HttpUrlType.URL_HOST_SHOP, "cart/minview")
                .addParameter("os", "android")
                .addParameter("v", 1)
                .addParameter("action", "view")
                .addParameter("kkid", Patient.getKkid())
                .addParameter("user_token", Patient.getUserToken())
                .doPost(HttpUrlType.URL_HOST_SHOP, new KKHIOAgent() {
                    @Override
                    public void success(JSONObject json) {
                        int code = json.optInt("status");
                        if (code == 200) {
                            JSONObject data = json.optJSONObject("data");
                            int cartNum = data.optInt("total_num");
                            refreshCartNum(cartNum);
                        } else if (code == 400) {
                            String msg = json.optString("msg");
                            ToastUtil.showShort(MallCommodityDetailActivity.this, msg);
                        }
                    }

                    @Override
                    public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                        super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                        refreshCartNum(0);
                    }
                });

    }

    /**
     * Three ranges: 0 hides the badge, 1 to 99 shows the number at size 10 in normal style, and
     * above 99 shows "..." at size 12 in bold, e.g. 120. Negative counts match no branch and leave
     * the badge as it was.
     */
    private void refreshCartNum(int num) {
        if (num == 0) {
            mLinearRed.setVisibility(View.GONE);
            mTxtRedNum.setText(String.valueOf(0));
            mTxtRedNum.setTextSize(10);
            mTxtRedNum.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            return;
        }

        if (num > 0 && num <= 99) {
            mLinearRed.setVisibility(View.VISIBLE);
            mTxtRedNum.setText(String.valueOf(num));
            mTxtRedNum.setTextSize(10);
            mTxtRedNum.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            return;
        }

        if (num > 99) {
            mLinearRed.setVisibility(View.VISIBLE);
            mTxtRedNum.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            mTxtRedNum.setText("...");
            mTxtRedNum.setTextSize(12);
            return;
        }
    }
}
