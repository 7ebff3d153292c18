// Stand-in for the Tencent location SDK's TencentLocation (no registry serves it). Own code written
// from the app's callers: one fix from the device.
package com.tencent.map.geolocation;

public interface TencentLocation {

    int ERROR_OK = 0;

    double getLatitude();

    double getLongitude();

    /** The province (admin area) of the fix, or null when the device could not name it. */
    String getProvince();
}
