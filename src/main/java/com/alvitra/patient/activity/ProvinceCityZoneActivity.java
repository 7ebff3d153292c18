/*
 * Lets the user pick an address in three steps, province then city then district, from a local
 * database file, and broadcasts the joined names as an UpdateAddressEvent before closing. Three
 * list views share the screen and only one is visible at a time, while two header views show the
 * province and city already chosen and let the user step back. readProvince fills the first list;
 * a province tap passes its row position to initialCity, and a city tap passes its row position to
 * initialZone, each using that position to find the parent's id. The chosen names live in three
 * string fields that the later steps read.
 */
package com.alvitra.patient.activity;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.anthonycr.grant.PermissionsManager;
import com.anthonycr.grant.PermissionsResultAction;
import com.alvitra.patient.R;
import com.alvitra.patient.domain.event.UpdateAddressEvent;
import com.alvitra.patient.manager.ActionBarFactory;
import com.alvitra.patient.util.AddressUtil;
import com.alvitra.patient.utility.FileUtil;
import com.alvitra.patient.utility.ResUtil;
import com.alvitra.patient.utility.SystemServiceUtil;
import com.alvitra.patient.utility.ToastUtil;
import com.alvitra.patient.widget.ComplexListItemCollection;
import com.alvitra.patient.widget.GenericListAdapter;
import com.alvitra.patient.widget.GenericListItem;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ProvinceCityZoneActivity extends BaseActivity implements
        View.OnClickListener {
    /**
     * Each adapter is bound to its collection here, so filling a collection and calling setAdapter
     * is enough to show a level.
     */
    ComplexListItemCollection<GenericListItem> mProvinceItems = new ComplexListItemCollection<GenericListItem>();
    GenericListAdapter mProvinceAdapter = new GenericListAdapter(mProvinceItems);
    ComplexListItemCollection<GenericListItem> mCityItems = new ComplexListItemCollection<GenericListItem>();
    GenericListAdapter mCityAdapter = new GenericListAdapter(mCityItems);
    ComplexListItemCollection<GenericListItem> mZoneItems = new ComplexListItemCollection<GenericListItem>();
    GenericListAdapter mZoneAdapter = new GenericListAdapter(mZoneItems);
    ListView mProvinceListView;
    ListView mCityListView;
    ListView mZoneListView;
    TextView mTitleView;
    TextView mProvinceText;
    TextView mCityText;
    View mProvinceView;
    View mCityView;

    /**
     * The name lists and the id-map lists come from the same query and are parallel: index i of
     * provinceData holds the id for the name at index i of provinceList.
     */
    List<String> provinceList;
    List<String> cityList;
    List<Map<String, Integer>> provinceData;
    List<Map<String, Integer>> cityData;

    /**
     * Each selection starts as the empty literal and is overwritten only by a tap on its own
     * level.
     */
    String selectedProvince = "";
    String selectedCity = "";
    String selectedArea = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frag_p_c_z);
        initActionBar();
        initViews();
        initProvinceDB();
    }

    private void initActionBar() {
        ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
        mTitleView = (TextView) findViewById(R.id.title);
        mTitleView.setText(ResUtil.getResources().getString(
                R.string.select_province));
        findViewById(R.id.left).setOnClickListener(this);
    }

    private void initViews() {
        mProvinceListView = (ListView) findViewById(R.id.province_listview);
        mCityListView = (ListView) findViewById(R.id.city_listviw);
        mZoneListView = (ListView) findViewById(R.id.zone_listview);
        mProvinceText = (TextView) findViewById(R.id.province);
        mCityText = (TextView) findViewById(R.id.city);
        mProvinceView = findViewById(R.id.province_view);
        mCityView = findViewById(R.id.city_view);

        // At start only the province list is visible; both header views stay hidden until a level
        // has been chosen.
        mCityListView.setVisibility(View.GONE);
        mZoneListView.setVisibility(View.GONE);
        mProvinceView.setVisibility(View.GONE);
        mCityView.setVisibility(View.GONE);

        mProvinceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @SuppressWarnings("unchecked")
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The tapped row's name is saved before initialCity runs, because initialCity
                // looks up the province id by this name.
                selectedProvince = (String) mProvinceItems.getItem(position)
                        .getData();
                mTitleView.setText(R.string.select_city);
                mProvinceListView.setVisibility(View.GONE);
                mCityListView.setVisibility(View.VISIBLE);
                mProvinceView.setVisibility(View.VISIBLE);
                mProvinceText.setText(selectedProvince);
                mProvinceView.setBackgroundColor(getResources().getColor(
                        R.color.background_bar));
                // The row position indexes provinceData: tapping the third province passes 2, and
                // initialCity reads provinceData.get(2) to find that province's id.
                initialCity(position);
            }
        });

        mCityListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @SuppressWarnings("unchecked")
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Same pattern one level down: the city name is saved first, because initialZone
                // looks up the city id by it.
                selectedCity = (String) mCityItems.getItem(position).getData();
                mTitleView.setText(R.string.select_district);
                mCityListView.setVisibility(View.GONE);
                mZoneListView.setVisibility(View.VISIBLE);
                mCityView.setVisibility(View.VISIBLE);
                mCityText.setText(selectedCity);
                mCityView.setBackgroundColor(getResources().getColor(
                        R.color.background_bar));
                initialZone(position);
            }
        });

        mZoneListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @SuppressWarnings("unchecked")
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                selectedArea = (String) mZoneItems.getItem(position).getData();
                // The activity finishes after any district tap, but the address event is posted
                // only when this check on all three selections passes.
                if (selectedProvince != "" && selectedCity != ""
                        && selectedArea != "") {
                    String strAdd = selectedProvince + selectedCity
                            + selectedArea;
                    eventBus.post(new UpdateAddressEvent(strAdd));
                }
                finish();
            }
        });

        mProvinceView.setOnClickListener(this);
        mCityView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left:
                finish();
                break;
            // The province header resets the flow to the first step and hides both headers, while
            // keeping the loaded lists and selections.
            case R.id.province_view:
                mProvinceListView.setVisibility(View.VISIBLE);
                mCityListView.setVisibility(View.GONE);
                mZoneListView.setVisibility(View.GONE);
                mProvinceView.setVisibility(View.GONE);
                mCityView.setVisibility(View.GONE);
                mTitleView.setText(R.string.select_province);
                break;
            // The city header goes back to the city list and keeps the province header visible,
            // because the province is still chosen.
            case R.id.city_view:
                mProvinceListView.setVisibility(View.GONE);
                mCityListView.setVisibility(View.VISIBLE);
                mZoneListView.setVisibility(View.GONE);
                mProvinceView.setVisibility(View.VISIBLE);
                mCityView.setVisibility(View.GONE);
                mTitleView.setText(R.string.select_city);
                break;
            default:
                break;
        }
    }

    /**
     * AddressUtil returns a map keyed by 0 and 1: key 1 holds the display names and key 0 the
     * matching name-to-id maps. A failure, for example when the file cannot be read, shows a toast
     * and leaves the list empty.
     */
    private void readProvince() {
        try {
            Map<Integer, List> data = AddressUtil.getProvince(FileUtil
                    .getLocalFilePath("countries.db"));
            provinceList = data.get(1);
            provinceData = data.get(0);
            // The collection is cleared before it is refilled, so a repeated read does not
            // duplicate rows.
            mProvinceItems.clear();
            for (String province : provinceList) {
                mProvinceItems.addItem(new ProvinceListItem(province));
            }
            mProvinceListView.setAdapter(mProvinceAdapter);
        } catch (Exception e) {
            ToastUtil.showShort("读取存储卡权限被禁止, 获取不到本地省份信息");
        }
    }

    /**
     * On the levels where isGreaterThanTLevelM is true, the database is read only after the
     * storage permission is granted; a denial shows the formatted message and leaves the province
     * list empty. Otherwise it is read straight away.
     */
    private void initProvinceDB() {
        if (SystemServiceUtil.isGreaterThanTLevelM()) {
            PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(this, new String[]{
                    "android.permission.WRITE_EXTERNAL_STORAGE"
            }, new PermissionsResultAction() {
                @Override
                public void onGranted() {
                    readProvince();
                }

                @Override
                public void onDenied(String permission) {
                    String message = String.format(Locale.getDefault(), ResUtil.getStringRes(R.string.message_denied), permission);
                    ToastUtil.showShort(message);
                }
            });
        } else {
            readProvince();
        }
    }

    private void initialCity(int position) {
        try {
            // If the name is not in the map, unboxing the null result throws, and the catch below
            // drops the error, so the city list keeps what it held before the failing step.
            Map<String, Integer> data = provinceData.get(position);
            int pid = data.get(selectedProvince);
            Map<Integer, List> citymap = AddressUtil.getCityByPid(pid,
                    FileUtil.getLocalFilePath("countries.db"));
            // The city query returns the same key 0 and key 1 shape as the province query, so
            // cityData stays parallel to cityList for initialZone.
            cityList = citymap.get(1);
            cityData = citymap.get(0);
            mCityItems.clear();
            for (String city : cityList) {
                mCityItems.addItem(new CityListItem(city));
            }
            mCityListView.setAdapter(mCityAdapter);
        } catch (Exception e) {

        }
    }

    /**
     * Mirrors initialCity for districts; the district query returns names only, because no deeper
     * level needs ids.
     */
    private void initialZone(int position) {
        try {
            Map<String, Integer> data = cityData.get(position);
            int pid = data.get(selectedCity);
            List<String> listArea = AddressUtil.getAreaByPid(pid,
                    FileUtil.getLocalFilePath("countries.db"));
            mZoneItems.clear();
            for (String area : listArea) {
                mZoneItems.addItem(new ZoneListItem(area));
            }
            mZoneListView.setAdapter(mZoneAdapter);
            // A city with no districts ends the flow here: the address is posted from the province
            // and city plus the current selectedArea, and the fragment back stack is popped.
            if (mZoneItems.count() == 0) {
                String strAdd = selectedProvince + selectedCity + selectedArea;
                eventBus.post(new UpdateAddressEvent(strAdd));
                this.getFragmentManager().popBackStack();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Row for one province name, shown in the text view of province_list_item; the click handler
     * reads the same string back through getData.
     */
    public class ProvinceListItem extends GenericListItem<String> {
        static final int LAYOUT = R.layout.province_list_item;

        public ProvinceListItem(String province) {
            super(province, LAYOUT, true);
        }

        @Override
        public boolean isInteractive() {
            return true;
        }

        @Override
        public void prepareView(View view) {
            super.prepareView(view);
            TextView textView = (TextView) view.findViewById(R.id.text);
            textView.setText(getData());
        }
    }

    /**
     * Row for one city name, bound the same way as the province row but with city_list_item.
     */
    public class CityListItem extends GenericListItem<String> {
        static final int LAYOUT = R.layout.city_list_item;

        public CityListItem(String city) {
            super(city, LAYOUT, true);
        }

        @Override
        public boolean isInteractive() {
            return true;
        }

        @Override
        public void prepareView(View view) {
            super.prepareView(view);
            TextView textView = (TextView) view.findViewById(R.id.text);
            textView.setText(getData());
        }
    }

    /**
     * Row for one district name; its getData value becomes selectedArea when tapped.
     */
    public class ZoneListItem extends GenericListItem<String> {
        static final int LAYOUT = R.layout.zone_list_item;

        public ZoneListItem(String zone) {
            super(zone, LAYOUT, true);
        }

        @Override
        public boolean isInteractive() {
            return true;
        }

        @Override
        public void prepareView(View view) {
            super.prepareView(view);
            TextView textView = (TextView) view.findViewById(R.id.text);
            textView.setText(getData());
        }
    }
}
