/*
 * Shows a paged list of shop features for the current patient, filtered by a department and
 * disease picked from a drop-down panel. getPatientShoppingSpecials fetches one page for the
 * current filter and either replaces or appends rows. It then calls getPatientShoppingOptions to
 * rebuild the department list. The disease list is rebuilt whenever the highlighted department row
 * is drawn. The filter lives in paired current and last fields: picking a department changes only
 * the current pair, picking a disease commits both pairs and reloads from page 0, and closing the
 * panel any other way restores the last pair.
 */
package com.alvitra.patient.fragment;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvitra.patient.MyApplication;
import com.alvitra.patient.R;
import com.alvitra.patient.activity.ShoppingWebViewActivity;
import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.domain.event.UpdateShoppingEvent;
import com.alvitra.patient.http.BaseVolleyClient;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.http.KKHVolleyClient;
import com.alvitra.patient.model.ShoppingDepartment;
import com.alvitra.patient.model.ShoppingDisease;
import com.alvitra.patient.model.ShoppingSpecial;
import com.alvitra.patient.ui.PullToRefreshListView;
import com.alvitra.patient.ui.XListViewFooter;
import com.alvitra.patient.ui.XListViewHeader;
import com.alvitra.patient.utility.ImageManager;
import com.alvitra.patient.utility.ResUtil;
import com.alvitra.patient.utility.StringUtil;
import com.alvitra.patient.widget.ComplexListItemCollection;
import com.alvitra.patient.widget.GenericListAdapter;
import com.alvitra.patient.widget.GenericListItem;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShoppingFragment extends com.alvitra.patient.app.BaseFragment implements View.OnClickListener{

    ListView mDepartmentChooseListView;
    ListView mDiseaseChooseListView;
    PullToRefreshListView mListView;
    TextView mTypeTextView;
    View mSpecialIcon;
    View mLoadingLayout;
    View mDepartmentAndDiseaseLayout;


    TextView mTips4RefreshLayout;
    /**
     * Page number the server last reported as current_page; 0 means nothing has loaded yet, so the
     * next request asks for page 1.
     */
    int mCurrentPageNum = 0;
    /**
     * -1 means no department filter, and the request then omits the department and disease
     * parameters; 0 is a department pk the tip text treats separately from -1.
     */
    long mCurrentDepartmentPk = -1l;
    /**
     * 0 means no specific disease; the tip and title then fall back to the department.
     */
    long mCurrentDiseasePk = 0l;
    /**
     * Committed department, restored into the current fields when the panel is closed without
     * picking a disease.
     */
    long mLastDepartmentPk = -1l;

    /**
     * True while the next response should replace the list rather than append to it; set by
     * initRequest and by a disease pick, cleared after the first successful response.
     */
    boolean mIsFirstLoad = true;
    /**
     * Feature rows for the main list, each wrapping a ShoppingSpecial.
     */
    ComplexListItemCollection<GenericListItem> mItems = new ComplexListItemCollection<GenericListItem>();
    GenericListAdapter mAdapter = new GenericListAdapter(mItems);

    /**
     * Department rows; DepartmentItem reads the fragment's current pk when drawn, so
     * notifyDataSetChanged on this adapter also moves the highlight.
     */
    ComplexListItemCollection<GenericListItem> mDepartmentItems = new ComplexListItemCollection<GenericListItem>();
    GenericListAdapter mDepartmentAdapter = new GenericListAdapter(mDepartmentItems);

    ComplexListItemCollection<GenericListItem> mDiseaseItems = new ComplexListItemCollection<GenericListItem>();
    GenericListAdapter mDiseaseAdapter = new GenericListAdapter(mDiseaseItems);

    ShoppingDepartment mCurrentDepartment;
    ShoppingDepartment mLastDepartment;
    ShoppingDisease mCurrentDisease;

    /**
     * Message codes for the tip banner, sent in the order SHOW, HIDE, GONE.
     */
    private static final int SHOW_REFRESH_TIP = 1;
    private static final int HIDE_REFRESH_TIP = 2;
    private static final int GONE_REFRESH_TIP = 4;
    /**
     * Drives the tip banner on the main thread through delayed messages, so each stage runs after
     * the previous one's delay.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case SHOW_REFRESH_TIP:
                    // Dropping any pending HIDE restarts the 2 second timer, so with two SHOWs one
                    // second apart the tip stays up until 2 seconds after the second one.
                    mHandler.removeMessages(HIDE_REFRESH_TIP);
                    mHandler.sendEmptyMessageDelayed(HIDE_REFRESH_TIP, 2000);
                    mTips4RefreshLayout.setVisibility(View.VISIBLE);

                    // Tip text by filter. Department -1 asks the user to pick; department 0 with
                    // disease 0 gives the generic match text; any other department with disease 0
                    // names mCurrentDepartment; a nonzero disease names mCurrentDisease.
                    if (mCurrentDepartmentPk == -1)
                    {
                        mTips4RefreshLayout.setText(R.string.select_your_follow_disease);
                    }
                    else
                    {
                        if (mCurrentDiseasePk == 0)
                        {
                            if (mCurrentDepartmentPk == 0)
                            {
                                mTips4RefreshLayout.setText(R.string.already_matching_relative_goods);
                            }
                            else
                            {
                                mTips4RefreshLayout.setText(String.format("已为您推荐\"%s\"相关商品",mCurrentDepartment.getName()));
                            }
                        }
                        else
                        {
                            mTips4RefreshLayout.setText(String.format("已为您推荐\"%s\"相关商品",mCurrentDisease.getName()));
                        }
                    }
                    break;

                case HIDE_REFRESH_TIP: {
                    // The activity comes from myHandler, falling back to getActivity(); if neither
                    // is available, no animator is loaded and GONE is never queued.
                    Activity activity = myHandler.getActivity();
                    if (activity == null) {
                        activity = getActivity();
                    }
                    if (activity != null) {
                        AnimatorSet animatorSet = (AnimatorSet) AnimatorInflater.loadAnimator(activity, R.animator.tips_4_refresh_out);
                        animatorSet.setTarget(mTips4RefreshLayout);
                        animatorSet.start();
                        // The 200 ms delay gives the out animator time to play before the view is
                        // removed from layout.
                        mHandler.sendEmptyMessageDelayed(GONE_REFRESH_TIP, 200);
                    }
                }
                break;
                case GONE_REFRESH_TIP:
                {
                    Activity activity = myHandler.getActivity();
                    if (activity == null) {
                        activity = getActivity();
                    }
                    if (activity != null) {
                        // The view is set GONE first, and the in animator then runs while it is
                        // hidden, so that animator's changes happen out of sight before the next
                        // SHOW makes the view visible.
                        mTips4RefreshLayout.setVisibility(View.GONE);
                        AnimatorSet animatorSet = (AnimatorSet) AnimatorInflater.loadAnimator(activity, R.animator.tips_4_refresh_in);
                        animatorSet.setTarget(mTips4RefreshLayout);
                        animatorSet.start();
                    }

                }
                break;
                default:
                    mTips4RefreshLayout.setVisibility(View.GONE);
                    break;

            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are wired and listeners set here; pull options are set later in onActivityCreated,
        // and data is requested only in onResume.
        View view = inflater.inflate(R.layout.fragment_4_shopping, null);
        initViews(view);
        initData();
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        bindData();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume resets to page 0 and refetches, so returning from the web view reloads the
        // first page with the current filter.
        initRequest();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Hides the loading overlay in case a first-page request was still in flight when the
        // fragment went away.
        if (mLoadingLayout != null) {
            mLoadingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The special layout toggles the filter panel, and the right button opens the order page; both
     * route through onClick.
     */
    private void initActionBar(View view) {
        View specialLayout = view.findViewById(R.id.special_layout);
        mTypeTextView = (TextView) view.findViewById(R.id.special_tv);
        TextView title = (TextView) view.findViewById(R.id.title);
        TextView rightBtn = (TextView) view.findViewById(R.id.right);
        mSpecialIcon = view.findViewById(R.id.special_icon);
        mTypeTextView.setText(R.string.all_department);
        title.setText(R.string.buy);
        rightBtn.setText(R.string.my_order);
        specialLayout.setVisibility(View.VISIBLE);
        rightBtn.setVisibility(View.VISIBLE);
        rightBtn.setOnClickListener(this);
        specialLayout.setOnClickListener(this);
    }

    private void initViews(View view) {
        initActionBar(view);
        mListView = (PullToRefreshListView) view.findViewById(R.id.list);
        mDepartmentAndDiseaseLayout = view.findViewById(R.id.department_and_disease_condition_layout);
        mDiseaseChooseListView = (ListView) view.findViewById(R.id.disease_choose_list);
        mDepartmentChooseListView = (ListView) view.findViewById(R.id.department_choose_list);
        mTips4RefreshLayout = (TextView) view.findViewById(R.id.tips_4_refresh_layout);
        mLoadingLayout = view.findViewById(R.id.loading_layout);

        XListViewFooter listViewFooter = new XListViewFooter(getActivity());
        XListViewHeader listViewHeader = new XListViewHeader(getActivity());
        mListView.setHeaderView(listViewHeader);
        mListView.setFooterView(listViewFooter);
        mDepartmentAndDiseaseLayout.setOnClickListener(this);

        // A department tap only changes the current pair and redraws the department list.
        // Redrawing makes the newly matched row call onShoppingDepartmentSelected, which fills the
        // disease list. Nothing is committed or reloaded until a disease is tapped.
        mDepartmentChooseListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                // Each tap is reported as an analytics event carrying the department name.
                ShoppingDepartment shoppingDepartment = (ShoppingDepartment)mDepartmentItems.getItem(i).getData();
                Map<String,String> event = new HashMap<>();
                event.put("name",shoppingDepartment.getName());
                MobclickAgent.onEvent(getActivity(), "Shop_Specialty_Select", event);

                if (mCurrentDepartmentPk == mLastDepartmentPk) {
                    mLastDepartmentPk = mCurrentDepartmentPk;
                    mLastDepartment  = mCurrentDepartment;
                }
                // mLastDepartmentPk is left untouched here, so closing the panel now restores the
                // previously committed department.
                mCurrentDepartmentPk = shoppingDepartment.getPk();
                mCurrentDepartment = shoppingDepartment;
                mDepartmentAdapter.notifyDataSetChanged();
            }
        });

        mDiseaseChooseListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                ShoppingDisease shoppingDisease = (ShoppingDisease)mDiseaseItems.getItem(i).getData();

                Map<String,String> event = new HashMap<>();
                event.put("name", shoppingDisease.getName());
                MobclickAgent.onEvent(getActivity(), "Shop_Specialty_Disease_Select",event);

                mCurrentDiseasePk = shoppingDisease.getPk();
                mCurrentDisease = shoppingDisease;
                // Picking a disease with no department chosen turns -1 into 0. The request then
                // sends department_pk 0 together with the disease pk instead of dropping the
                // filter.
                mCurrentDepartmentPk = (-1 == mCurrentDepartmentPk ? 0 : mCurrentDepartmentPk);
                // Commits the current department as the last one before setupSpeialLayout runs.
                // Its close branch restores from the last pair, so the choice survives and the
                // panel simply closes.
                mLastDepartmentPk = mCurrentDepartmentPk;
                mLastDepartment = mCurrentDepartment;
                setupSpeialLayout();

                // Disease pk 0 stands for the whole department, so the title shows the department
                // name; otherwise it shows the disease name. Both are passed through
                // maxLengthWithEllipsis with a limit of 4.
                if(shoppingDisease.getPk() == 0) {
                    mTypeTextView.setText(StringUtil.maxLengthWithEllipsis(mCurrentDepartment.getName(),4));
                } else {
                    mTypeTextView.setText(StringUtil.maxLengthWithEllipsis(shoppingDisease.getName(),4));
                }

                mDepartmentAdapter.notifyDataSetChanged();
                // Resetting page and first-load flag makes the response replace the list with page
                // 1 of the new filter.
                mCurrentPageNum = 0;
                mIsFirstLoad = true;
                getPatientShoppingSpecials();

            }
        });

        mListView.setXListViewListener(new PullToRefreshListView.IXListViewListener() {
            @Override
            public void onRefresh() {
            }

            @Override
            public void onLoadMore() {
                // Loading more sends next_page = mCurrentPageNum + 1 with the filter unchanged;
                // mIsFirstLoad is already false, so rows are appended.
                getPatientShoppingSpecials();
            }
        });

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                // Position 0 is skipped and the rest are shifted by one, so tapping position 1
                // opens mItems item 0.
                if (0 != i){
                    ShoppingSpecial specail = (ShoppingSpecial)mItems.getItem(i-1).getData();
                    Map<String,String> event = new HashMap<String,String>();
                    event.put("title",specail.getTitle());
                    MobclickAgent.onEvent(getActivity(), "Shop_Feature_Click",event);
                    Intent intent = new Intent(getActivity(), ShoppingWebViewActivity.class);
                    intent.putExtra("param_url", specail.getUrl());
                    startActivity(intent);
                }
            }
        });
    }

    private void initData() {

    }

    /**
     * Shared by onResume and onEvent: the next response replaces the list with page 1.
     */
    private void initRequest() {
        mCurrentPageNum = 0;
        mIsFirstLoad = true;
        getPatientShoppingSpecials();
    }

    private void bindData() {
        // Only loading more is enabled here; later responses switch it on or off from
        // has_next_page.
        mListView.setPullRefreshEnable(false);
        mListView.setPullLoadEnable(true);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){

            case R.id.right:
            {
                MobclickAgent.onEvent(myHandler.getActivity(), "Shop_My_Order_Click");
                // The %d in the path is filled with the patient pk twice: once for the signed path
                // value and once for the request URL.
                String path = "patients/%d/shop/orders/";
                // A random 8-character nonce is put into the map with the filled path and the
                // app's secretKey. StringUtil.SHA1 of that map becomes sign2, and the URL carries
                // the nonce and sign2 but not the secret.
                String nounce = StringUtil.getCharAndNumr(8);
                Map<String,String> map = new HashMap<>();
                map.put("nounce",String.valueOf(nounce));
                map.put("path",String.format(path,Patient.getPK()));
                map.put("secret",MyApplication.getInstance().secretKey);
                String url = String.format(BaseVolleyClient.createURL(path), Patient.getPK());
                url += "?nounce=" + nounce + "&sign2="+StringUtil.SHA1(map);
                Intent intent = new Intent(getActivity(), ShoppingWebViewActivity.class);
                intent.putExtra("param_url",url);
                startActivity(intent);
            }
            break;

            case R.id.special_layout:
            {
                MobclickAgent.onEvent(myHandler.getActivity(), "Shop_Specialty_Click");
                setupSpeialLayout();
            }
            break;
            case R.id.department_and_disease_condition_layout:
            {
                // Tapping the panel's background closes it and reverts to the last committed
                // department, like the close branch of setupSpeialLayout.
                mDepartmentAndDiseaseLayout.setVisibility(View.GONE);
                ObjectAnimator.ofFloat(mSpecialIcon, "rotation", 180, 0).setDuration(10).start();
                mCurrentDepartment = mLastDepartment;
                mCurrentDepartmentPk = mLastDepartmentPk;
                mDepartmentAdapter.notifyDataSetChanged();
            }
            break;
        }
    }

    /**
     * Toggles the filter panel and rotates the arrow icon between 0 and 180 degrees. Closing
     * copies mLastDepartment and mLastDepartmentPk back into the current fields and redraws,
     * discarding a department tapped without a disease.
     */
    private void setupSpeialLayout() {

        if (mDepartmentAndDiseaseLayout.getVisibility() == View.VISIBLE){

            mDepartmentAndDiseaseLayout.setVisibility(View.GONE);
            ObjectAnimator.ofFloat(mSpecialIcon, "rotation", 180, 0).setDuration(1).start();
            mCurrentDepartment = mLastDepartment;
            mCurrentDepartmentPk = mLastDepartmentPk;
            mDepartmentAdapter.notifyDataSetChanged();

        }else {
            mDepartmentAndDiseaseLayout.setVisibility(View.VISIBLE);
            ObjectAnimator.ofFloat(mSpecialIcon, "rotation", 0, 180).setDuration(1).start();
        }
    }

    /**
     * Queues SHOW 500 ms ahead; called only when a first-page response contains at least one item.
     */
    private void tips4RefreshAnimation()
    {
        mHandler.sendEmptyMessageDelayed(SHOW_REFRESH_TIP,500);
    }

    /**
     * Row for one feature: background image with a default drawable, a type label and a title.
     */
    static class ShoppingItem extends GenericListItem<ShoppingSpecial>
    {
        static final int LAYOUT = R.layout.item_4_shopping_fragment;

        public ShoppingItem(ShoppingSpecial data) {
            super(data, LAYOUT, false);
        }

        @Override
        public boolean isInteractive() {
            return false;
        }

        @Override
        public void prepareView(View view) {
            super.prepareView(view);
            ShoppingSpecial shoppingSpecial = getData();
            ViewHolder viewHolder;
            // A recycled view keeps its ViewHolder in the tag; a new view gets one, and the
            // ViewHolder constructor stores itself as the tag.
            if (view.getTag() != null && view.getTag() instanceof ViewHolder) {
                viewHolder = (ViewHolder) view.getTag();
            } else {
                viewHolder = new ViewHolder(view);
            }

            ImageManager.imageLoader(shoppingSpecial.getPicUrl(), viewHolder.backgroundImg,R.drawable.shopping_item_default_icon);
            viewHolder.typeView.setText(shoppingSpecial.getType());
            viewHolder.typeView.setVisibility(View.VISIBLE);
            viewHolder.titleView.setText(shoppingSpecial.getTitle());
        }
        class ViewHolder {
            TextView titleView;
            TextView typeView;
            TextView detailBtn;
            ImageView backgroundImg;

            public ViewHolder(View v) {
                titleView = (TextView) v.findViewById(R.id.title_tv);
                typeView = (TextView) v.findViewById(R.id.type_tv1);
                detailBtn = (TextView) v.findViewById(R.id.detail_btn);
                backgroundImg = (ImageView) v.findViewById(R.id.background_img);
                v.setTag(this);
            }
        }
    }
    /**
     * Inner rather than static because prepareView reads the fragment's mCurrentDepartmentPk and
     * calls back into it.
     */
    class DepartmentItem extends GenericListItem<ShoppingDepartment> {

        static final int LAYOUT = R.layout.item_4_shopping_department;
        public DepartmentItem(ShoppingDepartment shoppingDepartment) {
            super(shoppingDepartment, LAYOUT, false);
        }

        @Override
        public boolean isInteractive() {
            return false;
        }

        @Override
        public void prepareView(View view) {
            super.prepareView(view);
            ShoppingDepartment shoppingDepartment = getData();
            ViewHolder viewHolder;
            if(view.getTag() != null && view.getTag() instanceof ViewHolder){
                viewHolder = (ViewHolder)view.getTag();
            }else{
                viewHolder = new ViewHolder(view);
            }
            // A row is highlighted when its pk equals the current one. When no department is
            // chosen (-1), the pk 0 row is highlighted instead. Drawing a highlighted row rebuilds
            // the disease list from that department, so the disease panel follows whichever row is
            // selected.
            if((mCurrentDepartmentPk == shoppingDepartment.getPk()) || (
                    (mCurrentDepartmentPk == -1) && (shoppingDepartment.getPk() == 0))){
                view.setBackgroundColor(ResUtil.getResources().getColor(R.color.white));
                onShoppingDepartmentSelected(shoppingDepartment);
            }else{
                view.setBackgroundColor(ResUtil.getResources().getColor(R.color.background_plan));
            }
            viewHolder.departmentView.setText(shoppingDepartment.getName());
        }
        class ViewHolder{
            TextView departmentView;
            public ViewHolder(View v){
                departmentView = (TextView) v.findViewById(R.id.department_name_tv);
                v.setTag(this);
            }
        }
    }
    class DiseaseItem extends GenericListItem<ShoppingDisease> {
        static final int LAYOUT = R.layout.item_4_shopping_disease;
        public DiseaseItem(ShoppingDisease shoppingDisease) {
            super(shoppingDisease, LAYOUT, false);
        }

        @Override
        public boolean isInteractive() {
            return false;
        }

        @Override
        public void prepareView(View view) {
            super.prepareView(view);
            ShoppingDisease shoppingDisease = getData();
            ViewHolder viewHolder;
            if(view.getTag() != null && view.getTag() instanceof ViewHolder){
                viewHolder = (ViewHolder)view.getTag();
            }else{
                viewHolder = new ViewHolder(view);
            }
            viewHolder.diseaseView.setText(shoppingDisease.getName());
        }
        class ViewHolder{
            TextView diseaseView;
            public ViewHolder(View v){
                diseaseView = (TextView)v.findViewById(R.id.disease_name_tv);
                v.setTag(this);
            }
        }
    }

    /**
     * Called from DepartmentItem.prepareView, so it runs on every draw of the highlighted row, not
     * only on taps.
     */
    private  void onShoppingDepartmentSelected(ShoppingDepartment shoppingDepartment){
        setupDiseaseOptions(shoppingDepartment);
    }

    /**
     * Clears and refills the disease rows from the department's diseases; a null or empty list
     * leaves the panel empty. Setting the adapter again makes the list pick up the new rows.
     */
    private void setupDiseaseOptions(ShoppingDepartment shoppingDepartment){
        ArrayList<ShoppingDisease> options = shoppingDepartment.getDiseases();
        mDiseaseItems.clear();
        if (options != null && options.size() > 0) {
            for (int i = 0; i < options.size(); i++) {
                mDiseaseItems.addItem(new DiseaseItem(options.get(i)));
            }
        }
        mDiseaseChooseListView.setAdapter(mDiseaseAdapter);
    }

    /**
     * Replaces all department rows from the response's objects array; a missing or empty array
     * leaves the department list empty.
     */
    private void getPatientShoppingOptions()
    {
        String url = String.format("patients/%d/shop/options/", Patient.getPK());
        KKHVolleyClient client = KKHVolleyClient.newConnection(url);

        client.doGet(new KKHIOAgent() {
            @Override
            public void success(JSONObject object) {

                JSONArray jsonArray = object.optJSONArray("objects");
                mDepartmentItems.clear();
                if (jsonArray != null && jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        mDepartmentItems.addItem(new DepartmentItem(new ShoppingDepartment(jsonArray.optJSONObject(i))));
                    }
                }
                mDepartmentChooseListView.setAdapter(mDepartmentAdapter);
            }
        });
    }

    private void getPatientShoppingSpecials(){



        // The loading overlay and hidden list appear only for first-page loads; load-more keeps
        // the list on screen.
        if (mIsFirstLoad) {//首次请求数据,显示loading的进度条
            mLoadingLayout.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);
        }

        String url = String.format("patients/%d/shop/", Patient.getPK());
        KKHVolleyClient client = KKHVolleyClient.newConnection(url);
        // Example: after a response with current_page 2, this sends next_page 3.
        client.addParameter("next_page",mCurrentPageNum + 1);
        if (mCurrentDepartmentPk != -1) {
            client.addParameter("department_pk", mCurrentDepartmentPk);
            client.addParameter("disease_pk", mCurrentDiseasePk);
        }
        client.doGet(new KKHIOAgent() {
            @Override
            public void success(JSONObject object) {

                mListView.stopLoadMore();
                if (mIsFirstLoad) {
                    mLoadingLayout.setVisibility(View.GONE);
                    mListView.setVisibility(View.VISIBLE);
                }
                JSONObject data = object.optJSONObject("meta");
                String departmentName = data.optString("department_name");

                // A nonblank department_name in meta overrides the local choice. It becomes both
                // the current and the last department, with pk from department_pk and a
                // ShoppingDepartment built from just pk and name, and the title is updated.
                if (StringUtil.isNotBlank(departmentName))
                {
                    mTypeTextView.setText(StringUtil.maxLengthWithEllipsis(departmentName,4));
                    mCurrentDepartmentPk = data.optLong("department_pk");
                    mCurrentDepartment = new ShoppingDepartment(mCurrentDepartmentPk, departmentName);
                    mLastDepartment = mCurrentDepartment;
                    mLastDepartmentPk = mCurrentDepartmentPk;
                }
                // The server's current_page replaces the local counter, so the next load-more
                // continues from where the server says it is.
                mCurrentPageNum = data.optInt("current_page");
                boolean hasNext = data.optBoolean("has_next_page");
                if (hasNext) {
                    mListView.setPullLoadEnable(true);
                } else {
                    mListView.setPullLoadEnable(false);
                }

                JSONArray jsonArray = object.optJSONArray("objects");
                // On a first load old rows are cleared even when the new page is empty, so a
                // filter with no matches shows an empty list.
                if (mIsFirstLoad)
                {
                    mItems.clear();
                }
                if (jsonArray != null && jsonArray.length() > 0) {
                    if (mIsFirstLoad)
                    {
                        tips4RefreshAnimation();
                    }
                    for (int i = 0; i < jsonArray.length(); i++) {
                        ShoppingSpecial special = new ShoppingSpecial(jsonArray.optJSONObject(i));
                        mItems.addItem(new ShoppingItem(special));
                    }
                }
                // The first response attaches the adapter and clears the flag, so from then on
                // responses append and only notify.
                if (mIsFirstLoad) {
                    mIsFirstLoad = false;
                    mListView.setAdapter(mAdapter);
                } else {
                    mAdapter.notifyDataSetChanged();
                }
                // Runs after every page, including load-more pages, so the department list is
                // rebuilt each time, and its new DepartmentItems highlight from the current pk.
                getPatientShoppingOptions();//选择科室、疾病的列表数据
            }

            @Override
            public void failure(boolean isTimeout, int mCode, String mError, JSONObject mData) {
                super.failure(isTimeout, mCode, mError, mData);

                // On failure the overlay is removed and load-more stopped, so the list does not
                // stay in a loading state. mIsFirstLoad stays true, so the next successful
                // response still replaces the list.
                if (mIsFirstLoad)
                {
                    mLoadingLayout.setVisibility(View.GONE);
                    mListView.setVisibility(View.VISIBLE);
                }
                mListView.stopLoadMore();
                getPatientShoppingOptions();//选择科室、疾病的列表数据
            }
        });
    }


    /**
     * An UpdateShoppingEvent restarts from the first page with the current filter, the same as
     * onResume.
     */
    public void onEvent(UpdateShoppingEvent shoppingEvent){
        initRequest();
    }
}
