/*
 * Builds the gray mall bar with a back button, then a ViewPager whose fixed fragment array is
 * served by a FragmentPagerAdapter and bound to the TabLayout for its labels. The intent's "tab"
 * extra picks the first page shown. Payment results that come back with the payment request code
 * are turned into the success or failure result screen.
 */
package com.alvitra.patient.activity.mall.order;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvitra.patient.MyApplication;
import com.alvitra.patient.R;
import com.alvitra.patient.activity.BaseActivity;
import com.alvitra.patient.activity.mall.ShopResultActivity;
import com.alvitra.patient.config.Constant;
import com.alvitra.patient.manager.ActionBarFactory;

/**
 * 我的订单: the user's shop orders in four tabs, 待付款, 待收货, 已完成 and 已取消, each a lazily
 * loaded list of one order state. It opens on the tab given to startActivity (Tab_0 when none is
 * given). A payment started from the unpaid list comes back here and opens the result screen.
 */
public class UserOrderTotalActivity extends BaseActivity {

    /**
     * Page indices into mFragments and mTitles; pass one of these to startActivity.
     */
    public static final int Tab_0 = 0;
    public static final int Tab_1 = 1;
    public static final int Tab_2 = 2;
    public static final int Tab_3 = 3;

    /**
     * The order states (current_state) the lists ask the server for.
     */
    public static final int USERINFO_ORDER_TYPE_1_UNPAY = 1;
    public static final int USERINFO_ORDER_TYPE_2_PAID = 2;
    public static final int USERINFO_ORDER_TYPE_4_COMPLETE = 4;
    public static final int USERINFO_ORDER_TYPE_5_CANCEL = 5;

    /**
     * The page instances are created together with the activity. After a recreation,
     * FragmentPagerAdapter finds the pages it already added by tag and uses those instead of
     * calling getItem.
     */
    private final Fragment[] mFragments = {new OrderUnpaidFragment3(), new OrderUnreceivefragment2(),
            new OrderCompleteFragment4(), new OrderCancelFragment5()};
    /**
     * Tab labels, in the same order as mFragments.
     */
    private final int[] mTitles = {R.string.order_tab_0, R.string.order_tab_1, R.string.order_tab_2,
            R.string.order_tab_3};

    /**
     * The tab is expected to be one of Tab_0 to Tab_3.
     */
    public static void startActivity(Context context, int tab) {
        Intent intent = new Intent(context, UserOrderTotalActivity.class);
        intent.putExtra("tab", tab);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_4_userorder_total);
        MyApplication.getInstance().addActivity(this);

        ActionBarFactory.setActionBar(this, R.layout.actionbar_main_mall_back_title_gray);
        ((TextView) findViewById(R.id.title_mall_center_text)).setText(R.string.my_orders);
        ImageView imgBack = (ImageView) findViewById(R.id.title_mall_left_back);
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TabLayout tabLayout = (TabLayout) findViewById(R.id.userorder_tablayout);
        ViewPager viewPager = (ViewPager) findViewById(R.id.userorder_viewpager);
        // Uses the support fragment manager because these pages are support-library Fragments.
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return mFragments[position];
            }

            @Override
            public int getCount() {
                return mFragments.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(mTitles[position]);
            }
        });
        // Creates one tab per page, labelled from getPageTitle, so the tabs follow the order of
        // the arrays.
        tabLayout.setupWithViewPager(viewPager);
        // ViewPager clamps the value to the page range; for example, a tab of 7 opens the last
        // page, index 3.
        viewPager.setCurrentItem(getIntent().getIntExtra("tab", Tab_0));
    }

    /**
     * The result of a payment that the unpaid list started: "success" opens the success screen,
     * any other result the failure screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results with another request code, or a result that is not RESULT_OK, open no result
        // screen.
        if (requestCode == Constant.REQUEST_CODE_PAYMENT && resultCode == Activity.RESULT_OK) {
            String result = data.getExtras().getString("pay_result");
            if ("success".equals(result)) {
                ShopResultActivity.startActivity(this, ShopResultActivity.FROM_TYPE_PAY_SUCCESS);
            } else {
                ShopResultActivity.startActivity(this, ShopResultActivity.FROM_TYPE_PAY_FAILURE);
            }
        }
    }
}
