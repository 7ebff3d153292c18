/*
 * Drives a doctor search results screen. A keyword from the launching intent and four dropdown
 * filters (area and hospital, department, sort order, service) are sent to the search endpoints,
 * and the paged doctors appear in a pull-up-to-load list. onCreate and onNewIntent both run
 * initData and then initTabs, which reset every filter, clear the hospital cache and reload the
 * area and hospital options, before getSearchDoctors fetches page one. Each filter's item click
 * marks one entry selected, stores the choice in the mCurrent* fields, reruns the search from page
 * one and closes its panel through showTabView. Hospitals are fetched per area, cached by area pk
 * and grouped into hot, letter and fallback sections for an indexed fast-scroll list, while
 * department options come from the first search response.
 */
package com.alvitra.patient.activity;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvitra.patient.R;
import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.http.KKHVolleyClient;
import com.alvitra.patient.manager.ActionBarFactory;
import com.alvitra.patient.manager.KeyboardHideManager;
import com.alvitra.patient.model.OrderOrService;
import com.alvitra.patient.model.SearchArea;
import com.alvitra.patient.model.SearchDepartment;
import com.alvitra.patient.model.SearchHospital;
import com.alvitra.patient.model.SearchedDoctor;
import com.alvitra.patient.ui.PullToRefreshListView;
import com.alvitra.patient.ui.XListViewFooter;
import com.alvitra.patient.ui.XListViewHeader;
import com.alvitra.patient.utility.DateTimeUtil;
import com.alvitra.patient.utility.ImageManager;
import com.alvitra.patient.utility.ResUtil;
import com.alvitra.patient.utility.StringMatcher;
import com.alvitra.patient.utility.StringUtil;
import com.alvitra.patient.utility.ToastUtil;
import com.alvitra.patient.widget.ComplexListItemCollection;
import com.alvitra.patient.widget.GenericListAdapter;
import com.alvitra.patient.widget.GenericListItem;
import com.alvitra.patient.widget.IGenericListItemCollection;
import com.alvitra.patient.widget.IndexableListView;
import com.alvitra.patient.widget.IndexedListAdapter;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is itself the click listener for the back button, the search box, the four tab
 * headers and the four dropdown panels; onClick dispatches on the clicked view's id.
 */
