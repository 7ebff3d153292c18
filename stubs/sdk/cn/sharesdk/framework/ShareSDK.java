// Stand-in for ShareSDK's ShareSDK entry point (no registry serves ShareSDK). Own code written from
// the app's callers: hands out platforms by name and keeps per-platform settings.
package cn.sharesdk.framework;

import java.util.HashMap;
import java.util.Map;

public class ShareSDK {

    private static final Map<String, HashMap<String, Object>> devInfo = new HashMap<String, HashMap<String, Object>>();

    public static Platform getPlatform(String name) {
        return new Platform(name);
    }

    public static void setPlatformDevInfo(String platform, HashMap<String, Object> info) {
        devInfo.put(platform, info);
    }
}
