/*
 * Application entry point that, when the process starts, publishes itself as a static singleton
 * and initializes the universal image loader. It then reads release settings from string resources
 * into public fields, gives the Router the application context, installs a custom
 * uncaught-exception handler and starts the Baidu Frontia SDK. It also keeps a static list of
 * registered activities, which onTerminate finishes before exiting the process. Push ids are
 * cached from Preference, and logout sends a request for the current patient pk before forgetting
 * it.
 */
package com.alvitra.patient.app;

import android.app.Activity;

import cn.salesuite.saf.app.SAFApp;
import cn.salesuite.saf.route.Router;

import com.baidu.frontia.FrontiaApplication;
import com.alvitra.patient.R;
import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.http.KKHHttpClient;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.utility.MLog;
import com.alvitra.patient.utility.MyCrashHandler;
import com.alvitra.patient.utility.Preference;
import com.alvitra.patient.utility.SystemServiceUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class PatientApp extends SAFApp {
    private static final String TAG = "PatientApp";

    Thread.UncaughtExceptionHandler mDefaultHandler;

    // 配置
    public int urlPort;
    public String baseUrl;
    public String secretKey;
    public String channelCode;
    public String urlhost;
    public String flurryKey;
    public String shareSDKKey;

    //wx
    public String wxSex;//微信性别
    public String wxPicUrl;//微信头像地址
    public String wxRegion;//微信地区
    public String wxName;//微信昵称
    public String CURRENT_FRAGMENT_NAME;

    private static PatientApp instance;

    //init PushServer
    public String userId, channelId;

    public void onCreate() {
        super.onCreate();
        // Set first so that code reached from the setup calls below can already use getInstance.
        instance = this;
        configImageLoader();// 配置universal-image-loader
        initData();// 读取配置

        initRouterConfig();

        // 获取系统的handler
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();

        // 将自定义handler设置系统默认
        Thread.setDefaultUncaughtExceptionHandler(MyCrashHandler.instance());

        //init baidu sdk
        FrontiaApplication.initFrontiaApplication(this);
    }

    private void configImageLoader() {
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .build();
        ImageLoader.getInstance().init(config);
    }

    private void initData() {
        channelCode = SystemServiceUtil.getChannelCode();
        secretKey = getString(R.string.secret_key_release);
        urlhost = getString(R.string.service_host_release);
        flurryKey = getString(R.string.flurry_key_release);
        baseUrl = getString(R.string.base_url_release);
        // Integer.valueOf throws NumberFormatException if the port resource is not numeric, which
        // would abort onCreate.
        urlPort = Integer.valueOf(getString(R.string.port_release));
        shareSDKKey = getString(R.string.share_sdk_app_key_release);
    }

    public String getBaiduPushKey() {
        return getString(R.string.baidu_push_key_release);
    }

    public String getNewRelicKey() {
        return getString(R.string.new_relic_key_release);
    }

    public int getKKHServicePK() {
        return Integer.valueOf(getString(R.string.kkh_service_pk_release));
    }

    public void showVersion() {
    }

    /**
     * Static, so the list outlives any single activity. addActivity appends without checking for
     * duplicates.
     */
    static List<Activity> mActivities = new ArrayList<Activity>();

    public void addActivity(Activity activity) {
        mActivities.add(activity);
    }

    /**
     * 路由器
     */
    private void initRouterConfig() {
        Router.getInstance().setContext(getApplicationContext());
    }

    public static PatientApp getInstance() {
        return instance;
    }

    public void logoff() {
        // postLogout builds its URL from Patient.getPK() before it returns, so the request still
        // targets the current patient even though forgetPK runs right after.
        postLogout();
        Patient.forgetPK();
    }

    public void getPushInfo() {
        // Loads from Preference only while either id is null. Missing keys default to an empty
        // string, so both ids are non-null after the first call and are not reloaded.
        if (userId == null || channelId == null) {
            userId = Preference.get("pushUserId", "");
            channelId = Preference.get("pushChannelId", "");
        }
    }

    public void clearSession() {
        // Replaces the inherited session map with a fresh empty one rather than clearing the old
        // instance.
        session = new HashMap<String, String>();
    }

    public void postLogout() {
        // Both callback outcomes are only logged, so local logout proceeds whatever the server
        // answers.
        KKHHttpClient.newConnection(String.format("patients/%d/logout/", Patient.getPK())).doPost(new KKHIOAgent() {

            @Override
            public void success(JSONObject json) {

                MLog.i("patient logout %s updated successfully.");
            }

            @Override
            public void failure(Exception ex) {
                MLog.i("patient logout update failed.");
            }
        });
    }

    /**
     * 退出app
     */

    public void onTerminate() {
        super.onTerminate();
        for (Activity a : mActivities) {
            a.finish();
        }
        // Ends the process only after every registered activity has been asked to finish.
        System.exit(0);
    }

    public List<Activity> getmActivities() {
        return mActivities;
    }
}