public class SearchDoctorResultActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Sent as page_size on every doctor search. Whether pull-up loading stays enabled is decided
     * by the server's has_next_page flag, not by comparing a page's length with this number.
     */
    private static final int PAGE_SIZE = 10;
    
    /**
     * Tab header labels. The item click handlers write the chosen name here, with hospital and
     * department names passed through maxLengthWithEllipsis with 4, and initTabs puts back the
     * "all" and default string resources.
     */
    TextView mHospitalSelectView;
    TextView mDepartmentSelectView;
    TextView mOrderSelectView;
    TextView mServiceSelectView;
    /**
     * Arrow icons beside the tab labels. They are turned to 180 degrees while their panel is open
     * and back to 0 when it closes, always through 1 ms ObjectAnimators.
     */
    ImageView mHospitalSelectIcon;
    ImageView mDepartmentSelectIcon;
    ImageView mOrderSelectIcon;
    ImageView mServiceSelectIcon;
    /**
     * Dropdown panels, kept GONE unless open. mDistrictConditionView is the panel toggled by the
     * hospital tab. A click on a panel itself goes through onClick to showTabView for its tab,
     * which closes it.
     */
    View mDistrictConditionView;
    View mDepartmentConditionView;
    View mOrderConditionView;
    View mServiceConditionView;
    /**
     * Option lists inside the panels; each gets its item click listener in initViews and its
     * adapter from the fill methods or initTabs.
     */
    ListView mDistrictListView;
    /**
     * Fast scroll is turned on in initViews; its section index comes from HospitalAdapter once
     * that adapter is attached.
     */
    IndexableListView mHospitalListView;
    ListView mDepartmentListView;
    ListView mOrderListView;
    ListView mServiceListView;
    /**
     * Shown in place of the hospital list while a hospital request is in flight, and hidden again
     * on success or failure.
     */
    View mHospitalListLoadingLayout;

    /**
     * Tab header views. Their ids are the switch keys in showTabView and onClick, so the item
     * click handlers pass these views to showTabView to close the matching panel.
     */
    View mTabHospitalView;
    View mTabDepartmentView;
    View mTabOrderView;
    View mTabServiceView;
    
    /**
     * Set to TYPE_NULL whenever a keyword is present, so tapping it does not open the keyboard;
     * the click opens the keyword search screen instead.
     */
    EditText mSearchEditText;
    
    /**
     * Result list. Its header and footer are set in initViews; bindData turns pull-up loading on
     * and pull-to-refresh off.
     */
    PullToRefreshListView mResultListView;
    /**
     * Full-screen loader shown instead of the result list during a first-page load.
     */
    View mLoadingLayout;
    
    /**
     * Each ComplexListItemCollection is paired in onCreate with a GenericListAdapter built over
     * it. Handlers change the collection and then either notify the adapter or set it on the list
     * again.
     */
    ComplexListItemCollection<GenericListItem> mDistrictItems;
    GenericListAdapter mDistrictAdapter;
    /**
     * Starts as a plain GenericListAdapter. A successful hospital fetch for the shown area
     * replaces it with a HospitalAdapter over the same rows.
     */
    GenericListAdapter mHospitalAdapter;
    /**
     * Hospital group labels in display order: the hot label, then letters in the order they first
     * appear, then the fallback label. HospitalAdapter holds this same list object, so clearing it
     * here also changes the adapter's index.
     */
    List<String> mSections;
    ComplexListItemCollection<GenericListItem> mHospitalItems;
    ComplexListItemCollection<GenericListItem> mDepartmentItems;
    GenericListAdapter mDepartmentAdapter;
    ComplexListItemCollection<GenericListItem> mOrderItems;
    GenericListAdapter mOrderAdapter;
    ComplexListItemCollection<GenericListItem> mServiceItems;
    GenericListAdapter mServiceAdapter;
    /**
     * Rows of the result list: doctor rows plus NO_RESULT, TITLE and OTHER_AREA_TITLE marker rows
     * added by the search success handler.
     */
    ComplexListItemCollection<GenericListItem> mResultItems;
    GenericListAdapter mResultAdapter;

    /**
     * 分页加载
     */
    int mPageNum = 0;
    /**
     * Incremented by every getSearchDoctors call and captured by its callback. A response whose
     * captured id is no longer the latest is dropped, so only the most recent request can change
     * the list.
     */
    int mSearchRequestId = 0;
    /**
     * True while the next search should start over. getSearchDoctors then resets mPageNum to 0 and
     * shows the full loader, and on success it sets the adapter on the list. Only a successful
     * response sets this back to false.
     */
    boolean mIsFirstLoad = true;
    
    /**
     * 原始条件
     */
    String mKeyword;
    /**
     * Raw extras from the launching intent, sent unchanged as keyword and keyword_type on every
     * doctor search.
     */
    String mKeyWordType;
    
    /**
     * 当前所选条件状态
     */
    SearchArea mCurrentSelectArea;
    /**
     * pk of the area clicked in the district list; 0 means none has been chosen. The same value
     * keys mHospitalCacheMap, where 0 is the list fetched by initTabs.
     */
    long mCurrentSelectAreaPk = 0;
    /**
     * Values sent as the hospital and specialty parameters. "" means no filter, and the "all"
     * entries map to "".
     */
    String mCurrentHospital = "";
    String mCurrentDepartment = "";
    /**
     * The area pk that was current when a hospital was last chosen. Hospital lists re-tick
     * mCurrentHospital only when the area being shown equals this one.
     */
    long mLastSelectAreaPk = 0;
    
    /**
     * Set by initData. The first successful search after that builds the department options from
     * meta.specialties; later searches leave them untouched.
     */
    boolean mIsFirstSearch = true;
    
    /**
     * 医院列表缓存
     */
    HashMap<Long, ArrayList<SearchHospital>> mHospitalCacheMap;
    
    /**
     * Every item collection and adapter is created before the init steps, because initTabs and the
     * network callbacks fill them. initData must run before initActionBar, which copies mKeyword
     * into the search box. initTabs must run before getSearchDoctors, which reads the selected
     * order and service entries built there.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_search_doctor_result);

        mSections = new ArrayList<String>();
        mDistrictItems = new ComplexListItemCollection<GenericListItem>();
        mDistrictAdapter = new GenericListAdapter(mDistrictItems);
        mHospitalItems = new ComplexListItemCollection<GenericListItem>();
        mHospitalAdapter = new GenericListAdapter(mHospitalItems);
        mDepartmentItems = new ComplexListItemCollection<GenericListItem>();
        mDepartmentAdapter = new GenericListAdapter(mDepartmentItems);
        mOrderItems = new ComplexListItemCollection<GenericListItem>();
        mOrderAdapter = new GenericListAdapter(mOrderItems);
        mServiceItems = new ComplexListItemCollection<GenericListItem>();
        mServiceAdapter = new GenericListAdapter(mServiceItems);
        mResultItems = new ComplexListItemCollection<GenericListItem>();
        mResultAdapter = new GenericListAdapter(mResultItems);

        // Hospital lists keyed by area pk. Filled by successful hospital fetches and emptied by
        // initTabs.
        mHospitalCacheMap = new HashMap<Long, ArrayList<SearchHospital>>();
        
        initData();
        initActionBar();
        initViews();
        initTabs();
        bindData();
        
        mIsFirstLoad = true;
        getSearchDoctors();
    }
    
    /**
     * Reuses this screen for a new search: new extras, filters reset by initTabs, then a fresh
     * first-page search. Only a non-blank keyword replaces the search box text; a blank one leaves
     * the previous text in place.
     */
    @Override
    protected void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);

    	// Must come before initData, which reads the keyword extras through getIntent().
    	setIntent(intent);

        initData();
        
        if (StringUtil.isNotBlank(mKeyword)){
            mSearchEditText.setText(mKeyword);
            mSearchEditText.setSelection(mKeyword.length());
            mSearchEditText.setInputType(InputType.TYPE_NULL);
        }        
        
        initTabs();
        
        mIsFirstLoad = true;
        getSearchDoctors();
    }

    /**
     * Forces the soft keyboard closed every time the screen comes back to the foreground.
     */
    @Override
    public void onResume(){
        super.onResume();

        KeyboardHideManager.hideKeyboardByForce();
    }

    /**
     * Hides both loading overlays; the null checks cover a destroy that happens before initViews
     * found them.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (null != mLoadingLayout) {
            mLoadingLayout.setVisibility(View.GONE);
        }
        
        if (null != mHospitalListLoadingLayout) {
            mHospitalListLoadingLayout.setVisibility(View.GONE);
        }
    }
    
    /**
     * The "" assignments are overwritten at once by getStringExtra, which returns null for a
     * missing extra. Setting mIsFirstSearch here makes the next successful search rebuild the
     * department list.
     */
    private void initData() {
        mKeyword = "";
        mKeyWordType = "";

        mKeyword = getIntent().getStringExtra("keyword");
        mKeyWordType = getIntent().getStringExtra("keyword_type");
        
        mIsFirstSearch = true;
    }
    
    /**
     * Installs the custom action bar layout, then finds the search box inside it. The clear button
     * is always hidden because the keyword is never edited on this screen.
     */
    private void initActionBar() {
        ActionBarFactory.setActionBar(this, R.layout.actionbar_4_search_doctor);
        
        mSearchEditText = (EditText) this.findViewById(R.id.search_edit);
        
        this.findViewById(R.id.search_clear).setVisibility(View.GONE);
        
        // TYPE_NULL keeps the box clickable but stops it from taking text input. The cursor is
        // placed after the keyword.
        if (StringUtil.isNotBlank(mKeyword)){
            mSearchEditText.setText(mKeyword);
            mSearchEditText.setSelection(mKeyword.length());
            mSearchEditText.setInputType(InputType.TYPE_NULL);
        }
        
        this.findViewById(R.id.left).setOnClickListener(this);
        mSearchEditText.setOnClickListener(this);
    }

    /**
     * Finds every view and then wires the item click listeners. Each filter listener follows the
     * same order: clear all entries, select the clicked one, log an analytics event, update the
     * tab label, notify the adapter, set mIsFirstLoad and call getSearchDoctors, and finally close
     * the panel through showTabView.
     */
    private void initViews() {
        mDistrictConditionView = this.findViewById(R.id.district_condition_layout);
        mDepartmentConditionView = this.findViewById(R.id.department_condition_layout);
        mOrderConditionView = this.findViewById(R.id.order_condition_layout);
        mServiceConditionView = this.findViewById(R.id.service_condition_layout);
        mHospitalSelectView = (TextView) this.findViewById(R.id.hospital_select_tv);
        mDepartmentSelectView = (TextView) this.findViewById(R.id.department_select_tv);
        mOrderSelectView = (TextView) this.findViewById(R.id.order_select_tv);
        mServiceSelectView = (TextView) this.findViewById(R.id.service_select_tv);
        mHospitalSelectIcon = (ImageView) this.findViewById(R.id.hospital_select_icon);
        mDepartmentSelectIcon = (ImageView) this.findViewById(R.id.department_select_icon);
        mOrderSelectIcon = (ImageView) this.findViewById(R.id.order_select_icon);
        mServiceSelectIcon = (ImageView) this.findViewById(R.id.service_select_icon);
        mDistrictListView = (ListView) this.findViewById(R.id.district_choose_list);
        mHospitalListView = (IndexableListView) this.findViewById(R.id.hospital_choose_list);
        mDepartmentListView = (ListView) this.findViewById(R.id.department_choose_list);
        mOrderListView = (ListView) this.findViewById(R.id.order_choose_list);
        mServiceListView = (ListView) this.findViewById(R.id.service_choose_list);
        mResultListView = (PullToRefreshListView) this.findViewById(R.id.result_list);
        mLoadingLayout = findViewById(R.id.loading_layout);
        mHospitalListLoadingLayout = findViewById(R.id.hospital_choose_list_loading_layout);

        mHospitalListView.setFastScrollEnabled(true);
        
        mDistrictConditionView.setOnClickListener(this);
        mDepartmentConditionView.setOnClickListener(this);
        mOrderConditionView.setOnClickListener(this);
        mServiceConditionView.setOnClickListener(this);

        // The header and footer are created here, but whether each is active is set in bindData.
        XListViewFooter footer = new XListViewFooter(this);
        XListViewHeader header = new XListViewHeader(this);
        
        mResultListView.setHeaderView(header);
        mResultListView.setFooterView(footer);
        
        // Works like a radio group. getSearchDoctors sends the type of whichever entry has status
        // true, so every other entry is cleared before the clicked one is set.
        mOrderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                
                for (int i = 0; i < mOrderItems.count(); i++) {
                    ((OrderOrService) mOrderItems.getItem(i).getData()).setStatus(false);   
                }
                
                /**
                 * 更改选择
                 */
                OrderOrService oos = (OrderOrService) mOrderItems.getItem(position).getData();
                
                oos.setStatus(true);

                Map<String, String> params = new HashMap<String, String>();
                params.put("order", oos.getName());
                MobclickAgent.onEvent(myHandler.getActivity(), "Search_Doctor_Filter_Order_Select", params);
                
                mOrderSelectView.setText(oos.getName());
                
                mOrderAdapter.notifyDataSetChanged();

                /**
                 * 重新加载搜索结果
                 */
                mIsFirstLoad = true;
                getSearchDoctors();
                
                /**
                 * 隐藏菜单
                 */
                showTabView(mTabOrderView);
            }
        });
        
        // Same radio pattern as the order list. The selected entry's type is sent as service_code.
        mServiceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                for (int i = 0; i < mServiceItems.count(); i++) {
                    ((OrderOrService) mServiceItems.getItem(i).getData()).setStatus(false);   
                }
                
                /**
                 * 更改选择
                 */
                OrderOrService oos = (OrderOrService) mServiceItems.getItem(position).getData();
                
                oos.setStatus(true);

                Map<String, String> params = new HashMap<String, String>();
                params.put("server", oos.getName());
                MobclickAgent.onEvent(myHandler.getActivity(), "Search_Doctor_Filter_Server_Select", params);
                
                mServiceSelectView.setText(oos.getName());
                
                mServiceAdapter.notifyDataSetChanged();

                /**
                 * 重新加载搜索结果
                 */
                mIsFirstLoad = true;
                getSearchDoctors();
                
                /**
                 * 隐藏菜单
                 */
                showTabView(mTabServiceView);
            }
        });
        
        // Choosing a district only highlights it and loads that area's hospitals; the doctor
        // search is not rerun until a hospital is chosen. notifyDataSetChanged makes AreaItem
        // redraw its backgrounds by comparing against the new mCurrentSelectAreaPk.
        mDistrictListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                
                for (int i = 0; i < mDistrictItems.count(); i++) {
                    ((SearchArea) mDistrictItems.getItem(i).getData()).setSelect(false);
                }
                
                SearchArea selectArea = (SearchArea) mDistrictItems.getItem(position).getData();
                selectArea.setSelect(true);

                long pk = selectArea.getPk();
                
                mCurrentSelectAreaPk = selectArea.getPk();
                mCurrentSelectArea = selectArea;
                
                mDistrictAdapter.notifyDataSetChanged();
                
                getSearchHospitals(pk);
            }
        });
        
        // Group title rows hold String data instead of a SearchHospital. Clicks on them are
        // ignored.
        mHospitalListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                
                if (!(mHospitalItems.getItem(position).getData() instanceof SearchHospital)) {
                    return;
                }
                
                SearchHospital hospital = (SearchHospital) mHospitalItems.getItem(position).getData();
                
                // When an area is chosen, the all-hospitals entry labels the tab with the area's
                // name instead. For example, choosing that entry inside a chosen area shows the
                // area name, shortened by maxLengthWithEllipsis with 4.
                if (ResUtil.getStringRes(R.string.all_hospital).equals(hospital.getName()) && mCurrentSelectAreaPk != 0) {
                    mHospitalSelectView.setText(StringUtil.maxLengthWithEllipsis(mCurrentSelectArea.getName(), 4));
                }
                else {
                    mHospitalSelectView.setText(StringUtil.maxLengthWithEllipsis(hospital.getName(), 4));
                }
                
                // The all-hospitals entry maps to "", which sends no hospital filter.
                mCurrentHospital = ResUtil.getStringRes(R.string.all_hospital).equals(hospital.getName()) ? "" : hospital.getName();
                
                for (int i = 0; i < mHospitalItems.count(); i++) {
                    if (mHospitalItems.getItem(i).getData() instanceof SearchHospital){
                        ((SearchHospital) mHospitalItems.getItem(i).getData()).setStatus(false);
                        // Records the area in which this choice was made. getSearchHospitals
                        // restores the tick only when that same area is shown again.
                        mLastSelectAreaPk = mCurrentSelectAreaPk;
                    }
                }

                Map<String, String> params = new HashMap<String, String>();
                params.put("hospital", hospital.getName());
                MobclickAgent.onEvent(myHandler.getActivity(), "Search_Doctor_Filter_Hospital_Select", params);
                
                hospital.setStatus(true);
                mHospitalAdapter.notifyDataSetChanged();

                mIsFirstLoad = true;
                getSearchDoctors();
                
                showTabView(mTabHospitalView);
            }
        });
        
        // Department rows. The all_department entry maps to "", and the label always shows the
        // clicked name shortened.
        mDepartmentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                SearchDepartment department = (SearchDepartment) mDepartmentItems.getItem(position).getData();
                
                mDepartmentSelectView.setText(StringUtil.maxLengthWithEllipsis(department.getName(), 4));
                mCurrentDepartment = ResUtil.getStringRes(R.string.all_department).equals(department.getName()) ? "" : department.getName();
                
                for (int i = 0; i < mDepartmentItems.count(); i++) {
                    ((SearchDepartment) mDepartmentItems.getItem(i).getData()).setStatus(false);
                }

                Map<String, String> params = new HashMap<String, String>();
                params.put("specialty", department.getName());
                MobclickAgent.onEvent(myHandler.getActivity(), "Search_Doctor_Filter_Specialty_Select", params);
                
                department.setStatus(true);
                mDepartmentAdapter.notifyDataSetChanged();

                mIsFirstLoad = true;
                getSearchDoctors();
                
                showTabView(mTabDepartmentView);
            }
        });
        
        // onRefresh does nothing because pull-to-refresh is disabled in bindData. onLoadMore
        // leaves mIsFirstLoad unchanged, so getSearchDoctors requests page mPageNum+1 and the rows
        // are appended.
        mResultListView.setXListViewListener(new PullToRefreshListView.IXListViewListener() {
            @Override
            public void onRefresh() {
            }
            @Override
            public void onLoadMore() {
                
                MobclickAgent.onEvent(myHandler.getActivity(), "Search_Doctor_Select_Keyword_Search_Result_Load_More");
                
                getSearchDoctors();
            }
        });
        
        mResultListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // Position 0 is skipped and row position-1 is read, because the list header view
                // takes index 0. Only DOCTOR rows open DoctorDetailActivity, which gets the
                // doctor's pk as DOCTOR_ID. Hot doctors log a separate event that includes the
                // keyword.
                if (position > 0 && mResultItems.getItem(position - 1).getData() instanceof SearchedDoctor) {
                    SearchedDoctor doctor = (SearchedDoctor) mResultItems.getItem(position - 1).getData();
                    if (doctor.getType() == SearchedDoctor.ItemType.DOCTOR) {
                        
                        if (doctor.isHot()) {
                            Map<String, String> params = new HashMap<String, String>();
                            params.put("keyword", mKeyword);
                            MobclickAgent.onEvent(myHandler.getActivity(), "Search_Doctor_Hot_Doctors_Select", params);
                        }
                        else {
                            MobclickAgent.onEvent(myHandler.getActivity(), "Search_Doctor_Select_Keyword_Search_Result");
                        }
                        
                        Intent intent = new Intent(SearchDoctorResultActivity.this, DoctorDetailActivity.class);
                        intent.putExtra("DOCTOR_ID", doctor.getPk());
                        startActivity(intent);
                    }                    
                }
            }
        });
        
        // Kept so the item click handlers can pass them to showTabView. The click listeners on the
        // same ids route through onClick.
        mTabHospitalView = this.findViewById(R.id.tab_hospital);
        mTabDepartmentView = this.findViewById(R.id.tab_department);
        mTabOrderView = this.findViewById(R.id.tab_order);
        mTabServiceView = this.findViewById(R.id.tab_service);
        
        this.findViewById(R.id.tab_hospital).setOnClickListener(this);
        this.findViewById(R.id.tab_department).setOnClickListener(this);
        this.findViewById(R.id.tab_order).setOnClickListener(this);
        this.findViewById(R.id.tab_service).setOnClickListener(this);
    }
    
    /**
     * Puts every filter back to its default. It closes any open panel and turns its arrow back,
     * resets the tab labels and filter fields, empties the hospital cache, refetches the areas and
     * the pk 0 hospital list, and rebuilds the order and service lists. It needs initViews to have
     * run, since it reads those views.
     */
    private void initTabs() {
        if (mDistrictConditionView.getVisibility() == View.VISIBLE) {
            mDistrictConditionView.setVisibility(View.GONE);
            ObjectAnimator.ofFloat(mHospitalSelectIcon, "rotation", 180, 0).setDuration(1).start();
        }
        if (mDepartmentConditionView.getVisibility() == View.VISIBLE) {
            mDepartmentConditionView.setVisibility(View.GONE);
            ObjectAnimator.ofFloat(mDepartmentSelectIcon, "rotation", 180, 0).setDuration(1).start();        
        }
        if (mServiceConditionView.getVisibility() == View.VISIBLE) {
            mServiceConditionView.setVisibility(View.GONE);
            ObjectAnimator.ofFloat(mServiceSelectIcon, "rotation", 180, 0).setDuration(1).start();
        }
        if (mOrderConditionView.getVisibility() == View.VISIBLE) {
            mOrderConditionView.setVisibility(View.GONE);
            ObjectAnimator.ofFloat(mOrderSelectIcon, "rotation", 180, 0).setDuration(1).start();    
        }
        mHospitalSelectView.setText(R.string.all_hospital);
        mDepartmentSelectView.setText(R.string.all_department);
        mOrderSelectView.setText(R.string.default_order);
        mServiceSelectView.setText(R.string.all_service);
        
        mCurrentHospital = "";
        mCurrentDepartment = "";

        mCurrentSelectArea = null;
        mCurrentSelectAreaPk = 0;
        mLastSelectAreaPk = 0;
        
        // Emptied so that every hospital list is fetched again with the current location city and
        // selection state.
        mHospitalCacheMap.clear();
        
        getSearchAreas();
        
        // pk 0 fills the hospital list before any district has been chosen.
        getSearchHospitals(0);

        /**
         * 排序方式
         */
        mOrderItems.clear();
        // Only the first entry is created with status true, so until another is clicked, searches
        // send the default order type.
        mOrderItems.addItem(new OrderOrServiceItem(new OrderOrService(R.drawable.sort_default_icon, 
                ResUtil.getStringRes(R.string.default_order), true, OrderOrService.OrderType.ORDER_DEF)));
        mOrderItems.addItem(new OrderOrServiceItem(new OrderOrService(R.drawable.sort_reply_time, 
                ResUtil.getStringRes(R.string.reply_fastest), false, OrderOrService.OrderType.ORDER_REP)));
        mOrderItems.addItem(new OrderOrServiceItem(new OrderOrService(R.drawable.sort_rate, 
                ResUtil.getStringRes(R.string.review_highest), false, OrderOrService.OrderType.ORDER_REN)));
        mOrderItems.addItem(new OrderOrServiceItem(new OrderOrService(R.drawable.sort_popular, 
                ResUtil.getStringRes(R.string.most_welcome), false, OrderOrService.OrderType.ORDER_MDL)));
        mOrderItems.addItem(new OrderOrServiceItem(new OrderOrService(R.drawable.sort_title, 
                ResUtil.getStringRes(R.string.doctor_level), false, OrderOrService.OrderType.ORDER_TIL)));
        
        mOrderListView.setAdapter(mOrderAdapter);

        /**
         * 消费服务筛选条件
         */
        mServiceItems.clear();
        // SERVICE_ALL is the one entry created selected, and it is what the service_code parameter
        // carries by default.
        mServiceItems.addItem(new OrderOrServiceItem(new OrderOrService(R.drawable.service_all, 
                ResUtil.getStringRes(R.string.all_service), true, OrderOrService.ServiceType.SERVICE_ALL)));
        mServiceItems.addItem(new OrderOrServiceItem(new OrderOrService(R.drawable.service_appt_gray, 
                ResUtil.getStringRes(R.string.srv_by_appoint), false, OrderOrService.ServiceType.SERVICE_APT)));
        mServiceItems.addItem(new OrderOrServiceItem(new OrderOrService(R.drawable.service_medicine, 
                ResUtil.getStringRes(R.string.srv_by_drug), false, OrderOrService.ServiceType.SERVICE_DRG)));
        mServiceItems.addItem(new OrderOrServiceItem(new OrderOrService(R.drawable.service_call_gray, 
                ResUtil.getStringRes(R.string.consult_by_phone), false, OrderOrService.ServiceType.SERVICE_PHN)));
        mServiceItems.addItem(new OrderOrServiceItem(new OrderOrService(R.drawable.service_msg_gray, 
                ResUtil.getStringRes(R.string.consult_by_message), false, OrderOrService.ServiceType.SERVICE_MSG)));
        mServiceItems.addItem(new OrderOrServiceItem(new OrderOrService(R.drawable.service_custom_gray, 
                ResUtil.getStringRes(R.string.other_service), false, OrderOrService.ServiceType.SERVICE_OTH)));
        
        mServiceListView.setAdapter(mServiceAdapter);
    }
    
    /**
     * Pull-up paging is on and pull-down refresh is off. The search success handler later turns
     * paging on or off from has_next_page.
     */
    private void bindData() {
        // 有上拉加载更多
        mResultListView.setPullLoadEnable(true);
        // 无下拉刷新
        mResultListView.setPullRefreshEnable(false);
    }
    
    /**
     * Works as an accordion keyed on the tab view's id. It closes the other three panels and turns
     * their arrows back, then flips the tab's own panel: opening turns its arrow to 180, closing
     * turns it back to 0. An id that matches none of the four tabs changes nothing.
     */
    private void showTabView(View view) {
        switch(view.getId()) {
        case R.id.tab_hospital:
            if (mDepartmentConditionView.getVisibility() == View.VISIBLE) {
                mDepartmentConditionView.setVisibility(View.GONE);
                ObjectAnimator.ofFloat(mDepartmentSelectIcon, "rotation", 180, 0).setDuration(1).start();
            }
            if (mServiceConditionView.getVisibility() == View.VISIBLE) {
                mServiceConditionView.setVisibility(View.GONE);
                ObjectAnimator.ofFloat(mServiceSelectIcon, "rotation", 180, 0).setDuration(1).start();
            }
            if (mOrderConditionView.getVisibility() == View.VISIBLE) {
                mOrderConditionView.setVisibility(View.GONE);
                ObjectAnimator.ofFloat(mOrderSelectIcon, "rotation", 180, 0).setDuration(1).start();
            }
            
            if (mDistrictConditionView.getVisibility() == View.VISIBLE) {
                mDistrictConditionView.setVisibility(View.GONE);
                ObjectAnimator.ofFloat(mHospitalSelectIcon, "rotation", 180, 0).setDuration(1).start();
            }
            else {
                mDistrictConditionView.setVisibility(View.VISIBLE);
                ObjectAnimator.ofFloat(mHospitalSelectIcon, "rotation", 0, 180).setDuration(1).start();
            }
            break;
        case R.id.tab_department:
            if (mServiceConditionView.getVisibility() == View.VISIBLE) {
                mServiceConditionView.setVisibility(View.GONE);
                ObjectAnimator.ofFloat(mServiceSelectIcon, "rotation", 180, 0).setDuration(1).start();
            }
            if (mOrderConditionView.getVisibility() == View.VISIBLE) {
                mOrderConditionView.setVisibility(View.GONE);
                ObjectAnimator.ofFloat(mOrderSelectIcon, "rotation", 180, 0).setDuration(1).start();
            }
            
            if (mDistrictConditionView.getVisibility() == View.VISIBLE) {
                mDistrictConditionView.setVisibility(View.GONE);
                ObjectAnimator.ofFloat(mHospitalSelectIcon, "rotation", 180, 0).setDuration(1).start();
            }
            if (mDepartmentConditionView.getVisibility() == View.VISIBLE) {
                mDepartmentConditionView.setVisibility(View.GONE);
                ObjectAnimator.ofFloat(mDepartmentSelectIcon, "rotation", 180, 0).setDuration(1).start();
            }
            else {
                mDepartmentConditionView.setVisibility(View.VISIBLE);
                ObjectAnimator.ofFloat(mDepartmentSelectIcon, "rotation", 0, 180).setDuration(1).start();
            }
            break;
        case R.id.tab_order:
            if (mDepartmentConditionView.getVisibility() == View.VISIBLE) {
                mDepartmentConditionView.setVisibility(View.GONE);
                ObjectAnimator.ofFloat(mDepartmentSelectIcon, "rotation", 180, 0).setDuration(1).start();
            }           
            if (mServiceConditionView.getVisibility() == View.VISIBLE) {
                mServiceConditionView.setVisibility(View.GONE);
                ObjectAnimator.ofFloat(mServiceSelectIcon, "rotation", 180, 0).setDuration(1).start();
            }

            if (mDistrictConditionView.getVisibility() == View.VISIBLE) {
                mDistrictConditionView.setVisibility(View.GONE);
                ObjectAnimator.ofFloat(mHospitalSelectIcon, "rotation", 180, 0).setDuration(1).start();
            }
            if (mOrderConditionView.getVisibility() == View.VISIBLE) {
                mOrderConditionView.setVisibility(View.GONE);
                ObjectAnimator.ofFloat(mOrderSelectIcon, "rotation", 180, 0).setDuration(1).start();
            }
            else {
                mOrderConditionView.setVisibility(View.VISIBLE);
                ObjectAnimator.ofFloat(mOrderSelectIcon, "rotation", 0, 180).setDuration(1).start();
            }
            break;
        case R.id.tab_service:
            if (mDepartmentConditionView.getVisibility() == View.VISIBLE) {
                mDepartmentConditionView.setVisibility(View.GONE);
                ObjectAnimator.ofFloat(mDepartmentSelectIcon, "rotation", 180, 0).setDuration(1).start();
            }            
            if (mOrderConditionView.getVisibility() == View.VISIBLE) {
                mOrderConditionView.setVisibility(View.GONE);
                ObjectAnimator.ofFloat(mOrderSelectIcon, "rotation", 180, 0).setDuration(1).start();
            }
            if (mDistrictConditionView.getVisibility() == View.VISIBLE) {
                mDistrictConditionView.setVisibility(View.GONE);
                ObjectAnimator.ofFloat(mHospitalSelectIcon, "rotation", 180, 0).setDuration(1).start();
            }
            if (mServiceConditionView.getVisibility() == View.VISIBLE) {
                mServiceConditionView.setVisibility(View.GONE);
                ObjectAnimator.ofFloat(mServiceSelectIcon, "rotation", 180, 0).setDuration(1).start();
            }
            else {
                mServiceConditionView.setVisibility(View.VISIBLE);
                ObjectAnimator.ofFloat(mServiceSelectIcon, "rotation", 0, 180).setDuration(1).start();
            }
            break;
        }
        view.setEnabled(true);
    }

    /**
     * Each tab case logs its analytics event and then falls through on purpose into the matching
     * panel case. A tab click and a panel click therefore both end in showTabView for that tab,
     * but only the tab click is logged.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.left:
            this.finish();
            break;
        // The keyword is edited on SearchDoctorInKeywordActivity, which gets the current keyword.
        // The new search comes back through onNewIntent.
        case R.id.search_edit:
            /**
             * 跳转到关键字搜索页面
             */
            Intent intent = new Intent(this, SearchDoctorInKeywordActivity.class);
            intent.putExtra("keyword", mKeyword);
            startActivity(intent);
            break;
        case R.id.tab_hospital:
            MobclickAgent.onEvent(myHandler.getActivity(), "Search_Doctor_Filter_Hospital_Click");
        case R.id.district_condition_layout:
            showTabView(mTabHospitalView);
            break;
        case R.id.tab_department:
            MobclickAgent.onEvent(myHandler.getActivity(), "Search_Doctor_Filter_Specialty_Click");
        case R.id.department_condition_layout:
            showTabView(mTabDepartmentView);
            break;
        case R.id.tab_order:
            MobclickAgent.onEvent(myHandler.getActivity(), "Search_Doctor_Filter_Order_Click");
        case R.id.order_condition_layout:
            showTabView(mTabOrderView);
            break;
        case R.id.tab_service:
            MobclickAgent.onEvent(myHandler.getActivity(), "Search_Doctor_Filter_Server_Click");
        case R.id.service_condition_layout:
            showTabView(mTabServiceView);
            break;
        }
    }

    /**
     * 取拼音首字母作为分组键，非字母归入“其他”
     */
    static public String getSortKey(String sortKey) {
        // The argument is trimmed first, so " beijing" gives "B"; a null argument throws from
        // trim. Only the first character is upper-cased and tested against A to Z. A digit or
        // non-Latin first character, or a blank string, gets the fixed fallback label instead.
        sortKey = sortKey.trim();
        if (StringUtil.isNotBlank(sortKey)) {
            String key = sortKey.substring(0, 1).toUpperCase();
            if (key.matches("[A-Z]")) {
                return key;
            }
        }
        // Fallback group label returned for blank keys and first characters outside A to Z.
        return "\u5176\u4ed6";
    }
    
    /**
     * 查询版块信息
     */
    private void getSearchAreas() {
        // GET with the location city as province. On success the district rows are rebuilt in
        // server order, and a missing or empty objects array leaves the list empty. On failure
        // only KKHIOAgent's default handling runs.
        KKHVolleyClient.newConnection("search/options/areas/")
        .addParameter("province", StringUtil.getLocationCity())
        .doGet(new KKHIOAgent(){
            @Override
            public void success(JSONObject json) {
                JSONArray array = json.optJSONArray("objects");
                mDistrictItems.clear();
                if (null != array && array.length() > 0) {
                    for (int i = 0; i < array.length(); i++) {
                        SearchArea area = new SearchArea(array.optJSONObject(i));
                        mDistrictItems.addItem(new AreaItem(area));
                    }
                } 
                mDistrictListView.setAdapter(mDistrictAdapter);
            }
        });
    }
    
    /**
     * 获取对应版块的医院信息
     */
    private void getSearchHospitals(final long pk) {
        
        // Cache hit: the hospital rows are rebuilt at once from the stored list. Status flags are
        // cleared first because cached SearchHospital objects keep whatever tick they had when
        // last shown.
        if (mHospitalCacheMap.containsKey(pk)) {
            mHospitalListView.setVisibility(View.VISIBLE);
            mHospitalListLoadingLayout.setVisibility(View.GONE);
            
            ArrayList<SearchHospital> hospitals = mHospitalCacheMap.get(pk);
            
            mHospitalItems.clear();
            mSections.clear();
            
            /**
             * 初始化医院选择状态
             */
            if (null != hospitals && hospitals.size() > 0) {
                for (int i = 0; i < hospitals.size(); i++) {
                    hospitals.get(i).setStatus(false);
                }
                
                boolean found = false;
                for (int i = 0; i < hospitals.size(); i++) {
                    SearchHospital hospital = hospitals.get(i);
                    String s = ResUtil.getStringRes(R.string.all_hospital).equals(hospital.getName()) ? "" : hospital.getName();
                    
                    // A hospital is ticked when its name matches mCurrentHospital, with the
                    // all_hospital entry counting as "", but only in the area where that choice
                    // was made. For example, choose hospital H in area 5, switch to area 7 and
                    // then back to 5, and H is ticked again.
                    if (mCurrentSelectAreaPk == mLastSelectAreaPk && s.equals(mCurrentHospital)) { 
                        hospital.setStatus(true);
                        found = true;
                    }
                }
                
                for (int i = 0; i < hospitals.size(); i++) {
                    SearchHospital hospital = hospitals.get(i);
                    // When nothing matched, the all_hospital row is ticked, provided
                    // StringUtil.isBlank reports mCurrentSelectArea as blank.
                    if (!found && StringUtil.isBlank(mCurrentSelectArea)) {
                        if (ResUtil.getStringRes(R.string.all_hospital).equals(hospital.getName())) { 
                            hospital.setStatus(true);
                        }
                    }
                    
                    // The first pass builds the top of the list. The all_hospital row goes first
                    // with no title, then hot hospitals follow under one "热" title, added when the
                    // first hot hospital appears. Everything else is skipped until the next pass.
                    if (ResUtil.getStringRes(R.string.all_hospital).equals(hospital.getName())) {
                        mHospitalItems.addItem(new HospitalItem(hospital));
                    }
                    else if (hospital.isHot()) {
                        if (!mSections.contains("热")) {
                            mSections.add("热");
                            mHospitalItems.addItem(new TitleItem("热"));
                        }
                        
                        mHospitalItems.addItem(new HospitalItem(hospital));
                    }
                    else {
                        continue;
                    }
                }
                
                ArrayList<SearchHospital> others = new ArrayList<SearchHospital>();
                
                // The second pass groups every hospital except all_hospital by getSortKey of its
                // spell, and hot hospitals appear here again. Titles follow the order in which
                // keys first appear, not the alphabet. For example, all, hot P ("pu"), A ("an"), B
                // ("bei") gives rows: all, 热, P, P title, P, A title, A, B title, B, with sections
                // 热, P, A, B.
                for (int i = 0; i < hospitals.size(); i++) {
                    SearchHospital hospital = hospitals.get(i);
                    if (ResUtil.getStringRes(R.string.all_hospital).equals(hospital.getName())) {
                        continue;
                    }
                    
                    String key = getSortKey(hospital.getSpell());
                    // Hospitals whose key equals this literal are held back. They are appended
                    // after every letter group under a single title of the same text.
                    if ("其他".equals(key)) {
                        others.add(hospital);
                    }
                    else {
                        if (!mSections.contains(key)) {
                            mSections.add(key);
                            mHospitalItems.addItem(new TitleItem(key));
                        }
                        mHospitalItems.addItem(new HospitalItem(hospital));
                    }
                }
                
                if (others.size() > 0) {
                    mHospitalItems.addItem(new TitleItem("其他"));
                    mSections.add("其他");
                    for (int i = 0; i < others.size(); i++) {
                        mHospitalItems.addItem(new HospitalItem(others.get(i)));
                    }
                }
            }
            else {
                // An empty cached list is removed, so the next visit to this area fetches again.
                // The rows have already been cleared, so the list shows empty.
                mHospitalCacheMap.remove(pk);
            }
            
            // Sets whichever adapter mHospitalAdapter currently holds over the rebuilt rows and
            // mSections.
            mHospitalListView.setAdapter(mHospitalAdapter);
        }
        else {
            // Network path: the list is hidden behind the loading layout until the callback runs.
            mHospitalListView.setVisibility(View.GONE);
            mHospitalListLoadingLayout.setVisibility(View.VISIBLE);
            
            KKHVolleyClient.newConnection("search/options/hospitals/")
            .addParameter("province", StringUtil.getLocationCity())
            .addParameter("area_pk", pk)
            .doGet(new KKHIOAgent(){
                @Override
                public void success(JSONObject json) {
                    mHospitalListView.setVisibility(View.VISIBLE);
                    mHospitalListLoadingLayout.setVisibility(View.GONE);
                    
                    JSONArray array = json.optJSONArray("objects");
                    
                    // The user may have switched areas while waiting. Rows are cleared only if
                    // this response is for the area now selected.
                    if (pk == mCurrentSelectAreaPk) {
                        mHospitalItems.clear();
                        mSections.clear();
                    }
                    
                    boolean found = false;
                    ArrayList<SearchHospital> hospitals = new ArrayList<SearchHospital>();
                    
                    if (null != array && array.length() > 0) {
                        for (int i = 0; i < array.length(); i++) {
                            SearchHospital hospital = new SearchHospital(array.optJSONObject(i));
                            
                            // Same tick rule as the cache path, applied to freshly parsed objects,
                            // so no reset is needed first.
                            String s = ResUtil.getStringRes(R.string.all_hospital).equals(hospital.getName()) ? "" : hospital.getName();
                            if (mCurrentSelectAreaPk == mLastSelectAreaPk && s.equals(mCurrentHospital)) { 
                                hospital.setStatus(true);
                                found = true;
                            }
                            
                            hospitals.add(hospital);
                        }
                        
                        // Stored before the area check, so a late response for an earlier area can
                        // still be reused when that area is chosen again. An empty response caches
                        // nothing.
                        mHospitalCacheMap.put(pk, hospitals);
                        
                        // A response for an area no longer shown stops here; the visible list is
                        // left as it was.
                        if (pk != mCurrentSelectAreaPk) {
                            return;
                        }
                        
                        // Same two-pass grouping as the cache path: the all_hospital row and the
                        // hot group first, then the letter groups, then the fallback group.
                        for (int i = 0; i < hospitals.size(); i++) {
                            SearchHospital hospital = hospitals.get(i);
                            if (!found && StringUtil.isBlank(mCurrentSelectArea)) { 
                                if (ResUtil.getStringRes(R.string.all_hospital).equals(hospital.getName())) {
                                    hospital.setStatus(true);
                                }
                            }
                            
                            if (ResUtil.getStringRes(R.string.all_hospital).equals(hospital.getName())) {
                                mHospitalItems.addItem(new HospitalItem(hospital));
                            }
                            else if (hospital.isHot()) {
                                if (!mSections.contains("热")) {
                                    mSections.add("热");
                                    mHospitalItems.addItem(new TitleItem("热"));
                                }
                                mHospitalItems.addItem(new HospitalItem(hospital));
                            }
                            else {
                                continue;
                            }
                        }
                        
                        ArrayList<SearchHospital> others = new ArrayList<SearchHospital>();
                        
                        for (int i = 0; i < hospitals.size(); i++) {
                            SearchHospital hospital = hospitals.get(i);
                            if (ResUtil.getStringRes(R.string.all_hospital).equals(hospital.getName())) {
                                continue;
                            }
                            
                            String key = getSortKey(hospital.getSpell());
                            if ("其他".equals(key)) {
                                others.add(hospital);
                            }
                            else {
                                if (!mSections.contains(key)) {
                                    mSections.add(key);
                                    mHospitalItems.addItem(new TitleItem(key));
                                }
                                mHospitalItems.addItem(new HospitalItem(hospital));
                            }
                        }
                        
                        if (others.size() > 0) {
                            mHospitalItems.addItem(new TitleItem("其他"));
                            mSections.add("其他");
                            for (int i = 0; i < others.size(); i++) {
                                mHospitalItems.addItem(new HospitalItem(others.get(i)));
                            }
                        }
                    }
                    // A new HospitalAdapter over the same rows and the shared mSections, so the
                    // fast-scroll index matches the groups just built. It becomes the adapter the
                    // cache path uses later.
                    mHospitalAdapter = new HospitalAdapter(mHospitalItems, mSections);
                    mHospitalListView.setAdapter(mHospitalAdapter);
                }
                
                // Shows the list again and toasts the server's message when it is not blank. No
                // cache entry is made, so choosing this area again retries the request.
                @Override
                public void failure(boolean isTimeout, int errorCode,
                        String errorMsgToUser, JSONObject jsonObject) {
                    super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                    
                    mHospitalListView.setVisibility(View.VISIBLE);
                    mHospitalListLoadingLayout.setVisibility(View.GONE);
                    
                    if (StringUtil.isNotBlank(errorMsgToUser)) {
                        ToastUtil.showShort(SearchDoctorResultActivity.this, errorMsgToUser);
                    }
                }
            });
        }
    }
    
    /**
     * 获取搜索医生信息
     */
    private void getSearchDoctors() {
        // Sends one page request built from the current filter state. A first load resets mPageNum
        // to 0 and shows the full loader, while a load-more keeps mPageNum so the next page is
        // asked for.
        if (mIsFirstLoad) {
            mLoadingLayout.setVisibility(View.VISIBLE);
            mResultListView.setVisibility(View.GONE);
            mPageNum = 0;
        }
        
        String orderType = "";
        String serviceType = "";
        // Each type comes from the entry whose status is true, or "" when the list is empty. If
        // several entries were flagged the last one would win, but the click handlers keep exactly
        // one.
        for (int i = 0; i < mOrderItems.count(); i ++) {
            OrderOrService oos = (OrderOrService) mOrderItems.getItem(i).getData();
            if (oos.isStatus()) {
                orderType = oos.getType();
            }
        }
        for (int i = 0; i < mServiceItems.count(); i ++) {
            OrderOrService oos = (OrderOrService) mServiceItems.getItem(i).getData();
            if (oos.isStatus()) {
                serviceType = oos.getType();
            }
        }
        
        // Snapshots checked in success to tell whether this response is still the one wanted.
        final int pageNum = mPageNum;
        final int requestId = ++mSearchRequestId;
        // page_num is one-based. With mPageNum 0 the request asks for page 1; after the server
        // reports page_num 1, the next load-more asks for page 2. The area parameter is "" when no
        // area is chosen or when the chosen one is the all_district entry.
        KKHVolleyClient.newConnection("search/doctors/v2/")
        .addParameter("province", StringUtil.getLocationCity())
        .addParameter("area", null == mCurrentSelectArea ? "" : 
            (ResUtil.getStringRes(R.string.all_district).equals(mCurrentSelectArea.getName()) ? "" : mCurrentSelectArea.getName()  ))
        .addParameter("hospital", mCurrentHospital)
        .addParameter("specialty", mCurrentDepartment)
        .addParameter("sequence_by", orderType)
        .addParameter("service_code", serviceType)
        .addParameter("page_num", mPageNum + 1)
        .addParameter("page_size", PAGE_SIZE)
        .addParameter("patient_pk", Patient.getPK())
        .addParameter("keyword", mKeyword)
        .addParameter("keyword_type", mKeyWordType)
        .doGet(new KKHIOAgent(){
            @Override
            public void success(JSONObject json) {
                synchronized(this) {
                    // Called before the staleness check, so the footer stops loading even when the
                    // response is then dropped.
                    mResultListView.stopLoadMore();
                    // Drops the response if the page counter has moved or a newer request was
                    // sent. For example, changing a filter during a load-more raises
                    // mSearchRequestId, and the older reply is ignored.
                    if (mPageNum != pageNum || requestId != mSearchRequestId) {
                        return;
                    }
                    
                    if (mIsFirstLoad) {
                        mLoadingLayout.setVisibility(View.GONE);
                        mResultListView.setVisibility(View.VISIBLE);
                    }
                    
                    JSONObject meta = json.optJSONObject("meta");
                    
                    boolean hasResult = meta.optBoolean("has_result");
                    boolean hasNextPage = meta.optBoolean("has_next_page");
                    
                    // Pull-up loading stays enabled only while the server reports another page.
                    if (hasNextPage) {
                        mResultListView.setPullLoadEnable(true);
                    }
                    else {
                        mResultListView.setPullLoadEnable(false);
                    }
                    
                    // The page number is taken from the server. It drives both the clear check
                    // below and the page requested by the next load-more.
                    mPageNum = meta.optInt("page_num");
                    
                    /**
                     * 刷新条件
                     */
                    if (mIsFirstSearch) {
                        // The department options are built once per initData. Each specialty
                        // string becomes an entry, ticked when it equals mCurrentDepartment, with
                        // the all_department name counting as "".
                        mIsFirstSearch = false;
                        
                        JSONArray specialties = meta.optJSONArray("specialties");
                        
                        mDepartmentItems.clear();
                        
                        if (null != specialties && specialties.length() > 0) {
                            for (int i = 0 ; i < specialties.length(); i++ ) {
                                SearchDepartment department = new SearchDepartment(specialties.optString(i));
                                if (mCurrentDepartment.equals(ResUtil.getStringRes(R.string.all_department).equals(department.getName()) ? "" : department.getName())) {
                                    department.setStatus(true);
                                }
                                
                                mDepartmentItems.addItem(new DepartmentItem(department));
                            }
                        }
                        // Set on the list even when specialties is empty, so the panel shows an
                        // empty list rather than old entries.
                        mDepartmentListView.setAdapter(mDepartmentAdapter);
                    }
                    
                    // Page 1 replaces the earlier rows; later pages append to them.
                    if (mPageNum == 1) {
                        mResultItems.clear(); 
                    }
                    
                    // A first-load response that reports no result starts with a NO_RESULT row,
                    // even if doctors follow.
                    if (mIsFirstLoad && !hasResult) {
                        mResultItems.addItem(new SearchedDoctorItem(new SearchedDoctor(SearchedDoctor.ItemType.NO_RESULT)));
                    }
                    
                    JSONArray doctors = json.optJSONArray("objects");
                    
                    if (null != doctors && doctors.length() > 0) {
                        // When the page's first doctor is flagged is_other_area_first, a NO_RESULT
                        // row goes first. Every doctor flagged is_other_area_first is also
                        // preceded by an OTHER_AREA_TITLE row, and every is_top1 doctor by a TITLE
                        // row.
                        boolean fisrtOtherArea = doctors.optJSONObject(0).optBoolean("is_other_area_first");
                        if (fisrtOtherArea) {
                            mResultItems.addItem(new SearchedDoctorItem(new SearchedDoctor(SearchedDoctor.ItemType.NO_RESULT)));
                        }
                        for (int i = 0; i < doctors.length(); i++) {
                            JSONObject o = doctors.optJSONObject(i);
                            
                            if (o.optBoolean("is_other_area_first")) {
                                mResultItems.addItem(new SearchedDoctorItem(new SearchedDoctor(SearchedDoctor.ItemType.OTHER_AREA_TITLE)));
                            }
                            
                            if (o.optBoolean("is_top1")) {
                                mResultItems.addItem(new SearchedDoctorItem(new SearchedDoctor(SearchedDoctor.ItemType.TITLE)));
                            }
                            
                            mResultItems.addItem(new SearchedDoctorItem(new SearchedDoctor(o)));
                        }
                    }
                    
                    // The first page sets the adapter on the list and clears mIsFirstLoad; later
                    // pages only notify the adapter.
                    if (mIsFirstLoad) {
                        mIsFirstLoad = false;
                        mResultListView.setAdapter(mResultAdapter);
                    }
                    else {
                        mResultAdapter.notifyDataSetChanged();
                    }
                }
            }
            
            // Only restores visibility. mIsFirstLoad stays true after a failed first load, so the
            // next getSearchDoctors call, even a load-more, starts again at page one.
            @Override
            public void failure(boolean isTimeout, int errorCode,
                    String errorMsgToUser, JSONObject jsonObject) {
                super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                
                if (mIsFirstLoad) {
                    mLoadingLayout.setVisibility(View.GONE);
                    mResultListView.setVisibility(View.VISIBLE);
                }
            }
        });
    }
    
    /**
     * Not static because prepareView reads mCurrentSelectAreaPk. The selected area's row gets a
     * white background and all others get background_plan.
     */
    class AreaItem extends GenericListItem<SearchArea> {
        static final int LAYOUT = R.layout.item_4_search_area;
        public AreaItem(SearchArea area) {
            super(area, LAYOUT, false);
        }
        @Override
        public boolean isInteractive() {
            return false;
        }
        @Override
        public void prepareView(View view) {
            super.prepareView(view);
            SearchArea area = getData();
            ViewHolder holder = null;
            // The tag check reuses a holder from a recycled view and builds a new one when the tag
            // is missing or belongs to another row type. Each ViewHolder constructor stores itself
            // as the view's tag.
            if (view.getTag() != null && view.getTag() instanceof ViewHolder) {
                holder = (ViewHolder) view.getTag();
            } 
            else {
                holder = new ViewHolder(view);
            }
            
            if (mCurrentSelectAreaPk == area.getPk()) {
                view.setBackgroundColor(ResUtil.getResources().getColor(R.color.white));
            }
            else {
                view.setBackgroundColor(ResUtil.getResources().getColor(R.color.background_plan));
            }
            
            holder.districtView.setText(area.getName());
        }
        
        class ViewHolder {
            TextView districtView;
            
            public ViewHolder(View view) {
                districtView = (TextView) view.findViewById(R.id.district_name_tv);
                view.setTag(this);
            }
        }
    }
    
    /**
     * Hospital row: the name, plus a tick shown only when status is true. Group titles use
     * TitleItem instead.
     */
    static class HospitalItem extends GenericListItem<SearchHospital> {
        static final int LAYOUT = R.layout.item_4_search_hospital;
        public HospitalItem(SearchHospital hospital) {
            super(hospital, LAYOUT, false);
        }
        @Override
        public boolean isInteractive() {
            return false;
        }
        @Override
        public void prepareView(View view) {
            super.prepareView(view);
            SearchHospital hospital = getData();
            ViewHolder holder = null;
            if (view.getTag() != null && view.getTag() instanceof ViewHolder) {
                holder = (ViewHolder) view.getTag();
            } 
            else {
                holder = new ViewHolder(view);
            }
            holder.districtView.setText(hospital.getName());
            if (hospital.isStatus()) {
                holder.tickView.setVisibility(View.VISIBLE);
            }
            else {
                holder.tickView.setVisibility(View.GONE);
            }
        }
        
        class ViewHolder {
            TextView districtView;
            View tickView;
            
            public ViewHolder(View view) {
                districtView = (TextView) view.findViewById(R.id.district_name_tv);
                tickView = view.findViewById(R.id.status_icon);
                view.setTag(this);
            }
        }
    }
    
    /**
     * Department row: the name, plus a tick shown only when status is true, which the department
     * click handler keeps on a single entry.
     */
    static class DepartmentItem extends GenericListItem<SearchDepartment> {
        static final int LAYOUT = R.layout.item_4_search_department;
        public DepartmentItem(SearchDepartment department) {
            super(department, LAYOUT, false);
        }
        @Override
        public boolean isInteractive() {
            return false;
        }
        @Override
        public void prepareView(View view) {
            super.prepareView(view);
            SearchDepartment department = getData();
            ViewHolder holder = null;
            if (view.getTag() != null && view.getTag() instanceof ViewHolder) {
                holder = (ViewHolder) view.getTag();
            } 
            else {
                holder = new ViewHolder(view);
            }
            holder.districtView.setText(department.getName());
            if (department.isStatus()) {
                holder.tickView.setVisibility(View.VISIBLE);
            }
            else {
                holder.tickView.setVisibility(View.GONE);
            }
        }
        
        class ViewHolder {
            TextView districtView;
            View tickView;
            
            public ViewHolder(View view) {
                districtView = (TextView) view.findViewById(R.id.district_name_tv);
                tickView = view.findViewById(R.id.status_icon);
                view.setTag(this);
            }
        }
    }
    
    /**
     * Shared by the order and service lists: type icon, name, and a tick shown only for the entry
     * whose status is true.
     */
    static class OrderOrServiceItem extends GenericListItem<OrderOrService> {
        static final int LAYOUT = R.layout.item_4_search_type;
        public OrderOrServiceItem(OrderOrService order) {
            super(order, LAYOUT, false);
        }
        @Override
        public boolean isInteractive() {
            return false;
        }
        @Override
        public void prepareView(View view) {
            super.prepareView(view);
            OrderOrService order = getData();
            ViewHolder holder = null;
            if (view.getTag() != null && view.getTag() instanceof ViewHolder) {
                holder = (ViewHolder) view.getTag();
            } 
            else {
                holder = new ViewHolder(view);
            }
            holder.nameView.setText(order.getName());
            holder.typeIcon.setImageResource(order.getIconId());
            if (order.isStatus()) {
                holder.selectIcon.setVisibility(View.VISIBLE);
            }
            else {
                holder.selectIcon.setVisibility(View.GONE);
            }
        }
        
        class ViewHolder {
            ImageView typeIcon;
            ImageView selectIcon;
            TextView nameView;
            
            public ViewHolder(View view) {
                typeIcon = (ImageView) view.findViewById(R.id.type_icon);
                selectIcon = (ImageView) view.findViewById(R.id.status_icon);
                nameView = (TextView) view.findViewById(R.id.name_tv);
                view.setTag(this);
            }
        }
    }
    
    /**
     * One layout holds four blocks, and the row type shows exactly one of them: the other-area
     * title, the hot title, the no-result block or the doctor card.
     */
    static class SearchedDoctorItem extends GenericListItem<SearchedDoctor> {
        static final int LAYOUT = R.layout.item_4_searched_doctor;
        public SearchedDoctorItem(SearchedDoctor doctor) {
            super(doctor, LAYOUT, false);
        }
        @Override
        public boolean isInteractive() {
            return false;
        }
        @Override
        public void prepareView(View view) {
            super.prepareView(view);
            SearchedDoctor doctor = getData();
            ViewHolder holder = null;
            if (view.getTag() != null && view.getTag() instanceof ViewHolder) {
                holder = (ViewHolder) view.getTag();
            } 
            else {
                holder = new ViewHolder(view);
            }
            if (doctor.getType() == SearchedDoctor.ItemType.OTHER_AREA_TITLE) {
                holder.otherAreaItem.setVisibility(View.VISIBLE);
                holder.hotTitleItem.setVisibility(View.GONE);
                holder.searchedDoctorItem.setVisibility(View.GONE);
                holder.noResultItem.setVisibility(View.GONE);
            }
            else if (doctor.getType() == SearchedDoctor.ItemType.TITLE) {
                holder.otherAreaItem.setVisibility(View.GONE);
                holder.hotTitleItem.setVisibility(View.VISIBLE);
                holder.searchedDoctorItem.setVisibility(View.GONE);
                holder.noResultItem.setVisibility(View.GONE);
            }
            else if (doctor.getType() == SearchedDoctor.ItemType.NO_RESULT) {
                holder.otherAreaItem.setVisibility(View.GONE);
                holder.hotTitleItem.setVisibility(View.GONE);
                holder.searchedDoctorItem.setVisibility(View.GONE);
                holder.noResultItem.setVisibility(View.VISIBLE);
            }
            else if (doctor.getType() == SearchedDoctor.ItemType.DOCTOR) {
                holder.otherAreaItem.setVisibility(View.GONE);
                holder.hotTitleItem.setVisibility(View.GONE);
                holder.searchedDoctorItem.setVisibility(View.VISIBLE);
                holder.noResultItem.setVisibility(View.GONE);

                // Loads the avatar into the recycled ImageView, with the default head picture set
                // as its placeholder.
                ImageManager.imageLoader(doctor.getHeaderPic(), holder.headerPic, R.drawable.ic_headpic_dor_default);
                holder.nameView.setText(doctor.getName());
                holder.titleView.setText(doctor.getTitle());
                holder.departmentView.setText(doctor.getDepartment());
                holder.hospitalView.setText(doctor.getHospital());
                
                if (StringUtil.isNotBlank(doctor.getFeature()) ) {
                    holder.featureView.setVisibility(View.VISIBLE);
                    holder.featureView.setText(String.format(ResUtil.getStringRes(R.string.search_doctor_item_feature), doctor.getFeature()));
                }
                else {
                    holder.featureView.setVisibility(View.GONE);
                }
                
                // The level and speed area is hidden only when both the medal count and the reply
                // time are 0. Otherwise each half is shown or hidden on its own.
                if (doctor.getMedalCount() == 0 && doctor.getReplyTime() == 0) {
                    holder.levelAndSpeedLayout.setVisibility(View.GONE);
                }
                else {
                    holder.levelAndSpeedLayout.setVisibility(View.VISIBLE);
                    if (doctor.getMedalCount() == 0) {
                        holder.levelLayout.setVisibility(View.GONE);
                    }
                    else {
                        holder.levelLayout.setVisibility(View.VISIBLE);
                        holder.levelView.setText(String.format(ResUtil.getStringRes(R.string.search_doctor_item_help_patient_num), 
                                doctor.getMedalCount()));
                        holder.medalLevelIcon.setVisibility(View.VISIBLE);
                        // Level 0 hides the icon, and levels 1 to 3 pick brass, silver or gold.
                        // Any other value leaves the icon visible with whatever image the recycled
                        // view last had.
                        switch (doctor.getMedalLevel()) {
                        case 0:
                            holder.medalLevelIcon.setVisibility(View.GONE);
                            break;
                        case 1:
                            holder.medalLevelIcon.setImageResource(R.drawable.medal_level_brass);
                            break;
                        case 2:
                            holder.medalLevelIcon.setImageResource(R.drawable.medal_level_silver);
                            break;
                        case 3:
                            holder.medalLevelIcon.setImageResource(R.drawable.medal_level_gold);
                            break;

                        default:
                        	break;
                        }
                    }
                    // A reply time of 0 hides the speed half. Otherwise the time is formatted by
                    // DateTimeUtil.getLong2MinuteOrHour.
                    if (doctor.getReplyTime() == 0) {
                        holder.speedLayout.setVisibility(View.GONE);
                    }
                    else {
                        holder.speedLayout.setVisibility(View.VISIBLE);
                        holder.speedView.setText(String.format(ResUtil.getStringRes(R.string.search_doctor_item_average_reply_time), 
                                DateTimeUtil.getLong2MinuteOrHour(doctor.getReplyTime())));
                    }
                }
                
                // Reviews below 1 are hidden. Otherwise the value is formatted by
                // formatSearchDoctorReview and placed into the review template.
                if (doctor.getReview() < 1) {
                    holder.reviewView.setVisibility(View.GONE);
                }
                else {
                    holder.reviewView.setVisibility(View.VISIBLE);
                    String review = StringUtil.formatSearchDoctorReview(doctor.getReview());
                    holder.reviewView.setText(String.format(ResUtil.getStringRes(R.string.search_doctor_item_review), 
                            review));
                }
                
                // All five service icons are hidden first, because a recycled view may still show
                // the previous doctor's. Each code in getServices then turns one icon on, and OTH
                // and any unknown code both show the custom icon.
                holder.serviceMsgIcon.setVisibility(View.GONE);
                holder.servicePhoneIcon.setVisibility(View.GONE);
                holder.serviceCustomIcon.setVisibility(View.GONE);
                holder.serviceAppointmentIcon.setVisibility(View.GONE);
                holder.serviceMedicineIcon.setVisibility(View.GONE);
                
                if (null != doctor.getServices() && doctor.getServices().size() > 0) {
                    for (String type : doctor.getServices()) {
                        if (type.equals("APT")) {
                            holder.serviceAppointmentIcon.setVisibility(View.VISIBLE);
                        }
                        else if (type.equals("MSG")) {
                            holder.serviceMsgIcon.setVisibility(View.VISIBLE);
                        }
                        else if (type.equals("PHN")) {
                            holder.servicePhoneIcon.setVisibility(View.VISIBLE);
                        }
                        else if (type.equals("DRG")) {
                            holder.serviceMedicineIcon.setVisibility(View.VISIBLE);
                        }
                        else if (type.equals("OTH")) {
                            holder.serviceCustomIcon.setVisibility(View.VISIBLE);
                        }
                        else {
                            holder.serviceCustomIcon.setVisibility(View.VISIBLE);
                        }
                    }
                }
                    
            }
        }
        
        /**
         * Finds every sub-view of the doctor row once per inflated view, so prepareView only sets
         * values.
         */
        class ViewHolder {
            View searchedDoctorItem;
            View otherAreaItem;
            View hotTitleItem;
            View noResultItem;
            
            ImageView headerPic;
            TextView nameView;
            TextView titleView;
            ImageView serviceMsgIcon;
            ImageView servicePhoneIcon;
            ImageView serviceMedicineIcon;
            ImageView serviceCustomIcon;
            ImageView serviceAppointmentIcon;
            TextView departmentView;
            TextView hospitalView;
            TextView featureView;
            View levelAndSpeedLayout;
            View levelLayout;
            TextView levelView;
            View speedLayout;
            TextView speedView;
            TextView reviewView;
            ImageView medalLevelIcon;
            
            public ViewHolder(View view) {
                searchedDoctorItem = view.findViewById(R.id.searched_doctor_item);
                otherAreaItem = view.findViewById(R.id.other_area_title_item);
                hotTitleItem = view.findViewById(R.id.hot_title_item);
                noResultItem = view.findViewById(R.id.no_result_item);
                
                headerPic = (ImageView) view.findViewById(R.id.avatar_img);
                nameView = (TextView) view.findViewById(R.id.name_tv);
                titleView = (TextView) view.findViewById(R.id.title_tv);
                serviceMsgIcon = (ImageView) view.findViewById(R.id.service_msg_icon);
                servicePhoneIcon = (ImageView) view.findViewById(R.id.service_phone_icon);
                serviceMedicineIcon = (ImageView) view.findViewById(R.id.service_medicine_icon);
                serviceCustomIcon = (ImageView) view.findViewById(R.id.service_custom_icon);
                serviceAppointmentIcon = (ImageView) view.findViewById(R.id.service_appointment_icon);
                departmentView = (TextView) view.findViewById(R.id.department_tv);
                hospitalView = (TextView) view.findViewById(R.id.hospital_tv);
                featureView = (TextView) view.findViewById(R.id.feature_tv);
                levelAndSpeedLayout = view.findViewById(R.id.level_and_speed_layout);
                levelLayout = view.findViewById(R.id.level_layout);
                levelView = (TextView) view.findViewById(R.id.level_tv);
                speedLayout = view.findViewById(R.id.speed_layout);
                speedView = (TextView) view.findViewById(R.id.speed_tv);
                reviewView = (TextView) view.findViewById(R.id.review_tv);
                medalLevelIcon = (ImageView) view.findViewById(R.id.level_icon);
                
                view.setTag(this);
            }
        }
    }
    
    /**
     * Group title row. Its String is what HospitalAdapter.getPositionForSection matches against,
     * and the hospital click handler skips it.
     */
    static class TitleItem extends GenericListItem<String> {
        static final int LAYOUT = R.layout.item_4_hospital_group_title;
        
        public TitleItem(String title) {
            super(title, LAYOUT, false);
        }
        @Override
        public boolean isInteractive() {
            return false;
        }
        @Override
        public void prepareView(View view) {
            super.prepareView(view);
            String title = getData();
            ViewHolder holder = null;
            if (view.getTag() != null && view.getTag() instanceof ViewHolder) {
                holder = (ViewHolder) view.getTag();
            } 
            else {
                holder = new ViewHolder(view);
            }
            holder.titleView.setText(title);
        }
        
        class ViewHolder {
            TextView titleView;
            
            public ViewHolder(View view) {
                titleView = (TextView) view.findViewById(R.id.group_title);
                view.setTag(this);
            }
        }
    }
        
    /**
     * Section index for the hospital fast scroll. sectionList is the activity's mSections object
     * itself, so it tracks every rebuild. The constructor cast requires pData to be a
     * ComplexListItemCollection.
     */
    static class HospitalAdapter extends IndexedListAdapter {
        private ComplexListItemCollection<GenericListItem> contactItems;
        private List<String> sectionList;

        public HospitalAdapter(IGenericListItemCollection pData, List<String> sectionList) {
            super(pData);
            contactItems = (ComplexListItemCollection<GenericListItem>) pData;
            this.sectionList = sectionList;
        }

        /**
         * Returns the first character of each label, in the same order as mSections.
         */
        @Override
        public Object[] getSections() {
            String[] sections = new String[sectionList.size()];
            for (int i = 0; i < sectionList.size(); i++) {
                sections[i] = sectionList.get(i).substring(0, 1);
            }
            return sections;
        }

        /**
         * Walks from the requested section back toward 0. For each section above 0 it scans rows
         * from the top for the first title row whose upper-cased first character
         * StringMatcher.match accepts against the label's first character. Section 0 instead looks
         * for a title starting with a digit from 0 to 9. Hospital rows give an empty value and
         * never match, and 0 is returned when nothing matches. For example, with sections 热, A, B
         * and rows all, 热, P, A title, A, B title, B, a match on "B" returns 5.
         */
        @Override
        public int getPositionForSection(int sectionIndex) {
            for (int i = sectionIndex; i >= 0; i--) { // 从所选索引往前搜索
                for (int i1 = 0; i1 < getCount(); i1++) {
                    if (i == 0) { // 遍历到第一个索引时
                        for (int k = 0; k <= 9; k++) { // 匹配数字开头的分组
                            String value = "";
                            if (!(contactItems.getItem(i1).getData() instanceof SearchHospital)) {
                                value = ((String) contactItems.getItem(i1).getData()).toUpperCase(Locale.getDefault());
                            }
                            if (StringUtil.isNotBlank(value) 
                                    && StringMatcher.match(String.valueOf(value.charAt(0)), String.valueOf(k))) {
                                return i1;
                            }
                        }
                    } 
                    else {
                        String value = "";
                        if (!(contactItems.getItem(i1).getData() instanceof SearchHospital)) {
                            value = ((String) contactItems.getItem(i1).getData()).toUpperCase(Locale.getDefault());
                        }
                        if (StringUtil.isNotBlank(value) 
                                && StringMatcher.match(String.valueOf(value.charAt(0)),String.valueOf(sectionList.get(i).charAt(0)))) {
                            return i1;
                        }
                    }

                }
            }
            return 0;
        }

        /**
         * Always returns 0, whatever the scroll position.
         */
        @Override
        public int getSectionForPosition(int position) {
            return 0;
        }
    }
}
