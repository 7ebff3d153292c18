/*
 * Runs the app's launch screen. On create it sets a background chosen by channel code, asks for
 * permissions and starts the push SDK. It also binds and starts the step service, starts New Relic
 * when a key exists, uploads client logs and sends a first-open report. It then checks for an
 * update, and that result decides where the user goes next: an upgrade dialog, a retry dialog, the
 * login screens, a name-only profile screen or the main screen. Separately, the bound service's
 * messenger drives a polling loop. Each reply with what 1 is posted as an UpdateStepsEvent and
 * schedules a new request 500 ms later through handleMessage.
 */
package com.alvitra.patient.activity;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.anthonycr.grant.PermissionsManager;
import com.anthonycr.grant.PermissionsResultAction;
import com.igexin.sdk.PushManager;
import com.alvitra.patient.MyApplication;
import com.alvitra.patient.R;
import com.alvitra.patient.config.Preference;
import com.alvitra.patient.dialog.KeyCodeBackListenerExecuteNavigationButtonDialogFragment;
import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.domain.event.UpdateStepsEvent;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.http.KKHVolleyClient;
import com.alvitra.patient.log.FileService;
import com.alvitra.patient.model.PauseData;
import com.alvitra.patient.model.UpdateInfo;
import com.alvitra.patient.receiver.GeTuiIntentService;
import com.alvitra.patient.receiver.GeTuiPushService;
import com.alvitra.patient.service.StepService;
import com.alvitra.patient.utility.DateTimeUtil;
import com.alvitra.patient.utility.MLog;
import com.alvitra.patient.utility.MyHandlerManager;
import com.alvitra.patient.utility.ResUtil;
import com.alvitra.patient.utility.StringUtil;
import com.alvitra.patient.utility.SystemServiceUtil;
import com.alvitra.patient.utility.ToastUtil;
import com.alvitra.patient.utility.UpdateAPK;
import com.alvitra.patient.wxapi.WXManager;
import com.newrelic.agent.android.NewRelic;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Handler.Callback so that one handleMessage serves both the reply messenger and the
 * delay handler below.
 */
public class SplashScreenActivity extends BaseActivity implements Handler.Callback {

    /**
     * Log tag shared by the push SDK diagnostics in initGeTui, parseManifests and the permission
     * result.
     */
    private static final String TAG = "GetuiSdk";
    /**
     * Request code matched in onRequestPermissionsResult; results for any other code are passed to
     * super.
     */
    private static final int REQUEST_PERMISSION = 0;


    /**
     * Assigned only in the update-check success callback; the upgrade dialog and UpgradeActivity
     * launch read it, and both are reached only after that assignment.
     */
    private UpdateInfo updateInfo;
    /**
     * Null until onServiceConnected wraps the service binder; case 2 of handleMessage sends
     * through it.
     */
    private Messenger messenger;

    /**
     * Delay in milliseconds between receiving a step reply and sending the next step request.
     */
    private long TIME_INTERVAL = 500;
    /**
     * Passed to the service as replyTo, so replies are delivered to handleMessage on the thread
     * whose looper this Handler was created on, here the main thread during construction.
     */
    private Messenger mGetReplyMessenger = new Messenger(new Handler(this));
    /**
     * Uses the same callback as the reply messenger; it is used only to schedule message 2, which
     * sends the next step request.
     */
    private Handler delayHandler = new Handler(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        View layout = findViewById(R.id.layout);
        // A constant channel code selects an alternate splash drawable; every other channel,
        // including a null code, gets the default one.
        if ("A_YYB_02".equals(MyApplication.getInstance().channelCode)) {
            layout.setBackgroundResource(R.drawable.p_splash_yyb);
        } else {
            layout.setBackgroundResource(R.drawable.p_splash4);
        }
        // Asks for every manifest permission when the check passes; both callbacks are empty, so
        // the outcome does not change the launch flow.
        if (SystemServiceUtil.isGreaterThanTLevelM()) {
            PermissionsManager.getInstance().requestAllManifestPermissionsIfNecessary(this, new PermissionsResultAction() {
                @Override
                public void onGranted() {
                }

                @Override
                public void onDenied(String permission) {
                }
            });
        }
        // Push setup must come before the service binding and the update check; the push init may
        // itself trigger a separate permission request.
        parseManifests();
        initGeTui();
        setupService();

        // New Relic starts only when a non-blank application token is configured.
        if (StringUtil.isNotBlank(MyApplication.getInstance().getNewRelicKey()))
            NewRelic.withApplicationToken(MyApplication.getInstance().getNewRelicKey()).start(this.getApplication());
        sendClientLogs();
        MyApplication.getInstance().showVersion();

        // Starts the asynchronous update check whose callbacks end in navigation or a dialog, so
        // onCreate itself never leaves this screen.
        checkVersion();
        // The flag is set only when the first-open post succeeds, so a failed report is retried on
        // the next launch.
        if (!Preference.isFlag("FIRST_TIME_OPEN_APP")) {
            postFirstTimeOpenAppStatus();
        }
    }
    /**
     * Starts the push SDK right away if the permissions are already held; otherwise it requests
     * them, and the SDK is started from onRequestPermissionsResult.
     */
    void initGeTui(){


        PackageManager pkgManager = getPackageManager();
        boolean phoneSatePermission = pkgManager.checkPermission(Manifest.permission.READ_PHONE_STATE, getPackageName()) == PackageManager.PERMISSION_GRANTED;
        boolean sdCardWritePermission = pkgManager.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, getPackageName()) == PackageManager.PERMISSION_GRANTED;
        // Because && binds tighter than ||, this reads (SDK ≥ 23 and no storage write) or no phone
        // state. For example, on SDK 22 with phone state denied, permissions are still requested.
        if (Build.VERSION.SDK_INT >= 23 && !sdCardWritePermission || !phoneSatePermission) {
            requestPermission();
        } else {
            //GetuiSdk已经拥有权限
            PushManager.getInstance().initialize(this.getApplicationContext(), GeTuiPushService.class);
        }

