/*
 * Runs the mall search screen. On start it fetches hot keywords into a tag flow and a sales
 * ranking into a list, and both sit in the default panel. Each edit of the search box swaps
 * between the default panel and the result panel and posts a search for the current text,
 * including empty text. A successful search response is merged into one list, categories before
 * products, which feeds the result adapter and sets isIntentToList. Enter with non-empty text
 * opens the result list screen only while that flag is set, and a matching reply either refills
 * the box, which searches again, or closes this screen.
 */
package com.alvitra.patient.activity.mall;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvitra.patient.MyApplication;
import com.alvitra.patient.R;
import com.alvitra.patient.activity.BaseActivity;
import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.http.HttpUrlType;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.http.KKHVolleyClient;
import com.alvitra.patient.manager.ActionBarFactory;
import com.alvitra.patient.model.mall.ShopClassBean;
import com.alvitra.patient.model.search.BaseSearchBean;
import com.alvitra.patient.model.search.SearchCategoryBean;
import com.alvitra.patient.model.search.SearchHotwordBean;
import com.alvitra.patient.model.search.SearchProductBean;
import com.alvitra.patient.model.search.SearchSalerankBean;
import com.alvitra.patient.util.ViewHolder;
import com.alvitra.patient.utility.json.FastJsonUtils;
import com.zhy.view.flowlayout.FlowLayout;
import com.zhy.view.flowlayout.TagAdapter;
import com.zhy.view.flowlayout.TagFlowLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

//搜索页面
public class MallSearchPageActivity extends BaseActivity implements View.OnClickListener {

    private EditText mEdtSearch;
    private ImageView mIconDelete;
    private TextView mImgCancel;
    private LinearLayout mLinearPaihang;//排行榜
    private LinearLayout mLinearHot;//热门
    private LinearLayout mLinearDefault;//查询前布局
    private TagFlowLayout mTagFlowLayout;//热门
    private ListView mListViewReward;//排行榜
    private ListView mListViewResult;//搜索结果
    private CommodityListAdapter mAdapter;//排行榜list
    private SearchResultAdapter mResultAdapter;//搜索结果Adapter
    private RelativeLayout mRelativeResult;//搜索结果输出
    private LinearLayout mLinearNodata;
    private ShopClassBean mClassBean;
    private int mIdCategory;
    int mPageNum = 1;
    /**
     * Holds the merged rows of the latest successful search. After the first such response the
     * result adapter holds this same list object, so clearing and refilling it in postSearchResult
     * changes the adapter's data before notifyDataSetChanged runs.
     */
    private List<BaseSearchBean> mListBaseSeach = new ArrayList<>();
    /**
     * True only while the last refreshResultData call got a non-empty list. The Enter handler
     * opens the result list screen only when it is set, so it starts false and Enter does nothing
     * before a search has returned rows.
     */
    private boolean isIntentToList = false;


