/*
 * Builds a mall recommendation screen with a weather strip, a banner carousel with page dots,
 * three horizontal product rows and an article list. When lazyLoad runs, four independent POST
 * requests to the shop host fill these sections. initView binds the views and installs empty
 * adapters first, so each request callback only parses its JSON and passes a model to a refresh
 * method that swaps adapter data and toggles section visibility. Banner data sits in mListBanner,
 * which the page listener reads to move the selected dot. A single reposted Runnable advances the
 * pager every three seconds, and CardPagerAdapter renders banners and routes their clicks by
 * banner type.
 */
package com.alvitra.patient.activity.mall;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alvitra.patient.R;
import com.alvitra.patient.activity.mall.adapter.RecyclerArticleAdapter;
import com.alvitra.patient.activity.mall.adapter.RecyclerRecommendAdapter;
import com.alvitra.patient.activity.mall.base.BaseLazyLoadFragment;
import com.alvitra.patient.http.HttpUrlType;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.http.KKHVolleyClient;
import com.alvitra.patient.model.mall.ArticleBean;
import com.alvitra.patient.model.mall.ArticleModel;
import com.alvitra.patient.model.mall.BannerBean;
import com.alvitra.patient.model.mall.RecommendBean;
import com.alvitra.patient.model.mall.RecommendModel;
import com.alvitra.patient.model.mall.WeacherBean;
import com.alvitra.patient.util.ViewHolder;
import com.alvitra.patient.utility.ImageManager;
import com.alvitra.patient.utility.ResUtil;
import com.alvitra.patient.utility.json.FastJsonUtils;
import com.alvitra.patient.view.YuanJiaoImageView;
import com.alvitra.patient.view.YuanJiaoImageView2;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lazy-loading fragment whose view setup happens in initLayoutView and whose network loading
 * happens in lazyLoad. Adapters must exist before any request callback fires, because every
 * refresh method calls into them without null checks.
 */
public class MallRecommendNewFragment extends BaseLazyLoadFragment {

    private View mHeaderView;
    private TextView mTxtDate, mTxtCount, mTxtArea;
    private ViewPager mViewPagerTop;
    private LinearLayout mPointGroup;

    private LinearLayout mLinearView1, mLinearView2, mLinearView3;
    private TextView mTxtArticleHeader1, mTxtArticleHeader2;
    private LinearLayout mLinearArticleHeader;
    private RecyclerView mRecyclerView1, mRecyclerView2, mRecyclerView3;

    private ImageView mImgLinear1, mImgLinear2, mImgLinear3;
    private RecyclerView mListView;

    private TextView mWeatherApi;
    private TextView mWeatherNotice;
    private TextView mWeatherWendu;
    private ImageView mWeatherLogo;
    private TextView mWeatherCity;
    private TextView mWeatherDate;
    private RelativeLayout mRelativePager;

    /**
     * Sent as the "type" parameter of the banner request in postRecommendList.
     */
    private static int TYPE_RECOMMEND_0 = 0;
    private static int TYPE_RECOMMEND_1 = 1;

    /**
     * Holds the most recently parsed banner list. It is replaced, not mutated, on each banner
     * response, and the page-change listener reads its size to map a page index to a dot.
     */
    private List<BannerBean> mListBanner = new ArrayList<>();
    private RecyclerRecommendAdapter mRecyclerAdapter1;
    private RecyclerRecommendAdapter mRecyclerAdapter2;
    private RecyclerRecommendAdapter mRecyclerAdapter3;
    private CardPagerAdapter mCardAdapter;
    private RecyclerArticleAdapter mArticleAdapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected int setContentView() {
        return R.layout.fragment_4_mallhome_recommend_new;
    }

    @Override
    protected void initLayoutView(View view) {
        initView(view);
    }

    /**
     * The four requests are sent back to back without waiting. Their callbacks may arrive in any
     * order, and each one touches only its own section, so no ordering between them is needed.
     */
    @Override
    protected void lazyLoad() {
        postWeacherList();
        postRecommendList();
        postRecommendTotal();
        postArticleList();
    }

