// Stand-in for the Tencent location SDK's TencentLocationRequest (no registry serves it). Own code
// written from the app's callers: how often to locate and how much detail to resolve.
package com.tencent.map.geolocation;

public class TencentLocationRequest {

    /** Resolve the administrative area (province, city, district) names too. */
    public static final int REQUEST_LEVEL_ADMIN_AREA = 3;

    int requestLevel;
    long interval;
    boolean allowDirection;

    public static TencentLocationRequest create() {
        return new TencentLocationRequest();
    }

    public TencentLocationRequest setRequestLevel(int level) {
        this.requestLevel = level;
        return this;
    }

    public TencentLocationRequest setInterval(long intervalMillis) {
        this.interval = intervalMillis;
        return this;
    }

    /**
     * Stored but never read in this stub, so no fix carries a direction, unlike the Tencent SDK.
     */
    public TencentLocationRequest setAllowDirection(boolean allow) {
        this.allowDirection = allow;
        return this;
    }
}
