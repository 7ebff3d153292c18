/*
 * Settings screen with links to the FAQ, customer service, the about page and logout; in debug
 * builds it also shows host switching and chat record download. Logout asks for confirmation, then
 * cancels notifications, logs off, starts a login screen chosen by WeChat availability and calls
 * onTerminate. Chat record download deletes the local database, asks for confirmation and fetches
 * all history. Either outcome of that fetch posts an UpdateConversationListEvent.
 */
package com.alvitra.patient.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvitra.patient.MyApplication;
import com.alvitra.patient.R;
import com.alvitra.patient.dialog.ContactCustomerServiceFragment;
import com.alvitra.patient.dialog.KKHAlertDialogFragment;
import com.alvitra.patient.dialog.LoadingDialogFragment;
import com.alvitra.patient.domain.event.UpdateConversationListEvent;
import com.alvitra.patient.greenDao.repository.TableRepository;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.http.MessageIOAgent;
import com.alvitra.patient.manager.ActionBarFactory;
import com.alvitra.patient.manager.KKHNotificationManager;
import com.alvitra.patient.utility.MyHandlerManager;
import com.alvitra.patient.utility.ResUtil;
import com.alvitra.patient.utility.SystemServiceUtil;
import com.alvitra.patient.utility.ThemeUtil;
import com.alvitra.patient.wxapi.WXManager;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

public class MySettingsActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this activity in the application's activity list.
        MyApplication.getInstance().addActivity(this);
        // Inflated with no parent so ThemeUtil can process the view tree before it becomes the
        // content view.
        View v = SystemServiceUtil.getLayoutInflater().inflate(R.layout.activity_settings, null);
        ThemeUtil.applyTheme(v);
        setContentView(v);
        initActionBar();
        v.findViewById(R.id.faq_rl).setOnClickListener(this);
        v.findViewById(R.id.customer_service_rl).setOnClickListener(this);
        v.findViewById(R.id.about_us_rl).setOnClickListener(this);
        v.findViewById(R.id.logout_rl).setOnClickListener(this);
        // debug-only entries
        if (MyApplication.getInstance().isDebug()) {
            v.findViewById(R.id.switch_host_layout).setVisibility(View.VISIBLE);
            v.findViewById(R.id.switch_host_layout).setOnClickListener(this);
            v.findViewById(R.id.download_chat_record_rl).setVisibility(View.VISIBLE);
            v.findViewById(R.id.download_chat_record_rl).setOnClickListener(this);
        }
    }

    private void initActionBar() {
        ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
        TextView mTitleTextView = (TextView) findViewById(R.id.title);
        ImageView mLeftView = (ImageView) findViewById(R.id.left);
        mTitleTextView.setText(R.string.settings);
        mLeftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.download_chat_record_rl:
                MobclickAgent.onEvent(getApplicationContext(), "Settings_Download_Chat_History");
                // The local database is deleted before the confirmation dialog appears, so
                // choosing cancel leaves it deleted.
                TableRepository.deleteDB();
                getMessages();
                break;
            case R.id.faq_rl:
                MobclickAgent.onEvent(getApplicationContext(), "Settings_FAQ");
                Intent faqIntent = new Intent(this, FaqActivity.class);
                startActivity(faqIntent);
                break;
            case R.id.customer_service_rl:
                MobclickAgent.onEvent(getApplicationContext(), "Profile_Contact_Service_Click");
                ContactCustomerServiceFragment dialogFragment = new ContactCustomerServiceFragment();
                MyHandlerManager.showDialog(myHandler, dialogFragment);
                break;
            case R.id.about_us_rl:
                MobclickAgent.onEvent(getApplicationContext(), "Settings_About_Us");
                Intent aboutUsIntent = new Intent(this, AboutsActivity.class);
                startActivity(aboutUsIntent);
                break;
            case R.id.switch_host_layout:
                Intent switchIntent = new Intent(this, SwitchHostActivity.class);
                startActivity(switchIntent);
                break;
            case R.id.logout_rl:
                MobclickAgent.onEvent(getApplicationContext(), "Settings_Exit_Button");
                KKHAlertDialogFragment alert = new KKHAlertDialogFragment();
                alert.setMessage(ResUtil.getStringRes(R.string.sure_to_logout));
                alert.setNegativeButtonText(ResUtil.getStringRes(R.string.back));
                alert.setPositiveButtonText(ResUtil.getStringRes(R.string.sure));
                alert.setPositiveButton(new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Records the same event name as the logout button tap, so a confirmed
                        // logout is counted twice.
                        MobclickAgent.onEvent(getApplicationContext(), "Settings_Exit_Button");
                        KKHNotificationManager.getInstance().cancelAll();
                        MyApplication.getInstance().logoff();
                        Intent intent = new Intent();
                        // Users with a supported WeChat app go to the WeChat login; all others go
                        // to mobile login.
                        if (WXManager.isWXAppInstalledAndSupported()) {
                            intent.setClass(MySettingsActivity.this, LoginWeChatActivity.class);
                        } else {
                            intent.setClass(MySettingsActivity.this, LoginMobileActivity.class);
                        }
                        startActivity(intent);
                        // Called after startActivity, so the login screen has already been
                        // requested.
                        MyApplication.getInstance().onTerminate();
                    }
                });
                alert.setSupportCancel(true);
                // Added through a fragment transaction under the tag "ALERT" rather than through
                // MyHandlerManager.
                getFragmentManager().beginTransaction().add(alert, "ALERT").commit();
                break;
            default:
                break;
        }
    }

    private void getMessages() {
        KKHAlertDialogFragment dialog = new KKHAlertDialogFragment();
        dialog.setMessage("确定要下载聊天记录");
        dialog.setNegativeButtonText("取消");
        dialog.setPositiveButtonText("确定");
        dialog.setPositiveButton(new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The agent receives the fragment manager and the loading dialog class. Both the
                // success and the failure handlers post UpdateConversationListEvent, so the
                // conversation list refreshes after the emptied database whatever the result.
                MessageIOAgent agent = new MessageIOAgent(new KKHIOAgent(getFragmentManager(), LoadingDialogFragment.class) {
                    @Override
                    public void success(JSONObject json) {
                        eventBus.post(new UpdateConversationListEvent());
                    }

                    @Override
                    public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, final JSONObject jsonObject) {
                        super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                        eventBus.post(new UpdateConversationListEvent());
                    }
                });
                agent.getAllHistoryMsg();
            }
        });
        dialog.setSupportCancel(true);
        getFragmentManager().beginTransaction().add(dialog, "ALERT").commit();
    }

}