    @Override
    protected void stopLoad() {
        super.stopLoad();
    }

    /**
     * Every view reference must be assigned before the init helpers below run, since they attach
     * adapters and listeners to these fields.
     */
    private void initView(View view) {
        mRelativePager = (RelativeLayout) findViewById(R.id.recommend_pager_relative);
        mViewPagerTop = (ViewPager) view.findViewById(R.id.recommend_viewpager_top);
        mPointGroup = (LinearLayout) findViewById(R.id.apple_mine_point_group);

        mLinearView1 = (LinearLayout) view.findViewById(R.id.recommend_list_linear1);
        mLinearView2 = (LinearLayout) view.findViewById(R.id.recommend_list_linear2);
        mLinearView3 = (LinearLayout) view.findViewById(R.id.recommend_list_linear3);
        mLinearArticleHeader =  (LinearLayout) view.findViewById(R.id.recommend_article_header);
        mTxtArticleHeader1 = (TextView) view.findViewById(R.id.recommend_article_header_title1);
        mTxtArticleHeader2 = (TextView) view.findViewById(R.id.recommend_article_header_title2);

        mRecyclerView1 = (RecyclerView) view.findViewById(R.id.recommend_linear1_recyclerview);
        mRecyclerView2 = (RecyclerView) view.findViewById(R.id.recommend_linear2_recyclerview);
        mRecyclerView3 = (RecyclerView) view.findViewById(R.id.recommend_linear3_recyclerview);
        mImgLinear1 =  (ImageView) view.findViewById(R.id.recommend_list_linear1_image);
        mImgLinear2 =  (ImageView) view.findViewById(R.id.recommend_list_linear2_image);
        mImgLinear3 =  (ImageView) view.findViewById(R.id.recommend_list_linear3_image);

        mListView = (RecyclerView) view.findViewById(R.id.recommend_listview);
        mWeatherApi = (TextView) view.findViewById(R.id.recommend_weather_api);
        mWeatherNotice = (TextView) view.findViewById(R.id.recommend_weather_notice);
        mWeatherWendu = (TextView) view.findViewById(R.id.recommend_weather_high_low);
        mWeatherLogo = (ImageView) view.findViewById(R.id.recommend_weather_logo);
        mWeatherCity = (TextView) view.findViewById(R.id.recommend_weather_city);
        mWeatherDate = (TextView) view.findViewById(R.id.recommend_weather_date);

        initPagerView();
        initRecyclerView1();
        initRecyclerView2();
        initRecyclerView3();
        initListView();
    }

    /**
     * A null bean leaves every weather view showing whatever it showed before.
     */
    private void refreshWeather(WeacherBean weacherBean) {
        if (weacherBean != null) {
            mWeatherApi.setText(String.valueOf(weacherBean.getAqi()));
            refreshAnnounceData(weacherBean.getNotice());
            // Joins the two values with a tilde, so a low of 5 and a high of 12 display as "5~12".
            mWeatherWendu.setText(weacherBean.getLow() + "~" + weacherBean.getHigh());
            mWeatherCity.setText(weacherBean.getCity());
            mWeatherDate.setText(weacherBean.getDate());
            ImageManager.imageLoader(weacherBean.getWeathericon(), mWeatherLogo, R.drawable.shop_banner_default);
        }
    }

    /**
     * An empty or null notice sets the text to empty rather than skipping the update, so a notice
     * from an earlier response does not linger.
     */
    private void refreshAnnounceData(String strAnnounce) {
        if(!TextUtils.isEmpty(strAnnounce)) {
            mWeatherNotice.setText(strAnnounce);
        }else{
            mWeatherNotice.setText("");
        }
    }

