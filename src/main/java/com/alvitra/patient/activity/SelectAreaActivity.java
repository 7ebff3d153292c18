/*
 * Lets the user pick a region from a server-supplied list, a grid of hot cities, their current
 * location or the whole country. onCreate builds the action bar and a list header, starts a
 * one-shot Tencent location request and fetches the province list in parallel. The fetch fills
 * mCurrentLocation, the hot grid and a flat list of letter titles and cities that CityAdapter
 * indexes for fast scroll. Every selection path logs a "Location_Select" analytics event, stores
 * the name under "tag_current_select_city", posts an UpdateLocationTextEvent on the default
 * EventBus and finishes the activity.
 */
package com.alvitra.patient.activity;

import android.Manifest;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.anthonycr.grant.PermissionsManager;
import com.anthonycr.grant.PermissionsResultAction;
import com.alvitra.patient.R;
import com.alvitra.patient.config.Preference;
import com.alvitra.patient.domain.event.UpdateLocationTextEvent;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.http.KKHVolleyClient;
import com.alvitra.patient.manager.ActionBarFactory;
import com.alvitra.patient.model.City;
import com.alvitra.patient.utility.DisplayUtil;
import com.alvitra.patient.utility.ResUtil;
import com.alvitra.patient.utility.StringMatcher;
import com.alvitra.patient.utility.StringUtil;
import com.alvitra.patient.utility.SystemServiceUtil;
import com.alvitra.patient.utility.ToastUtil;
import com.alvitra.patient.widget.ComplexListItemCollection;
import com.alvitra.patient.widget.GenericListAdapter;
import com.alvitra.patient.widget.GenericListItem;
import com.alvitra.patient.widget.IGenericListItemCollection;
import com.alvitra.patient.widget.IndexableListView;
import com.alvitra.patient.widget.IndexedListAdapter;
import com.tencent.map.geolocation.TencentLocation;
import com.tencent.map.geolocation.TencentLocationListener;
import com.tencent.map.geolocation.TencentLocationManager;
import com.tencent.map.geolocation.TencentLocationRequest;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelectAreaActivity extends BaseActivity implements View.OnClickListener, TencentLocationListener {

	TextView mCurrentCityTextView;
	View mCurrentCityView;
	View mNoCurrentCityView;
	GridView mHotGridView;
	IndexableListView mProvinceListView;
	View mLoadingView;
	/**
	 * Flat rows for the province list: a TitleItem (String data) is followed by the CityItems
	 * (City data) of its section, so click handling tells them apart by data type.
	 */
	ComplexListItemCollection<GenericListItem> mItems = new ComplexListItemCollection<>();
	/**
	 * Unique section keys in first-seen order; this same list instance is handed to CityAdapter,
	 * so both always agree on section order.
	 */
	List<String> mSections = new ArrayList<>();
	ComplexListItemCollection<GenericListItem> mHotItems = new ComplexListItemCollection<>();
	GenericListAdapter mHotAdapter = new GenericListAdapter(mHotItems);
	ComplexListItemCollection<GenericListItem> mHistoryItems = new ComplexListItemCollection<>();
	GenericListAdapter mHistoryAdapter = new GenericListAdapter(mHistoryItems);
	ArrayList<City> mHotCities = new ArrayList<>();
	ArrayList<City> mProvinces = new ArrayList<>();

	CityAdapter mCityAdapter;
	View mHotLayout;
	/**
	 * Location name from the server's "meta" block; read later by the current-city click and by
	 * the location callback, so it stays null until the fetch succeeds.
	 */
	String mCurrentLocation;


	private TencentLocationManager mLocationManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_4_choose_area);
		initActionBar();
		initViews();
		startLocation();
		getProvinceInfo();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The manager stays null when the runtime permission was denied, so it is checked before
		// removing the listener.
		if (mLocationManager != null) {
			mLocationManager.removeUpdates(this);
		}
		if (mLoadingView != null) {
			mLoadingView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onLocationChanged(TencentLocation location, int error, String reason) {
		// Updates are removed on the first callback, so the 500 ms interval request delivers a
		// single fix.
		mLocationManager.removeUpdates(this);
		if (error == TencentLocation.ERROR_OK) {
			Preference.putString("tag_latitude", String.valueOf(location.getLatitude()));
			Preference.putString("tag_longitude", String.valueOf(location.getLongitude()));
			// The formatted province is only stored; the header text shown is still the server's
			// mCurrentLocation, and that view is made visible only once the server value is
			// non-blank.
			if (StringUtil.isNotBlank(location.getProvince())) {
				String tempString = StringUtil.formatProvince(location.getProvince());
				Preference.putString("tag_current_location_city", tempString);
				if (StringUtil.isNotBlank(mCurrentLocation)) {
					mCurrentCityView.setVisibility(View.VISIBLE);
					mNoCurrentCityView.setVisibility(View.GONE);
					mCurrentCityTextView.setText(mCurrentLocation);
				}
			} else {
				mCurrentCityView.setVisibility(View.GONE);
				mNoCurrentCityView.setVisibility(View.VISIBLE);
			}
		} else {
			// A failed fix blanks the stored coordinates, so a later province request sends empty
			// lng and lat.
			Preference.putString("tag_latitude", "");
			Preference.putString("tag_longitude", "");
		}
	}

	@Override
	public void onStatusUpdate(String name, int status, String desc) {

	}

	private void initActionBar() {
		ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
		TextView titleTextView = (TextView)findViewById(R.id.title);
		titleTextView.setText(R.string.select_area);
		View backView = findViewById(R.id.left);
		backView.setOnClickListener(this);
	}

	private void initViews() {
		mProvinceListView = (IndexableListView) findViewById(R.id.province_list);
		mLoadingView = findViewById(R.id.loading_layout);
		View headerView = getLayoutInflater().inflate(R.layout.header_4_select_area, null);
		mCurrentCityView = headerView.findViewById(R.id.current_city_layout);
		mNoCurrentCityView = headerView.findViewById(R.id.no_current_city_layout);
		mHotGridView = (GridView) headerView.findViewById(R.id.hot_grid_view);
		mHotLayout = headerView.findViewById(R.id.hot_city_layout);
		mCurrentCityTextView = (TextView)headerView.findViewById(R.id.current_city_tv);
		mCurrentCityView.setVisibility(View.GONE);
		mNoCurrentCityView.setVisibility(View.VISIBLE);
		mHotLayout.setVisibility(View.GONE);
		headerView.findViewById(R.id.current_city_layout).setOnClickListener(this);
		headerView.findViewById(R.id.no_current_city_layout).setOnClickListener(this);
		headerView.findViewById(R.id.all_country).setOnClickListener(this);
		// Adding the header shifts list positions by one, which is why the item click handler
		// reads mItems at i - 1.
		mProvinceListView.addHeaderView(headerView);
		mProvinceListView.setFastScrollEnabled(true);
		mProvinceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				// position 0 is the header view
				if (i > 0 && mItems.getItem(i - 1).getData() instanceof City) {
					Map<String, String> map = new HashMap<String, String>();
					// "ishot" is "0" here and "1" only in the hot grid handler, separating the two
					// ways a city can be chosen.
					map.put("ishot", "0");
					MobclickAgent.onEvent(myHandler.activity, "Location_Select", map);
					Preference.putString("tag_current_select_city", ((City)mItems.getItem(i - 1).getData()).getName());
					EventBus.getDefault().post(new UpdateLocationTextEvent(((City)mItems.getItem(i - 1).getData()).getName()));
					finish();
				}

			}
		});
		mHotGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				Map<String, String> map = new HashMap<String, String>();
				map.put("ishot", "1");
				MobclickAgent.onEvent(myHandler.activity, "Location_Select", map);
				Preference.putString("tag_current_select_city", ((City)mHotItems.getItem(i).getData()).getName());
				EventBus.getDefault().post(new UpdateLocationTextEvent(((City)mHotItems.getItem(i).getData()).getName()));
				finish();
			}
		});
	}

	private void startLocation() {
		// On newer platform levels the location request waits for a runtime grant; on older ones
		// it starts immediately.
		if (SystemServiceUtil.isGreaterThanTLevelM()) {
			PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(this,
					new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
					new PermissionsResultAction() {
						@Override
						public void onGranted() {
							mLocationManager = TencentLocationManager.getInstance(SelectAreaActivity.this);
							// Admin-area level is enough for the province that onLocationChanged
							// reads.
							mLocationManager.requestLocationUpdates(TencentLocationRequest.create().setRequestLevel(TencentLocationRequest.REQUEST_LEVEL_ADMIN_AREA).setInterval(500).setAllowDirection(true), SelectAreaActivity.this);
						}

						@Override
						public void onDenied(String s) {
							// The denied permission name is inserted into the localized message;
							// location is then never requested and the header keeps its no-city
							// state.
							String message = String.format(Locale.getDefault(), getString(R.string.message_denied), s);
							ToastUtil.showShort(SelectAreaActivity.this, message);
						}
					});
		} else {
			mLocationManager = TencentLocationManager.getInstance(this);
			mLocationManager.requestLocationUpdates(TencentLocationRequest.create().setRequestLevel(TencentLocationRequest.REQUEST_LEVEL_ADMIN_AREA).setInterval(500).setAllowDirection(true), this);
		}
	}

	@Override
	public void onClick(View v) {
		Map<String, String> map;
		switch (v.getId()) {
		case R.id.left:
			finish();
			break;
		case R.id.current_city_layout:
			map = new HashMap<>();
			map.put("ishot", "0");
			MobclickAgent.onEvent(myHandler.activity, "Location_Select", map);
			Preference.putString("tag_current_select_city", mCurrentLocation);
			EventBus.getDefault().post(new UpdateLocationTextEvent(mCurrentLocation));
			finish();
			break;
		case R.id.all_country:
			map = new HashMap<>();
			map.put("ishot", "0");
			MobclickAgent.onEvent(myHandler.activity, "Location_Select", map);
			Preference.putString("tag_current_select_city", ResUtil.getStringRes(R.string.whole_country));
			EventBus.getDefault().post(new UpdateLocationTextEvent(ResUtil.getStringRes(R.string.whole_country)));
			finish();
			break;
		}
	}

	private void getProvinceInfo() {
		mLoadingView.setVisibility(View.VISIBLE);
		mProvinceListView.setVisibility(View.GONE);
		// Sends whatever coordinates are stored at call time; the location request started just
		// before is asynchronous, so its result may not have been written yet.
		KKHVolleyClient.newConnection("provinces/v2/").addParameter("lng", Preference.getString("tag_longitude")).addParameter("lat", Preference.getString("tag_latitude")).doGet(new KKHIOAgent() {
			@Override
			public void success(JSONObject jsonObject) {
				mLoadingView.setVisibility(View.GONE);
				mProvinceListView.setVisibility(View.VISIBLE);
				JSONObject metaJSONObject = jsonObject.optJSONObject("meta");
				// The current-location header is driven by this server value, not by the device
				// fix.
				mCurrentLocation = metaJSONObject.optString("current_location");
				if (StringUtil.isNotBlank(mCurrentLocation)) {
					mCurrentCityView.setVisibility(View.VISIBLE);
					mNoCurrentCityView.setVisibility(View.GONE);
					mCurrentCityTextView.setText(mCurrentLocation);
				} else {
					mCurrentCityView.setVisibility(View.GONE);
					mNoCurrentCityView.setVisibility(View.VISIBLE);
				}
				JSONArray hotCityArray = metaJSONObject.optJSONArray("hot_location");
				if (hotCityArray != null && hotCityArray.length() > 0) {
					for (int i = 0; i < hotCityArray.length(); i++) {
						mHotCities.add(new City(hotCityArray.optString(i)));
					}
				}
				// Hot cities are appended, not replaced, so the lists assume this fetch runs once
				// per activity, as onCreate does.
				if (mHotCities.size() > 0) {
					mHotLayout.setVisibility(View.VISIBLE);
					for (City city : mHotCities) {
						mHotItems.addItem(new HotCityItem(city));
					}
				} else {
					mHotLayout.setVisibility(View.GONE);
				}
				mHotGridView.setAdapter(mHotAdapter);
				// Height is fixed after the adapter is set so the grid, sitting inside the list
				// header, shows all rows without scrolling on its own.
				getGridViewHeight(mHotGridView);
				mHotAdapter.notifyDataSetChanged();
				JSONArray provinceArray = jsonObject.optJSONArray("objects");
				if (provinceArray != null && provinceArray.length() > 0) {
					for (int i = 0; i < provinceArray.length(); i++) {
						mProvinces.add(new City(provinceArray.optJSONObject(i)));
					}
				}
				// A title row is added the first time a key is seen; with keys B, B, C the rows
				// become title B, city, city, title C, city, so a key that reappears later files
				// its city under the preceding title.
				for (int i = 0; i < mProvinces.size(); i++) {
					City city = mProvinces.get(i);
					String tempString = getSortKey(city.getSortKey());
					if (!mSections.contains(tempString)) {
						mSections.add(tempString);
						mItems.addItem(new TitleItem(tempString));
					}
					mItems.addItem(new CityItem(city));
				}
				mCityAdapter = new CityAdapter(mItems, mSections);
				mProvinceListView.setAdapter(mCityAdapter);
			}

			@Override
			public void failure(boolean timeout, int statusCode, String errMsg, JSONObject jsonObject) {
				// On failure the spinner is swapped for the list, which is still empty apart from
				// its header.
				super.failure(timeout, statusCode, errMsg, jsonObject);
				mLoadingView.setVisibility(View.GONE);
				mProvinceListView.setVisibility(View.VISIBLE);
			}
		});
	}

	//动态增加item后，重新设置GridView的高度
	public static void getGridViewHeight(GridView gridView) {
		// Sets the grid height to fit every row, assuming three columns and 20dp of vertical
		// spacing between rows.
		ListAdapter gridViewAdapter = gridView.getAdapter();
		if (gridViewAdapter != null) {
			ViewGroup.LayoutParams params = gridView.getLayoutParams();
			// Each item is measured with the grid's current width as an upper bound; the height
			// spec 0 is UNSPECIFIED, letting the item take its natural height.
			int desiredWidth = View.MeasureSpec.makeMeasureSpec((gridView.getWidth()), View.MeasureSpec.AT_MOST);
			int totalHeight = 0;
			if (gridViewAdapter.getCount() > 0) {
				// one row per three items
				for (int i = 0; i < gridViewAdapter.getCount(); i += 3) {
					// Only the first item of each row is measured, so every row is taken to be as
					// tall as its first item; 7 items measure positions 0, 3 and 6, giving 3 item
					// heights plus 2 x 20dp.
					View listItem = gridViewAdapter.getView(i, null, gridView);
					listItem.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					listItem.measure(desiredWidth, 0);
					totalHeight += listItem.getMeasuredHeight();
					totalHeight += DisplayUtil.dip2px(20);
				}
				// Removes the spacing added after the last row; with no items the height stays 0.
				totalHeight -= DisplayUtil.dip2px(20);
			}
			params.height = totalHeight;
			gridView.setLayoutParams(params);
		}
	}

	class HistoryCityItem extends GenericListItem<City> {
		static final int LAYOUT = R.layout.item_hot_city;

		public HistoryCityItem(City city) {
			super(city, LAYOUT, false);
		}

		@Override
		public boolean isInteractive() {
			return false;
		}

		@Override
		public void prepareView(View view) {
			super.prepareView(view);
			City cityItem = getData();
			ViewHolder holder;
			// The ViewHolder constructor stores itself as the tag, so a recycled view reuses its
			// cached TextView instead of looking it up again.
			if (view.getTag() != null && view.getTag() instanceof ViewHolder) {
				holder = (ViewHolder) view.getTag();
			} else {
				holder = new ViewHolder(view);
			}
			holder.cityNameView.setText(cityItem.getName());
		}

		class ViewHolder {
			TextView cityNameView;

			public ViewHolder(View view) {
				cityNameView = (TextView)view.findViewById(R.id.hot_city_tv);
				view.setTag(this);
			}
		}
	}

	/**
	 * One cell in the hot-city grid; the grid's click listener reads this item's City by position
	 * to get the selected name.
	 */
	class HotCityItem extends GenericListItem<City> {
		static final int LAYOUT = R.layout.item_hot_city;

		public HotCityItem(City city) {
			super(city, LAYOUT, false);
		}

		@Override
		public boolean isInteractive() {
			return false;
		}

		@Override
		public void prepareView(View view) {
			super.prepareView(view);
			City cityItem = getData();
			ViewHolder holder;
			// Reuses the holder cached in a recycled cell's tag; a fresh cell gets a new holder,
			// which tags itself.
			if (view.getTag() != null && view.getTag() instanceof ViewHolder) {
				holder = (ViewHolder) view.getTag();
			} else {
				holder = new ViewHolder(view);
			}
			holder.cityNameView.setText(cityItem.getName());
		}

		class ViewHolder {
			TextView cityNameView;

			public ViewHolder(View view) {
				cityNameView = (TextView)view.findViewById(R.id.hot_city_tv);
				view.setTag(this);
			}
		}
	}

	/**
	 * Letter heading row in the province list; its data is the section key string, which
	 * getPositionForSection also matches against.
	 */
	static class TitleItem extends GenericListItem<String> {

		static final int LAYOUT = R.layout.item_4_group_title;

		public TitleItem(String value) {
			super(value, LAYOUT, false);
		}

		@Override
		public boolean isInteractive() {
			return false;
		}

		@Override
		public void prepareView(View view) {
			super.prepareView(view);
			String itemName = getData();
			ViewHolder holder;
			// Reuses the holder cached in a recycled heading's tag; a fresh heading gets a new
			// holder, which tags itself.
			if (view.getTag() != null && view.getTag() instanceof ViewHolder) {
				holder = (ViewHolder) view.getTag();
			} else {
				holder = new ViewHolder(view);
			}
			holder.titleView.setText(itemName);
		}

		class ViewHolder {
			TextView titleView;

			public ViewHolder(View view) {
				titleView = (TextView)view.findViewById(R.id.group_title);
				view.setTag(this);
			}
		}
	}

	/**
	 * One selectable row in the province list; its City is what the list click handler saves and
	 * posts.
	 */
	class CityItem extends GenericListItem<City> {

		static final int LAYOUT = R.layout.item_4_city_name;

		public CityItem(City city) {
			super(city, LAYOUT, false);
		}

		@Override
		public boolean isInteractive() {
			return false;
		}

		@Override
		public void prepareView(View view) {
			super.prepareView(view);
			City cityItem = getData();
			ViewHolder holder;
			// Reuses the holder cached in a recycled row's tag; a fresh row gets a new holder,
			// which tags itself.
			if (view.getTag() != null && view.getTag() instanceof ViewHolder) {
				holder = (ViewHolder) view.getTag();
			} else {
				holder = new ViewHolder(view);
			}
			holder.cityNameView.setText(cityItem.getName());
		}

		class ViewHolder {
			TextView cityNameView;

			public ViewHolder(View view) {
				cityNameView = (TextView)view.findViewById(R.id.city_name_tv);
				view.setTag(this);
			}
		}
	}

	/**
	 * Upper-cases the first character with the default locale and keeps it only if it is A to Z;
	 * "beijing" gives "B", while "" or "1abc" give "#".
	 */
	public static String getSortKey(String sortKeyString) {
		if (StringUtil.isNotBlank(sortKeyString)) {
			String key = sortKeyString.substring(0, 1).toUpperCase();
			if (key.matches("[A-Z]")) {
				return key;
			}
		}
		return "#";
	}

	/**
	 * Supplies section data for the indexable list's fast scroll from the shared row collection
	 * and section list.
	 */
	static class CityAdapter extends IndexedListAdapter {
		private ComplexListItemCollection<GenericListItem> contactItems;
		private List<String> sectionList;

		public CityAdapter(IGenericListItemCollection pData, List<String> sectionList) {
			super(pData);
			this.contactItems = (ComplexListItemCollection) pData;
			this.sectionList = sectionList;
		}

		@Override
		public Object[] getSections() {
			// Section labels are the first character of each key, in the order the keys were first
			// seen.
			String[] sections = new String[sectionList.size()];
			for (int i = 0; i < sectionList.size(); i++)
				sections[i] = sectionList.get(i).substring(0, 1);
			return sections;
		}

		@Override
		public int getPositionForSection(int sectionIndex) {
			// Walks back from the requested section toward index 0, so if no row matches a letter
			// the nearest earlier section that does match is used.
			for (int i = sectionIndex; i >= 0; i--) {
				// Scanning starts at row 1, so row 0 is never returned from this loop.
				for (int j = 1; j < getCount(); j++) {
					if (i == 0) {
						// the first section matches entries starting with a digit
						for (int k = 0; k <= 9; k++) {
							String sortKeyString = "";
							if (contactItems.getItem(j).getData() instanceof City) {
								// City rows are compared by their sort key and title rows by their
								// own text, so a section's title row is usually the first hit.
								sortKeyString = ((City)contactItems.getItem(j).getData()).getSortKey().toUpperCase(Locale.getDefault());
							} else {
								sortKeyString = ((String)contactItems.getItem(j).getData()).toUpperCase(Locale.getDefault());
							}
							if (StringUtil.isNotBlank(sortKeyString)) {
								if (StringMatcher.match(String.valueOf(sortKeyString.charAt(0)), String.valueOf(k))) {
									return j;
								}
							}
						}
					} else {
						String sortKeyString = "";
						if (contactItems.getItem(j).getData() instanceof City) {
							sortKeyString = ((City)contactItems.getItem(j).getData()).getSortKey().toUpperCase(Locale.getDefault());
						} else {
							sortKeyString = ((String)contactItems.getItem(j).getData()).toUpperCase(Locale.getDefault());
						}
						if (StringUtil.isNotBlank(sortKeyString)) {
							if (StringMatcher.match(String.valueOf(sortKeyString.charAt(0)), String.valueOf(sectionList.get(i).charAt(0)))) {
								return j;
							}
						}
					}
				}
			}
			// Fallback when no section at or before the requested one matches any row.
			return 1;
		}

		@Override
		public int getSectionForPosition(int position) {
			return 0;
		}
	}
}
