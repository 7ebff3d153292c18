// Stand-in for the SAF framework's SAFApp (no registry serves SAF). Own code written from the app's
// callers: an Application that fills the device fields and the session map the app reads.
package cn.salesuite.saf.app;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import java.util.HashMap;

public class SAFApp extends Application {

    public String deviceid;
    public String mobileType;
    public String osVersion;
    public String version;
    /** Raw on purpose: the app both assigns HashMap<String, String> and stores objects in it. */
    @SuppressWarnings("rawtypes")
    public HashMap session;

    @SuppressWarnings("rawtypes")
    @Override
    public void onCreate() {
        super.onCreate();
        session = new HashMap();
        deviceid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        mobileType = Build.MODEL;
        osVersion = Build.VERSION.RELEASE;
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "";
        }
    }
}
