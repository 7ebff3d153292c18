/*
 * Signs a patient in through WeChat authorization and then routes them to the next screen. The
 * WeChat button sends an auth request to the WeChat app. When a WxLoginSuccessEvent brings back
 * the code, the activity exchanges it for the WeChat profile and caches that profile on the
 * application singleton. It then posts the union id as a third-party login that fills the current
 * Patient. For a new patient it also pushes the cached profile to their record. After every
 * successful login it posts account status, fetches last week's messages and registers the push
 * client id, and the status reply picks the next screen.
 */
package com.alvitra.patient.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.igexin.sdk.PushManager;
import com.alvitra.patient.MyApplication;
import com.alvitra.patient.R;
import com.alvitra.patient.config.Preference;
import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.domain.event.WxLoginSuccessEvent;
import com.alvitra.patient.greenDao.repository.MessageRepository;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.http.KKHVolleyClient;
import com.alvitra.patient.log.LogWrapper;
import com.alvitra.patient.model.PauseData;
import com.alvitra.patient.model.WxUserInfo;
import com.alvitra.patient.utility.MLog;
import com.alvitra.patient.utility.MyHandlerManager;
import com.alvitra.patient.utility.StringUtil;
import com.alvitra.patient.utility.ThemeUtil;
import com.alvitra.patient.utility.ToastUtil;
import com.alvitra.patient.wxapi.WXManager;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginWeChatActivity extends BaseActivity {
    /**
     * Disabled as soon as the auth code arrives and re-enabled only when the profile or login
     * request fails, so a second code exchange cannot start while one is in flight.
     */
    private Button loginBtnWx ;
    private TextView mobile_login;

    /**
     * Written to preferences under TAG_WECHAT_LOGIN_OR_BIND before each auth request, marking that
     * request as a login.
     */
    public static final String LOGIN = "LOGIN";

    private TextView mUserAgree;
    /**
     * Read once in onCreate and sent later by postPatientTokenAndStatus; when it is blank, the
     * token registration request is skipped entirely.
     */
    private String mClientId;

    @Override
    public void onCreate(Bundle savedInstanceSate) {
        super.onCreate(savedInstanceSate);
        MyApplication.getInstance().addActivity(this);

        setContentView(R.layout.login_wechat);

        // Captured before the views are wired up, so the value is already set by the time any
        // login callback can reach postPatientTokenAndStatus.
        mClientId = PushManager.getInstance().getClientid(this);
        initViews();
    }

    private void initViews() {
        loginBtnWx = (Button) findViewById(R.id.tvWx);
        mobile_login = (TextView) findViewById(R.id.mobile_login);
        mUserAgree = (TextView) findViewById(R.id.user_agree);

        ThemeUtil.applyTheme(findViewById(R.id.layout));
        loginBtnWx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(getApplicationContext(),"Login_Weixin_Button");
                // This combined check shows a single message; loginWechat repeats it as two
                // separate checks with their own toasts for the not-installed and the unsupported
                // cases.
                if( !WXManager.isWXAppInstalledAndSupported()) {
                    ToastUtil.showMidShort(LoginWeChatActivity.this,"您的手机未安装微信或者微信版本太低。");
                    return;
                }
                loginWechat();
            }
        });

        mUserAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(getApplicationContext(),"Login_License_Agreement");
                Intent intent = new Intent(LoginWeChatActivity.this, BaseWebViewActivity.class);
                intent.putExtra("WEB_VIEW_URL", "http://testenv.example/wap/disclaimer/for_patient/");
                intent.putExtra("WEB_VIEW_ACTION_BAR_TITLE", "用户协议");
                startActivity(intent);
            }
        });

        mobile_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(getApplicationContext(),"Login_Mobile_Switch_Click");
                Intent intent = new Intent(LoginWeChatActivity.this, LoginMobileActivity.class);
                startActivity(intent);
            }
        });
    }

    private void loginWechat() {
        if (WXManager.getIWXAPI().isWXAppInstalled()) {
            if (WXManager.getIWXAPI().isWXAppSupportAPI()) {
                // Stored before sendReq so that the marker is already in place when the
                // authorization response comes back.
                Preference.putString("TAG_WECHAT_LOGIN_OR_BIND", LOGIN);
                SendAuth.Req req = new SendAuth.Req();
                // The snsapi_userinfo scope requests profile access, which the later wxuserinfo
                // exchange relies on to return the nickname, sex, picture and union id.
                req.scope = "snsapi_userinfo";
                req.state = "wechat_sdk_demo_test";
                WXManager.getIWXAPI().sendReq(req);
            } else {
                Toast.makeText(this, R.string.wx_unsupport, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.wx_uninstall, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Receives the authorization code carried by the event and starts the server-side chain; the
     * button stays disabled until a request in that chain fails.
     */
    public void onEvent(WxLoginSuccessEvent event) {
        loginBtnWx.setEnabled(false);
        getWxUserInfo(event.mCode);
    }

    private void getWxUserInfo(String code) {
        KKHVolleyClient.newConnection("wxlogin/wxuserinfo/").addParameter("code", code)
                .doGet(new KKHIOAgent() {
                    @Override
                    public void success(JSONObject json) {
                        // 获取到微信用户信息
                        WxUserInfo wxUserInfo = new WxUserInfo(json);
                        // Kept on the application singleton because postThirdPartyLogin and
                        // postPatientDetail read these fields instead of taking them as arguments;
                        // they are only valid once this callback has run.
                        MyApplication.getInstance().wxName = wxUserInfo.getNickname();
                        MyApplication.getInstance().wxSex = wxUserInfo.getSex();
                        MyApplication.getInstance().wxPicUrl = wxUserInfo.getPicUrl();
                        MyApplication.getInstance().wxRegion = wxUserInfo.getRegionName();
                        MyApplication.getInstance().wxOpenId = wxUserInfo.getOpenId();
                        // 保存用户信息
                        postThirdPartyLogin(wxUserInfo.getUnionId());
                    }

                    @Override
                    public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                        super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                        loginBtnWx.setEnabled(true);
                    }
                });
    }

    private void postThirdPartyLogin(String wxUnionId) {
        KKHVolleyClient.newConnection("patients/thirdpartylogin/")
                .addParameter("thirdparty_type", "wx")
                .addParameter("thirdparty_id", wxUnionId)
                .addParameter("thirdparty_name", MyApplication.getInstance().wxName)
                .addParameter("thirdparty_header_pic", MyApplication.getInstance().wxPicUrl)
                .addParameter("device_id", MyApplication.getInstance().deviceid)
                .doPost(new KKHIOAgent() {
                    @Override
                    public void success(JSONObject json) {
                        // The isnewuser flag is read from the nested patient object, while
                        // Patient.login is given the whole response.
                        JSONObject patientObj = json.optJSONObject("patient");
                        patientObj.optString("mobile");
                        // The first step to register patient
                        Patient.currentPatient().login(json);
                        boolean isNewUser = patientObj.optBoolean("isnewuser");

                        // The profile update is not awaited: gotoNext runs right after it is
                        // queued, so the two requests are not ordered relative to each other.
                        if(isNewUser) {
                            // save the WeChat profile to the new patient
                            postPatientDetail();
                        }

                        gotoNext();
                    }

                    @Override
                    public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                        super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                        loginBtnWx.setEnabled(true);
                    }
                });
    }

    /**
     * Packs the third-party type and union id into a bundle and asks the handler to open
     * LoginThirdPartyRegisterActivity with it.
     */
    private void checkMobile(String wxUnionId) {
        Bundle args = new Bundle();
        args.putString("thirdPartyType", "wx");
        args.putString("thirdPartyId", wxUnionId);
        PauseData pauseData = new PauseData();
        pauseData.setClassName(LoginThirdPartyRegisterActivity.class);
        pauseData.setBundle(args);
        MyHandlerManager.gotoActivity(myHandler, pauseData);
    }

    private void gotoNext() {
        postPatientTokenAndStatus();
    }

    private void postPatientDetail() {
        // Uses the primary key that Patient.login just stored; with %d, getPK must return an
        // integral number.
        KKHVolleyClient.newConnection(String.format("patients/%d/update/", Patient.getPK()))
                .addParameter("name", MyApplication.getInstance().wxName)
                .addParameter("gender", MyApplication.getInstance().wxSex)
                .addParameter("header_pic_url", MyApplication.getInstance().wxPicUrl)
                .doPost(new KKHIOAgent() {
                    @Override
                    public void success(JSONObject json) {
                    }
                });
    }

    public void postPatientStatus() {
        // A key of zero or less means no patient is logged in, so no status request is made and
        // the user goes straight to the main screen.
        if (Patient.getPK() > 0) {
            KKHVolleyClient.newConnection(String.format("patients/%d/accountstatus/",
                    Patient.getPK()))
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
                            // openApp takes the status reply first, because the routing below
                            // reads the name and mobile from the updated patient.
                            Patient.currentPatient().openApp(json);
                            MLog.i("patients accountstatus %s updated successfully.");
                            // Routing works like this: a blank name opens the name-only profile
                            // screen; a name with no mobile opens PatientProfileActivity with
                            // argument 1 and finishes here directly; a name with a mobile opens
                            // MainActivity.
                            if (StringUtil.isBlank(Patient.currentPatient().getName())) {
                                MyHandlerManager.gotoActivity(myHandler,
                                        PatientProfileOnlyNameActivity.class);
                            } else {
                                if (StringUtil.isNotBlank(Patient.getMobile())) {
                                    gotoActivity(MainActivity.class);
                                } else {
                                    PatientProfileActivity.startActivity(LoginWeChatActivity.this, 1);
                                    finish();
                                }
                            }
                        }

                        @Override
                        public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                            super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                            // A failed status post still leads to the main screen, so the user is
                            // not left on the login page.
                            gotoActivity(MainActivity.class);
                        }
                    });
        } else {
            gotoActivity(MainActivity.class);
        }
    }

    /**
     * Wraps the target class in PauseData with the finish flag set and hands it to the handler,
     * rather than starting the activity directly.
     */
    private void gotoActivity(Class className) {
        PauseData pauseData = new PauseData();
        pauseData.setClassName(className);
        pauseData.setFinish(true);
        MyHandlerManager.gotoActivity(myHandler, pauseData);
    }

    public void postPatientTokenAndStatus() {

        // These three requests are queued one after another without waiting for each other, so
        // their replies can come back in any order.
        postPatientStatus();

        getLastWeekMessages();

        // register the push client id with the server
        if (StringUtil.isNotBlank(mClientId)) {
            // Only the client id carries a value here; the token, push user id and channel id
            // fields are sent as empty strings, and the push method is given by name.
            KKHVolleyClient.newConnection(String.format("patients/%d/updatetoken/",
                    Patient.getPK())).addParameter("token", "")
                    .addParameter("push_user_id", "")
                    .addParameter("push_channel_id", "")
                    .addParameter("push_method", "getui")
                    .addParameter("push_client_id", mClientId)
                    .doPost(new KKHIOAgent() {
                        @Override
                        public void success(JSONObject json) {
                            LogWrapper.getInstance().v("user token %s updated successfully.");
                        }

                    });
        }
    }

    private void getLastWeekMessages() {
        // String.format with no arguments returns the path unchanged.
        KKHVolleyClient.newConnection(String.format("messages/last_week/"))
                .addParameter("user_type", "PAT")
                .addParameter("user_pk", Patient.getPK())
                .doGet(new KKHIOAgent() {
                    @Override
                    public void success(JSONObject json) {
                        JSONArray messages = json.optJSONArray("objects");
                        // The objects array is passed on with two true flags to MessageRepository,
                        // which stores the messages.
                        MessageRepository.saveMessages(messages, true, true);
                    }

                    @Override
                    public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                        super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                    }
                });
    }

    @Override
    public void onBackPressed() {
        // Back first pops any fragment on the back stack and leaves the activity only when that
        // stack is empty.
        if (getFragmentManager().getBackStackEntryCount() == 0) {
            super.onBackPressed();
        } else {
            getFragmentManager().popBackStack();
        }
    }
}
