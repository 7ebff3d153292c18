// Stand-in for the Tencent location SDK's TencentLocationManager (no registry serves it). Own code
// written from the app's callers, a device stand-in: fixes come from Android's LocationManager (GPS
// and network providers), the province from Android's Geocoder when the request asks for admin
// areas and the device has one. No location is made up: without a device fix, no callback comes.
package com.tencent.map.geolocation;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TencentLocationManager {

    private static TencentLocationManager instance;

    private final Context context;
    private final LocationManager locationManager;
    private final Map<TencentLocationListener, LocationListener> active =
            new HashMap<TencentLocationListener, LocationListener>();

    private TencentLocationManager(Context context) {
        this.context = context;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public static synchronized TencentLocationManager getInstance(Context context) {
        if (instance == null) {
            instance = new TencentLocationManager(context.getApplicationContext());
        }
        return instance;
    }

    public void requestLocationUpdates(final TencentLocationRequest request, final TencentLocationListener listener) {
        removeUpdates(listener);
        LocationListener androidListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Every fix is reported with ERROR_OK: this stub never passes an error code,
                // unlike the Tencent SDK, which reports failures through the error argument.
                listener.onLocationChanged(toFix(location, request), TencentLocation.ERROR_OK, "OK");
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                listener.onStatusUpdate(provider, status, "");
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        active.put(listener, androidListener);
        try {
            for (String provider : locationManager.getProviders(true)) {
                if (LocationManager.PASSIVE_PROVIDER.equals(provider)) continue;
                locationManager.requestLocationUpdates(provider, request.interval, 0, androidListener,
                        Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            // No location permission: the device gives no fix, so none is reported.
            active.remove(listener);
        }
    }

    public void removeUpdates(TencentLocationListener listener) {
        LocationListener androidListener = active.remove(listener);
        if (androidListener != null) {
            locationManager.removeUpdates(androidListener);
        }
    }

    private TencentLocation toFix(final Location location, TencentLocationRequest request) {
        String province = null;
        if (request.requestLevel >= TencentLocationRequest.REQUEST_LEVEL_ADMIN_AREA && Geocoder.isPresent()) {
            try {
                List<Address> found = new Geocoder(context, Locale.CHINA)
                        .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                if (found != null && !found.isEmpty()) {
                    province = found.get(0).getAdminArea();
                }
            } catch (Exception e) {
                // No geocoding available: the fix goes out without names.
            }
        }
        final String adminArea = province;
        return new TencentLocation() {
            @Override
            public double getLatitude() {
                return location.getLatitude();
            }

            @Override
            public double getLongitude() {
                return location.getLongitude();
            }

            @Override
            public String getProvince() {
                return adminArea;
            }
        };
    }
}