        // The intent service is registered in both branches, even before the SDK has been
        // initialized on the permission-request path.
        PushManager.getInstance().registerPushIntentService(this.getApplicationContext(), GeTuiIntentService.class);

        //打印cpu arch
        String arch = null;
        // Before API 21 only the single CPU_ABI field exists; afterwards the first entry of
        // SUPPORTED_ABIS is the preferred ABI.
        if (Build.VERSION.SDK_INT < 21) {
            arch = Build.CPU_ABI;
        } else {
            arch = Build.SUPPORTED_ABIS[0];
        }
        Log.d(TAG, "cpu arch = " + arch);


        // Logs whether the push SDK's native library was extracted into the app's native library
        // directory.
        File file = new File(this.getApplicationInfo().nativeLibraryDir + File.separator + "libgetuiext2.so");
        Log.e(TAG, "libgetuiext2.so exist = " + file.exists());

    }

    /**
     * Reads the push app id and key from manifest meta-data and only logs them; any exception,
     * such as the package not being found, is printed and ignored.
     */
    private void parseManifests() {
        String packageName = this.getApplicationContext().getPackageName();
        ApplicationInfo appInfo = null;
        try {
            appInfo = this
                    .getPackageManager()
                    .getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            // metaData is null when the application element declares no meta-data entries.
            if( appInfo.metaData != null ) {
                String appid = appInfo.metaData.getString("PUSH_APPID");
                String appkey = appInfo.metaData.getString("PUSH_APPKEY");
                Log.e(TAG,"MainActivity -> appid = " + appid);
                Log.e(TAG,"MainActivity -> appkey = " + appkey);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    //android 6.0 以上需要动态申请权限
    private void requestPermission() {

        // Both permissions are requested together; their order here is the order grantResults is
        // indexed by in the callback.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE}, REQUEST_PERMISSION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_PERMISSION) {
            // Both entries must be granted: index 0 is storage write and index 1 is phone state.
            // The SDK is initialized in either branch; only the logging differs.
            if (grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                //If you request more than one permission, you need to judge that all permissions are successfully granted
                PushManager.getInstance().initialize(this.getApplicationContext(), GeTuiPushService.class);
               //测试so文件
                File file = new File(this.getApplicationInfo().nativeLibraryDir + File.separator + "libgetuiext2.so");
                Log.e(TAG, "libgetuiext2.so exist =2次 " + file.exists());
            } else {
                Log.e(TAG, "We highly recommend that you need to grant the special permissions before initializing the SDK, otherwise some "
                        + "functions will not work");
                PushManager.getInstance().initialize(this.getApplicationContext(), GeTuiPushService.class);
            }
        }else{
            super.onRequestPermissionsResult(requestCode,permissions,grantResults);

        }
    }

    /**
     * Fetches the push client id, shows it in a long toast and logs it.
     */
    private void getCid() {
        String cid = PushManager.getInstance().getClientid(this);
        Toast.makeText(this, "cid=" + cid, Toast.LENGTH_LONG).show();
        Log.d("GetuiSdkDemo==Splash","cid===" + cid);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Binding with BIND_AUTO_CREATE creates the service for the connection, and starting it keeps
     * it running independently of the binding. On API 26+ startForegroundService is required for a
     * background-startable service, and the service must then call startForeground promptly.
     */
    private void setupService() {
        Intent intent = new Intent(this, StepService.class);
        bindService(intent, conn, Context.BIND_AUTO_CREATE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        }else {
            startService(intent);
        }
    }

    /**
     * The connection callbacks deliver the service binder; onServiceDisconnected does nothing, so
     * messenger keeps its last value.
     */
    ServiceConnection conn = new ServiceConnection() {

        /**
         * 在建立起于Service的连接时会调用该方法，目前Android是通过IBind实现与Service的连接
         * @param name 实际所连接到的Service组件名称
         * @param service 服务的通信信道的IBind，可以通过Service访问对应服务
         */
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                messenger = new Messenger(service);
                // Sends the first step request (what 0) with replyTo set, which starts the
                // reply/request loop in handleMessage.
                Message msg = Message.obtain(null, 0);
                msg.replyTo = mGetReplyMessenger;
                messenger.send(msg);
            }catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    /**
     * Reports a first app open with device and version details from the application object; only
     * success records the flag.
     */
    private void postFirstTimeOpenAppStatus() {
        KKHVolleyClient.newConnection("applog/first_open/")
                .addParameter("app_type", "PAT")
                .addParameter("app_version", app.version)
                .addParameter("device_type", app.mobileType)
                .addParameter("device_id", app.deviceid)
                .addParameter("os", "android")
                .addParameter("os_version", app.osVersion)
                .addParameter("channel", app.channelCode)
                .doPost(new KKHIOAgent() {
                    @Override
                    public void success(JSONObject json) {
                        Preference.setFlag("FIRST_TIME_OPEN_APP");
                    }

                    @Override
                    public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                        // Failure only runs the base agent's handling, leaving the flag unset.
                        super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                    }
                });
    }

    private void sendClientLogs() {
        FileService fileService = new FileService(this);
        fileService.sendClientLogs();
    }

    /**
     * A stored patient primary key other than 0 means a saved login, so the account status is
     * posted. Otherwise the user is sent to a login screen.
     */
    private void loadingNext() {
        if (Patient.getPK() != 0) {
            postPatientStatus();
        } else {
            gotoLoginActivity();
        }
    }

    private void gotoLoginActivity() {
        // Prefers WeChat login when the WeChat app is installed and supported, and falls back to
        // mobile-number login.
        if (WXManager.isWXAppInstalledAndSupported()) {
            gotoActivity(LoginWeChatActivity.class);
        } else {
            gotoActivity(LoginMobileActivity.class);
        }
    }

    /**
     * Builds a PauseData holding the target class, a finish flag and a 300 ms delay, and hands it
     * to MyHandlerManager with this screen's handler.
     */
    private void gotoActivity(Class className) {
        PauseData pauseData = new PauseData();
        pauseData.setClassName(className);
        pauseData.setFinish(true);
        pauseData.setDelay(300L);
        MyHandlerManager.gotoActivity(myHandler, pauseData);
    }

    private void postPatientStatus() {
        if (Patient.getPK() > 0) {
            // The key is formatted into the path, so for example key 42 gives
            // "patients/42/accountstatus/".
            KKHVolleyClient.newConnection(String.format("patients/%d/accountstatus/", Patient.getPK()))
                    .addParameter("app_version", app.version)
                    .addParameter("device_type", app.mobileType)
                    .addParameter("device_id", app.deviceid)
                    .addParameter("os", "android")
                    .addParameter("os_version", app.osVersion)
                    .addParameter("channel", app.channelCode)
                    .addParameter("announcement_ts", Patient.getAnnouncementsTs())
                    .doPost(new KKHIOAgent() {
                        @Override
                        public void success(JSONObject json) {
                            MLog.i("patients accountstatus %s updated successfully.");
                            // The response is applied to the current patient before reading the
                            // name, so a name filled in by the server counts. A blank name opens
                            // the name-only profile screen and closes this one immediately.
                            Patient.currentPatient().openApp(json);
                            if (StringUtil.isBlank(Patient.currentPatient().getName())) {
                                Intent intent = new Intent(myHandler.getActivity(), PatientProfileOnlyNameActivity.class);
                                startActivity(intent);
                                finish();
                            } else {
                                gotoActivity(MainActivity.class);
                            }
                        }

                        @Override
                        public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                            super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                            // Counts consecutive failures in preferences. With counts 0, 1 and 2
                            // it increments, shows a toast and finishes after 5000 ms. When the
                            // count has reached 3 (the fourth failure), it forgets the key, resets
                            // the count and goes to login.
                            if (Preference.getInt("account_status_failed", 0) >= 3) {
                                Patient.forgetPK();
                                Preference.putInt("account_status_failed", 0);
                                gotoLoginActivity();
                            } else {
                                Preference.putInt("account_status_failed", Preference.getInt("account_status_failed", 0) + 1);
                                ToastUtil.showLong(getApplicationContext(), R.string.toast_account_failed);
                                PauseData pauseData = new PauseData();
                                pauseData.setDelay(5000);
                                MyHandlerManager.finishActivity(myHandler, pauseData);
                            }
                        }
                    });
        }
    }

    /**
     * Shows the new-version dialog unless UpdateAPK.isUpdate is already set.
     */
    private void updateApp() {
        try {
            if (!UpdateAPK.isUpdate) {
                showUpgradeDialog(1);
            }
        }catch (NumberFormatException e) {
            MLog.i("Server version code is not correct.");
        }

    }

    /**
     * Dispatches by id: 1 is new version, 2 is network error and 6 is service error; any other id
     * does nothing.
     */
    public void showUpgradeDialog(int id) {

        switch (id) {
            case 1:
                showNewVersionDialog();
                break;
            case 2:
                showNetworkErrorDialog();
                break;
            case 6:
                showServiceErrorDialog();
                break;

            default:
                break;
        }
    }

    /**
     * Only exceptions thrown while building or sending the request reach this catch and show the
     * service-error dialog. Network and server failures arrive later in the request's failure
     * callback.
     */
    private void checkVersion() {
        try{
            getCheckUpdate();
        } catch (Exception e) {
            showUpgradeDialog(6);
            MLog.e(e);
        }
    }

    private void showNewVersionDialog() {
        final KeyCodeBackListenerExecuteNavigationButtonDialogFragment dialogFragment = new KeyCodeBackListenerExecuteNavigationButtonDialogFragment();
        // The title resource is a format string that receives the latest version string.
        dialogFragment.setTitle(String.format(ResUtil.getStringRes(R.string.new_version_title), updateInfo.getLatestVersion()));
        dialogFragment.setMessage(updateInfo.getWhatsNew());
        dialogFragment.setPositiveButtonText(ResUtil.getStringRes(R.string.update_now));
        dialogFragment.setPositiveButton(new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                gotoUpgradeActivity();
            }
        });
        // The negative button reads "exit app" for a forced upgrade and "cancel" otherwise,
        // matching what its click handler does.
        dialogFragment.setNegativeButtonText(updateInfo.isForceUpgrade() ? ResUtil.getStringRes(R.string.exit_app) : ResUtil.getStringRes(R.string.cancel));
        dialogFragment.setNegativeButton(new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A forced upgrade cannot be skipped, so declining closes the screen. Otherwise
                // the update flags are set and the normal login/main navigation continues.
                if (updateInfo.isForceUpgrade()) {
                    finish();
                } else {
                    UpdateAPK.isClose = true;
                    UpdateAPK.isUpdate = false;
                    loadingNext();
                }
            }
        });
        MyHandlerManager.showDialog(myHandler, dialogFragment);
    }

    /**
     * Passes the update details to UpgradeActivity as extras and finishes, so the splash screen
     * does not stay under it.
     */
    private void gotoUpgradeActivity() {
        Bundle args = new Bundle();
        args.putBoolean("forceUpgrade", updateInfo.isForceUpgrade());
        args.putString("latestVersion", updateInfo.getLatestVersion());
        args.putString("whatsNew", updateInfo.getWhatsNew());
        args.putString("url", updateInfo.getDownloadUrl());
        Intent intent = new Intent(this, UpgradeActivity.class);
        intent.putExtras(args);
        startActivity(intent);
        finish();
    }

    /**
     * Retry reruns the whole update check, so a successful retry leads into the normal navigation;
     * exit closes the screen.
     */
    private void showNetworkErrorDialog() {
        final KeyCodeBackListenerExecuteNavigationButtonDialogFragment dialogFragment = new KeyCodeBackListenerExecuteNavigationButtonDialogFragment();
        dialogFragment.setTitle(ResUtil.getStringRes(R.string.app_name));
        dialogFragment.setMessage(ResUtil.getStringRes(R.string.network_error_message));
        dialogFragment.setPositiveButtonText(ResUtil.getStringRes(R.string.retry));
        dialogFragment.setPositiveButton(new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                checkVersion();
            }
        });
        dialogFragment.setNegativeButtonText(ResUtil.getStringRes(R.string.exit));
        dialogFragment.setNegativeButton(new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        MyHandlerManager.showDialog(myHandler, dialogFragment);
    }

    /**
     * Same layout as the network-error dialog, with the service-error message; retry also restarts
     * checkVersion.
     */
    private void showServiceErrorDialog() {
        final KeyCodeBackListenerExecuteNavigationButtonDialogFragment dialogFragment = new KeyCodeBackListenerExecuteNavigationButtonDialogFragment();
        dialogFragment.setTitle(ResUtil.getStringRes(R.string.app_name));
        dialogFragment.setMessage(ResUtil.getStringRes(R.string.service_error_message));
        dialogFragment.setPositiveButtonText(ResUtil.getStringRes(R.string.retry));
        dialogFragment.setPositiveButton(new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                checkVersion();
            }
        });
        dialogFragment.setNegativeButtonText(ResUtil.getStringRes(R.string.exit));
        dialogFragment.setNegativeButton(new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        MyHandlerManager.showDialog(myHandler, dialogFragment);
    }

    /**
     * Sends the installed version to the update-check endpoint. The outcome decides between the
     * upgrade dialog, normal navigation and the network-error dialog.
     */
    private void getCheckUpdate() {
        KKHVolleyClient.newConnection("apps/green_patient/android/checkupdate/")
                .addParameter("installed_version", SystemServiceUtil.getVersion())
                .doGet(new KKHIOAgent() {
                    @Override
                    public void success(JSONObject o) {
                        try {
                            // Throws JSONException when the response has no update_info object,
                            // which is caught below; then neither navigation nor a dialog runs.
                            updateInfo = new UpdateInfo(o.getJSONObject("update_info"));
                            // A blank download URL means there is no update to offer, so
                            // navigation proceeds directly.
                            if (StringUtil.isNotBlank(updateInfo.getDownloadUrl())) {
                                long lastTs = Preference.getLong("last_show_upgrade_dialog_time", 0L);
                                long nowTs = DateTimeUtil.getNowTS();
                                // Throttles the prompt: the dialog shows only when
                                // DateTimeUtil.getIntervalDays reports more than 2 days since the
                                // stored time, which defaults to 0L before the first prompt.
                                if (DateTimeUtil.getIntervalDays(lastTs, nowTs) > 2) {
                                    // The time is stored before the dialog is shown, so cancelling
                                    // a non-forced upgrade still suppresses the prompt for the
                                    // next window.
                                    Preference.putLong("last_show_upgrade_dialog_time", nowTs);
                                    updateApp();
                                    return;
                                }
                            }
                            loadingNext();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                        super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                        // If the network is available, a failed check is ignored and navigation
                        // continues; with no network, the retry dialog is shown instead.
                        if (SystemServiceUtil.checkNetworkStatus(SplashScreenActivity.this)) {
                            loadingNext();
                        } else {
                            showUpgradeDialog(2);
                        }
                    }
                });
    }

    @Override
    public void onBackPressed() {
        // Pops a shown fragment, such as a dialog fragment on the back stack, before letting back
        // close the activity.
        if (getFragmentManager().getBackStackEntryCount() == 0) super.onBackPressed();
        else getFragmentManager().popBackStack();
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Case 1 is a step reply: it posts the step count as a string with the isTomorrow flag,
        // then schedules case 2 after TIME_INTERVAL. Case 2 sends the next what 0 request with
        // replyTo set, so the service's next reply continues the loop.
        switch (msg.what) {
            case 1:
                eventBus.post(new UpdateStepsEvent("" + msg.getData().getInt("step"), msg.getData().getBoolean("isTomorrow")));
                delayHandler.sendEmptyMessageDelayed(2, TIME_INTERVAL);

                break;
            case 2:
                try {
                    Message msg1 = Message.obtain(null, 0);
                    msg1.replyTo = mGetReplyMessenger;
                    messenger.send(msg1);
                }catch (RemoteException e) {
                    e.printStackTrace();
                }
                break;
        }
        // Returning false lets Handler.handleMessage also run, which the plain Handlers used here
        // do not override.
        return false;
    }
}
