/*
 * Runs a doctor search screen with four filter tabs (hospital by area, department, order,
 * service), each opening a drop-down panel, and a paged list of results. When a user picks a panel
 * entry, the choice is stored in fields, the panel closes through showTabView, and
 * getSearchDoctors runs again from page 1. initTabs resets every filter and requests areas, the
 * hospitals for area 0 and the specialties; it also builds the fixed order and service lists, so
 * it must run before the first search reads their selected items. Hospitals fetched per area are
 * kept in mHospitalCacheMap and regrouped into titled sections for the indexable list.
 * mIsFirstLoad decides whether a search reply replaces the result list or extends it.
 */
package com.alvitra.patient.fragment;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvitra.patient.R;
import com.alvitra.patient.activity.DoctorDetailActivity;
import com.alvitra.patient.activity.SearchDoctorInKeywordActivity;
import com.alvitra.patient.activity.SelectAreaActivity;
import com.alvitra.patient.app.BaseFragment;
import com.alvitra.patient.config.Preference;
import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.domain.event.UpdateLocationTextEvent;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.http.KKHVolleyClient;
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
 * Listens for clicks on the location and search buttons, the four tabs and the four panel
 * backgrounds; onClick dispatches every one of them by view id.
 */
public class SearchDoctorFragment extends BaseFragment implements
        View.OnClickListener {

    /**
     * Paged doctor results with an XList header and footer; pulling up past the footer calls
     * getSearchDoctors for the next page, and bindData turns pull-to-refresh off.
     */
    PullToRefreshListView mResultListView;

    ListView mDistrictListView;
    /**
     * Hospital panel list with fast scroll; its index comes from HospitalAdapter.getSections,
     * which reads mSections.
     */
    IndexableListView mHospitalListView;
    /**
     * Created only in the network branch of getSearchHospitals, over the shared mHospitalItems and
     * mSections; the cached branch sets this same instance again after refilling those
     * collections.
     */
    HospitalAdapter mHospitalAdapter;
    ListView mDepartmentListView;
    ListView mOrderListView;
    ListView mServiceListView;
    /**
     * Drop-down panel under the hospital tab, holding the district list and the hospital list side
     * by side; its visibility is the open or closed state that showTabView toggles.
     */
    View mDistrictConditionView;
    View mDepartmentConditionView;
    View mOrderConditionView;
    View mServiceConditionView;

    /**
     * Tab labels showing the current choice; hospital and department names are shortened by
     * maxLengthWithEllipsis with a limit of 4.
     */
    TextView mHospitalSelectView;
    TextView mDepartmentSelectView;
    TextView mOrderSelectView;
    TextView mServiceSelectView;

    /**
     * Arrow icons rotated to 180 degrees while their panel is open and back to 0 when it closes.
     */
    ImageView mHospitalSelectIcon;
    ImageView mDepartmentSelectIcon;
    ImageView mOrderSelectIcon;
    ImageView mServiceSelectIcon;

    /**
     * Its text is sent as the province parameter with every request, and replies are matched
     * against it so that answers meant for an earlier province are ignored.
     */
    TextView mLocationTextView;

    View mTabHospitalView;
    View mTabDepartmentView;
    View mTabOrderView;
    View mTabServiceView;

    /**
     * Spinner shown in place of the result list during a first-page search.
     */
    View mLoadingLayout;
    /**
     * Spinner shown in place of the hospital list while a hospital request is pending.
     */
    View mHospitalListLoadingLayout;

    /**
     * Number of doctors asked for per page.
     */
    private static final int PAGE_SIZE = 10;


    /**
     * Section keys in the order their title rows were added to mHospitalItems; HospitalAdapter
     * holds the same list, so clearing it here also empties the index.
     */
    List<String> mSections = new ArrayList<>();
    /**
     * District rows; each item's SearchArea carries the select flag that a district click sets.
     */
    ComplexListItemCollection<GenericListItem> mDistrictItems = new ComplexListItemCollection<>();
    GenericListAdapter mDistrictAdapter = new GenericListAdapter(mDistrictItems);
    /**
     * Hospital panel rows, mixing TitleItem rows (String data) with HospitalItem rows
     * (SearchHospital data); click and index code tell them apart with instanceof.
     */
    ComplexListItemCollection<GenericListItem> mHospitalItems = new ComplexListItemCollection<>();
    ComplexListItemCollection<GenericListItem> mDepartmentItems = new ComplexListItemCollection<>();
    GenericListAdapter mDepartmentAdapter = new GenericListAdapter(mDepartmentItems);
    /**
     * Order rows; getSearchDoctors takes the type of the item whose status is true as the
     * sequence_by parameter.
     */
    ComplexListItemCollection<GenericListItem> mOrderItems = new ComplexListItemCollection<>();
    GenericListAdapter mOrderAdapter = new GenericListAdapter(mOrderItems);
    /**
     * Service rows; the item whose status is true supplies the service_code parameter.
     */
    ComplexListItemCollection<GenericListItem> mServiceItems = new ComplexListItemCollection<>();
    GenericListAdapter mServiceAdapter = new GenericListAdapter(mServiceItems);
    /**
     * Result rows: doctors plus any TITLE and NO_RESULT marker rows built in getSearchDoctors.
     */
    ComplexListItemCollection<GenericListItem> mResultItems = new ComplexListItemCollection<>();
    GenericListAdapter mResultAdapter = new GenericListAdapter(mResultItems);
    /**
     * Area whose name goes into the area parameter; null sends an empty area, meaning no area
     * filter.
     */
    SearchArea mCurrentSelectArea;
    /**
     * Page number last reported by the server; each request asks for mPageNum + 1, and a first
     * load resets it to 0 so page 1 is asked for.
     */
    int mPageNum = 0;
    /**
     * True means the next search shows the loading layout, starts at page 1 and sets a fresh
     * adapter; the first successful reply sets it back to false.
     */
    boolean mIsFirstLoad = true;
    /**
     * Area highlighted in the district list and the one whose hospitals are shown; 0 is the state
     * after initTabs, and the startup hospital request uses pk 0.
     */
    long mCurrentSelectAreaPk = 0;
    /**
     * Hospital filter; an empty string means all hospitals, including when the "all hospital" row
     * is picked.
     */
    String mCurrentHospital = "";
    /**
     * Department filter; an empty string means all departments.
     */
    String mCurrentDepartment = "";
    /**
     * Area that was current when a hospital was last picked; a hospital list only restores that
     * hospital's tick while mCurrentSelectAreaPk equals this value.
     */
    long mLastSelectAreaPk = 0;
    /**
     * Area the district list falls back to when the hospital panel closes without a hospital being
     * picked. A district click stores the area it replaces here, and a hospital click commits the
     * current area.
     */
    long mLastSelectAreaPk4Area = 0;

    /**
     * Hospitals per area pk from earlier replies; filled by the network branch of
     * getSearchHospitals, read by its cached branch, and cleared by initTabs because entries
     * belong to one province.
     */
    HashMap<Long, ArrayList<SearchHospital>> mHospitalCacheMap = new HashMap<>();

    /**
     * Empty public constructor, as the Android framework needs to re-create a fragment.
     */
    public SearchDoctorFragment() {
    }

    /**
     * Inflates the screen without a parent and binds every view and listener; no data is loaded
     * until onActivityCreated.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_search, null);
        initViews(view);
        return view;
    }

    /**
     * initTabs has to come before getSearchDoctors because it fills the order and service lists
     * whose selected items become request parameters; bindData then enables load-more.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initTabs();
        bindData();
        mIsFirstLoad = true;
        getSearchDoctors();
    }

    /**
     * Hides both spinners when the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mLoadingLayout != null) {
            mLoadingLayout.setVisibility(View.GONE);
        }

        if (mHospitalListLoadingLayout != null) {
            mHospitalListLoadingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the title and the location label, and shows the location and search buttons, both of
     * which are handled by onClick.
     */
    private void initActionBar(View view) {
        View location = view.findViewById(R.id.location_layout);
        View btnSearch = view.findViewById(R.id.search_btn);
        TextView mTitle = (TextView) view.findViewById(R.id.title);
        mLocationTextView = (TextView) view.findViewById(R.id.location_tv);

        mTitle.setText(R.string.find_doctor);

        // A city the user chose wins; when that preference is blank, the stored current-location
        // city is shown, and the whole-country string is the default when that is missing too.
        if (StringUtil.isBlank(
                Preference.getString("tag_current_select_city"))) {
            mLocationTextView
                    .setText(Preference.getString(
                            "tag_current_location_city",
                            ResUtil.getStringRes(R.string.whole_country)));
        } else {
            mLocationTextView.setText(
                    Preference.getString("tag_current_select_city",
                            ResUtil.getStringRes(R.string.whole_country)));
        }
        location.setVisibility(View.VISIBLE);
        btnSearch.setVisibility(View.VISIBLE);

        location.setOnClickListener(this);
        btnSearch.setOnClickListener(this);
    }

    /**
     * Binds fields to layout views, then installs one item-click listener per panel list. Each
     * listener marks a single entry as selected, updates the tab label, starts a first-page search
     * and closes the panel.
     */
    private void initViews(View view) {
        initActionBar(view);
        mDistrictConditionView = view.findViewById(R.id.district_condition_layout);
        mDepartmentConditionView = view.findViewById(R.id.department_condition_layout);
        mOrderConditionView = view.findViewById(R.id.order_condition_layout);
        mServiceConditionView = view.findViewById(R.id.service_condition_layout);

        mHospitalSelectView = (TextView) view.findViewById(R.id.hospital_select_tv);
        mDepartmentSelectView = (TextView) view.findViewById(R.id.department_select_tv);
        mOrderSelectView = (TextView) view.findViewById(R.id.order_select_tv);
        mServiceSelectView = (TextView) view.findViewById(R.id.service_select_tv);

        mHospitalSelectIcon = (ImageView) view.findViewById(R.id.hospital_select_icon);
        mDepartmentSelectIcon = (ImageView) view.findViewById(R.id.department_select_icon);
        mOrderSelectIcon = (ImageView) view.findViewById(R.id.order_select_icon);
        mServiceSelectIcon = (ImageView) view.findViewById(R.id.service_select_icon);

        mDistrictListView = (ListView) view.findViewById(R.id.district_choose_list);
        mHospitalListView = (IndexableListView) view.findViewById(R.id.hospital_choose_list);
        mDepartmentListView = (ListView) view.findViewById(R.id.department_choose_list);
        mOrderListView = (ListView) view.findViewById(R.id.order_choose_list);
        mServiceListView = (ListView) view.findViewById(R.id.service_choose_list);
        mResultListView = (PullToRefreshListView) view.findViewById(R.id.result_list);
        mLoadingLayout = view.findViewById(R.id.loading_layout);
        mHospitalListLoadingLayout = view.findViewById(R.id.hospital_choose_list_loading_layout);

        // Fast scroll shows the index built from HospitalAdapter sections.
        mHospitalListView.setFastScrollEnabled(true);

        mDistrictConditionView.setOnClickListener(this);
        mDepartmentConditionView.setOnClickListener(this);
        mOrderConditionView.setOnClickListener(this);
        mServiceConditionView.setOnClickListener(this);

        XListViewFooter footer = new XListViewFooter(getActivity());
        XListViewHeader header = new XListViewHeader(getActivity());
        mResultListView.setHeaderView(header);
        mResultListView.setFooterView(footer);

        // Order choice is single-select: every status is cleared before the clicked entry is set,
        // so getSearchDoctors finds exactly one selected type.
        mOrderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                for (int i = 0; i < mOrderItems.count(); i++) {
                    ((OrderOrService) mOrderItems.getItem(i).getData()).setStatus(false);
                }

                // The clicked item's name is sent as the "order" value of an analytics event and
                // becomes the tab label.
                OrderOrService oos = (OrderOrService) mOrderItems.getItem(position).getData();
                oos.setStatus(true);
                Map<String, String> params = new HashMap<>();
                params.put("order", oos.getName());
                MobclickAgent.onEvent(getActivity(),
                        "Filter_Doctor_Order_Select", params);
                mOrderSelectView.setText(oos.getName());
                mOrderAdapter.notifyDataSetChanged();
                // A changed filter always restarts the search from page 1 with the loading layout.
                mIsFirstLoad = true;
                getSearchDoctors();
                // The order panel is open when one of its items is clicked, so this toggle closes
                // it and turns the arrow back.
                showTabView(mTabOrderView);
            }
        });

        // Same single-select flow as the order list, for the service filter, with the analytics
        // key "server".
        mServiceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                for (int i = 0; i < mServiceItems.count(); i++) {
                    ((OrderOrService) mServiceItems.getItem(i).getData()).setStatus(false);
                }

                OrderOrService oos = (OrderOrService) mServiceItems.getItem(position).getData();
                oos.setStatus(true);
                Map<String, String> params = new HashMap<>();
                params.put("server", oos.getName());
                MobclickAgent.onEvent(getActivity(),
                        "Filter_Doctor_Server_Select", params);
                mServiceSelectView.setText(oos.getName());
                mServiceAdapter.notifyDataSetChanged();
                mIsFirstLoad = true;
                getSearchDoctors();
                showTabView(mTabServiceView);
            }
        });

        // Picking a district only highlights it and loads its hospitals, with no search yet. The
        // filter is committed only when a hospital is then picked.
        mDistrictListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                for (int i = 0; i < mDistrictItems.count(); i++) {
                    ((SearchArea) mDistrictItems.getItem(i).getData()).setSelect(false);
                }

                SearchArea selectArea = (SearchArea) mDistrictItems.getItem(position).getData();
                selectArea.setSelect(true);
                long pk = selectArea.getPk();
                // Stores the area being replaced so that showTabView can bring it back if the
                // panel closes without a hospital pick. For example, with area 5 committed,
                // tapping area 7 stores 5 here and makes 7 current.
                mLastSelectAreaPk4Area = mCurrentSelectAreaPk;
                mCurrentSelectAreaPk = selectArea.getPk();
                mCurrentSelectArea = selectArea;
                mDistrictAdapter.notifyDataSetChanged();
                // Uses the cached hospital list for this pk when there is one, and fetches it
                // otherwise.
                getSearchHospitals(pk, true);
            }
        });

        // Title rows hold a String, so only SearchHospital rows act on a click.
        mHospitalListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mHospitalItems.getItem(position).getData() instanceof SearchHospital) {
                    SearchHospital hospital = (SearchHospital) mHospitalItems.getItem(position)
                            .getData();
                    // Picking "all hospital" inside a chosen area labels the tab with the area's
                    // name instead; with area pk 0 the label is "all hospital" itself.
                    if (ResUtil.getStringRes(R.string.all_hospital).equals(hospital.getName())
                            && mCurrentSelectAreaPk != 0) {
                        mHospitalSelectView.setText(StringUtil.maxLengthWithEllipsis(
                                        mCurrentSelectArea.getName(),
                                        4));
                    } else {
                        mHospitalSelectView.setText(
                                StringUtil.maxLengthWithEllipsis(hospital.getName(), 4));
                    }

                    // The "all hospital" row clears the hospital filter instead of sending its
                    // name.
                    mCurrentHospital = ResUtil.getStringRes(R.string.all_hospital)
                            .equals(hospital.getName()) ? "" : hospital.getName();
                    for (int i = 0; i < mHospitalItems.count(); i++) {
                        if (mHospitalItems.getItem(i).getData() instanceof SearchHospital) {
                            ((SearchHospital) mHospitalItems.getItem(i).getData())
                                    .setStatus(false);
                        }
                    }

                    // Commits the area: both last pks now equal the current one, so closing the
                    // panel does not revert, and reopening this area ticks the same hospital.
                    mLastSelectAreaPk = mCurrentSelectAreaPk;
                    mLastSelectAreaPk4Area = mCurrentSelectAreaPk;
                    // Refreshes the district rows so that the highlight follows the committed
                    // area.
                    mDistrictAdapter.notifyDataSetChanged();
                    Map<String, String> params = new HashMap<>();
                    params.put("hospital", hospital.getName());
                    MobclickAgent.onEvent(getActivity(),
                            "Filter_Doctor_Hospital_Select", params);
                    // Ticks the picked row only after all rows were cleared above, so one row at
                    // most carries the tick.
                    hospital.setStatus(true);
                    mHospitalAdapter.notifyDataSetChanged();
                    mIsFirstLoad = true;
                    getSearchDoctors();
                    showTabView(mTabHospitalView);
                }
            }
        });

        // Same single-select flow for departments; the "all department" row sends an empty
        // specialty.
        mDepartmentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SearchDepartment department = (SearchDepartment) mDepartmentItems.getItem(
                        position).getData();
                mDepartmentSelectView.setText(
                        StringUtil.maxLengthWithEllipsis(department.getName(), 4));
                mCurrentDepartment = ResUtil.getStringRes(R.string.all_department)
                        .equals(department.getName()) ? "" : department.getName();
                for (int i = 0; i < mDepartmentItems.count(); i++) {
                    ((SearchDepartment) mDepartmentItems.getItem(i).getData()).setStatus(false);
                }
                Map<String, String> params = new HashMap<>();
                params.put("specialty", department.getName());
                MobclickAgent.onEvent(getActivity(),
                        "Filter_Doctor_Specialty_Select", params);
                department.setStatus(true);
                mDepartmentAdapter.notifyDataSetChanged();
                mIsFirstLoad = true;
                getSearchDoctors();
                showTabView(mTabDepartmentView);
            }
        });

        // Pull-to-refresh is disabled in bindData, so onRefresh does nothing. onLoadMore relies on
        // mIsFirstLoad being false after the first reply, so the request asks for the page after
        // mPageNum.
        mResultListView.setXListViewListener(new PullToRefreshListView.IXListViewListener() {
            @Override
            public void onRefresh() {

            }

            @Override
            public void onLoadMore() {
                getSearchDoctors();
            }
        });

        mResultListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position 0 is the list header
                if (position > 0) {
                    // The list position is one ahead of the mResultItems index because of the
                    // header row.
                    if (mResultItems.getItem(position - 1)
                            .getData() instanceof SearchedDoctor) {
                        SearchedDoctor doctor = (SearchedDoctor) mResultItems
                                .getItem(position - 1).getData();
                        // Only doctor rows open the detail screen; TITLE and NO_RESULT marker rows
                        // ignore the tap.
                        if (doctor.getType() == SearchedDoctor.ItemType.DOCTOR) {
                            MobclickAgent.onEvent(myHandler.getActivity(),
                                    "Filter_Doctor_Result_Select");
                            Intent intent = new Intent(getActivity(), DoctorDetailActivity.class);
                            intent.putExtra("DOCTOR_ID", doctor.getPk());
                            startActivity(intent);
                        }
                    }
                }
            }
        });

        // Tab headers; clicking one goes through onClick to showTabView, which opens that tab's
        // panel and closes the others.
        mTabHospitalView = view.findViewById(R.id.tab_hospital);
        mTabDepartmentView = view.findViewById(R.id.tab_department);
        mTabOrderView = view.findViewById(R.id.tab_order);
        mTabServiceView = view.findViewById(R.id.tab_service);
        mTabHospitalView.setOnClickListener(this);
        mTabDepartmentView.setOnClickListener(this);
        mTabOrderView.setOnClickListener(this);
        mTabServiceView.setOnClickListener(this);
    }

    /**
     * Brings every filter back to its default: it closes any open panel, resets the labels and
     * filter fields, clears the hospital cache, starts the area, hospital and specialty requests,
     * and rebuilds the order and service lists. It is called at start-up and after a location
     * change.
     */
    private void initTabs() {
        if (mDistrictConditionView.getVisibility() == View.VISIBLE) {
            mDistrictConditionView.setVisibility(View.GONE);
            // A 1 ms rotation turns the arrow back almost at once without a visible animation.
            ObjectAnimator.ofFloat(mHospitalSelectIcon, "rotation", 180f, 0f).setDuration(1)
                    .start();
        }
        if (mDepartmentConditionView.getVisibility() == View.VISIBLE) {
            mDepartmentConditionView.setVisibility(View.GONE);
            ObjectAnimator.ofFloat(mDepartmentSelectIcon, "rotation", 180f, 0f).setDuration(1)
                    .start();
        }
        if (mServiceConditionView.getVisibility() == View.VISIBLE) {
            mServiceConditionView.setVisibility(View.GONE);
            ObjectAnimator.ofFloat(mServiceSelectIcon, "rotation", 180f, 0f).setDuration(1)
                    .start();
        }
        if (mOrderConditionView.getVisibility() == View.VISIBLE) {
            mOrderConditionView.setVisibility(View.GONE);
            ObjectAnimator.ofFloat(mOrderSelectIcon, "rotation", 180f, 0f).setDuration(1).start();
        }
        mHospitalSelectView.setText(R.string.all_hospital);
        mDepartmentSelectView.setText(R.string.all_department);
        mOrderSelectView.setText(R.string.default_order);
        mServiceSelectView.setText(R.string.all_service);
        mCurrentHospital = "";
        mCurrentDepartment = "";
        mCurrentSelectArea = null;
        // Both area pks are reset to 0 before the hospital request for pk 0, so its reply matches
        // the current area and fills the list.
        mCurrentSelectAreaPk = 0;
        mLastSelectAreaPk4Area = 0;
        mLastSelectAreaPk = 0;
        // Cached hospital lists belong to the previous province, so they are dropped before new
        // data is fetched.
        mHospitalCacheMap.clear();
        getSearchAreas();
        // Always goes to the network, because checkCache is false; pk 0 is the area state right
        // after reset.
        getSearchHospitals(0, false);
        getSearchSpecialties();

        // The first order entry starts selected, so the first search sends its type; the other
        // four start unselected.
        mOrderItems.clear();
        mOrderItems.addItem(new OrderOrServiceItem(
                new OrderOrService(R.drawable.sort_default_icon, ResUtil.getStringRes(
                        R.string.default_order),
                        true, OrderOrService.OrderType.ORDER_DEF)));
        mOrderItems.addItem(new OrderOrServiceItem(
                new OrderOrService(R.drawable.sort_reply_time, ResUtil.getStringRes(
                        R.string.reply_fastest),
                        false, OrderOrService.OrderType.ORDER_REP)));
        mOrderItems.addItem(new OrderOrServiceItem(
                new OrderOrService(R.drawable.sort_rate, ResUtil.getStringRes(
                        R.string.review_highest),
                        false, OrderOrService.OrderType.ORDER_REN)));
        mOrderItems.addItem(new OrderOrServiceItem(
                new OrderOrService(R.drawable.sort_popular, ResUtil.getStringRes(
                        R.string.most_welcome),
                        false, OrderOrService.OrderType.ORDER_MDL)));
        mOrderItems.addItem(new OrderOrServiceItem(
                new OrderOrService(R.drawable.sort_title, ResUtil.getStringRes(
                        R.string.doctor_level),
                        false, OrderOrService.OrderType.ORDER_TIL)));
        mOrderListView.setAdapter(mOrderAdapter);

        // The service list is rebuilt the same way, with "all service" starting selected.
        mServiceItems.clear();
        mServiceItems.addItem(new OrderOrServiceItem(
                new OrderOrService(R.drawable.service_all, ResUtil.getStringRes(
                        R.string.all_service), true,
                        OrderOrService.ServiceType.SERVICE_ALL)));
        mServiceItems.addItem(new OrderOrServiceItem(
                new OrderOrService(R.drawable.service_appt_gray, ResUtil.getStringRes(
                        R.string.srv_by_appoint), false,
                        OrderOrService.ServiceType.SERVICE_APT)));
        mServiceItems.addItem(new OrderOrServiceItem(
                new OrderOrService(R.drawable.service_medicine, ResUtil.getStringRes(
                        R.string.srv_by_drug), false,
                        OrderOrService.ServiceType.SERVICE_DRG)));
        mServiceItems.addItem(new OrderOrServiceItem(
                new OrderOrService(R.drawable.service_call_gray, ResUtil.getStringRes(
                        R.string.consult_by_phone), false,
                        OrderOrService.ServiceType.SERVICE_PHN)));
        mServiceItems.addItem(new OrderOrServiceItem(
                new OrderOrService(R.drawable.service_msg_gray, ResUtil.getStringRes(
                        R.string.consult_by_message), false,
                        OrderOrService.ServiceType.SERVICE_MSG)));
        mServiceItems.addItem(new OrderOrServiceItem(
                new OrderOrService(R.drawable.service_custom_gray, ResUtil.getStringRes(
                        R.string.other_service), false,
                        OrderOrService.ServiceType.SERVICE_OTH)));
        mServiceListView.setAdapter(mServiceAdapter);
    }

    /**
     * Results load page by page through the footer; pull-to-refresh is off.
     */
    private void bindData() {
        mResultListView.setPullLoadEnable(true);
        mResultListView.setPullRefreshEnable(false);
    }

    /**
     * Runs the panels as an accordion: the selected tab first closes each of the other three open
     * panels and then toggles its own. Callers pass a tab view, never a panel, because the switch
     * is on tab ids.
     */
    private void showTabView(View view) {
        switch (view.getId()) {
            case R.id.tab_hospital:
                if (mDepartmentConditionView.getVisibility() == View.VISIBLE) {
                    mDepartmentConditionView.setVisibility(View.GONE);
                    ObjectAnimator.ofFloat(mDepartmentSelectIcon, "rotation", 180f, 0f)
                            .setDuration(1).start();
                }

                if (mServiceConditionView.getVisibility() == View.VISIBLE) {
                    mServiceConditionView.setVisibility(View.GONE);
                    ObjectAnimator.ofFloat(mServiceSelectIcon, "rotation", 180f, 0f)
                            .setDuration(1).start();
                }

                if (mOrderConditionView.getVisibility() == View.VISIBLE) {
                    mOrderConditionView.setVisibility(View.GONE);
                    ObjectAnimator.ofFloat(mOrderSelectIcon, "rotation", 180f, 0f)
                            .setDuration(1).start();
                }

                // Closing the hospital panel may undo a district tap that was not followed by a
                // hospital pick.
                if (mDistrictConditionView.getVisibility() == View.VISIBLE) {
                    mDistrictConditionView.setVisibility(View.GONE);
                    ObjectAnimator.ofFloat(mHospitalSelectIcon, "rotation", 180f, 0f)
                            .setDuration(1).start();
                    // Continuing the example with area 5 committed and area 7 tapped: current 7
                    // differs from 5, so current returns to 5. The matching SearchArea is looked
                    // up again by pk, and mCurrentSelectArea stays null when no district row has
                    // that pk.
                    if (mCurrentSelectAreaPk != mLastSelectAreaPk4Area) {
                        mCurrentSelectAreaPk = mLastSelectAreaPk4Area;
                        mCurrentSelectArea = null;
                        for (int i = 0; i < mDistrictItems.count(); i++) {
                            SearchArea area = (SearchArea) mDistrictItems.getItem(i).getData();
                            if (area.getPk() == mCurrentSelectAreaPk) {
                                mCurrentSelectArea = area;
                            }
                        }
                    }
                    // Repaints the district rows so that the highlight follows the restored pk.
                    mDistrictAdapter.notifyDataSetChanged();
                } else {
                    // The panel opens with whatever district and hospital rows were last built.
                    mDistrictConditionView.setVisibility(View.VISIBLE);
                    ObjectAnimator.ofFloat(mHospitalSelectIcon, "rotation", 0f, 180f)
                            .setDuration(1).start();
                }
                break;
            case R.id.tab_department:
                if (mServiceConditionView.getVisibility() == View.VISIBLE) {
                    mServiceConditionView.setVisibility(View.GONE);
                    ObjectAnimator.ofFloat(mServiceSelectIcon, "rotation", 180f, 0f)
                            .setDuration(1).start();
                }
                if (mOrderConditionView.getVisibility() == View.VISIBLE) {
                    mOrderConditionView.setVisibility(View.GONE);
                    ObjectAnimator.ofFloat(mOrderSelectIcon, "rotation", 180f, 0f)
                            .setDuration(1).start();
                }
                if (mDistrictConditionView.getVisibility() == View.VISIBLE) {
                    mDistrictConditionView.setVisibility(View.GONE);
                    ObjectAnimator.ofFloat(mHospitalSelectIcon, "rotation", 180f, 0f)
                            .setDuration(1).start();
                }
                if (mDepartmentConditionView.getVisibility() == View.VISIBLE) {
                    mDepartmentConditionView.setVisibility(View.GONE);
                    ObjectAnimator.ofFloat(mDepartmentSelectIcon, "rotation", 180f, 0f)
                            .setDuration(1).start();
                } else {
                    mDepartmentConditionView.setVisibility(View.VISIBLE);
                    ObjectAnimator.ofFloat(mDepartmentSelectIcon, "rotation", 0f, 180f)
                            .setDuration(1).start();
                }
                break;
            case R.id.tab_order:
                if (mDepartmentConditionView.getVisibility() == View.VISIBLE) {
                    mDepartmentConditionView.setVisibility(View.GONE);
                    ObjectAnimator.ofFloat(mDepartmentSelectIcon, "rotation", 180f, 0f)
                            .setDuration(1).start();
                }
                if (mServiceConditionView.getVisibility() == View.VISIBLE) {
                    mServiceConditionView.setVisibility(View.GONE);
                    ObjectAnimator.ofFloat(mServiceSelectIcon, "rotation", 180f, 0f)
                            .setDuration(1).start();
                }
                if (mDistrictConditionView.getVisibility() == View.VISIBLE) {
                    mDistrictConditionView.setVisibility(View.GONE);
                    ObjectAnimator.ofFloat(mHospitalSelectIcon, "rotation", 180f, 0f)
                            .setDuration(1).start();
                }
                if (mOrderConditionView.getVisibility() == View.VISIBLE) {
                    mOrderConditionView.setVisibility(View.GONE);
                    ObjectAnimator.ofFloat(mOrderSelectIcon, "rotation", 180f, 0f)
                            .setDuration(1).start();
                } else {
                    mOrderConditionView.setVisibility(View.VISIBLE);
                    ObjectAnimator.ofFloat(mOrderSelectIcon, "rotation", 0f, 180f)
                            .setDuration(1).start();
                }
                break;
            case R.id.tab_service:
                if (mDepartmentConditionView.getVisibility() == View.VISIBLE) {
                    mDepartmentConditionView.setVisibility(View.GONE);
                    ObjectAnimator.ofFloat(mDepartmentSelectIcon, "rotation", 180f, 0f)
                            .setDuration(1).start();
                }
                if (mOrderConditionView.getVisibility() == View.VISIBLE) {
                    mOrderConditionView.setVisibility(View.GONE);
                    ObjectAnimator.ofFloat(mOrderSelectIcon, "rotation", 180f, 0f).setDuration(1)
                            .start();
                }
                if (mDistrictConditionView.getVisibility() == View.VISIBLE) {
                    mDistrictConditionView.setVisibility(View.GONE);
                    ObjectAnimator.ofFloat(mHospitalSelectIcon, "rotation", 180f, 0f)
                            .setDuration(1).start();
                }
                if (mServiceConditionView.getVisibility() == View.VISIBLE) {
                    mServiceConditionView.setVisibility(View.GONE);
                    ObjectAnimator.ofFloat(mServiceSelectIcon, "rotation", 180f, 0f)
                            .setDuration(1).start();
                } else {
                    mServiceConditionView.setVisibility(View.VISIBLE);
                    ObjectAnimator.ofFloat(mServiceSelectIcon, "rotation", 0f, 180f)
                            .setDuration(1).start();
                }

                break;
        }
    }

    /**
     * A single handler for every clickable view this fragment registers. Tab clicks log an
     * analytics event before toggling, and clicks on a panel background toggle the matching panel
     * without logging.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.location_layout:
                MobclickAgent.onEvent(myHandler.getActivity(),
                        "Search_Doctor_Location_Click");
                // Opens area selection; the new location returns through the
                // UpdateLocationTextEvent handled by onEvent.
                Intent intent = new Intent(getActivity(), SelectAreaActivity.class);
                startActivity(intent);
                break;
            case R.id.search_btn:
                MobclickAgent.onEvent(myHandler.getActivity(),
                        "Search_Doctor_Search_Click");
                Intent searchIntent = new Intent(getActivity(),
                        SearchDoctorInKeywordActivity.class);
                // The keyword search screen gets the location text currently shown.
                searchIntent.putExtra("location", mLocationTextView.getText().toString());
                startActivity(searchIntent);
                break;
            case R.id.tab_hospital:
                MobclickAgent.onEvent(myHandler.getActivity(),
                        "Filter_Doctor_Hospital_Click");
                showTabView(v);
                break;
            case R.id.tab_department:
                MobclickAgent.onEvent(myHandler.getActivity(),
                        "Filter_Doctor_Specialty_Click");
                showTabView(v);
                break;
            case R.id.tab_order:
                MobclickAgent.onEvent(myHandler.getActivity(), "Filter_Doctor_Order_Click");
                showTabView(v);
                break;
            // A tap on the panel area outside its list closes the open panel.
            case R.id.district_condition_layout:
                showTabView(mTabHospitalView);
                break;
            case R.id.department_condition_layout:
                showTabView(mTabDepartmentView);
                break;
            case R.id.order_condition_layout:
                showTabView(mTabOrderView);
                break;
            case R.id.tab_service:
                MobclickAgent.onEvent(myHandler.getActivity(),
                        "Filter_Doctor_Server_Click");
                showTabView(v);
                break;
            case R.id.service_condition_layout:
                showTabView(mTabServiceView);
                break;
        }
    }

    /**
     * Reduces a hospital's spelling to its index key: the upper-cased first character when it is a
     * letter A to Z, otherwise "其他". For example, "beida" gives "B", while "3rd" or a blank string
     * gives "其他". sortKey must not be null, since trim is called on it.
     */
    public static String getSortKey(String sortKey) {
        String sort = sortKey.trim();
        if (StringUtil.isNotBlank(sort)) {
            String s = sort.substring(0, 1).toUpperCase();
            if (s.matches("[A-Z]")) { // 判断首字母是否是英文字母
                return s;
            }
        }
        return "其他";
    }

    /**
     * Loads the districts of the province shown in the location label and replaces the district
     * rows, then sets the adapter again.
     */
    private void getSearchAreas() {
        KKHVolleyClient.newConnection("search/options/areas/")
                .addParameter("province", mLocationTextView.getText().toString())
                .doGet(new KKHIOAgent() {
                    @Override
                    public void success(JSONObject json) {
                        JSONObject meta = json.optJSONObject("meta");
                        String province = meta.optString("province");
                        // The reply echoes its province in meta; when the label has changed since
                        // the request, the reply is dropped and the district rows are left
                        // untouched.
                        if (mLocationTextView
                                .getText().toString().equals(province)) {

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
                    }
                });
    }

    /**
     * Fills the hospital panel for area pk, from the cache when checkCache is set and an entry
     * exists, and from the network otherwise. Both branches group the rows the same way: the "all
     * hospital" row in server order, then a "热" title with the hot hospitals, then one title per
     * sort key in the order keys first appear, then the "其他" group last. Hot hospitals therefore
     * appear twice. For example, All, A1 (hot, "anzhen"), B1 ("beida") and C ("3rd") give the rows
     * All, 热, A1, A, A1, B, B1, 其他, C, with sections [热, A, B, 其他].
     */
    private void getSearchHospitals(long pk, boolean checkCache) {
        if (checkCache && mHospitalCacheMap.containsKey(pk)) {
            mHospitalListView.setVisibility(View.VISIBLE);
            mHospitalListLoadingLayout.setVisibility(View.GONE);
            ArrayList<SearchHospital> hospitals = mHospitalCacheMap.get(pk);
            mHospitalItems.clear();
            mSections.clear();
            // Ticks on cached objects are cleared first, since these are the same objects ticked
            // earlier and would otherwise keep an old selection.
            if (null != hospitals && hospitals.size() > 0) {
                for (int i = 0; i < hospitals.size(); i++) {
                    hospitals.get(i).setStatus(false);
                }
                boolean found = false;
                for (int i = 0; i < hospitals.size(); i++) {
                    SearchHospital hospital = hospitals.get(i);
                    String s =
                            ResUtil.getStringRes(R.string.all_hospital).equals(hospital.getName())
                                    ? "" : hospital.getName();
                    // The previously picked hospital is ticked again only while the shown area is
                    // the one where it was picked; in another area, a hospital with the same name
                    // is not ticked.
                    if (mCurrentSelectAreaPk == mLastSelectAreaPk && s.equals(mCurrentHospital)) {
                        hospital.setStatus(true);
                        found = true;
                    }
                }

                for (int i = 0; i < hospitals.size(); i++) {
                    SearchHospital hospital = hospitals.get(i);

                    // When no hospital was matched, the "all hospital" row gets the tick, provided
                    // StringUtil.isBlank holds for mCurrentSelectArea.
                    if (!found && StringUtil.isBlank(mCurrentSelectArea)
                            && ResUtil.getStringRes(R.string.all_hospital).equals(hospital.getName())) {
                        hospital.setStatus(true);
                    }

                    if (ResUtil.getStringRes(R.string.all_hospital).equals(hospital.getName())) {
                        mHospitalItems.addItem(new HospitalItem(hospital));
                    } else if (hospital.isHot()) {
                        if (!mSections.contains("热")) {
                            mSections.add("热");
                            mHospitalItems.addItem(new TitleItem("热"));
                        }
                        mHospitalItems.addItem(new HospitalItem(hospital));
                    }
                }

                // Hospitals whose key is "其他" are held back so their group follows every letter
                // group.
                ArrayList<SearchHospital> others = new ArrayList<>();
                for (int i = 0; i < hospitals.size(); i++) {
                    SearchHospital hospital = hospitals.get(i);
                    if (!ResUtil.getStringRes(R.string.all_hospital).equals(hospital.getName())) {
                        String key = getSortKey(hospital.getSpell());
                        if ("其他".equals(key)) {
                            others.add(hospital);
                        } else {
                            if (!mSections.contains(key)) {
                                mSections.add(key);
                                mHospitalItems.addItem(new TitleItem(key));
                            }
                            mHospitalItems.addItem(new HospitalItem(hospital));
                        }
                    }
                }

                if (others.size() > 0) {
                    mHospitalItems.addItem(new TitleItem("其他"));
                    mSections.add("其他");
                    for (int i = 0; i < others.size(); i++) {
                        mHospitalItems.addItem(new HospitalItem(others.get(i)));
                    }
                }
            } else {
                // An empty cached entry is removed, so the next selection of this area goes to the
                // network.
                mHospitalCacheMap.remove(pk);
            }
            // mHospitalAdapter is reused here over the refilled shared collections.
            mHospitalListView.setAdapter(mHospitalAdapter);
        } else {
            // The network branch shows the spinner in place of the list until the reply or
            // failure.
            mHospitalListView.setVisibility(View.GONE);
            mHospitalListLoadingLayout.setVisibility(View.VISIBLE);
            // The label is captured now so that a reply arriving after a province change can be
            // recognised and dropped.
            final String locationStr = mLocationTextView.getText().toString();
            KKHVolleyClient.newConnection("search/options/hospitals/")
                    .addParameter("province", mLocationTextView.getText().toString())
                    .addParameter("area_pk", pk)
                    .doGet(new KKHIOAgent() {
                        @Override
                        public void success(JSONObject json) {
                            mHospitalListView.setVisibility(View.VISIBLE);
                            mHospitalListLoadingLayout.setVisibility(View.GONE);
                            if (mLocationTextView.getText().toString().equals(locationStr)) {
                                JSONArray array = json.optJSONArray("objects");
                                // The rows are cleared only when the reply is for the area still
                                // shown; a reply for an area the user has left must not erase the
                                // rows now on screen.
                                if (pk == mCurrentSelectAreaPk) {
                                    mHospitalItems.clear();
                                    mSections.clear();
                                }
                                boolean found = false;
                                ArrayList<SearchHospital> hospitals = new ArrayList<>();
                                if (null != array && array.length() > 0) {
                                    for (int i = 0; i < array.length(); i++) {
                                        SearchHospital hospital = new SearchHospital(
                                                array.optJSONObject(i));
                                        String hospitalName = ResUtil.getStringRes(R.string.all_hospital)
                                                .equals(hospital.getName())
                                                ? "" : hospital.getName();
                                        if (mCurrentSelectAreaPk == mLastSelectAreaPk
                                                && hospitalName.equals(mCurrentHospital)) {
                                            hospital.setStatus(true);
                                            found = true;
                                        }
                                        hospitals.add(hospital);
                                    }
                                    // The list is cached before the area check, so a late reply
                                    // for an area the user has left still serves a later cache
                                    // hit. An empty reply is not cached.
                                    mHospitalCacheMap.put(pk, hospitals);
                                    // A reply for an area that is no longer current stops here,
                                    // after the spinner was hidden and the cache was filled, and
                                    // leaves the visible list unchanged.
                                    if (pk != mCurrentSelectAreaPk) {
                                        return;
                                    }

                                    for (int i = 0; i < hospitals.size(); i++) {
                                        SearchHospital hospital = hospitals.get(i);
                                        if (!found && StringUtil.isBlank(mCurrentSelectArea)
                                                && ResUtil.getStringRes(R.string.all_hospital)
                                                .equals(hospital.getName())) {
                                            hospital.setStatus(true);
                                        }

                                        if (ResUtil.getStringRes(R.string.all_hospital).equals(
                                                hospital.getName())) {
                                            mHospitalItems.addItem(new HospitalItem(hospital));
                                        } else if (hospital.isHot()) {
                                            if (!mSections.contains("热")) {
                                                mSections.add("热");
                                                mHospitalItems.addItem(new TitleItem("热"));
                                            }
                                            mHospitalItems.addItem(new HospitalItem(hospital));
                                        }
                                    }

                                    ArrayList<SearchHospital> others = new ArrayList<>();
                                    for (int i = 0; i < hospitals.size(); i++) {
                                        SearchHospital hospital = hospitals.get(i);
                                        if (!ResUtil.getStringRes(R.string.all_hospital).equals(
                                                hospital.getName())) {
                                            String key = getSortKey(hospital.getSpell());
                                            if ("其他".equals(key)) {
                                                others.add(hospital);
                                            } else {
                                                if (!mSections.contains(key)) {
                                                    mSections.add(key);
                                                    mHospitalItems.addItem(new TitleItem(key));
                                                }
                                                mHospitalItems.addItem(new HospitalItem(hospital));
                                            }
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

                                // A new adapter is built over the same shared collections and
                                // replaces the one in the list view.
                                mHospitalAdapter = new HospitalAdapter(mHospitalItems, mSections);
                                mHospitalListView.setAdapter(mHospitalAdapter);
                            }
                        }

                        // On failure the list is shown again, and the server's message appears as
                        // a toast when it is not blank; nothing is cached, so choosing the area
                        // again retries.
                        @Override
                        public void failure(boolean isTimeout, int errorCode,
                                String errorMsgToUser, JSONObject jsonObject) {
                            super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                            mHospitalListView.setVisibility(View.VISIBLE);
                            mHospitalListLoadingLayout.setVisibility(View.GONE);
                            if (StringUtil.isNotBlank(errorMsgToUser)) {
                                ToastUtil.showShort(getActivity(), errorMsgToUser);
                            }
                        }
                    });
        }
    }

    /**
     * Loads the department names; each array entry is a plain string. The "all department" entry
     * starts ticked to match the tab label set by initTabs.
     */
    private void getSearchSpecialties() {
        KKHVolleyClient.newConnection("search/options/specialties/")
                .doGet(new KKHIOAgent() {
                    @Override
                    public void success(JSONObject json) {
                        JSONArray array = json.optJSONArray("objects");
                        mDepartmentItems.clear();
                        if (null != array && array.length() > 0) {
                            for (int i = 0; i < array.length(); i++) {
                                SearchDepartment department = new SearchDepartment(
                                        array.optString(i));
                                if (ResUtil.getStringRes(R.string.all_department)
                                        .equals(department.getName())) {
                                    department.setStatus(true);
                                }
                                mDepartmentItems.addItem(new DepartmentItem(department));
                            }
                        }
                        mDepartmentListView.setAdapter(mDepartmentAdapter);
                    }
                });
    }

    /**
     * Sends one page of the search using every current filter, and merges the reply into
     * mResultItems. A first load shows the spinner and resets the page to 0, so page 1 is asked
     * for; later calls ask for mPageNum + 1. For example, after a first reply reports page_num 1,
     * the next load-more sends page_num 2.
     */
    private void getSearchDoctors() {
        if (mIsFirstLoad) {
            mLoadingLayout.setVisibility(View.VISIBLE);
            mResultListView.setVisibility(View.GONE);
            mPageNum = 0;
        }

        String orderType = "";
        String serviceType = "";

        // Takes the type of the selected order item; if none were selected the empty string is
        // sent, and if several were, the last one wins.
        for (int i = 0; i < mOrderItems.count(); i++) {
            OrderOrService oos = (OrderOrService) mOrderItems.getItem(i).getData();
            if (oos.isStatus()) {
                orderType = oos.getType();
            }
        }

        for (int i = 0; i < mServiceItems.count(); i++) {
            OrderOrService oos = (OrderOrService) mServiceItems.getItem(i).getData();
            if (oos.isStatus()) {
                serviceType = oos.getType();
            }
        }

        // The area parameter is empty when no area is set or when the "all district" area is
        // chosen; an empty hospital or specialty likewise means no filter.
        KKHVolleyClient.newConnection("search/doctors/v2/")
                .addParameter("province", mLocationTextView.getText().toString())
                .addParameter("area",
                        mCurrentSelectArea == null ? "" : ResUtil.getStringRes(
                                R.string.all_district).equals(mCurrentSelectArea.getName())
                                ? "" : mCurrentSelectArea.getName())
                .addParameter("hospital", mCurrentHospital)
                .addParameter("specialty", mCurrentDepartment)
                .addParameter("sequence_by", orderType)
                .addParameter("service_code", serviceType)
                .addParameter("page_num", mPageNum + 1)
                .addParameter("page_size", PAGE_SIZE)
                .addParameter("patient_pk", Patient.getPK())
                .addParameter("keyword", "")
                .doGet(new KKHIOAgent() {
                    @Override
                    public void success(JSONObject json) {
                        synchronized (this) {
                            mResultListView.stopLoadMore();

                            if (mIsFirstLoad) {
                                mLoadingLayout.setVisibility(View.GONE);
                                mResultListView.setVisibility(View.VISIBLE);
                            }

                            JSONObject meta = json.optJSONObject("meta");
                            boolean hasResult = meta.optBoolean("has_result");
                            boolean hasNextPage = meta.optBoolean("has_next_page");
                            // Load-more stays available only while the server reports a further
                            // page.
                            if (hasNextPage) {
                                mResultListView.setPullLoadEnable(true);
                            } else {
                                mResultListView.setPullLoadEnable(false);
                            }
                            // The server's page number, not the requested one, becomes the base
                            // for the next request.
                            mPageNum = meta.optInt("page_num");

                            // Page 1 clears the old rows, so a first-page reply replaces the list
                            // and later pages append to it.
                            if (mPageNum == 1) {
                                mResultItems.clear();
                            }

                            // A first-page reply without results starts with a NO_RESULT marker
                            // row; any doctors sent in objects are still appended after it.
                            if (mIsFirstLoad && !hasResult) {
                                mResultItems.addItem(new SearchedDoctorItem(
                                        new SearchedDoctor(SearchedDoctor.ItemType.NO_RESULT)));
                            }

                            JSONArray doctors = json.optJSONArray("objects");
                            if (null != doctors && doctors.length() > 0) {
                                for (int i = 0; i < doctors.length(); i++) {
                                    JSONObject o = doctors.optJSONObject(i);
                                    // A doctor flagged is_top1 gets a TITLE marker row before it,
                                    // but only when has_result is true.
                                    if (o.optBoolean("is_top1") && hasResult) {
                                        mResultItems.addItem(new SearchedDoctorItem(
                                                new SearchedDoctor(SearchedDoctor.ItemType.TITLE)));
                                    }
                                    mResultItems.addItem(
                                            new SearchedDoctorItem(new SearchedDoctor(o)));
                                }
                            }

                            // The first reply sets the adapter and clears mIsFirstLoad; later
                            // pages only notify the adapter.
                            if (mIsFirstLoad) {
                                mIsFirstLoad = false;
                                mResultListView.setAdapter(mResultAdapter);
                            } else {
                                mResultAdapter.notifyDataSetChanged();
                            }
                        }
                    }

                    // After a failure mIsFirstLoad is left unchanged, so a failed first load keeps
                    // it true, and the next call again starts from page 1 with the spinner.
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
     * Handles an UpdateLocationTextEvent. The label is set first because initTabs and
     * getSearchDoctors send its text as the province, and every filter is reset before the
     * first-page search.
     */
    public void onEvent(UpdateLocationTextEvent event) {
        mLocationTextView.setText(event.getLocation());
        initTabs();
        mIsFirstLoad = true;
        getSearchDoctors();
    }

    /**
     * Inner, non-static, because it reads mCurrentSelectAreaPk: the highlighted district gets a
     * white background and the others background_plan.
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

            ViewHolder holder;
            // Recycled row views keep their ViewHolder in the tag, so the child views are looked
            // up only once; a new holder stores itself in the tag.
            if (view.getTag() != null && view.getTag() instanceof ViewHolder) {
                holder = (ViewHolder) view.getTag();
            } else {
                holder = new ViewHolder(view);
            }

            if (mCurrentSelectAreaPk == area.getPk()) {
                view.setBackgroundColor(ResUtil.getResources().getColor(R.color.white));
            } else {
                view.setBackgroundColor(
                        ResUtil.getResources().getColor(R.color.background_plan));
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
     * Hospital row showing the name, with a tick when its status is set.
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

            ViewHolder holder;
            if (view.getTag() != null && view.getTag() instanceof ViewHolder) {
                holder = (ViewHolder) view.getTag();
            } else {
                holder = new ViewHolder(view);
            }

            holder.districtView.setText(hospital.getName());
            if (hospital.isStatus()) {
                holder.tickView.setVisibility(View.VISIBLE);
            } else {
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
     * Group title row in the hospital list; its String data is the section key that
     * HospitalAdapter matches when jumping to a section.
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

            ViewHolder holder;
            if (view.getTag() != null && view.getTag() instanceof ViewHolder) {
                holder = (ViewHolder) view.getTag();
            } else {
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
     * Department row showing the name, with a tick when its status is set.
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

            ViewHolder holder;
            if (view.getTag() != null && view.getTag() instanceof ViewHolder) {
                holder = (ViewHolder) view.getTag();
            } else {
                holder = new ViewHolder(view);
            }

            holder.districtView.setText(department.getName());
            if (department.isStatus()) {
                holder.tickView.setVisibility(View.VISIBLE);
            } else {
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
     * Order or service row with a type icon, a name and a tick for the selected entry.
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

            ViewHolder holder;
            if (view.getTag() != null && view.getTag() instanceof ViewHolder) {
                holder = (ViewHolder) view.getTag();
            } else {
                holder = new ViewHolder(view);
            }

            holder.nameView.setText(order.getName());
            holder.typeIcon.setImageResource(order.getIconId());
            if (order.isStatus()) {
                holder.selectIcon.setVisibility(View.VISIBLE);
            } else {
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
     * One layout holds three alternative blocks, and the item's type decides which single block is
     * visible: the TITLE header, the NO_RESULT message or the doctor details.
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

            ViewHolder holder;
            if (view.getTag() != null && view.getTag() instanceof ViewHolder) {
                holder = (ViewHolder) view.getTag();
            } else {
                holder = new ViewHolder(view);
            }

            if (doctor.getType() == SearchedDoctor.ItemType.TITLE) {
                holder.hotTitleItem.setVisibility(View.VISIBLE);
                holder.searchedDoctorItem.setVisibility(View.GONE);
                holder.noResultItem.setVisibility(View.GONE);
            } else if (doctor.getType() == SearchedDoctor.ItemType.NO_RESULT) {
                holder.hotTitleItem.setVisibility(View.GONE);
                holder.searchedDoctorItem.setVisibility(View.GONE);
                holder.noResultItem.setVisibility(View.VISIBLE);
            } else if (doctor.getType() == SearchedDoctor.ItemType.DOCTOR) {
                holder.hotTitleItem.setVisibility(View.GONE);
                holder.searchedDoctorItem.setVisibility(View.VISIBLE);
                holder.noResultItem.setVisibility(View.GONE);
                ImageManager.imageLoader(doctor.getHeaderPic(), holder.headerPic,
                        R.drawable.ic_headpic_dor_default);
                holder.nameView.setText(doctor.getName());
                holder.titleView.setText(doctor.getTitle());
                holder.departmentView.setText(doctor.getDepartment());
                holder.hospitalView.setText(doctor.getHospital());

                // The feature line is shown only when there is text, formatted into the feature
                // string resource.
                if (StringUtil.isNotBlank(doctor.getFeature())) {
                    holder.featureView.setVisibility(View.VISIBLE);
                    holder.featureView.setText(String.format(ResUtil
                                    .getStringRes(R.string.search_doctor_item_feature),
                            doctor.getFeature()));
                } else {
                    holder.featureView.setVisibility(View.GONE);
                }

                // The block for medals and reply speed is hidden when both the medal count and the
                // reply time are 0; otherwise each half is shown or hidden on its own value.
                if (doctor.getMedalCount() == 0 && doctor.getReplyTime() == 0) {
                    holder.levelAndSpeedLayout.setVisibility(View.GONE);
                } else {
                    holder.levelAndSpeedLayout.setVisibility(View.VISIBLE);
                    if (doctor.getMedalCount() == 0) {
                        holder.levelLayout.setVisibility(View.GONE);
                    } else {
                        holder.levelLayout.setVisibility(View.VISIBLE);
                        holder.levelView.setText(String.format(ResUtil
                                        .getStringRes(R.string.search_doctor_item_help_patient_num),
                                doctor.getMedalCount()));
                        // The icon is made visible first because a recycled view may have had it
                        // hidden. Medal level 0 hides it again, and levels 1 to 3 choose brass,
                        // silver or gold.
                        holder.medalLevelIcon.setVisibility(View.VISIBLE);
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
                        }
                    }

                    // A reply time of 0 hides the speed half; other values are formatted by
                    // DateTimeUtil.getLong2MinuteOrHour into the average-reply string.
                    if (doctor.getReplyTime() == 0) {
                        holder.speedLayout.setVisibility(View.GONE);
                    } else {
                        holder.speedLayout.setVisibility(View.VISIBLE);
                        holder.speedView.setText(
                                String.format(ResUtil
                                                .getStringRes(
                                                        R.string.search_doctor_item_average_reply_time),
                                        DateTimeUtil.getLong2MinuteOrHour(doctor.getReplyTime())));
                    }
                }
                // A review below 1.0, such as 0.5, hides the review text; from 1.0 up it is
                // formatted by formatSearchDoctorReview.
                if (doctor.getReview() < 1.0) {
                    holder.reviewView.setVisibility(View.GONE);
                } else {
                    holder.reviewView.setVisibility(View.VISIBLE);
                    String review = StringUtil.formatSearchDoctorReview(doctor.getReview());
                    holder.reviewView.setText(
                            String.format(ResUtil
                                    .getStringRes(R.string.search_doctor_item_review), review));
                }

                // All five service icons are hidden first, because recycled views would otherwise
                // keep icons from the doctor shown before. Then each listed code APT, PHN, DRG,
                // MSG or OTH turns its icon on, and any other code is ignored.
                holder.serviceMsgIcon.setVisibility(View.GONE);
                holder.servicePhoneIcon.setVisibility(View.GONE);
                holder.serviceCustomIcon.setVisibility(View.GONE);
                holder.serviceAppointmentIcon.setVisibility(View.GONE);
                holder.serviceMedicineIcon.setVisibility(View.GONE);
                if (null != doctor.getServices() && doctor.getServices().size() > 0) {
                    for (String type : doctor.getServices()) {
                        switch (type) {
                            case "APT":
                                holder.serviceAppointmentIcon.setVisibility(View.VISIBLE);
                                break;
                            case "PHN":
                                holder.servicePhoneIcon.setVisibility(View.VISIBLE);
                                break;
                            case "DRG":
                                holder.serviceMedicineIcon.setVisibility(View.VISIBLE);
                                break;
                            case "MSG":
                                holder.serviceMsgIcon.setVisibility(View.VISIBLE);
                                break;
                            case "OTH":
                                holder.serviceCustomIcon.setVisibility(View.VISIBLE);
                                break;
                        }
                    }
                }
            }
        }

        class ViewHolder {
            View searchedDoctorItem;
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
                hotTitleItem = view.findViewById(R.id.hot_title_item);
                noResultItem = view.findViewById(R.id.no_result_item);
                headerPic = (ImageView) view.findViewById(R.id.avatar_img);
                nameView = (TextView) view.findViewById(R.id.name_tv);
                titleView = (TextView) view.findViewById(R.id.title_tv);
                serviceMsgIcon = (ImageView) view.findViewById(R.id.service_msg_icon);
                servicePhoneIcon = (ImageView) view.findViewById(R.id.service_phone_icon);
                serviceMedicineIcon = (ImageView) view.findViewById(R.id.service_medicine_icon);
                serviceCustomIcon = (ImageView) view.findViewById(R.id.service_custom_icon);
                serviceAppointmentIcon = (ImageView) view
                        .findViewById(R.id.service_appointment_icon);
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
     * Supplies the fast-scroll index for the hospital list from the shared section keys, and maps
     * an index entry back to the position of the matching title row.
     */
    class HospitalAdapter extends IndexedListAdapter {

        private ComplexListItemCollection<GenericListItem> contactItems;
        private List<String> sectionList;

        public HospitalAdapter(IGenericListItemCollection pData, List<String> sectionList) {
            super(pData);
            // The collection passed in must be a ComplexListItemCollection, or this cast throws
            // ClassCastException.
            this.contactItems = (ComplexListItemCollection) pData;
            this.sectionList = sectionList;
        }

        @Override
        public Object[] getSections() {
            // Each index entry is the first character of a section key; for example [热, A, B, 其他]
            // gives 热, A, B and 其.
            String[] sections = new String[sectionList.size()];
            for (int i = 0; i < sectionList.size(); i++) {
                sections[i] = String.valueOf(sectionList.get(i).substring(0, 1));
            }

            return sections;
        }

        @Override
        public int getPositionForSection(int sectionIndex) {
            // Every index jump sends an analytics event before the position is looked up.
            MobclickAgent.onEvent(myHandler.getActivity(),
                    "Filter_Doctor_Hospital_Index_Select");
            // walk back from the requested section until a group title matches
            for (int i = sectionIndex; i >= 0; i--) {
                // Searches from the requested section backwards; for each section it scans every
                // row, and the first title row whose first character matches wins. Hospital rows
                // give an empty value and never match. For example, with sections [热, A, B, 其他],
                // index 2 returns the position of the "B" title row.
                for (int j = 0; j < getCount(); j++) {
                    // For section index 0, rows are matched against the digits 0 to 9 instead of
                    // against the section's own character.
                    if (i == 0) {
                        for (int k = 0; k <= 9; k++) {
                            String value = "";
                            if (!(contactItems.getItem(j).getData() instanceof SearchHospital)) {
                                value = ((String) contactItems.getItem(j).getData()).toUpperCase(
                                        Locale.getDefault());
                            }
                            if (StringUtil.isNotBlank(value)
                                    && StringMatcher.match(String.valueOf(value.charAt(0)),
                                    String.valueOf(k))) {
                                return j;
                            }
                        }
                    } else {
                        String value = "";
                        if (!(contactItems.getItem(j).getData() instanceof SearchHospital)) {
                            value = ((String) contactItems.getItem(j).getData()).toUpperCase(
                                    Locale.getDefault());
                        }

                        if (StringUtil.isNotBlank(value)
                                && StringMatcher.match(String.valueOf(value.charAt(0)),
                                String.valueOf(sectionList.get(i).charAt(0)))) {
                            return j;
                        }
                    }
                }
            }
            // When no section down to index 0 matches, the list jumps to the top.
            return 0;
        }

        /**
         * Every row reports section 0.
         */
        @Override
        public int getSectionForPosition(int position) {
            return 0;
        }
    }
}
