/*
 * Callback receiving the names of the chosen province, city and area.
 */
package com.alvitra.patient.view.wheelview.view.listener;

public interface OnAddressChangeListener {
    
    public void onAddressChange(String procName, String cityName, String areaName);
    
}
