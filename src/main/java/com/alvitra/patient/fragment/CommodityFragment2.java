/*
 * Builds the shop tab from three parts: a header of auto-rotating banners, a two-column staggered
 * grid of commodities loaded ten per page, and a cart badge with a cart button. onActivityCreated
 * and UpdateCommodityEvent reset paging and the seen-pk set, then fetch banners and page 1;
 * onResume refreshes the cart count. Scrolling down to the last item increments mPageNum and calls
 * getQPGShopCommodities. That method skips a repeat of the same page within 100 ms and tracks the
 * pending page in mLoadingPage; its reply appends only commodities whose pk was not shown before.
 * Banner replies fill mBanners, and handleBanner installs a BannerAdapter and starts
 * mSwitchPagerHandler, which advances the pager every five seconds until onDestroyView removes its
 * messages.
 */
package com.alvitra.patient.fragment;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvitra.patient.MyApplication;
import com.alvitra.patient.R;
import com.alvitra.patient.activity.BaseWebViewForPayActivity;
import com.alvitra.patient.adapter.StaggeredHomeAdapter;
import com.alvitra.patient.app.BaseFragment;
import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.domain.event.UpdateCommodityEvent;
import com.alvitra.patient.domain.event.UpdateCommodityTabEvent;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.http.KKHVolleyClient;
import com.alvitra.patient.model.BannerCommodity;
import com.alvitra.patient.model.Commodity;
import com.alvitra.patient.model.CommodityCart;
import com.alvitra.patient.model.CommodityDetail;
import com.alvitra.patient.utility.MathUtil;
import com.alvitra.patient.utility.json.GsonUtils;
import com.umeng.analytics.MobclickAgent;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommodityFragment2 extends BaseFragment implements View.OnClickListener {
    int mPageNum = 1;
    boolean mHasNextPage;

    /**
     * Pks of commodities already added to mListDatas; a row whose pk is here is dropped from later
     * replies. Cleared with each reset to page 1.
     */
    HashSet<Long> mCommodityPkSet = new HashSet<>();
    HashSet<Commodity> mCommodities = new HashSet<>();

    /**
     * Page of a request started within the last 100 ms, or 0 when none is, so any page passes the
     * check in getQPGShopCommodities.
     */
    int mCurrentRequestPage = 0;

    /**
     * True while the request for the current mPageNum has not yet replied.
     */
    boolean mLoadingPage;

    private RecyclerView mRecyclerView;
    private StaggeredGridLayoutManager mLayoutManager;
    private StaggeredHomeAdapter mStaggeredHomeAdapter;
    /**
     * The same list object is handed to StaggeredHomeAdapter and later passed to refreshData.
     */
    private List<Commodity> mListDatas = new ArrayList<Commodity>();

    private ViewPager mPager;
    private CirclePageIndicator mIndicator;
    private View mDivider;

    private TextView mTxtRedNum;
    private LinearLayout mLinearRed;
    private String mUrlCart;
    private LinearLayout mLinCart;

    ArrayList<BannerCommodity> mBanners;
    /**
     * Drives BannerAdapter.getCount and handleBanner; stays 0 until a banner reply arrives.
     */
    int mBannerSize = 0;

    private final int SWITCH_PROMOTION_START = 1;
    /**
     * Delay in milliseconds between banner switches.
     */
    private final int SWITCH_PROMOTION_DELAYED_TIME = 5000;

	@Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.fragment_4_commodity2, null);
        initActionBar(view);
        initViews(view);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Fetching page 1 with an empty pk set lets every row of the first reply be added.
        mPageNum = 1;
        mCommodityPkSet.clear();
        mCommodities.clear();
        getQPGShopBannerCommodity();
        getQPGShopCommodities();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The cart count is re-read each time the fragment resumes.
        getQPGShopCart();
    }

    @Override
    public void onDestroyView() {
        // Pending switch messages touch mPager and mIndicator, so they are dropped before the view
        // is torn down.
        mSwitchPagerHandler.removeMessages(SWITCH_PROMOTION_START);
        super.onDestroyView();
    }

    private void initActionBar(View view) {
        TextView titleView = (TextView) view.findViewById(R.id.title);
        mTxtRedNum = (TextView) view.findViewById(R.id.commodity_fragment_red_num);
        mLinearRed = (LinearLayout) view.findViewById(R.id.commodity_fragment_red_num_linear);
        mLinCart = (LinearLayout) view.findViewById(R.id.shopcar_logo_linear);
        titleView.setText("商城");

        mLinCart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mUrlCart is set only by a successful cart reply, so taps before that do nothing.
                if (mUrlCart != null) {
                    Intent intent = new Intent(getActivity(), BaseWebViewForPayActivity.class);
                    intent.putExtra("WEB_VIEW_URL", mUrlCart);
                    intent.putExtra("WEB_VIEW_ACTION_BAR_TITLE", "购物车");
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Maps a count to the badge: 0 hides it, 1 to 99 shows the number in 10-size normal text,
     * above 99 shows "..." in bold at size 12; e.g. 5 gives "5" and 150 gives "...". A negative
     * count leaves the badge unchanged.
     */
    private void refreshCartNum(int commodity_num){
        if (commodity_num == 0) {
            mLinearRed.setVisibility(View.GONE);
            mTxtRedNum.setText(String.valueOf(0));
            mTxtRedNum.setTextSize((float) 10.0);
            mTxtRedNum.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        } else if (commodity_num > 0 && commodity_num <= 99) {
            mLinearRed.setVisibility(View.VISIBLE);
            mTxtRedNum.setText(String.valueOf(commodity_num));
            mTxtRedNum.setTextSize((float) 10.0);
            mTxtRedNum.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        } else if (commodity_num > 99) {
            mLinearRed.setVisibility(View.VISIBLE);
            mTxtRedNum.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            mTxtRedNum.setText("...");
            mTxtRedNum.setTextSize((float) 12);
        }
    }

    private void initViews(View view) {
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerview_mall);
        mStaggeredHomeAdapter = new StaggeredHomeAdapter(getActivity(), mListDatas);
        // Two vertical columns; with GAP_HANDLING_NONE the manager does not move items to close
        // gaps itself, and the idle handler below calls invalidateSpanAssignments instead.
        mLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        mLayoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_NONE);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setAdapter(mStaggeredHomeAdapter);
        setHeader(mRecyclerView);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // True when the last onScrolled moved downward (dy > 0), so reaching the bottom by
            // scrolling up does not load more.
            boolean isSlidingToLast = false;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                StaggeredGridLayoutManager manager = (StaggeredGridLayoutManager) recyclerView.getLayoutManager();
                //滚动停止时检查是否已到底部
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // One last-visible position per column; the largest is the last item on
                    // screen.
                    int[] lastVisibleItem = manager.findLastVisibleItemPositions(new int[manager.getSpanCount()]);
                    //得到当前显示的最后一个item的位置
                    int lastVisiblePos = MathUtil.getMaxElem(lastVisibleItem);
                    int totalItemCount = manager.getItemCount();
                    // For example, with the header plus 20 commodities the item count is 21, so a
                    // stop at position 20 while moving down, with no page pending, requests the
                    // next page.
                    if (lastVisiblePos == (totalItemCount - 1) && isSlidingToLast && !mLoadingPage) {
                        mPageNum++;
                        getQPGShopCommodities();
                    }

                    manager.invalidateSpanAssignments();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (dy > 0)
                    isSlidingToLast = true;
                else
                    isSlidingToLast = false;
            }
        });

        mStaggeredHomeAdapter.setOnItemClickLitener(new StaggeredHomeAdapter.OnItemClickLitener() {
            @Override
            public void onItemClick(View view, int position) {
                MobclickAgent.onEvent(myHandler.activity, "Commodity_Favorite_Click");
                if (mListDatas != null) {
                    String urlPath = MyApplication.getInstance().urlhost + "wap/qpgshop/commoditys/%d/?patient_id=%d";
                    // Adapter positions run one ahead of mListDatas, matching the header view
                    // added in setHeader. The URL takes the commodity pk and then the patient pk.
                    String url = String.format(urlPath, mListDatas.get(position - 1).getPk(), Patient.getPK());
                    Intent intent = new Intent(getActivity(), BaseWebViewForPayActivity.class);
                    intent.putExtra("WEB_VIEW_URL", url);
                    intent.putExtra("commodity_id", mListDatas.get(position - 1).getPk());
                    intent.putExtra("group_is_show", true);
                    startActivity(intent);
                }
            }
            @Override
            public void onItemLongClick(View view, int position) {
            }
        });
    }

    private void setHeader(RecyclerView view){
        // Inflated against the RecyclerView for layout parameters but not attached; the adapter
        // takes it as its header.
        View header = LayoutInflater.from(getActivity()).inflate(R.layout.header_4_commodity_recycler,view,false);
        mPager = (ViewPager) header.findViewById(R.id.pager);
        mIndicator = (CirclePageIndicator) header.findViewById(R.id.container);
        mDivider = header.findViewById(R.id.divider);
        mStaggeredHomeAdapter.setHeaderView(header);
    }

    /**
     * Shows the pager, indicator and divider only when banners exist, and hides the indicator for
     * a single banner. Each call posts a switch message; handleMessage first removes pending ones,
     * so repeated calls still leave one rotation chain.
     */
    private void handleBanner() {
        if (mBannerSize > 0) {
            mPager.setVisibility(View.VISIBLE);
            mIndicator.setVisibility(View.VISIBLE);
            mDivider.setVisibility(View.VISIBLE);
            if (mBannerSize == 1) {
                mIndicator.setVisibility(View.GONE);
            }

            // A child fragment manager keeps the banner fragments owned by this fragment.
            FragmentStatePagerAdapter adapter = new BannerAdapter(getChildFragmentManager());

            //设置并刷新viewPager
            mPager.setAdapter(adapter);
            mIndicator.setViewPager(mPager);

            mSwitchPagerHandler.sendEmptyMessageDelayed(SWITCH_PROMOTION_START, SWITCH_PROMOTION_DELAYED_TIME);
        } else {
            mPager.setVisibility(View.GONE);
            mIndicator.setVisibility(View.GONE);
            mDivider.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.right:
                break;
        }
    }

    private void getQPGShopBannerCommodity() {
        KKHVolleyClient.newConnection("qpgshop/activity/")
                .addParameter("user_type", "PAT")
                .addParameter("patient_id", Patient.getPK())
                .doGet(new KKHIOAgent() {
                    @Override
                    public void success(JSONObject json) {
                        JSONArray rows = json.optJSONArray("objects");
                        mBanners = GsonUtils.parseToArrayList(rows.toString(), BannerCommodity.class);
                        mBannerSize = mBanners.size();

                        handleBanner();
                    }

                    @Override
                    public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject json) {
                        super.failure(isTimeout, errorCode, errorMsgToUser, json);
                        // On failure, the current mBannerSize decides: 0 hides the header parts,
                        // and an earlier banner list is shown again.
                        handleBanner();
                    }
                });
    }

    private void getQPGShopCommodities() {
        // Calls for the same page within 100 ms are skipped. For example, two scroll stops asking
        // for page 2 send one request, and after the delay mCurrentRequestPage returns to 0 so
        // page 2 can be asked again.
        if (mPageNum != mCurrentRequestPage) {
            mCurrentRequestPage = mPageNum;
            // Captured so the callbacks can tell whether mPageNum has moved on since this request
            // was sent.
            final int requestedPage = mPageNum;
            mLoadingPage = true;

            myHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mCurrentRequestPage = 0;
                }
            }, 100);

            KKHVolleyClient.newConnection("qpgshop/commodities/")
                    .addParameter("user_type", "PAT")
                    .addParameter("user_pk", Patient.getPK())
                    .addParameter("page_num", mPageNum)
                    .addParameter("page_size", 10)
                    .addParameter("only_favorite", 0)
                    .doGet(new KKHIOAgent(getActivity(), KKHIOAgent.CENTER_LOADING) {
                        @Override
                        public void success(JSONObject json) {
                            // A late reply for an earlier page leaves mLoadingPage set for the
                            // page still pending.
                            if (requestedPage == mPageNum) {
                                mLoadingPage = false;
                            }
                            JSONObject meta = json.optJSONObject("meta");
                            int pageNum = meta.optInt("page_num");
                            // Replies whose page_num differs from the current mPageNum are
                            // ignored.
                            if (pageNum == mPageNum) {
                                mHasNextPage = meta.optBoolean("has_next_page");
                                JSONArray rows = json.optJSONArray("objects");
                                if (mPageNum == 1) {
                                }
                                List<Commodity> comodityList = new ArrayList<>();
                                if (rows != null && rows.length() > 0) {
                                    for (int i = 0; i < rows.length(); i++) {
                                        final Commodity commodity = new Commodity(rows.optJSONObject(i));
                                        //add不重复物品
                                        if (!mCommodityPkSet.contains(commodity.getPk())) {
                                            mCommodityPkSet.add(commodity.getPk());
                                            mCommodities.add(commodity);
                                            comodityList.add(commodity);
                                        }
                                    }
                                }

                                // The list is replaced only when the page-1 reply brings new rows;
                                // a reply without new rows keeps what is on screen.
                                if (comodityList.size() > 0) {
                                    if (mPageNum == 1) {
                                        mListDatas.clear();
                                        mPageNum = 1;
                                    }
                                    if (mListDatas == null) {
                                        mListDatas = new ArrayList<>();
                                    }
                                    mListDatas.addAll(comodityList);
                                    mStaggeredHomeAdapter.refreshData(mListDatas);
                                    // A fresh first page scrolls back to the top.
                                    if (mPageNum == 1) {
                                        ((StaggeredGridLayoutManager) mRecyclerView.getLayoutManager()).scrollToPositionWithOffset(0, 0);
                                    }
                                }

                                if (mHasNextPage) {
                                }
                            }
                        }

                        @Override
                        public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject json) {
                            super.failure(isTimeout, errorCode, errorMsgToUser, json);
                            if (requestedPage == mPageNum) {
                                mLoadingPage = false;
                                // Stepping mPageNum back lets the next bottom scroll ask for the
                                // failed page again; e.g. a failed page 3 returns mPageNum to 2,
                                // and the next scroll raises it to 3. Page 1 stays at 1.
                                if (mPageNum > 1) {
                                    mPageNum--;
                                }
                            }
                        }
                    });
        }
    }

    private void getQPGShopCart() {
        KKHVolleyClient.newConnection(String.format("qpgshop/cart/%d/", Patient.getPK()))
                .doGet(new KKHIOAgent() {
                    @Override
                    public void success(JSONObject json) {
                        // Without a parsed cart the count stays 0 and mUrlCart keeps its previous
                        // value.
                        int commodity_num = 0;
                        Log.d("aa","dsf");
                        if(json!=null&&!"".equals(json)&&!"{}".equals(json)&&!"[]".equals(json)){
                            CommodityCart commodityCart = GsonUtils.parseObject(json.toString(),
                                    CommodityCart.class);
                            commodity_num = commodityCart.getCommodity_num();
                            List<CommodityDetail> listCommodityDetail = commodityCart
                                    .getCommodity_list();
                            if(listCommodityDetail != null && listCommodityDetail.size() > 0){

                            }
                            // The cart URL from the reply is appended to the application's host.
                            mUrlCart = MyApplication.getInstance().urlhost + commodityCart.getCart_url();
                        }else{
                            System.out.println("json为空");
                        }

                        refreshCartNum(commodity_num);
                    }

                    @Override
                    public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject json) {
                        super.failure(isTimeout, errorCode, errorMsgToUser, json);
                        // 120 is above 99, so a failed cart request shows the bold "..." badge.
                        refreshCartNum(120);
                    }
                });
    }

    /**
     * Same reset as onActivityCreated, plus a cart refresh; a page-1 request started under 100 ms
     * earlier makes the commodity fetch here a no-op.
     */
    public void onEvent(UpdateCommodityEvent event) {
        mPageNum = 1;
        mCommodityPkSet.clear();
        mCommodities.clear();
        getQPGShopBannerCommodity();
        getQPGShopCart();
        getQPGShopCommodities();
    }

    public void onEvent(UpdateCommodityTabEvent event) {
    }

    /**
     * Creates a new BannerCommodityFragment for each position, passing picUrl, url, type and title
     * from mBanners; the page count is mBannerSize.
     */
    private class BannerAdapter extends FragmentStatePagerAdapter {

        public BannerAdapter(FragmentManager childFragmentManager) {
            super(childFragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = new BannerCommodityFragment();
            Bundle bundle = new Bundle();
            bundle.putString("picUrl", mBanners.get(position).getPic_url());
            bundle.putString("url", mBanners.get(position).getUrl());
            bundle.putString("type", mBanners.get(position).getType());
            bundle.putString("title", mBanners.get(position).getTitle());
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public int getCount() {
            return mBannerSize;
        }
    }

    Handler mSwitchPagerHandler = new Handler() {

        @Override
        public void handleMessage(android.os.Message msg) {
            mSwitchPagerHandler.removeMessages(SWITCH_PROMOTION_START);
            super.handleMessage(msg);
            int currentPositon = mPager.getCurrentItem();
            int currentIndex = currentPositon;
            switch (msg.what) {
                case SWITCH_PROMOTION_START:
                    if (mBanners != null) {
                        // Wraps from the last banner to the first: with 3 banners, 2 goes to 0 and
                        // 0 goes to 1.
                        int nextIndex = currentIndex == (mBannerSize - 1) ? 0
                                : currentIndex + 1;

                        // Covers a current item past the end, e.g. position 4 with 3 banners gives
                        // 5, which is reset to 0.
                        if (nextIndex > mBannerSize - 1) {
                            nextIndex = 0;
                        }
                        if(mIndicator != null && mPager != null){
                            // Moves the pager through the indicator and reposts, so rotation
                            // continues every five seconds while mBanners is set.
                            mIndicator.setCurrentItem(nextIndex);
                            mSwitchPagerHandler.sendEmptyMessageDelayed(SWITCH_PROMOTION_START, SWITCH_PROMOTION_DELAYED_TIME);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };
}
