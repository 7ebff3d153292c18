/*
 * Shows the settings screen for the current patient: the photo, name, sex, age and gift count come
 * from Patient, and are drawn once from what is already held and again after a fresh fetch of
 * patients/{pk}/. Rows open other activities, log out after a confirmation, check for an app
 * update, or clear the local message database and refetch messages. The "how to buy" row shows its
 * dialog straight away when a WeChat id is stored in Preference under TAG_WECHAT_ID. Otherwise it
 * starts a WeChat bind chain: auth request, WxBindSuccessEvent, user info fetch, bind_thirdparty,
 * and on certain errors compete_thirdparty. That chain shares its WeChat profile through fields on
 * MyApplication. onCreateView must run before onActivityCreated, because initViews and initData
 * use the views it looks up.
 */
package com.alvitra.patient.fragment;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.salesuite.saf.eventbus.Subscribe;

import com.flurry.android.FlurryAgent;
import com.alvitra.patient.R;
import com.alvitra.patient.activity.AboutsActivity;
import com.alvitra.patient.activity.FaqActivity;
import com.alvitra.patient.activity.LoginMobileActivity;
import com.alvitra.patient.activity.LoginWeChatActivity;
import com.alvitra.patient.activity.PatientProfileActivity;
import com.alvitra.patient.activity.UpgradeActivity;
import com.alvitra.patient.app.BaseFragment;
import com.alvitra.patient.MyApplication;
import com.alvitra.patient.db.DBServer;
import com.alvitra.patient.dialog.KKHAlertDialogFragmentForV4;
import com.alvitra.patient.dialog.LoadingDialogFragment;
import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.domain.event.UpdateBadgeDotEvent;
import com.alvitra.patient.domain.event.UpdateSettingEvent;
import com.alvitra.patient.domain.event.WxBindSuccessEvent;
import com.alvitra.patient.http.BasicHttpException;
import com.alvitra.patient.http.KKHHttpClient;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.http.MessageIOAgent;
import com.alvitra.patient.model.Message;
import com.alvitra.patient.model.UpdateInfo;
import com.alvitra.patient.model.WxUserInfo;
import com.alvitra.patient.ui.RoundedImageView;
import com.alvitra.patient.utility.FileUtil;
import com.alvitra.patient.utility.ImageManager;
import com.alvitra.patient.utility.MLog;
import com.alvitra.patient.utility.MyHandlerManager;
import com.alvitra.patient.config.Preference;
import com.alvitra.patient.utility.ResUtil;
import com.alvitra.patient.utility.StringUtil;
import com.alvitra.patient.utility.SystemServiceUtil;
import com.alvitra.patient.utility.ThemeUtil;
import com.alvitra.patient.utility.ToastUtil;
import com.alvitra.patient.wxapi.WXManager;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tencent.mm.sdk.modelmsg.SendAuth;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsFragment extends BaseFragment implements OnClickListener {

    TextView titleView;
    TextView nameView;
    TextView sexView;
    TextView ageView;
    TextView logoutBtn;
    TextView mGiftCount;

    RoundedImageView patientPicView;

    View aboutsLayout;
    View profileLayout;
    View faqLayout;
    View mCheckVersion;
    View mUploadMessage;
    /**
     * Marker that loginWechat writes under the TAG_WECHAT_LOGIN_OR_BIND preference key just before
     * it sends the WeChat auth request.
     */
    public static final String BIND = "BIND";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflates without a parent, so the root's layout params are not taken from container; the
        // lookups below fill every view field that initViews and initData later dereference.
        View v = inflater.inflate(R.layout.fragment_settings, null);
        titleView = (TextView)v.findViewById(R.id.title);
        this.profileLayout = v.findViewById(R.id.profile);
        this.patientPicView = (RoundedImageView)v.findViewById(R.id.patient_pic);
        this.nameView = (TextView)v.findViewById(R.id.name);
        this.sexView = (TextView)v.findViewById(R.id.sex);
        this.ageView = (TextView)v.findViewById(R.id.age);
        this.faqLayout = v.findViewById(R.id.faq);
        this.aboutsLayout = v.findViewById(R.id.about_us);
        this.logoutBtn = (TextView)v.findViewById(R.id.logout_btn);
        this.mCheckVersion = v.findViewById(R.id.check_version);
        this.mUploadMessage = v.findViewById(R.id.upload_message);
        mGiftCount = (TextView) v.findViewById(R.id.gift_count);

        // Only these two rows are routed to this fragment's onClick switch; every other row gets
        // its own anonymous listener in initViews.
        v.findViewById(R.id.how_buy).setOnClickListener(this);
        v.findViewById(R.id.call_service).setOnClickListener(this);

        ThemeUtil.applyTheme(v);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initViews();
        initData();
        // initData runs first so the cached patient shows at once; the fetch then calls initData
        // again with server data, behind a LoadingDialogFragment.
        getPatientDetail(LoadingDialogFragment.class);
    }

    private void getPatientDetail(Class<? extends DialogFragment> dialogFragmentClass) {
        // Builds the path from the patient's primary key, so pk 42 gives "patients/42/".
        KKHHttpClient.newConnection(String.format("patients/%d/", Patient.getPK()))
                .doGet(new KKHIOAgent(getActivity().getFragmentManager(), dialogFragmentClass) {
                    @Override
                    public void success(JSONObject json) {
                        // Merges the response into the shared current Patient instance rather than
                        // into a copy, so other screens reading Patient.currentPatient() see the
                        // update too, and then redraws this screen.
                        Patient p = Patient.currentPatient();
                        p.set(json);
                        initData();
                    }

                    @Override
                    public void failure(Exception ex) {

                    }
                }
        );
    }

    private void initViews() {
        this.titleView.setText(R.string.settings);
        this.profileLayout.setOnClickListener(new OnClickListener(){

            @Override
            public void onClick(View view) {
                FlurryAgent.logEvent("Settings_Patient_Info_Cell");
                Intent i = new Intent(mContext, PatientProfileActivity.class);
                startActivity(i);
            }

        });
        faqLayout.setOnClickListener(new OnClickListener(){

            @Override
            public void onClick(View v) {
                FlurryAgent.logEvent("Settings_FAQ");
                Intent i = new Intent(mContext, FaqActivity.class);
                startActivity(i);
            }

        });
        this.aboutsLayout.setOnClickListener(new OnClickListener(){

            @Override
            public void onClick(View v) {
                FlurryAgent.logEvent("Settings_About_Us");
                Intent i = new Intent(mContext, AboutsActivity.class);
                startActivity(i);
            }

        });
        this.logoutBtn.setOnClickListener(new OnClickListener(){

            @Override
            public void onClick(View v) {
                // Logout is confirmed first; nothing is cleared until the positive button is
                // pressed.
                KKHAlertDialogFragmentForV4 alert = new KKHAlertDialogFragmentForV4();
                alert.setMessage("是否确定退出");
                alert.setNegativeButtonText("返回");
                alert.setPositiveButtonText("确定");
                alert.setPositiveButton(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FlurryAgent.logEvent("Settings_Exit_Button");
                        // Clears the session before picking a login screen: WeChat login when the
                        // WeChat app is installed and supported, mobile login otherwise.
                        MyApplication.getInstance().logoff();
                        Intent intent = new Intent();
                        if (WXManager.isWXAppInstalledAndSupported()) {
                            intent.setClass(mContext, LoginWeChatActivity.class);
                        } else {
                            intent.setClass(mContext, LoginMobileActivity.class);
                        }
                        startActivity(intent);
                        // Finishing the host activity keeps Back from returning to the settings
                        // screen of the user who just logged out.
                        getActivity().finish();
                    }
                });
                alert.setbSupportCancel(true);
                getFragmentManager().beginTransaction().add(alert, "ALERT")
                        .commit();
            }

        });

        this.mCheckVersion.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                getCheckVersion();
            }
        });

        this.mUploadMessage.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Wipes the local database before fetching, so the unread badge that getMessages
                // posts is computed from freshly downloaded messages.
                DBServer dbServer = new DBServer();
                dbServer.deleteDB();
                getMessages();
            }
        });

    }

    private void initData() {
        Patient p = Patient.currentPatient();
        // Asks the image loader which URI is currently loading into the avatar view; null means
        // nothing has been requested for it yet.
        String doctorPicUrl = ImageLoader.getInstance().getLoadingUriForView(this.patientPicView);
        if (doctorPicUrl == null) {
            ImageManager.imageLoader(p.getPicUrl(), this.patientPicView);
            // Replacing null with an empty string gives the file name comparison below a non-null
            // argument.
            doctorPicUrl = "";
        }
        // Reloads the avatar only when the file name part of the patient's URL differs from the
        // one already loading, which avoids restarting the same image on every redraw.
        if (!FileUtil.getImageFileName(p.getPicUrl()).equals(FileUtil.getImageFileName(doctorPicUrl))) {
            ImageManager.imageLoader(p.getPicUrl(), this.patientPicView);
        }
        this.nameView.setText(p.getName());
        this.sexView.setText(p.getSex());
        this.ageView.setText(p.getAge());
        // Gift count is read from a static on Patient, not from the instance p, and is shown with
        // an "x" prefix, so 3 shows as "x3".
        mGiftCount.setText("x" + Patient.getGiftAmount());
    }

    private void getMessages(){
        // Wraps a KKHIOAgent that shows a LoadingDialogFragment; success and failure both post the
        // same badge event, so the badge always reflects Message.getUnReadCount() whether or not
        // the fetch worked.
        MessageIOAgent agent = new MessageIOAgent(new KKHIOAgent(getActivity().getFragmentManager(), LoadingDialogFragment.class) {
            @Override
            public void success(JSONObject json) {
                int unReadMsgCount = Message.getUnReadCount();
                // The event carries the fixed index 2 and a flag that is true only when at least
                // one unread message exists.
                eventBus.post(new UpdateBadgeDotEvent(2, unReadMsgCount > 0));
            }

            @Override
            public void failure(Exception ex) {

                int unReadMsgCount = Message.getUnReadCount();
                eventBus.post(new UpdateBadgeDotEvent(2, unReadMsgCount > 0));
            }

        });
        // The request is started before Message.deleteByPk() runs on the next lines.
        agent.get();
        new Message();
        Message.deleteByPk();
    }

    private void getCheckVersion() {
        // Sends the installed version so the server can decide whether an update exists; the
        // reply's update_info object feeds UpdateInfo.
        KKHHttpClient.newConnection("apps/green_patient/android/checkupdate/")
                .addParameter("installed_version",
                        SystemServiceUtil.getVersion())
                .doGet(new KKHIOAgent(getActivity()
                        .getFragmentManager(), LoadingDialogFragment.class) {
                    public void success(JSONObject json) {
                        final UpdateInfo updateInfo = new UpdateInfo(
                                json.optJSONObject("update_info"));
                        KKHAlertDialogFragmentForV4 alert;
                        // A blank download URL is taken to mean no newer build, so only a plain,
                        // non-cancelable notice is shown.
                        if (StringUtil.isBlank(updateInfo.getDownloadUrl())) { // 当前环境是最新版本
                            alert = new KKHAlertDialogFragmentForV4();
                            alert.setMessage("当前已是最新版本");
                            alert.setPositiveButton(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                }
                            });
                            alert.setbSupportCancel(false);
                        } else {
                            alert = new KKHAlertDialogFragmentForV4();
                            // Title embeds the latest version string, so "2.1" gives "发现新版本：V2.1".
                            alert.setTitle(String.format("发现新版本：V%s", updateInfo.getLatestVersion()));
                            alert.setMessage(updateInfo.getWhatsNew());
                            alert.setNegativeButtonText(ResUtil.getStringRes(R.string.cancel));
                            alert.setPositiveButtonText(ResUtil.getStringRes(R.string.update_now));
                            alert.setNegativeButton(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                }
                            });

                            alert.setPositiveButton(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(
                                        DialogInterface dialogInterface, int i) {
                                    // Only the positive button leaves the screen; the negative
                                    // button just closes the dialog.
                                    gotoUpgradeActivity(updateInfo);
                                }
                            });
                            alert.setLayoutId(R.layout.frag_alert_custom);
                            alert.setbSupportCancel(true);
                        }
                        // Both branches share the "ALERT" tag and are added as fragments, not
                        // shown through Dialog.show.
                        getFragmentManager().beginTransaction().add(alert, "ALERT").commit();
                    }

                    public void failure(Exception ex) {
                    }

                });

    }

    private void gotoUpgradeActivity(UpdateInfo updateInfo) {
        // Uses the application context for the intent; the four extras below are how
        // UpgradeActivity receives the update details.
        Intent intent = new Intent(getActivity().getApplicationContext(),
                UpgradeActivity.class);
        intent.putExtra("forceUpgrade", updateInfo.isForceUpgrade());
        intent.putExtra("latestVersion", updateInfo.getLatestVersion());
        intent.putExtra("whatsNew", updateInfo.getWhatsNew());
        intent.putExtra("url", updateInfo.getDownloadUrl());
        startActivity(intent);
    }

    private void updateLayout() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.call_service:
                FlurryAgent.logEvent("Profile_Contact_Service_Click");
                // Replaces the container R.id.main0 in the activity and adds the change to the
                // back stack, so Back returns to this screen.
                getActivity().getFragmentManager().beginTransaction()
                        .replace(R.id.main0, new ContactCustomerServiceFragment())
                        .addToBackStack(null)
                        .commit();
                break;
            case R.id.how_buy:
                FlurryAgent.logEvent("Settings_How_To_Buy_Gift_Click");
                // An empty default means "not bound": any non-blank stored id skips the bind flow
                // and shows the purchase help.
                String id = Preference.getString("TAG_WECHAT_ID", "");
                if(StringUtil.isNotBlank(id)){
                    showHowToBuyDialog();
                }else{
                    showBindingWechatDialog();
                }
                break;
        }
    }

    private void showBindingWechatDialog() {
        // Prompt shown when no WeChat id is stored; it cannot be cancelled, so the user has to
        // press the bind button to close it.
        KKHAlertDialogFragmentForV4 dialogFragment = new KKHAlertDialogFragmentForV4();
        dialogFragment.setTitle(ResUtil.getStringRes(R.string.binding_wechat));
        dialogFragment.setMessage(ResUtil.getStringRes(R.string.binding_wechat_tip));
        dialogFragment.setImageId(R.drawable.binding_wechat);
        dialogFragment.setPositiveButtonText(ResUtil.getStringRes(R.string.go_to_bind_wechat));
        dialogFragment.setPositiveButton(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Checks the combined installed-and-supported state first so the user gets one
                // short toast, before loginWechat runs its finer checks.
                if (!WXManager.isWXAppInstalledAndSupported()) {
                    ToastUtil.showMidShort(getActivity(), "您的手机未安装微信或者微信版本太低。");
                } else {
                    loginWechat();
                }
            }
        });
        dialogFragment.setLayoutId(R.layout.frag_alert_custom_image);
        dialogFragment.setbSupportCancel(false);
        // Uses the same "how_buy" tag as showHowToBuyDialog.
        getFragmentManager().beginTransaction().add(dialogFragment, "how_buy").commit();
    }

    /**
     * Final step of every successful bind path, and shown directly from onClick when a WeChat id
     * is already stored.
     */
    private void showHowToBuyDialog() {
        KKHAlertDialogFragmentForV4 dialogFragment = new KKHAlertDialogFragmentForV4();
        dialogFragment.setTitle(ResUtil.getStringRes(R.string.how_to_buy_green_apple));
        dialogFragment.setMessage(ResUtil.getStringRes(R.string.how_to_buy_desc));
        dialogFragment.setImageId(R.drawable.shopping_bag);
        dialogFragment.setPositiveButtonText(ResUtil.getStringRes(R.string.I_know));
        dialogFragment.setPositiveButton(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialogFragment.setLayoutId(R.layout.frag_alert_custom_image);
        dialogFragment.setbSupportCancel(false);
        getFragmentManager().beginTransaction().add(dialogFragment, "how_buy").commit();
    }

    private void loginWechat() {
        // Installed and API support are tested separately so each case shows its own long toast
        // resource.
        if (WXManager.getIWXAPI().isWXAppInstalled()) {
            if (WXManager.getIWXAPI().isWXAppSupportAPI()) {
                // The marker is written before sendReq, so it is already stored by the time the
                // WeChat reply is handled.
                Preference.putString("TAG_WECHAT_LOGIN_OR_BIND", BIND);
                SendAuth.Req req = new SendAuth.Req();
                // snsapi_userinfo scope asks WeChat for an authorization covering the user's
                // profile, which getWxUserInfo later fetches with the returned code.
                req.scope = "snsapi_userinfo";
                req.state = "wechat_sdk_demo_test";
                WXManager.getIWXAPI().sendReq(req);
            } else {
                ToastUtil.showMidLong(getActivity(), ResUtil.getStringRes(R.string.wx_unsupport));
            }
        } else {
            ToastUtil.showMidLong(getActivity(), ResUtil.getStringRes(R.string.wx_uninstall));
        }
    }

    /**
     * Entry point once WeChat authorization returns; the event's code starts the fetch that leads
     * to bindWechat.
     */
    @Subscribe
    public void OnWxBindSuccessEvent(WxBindSuccessEvent event) {
        getWxUserInfo(event.mCode);
    }

    private void getWxUserInfo(String code) {
        // GET without a loading dialog class, unlike the earlier requests in this fragment.
        KKHHttpClient.newConnection("wxlogin/wxuserinfo/")
                .addParameter("code", code)
                .doGet(new KKHIOAgent() {
                    @Override
                    public void success(JSONObject json) {
                        // Sex and region are stored on MyApplication too, though only the name and
                        // picture URL are sent in the bind requests; the union id goes straight to
                        // bindWechat.
                        WxUserInfo wxUserInfo = new WxUserInfo(json);
                        // The profile is kept on MyApplication because bindWechat and grabWechat read
                        // wxName and wxPicUrl from there.
                        MyApplication.getInstance().wxName = wxUserInfo.getNickname();
                        MyApplication.getInstance().wxSex = wxUserInfo.getSex();
                        MyApplication.getInstance().wxPicUrl = wxUserInfo.getPicUrl();
                        MyApplication.getInstance().wxRegion = wxUserInfo.getRegionName();
                        bindWechat(wxUserInfo.getUnionId());
                    }

                    @Override
                    public void failure(Exception ex) {
                        MLog.e(ex);
                    }
                });
    }

    private void bindWechat(final String wxUnionId) {
        // POSTs the union id together with the name and picture that getWxUserInfo stored, so it
        // relies on that method having run first in the same chain.
        KKHHttpClient.newConnection(String.format("patients/%d/bind_thirdparty/", Patient.getPK()))
                .addParameter("thirdparty_type", "wx")
                .addParameter("thirdparty_id", wxUnionId)
                .addParameter("thirdparty_name", MyApplication.getInstance().wxName)
                .addParameter("thirdparty_header_pic", MyApplication.getInstance().wxPicUrl)
                .doPost(new KKHIOAgent() {
                    @Override
                    public void success(JSONObject json) {
                        // Saving the union id is what makes later how_buy clicks skip binding and
                        // go straight to showHowToBuyDialog.
                        Preference.putString("TAG_WECHAT_ID", wxUnionId);
                        showHowToBuyDialog();
                    }

                    @Override
                    public void failure(Exception ex) {
                        // Only BasicHttpException is handled; its message is parsed as a JSON
                        // error body, and any other exception type is dropped with no dialog.
                        if(ex instanceof BasicHttpException){
                            BasicHttpException e = (BasicHttpException)ex;
                            try {
                                JSONObject error = JSONObjectInstrumentation.init(e.getMessage());
                                String errorMessage = "";
                                // Maps two specific errorCode values to their string resources;
                                // any other code leaves the message empty, and grabWechat is still
                                // offered.
                                if("400050".equals(error.optString("errorCode"))){
                                    errorMessage = ResUtil.getStringRes(R.string.wechat_has_been_binded);
                                }else if("400040".equals(error.optString("errorCode"))){
                                    errorMessage = ResUtil.getStringRes(R.string.wechat_has_been_registered);
                                }
                                grabWechat(wxUnionId, errorMessage);
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                        }
                    }
                });
    }

    /**
     * Offers to take over the WeChat account through compete_thirdparty; the non-cancelable dialog
     * forces an explicit choice, and each choice is logged to Flurry.
     */
    private void grabWechat(final String wxUnionidId, String errorMessage) {
        KKHAlertDialogFragmentForV4 alert = new KKHAlertDialogFragmentForV4();
        alert.setMessage(errorMessage);
        alert.setPositiveButtonText(ResUtil.getStringRes(R.string.continue_binding));
        alert.setPositiveButton(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                FlurryAgent.logEvent("Settings_Bind_Wechat_Compete_Click");
                // Same parameters as bindWechat but a different endpoint; success has the same
                // effect, saving the id and then showing the purchase help.
                KKHHttpClient.newConnection(String.format("patients/%d/compete_thirdparty/", Patient.getPK()))
                        .addParameter("thirdparty_type", "wx")
                        .addParameter("thirdparty_id", wxUnionidId)
                        .addParameter("thirdparty_name", MyApplication.getInstance().wxName)
                        .addParameter("thirdparty_header_pic", MyApplication.getInstance().wxPicUrl)
                        .doPost(new KKHIOAgent() {
                            @Override
                            public void success(JSONObject json) {
                                Preference.putString("TAG_WECHAT_ID", wxUnionidId);
                                showHowToBuyDialog();
                            }

                            @Override
                            public void failure(Exception ex) {
                                MLog.e(ex);
                            }
                        });
            }
        });
        alert.setNegativeButton(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                FlurryAgent.logEvent("Settings_Bind_Wechat_Compete_Cancel");
            }
        });
        alert.setbSupportCancel(false);
        getFragmentManager().beginTransaction().add(alert, "ALERT").commit();
    }

    /**
     * Re-fetches the patient when settings change elsewhere, passing null as the dialog class
     * instead of the LoadingDialogFragment used in onActivityCreated.
     */
    @Subscribe
    public void onUpdateSettingEvent(UpdateSettingEvent event) {
        getPatientDetail(null);
    }
}
