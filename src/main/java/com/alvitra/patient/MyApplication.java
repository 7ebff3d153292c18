/*
 * Holds process-wide state for the app. onCreate publishes the single instance for getInstance,
 * then opens the per-patient and shared greenDao databases, sets up image loading, the log level,
 * service hosts and keys from string resources, analytics, the router and a ten-minute log upload
 * loop, and installs a crash handler. The per-patient DAO session is built from Patient.getPK;
 * resetDaoSession drops it and getDaoSession rebuilds it on the next call. A multidex path
 * compares the SHA1 digest of classes2.dex in the APK manifest with one stored in a preference
 * file named after the versionName, and waitForDexopt polls that comparison while a loading
 * activity runs.
 */
package com.alvitra.patient;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Handler;
import android.support.multidex.MultiDex;

import cn.salesuite.saf.route.Router;

import com.iflytek.cloud.SpeechUtility;
import com.alvitra.patient.activity.BaseEngineEventHandlerActivity;
import com.alvitra.patient.activity.LoadResActivity;
import com.alvitra.patient.config.BadgeDotHelper;
import com.alvitra.patient.config.Preference;
import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.greenDao.DaoMaster;
import com.alvitra.patient.greenDao.common.DaoSession;
import com.alvitra.patient.greenDao.repository.ConversationRepository;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.http.KKHVolleyClient;
import com.alvitra.patient.log.FileService;
import com.alvitra.patient.log.LogWrapper;
import com.alvitra.patient.manager.MessageHandler;
import com.alvitra.patient.utility.MLog;
import com.alvitra.patient.utility.MyCrashHandler;
import com.alvitra.patient.utility.SystemServiceUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.umeng.analytics.MobclickAgent;

