/*
 * Wheel adapter that shows each CityEntity by its Name field.
 */
package com.alvitra.patient.view.wheelview.adapter;

import android.content.Context;

import com.alvitra.patient.view.wheelview.base.BaseWheelAdapter;
import com.alvitra.patient.view.wheelview.model.AddressDtailsEntity.ProvinceEntity.CityEntity;

import java.util.List;

public class CityWheelAdapter extends BaseWheelAdapter<CityEntity> {

    public CityWheelAdapter(Context context, List<CityEntity> list) {
        super(context, list);
    }

    @Override
    protected CharSequence getItemText(int index) {
        CityEntity data = getItemData(index);
        // getItemData returns null for an index outside the list, so such positions get null text
        // instead of an exception.
        return data != null ? data.Name : null;
    }

}
