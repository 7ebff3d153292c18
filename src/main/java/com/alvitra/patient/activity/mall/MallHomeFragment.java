/*
 * Builds the mall home screen, with a search bar, a cart icon carrying a count badge, and a
 * two-page ViewPager tied to a TabLayout that shows the recommendation page and
 * MallCommodityAllFragment. onCreateView wires the action bar first and then the tabs and pager.
 * Each onResume posts the cart summary request and feeds total_num into refreshCartNum, which
 * chooses the badge's visibility, text and style. After layout, setIndicator uses reflection on
 * TabLayout to give every tab an equal width with fixed side margins. onEvent selects the second
 * tab when an event asks for tab 1.
 */
package com.alvitra.patient.activity.mall;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvitra.patient.R;
import com.alvitra.patient.app.BaseFragment;
import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.domain.event.mall.ShopToMallClassEvent;
import com.alvitra.patient.http.HttpUrlType;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.http.KKHVolleyClient;
import com.alvitra.patient.model.CommodityCart;
import com.alvitra.patient.model.CommodityDetail;
import com.alvitra.patient.utility.json.GsonUtils;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 首页 商城+购物车
 */

public class MallHomeFragment extends BaseFragment {

    /**
     * 大tab
     */
    public static final String TAG_CURRENT_TAB_ID = "TAG_CURRENT_TAB_ID_MALL";
    /**
     * 大Tab位置:
     * 商城推荐
     */
    public static final int TAG_RECOMMEND_POSITION = 0;
    /**
     * 大Tab位置:
     * 商城分类
     */
    public static final int TAG_ALLCLASS_POSITION = 1;
    //Variable
    private static final int mTAB_RECOMMOND = 0;
    private static final int mTAB_ALL = 1;
    /**
     * Page type to open on, set by checkParam from the fragment arguments.
     */
    private int mCurrentType = TAG_RECOMMEND_POSITION;
    private int currentPosition = 0;
    private LinearLayout mLinearRed;
    private LinearLayout mLinCart;
    private LinearLayout mTabAll;
    private LinearLayout mTabRecommend;
    private TextView mTxtAll;
    private TextView mTxtAllLine;
    private TextView mTxtRecommend;
    private TextView mTxtRecommendLine;
    private TextView mTxtRedNum;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private MyFragmentPagerAdapter adapter;
    private String mUrlCart;
    /**
     * The title list and the fragment list are parallel: index i in each describes the same page,
     * and the pager adapter reads both by position.
     */
    private ArrayList<String> tab_title_list = new ArrayList<>();
    private ArrayList<Fragment> fragment_list = new ArrayList<>();

    private MallCommodityAllFragment contactsFragment;