    /**
     * The pager starts with an empty adapter. refreshBannerData later swaps in the real list, and
     * this listener keeps the dot row in step with the visible page.
     */
    private void initPagerView() {

        mCardAdapter = new CardPagerAdapter(getActivity(), new ArrayList<BannerBean>());
        mViewPagerTop.setAdapter(mCardAdapter);

        mViewPagerTop.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                // Dots are built only for two or more banners (see initPointLayout), so the same
                // size check here avoids indexing an empty dot row.
                if (mListBanner != null && mListBanner.size() > 1) {
                    // The adapter count equals the banner count, so the modulo leaves the position
                    // unchanged: with 4 banners, page 2 gives dot 2.
                    int i = position % mListBanner.size();
                    for (int k = 0; k < mPointGroup.getChildCount(); k++) {
                        mPointGroup.getChildAt(k).setSelected(k == i);
                    }
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    /**
     * Starts an auto-advance loop on myHandler. A null or empty list returns before anything is
     * posted or removed.
     */
    private void autoCarousel(List<BannerBean> list) {
        if (list == null || list.size() == 0) return;

        // Removing the earlier runnable keeps a single loop alive when banners are refreshed more
        // than once; otherwise each refresh would add another loop and speed up the advance.
        if (mRunnable != null) {
            myHandler.removeCallbacks(mRunnable);
        }

        // Moves the pager one page forward and wraps from the last page to the first. With 3
        // banners the sequence is 0, 1, 2, 0; with 1 banner it stays on 0.
        mRunnable = new Runnable() {
            @Override
            public void run() {

                int currentPosition = mViewPagerTop.getCurrentItem();

                // getCount() reads the adapter's current list, so a banner refresh that changes
                // the count takes effect on the next tick.
                if (currentPosition == mViewPagerTop.getAdapter().getCount() - 1) {
                    mViewPagerTop.setCurrentItem(0);

                } else {
                    mViewPagerTop.setCurrentItem(currentPosition + 1);
                }

                // Reposting from inside run() is what makes the loop repeat every 3000 ms until
                // the callback is removed.
                myHandler.postDelayed(this, 3000);

            }
        };
        myHandler.postDelayed(mRunnable, 3000);
    }

    /**
     * Kept as a field so that the next autoCarousel call can remove the pending callback before
     * posting a new one.
     */
    private Runnable mRunnable;

    /**
     * The three row initialisers differ only in which adapter and RecyclerView they bind. Each row
     * starts empty and is filled by refreshListTotal.
     */
    private void initRecyclerView1() {
        mRecyclerAdapter1 = new RecyclerRecommendAdapter(getActivity(), new ArrayList<RecommendBean>());

        // One span laid out horizontally gives a single scrollable row of product cards.
        mRecyclerView1.setLayoutManager(new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.HORIZONTAL));
        mRecyclerView1.setAdapter(mRecyclerAdapter1);
        mRecyclerAdapter1.setOnItemClickLitener(new RecyclerRecommendAdapter.OnItemClickLitener() {
            @Override
            public void onItemClick(View view, int position) {

            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        });

    }

    private void initRecyclerView2() {
        mRecyclerAdapter2 = new RecyclerRecommendAdapter(getActivity(), new ArrayList<RecommendBean>());

        mRecyclerView2.setLayoutManager(new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.HORIZONTAL));
        mRecyclerView2.setAdapter(mRecyclerAdapter2);
        mRecyclerAdapter2.setOnItemClickLitener(new RecyclerRecommendAdapter.OnItemClickLitener() {
            @Override
            public void onItemClick(View view, int position) {

            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        });

    }

    private void initRecyclerView3() {
        mRecyclerAdapter3 = new RecyclerRecommendAdapter(getActivity(), new ArrayList<RecommendBean>());

        mRecyclerView3.setLayoutManager(new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.HORIZONTAL));
        mRecyclerView3.setAdapter(mRecyclerAdapter3);
        mRecyclerAdapter3.setOnItemClickLitener(new RecyclerRecommendAdapter.OnItemClickLitener() {
            @Override
            public void onItemClick(View view, int position) {

            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        });

    }

    /**
     * The article list uses RecyclerArticleAdapter. It is filled by refreshArticleData once the
     * article request returns.
     */
    private void initListView() {
        mArticleAdapter = new RecyclerArticleAdapter(getActivity(), new ArrayList<ArticleBean>());

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        mLayoutManager.setSmoothScrollbarEnabled(true);
        mLayoutManager.setAutoMeasureEnabled(true);

        mListView.setLayoutManager(mLayoutManager);
        // setHasFixedSize(true) tells the RecyclerView that adapter content changes do not alter
        // its own size, so it can skip a full relayout of itself when items change.
        mListView.setHasFixedSize(true);
        // With nested scrolling disabled, the list does not pass scroll events up to an enclosing
        // scrolling parent; combined with auto-measure, it is laid out at its full content height.
        mListView.setNestedScrollingEnabled(false);
        mListView.setLayoutManager(mLayoutManager);

        mListView.setAdapter(mArticleAdapter);

        mArticleAdapter.setOnItemClickLitener(new RecyclerArticleAdapter.OnItemClickLitener() {
            @Override
            public void onItemClick(View view, int position) {

            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        });

    }

    /**
     * A null list hides the whole banner area. An empty but non-null list keeps it visible with
     * zero pages, no dots, and no carousel, because autoCarousel returns early.
     */
    private void refreshBannerData(List<BannerBean> list) {
        if (list == null) {
            mRelativePager.setVisibility(View.GONE);
        } else {
            mRelativePager.setVisibility(View.VISIBLE);

            // The adapter keeps this list reference as its data, and since getItemPosition returns
            // POSITION_NONE, every existing page is rebuilt.
            mCardAdapter.refreashData(list);

            // Marks as selected the dot for whichever page the pager currently shows, so a refresh
            // that keeps the page index does not jump the indicator back to the first dot.
            initPointLayout(list, mViewPagerTop.getCurrentItem());
            autoCarousel(list);
        }

    }

    /**
     * Rebuilds the dot row from scratch: one small ImageView per banner, sized from
     * point_size_small, with the dot at currentPosition selected.
     */
    private void initPointLayout(List<BannerBean> list, int currentPosition) {
        mPointGroup.removeAllViews();
        // Clearing happens before the size check, so a list shrinking to one banner also removes
        // the old dots.
        if (list == null || list.size() < 2) return;

        for (int i = 0; i < list.size(); i++) {
            ImageView pointImage = new ImageView(getActivity());
            pointImage.setImageResource(R.drawable.shape_point_selector_green_gray);
            int PointSize = ResUtil.getResources().getDimensionPixelSize(R.dimen.point_size_small);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    PointSize, PointSize);
            // Both branches use the same left margin and differ only in the selected state, which
            // the selector drawable turns into the highlighted or plain dot.
            if (i != currentPosition) {
                params.leftMargin = ResUtil.getResources().getDimensionPixelSize(
                        R.dimen.point_margin_small);
                pointImage.setSelected(false);
            } else {
                params.leftMargin = ResUtil.getResources().getDimensionPixelSize(
                        R.dimen.point_margin_small);
                pointImage.setSelected(true);
            }
            pointImage.setLayoutParams(params);
            mPointGroup.addView(pointImage);
        }

    }


    /**
     * One response fills all three product rows. A null model leaves the rows unchanged, and
     * otherwise each row is shown only when its list is non-empty, together with its header image.
     */
    private void refreshListTotal(RecommendModel recommendModel) {
        if (recommendModel != null) {
            List<RecommendBean> listRecommend1 = recommendModel.getChoiceness();
            List<RecommendBean> listRecommend2 = recommendModel.getPublic_praise();
            List<RecommendBean> listRecommend3 = recommendModel.getNew_recommend();

            // A null or empty list hides the whole row container, so no header image is shown over
            // an empty row.
            if (listRecommend1 != null && listRecommend1.size() > 0) {
                ImageManager.imageLoader(recommendModel.getQpg_choiceness_img(), mImgLinear1, R.drawable.shop_banner_default);
                mRecyclerAdapter1.refreshData(listRecommend1);
                mLinearView1.setVisibility(View.VISIBLE);
            } else {
                mLinearView1.setVisibility(View.GONE);
            }
            if (listRecommend2 != null && listRecommend2.size() > 0) {
                ImageManager.imageLoader(recommendModel.getQpg_public_praise_img(), mImgLinear2, R.drawable.shop_banner_default);
                mRecyclerAdapter2.refreshData(listRecommend2);
                mLinearView2.setVisibility(View.VISIBLE);
            } else {
                mLinearView2.setVisibility(View.GONE);
            }
            if (listRecommend3 != null && listRecommend3.size() > 0) {
                ImageManager.imageLoader(recommendModel.getQpg_new_recommend_img(), mImgLinear3, R.drawable.shop_banner_default);
                mRecyclerAdapter3.refreshData(listRecommend3);
                mLinearView3.setVisibility(View.VISIBLE);
            } else {
                mLinearView3.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The adapter is refreshed only when both the model and its headline list are non-null. An
     * empty list still reaches the adapter and the header check, which then hides the header.
     */
    private void refreshArticleData(ArticleModel articleModel) {

        if (articleModel != null && articleModel.getHeadline_list() != null) {
            List<ArticleBean> list = articleModel.getHeadline_list();
            mArticleAdapter.refreshData(list);
            showAritcleHeader(articleModel);

        }

    }

    /**
     * The header shows headline and subhead only when there is at least one article. Both a null
     * list and an empty list hide it.
     */
    private void showAritcleHeader(ArticleModel articleModel) {

        if (articleModel.getHeadline_list() != null) {
            if (articleModel.getHeadline_list().size() > 0) {
                mLinearArticleHeader.setVisibility(View.VISIBLE);
                mTxtArticleHeader1.setText(articleModel.getHeadline());
                mTxtArticleHeader2.setText(articleModel.getSubhead());
            } else {
                mLinearArticleHeader.setVisibility(View.GONE);
            }

        } else {
            mLinearArticleHeader.setVisibility(View.GONE);
        }

    }


    /**
     * Requests the three recommendation rows. Parsing and UI updates happen in the callback, and
     * only a status of 200 leads to a refresh.
     */
    private void postRecommendTotal() {

        KKHVolleyClient.newConnection(HttpUrlType.URL_HOST_SHOP, "product/recommend")
                .addParameter("os", "android")
                .addParameter("v", 1)
                .addParameter("action", "view")
                .addParameter("type", "recommend")
                .doPost(HttpUrlType.URL_HOST_SHOP, new KKHIOAgent(getActivity(), KKHIOAgent.CENTER_LOADING) {
                    @Override
                    public void success(JSONObject json) {
                        // A response whose status is not 200 is ignored without a toast; only
                        // transport-level failures reach failure().
                        if (json.optInt("status") == 200) {
                            JSONObject jsonObject = json.optJSONObject("data");
                            RecommendModel recommendModel = FastJsonUtils.parseObject(jsonObject.toString(), RecommendModel.class);
                            // 列表
                            refreshListTotal(recommendModel);
                        }
                    }

                    @Override
                    public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                        // The superclass handler runs first, and then a short toast reports the
                        // failed load.
                        super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                        Toast.makeText(getActivity(), "获取推荐列表失败", Toast.LENGTH_SHORT).show();
                    }
                });

    }

    private void postArticleList() {

        KKHVolleyClient.newConnection(HttpUrlType.URL_HOST_SHOP, "article/list")
                .addParameter("os", "android")
                .addParameter("v", 1)
                .addParameter("action", "view")
                .addParameter("type", "article")
                .doPost(HttpUrlType.URL_HOST_SHOP, new KKHIOAgent(getActivity(), KKHIOAgent.CENTER_LOADING) {
                    @Override
                    public void success(JSONObject json) {
                        if (json.optInt("status") == 200) {
                            JSONObject jsonObject = json.optJSONObject("data");
                            ArticleModel articleModel = FastJsonUtils.parseObject(jsonObject.toString(), ArticleModel.class);
                            // 列表
                            refreshArticleData(articleModel);
                        }
                    }

                    @Override
                    public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                        super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                        Toast.makeText(getActivity(), "获取推荐列表失败", Toast.LENGTH_SHORT).show();
                    }
                });

    }

    /**
     * Requests banners from the "apost/minbanner" path with type 1. It follows the same
     * parse-and-refresh path as postRecommendList.
     */
    private void postBannerList() {

        KKHVolleyClient.newConnection(HttpUrlType.URL_HOST_SHOP, "apost/minbanner")
                .addParameter("os", "android")
                .addParameter("v", 1)
                .addParameter("action", "view")
                .addParameter("type", 1)
                .doPost(HttpUrlType.URL_HOST_SHOP, new KKHIOAgent(getActivity(), KKHIOAgent.CENTER_LOADING) {
                    @Override
                    public void success(JSONObject json) {
                        if (json.optInt("status") == 200) {
                            JSONObject jsonObject = json.optJSONObject("data");
                            JSONArray array = jsonObject.optJSONArray("banner_list");
                            // clear() empties the list object previously stored in the field.
                            // After an earlier success, this is the same object the pager adapter
                            // holds. The field then points at the newly parsed list.
                            mListBanner.clear();
                            mListBanner = FastJsonUtils.parseList(array.toString(), BannerBean.class);

                            // 推荐
                            refreshBannerData(mListBanner);
                        }
                    }

                    @Override
                    public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                        super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                        Toast.makeText(getActivity(), "获取推荐列表失败", Toast.LENGTH_SHORT).show();
                    }
                });

    }

    /**
     * This is the banner request that lazyLoad actually sends. Its result drives the pager, the
     * dots and the carousel through refreshBannerData.
     */
    private void postRecommendList() {

        KKHVolleyClient.newConnection(HttpUrlType.URL_HOST_SHOP, "v2/apost/minbanner")
                .addParameter("os", "android")
                .addParameter("v", 1)
                .addParameter("action", "view")
                .addParameter("type", TYPE_RECOMMEND_0)
                .doPost(HttpUrlType.URL_HOST_SHOP, new KKHIOAgent(getActivity(), KKHIOAgent.CENTER_LOADING) {
                    @Override
                    public void success(JSONObject json) {
                        if (json.optInt("status") == 200) {
                            JSONObject jsonObject = json.optJSONObject("data");
                            JSONArray array = jsonObject.optJSONArray("banner_list");
                            mListBanner.clear();
                            mListBanner = FastJsonUtils.parseList(array.toString(), BannerBean.class);

                            // 推荐
                            refreshBannerData(mListBanner);
                        }
                    }

                    @Override
                    public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                        super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                        Toast.makeText(getActivity(), "获取推荐列表失败", Toast.LENGTH_SHORT).show();
                    }
                });

    }


    /**
     * Fetches the weather strip. A status-200 response is parsed into a WeacherBean and handed to
     * refreshWeather.
     */
    private void postWeacherList() {

        KKHVolleyClient.newConnection(HttpUrlType.URL_HOST_SHOP, "weather/list")
                .addParameter("os", "android")
                .addParameter("v", 1)
                .addParameter("action", "view")
                .doPost(HttpUrlType.URL_HOST_SHOP, new KKHIOAgent(getActivity(), KKHIOAgent.CENTER_LOADING) {
                    @Override
                    public void success(JSONObject json) {
                        if (json.optInt("status") == 200) {
                            JSONObject jsonObject = json.optJSONObject("data");
                            WeacherBean weacherBean = FastJsonUtils.parseObject(jsonObject.toString(), WeacherBean.class);
                            // 天气
                            refreshWeather(weacherBean);
                        }
                    }

                    @Override
                    public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                        super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                        Toast.makeText(getActivity(), "", Toast.LENGTH_SHORT).show();
                    }
                });

    }

