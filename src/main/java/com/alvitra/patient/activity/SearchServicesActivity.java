/*
 * Lets a patient filter a doctor search by province, district and hospital, specialty and sort
 * order, and shows the results as a paged list. onCreate builds the views, then initTabs resets
 * every filter and calls getProvinces; its response chains the district, hospital and specialty
 * requests, because those read the province it sets in mCurrentLocation. Every filter pick sets
 * mIsFirstLoad and calls getSearchDoctors, which reloads page 1; load-more calls it with the flag
 * cleared so the next page is appended. Hospital lists are cached per district pk in
 * mHospitalCacheMap. showTabView opens one of four drop-down panels and closes the other three.
 */
package com.alvitra.patient.activity;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvitra.patient.R;
import com.alvitra.patient.config.Preference;
import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.http.KKHVolleyClient;
import com.alvitra.patient.manager.ActionBarFactory;
import com.alvitra.patient.model.OrderOrService;
import com.alvitra.patient.model.SearchArea;
import com.alvitra.patient.model.SearchDepartment;
import com.alvitra.patient.model.SearchHospital;
import com.alvitra.patient.model.SearchProvince;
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

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles the back button, tab and panel clicks through onClick; taps on list rows go to the
 * item-click listeners registered in initViews.
 */
public class SearchServicesActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Comes from the intent extra "arg_service_type". Only three exact strings are matched, for
	 * the title and for service_code; any other value leaves the layout's title and sends an empty
	 * service code.
	 */
	String mCurrentSearchService;

	PullToRefreshListView mResultListView;
	View mHospitalListLoadingLayout, mLoadingLayout, mEmptyLayout;
	ListView mDistrictListView, mDepartmentListView,
			mOrderListView, mAreaListView;
	IndexableListView mHospitalListView;
	TextView mHospitalSelectView, mDepartmentSelectView, mOrderSelectView,
			mAreaSelectView;
	ImageView mHospitalSelectIcon, mDepartmentSelectIcon, mOrderSelectIcon,
			mAreaSelectIcon;
	View mDistrictConditionView, mDepartmentConditionView, mOrderConditionView,
			mAreaConditionView;
	View mTabHospitalView, mTabDepartmentView, mTabOrderView, mTabAreaView;
	/**
	 * Section labels of the hospital index, in the order their TitleItem rows were added.
	 * HospitalAdapter keeps this same list object, so refilling it in place also updates the
	 * adapter.
	 */
	List<String> mSections = new ArrayList<String>();
	ComplexListItemCollection<GenericListItem> mAreaItems = new ComplexListItemCollection<GenericListItem>();
	GenericListAdapter mAreaAdapter = new GenericListAdapter(mAreaItems);

	ComplexListItemCollection<GenericListItem> mDistrictItems = new ComplexListItemCollection<GenericListItem>();
	GenericListAdapter mDistrictAdapter = new GenericListAdapter(mDistrictItems);
	ComplexListItemCollection<GenericListItem> mHospitalItems = new ComplexListItemCollection<GenericListItem>();
	/**
	 * Created only when a hospital request succeeds, over mHospitalItems and mSections. The cache
	 * path reuses the existing instance because it refills those two collections in place.
	 */
	HospitalAdapter mHospitalAdapter;
	ComplexListItemCollection<GenericListItem> mDepartmentItems = new ComplexListItemCollection<GenericListItem>();
	GenericListAdapter mDepartmentAdapter = new GenericListAdapter(
			mDepartmentItems);
	ComplexListItemCollection<GenericListItem> mOrderItems = new ComplexListItemCollection<GenericListItem>();
	GenericListAdapter mOrderAdapter = new GenericListAdapter(mOrderItems);
	ComplexListItemCollection<GenericListItem> mResultItems = new ComplexListItemCollection<GenericListItem>();
	GenericListAdapter mResultAdapter = new GenericListAdapter(mResultItems);

	/**
	 * Sent as page_size, and used to check whether the rows received so far fill every page up to
	 * the current one.
	 */
	private static final int PAGE_SIZE = 10;
	/**
	 * Last page number the server reported. Requests ask for mPageNum + 1, so 0 means the next
	 * request is for page 1.
	 */
	int mPageNum = 0;
	// 是否为首次加载
	boolean mIsFirstLoad = true;
	/**
	 * Pk of the district highlighted in the district list; 0 means no district, i.e. the whole
	 * province. It is the key for the hospital cache, and AreaItem compares against it to colour
	 * the highlighted row.
	 */
	long mCurrentSelectAreaPk = 0;
	SearchArea mCurrentSelectArea;
	String mCurrentHospital = "";
	String mCurrentDepartment = "";
	String mCurrentLocation;
	/**
	 * mLastSelectAreaPk is the district that was current when a hospital was last committed.
	 * mLastSelectAreaPk4Area is the district to go back to if the hospital panel closes without a
	 * hospital being picked.
	 */
	long mLastSelectAreaPk = 0, mLastSelectAreaPk4Area = 0;

	/**
	 * Parsed hospital lists keyed by district pk. The key holds no province, so the map is cleared
	 * in initTabs, and the province listener bypasses it for pk 0.
	 */
	HashMap<Long, ArrayList<SearchHospital>> mHospitalCacheMap = new HashMap<Long, ArrayList<SearchHospital>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initViews must run before initTabs, because initTabs reads the condition views and list
		// views that initViews looks up.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_4_search_services);
		initData();
		initActionBar();
		initViews();
		initTabs();
		bindData();
		mIsFirstLoad = true;
		// The first search goes out with the default filters before any filter list has loaded.
		getSearchDoctors();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Hides the loading overlays so a request finishing after the activity closes does not
		// leave one showing.
		if (mLoadingLayout != null) {
			mLoadingLayout.setVisibility(View.GONE);
		}
		if (mHospitalListLoadingLayout != null) {
			mHospitalListLoadingLayout.setVisibility(View.GONE);
		}
	}

	private void initData() {
		// Stays null when the extra is missing.
		mCurrentSearchService = getIntent().getStringExtra("arg_service_type");
	}

	private void initActionBar() {
		ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
		TextView titleView = (TextView) findViewById(R.id.title);
		// Switch on a String. Unknown values fall through and keep whatever title the action bar
		// layout gives.
		switch (mCurrentSearchService) {
		case "SERVICE_TYPE_CALL":
			titleView.setText("电话咨询");
			break;
		case "service_type_video":
			titleView.setText("视频问诊");
			break;
		case "SERVICE_TYPE_APPOINT":
			titleView.setText("专家预约");
			break;
		default:
			break;
		}
		findViewById(R.id.left).setOnClickListener(this);
	}

	private void initViews() {
		mDistrictConditionView = findViewById(R.id.district_condition_layout);
		mDepartmentConditionView = findViewById(R.id.department_condition_layout);
		mOrderConditionView = findViewById(R.id.order_condition_layout);
		mAreaConditionView = findViewById(R.id.area_condition_layout);

		mHospitalSelectView = (TextView) findViewById(R.id.hospital_select_tv);
		mDepartmentSelectView = (TextView) findViewById(R.id.department_select_tv);
		mOrderSelectView = (TextView) findViewById(R.id.order_select_tv);
		mAreaSelectView = (TextView) findViewById(R.id.area_select_tv);

		mHospitalSelectIcon = (ImageView) findViewById(R.id.hospital_select_icon);
		mDepartmentSelectIcon = (ImageView) findViewById(R.id.department_select_icon);
		mOrderSelectIcon = (ImageView) findViewById(R.id.order_select_icon);
		mAreaSelectIcon = (ImageView) findViewById(R.id.area_select_icon);

		mDistrictListView = (ListView) findViewById(R.id.district_choose_list);
		mHospitalListView = (IndexableListView) findViewById(R.id.hospital_choose_list);
		mDepartmentListView = (ListView) findViewById(R.id.department_choose_list);
		mOrderListView = (ListView) findViewById(R.id.order_choose_list);
		mResultListView = (PullToRefreshListView) findViewById(R.id.result_list);
		mAreaListView = (ListView) findViewById(R.id.area_choose_list);

		mLoadingLayout = findViewById(R.id.loading_layout);
		mHospitalListLoadingLayout = findViewById(R.id.hospital_choose_list_loading_layout);
		mEmptyLayout = findViewById(R.id.empty_layout);

		mHospitalListView.setFastScrollEnabled(true);

		mDistrictConditionView.setOnClickListener(this);
		mDepartmentConditionView.setOnClickListener(this);
		mOrderConditionView.setOnClickListener(this);
		mAreaConditionView.setOnClickListener(this);

		XListViewFooter footer = new XListViewFooter(this);
		XListViewHeader header = new XListViewHeader(this);
		mResultListView.setHeaderView(header);
		mResultListView.setFooterView(footer);
		mAreaListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Clears every tick first, so only the tapped province is marked as selected.
				for (int i = 0; i < mAreaItems.count(); i++) {
					SearchProvince sp = (SearchProvince) mAreaItems.getItem(i)
							.getData();
					sp.setStatus(false);
				}
				SearchProvince p = (SearchProvince) mAreaItems
						.getItem(position).getData();
				p.setStatus(true);
				mAreaSelectView.setText(p.getName());
				mCurrentLocation = p.getName();
				mAreaAdapter.notifyDataSetChanged();
				// Districts and hospitals belong to the old province, so the hospital filter, the
				// district and both remembered pks are reset before reloading.
				mCurrentHospital = "";
				mCurrentSelectArea = null;
				mCurrentSelectAreaPk = 0;
				mLastSelectAreaPk = 0;
				mLastSelectAreaPk4Area = 0;
				mHospitalSelectView.setText("全部医院");
				getSearchAreas();
				// checkCache is false because a pk 0 entry may still hold the previous province's
				// hospitals, and the cache key cannot tell provinces apart.
				getSearchHospitals(0, false);
				// A new filter restarts from page 1 with the loading overlay. The panel is then
				// closed through showTabView's toggle.
				mIsFirstLoad = true;
				getSearchDoctors();
				showTabView(mTabAreaView);
			}
		});
		mOrderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Only one sort option keeps its flag; getSearchDoctors sends the type of the
				// flagged item as sequence_by.
				for (int i = 0; i < mOrderItems.count(); i++) {
					OrderOrService oos = (OrderOrService) mOrderItems.getItem(i)
							.getData();
					oos.setStatus(false);
				}
				OrderOrService oos = (OrderOrService) mOrderItems
						.getItem(position).getData();
				oos.setStatus(true);
				mOrderSelectView.setText(oos.getName());
				mOrderAdapter.notifyDataSetChanged();
				mIsFirstLoad = true;
				getSearchDoctors();
				showTabView(mTabOrderView);
			}
		});
		mDistrictListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				for (int i = 0; i < mDistrictItems.count(); i++) {
					SearchArea selectArea = (SearchArea) mDistrictItems
							.getItem(position).getData();
					selectArea.setSelect(false);
				}

				// Picking a district only loads its hospitals and does not search. The search
				// changes only when a hospital row is tapped.
				SearchArea selectArea = (SearchArea) mDistrictItems.getItem(
						position).getData();
				selectArea.setSelect(true);
				long pk = selectArea.getPk();
				// Keeps the district that was current before this tap. Closing the hospital panel
				// without picking a hospital restores it (see showTabView).
				mLastSelectAreaPk4Area = mCurrentSelectAreaPk;
				mCurrentSelectAreaPk = selectArea.getPk();
				mCurrentSelectArea = selectArea;
				mDistrictAdapter.notifyDataSetChanged();
				getSearchHospitals(pk, true);
			}
		});
		mHospitalListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Section titles hold String data, not SearchHospital, so taps on them are
				// ignored.
				if (!(mHospitalItems.getItem(position).getData() instanceof SearchHospital)) {
					return;
				}
				SearchHospital hospital = (SearchHospital) mHospitalItems
						.getItem(position).getData();
				// The all-hospitals row inside a chosen district labels the tab with the district
				// name; in every other case the hospital name is shown, shortened by
				// maxLengthWithEllipsis to 4.
				if (ResUtil.getStringRes(R.string.all_hospital).equals(hospital.getName()) && mCurrentSelectAreaPk != 0) {
					mHospitalSelectView.setText(StringUtil.maxLengthWithEllipsis(
							mCurrentSelectArea.getName(), 4));
				} else {
					mHospitalSelectView.setText(StringUtil.maxLengthWithEllipsis(hospital.getName(),
							4));
				}
				// The all-hospitals entry becomes an empty filter, so the request sends
				// hospital="".
				mCurrentHospital = ResUtil.getStringRes(R.string.all_hospital).equals(hospital.getName()) ? "" : hospital.getName();
				for (int i = 0; i < mHospitalItems.count(); i++) {
					if (mHospitalItems.getItem(i).getData() instanceof SearchHospital) {
						SearchHospital sh = (SearchHospital) mHospitalItems
								.getItem(i).getData();
						sh.setStatus(false);
					}
				}
				// Committing a hospital pins both remembered pks to the current district. Closing
				// the panel then keeps this district, and cache rebuilds tick this hospital again.
				mLastSelectAreaPk = mCurrentSelectAreaPk;
				mLastSelectAreaPk4Area = mCurrentSelectAreaPk;

				mDistrictAdapter.notifyDataSetChanged();
				hospital.setStatus(true);
				mHospitalAdapter.notifyDataSetChanged();
				mIsFirstLoad = true;
				getSearchDoctors();
				showTabView(mTabHospitalView);
			}
		});
		mDepartmentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				SearchDepartment department = (SearchDepartment) mDepartmentItems
						.getItem(position).getData();
				mDepartmentSelectView.setText(StringUtil.maxLengthWithEllipsis(
						department.getName(), 4));
				// The all-departments entry maps to an empty specialty filter, the same way
				// hospitals do.
				mCurrentDepartment = ResUtil.getStringRes(R.string.all_department)
						.equals(department.getName()) ? "" : department
						.getName();
				for (int i = 0; i < mDepartmentItems.count(); i++) {
					SearchDepartment sd = (SearchDepartment) mDepartmentItems
							.getItem(i).getData();
					sd.setStatus(false);
				}
				department.setStatus(true);
				mDepartmentAdapter.notifyDataSetChanged();
				mIsFirstLoad = true;
				getSearchDoctors();
				showTabView(mTabDepartmentView);
			}
		});
		mResultListView
				.setXListViewListener(new PullToRefreshListView.IXListViewListener() {
					// Left empty because bindData turns pull-to-refresh off.
					@Override
					public void onRefresh() {
					}
					@Override
					public void onLoadMore() {
						// mIsFirstLoad is false here, so this requests mPageNum + 1 and appends to
						// the current results.
						getSearchDoctors();
					}
				});
		mResultListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 is the header row set above, so result i sits at list position i + 1.
				// Only rows of type DOCTOR open the detail screen, which gets the doctor's pk.
				if (position > 0 && mResultItems.getItem(position-1).getData() instanceof SearchedDoctor) {
					SearchedDoctor doctor = (SearchedDoctor) mResultItems.getItem(position-1).getData();
					if (doctor.getType() == SearchedDoctor.ItemType.DOCTOR) {
						MobclickAgent.onEvent(myHandler.getActivity(),
								"Filter_Doctor_Result_Select");
						Intent intent = new Intent(SearchServicesActivity.this, DoctorDetailActivity.class);
						intent.putExtra("DOCTOR_ID", doctor.getPk());
						startActivity(intent);
					}
				}
			}
		});
		
		mTabHospitalView = findViewById(R.id.tab_hospital);
		mTabDepartmentView = findViewById(R.id.tab_department);
		mTabOrderView = findViewById(R.id.tab_order);
		mTabAreaView = findViewById(R.id.tab_area);

		mTabHospitalView.setOnClickListener(this);
		mTabDepartmentView.setOnClickListener(this);
		mTabOrderView.setOnClickListener(this);
		mTabAreaView.setOnClickListener(this);
	}

	/**
	 * 收起所有筛选面板，重置筛选条件，并加载省份和排序选项。
	 */
	private void initTabs() {
		// Each open panel is hidden and its arrow rotated back from 180 to 0. The 1 ms duration
		// makes the turn effectively instant.
		if (mDistrictConditionView.getVisibility() == View.VISIBLE) {
			mDistrictConditionView.setVisibility(View.GONE);
			ObjectAnimator.ofFloat(mHospitalSelectIcon, "rotation", 180, 0)
					.setDuration(1).start();
		}
		if (mDepartmentConditionView.getVisibility() == View.VISIBLE) {
			mDepartmentConditionView.setVisibility(View.GONE);
			ObjectAnimator.ofFloat(mDepartmentSelectIcon, "rotation", 180, 0)
					.setDuration(1).start();
		}
		if (mAreaConditionView.getVisibility() == View.VISIBLE) {
			mAreaConditionView.setVisibility(View.GONE);
			ObjectAnimator.ofFloat(mAreaSelectIcon, "rotation", 180, 0)
					.setDuration(1).start();
		}
		if (mOrderConditionView.getVisibility() == View.VISIBLE) {
			mOrderConditionView.setVisibility(View.GONE);
			ObjectAnimator.ofFloat(mOrderSelectIcon, "rotation", 180, 0)
					.setDuration(1).start();
		}

		// Sets the tab labels and filter fields to the "all" defaults; the empty strings mean no
		// hospital or department filter.
		mHospitalSelectView.setText(R.string.all_hospital);
		mDepartmentSelectView.setText(R.string.all_department);
		mOrderSelectView.setText(R.string.default_order);
		mAreaSelectView.setText("全国");
		mCurrentHospital = "";
		mCurrentDepartment = "";
		mCurrentSelectArea = null;
		mCurrentSelectAreaPk = 0;
		mLastSelectAreaPk4Area = 0;
		mLastSelectAreaPk = 0;

		// Cleared before getProvinces, whose response reloads the hospitals from the network.
		mHospitalCacheMap.clear();
		getProvinces();

		// Five sort options. Only the first is created with its flag set, so getSearchDoctors
		// sends its type until the user picks another.
		mOrderItems.clear();
		mOrderItems.addItem(new OrderOrServiceItem(new OrderOrService(
				R.drawable.sort_default_icon,
				ResUtil.getStringRes(R.string.default_order), true,
				OrderOrService.OrderType.ORDER_DEF)));
		mOrderItems.addItem(new OrderOrServiceItem(new OrderOrService(
				R.drawable.sort_reply_time,
				ResUtil.getStringRes(R.string.reply_fastest), false,
				OrderOrService.OrderType.ORDER_REP)));
		mOrderItems.addItem(new OrderOrServiceItem(new OrderOrService(
				R.drawable.sort_rate,
				ResUtil.getStringRes(R.string.review_highest), false,
				OrderOrService.OrderType.ORDER_REN)));
		mOrderItems.addItem(new OrderOrServiceItem(new OrderOrService(
				R.drawable.sort_popular,
				ResUtil.getStringRes(R.string.most_welcome), false,
				OrderOrService.OrderType.ORDER_MDL)));
		mOrderItems.addItem(new OrderOrServiceItem(new OrderOrService(
				R.drawable.sort_title,
				ResUtil.getStringRes(R.string.doctor_level), false,
				OrderOrService.OrderType.ORDER_TIL)));
		mOrderListView.setAdapter(mOrderAdapter);
	}

	private void bindData() {
		mResultListView.setPullLoadEnable(true);
		mResultListView.setPullRefreshEnable(false);
	}

	private void showTabView(View view) {
		// Each case closes the other three panels, then toggles its own. Opening turns the arrow
		// from 0 to 180 and closing turns it back, so arrow and panel stay in step.
		switch (view.getId()) {
		case R.id.tab_area:
			if (mDepartmentConditionView.getVisibility() == View.VISIBLE) {
				mDepartmentConditionView.setVisibility(View.GONE);
				ObjectAnimator.ofFloat(mDepartmentSelectIcon, "rotation", 180,
						0).setDuration(1).start();
			}
			if (mOrderConditionView.getVisibility() == View.VISIBLE) {
				mOrderConditionView.setVisibility(View.GONE);
				ObjectAnimator
						.ofFloat(mOrderSelectIcon, "rotation", 180, 0)
						.setDuration(1).start();
			}
			if (mDistrictConditionView.getVisibility() == View.VISIBLE) {
				mDistrictConditionView.setVisibility(View.GONE);
				ObjectAnimator
						.ofFloat(mHospitalSelectIcon, "rotation", 180, 0)
						.setDuration(1).start();
			}
			if (mAreaConditionView.getVisibility() == View.VISIBLE) {
				mAreaConditionView.setVisibility(View.GONE);
				ObjectAnimator.ofFloat(mAreaSelectIcon, "rotation", 180, 0)
						.setDuration(1).start();
			} else {
				mAreaConditionView.setVisibility(View.VISIBLE);
				ObjectAnimator.ofFloat(mAreaSelectIcon, "rotation", 0, 180)
						.setDuration(1).start();
			}
			break;
		case R.id.tab_hospital:
			if (mDepartmentConditionView.getVisibility() == View.VISIBLE) {
				mDepartmentConditionView.setVisibility(View.GONE);
				ObjectAnimator.ofFloat(mDepartmentSelectIcon, "rotation", 180,
						0).setDuration(1).start();
			}
			if (mAreaConditionView.getVisibility() == View.VISIBLE) {
				mAreaConditionView.setVisibility(View.GONE);
				ObjectAnimator.ofFloat(mAreaSelectIcon, "rotation", 180, 0)
						.setDuration(1).start();
			}
			if (mOrderConditionView.getVisibility() == View.VISIBLE) {
				mOrderConditionView.setVisibility(View.GONE);
				ObjectAnimator
						.ofFloat(mOrderSelectIcon, "rotation", 180, 0)
						.setDuration(1).start();
			}
			if (mDistrictConditionView.getVisibility() == View.VISIBLE) {
				mDistrictConditionView.setVisibility(View.GONE);
				ObjectAnimator
						.ofFloat(mHospitalSelectIcon, "rotation", 180, 0)
						.setDuration(1).start();
				// Closing without committing a hospital reverts the district. Example: the
				// committed district is 5 and the user taps 8, so mLastSelectAreaPk4Area is 5; on
				// close the current pk returns to 5 and its SearchArea is looked up again. If no
				// row has that pk, such as 0, mCurrentSelectArea stays null.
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
				// Redraws the district rows so the white background follows the restored pk.
				mDistrictAdapter.notifyDataSetChanged();
			} else {
				mDistrictConditionView.setVisibility(View.VISIBLE);
				ObjectAnimator
						.ofFloat(mHospitalSelectIcon, "rotation", 0, 180)
						.setDuration(1).start();
			}
			break;
		case R.id.tab_department:
			if (mAreaConditionView.getVisibility() == View.VISIBLE) {
				mAreaConditionView.setVisibility(View.GONE);
				ObjectAnimator.ofFloat(mAreaSelectIcon, "rotation", 180, 0)
						.setDuration(1).start();
			}
			if (mOrderConditionView.getVisibility() == View.VISIBLE) {
				mOrderConditionView.setVisibility(View.GONE);
				ObjectAnimator
						.ofFloat(mOrderSelectIcon, "rotation", 180, 0)
						.setDuration(1).start();
			}
			if (mDistrictConditionView.getVisibility() == View.VISIBLE) {
				mDistrictConditionView.setVisibility(View.GONE);
				ObjectAnimator
						.ofFloat(mHospitalSelectIcon, "rotation", 180, 0)
						.setDuration(1).start();
			}
			if (mDepartmentConditionView.getVisibility() == View.VISIBLE) {
				mDepartmentConditionView.setVisibility(View.GONE);
				ObjectAnimator.ofFloat(mDepartmentSelectIcon, "rotation", 180,
						0).setDuration(1).start();
			} else {
				mDepartmentConditionView.setVisibility(View.VISIBLE);
				ObjectAnimator.ofFloat(mDepartmentSelectIcon, "rotation", 0,
						180).setDuration(1).start();
			}
			break;
		case R.id.tab_order:
			if (mDepartmentConditionView.getVisibility() == View.VISIBLE) {
				mDepartmentConditionView.setVisibility(View.GONE);
				ObjectAnimator.ofFloat(mDepartmentSelectIcon, "rotation", 180,
						0).setDuration(1).start();
			}
			if (mAreaConditionView.getVisibility() == View.VISIBLE) {
				mAreaConditionView.setVisibility(View.GONE);
				ObjectAnimator.ofFloat(mAreaSelectIcon, "rotation", 180, 0)
						.setDuration(1).start();
			}
			if (mDistrictConditionView.getVisibility() == View.VISIBLE) {
				mDistrictConditionView.setVisibility(View.GONE);
				ObjectAnimator
						.ofFloat(mHospitalSelectIcon, "rotation", 180, 0)
						.setDuration(1).start();
			}

			if (mOrderConditionView.getVisibility() == View.VISIBLE) {
				mOrderConditionView.setVisibility(View.GONE);
				ObjectAnimator
						.ofFloat(mOrderSelectIcon, "rotation", 180, 0)
						.setDuration(1).start();
			} else {
				mOrderConditionView.setVisibility(View.VISIBLE);
				ObjectAnimator
						.ofFloat(mOrderSelectIcon, "rotation", 0, 180)
						.setDuration(1).start();
			}
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left:
			finish();
			break;
		case R.id.tab_area:
			// The area tab passes the stored view rather than v; showTabView only reads its id, so
			// the result is the same.
			showTabView(mTabAreaView);
			break;
		case R.id.tab_hospital:
			showTabView(v);
			break;
		case R.id.tab_department:
			showTabView(v);
			break;
		case R.id.tab_order:
			showTabView(v);
			break;
		// A tap on an open panel toggles that panel, which closes it.
		case R.id.district_condition_layout:
			showTabView(mTabHospitalView);
			break;
		case R.id.department_condition_layout:
			showTabView(mTabDepartmentView);
			break;
		case R.id.order_condition_layout:
			showTabView(mTabOrderView);
			break;
		default:
			break;
		}
	}

	// 首字母为 A-Z 时返回该字母，否则归入“其他”
	public static String getSortKey(String sortKey) {
		// Examples: " beijing" gives "B", "3rd" gives "其他", and a blank string gives "其他" because
		// it fails isNotBlank.
		String sort = sortKey.trim();
		if (StringUtil.isNotBlank(sort)) {
			String s = sort.substring(0, 1).toUpperCase();
			if (s.matches("[A-Z]")) {
				return s;
			}
		}
		return "其他";
	}

	private void getProvinces() {
		// Sends the stored longitude and latitude read from Preference.
		KKHVolleyClient.newConnection("provinces/v2/")
		.addParameter("lng", Preference.getString("tag_longitude"))
		.addParameter("lat", Preference.getString("tag_latitude"))
		.doGet(new KKHIOAgent() {
			@Override
			public void success(JSONObject json) {
				JSONArray provinces = json.optJSONArray("objects");
				// When the server returns provinces, a whole-country entry is put first, ticked,
				// and made the current location; with none, the list stays empty and
				// mCurrentLocation is not set here.
				if (provinces != null && provinces.length() > 0) {
					SearchProvince p = new SearchProvince("全国");
					p.setStatus(true);
					mCurrentLocation = p.getName();
					mAreaItems.addItem(new ProvinceItem(p));
					for (int i = 0; i < provinces.length(); i++) {
						SearchProvince province = new SearchProvince(provinces.optJSONObject(i));
						mAreaItems.addItem(new ProvinceItem(province));
					}
				}
				mAreaListView.setAdapter(mAreaAdapter);
				// These three requests run only after this response, since areas and hospitals
				// send mCurrentLocation as the province.
				getSearchAreas();
				getSearchHospitals(0L, false);
				getSearchSpecialties();
			}
		});
	}

	private void getSearchAreas() {
		KKHVolleyClient.newConnection("search/options/areas/")
			.addParameter("province", mCurrentLocation)
			.doGet(new KKHIOAgent() {
				@Override
				public void success(JSONObject json) {
					// The response names the province it is for. If the user has switched province
					// in the meantime, mCurrentLocation no longer matches and the stale district
					// list is dropped.
					String province = json.optJSONObject("meta").optString("province");
					if (mCurrentLocation.equals(province)) {
						JSONArray array = json.optJSONArray("objects");
						mDistrictItems.clear();
						if (array != null && array.length() > 0) {
							for (int i = 0; i < array.length(); i++) {
								SearchArea area = new SearchArea(
										array.optJSONObject(i));
								mDistrictItems.addItem(new AreaItem(area));
							}
						}
						mDistrictListView.setAdapter(mDistrictAdapter);
					}
				}
			});
	}

	private void getSearchHospitals(final long pk, boolean checkCache) {
		// Two paths: a cached list for this pk, when the caller allows the cache, is rebuilt at
		// once; otherwise the list is fetched, cached and then built the same way.
		if (checkCache && mHospitalCacheMap.containsKey(pk)) {
			mHospitalListView.setVisibility(View.VISIBLE);
			mHospitalListLoadingLayout.setVisibility(View.GONE);

			ArrayList<SearchHospital> hospitals = mHospitalCacheMap.get(pk);
			mHospitalItems.clear();
			mSections.clear();

			// A cached empty list is removed so the next load goes to the network; the view is
			// left empty.
			if (hospitals == null || hospitals.size() <= 0) {
				mHospitalCacheMap.remove(pk);
			} else {
				for (int i=0; i<hospitals.size(); i++) {
					SearchHospital hospital = hospitals.get(i);
					hospital.setStatus(false);
				}
				
				boolean found = false;
				for (int i = 0; i < hospitals.size(); i++) {
					SearchHospital hospital = hospitals.get(i);
					String s = ResUtil.getStringRes(R.string.all_hospital).equals(
							hospital.getName()) ? "" : hospital.getName();
					// The committed hospital is ticked only if the district has not changed since
					// it was committed. The all-hospitals entry compares as "", matching an empty
					// mCurrentHospital.
					if (mCurrentSelectAreaPk == mLastSelectAreaPk
							&& s.equals(mCurrentHospital)) {
						hospital.setStatus(true);
						found = true;
					}
				}

				// 加载数据
				for (int i = 0; i < hospitals.size(); i++) {
					SearchHospital hospital = hospitals.get(i);
					// If nothing matched and StringUtil.isBlank reports mCurrentSelectArea blank,
					// the all-hospitals entry gets the tick instead.
					if (!found && StringUtil.isBlank(mCurrentSelectArea) && ResUtil.getStringRes(R.string.all_hospital).equals(
							hospital.getName())) {
						hospital.setStatus(true);
					}
					// Rows are built in two passes. The first adds the all-hospitals entry and
					// every hot hospital under a "热" title. The second adds every other hospital
					// again under the title from getSortKey(spell), in server order, with "其他"
					// rows held back and appended last. Example: [all, anzhen, beida (hot), 301]
					// gives all, 热, beida, A, anzhen, B, beida, 其他, 301, and sections [热, A, B,
					// 其他].
					if (ResUtil.getStringRes(R.string.all_hospital).equals(hospital.getName())) {
						mHospitalItems.addItem(new HospitalItem(hospital));
					} else {
						if (hospital.isHot()) {
							if (!mSections.contains("热")) {
								mSections.add("热");
								mHospitalItems.addItem(new TitleItem("热"));
							}
							mHospitalItems.addItem(new HospitalItem(hospital));
						}
					}
				}

				ArrayList<SearchHospital> others = new ArrayList<SearchHospital>();
				for (int i = 0; i < hospitals.size(); i++) {
					SearchHospital hospital = hospitals.get(i);
					if (!ResUtil.getStringRes(R.string.all_hospital).equals(
							hospital.getName())) {
						String key = SearchServicesActivity
								.getSortKey(hospital.getSpell());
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

			mHospitalListView.setAdapter(mHospitalAdapter);
		} else {
			mHospitalListView.setVisibility(View.GONE);
			mHospitalListLoadingLayout.setVisibility(View.VISIBLE);
			
			// The province at request time, compared in the callback so a response for a province
			// the user has since left is ignored.
			final String locationStr = mCurrentLocation;
			
			KKHVolleyClient.newConnection("search/options/hospitals/")
		    .addParameter("province", mCurrentLocation)
			.addParameter("area_pk", pk)
			.doGet(new KKHIOAgent() {
				@Override
				public void success(JSONObject json) {
					mHospitalListView.setVisibility(View.VISIBLE);
					mHospitalListLoadingLayout.setVisibility(View.GONE);
					
					if (mCurrentLocation.equals(locationStr)) {
						JSONArray array = json.optJSONArray("objects");
						// The current rows are cleared only if the response is still for the shown
						// district; a late response for another district must not wipe them.
						if (pk == mCurrentSelectAreaPk) {
							mHospitalItems.clear();
							mSections.clear();
						}
						boolean found = false;
						
						ArrayList<SearchHospital> hospitals = new ArrayList<SearchHospital>();
						if (array != null && array.length() > 0) {
							for (int i = 0; i < array.length(); i++) {
								SearchHospital hospital = new SearchHospital(
										array.optJSONObject(i));
								String s = ResUtil.getStringRes(R.string.all_hospital).equals(
										hospital.getName()) ? "" : hospital.getName();
								if (mCurrentSelectAreaPk == mLastSelectAreaPk
										&& s.equals(mCurrentHospital)) {
									hospital.setStatus(true);
									found = true;
								}
								hospitals.add(hospital);
							}
							// Cached even when the user has moved to another district, so
							// returning there is served from memory; only the shown district goes
							// on to rebuild the rows. An empty response is not cached.
							mHospitalCacheMap.put(pk, hospitals);
							if (pk != mCurrentSelectAreaPk) {
								return;
							}
							// 加载数据
							for (int i = 0; i < hospitals.size(); i++) {
								SearchHospital hospital = hospitals.get(i);
								if (!found && StringUtil.isBlank(mCurrentSelectArea) && ResUtil.getStringRes(R.string.all_hospital).equals(
										hospital.getName())) {
									hospital.setStatus(true);
								}
								if (ResUtil.getStringRes(R.string.all_hospital).equals(hospital.getName())) {
									mHospitalItems.addItem(new HospitalItem(hospital));
								} else {
									if (hospital.isHot()) {
										if (!mSections.contains("热")) {
											mSections.add("热");
											mHospitalItems.addItem(new TitleItem("热"));
										}
										mHospitalItems.addItem(new HospitalItem(hospital));
									}
								}
							}

							ArrayList<SearchHospital> others = new ArrayList<SearchHospital>();
							for (int i = 0; i < hospitals.size(); i++) {
								SearchHospital hospital = hospitals.get(i);
								if (!ResUtil.getStringRes(R.string.all_hospital).equals(
										hospital.getName())) {
									String key = SearchServicesActivity
											.getSortKey(hospital.getSpell());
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
						// A new adapter is built on every handled response, over the same shared
						// collections.
						mHospitalAdapter = new HospitalAdapter(mHospitalItems, mSections);
						mHospitalListView.setAdapter(mHospitalAdapter);
					}
				}
				
				@Override
				public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
					super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
					// Restores the list and hides the loading view that was shown before the
					// request, then shows the server's message if there is one.
					mHospitalListView.setVisibility(View.VISIBLE);
					mHospitalListLoadingLayout.setVisibility(View.GONE);
					if (StringUtil.isNotBlank(errorMsgToUser)) {
						ToastUtil.showShort(SearchServicesActivity.this, errorMsgToUser);
					}
				}
			});
		}
	}

	private void getSearchSpecialties() {
		KKHVolleyClient.newConnection("search/options/specialties/")
		.doGet(new KKHIOAgent() {
			@Override
			public void success(JSONObject json) {
				JSONArray array = json.optJSONArray("objects");
				mDepartmentItems.clear();
				if (array != null && array.length() > 0) {
					for (int i = 0; i < array.length(); i++) {
						// The objects array holds plain strings. The entry equal to the
						// all-departments string starts ticked, matching the empty
						// mCurrentDepartment.
						SearchDepartment department = new SearchDepartment(array.optString(i));
						if (ResUtil.getStringRes(R.string.all_department).equals(department.getName())) {
							department.setStatus(true);
						}
						mDepartmentItems.addItem(new DepartmentItem(department));
					}
				}
				mDepartmentListView.setAdapter(mDepartmentAdapter);
			}
		});
	}

	private void getSearchDoctors() {
		// A new search shows the full-screen loading view and sets mPageNum to 0, so page 1 is
		// requested; load-more skips this and asks for the next page.
		if (mIsFirstLoad) {
			mLoadingLayout.setVisibility(View.VISIBLE);
			mResultListView.setVisibility(View.GONE);
			mPageNum = 0;
		}
		
		String orderType = "";
		String serviceType = "";
		// Takes the type of the flagged sort option. If none is flagged, an empty sequence_by is
		// sent.
		for (int i = 0; i < mOrderItems.count(); i++) {
			OrderOrService oos = (OrderOrService) mOrderItems
					.getItem(i).getData();
			if (oos.isStatus()) {
				orderType = oos.getType();
			}
		}
		switch (mCurrentSearchService) {
		case "SERVICE_TYPE_CALL":
			serviceType = "PHN";
			break;
		case "service_type_video":
			serviceType = "VDO";
			break;
		case "SERVICE_TYPE_APPOINT":
			serviceType = "APT";
			break;
		default:
			break;
		}
		
		// Empty strings stand for "no filter": area is "" when no district is chosen or the chosen
		// one is the all-districts entry.
		KKHVolleyClient.newConnection("search/doctors/v2/")
		    .addParameter("province", mCurrentLocation)
			.addParameter("area", mCurrentSelectArea == null ? "" 
							: ResUtil.getStringRes(R.string.all_district).equals(mCurrentSelectArea.getName()) ? "" 
							: mCurrentSelectArea.getName())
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
						// Ends the load-more footer on every success, for first loads and appended
						// pages alike.
						mResultListView.stopLoadMore();
						if (mIsFirstLoad) {
							mLoadingLayout.setVisibility(View.GONE);
							mResultListView.setVisibility(View.VISIBLE);
						}
						JSONObject meta = json.optJSONObject("meta");
						meta.optBoolean("has_result");
						boolean hasNextPage = meta.optBoolean("has_next_page");
						if (hasNextPage) {
							mResultListView.setPullLoadEnable(true);
						} else {
							mResultListView.setPullLoadEnable(false);
						}
						// The page number comes from the response. Page 1 clears the old rows, so
						// a new filter replaces the list while later pages append.
						mPageNum = meta.optInt("page_num");
						if (mPageNum == 1) {
							mResultItems.clear();
						}
						JSONArray doctors = json.optJSONArray("objects");
						if (doctors != null && doctors.length() > 0) {
							for (int i = 0; i < doctors.length(); i++) {
								JSONObject o = doctors.optJSONObject(i);
								// A row flagged is_top1 stops reading the rest of this page and
								// turns load-more off.
								if (!o.optBoolean("is_top1")) {
									mResultItems.addItem(new SearchedDoctorItem(new SearchedDoctor(o)));
								} else {
									mResultListView.setPullLoadEnable(false);
									break;
								}
							}
						}

						if (hasNextPage) {
							// Even with a next page, load-more stays on only if every page so far
							// was full. Example: on page 2 with PAGE_SIZE 10 there must be at
							// least 20 rows; 17 rows, after an is_top1 break, turn it off.
							if (mResultItems.count() < mPageNum * PAGE_SIZE) {
								mResultListView.setPullLoadEnable(false);
							} else {
								mResultListView.setPullLoadEnable(true);
							}
						}
						// The adapter is attached on the first load after a filter change; later
						// pages only notify it.
						if (mIsFirstLoad) {
							mIsFirstLoad = false;
							mResultListView.setAdapter(mResultAdapter);
						} else {
							mResultAdapter.notifyDataSetChanged();
						}
						if (mResultItems.count() > 0) {
							mEmptyLayout.setVisibility(View.GONE);
							mResultListView.setVisibility(View.VISIBLE);
						} else {
							mEmptyLayout.setVisibility(View.VISIBLE);
							mResultListView.setVisibility(View.GONE);
						}
					}
				}
				@Override
				public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
					super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
					// Only a first load hides the loading view here. mIsFirstLoad stays true, so
					// the next load-more asks for page 1 again.
					if (mIsFirstLoad) {
						mLoadingLayout.setVisibility(View.GONE);
						mResultListView.setVisibility(View.VISIBLE);
					}
				}
			});

	}

	/**
	 * Fast-scroll index for the hospital list. Section letters come from the shared mSections, and
	 * positions are found by searching the title rows in mHospitalItems.
	 */
	class HospitalAdapter extends IndexedListAdapter {
		private ComplexListItemCollection<GenericListItem> contactItems;
		private List<String> sectionList;

		public HospitalAdapter(IGenericListItemCollection pData,
				List<String> sectionList) {
			super(pData);
			// The cast requires pData to be a ComplexListItemCollection.
			this.contactItems = (ComplexListItemCollection<GenericListItem>) pData;
			this.sectionList = sectionList;
		}

		@Override
		public Object[] getSections() {
			// One entry per section: the first character of each label, e.g. "热", "A" or "其他"
			// shortened to "其".
			String[] sections = new String[sectionList.size()];
			for (int i = 0; i < sectionList.size(); i++) {
				sections[i] = sectionList.get(i).substring(0, 1);
			}
			return sections;
		}

		@Override
		public int getPositionForSection(int sectionIndex) {
			// Logs an analytics event each time the index is used, then scans from the chosen
			// section back toward section 0. Each step returns the first title row whose first
			// character matches. Section 0 is matched against the digits 0 to 9 instead of its own
			// label. Hospital rows give "" and never match, and 0 is returned when nothing
			// matches.
			MobclickAgent.onEvent(myHandler.getActivity(),
					"Filter_Doctor_Hospital_Index_Select");
			for (int i = sectionIndex; i >= 0; i--) {
				for (int i1 = 0; i1 < getCount(); i1++) {
					if (i == 0) {
						// 0-9
						for (int k = 0; k <= 9; k++) {
							String value = "";
							if (!(contactItems.getItem(i1).getData() instanceof SearchHospital)) {
								value = ((String) contactItems.getItem(i1).getData()).toUpperCase(Locale.getDefault());
							}
							if (StringUtil.isNotBlank(value)
									&& StringMatcher
											.match(String.valueOf(value.charAt(0)),
													String.valueOf(k))) {
								return i1;
							}
						}
					} else {
						String value = "";
						if (!(contactItems.getItem(i1).getData() instanceof SearchHospital)) {
							value = ((String) contactItems.getItem(i1).getData())
									.toUpperCase(Locale.getDefault());
						}
						if (StringUtil.isNotBlank(value)
								&& StringMatcher.match(
										String.valueOf(value.charAt(0)),
										String.valueOf(sectionList.get(i)
												.charAt(0)))) {
							return i1;
						}
					}
				}
			}
			return 0;
		}

		@Override
		public int getSectionForPosition(int position) {
			// Always 0, so every position reports the first section.
			return 0;
		}
	}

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
			String title = this.getData();
			ViewHolder holder;
			// A view that was built before carries its ViewHolder in its tag; a new view gets one,
			// which stores itself in the tag. The other item classes below use the same pattern.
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

	static class ProvinceItem extends GenericListItem<SearchProvince> {

		static final int LAYOUT = R.layout.item_4_search_province;

		public ProvinceItem(SearchProvince province) {
			super(province, LAYOUT, false);
		}

		@Override
		public boolean isInteractive() {
			return false;
		}

		@Override
		public void prepareView(View view) {
			super.prepareView(view);
			SearchProvince province = this.getData();
			ViewHolder holder;
			if (view.getTag() != null
					&& view.getTag() instanceof ViewHolder) {
				holder = (ViewHolder) view.getTag();
			} else {
				holder = new ViewHolder(view);
			}

			holder.provinceView.setText(province.getName());
			// The tick shows the province whose status flag the area listener set.
			if (province.isStatus()) {
				holder.tickView.setVisibility(View.VISIBLE);
			} else {
				holder.tickView.setVisibility(View.GONE);
			}
		}

		class ViewHolder {
			TextView provinceView;
			View tickView;

			public ViewHolder(View view) {
				provinceView = (TextView) view
						.findViewById(R.id.province_name_tv);
				tickView = view.findViewById(R.id.status_icon);
				view.setTag(this);
			}
		}
	}
	
	/**
	 * Not static, unlike the other item classes, because it reads the activity's
	 * mCurrentSelectAreaPk.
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
			SearchArea area = this.getData();
			ViewHolder holder;
			if (view.getTag() != null
					&& view.getTag() instanceof ViewHolder) {
				holder = (ViewHolder) view.getTag();
			} else {
				holder = new ViewHolder(view);
			}
			
			// The current district gets a white background and all others the plan background. The
			// colour is set on every bind, so recycled views are never left with the wrong one.
			if (mCurrentSelectAreaPk == area.getPk()) {
				view.setBackgroundColor(ResUtil.getResources().getColor(
						R.color.white));
			} else {
				view.setBackgroundColor(ResUtil.getResources().getColor(
						R.color.background_plan));
			}
			holder.districtView.setText(area.getName());
		}

		class ViewHolder {
			TextView districtView;

			public ViewHolder(View view) {
				districtView = (TextView) view
						.findViewById(R.id.district_name_tv);
				view.setTag(this);
			}
		}
	}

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
			SearchHospital hospital = this.getData();
			ViewHolder holder;
			if (view.getTag() != null
					&& view.getTag() instanceof ViewHolder) {
				holder = (ViewHolder) view.getTag();
			} else {
				holder = new ViewHolder(view);
			}

			holder.districtView.setText(hospital.getName());
			// Shows the tick set by the hospital listener or restored by getSearchHospitals.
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
				districtView = (TextView) view
						.findViewById(R.id.district_name_tv);
				tickView = view.findViewById(R.id.status_icon);
				view.setTag(this);
			}
		}
	}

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
			SearchDepartment department = this.getData();
			ViewHolder holder;
			if (view.getTag() != null
					&& view.getTag() instanceof ViewHolder) {
				holder = (ViewHolder) view.getTag();
			} else {
				holder = new ViewHolder(view);
			}

			holder.districtView.setText(department.getName());
			// The tick follows the status flag that the department listener keeps on only one row.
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
				districtView = (TextView) view
						.findViewById(R.id.district_name_tv);
				tickView = view.findViewById(R.id.status_icon);
				view.setTag(this);
			}
		}
	}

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
			OrderOrService order = this.getData();
			ViewHolder holder;
			if (view.getTag() != null
					&& view.getTag() instanceof ViewHolder) {
				holder = (ViewHolder) view.getTag();
			} else {
				holder = new ViewHolder(view);
			}

			// The icon comes from the resource id given when the option was created in initTabs.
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

	static class SearchedDoctorItem extends GenericListItem<SearchedDoctor> {

		static final int LAYOUT = R.layout.item_4_search_service_doctor;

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
			SearchedDoctor doctor = this.getData();
			ViewHolder holder;
			if (view.getTag() != null && view.getTag() instanceof ViewHolder) {
				holder = (ViewHolder) view.getTag();
			} else {
				holder = new ViewHolder(view);
			}
			// One layout holds three kinds of row: a title, a no-result row and a doctor row.
			// Exactly one of the three sub-views is shown for each type.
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
				// Integer division truncates, e.g. a gift amount of 255 shows as 25.
				holder.priceView.setText(String.format("%d元/次", doctor.getGiftAmount() / 10));
				if (StringUtil.isNotBlank(doctor.getFeature())) {
					holder.featureView.setVisibility(View.VISIBLE);
					holder.featureView.setText(String.format(
							ResUtil.getStringRes(R.string.search_doctor_item_feature),
							doctor.getFeature()));
				} else {
					holder.featureView.setVisibility(View.GONE);
				}
				// The block is hidden only when both medal count and reply time are 0; otherwise
				// each half is shown or hidden by its own value.
				if (doctor.getMedalCount() == 0 && doctor.getReplyTime() == 0) {
					holder.levelAndSpeedLayout.setVisibility(View.GONE);
				} else {
					holder.levelAndSpeedLayout.setVisibility(View.VISIBLE);
					if (doctor.getMedalCount() == 0) {
						holder.levelLayout.setVisibility(View.GONE);
					} else {
						holder.levelLayout.setVisibility(View.VISIBLE);
						holder.levelView.setText(String.format(
								ResUtil.getStringRes(R.string.search_doctor_item_help_patient_num),
								doctor.getMedalCount()));
						holder.medalLevelIcon.setVisibility(View.VISIBLE);
						// Level 0 hides the medal icon; levels 1 to 3 pick the brass, silver or
						// gold image.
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
					if (doctor.getReplyTime() == 0) {
						holder.speedLayout.setVisibility(View.GONE);
					} else {
						holder.speedLayout.setVisibility(View.VISIBLE);
						holder.speedView.setText(String.format(
								ResUtil.getStringRes(R.string.search_doctor_item_average_reply_time),
								DateTimeUtil.getLong2MinuteOrHour(doctor.getReplyTime())));
					}
				}
				// Reviews below 1 hide the review line; otherwise the value is formatted by
				// StringUtil.formatSearchDoctorReview.
				if (doctor.getReview() < 1) {
					holder.reviewView.setVisibility(View.GONE);
				} else {
					holder.reviewView.setVisibility(View.VISIBLE);
					String review = StringUtil.formatSearchDoctorReview(doctor.getReview());
					holder.reviewView.setText(String.format(
							ResUtil.getStringRes(R.string.search_doctor_item_review),
							review));
				}
			}
		}

		class ViewHolder {
			View searchedDoctorItem;
			View hotTitleItem;
			View noResultItem;
			ImageView headerPic;
			TextView priceView, nameView, titleView, departmentView, hospitalView, 
				featureView, reviewView;
			View levelAndSpeedLayout;
			View speedLayout;
			TextView speedView;
			View levelLayout;
			TextView levelView;
			ImageView medalLevelIcon;
			/**
			 * Looks up every sub-view of all three row kinds at once, so one holder serves
			 * whichever type the recycled view shows next.
			 */
			public ViewHolder(View view) {
				searchedDoctorItem = view.findViewById(R.id.searched_doctor_item);
				hotTitleItem = view.findViewById(R.id.hot_title_item);
				noResultItem = view.findViewById(R.id.no_result_item);
				
				headerPic = (ImageView) view.findViewById(R.id.avatar_img);
				nameView = (TextView) view.findViewById(R.id.name_tv);
				titleView = (TextView) view.findViewById(R.id.title_tv);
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
				priceView = (TextView) view.findViewById(R.id.price_tv);
				view.setTag(this);
			}
		}
	}
}
