/*
 * Drives a three-level address picker in a bottom popup. The lists province, city and area mirror
 * what the three wheels show. A change on the province wheel rebuilds the city list, which in turn
 * rebuilds the area list, and a change on the city wheel rebuilds only the area list. setProvince
 * must be called before show or defaultValue, because it starts this chain. confirm reads the
 * current index of each wheel from the lists, so the lists and the adapters must stay in step.
 */
package com.alvitra.patient.view.wheelview.view;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.alvitra.patient.R;
import com.alvitra.patient.view.wheelview.adapter.CityWheelAdapter;
import com.alvitra.patient.view.wheelview.base.BaseWheelAdapter;
import com.alvitra.patient.view.wheelview.model.AddressDtailsEntity.ProvinceEntity;
import com.alvitra.patient.view.wheelview.model.AddressDtailsEntity.ProvinceEntity.AreaEntity;
import com.alvitra.patient.view.wheelview.model.AddressDtailsEntity.ProvinceEntity.CityEntity;
import com.alvitra.patient.view.wheelview.view.listener.OnAddressChangeListener;
import com.alvitra.patient.view.wheelview.view.wheelview.MyOnWheelChangedListener;
import com.alvitra.patient.view.wheelview.view.wheelview.MyWheelView;

import java.util.ArrayList;
import java.util.List;

/**
 * Bottom popup with three wheels, province, city and district: turning a wheel refills the ones
 * after it, and the confirm button hands the three chosen names to the listener.
 */
public class ChooseAddressWheel implements MyOnWheelChangedListener {

    private Activity context;
    private PopupWindow popupWindow;
    private MyWheelView provinceWheel;
    private MyWheelView cityWheel;
    private MyWheelView districtWheel;
    /**
     * Replaced by setProvince; city and area are replaced each time a wheel above them changes.
     */
    private List<ProvinceEntity> province = new ArrayList<>();
    private List<CityEntity> city = new ArrayList<>();
    private List<AreaEntity> area = new ArrayList<>();
    private OnAddressChangeListener onAddressChangeListener;

    public ChooseAddressWheel(Activity context) {
        this.context = context;
        View view = LayoutInflater.from(context).inflate(R.layout.choose_address_wheel, null);
        provinceWheel = (MyWheelView) view.findViewById(R.id.address_wheel_province);
        cityWheel = (MyWheelView) view.findViewById(R.id.address_wheel_city);
        districtWheel = (MyWheelView) view.findViewById(R.id.address_wheel_district);
        // The district wheel gets no listener, because nothing depends on it.
        provinceWheel.addChangingListener(this);
        cityWheel.addChangingListener(this);
        view.findViewById(R.id.address_wheel_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        view.findViewById(R.id.address_wheel_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm();
            }
        });
        // With focusable true, a background drawable and outside touches allowed, a touch outside
        // the popup closes it.
        popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable());
        popupWindow.setOutsideTouchable(true);
    }

    public void setOnAddressChangeListener(OnAddressChangeListener onAddressChangeListener) {
        this.onAddressChangeListener = onAddressChangeListener;
    }

    public void setProvince(List<ProvinceEntity> province) {
        // The list is kept by reference. setViewAdapter puts the province wheel back at index 0,
        // so updateCities starts from the first province.
        this.province = province;
        provinceWheel.setViewAdapter(new BaseWheelAdapter<ProvinceEntity>(context, province) {
            @Override
            protected CharSequence getItemText(int index) {
                ProvinceEntity data = getItemData(index);
                return data != null ? data.Name : null;
            }
        });
        updateCities();
    }

    /**
     * Turns the wheels to the given names; a name not found leaves its wheel where it is.
     */
    public void defaultValue(String provinceName, String cityName, String areaName) {
        // The loops do not break, so with duplicate names the last match wins. Order matters here:
        // moving the province wheel fires onChanged, which replaces city and resets the city
        // wheel, so the city search runs over the new province's cities, and the same holds for
        // areas.
        for (int i = 0; i < province.size(); i++) {
            if (province.get(i).Name.equals(provinceName)) {
                provinceWheel.setCurrentItem(i);
            }
        }
        for (int i = 0; i < city.size(); i++) {
            if (city.get(i).Name.equals(cityName)) {
                cityWheel.setCurrentItem(i);
            }
        }
        for (int i = 0; i < area.size(); i++) {
            if (area.get(i).Name.equals(areaName)) {
                districtWheel.setCurrentItem(i);
            }
        }
    }

    public void show(View anchor) {
        popupWindow.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
    }

    @Override
    public void onChanged(MyWheelView wheel, int oldValue, int newValue) {
        if (wheel == provinceWheel) {
            updateCities();
        } else if (wheel == cityWheel) {
            updateAreas();
        }
    }

    private void updateCities() {
        // An empty province list leaves index 0 out of range, which gives an empty city list
        // instead of an exception.
        ProvinceEntity current = provinceWheel.getCurrentItem() < province.size() ? province.get(provinceWheel.getCurrentItem()) : null;
        // A province whose City is null is treated as having no cities.
        city = current != null && current.City != null ? current.City : new ArrayList<CityEntity>();
        // The new adapter resets the city wheel to 0, so every province change starts at that
        // province's first city.
        cityWheel.setViewAdapter(new CityWheelAdapter(context, city));
        updateAreas();
    }

    private void updateAreas() {
        CityEntity current = cityWheel.getCurrentItem() < city.size() ? city.get(cityWheel.getCurrentItem()) : null;
        area = current != null && current.Area != null ? current.Area : new ArrayList<AreaEntity>();
        districtWheel.setViewAdapter(new BaseWheelAdapter<AreaEntity>(context, area) {
            @Override
            protected CharSequence getItemText(int index) {
                AreaEntity data = getItemData(index);
                return data != null ? data.Name : null;
            }
        });
    }

    private void confirm() {
        if (onAddressChangeListener != null) {
            // A wheel with no items gives "", so a province without cities reports its name with
            // an empty city and area.
            String provinceName = provinceWheel.getCurrentItem() < province.size() ? province.get(provinceWheel.getCurrentItem()).Name : "";
            String cityName = cityWheel.getCurrentItem() < city.size() ? city.get(cityWheel.getCurrentItem()).Name : "";
            String areaName = districtWheel.getCurrentItem() < area.size() ? area.get(districtWheel.getCurrentItem()).Name : "";
            onAddressChangeListener.onAddressChange(provinceName, cityName, areaName);
        }
        // The popup closes even when no listener is set.
        popupWindow.dismiss();
    }
}