    /**
     * Inner (non-static) adapter, so click handlers can call the fragment's getActivity(). Page
     * views are created per position and removed on destroy, with no view reuse.
     */
    public class CardPagerAdapter extends PagerAdapter {

        private List<BannerBean> mList;
        private float mBaseElevation;
        private Context mContext;

        public CardPagerAdapter(Context context, List<BannerBean> list) {
            mList = list;
            mContext = context;
        }

        /**
         * Takes the caller's list by reference, so later changes to that list are seen by the
         * adapter the next time the pager asks for count or items.
         */
        public void refreashData(List<BannerBean> list) {
            mList = list;
            notifyDataSetChanged();
        }

        /**
         * Appends to the list currently held without notifying the pager, so the pager sees the
         * new count only after the next notifyDataSetChanged.
         */
        public void addCardItem(BannerBean item) {
            mList.add(item);
        }

        public float getBaseElevation() {
            return mBaseElevation;
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /*
     * 这个方法用来告诉ViewPager就是当前的item。
     * @see android.support.v4.view.PagerAdapter#getItemPosition(java.lang.Object)
     *
     * 如果这个item发生了改变，那么应该返回 POSITION_NONE 通知ViewPager来刷新数据
     */

        @Override
        public int getItemPosition(Object object) {
            return PagerAdapter.POSITION_NONE;
        }

        /**
         * The view is added to the container before it is returned; ViewPager expects
         * instantiateItem to attach the page itself.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = LayoutInflater.from(container.getContext())
                    .inflate(R.layout.fragment_4_mall_commoditydetail_viewpager_item_recommend, container, false);
            YuanJiaoImageView2 imageView = ViewHolder.get(view, R.id.iteam_usually_image);
            // Position comes from the pager and is within 0..getCount()-1, so the get cannot run
            // past the list as long as the list is not changed without a notify.
            final BannerBean bannerBean = mList.get(position);
            if (bannerBean.getImgurl() != null) {
                ImageManager.imageLoader(bannerBean.getImgurl(), imageView, R.drawable.shop_banner_default);
            } else {
                imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.shop_banner_default));
            }

            // Every banner click logs the "Shop_Banner_Click" analytics event before acting on the
            // banner type.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MobclickAgent.onEvent(getActivity(), "Shop_Banner_Click");

                    // Type 1 opens a product detail page using the product id as a string. Type 0
                    // opens an article page at act_url. Any other type only logs the event.
                    if (bannerBean.getType() == 1) {
                        MallCommodityDetailActivity.startActivity(getActivity(), String.valueOf(bannerBean.getId_product()));
                    } else if (bannerBean.getType() == 0) {
                        MallArticleDetailActivity.startActivity(mContext, bannerBean.getAct_url(), "浏览");
                    }

                }
            });

            // The view added here is the object later passed back to destroyItem, which removes
            // it.
            container.addView(view);
            return view;
        }

        /**
         * Removes the page view added in instantiateItem, which is why the object can be cast back
         * to View.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

    }

    /**
     * ListView-style article adapter that binds title, summary and a rounded image for each row
     * and falls back to a default drawable when no image URL is set.
     */
    private class ArticleAdapter extends BaseAdapter {

        private Context mContext;
        private LayoutInflater mInflater;
        private List<ArticleBean> mList;

        public ArticleAdapter(Context context, List<ArticleBean> list) {
            mContext = context;
            mInflater = LayoutInflater.from(context);
            mList = list;
        }

        /**
         * Swaps the list reference and notifies so that getCount and getView read the new data.
         */
        public void refreshData(List<ArticleBean> list) {
            mList = list;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public ArticleBean getItem(int position) {
            return mList.get(position);
        }

        /**
         * Uses the position as the id, so ids are not stable across data changes.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses convertView when one is given and inflates a new row only when it is null. It
         * then rebinds every field for the current position.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflating with attachToRoot false lets the ListView attach the row itself.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.fragment_4_mall_recommend_listview_item, parent, false);
            }
            final ArticleBean articleBean = getItem(position);
            TextView txtTitle = ViewHolder.get(convertView, R.id.recommend_list_item_title);
            TextView txtContent = ViewHolder.get(convertView, R.id.recommend_list_item_content);
            YuanJiaoImageView imgPic = ViewHolder.get(convertView, R.id.recommend_list_item_image);
            txtTitle.setText(articleBean.getTitle());
            txtContent.setText(articleBean.getTitle_content());
            // Every branch sets the image, so a recycled row never keeps the previous article's
            // picture.
            if (articleBean.getImgurl() != null) {
                ImageManager.imageLoaderNoUrlMap(articleBean.getImgurl(), imgPic, R.drawable.default_popular_science);
            } else {
                imgPic.setImageDrawable(mContext.getResources().getDrawable(R.drawable.default_popular_science));
            }

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });

            return convertView;
        }

    }


}