    //判断是否为商城推荐
    private void checkParam() {
        // Without arguments mCurrentType stays TAG_RECOMMEND_POSITION; with arguments but no
        // TAG_CURRENT_TAB_ID key, Bundle.getInt returns 0, which is the same value.
        if (getArguments() != null) {
            mCurrentType = getArguments().getInt(TAG_CURRENT_TAB_ID);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // With a null root, the layout_ attributes on the layout's root element get no parent to
        // apply them; the fragment host attaches the returned view.
        View v = inflater.inflate(R.layout.fragment_4_mallhome, null);
        this.initActionBar(v);

        this.initViews(v);

        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the cart badge each time the fragment resumes, for example after coming back
        // from the cart screen where items may have changed.
        postCartViewList();
    }

    private void initActionBar(View v) {
        LinearLayout mLinearSearch = (LinearLayout) v.findViewById(R.id.mall_linear_search);
        mTxtRedNum = (TextView) v.findViewById(R.id.commodity_fragment_red_num);
        mLinearRed = (LinearLayout) v.findViewById(R.id.commodity_fragment_red_num_linear);
        mLinCart = (LinearLayout) v.findViewById(R.id.shopcar_logo_linear);
        //搜索
        mLinearSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MallSearchPageActivity.startActivity(getActivity());
            }
        });
        //购物车
        mLinCart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Logs the analytics event before the cart screen opens.
                MobclickAgent.onEvent(getActivity(), "Shop_Cart_Click");
                ShoppingCartActivity.startActivity(getActivity(), 0);
            }
        });
    }

    private void initViews(View v) {
        tabLayout = (TabLayout) v.findViewById(R.id.my_tablayout);
        viewPager = (ViewPager) v.findViewById(R.id.my_viewpager);
        // These titles must stay in the same order as fragment_list below, since the pager pairs
        // them by index.
        tab_title_list.add("今日推荐");
        tab_title_list.add("所有商品");

        //添加tab title
        tabLayout.addTab(tabLayout.newTab().setText(tab_title_list.get(0)));//添加tab选项
        // setupWithViewPager later rebuilds the tabs from the adapter's page titles, so the titles
        // shown come from getPageTitle.
        tabLayout.addTab(tabLayout.newTab().setText(tab_title_list.get(1)));

        // Posted so that it runs after the tab views exist, including those rebuilt by
        // setupWithViewPager below; setIndicator only reworks the views present at that moment.
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                setIndicator(tabLayout, 60, 60);
            }
        });

        //初始化fragment
        fragment_list.add(new MallRecommendNewFragment());
        fragment_list.add(new MallCommodityAllFragment());

        //初始化适配器
        adapter = new MyFragmentPagerAdapter(getChildFragmentManager(), tab_title_list, fragment_list);

        //viewpager加载adapter
        viewPager.setAdapter(adapter);
        //TabLayout加载viewpager
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabsFromPagerAdapter(adapter);

        //TabLayout的标签切换监听事件
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    //核心代码，设置TabLayout
    public void setIndicator(TabLayout tabs, int leftDip, int rightDip) {
        // This relies on TabLayout declaring a private field named slidingTabIndicator that holds
        // the LinearLayout of tab views. With another field name this method cannot work.
        Class<?> tabLayout = tabs.getClass();
        Field tabStrip = null;
        try {
            tabStrip = tabLayout.getDeclaredField("slidingTabIndicator");
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }

        tabStrip.setAccessible(true);
        LinearLayout llTab = null;
        try {
            llTab = (LinearLayout) tabStrip.get(tabs);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        // Converts dip to pixels with the system display metrics; for example, 60 dip at density
        // 2.0 gives 120 px, truncated to int.
        int left = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, leftDip, Resources.getSystem().getDisplayMetrics());
        int right = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, rightDip, Resources.getSystem().getDisplayMetrics());

        // Each tab view gets width 0 and weight 1, so all tabs share the strip equally after
        // margins. For example, two tabs on a 1080 px strip with 120 px on each side get (1080 −
        // 4×120)/2 = 300 px each.
        for (int i = 0; i < llTab.getChildCount(); i++) {
            View child = llTab.getChildAt(i);
            child.setPadding(0, 0, 0, 0);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
            params.leftMargin = left;
            params.rightMargin = right;
            child.setLayoutParams(params);
            child.invalidate();
        }
    }


    /**
     * Maps the count to a badge state: 0 hides it, 1 to 99 shows the number at size 10 in normal
     * style, and above 99 shows a bold "..." at size 12. For example, 45 shows "45" and 150 shows
     * "...". Negative values match no branch and leave the badge unchanged.
     */
    private void refreshCartNum(int num) {
        if (num == 0) {
            mLinearRed.setVisibility(View.GONE);
            mTxtRedNum.setText(String.valueOf(0));
            mTxtRedNum.setTextSize(10);
            mTxtRedNum.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        } else if (num > 0 && num <= 99) {
            mLinearRed.setVisibility(View.VISIBLE);
            mTxtRedNum.setText(String.valueOf(num));
            mTxtRedNum.setTextSize(10);
            mTxtRedNum.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        } else if (num > 99) {
            mLinearRed.setVisibility(View.VISIBLE);
            mTxtRedNum.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            mTxtRedNum.setText("...");
            mTxtRedNum.setTextSize(12);
        }
    }

    /**
     * Fetches the cart for the patient key with a GET and shows its commodity_num on the badge;
     * the count stays 0 when the response is null or matches one of the empty forms checked.
     */
    private void getQPGShopCart() {
        KKHVolleyClient.newConnection(String.format("qpgshop/cart/%d/", Patient.getPK()))
                .doGet(new KKHIOAgent() {
                    @Override
                    public void success(JSONObject json) {
                        int commodityNum = 0;
                        Log.d("aa", "dsf");
                        if (json == null || "".equals(json) || "{}".equals(json) || "[]".equals(json)) {
                            System.out.println("json为空");
                        } else {
                            CommodityCart commodityCart = GsonUtils.parseObject(json.toString(), CommodityCart.class);
                            commodityNum = commodityCart.getCommodity_num();
                            List<CommodityDetail> commodityList = commodityCart.getCommodity_list();
                            if (commodityList == null || commodityList.size() <= 0) {
                            }
                        }
                        refreshCartNum(commodityNum);
                    }

                    @Override
                    public void failure(boolean isConnectTimeout, int code, String errorMsg, JSONObject errorResponse) {
                        super.failure(isConnectTimeout, code, errorMsg, errorResponse);
                        // Passing 120 makes refreshCartNum show the bold "..." badge.
                        refreshCartNum(120);
                    }
                });
    }

    /**
     * Posts kkid and user_token to the cart summary endpoint and shows data.total_num on the
     * badge; a non-200 status leaves the badge as it was.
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
                        if (json.optInt("status") == 200) {
                            int cartNum = json.optJSONObject("data").optInt("total_num");
                            refreshCartNum(cartNum);
                        }
                    }

                    @Override
                    public void failure(boolean isConnectTimeout, int code, String errorMsg, JSONObject errorResponse) {
                        super.failure(isConnectTimeout, code, errorMsg, errorResponse);
                        // Passing 0 hides the badge on failure.
                        refreshCartNum(0);
                    }
                });
    }

    /**
     * 更新Tab位置
     */
    public void onEvent(ShopToMallClassEvent event) {
        // Only tab 1 is handled; any other value is ignored.
        if (event.getTab() == 1) {
            tabLayout.getTabAt(1).select();
        }
    }

    //创建自己的FragmentPagerAdapter
    public class MyFragmentPagerAdapter extends FragmentPagerAdapter {
        private ArrayList<String> tab_title_list;
        private ArrayList<Fragment> fragment_list;

        //构造参数（获取标签title，获取标签对应的Fragment）
        public MyFragmentPagerAdapter(FragmentManager fm, ArrayList<String> tab_title_list, ArrayList<Fragment> f) {
            super(fm);
            this.tab_title_list = tab_title_list;
            this.fragment_list = f;
        }

        @Override
        public Fragment getItem(int position) {
            return fragment_list.get(position);
        }

        @Override
        public int getCount() {
            // The page count comes from the fragment list, so the title list must be at least as
            // long for getPageTitle to succeed.
            return fragment_list.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tab_title_list.get(position);
        }

    }
}