    /**
     * Starts this screen without extras, since checkParam reads nothing from the Intent.
     */
    public static void startActivity(Context context) {
        Intent intent = new Intent(context, MallSearchPageActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.getInstance().addActivity(this);
        // The layout must be set before any findViewById call in the init methods below.
        setContentView(R.layout.fragment_4_mall_searchpage);
        checkParam();
        // initActionBar must run before initView, because it assigns mEdtSearch and mIconDelete,
        // which initEditText inside initView wires up.
        initActionBar();
        initView();
        // Both requests start after initView, so their success callbacks find the adapters, tag
        // layout and header views already assigned.
        postSearchHot();
        postSearchSalerankList();
    }

    private void checkParam() {
    }

    private void initActionBar() {
        ActionBarFactory.setActionBar(this, R.layout.actionbar_main_mall_back_title_green_search_page);

        // The search box, clear icon and cancel text are looked up after the custom action bar
        // layout has been set.
        mEdtSearch = (EditText) findViewById(R.id.search_page_edt);
        mIconDelete = (ImageView) findViewById(R.id.search_page_delete);
        mImgCancel = (TextView) findViewById(R.id.search_page_cancel);
        mImgCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The cancel text just closes the screen, and no result is set.
                finish();
            }
        });

    }

    private void initView() {
        mLinearPaihang = (LinearLayout) findViewById(R.id.search_page_linear_paihang);
        mLinearHot = (LinearLayout) findViewById(R.id.search_page_linear_hot);
        mLinearDefault = (LinearLayout) findViewById(R.id.search_page_linear_default);

        mTagFlowLayout = (TagFlowLayout) findViewById(R.id.search_page_hotword_tagflowlayout);

        mListViewReward = (ListView) findViewById(R.id.search_page_reward_listview);
        mRelativeResult = (RelativeLayout) findViewById(R.id.search_page_relative_result);


        mLinearNodata = (LinearLayout) findViewById(R.id.search_page_refresh_nodata);
        mListViewResult = (ListView) findViewById(R.id.search_page_listview_result);
        // Both adapters start on empty lists, so each ListView shows zero rows until its first
        // response arrives.
        initAdapter();
        initResultAdapter();


        initEditText();

    }

    private void initAdapter() {
        mAdapter = new CommodityListAdapter(this, new ArrayList<SearchSalerankBean>());
        mListViewReward.setAdapter(mAdapter);
    }

    private void initResultAdapter() {
        mResultAdapter = new SearchResultAdapter(this, new ArrayList<BaseSearchBean>());
        mListViewResult.setAdapter(mResultAdapter);
    }


    private void initEditText() {
        mEdtSearch.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the release of Enter counts, so one press yields one launch rather than one
                // on key down and another on key up.
                if (event.getAction() == KeyEvent.ACTION_UP) { //监听按键
                    if (keyCode == KeyEvent.KEYCODE_ENTER) { //监听回车键
                        if (!TextUtils.isEmpty(mEdtSearch.getText().toString())) {
                            // isIntentToList is set only when the last search response had rows,
                            // so Enter on text that matched nothing opens nothing.
                            if (isIntentToList) {
                                MallSearchResultListActivity.startActivityForResult(MallSearchPageActivity.this, mEdtSearch.getText().toString());
                            }

                        }
                    }
                }
                // Returning false leaves the key event to the EditText's own handling as well.
                return false;
            }
        });
        mEdtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Empty text, for example after the clear icon is tapped, hides the icon and shows
                // the default panel. Any other text shows the icon and the result panel. INVISIBLE
                // keeps the icon's space in the layout.
                if (TextUtils.isEmpty(s.toString())) {
                    mIconDelete.setVisibility(View.INVISIBLE);
                    showViewDefault();
                } else {
                    mIconDelete.setVisibility(View.VISIBLE);
                    showViewResult();
                }
                // A request goes out on every change, empty text included. Typing "ab" letter by
                // letter posts "a" and then "ab", and whichever success callback runs last decides
                // what the result list shows.
                postSearchResult(s.toString());
            }
        });

        mIconDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Setting empty text runs afterTextChanged, which restores the default panel and
                // posts an empty search.
                mEdtSearch.setText("");
            }
        });
    }

    /**
     * The default and result panels are shown one at a time. This call and showViewResult each
     * make one visible and the other GONE.
     */
    private void showViewDefault() {
        mLinearDefault.setVisibility(View.VISIBLE);
        mRelativeResult.setVisibility(View.GONE);
    }

    private void showViewResult() {
        mLinearDefault.setVisibility(View.GONE);
        mRelativeResult.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a reply with request code 1000, result code 1001 and a non-null Intent is handled,
        // and anything else is ignored.
        if (requestCode == 1000 && resultCode == 1001 && data != null) {
            // isClose defaults to false, so a reply without it refills the search box instead of
            // closing.
            boolean isQuit = data.getBooleanExtra("isClose", false);
            if (!isQuit) {
                // Setting the text runs afterTextChanged, so the returned word is searched again
                // and, if non-empty, the result panel is shown.
                mEdtSearch.setText(data.getStringExtra("searchWord"));
            } else {
                finish();
            }
        }
    }

    //--------pai hang --------------------------------//
    private void refreshListData(List<SearchSalerankBean> listSearchSalerank) {
        // Header visibility is decided even for a null list. The adapter is refreshed only for
        // non-null input, so null hides the header but leaves the old rows in the adapter.
        showHeaderViewPaihang(listSearchSalerank);
        if (listSearchSalerank != null) {
            mAdapter.refreshData(listSearchSalerank);
        }
    }

    /**
     * The ranking header shows only for a non-null, non-empty list. Null and empty both hide it.
     */
    private void showHeaderViewPaihang(List<SearchSalerankBean> listSearchSalerank) {
        if (listSearchSalerank != null) {
            if (listSearchSalerank.size() > 0) {
                mLinearPaihang.setVisibility(View.VISIBLE);
            } else {
                mLinearPaihang.setVisibility(View.GONE);
            }
        } else {
            mLinearPaihang.setVisibility(View.GONE);
        }
    }

    /**
     * The hot keyword header follows the same rule: visible only for a non-null, non-empty list.
     */
    private void showHeaderViewHot(List<SearchHotwordBean> listKeyword) {
        if (listKeyword != null) {
            if (listKeyword.size() > 0) {
                mLinearHot.setVisibility(View.VISIBLE);
            } else {
                mLinearHot.setVisibility(View.GONE);
            }
        } else {
            mLinearHot.setVisibility(View.GONE);
        }

    }


    /**
     * Shows the sales ranking, one row per bean, with the top three rows styled as medals and
     * every row opening its commodity detail.
     */
    private class CommodityListAdapter extends BaseAdapter {
        private Context mContext;
        private LayoutInflater mInflater;
        private List<SearchSalerankBean> mList;

        CommodityListAdapter(Context context, List<SearchSalerankBean> list) {
            this.mContext = context;
            this.mInflater = LayoutInflater.from(context);
            this.mList = list;
        }

        /**
         * Swaps in the given list reference without copying it, then redraws.
         */
        public void refreshData(List<SearchSalerankBean> list) {
            this.mList = list;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public SearchSalerankBean getItem(int i) {
            return mList.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Row ids are the positions, so they match an item only while the list is unchanged.
            return i;
        }

        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Rows are recycled, and a new row is inflated only when the ListView offers none to
            // reuse.
            if (view == null) {
                view = mInflater.inflate(R.layout.item_search_page_item_reward, null);
            }
            final SearchSalerankBean salerankBean = getItem(i);

            TextView txtContent = ViewHolder.get(view, R.id.item_reward_top_text);
            TextView imgTop = ViewHolder.get(view, R.id.item_reward_top_image);
            ImageView imtHot = ViewHolder.get(view, R.id.item_reward_top_hot);

            txtContent.setText(salerankBean.getName());

            // Every branch sets the background, the text and the icon's visibility, because a
            // recycled row may still carry another rank's styling. Positions 0 to 2 get medal
            // backgrounds with no number. Positions 0 and 1 also show the icon, each with its own
            // drawable.
            if (i == 0) {
                imgTop.setBackground(getDrawable(R.drawable.search_top1_image));
                imgTop.setText("");
                imtHot.setVisibility(View.VISIBLE);
                imtHot.setImageDrawable(getDrawable(R.drawable.search_rad_image));
            } else if (i == 1) {
                imgTop.setBackground(getDrawable(R.drawable.search_top2_image));
                imgTop.setText("");
                imtHot.setVisibility(View.VISIBLE);
                imtHot.setImageDrawable(getDrawable(R.drawable.serch_top_logo));
            } else if (i == 2) {
                imgTop.setBackground(getDrawable(R.drawable.search_top3_image));
                imgTop.setText("");
                imtHot.setVisibility(View.GONE);
            } else {
                // From position 3 on the rank number is shown one-based, so position 3 shows "4"
                // on a white background.
                imgTop.setBackground(getDrawable(R.color.text_white));
                imgTop.setText(String.valueOf(i + 1));
                imtHot.setVisibility(View.GONE);
            }

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the commodity detail screen with this row's kkid turned into a string.
                    MallCommodityDetailActivity.startActivity(mContext, String.valueOf(salerankBean.getKkid()));
                }
            });

            return view;
        }
    }

    //----------hot search -------------------------//
    private void refreshViewFlow(final List<SearchHotwordBean> list) {
        // Header visibility is set first. For a null list nothing else changes, so the previous
        // tags and listeners remain.
        showHeaderViewHot(list);
        if (list != null) {
            // A new TagAdapter is set on each refresh. Each tag is a TextView inflated from
            // R.layout.tv with attachToRoot false, so the flow layout adds it itself.
            mTagFlowLayout.setAdapter(new TagAdapter<SearchHotwordBean>(list) {
                @Override
                public View getView(FlowLayout parent, int position, SearchHotwordBean tagBean) {
                    TextView tv = (TextView) LayoutInflater.from(MallSearchPageActivity.this).inflate(R.layout.tv,
                            mTagFlowLayout, false);
                    tv.setText(tagBean.getKeyword());
                    return tv;
                }
            });

            mTagFlowLayout.setOnTagClickListener(new TagFlowLayout.OnTagClickListener() {

                @Override
                public boolean onTagClick(View view, int position, FlowLayout parent) {
                    // The listener captures the same list the adapter was built from, so the
                    // position maps straight to the tapped keyword. The tap opens the category
                    // list with the keyword as name and its id_category.
                    SearchHotwordBean bean = list.get(position);
                    ShopClassBean mClassBean = new ShopClassBean();
                    mClassBean.setName(list.get(position).getKeyword());
                    mClassBean.setId_category(list.get(position).getId_category());
                    MallCommodityClassListActivity.startActivity(MallSearchPageActivity.this, mClassBean);
                    return true;
                }
            });

            mTagFlowLayout.setOnSelectListener(new TagFlowLayout.OnSelectListener() {
                @Override
                public void onSelected(Set<Integer> selectPosSet) {
                    String stringBuffer = "choose:" +
                            selectPosSet.toString();
                }
            });
        }
    }

    //-----------search result ------------------------------//

    private void refreshResultData(List<BaseSearchBean> listResult) {
        // A non-empty list hides the no-data panel and enables Enter navigation. An empty list
        // shows the no-data panel and clears the flag. Null does the same, but the adapter keeps
        // its previous rows.
        if (listResult != null) {
            mResultAdapter.refreshData(listResult);
            if (listResult.size() > 0) {
                mLinearNodata.setVisibility(View.GONE);
                isIntentToList = true;
            } else {
                mLinearNodata.setVisibility(View.VISIBLE);
                isIntentToList = false;
            }
        } else {
            mLinearNodata.setVisibility(View.VISIBLE);
            isIntentToList = false;
        }
    }
    /**
     * Shows the merged search rows. Each row's text and click target come from the bean's type
     * tag, which postSearchResult sets before handing the list over.
     */
    private class SearchResultAdapter extends BaseAdapter {
        private Context mContext;
        private LayoutInflater mInflater;
        private List<BaseSearchBean> mList;

        SearchResultAdapter(Context context, List<BaseSearchBean> list) {
            this.mContext = context;
            this.mInflater = LayoutInflater.from(context);
            this.mList = list;
        }

        public void refreshData(List<BaseSearchBean> list) {
            this.mList = list;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public BaseSearchBean getItem(int i) {
            return mList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if (view == null) {
                view = mInflater.inflate(R.layout.item_search_page_item_result, null);
            }
            BaseSearchBean baseSearchBean = getItem(i);
            TextView txtContent = ViewHolder.get(view, R.id.item_result_top_text);
            // The cast is chosen by the type field, not by instanceof, so it depends on
            // postSearchResult having tagged each bean with the matching type.
            if (baseSearchBean.getType()==BaseSearchBean.TYPE_CATEGORY){
                final SearchCategoryBean categoryBean = (SearchCategoryBean) baseSearchBean;
                txtContent.setText(categoryBean.getName());
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ShopClassBean mClassBean = new ShopClassBean();
                        mClassBean.setName(categoryBean.getName());
                        // A category row opens the category list, carrying the category's name and
                        // id as a ShopClassBean.
                        mClassBean.setId_category(categoryBean.getId());
                        MallCommodityClassListActivity.startActivity(MallSearchPageActivity.this, mClassBean);
                    }
                });
            }else if (baseSearchBean.getType()==BaseSearchBean.TYPE_PRODUCT){
                final SearchProductBean productBean = (SearchProductBean) baseSearchBean;
                txtContent.setText(productBean.getName());
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A product row opens the commodity detail screen by the product's kkid.
                        MallCommodityDetailActivity.startActivity(mContext, String.valueOf(productBean.getKkid()));
                    }
                });
            }
            return view;
        }
    }
    //---------------POST------------------//


    private void postSearchHot() {
        // Asks the shop host's search/wordlist endpoint for hot keywords, sending the fixed
        // action, os, v and type parameters.
        KKHVolleyClient.newConnection(HttpUrlType.URL_HOST_SHOP, "search/wordlist").
                addParameter("action", "list").
                addParameter("os", "android").
                addParameter("v", 1).
                addParameter("type", 2).
                doPost(HttpUrlType.URL_HOST_SHOP, new KKHIOAgent(this, KKHIOAgent.CENTER_LOADING) {
                    @Override
                    public void success(JSONObject response) {
                        // Only status 200 is parsed. Then keyword_list under data becomes beans
                        // for refreshViewFlow, and any other status leaves the hot section as it
                        // was.
                        if (response.optInt("status") == 200) {
                            JSONArray jsonArray = response.optJSONObject("data").
                                    optJSONArray("keyword_list");

                            List<SearchHotwordBean> list =
                                    FastJsonUtils.parseList(jsonArray.toString(), SearchHotwordBean.class);
                            refreshViewFlow(list);
                        }
                    }

                    @Override
                    public void failure(boolean networkError, int errorCode, final String errorMsgToUser, JSONObject errorResponse) {
                        // Failures are left to KKHIOAgent's own handling, and the hot section
                        // stays as it was.
                        super.failure(networkError, errorCode, errorMsgToUser, errorResponse);

                    }
                });
    }

    private void postSearchSalerankList() {
        // Asks the shop host's salerank/list endpoint for the ranking with the same os and v
        // parameters.
        KKHVolleyClient.newConnection(HttpUrlType.URL_HOST_SHOP, "salerank/list").
                addParameter("os", "android").
                addParameter("v", 1).
                doPost(HttpUrlType.URL_HOST_SHOP, new KKHIOAgent(this, KKHIOAgent.CENTER_LOADING) {
                    @Override
                    public void success(JSONObject response) {
                        // As with hot words, only status 200 is parsed: salerank_list under data
                        // goes to refreshListData.
                        if (response.optInt("status") == 200) {
                            JSONArray jsonArray = response.optJSONObject("data").
                                    optJSONArray("salerank_list");
                            List<SearchSalerankBean> list = FastJsonUtils.parseList(jsonArray.toString(), SearchSalerankBean.class);
                            refreshListData(list);
                        }
                    }

                    @Override
                    public void failure(boolean networkError, int errorCode, final String errorMsgToUser, JSONObject errorResponse) {
                        // Failures are left to KKHIOAgent's own handling, and the ranking keeps
                        // its current rows.
                        super.failure(networkError, errorCode, errorMsgToUser, errorResponse);

                    }
                });
    }

    private void postSearchResult(String keyWord) {
        // Sends the typed keyword together with the patient's kkid from Patient.getKkid(). Unlike
        // the two startup requests, it builds its agent with the no-argument constructor.
        KKHVolleyClient.newConnection(HttpUrlType.URL_HOST_SHOP, "search/result").
                addParameter("os", "android").
                addParameter("v", 1).
                addParameter("kkid", Patient.getKkid()).
                addParameter("keyword", keyWord).
                doPost(HttpUrlType.URL_HOST_SHOP, new KKHIOAgent() {
                    @Override
                    public void success(JSONObject response) {
                        // Only status 200 is parsed. Other statuses leave the result list, the
                        // no-data panel and isIntentToList unchanged.
                        if (response.optInt("status") == 200) {
                            JSONObject jsonObjectData = response.optJSONObject("data");
                            JSONArray jsonArrayProduct = jsonObjectData.optJSONObject("product").
                                    optJSONArray("list");
                            List<SearchProductBean> listProduct = FastJsonUtils.parseList(jsonArrayProduct.toString(), SearchProductBean.class);

                            JSONArray jsonArrayCategory = jsonObjectData.optJSONObject("category").
                                    optJSONArray("list");
                            List<SearchCategoryBean> listCategory = FastJsonUtils.parseList(jsonArrayCategory.toString(), SearchCategoryBean.class);
                            // Each bean is tagged with its type here, and SearchResultAdapter
                            // picks its cast and click action from this tag.
                            for (SearchCategoryBean categoryBean : listCategory) {
                                categoryBean.setType(BaseSearchBean.TYPE_CATEGORY);
                            }
                            for (SearchProductBean productBean : listProduct) {
                                productBean.setType(BaseSearchBean.TYPE_PRODUCT);
                            }

                            // 分类在前，商品在后
                            mListBaseSeach.clear();
                            // Categories go in first, so with 2 categories and 3 products rows 0
                            // and 1 are categories and rows 2 to 4 are products.
                            mListBaseSeach.addAll(listCategory);
                            mListBaseSeach.addAll(listProduct);
                            // The same list object is passed on every call. From the second call
                            // on the adapter already holds it, so the clear above has already
                            // changed its data.
                            refreshResultData(mListBaseSeach);
                        }
                    }

                    @Override
                    public void failure(boolean networkError, int errorCode, final String errorMsgToUser, JSONObject errorResponse) {
                        // Failures are left to KKHIOAgent's own handling. The previous rows and
                        // isIntentToList stay as they were.
                        super.failure(networkError, errorCode, errorMsgToUser, errorResponse);

                    }
                });
    }
}