import io.agora.rtc.RtcEngine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarFile;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class MyApplication extends Application {
	private static final String TAG = "MyApplication";

	/**
	 * Filled by addActivity and emptied by removeActivity; it is static, so one list serves the
	 * whole process, and onTerminate finishes every activity still in it.
	 */
	static List<Activity> mActivities = new ArrayList<Activity>();

	/**
	 * Assigned at the start of onCreate, so getInstance returns null before then.
	 */
	private static MyApplication instance;

	private MessageHandler messageHandler;
	private RtcEngine rtcEngine;
	private int versionCode;
	public String deviceid;
	public String mobileType;
	public String osVersion;
	public String version;
	public String secretKey;
	public String baseUrl;
	public String channelCode;
	public String urlhost;

	public String urlhostUsercenter;

	public String urlhostChat;
	public String urlhostShop;
	public String urlhostScience;
	public String urlhostArticle;
	public String urlhostCoupon;
	private com.alvitra.patient.greenDao.DaoSession daoSession;
	private DaoSession commonSession;

	public int urlPort;
	/**
	 * Created while the application object is constructed, so the log-upload runnable runs on that
	 * thread's looper.
	 */
	private Handler mTimeCountHandler = new Handler();

	public String umengKey;
	public String shareSDKKey;
    public String appIdMinProgram;
	/**
	 * Key/value store for the current login; clearSession swaps in a new empty map rather than
	 * clearing this one.
	 */
	public HashMap<String, Object> session;
	public String wxName;
	public String wxRegion;
	public String wxOpenId;
	public String wxPicUrl;
	public String wxSex;
	//init PushServer
	public String userId, channelId;
	
    public String CURRENT_FRAGMENT_NAME;
    
    //multdex 利用sharedpreferences来看是否安装高版本的dex包
    public static final String KEY_DEX2_SHA1 = "dex2-SHA1-Digest";
    
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Must run here, before onCreate, so classes in secondary dex files can load for anything
        // onCreate touches.
        MultiDex.install(this);
    }

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
        // 请勿在"="与appid之间添加任何空字符或者转义符
        SpeechUtility.createUtility(MyApplication.this, "appid=<IFLYTEK_APP_ID>");
		// Runs first because it needs Patient.getPK and seeds conversation data through
		// ConversationRepository once daoSession is set.
		setupDatabase(Patient.getPK());
		initCommonDaoMaster();
		configImageLoader();
		initLogLevel();

		// Inside initData, initAppParams must come before initUmeng, which reads umengKey.
		initData();
		initRouterConfig();
		initLogTimeCount();
		BadgeDotHelper.initBadgeDotRelationship();

        // Keeps the previous default handler before MyCrashHandler replaces it.
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(MyCrashHandler.instance());

	}
    Thread.UncaughtExceptionHandler mDefaultHandler;

    /**
     * True only when the process name contains ":mini", for example "com.alvitra.patient:mini". If
     * getCurProcessName returns null, the null-safe StringUtils.contains gives false.
     */
    public boolean quickStart(){
        String process = getCurProcessName(this);
        if(StringUtils.contains(process,":mini")){
            MLog.d("loadDex: mini start!");
            return true;
        }
        return false;
    }
    /**
     * True while the current classes2.dex digest differs from the one installFinish saved for this
     * versionName. MODE_MULTI_PROCESS lets a write made by another process show up on a fresh
     * read.
     */
    private boolean needWait(Context context) {
	    String flag = get2thDexSHA1(context);
        MLog.d("loadDex: dex2-sha1 "+flag);
	    SharedPreferences sp = context.getSharedPreferences(SystemServiceUtil.getPackageInfo(context).versionName, MODE_MULTI_PROCESS);
	    String saveValue = sp.getString(KEY_DEX2_SHA1,"");
	    return !StringUtils.equals(flag,saveValue);
    }
    /**
     * Opens the APK at sourceDir as a jar and reads the SHA1-Digest attribute of the classes2.dex
     * entry in its manifest. Any exception, including a null entry or a null manifest, makes it
     * return null.
     */
    private String get2thDexSHA1(Context context) {
        ApplicationInfo ai = context.getApplicationInfo();
        String source = ai.sourceDir;
        try {
            JarFile jar = new JarFile(source);
            java.util.jar.Manifest mf = jar.getManifest();
            Map<String, Attributes> map = mf.getEntries();
            Attributes a = map.get("classes2.dex");
            return a.getValue("SHA1-Digest");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Saves the current digest so later needWait calls return false for this version; commit
     * writes synchronously before returning.
     */
    public void installFinish(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SystemServiceUtil.getPackageInfo(context).versionName, MODE_MULTI_PROCESS);
        sp.edit().putString(KEY_DEX2_SHA1,get2thDexSHA1(context)).commit();
    }
    /**
     * Matches this process's pid against the running app processes. Returns null if no pid matches
     * or the lookup throws.
     */
    public static String getCurProcessName(Context context) {

        try {
            int pid = android.os.Process.myPid();
            ActivityManager mActivityManager = (ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager
                    .getRunningAppProcesses()) {
                if (appProcess.pid == pid) {
                    return appProcess.processName;
                }
            }
        } catch (Exception e) {
            // ignore
        }
        return null;
    }

    /**
     * Starts LoadResActivity, then checks needWait every 200 ms until it turns false or the limit
     * passes. On API 11 the limit is 20000 ms, so there are about 100 checks before it gives up.
     * Both exits return silently, so callers cannot tell a finished install from a timeout.
     */
    public void waitForDexopt(Context base) {
        Intent intent = new Intent();
        ComponentName componentName = new ComponentName("com.alvitra.patient", LoadResActivity.class.getName());
        intent.setComponent(componentName);
        // Needed because base may be a non-activity context, which can only start an activity in a
        // new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        base.startActivity(intent);
        long startWait = System.currentTimeMillis();
        long waitTime = 10 * 1000;
        // API levels below 12 get twice the wait limit.
        if (Build.VERSION.SDK_INT < 12) {
            waitTime = 20 * 1000;
        }
        while (true) {
            if (needWait(base)) {
                long nowWait = System.currentTimeMillis() - startWait;
                MLog.d("loadDex: wait ms :" + nowWait);
                if (nowWait < waitTime) {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    return;
                }
            } else {
                return;
            }
        }
    }


    private void initLogTimeCount() {
		// The first upload happens 600000 ms (ten minutes) after startup.
		mTimeCountHandler.postDelayed(runnable, 10 * 60 * 1000);
	}

	/**
	 * Re-posts itself after each upload, so uploads repeat every ten minutes while it stays posted
	 * on the handler.
	 */
	Runnable runnable = new Runnable() {

		public void run() {
			postClientLogs();
			mTimeCountHandler.postDelayed(this, 10 * 60 * 1000);
		}
	};

	private void postClientLogs() {
		// A new FileService is built for each upload.
		FileService fileService = new FileService(this);
		fileService.sendClientLogs();
	}

	private void configImageLoader() {
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).build();
		ImageLoader.getInstance().init(config);
		if (!Preference.isFlag("PREFERENCE_IS_CLEAN_CACHE")) {
		}
	}
 
	private void initData() {
		initAppParams();
		initUmeng();
		initAgora();
    }

	private void initAgora() {
		// Must exist before setRtcEngine, which hands it to RtcEngine.create as the event handler.
		messageHandler = new MessageHandler();
	}

	public void setRtcEngine(String vendorKey) {
		// Creates the engine only on the first call; later calls keep that engine even if they
		// pass a different vendorKey.
		if (rtcEngine == null)
			rtcEngine = RtcEngine.create(getApplicationContext(), vendorKey, messageHandler);
	}

	public RtcEngine getRtcEngine() {
		return rtcEngine;
	}

	/**
	 * Hands the activity to the same handler object the engine was created with, so it is called
	 * after initData.
	 */
	public void setEngineEventHandlerActivity(BaseEngineEventHandlerActivity engineEventHandlerActivity){
		messageHandler.setActivity(engineEventHandlerActivity);
	}

	private void initAppParams() {
		this.session = new HashMap<String, Object>();
		SystemServiceUtil.initSystemParams();
		this.secretKey = getString(R.string.secret_key_release);
		this.urlhost = getString(R.string.service_host_release_http);
		this.umengKey = getString(R.string.umeng_key_release);
		this.baseUrl = getString(R.string.base_url_release);
		// Integer.valueOf throws NumberFormatException if the port resource is not a decimal
		// integer.
		this.urlPort = Integer.valueOf(getString(R.string.port_release_https));
		this.shareSDKKey = getString(R.string.share_sdk_app_key_release);
		this.urlhostChat = getString(R.string.service_host_release_chat);
		this.urlhostShop = getString(R.string.service_host_release_shop);
        this.appIdMinProgram=getString(R.string.wechat_appid_release_minprogram);
		this.urlhostScience = getString(R.string.service_host_release_science);
		this.urlhostArticle = getString(R.string.service_host_release_article);
		this.urlhostCoupon = getString(R.string.service_host_release_coupon);
		this.urlhostUsercenter=getString(R.string.service_host_release_usercenter);
	}

	private void initUmeng() {
		// Depends on umengKey, which initAppParams sets beforehand.
		MobclickAgent.startWithConfigure(new MobclickAgent.UMAnalyticsConfig(this, this.umengKey, this.channelCode));
		MobclickAgent.enableEncrypt(true);
	}

	public String getNewRelicKey() {
		return getString(R.string.new_relic_key_release);
	}

	public long getKKHServicePK() {
		return Integer.valueOf(getString(R.string.kkh_service_pk_release));
	}

	public String getWXAppId() {
		return getString(R.string.wx_app_id_release);
	}

	public void showVersion() {
	}

	public void addActivity(Activity activity) {
		mActivities.add(activity);
	}

	public void removeActivity(Activity activity) {
		mActivities.remove(activity);
	}

	/**
	 * Linear scan using equals on each registered activity.
	 */
	public static boolean hasActivity(Activity activity) {
		for (Activity item : mActivities) {
			if (item.equals(activity)) {
				return true;
			}
		}
		return false;
	}

	private void initRouterConfig() {
		Router.getInstance().setContext(getApplicationContext());
	}

	public static MyApplication getInstance() {
		return instance;
	}

	/**
	 * postLogout builds its URL from Patient.getPK before forgetPK runs, so the request carries
	 * the patient who is logging out. After that, flags, badge dots and the session are cleared.
	 */
	public void logoff() {
		postLogout();
		this.clearPreferenceFlag();
		BadgeDotHelper.clearBadgeDots();
		Patient.forgetPK();
		clearSession();
	}

	public void initLogLevel() {
		LogWrapper.getInstance().LOG_LEVEL = 2;
	}

	public boolean isDebug() {
		return BuildConfig.DEBUG;
	}

	/**
	 * Reads the forum guide flag before clearAllFlag wipes it, then restores it, so only that flag
	 * survives logout.
	 */
	private void clearPreferenceFlag() {
		boolean showForumGuide = Preference.isFlag("tag_show_forum_guide");
		Preference.clearAllFlag();

		if (showForumGuide) {
			Preference.setFlag("tag_show_forum_guide");
		}
	}

	public void getPushInfo() {
		// Push ids are read from Preference only while one of them is null; "" is the default.
		if (userId == null || channelId == null) {
			userId = Preference.getString("pushUserId", "");
			channelId = Preference.getString("pushChannelId", "");
		}
	}

	public void clearSession() {
		this.session = new HashMap<String, Object>();
	}

	public void postLogout() {
		// With PK 42, the path becomes "patients/42/logout/".
		KKHVolleyClient.newConnection(String.format("patients/%d/logout/", Patient.getPK())).doPost(new KKHIOAgent() {
			@Override
			public void success(JSONObject json) {
				MLog.i("patient logout %s updated successfully.");
			}
		});
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		for (Activity activity : mActivities) {
			activity.finish();
		}
	}

	/**
	 * Each patient id gets its own database file; id 42 opens "patient_42.db".
	 * ConversationRepository.insertQPGMM runs only after initDaoMaster has set daoSession.
	 */
	public void setupDatabase(long id) {
		//创建数据库
		DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(this, String.format("patient_%d.db", id), null);
		//获取可写数据库
		SQLiteDatabase db = helper.getWritableDatabase();
		//获取数据库对象
		initDaoMaster(db);
		ConversationRepository.insertQPGMM();
	}

	public void initDaoMaster(SQLiteDatabase db) {
		DaoMaster daoMaster = new DaoMaster(db);
		daoSession = daoMaster.newSession();
	}
	
	/**
	 * One shared database, "patient.db", whichever patient is logged in.
	 */
	public void initCommonDaoMaster() {
		//创建数据库patient.db
		com.alvitra.patient.greenDao.common.DaoMaster.DevOpenHelper helper = new com.alvitra.patient.greenDao.common.DaoMaster.DevOpenHelper(this, "patient.db", null);
		//获取可写数据库
		SQLiteDatabase db = helper.getWritableDatabase();
		com.alvitra.patient.greenDao.common.DaoMaster daoMaster = new com.alvitra.patient.greenDao.common.DaoMaster(db);
		commonSession = daoMaster.newSession();
	}

	public com.alvitra.patient.greenDao.DaoSession getDaoSession() {
		// Opens the database lazily for the current Patient.getPK. After resetDaoSession, the next
		// call opens whichever patient is current then.
		if (daoSession == null) {
			setupDatabase(Patient.getPK());
		}
		return daoSession;
	}
	public com.alvitra.patient.greenDao.common.DaoSession getCommonSession() {
		if (commonSession == null) {
			initCommonDaoMaster();
		}
		return commonSession;
	}
	

	/**
	 * Does not close anything; it only forces getDaoSession to rebuild the session on its next
	 * call.
	 */
	public void resetDaoSession() {
		daoSession = null;
	}

	/**
	 * Holds only the latest activityResumed or activityPaused call; there is no count of visible
	 * activities.
	 */
	private static boolean activityVisible;

	public static boolean isActivityVisible() {
		return activityVisible;
	}

	public static void activityResumed() {
		activityVisible = true;
	}

	public static void activityPaused() {
		activityVisible = false;
	}

	public int getVersionCode() {
		// Stays 0 until setVersionCode stores a value; nothing shown here fills it in.
		return versionCode;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;

	}
}
