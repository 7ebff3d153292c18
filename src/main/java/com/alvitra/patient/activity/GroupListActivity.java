/*
 * Lists the patient's locally stored group rooms and shares a commodity to the doctor of the room
 * the user taps. onCreate reads the share URL and commodity id from the intent and sets up an
 * action bar whose cancel button goes back. It then inflates one row per GroupRoom from
 * GroupRoomRepository into a LinearLayout. Tapping a row posts the doctor and commodity to
 * qpgshop/share_commodity with the patient's kkid and token, and the screen closes on status 200.
 * postGroupUser and postGroupSendMsg chain to look up a doctor's chat group and send mShareUrl as
 * a text message.
 */
package com.alvitra.patient.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alvitra.patient.MyApplication;
import com.alvitra.patient.R;
import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.greenDao.GroupRoom;
import com.alvitra.patient.greenDao.repository.GroupRoomRepository;
import com.alvitra.patient.http.HttpUrlType;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.http.KKHVolleyClient;
import com.alvitra.patient.manager.ActionBarFactory;
import com.alvitra.patient.model.huanxin.EmChatGroup;
import com.alvitra.patient.ui.RoundedImageView;
import com.alvitra.patient.util.UserInfoUtil;
import com.alvitra.patient.util.ViewHolder;
import com.alvitra.patient.utility.ImageManager;
import com.alvitra.patient.utility.json.GsonUtils;

import java.util.List;

import org.json.JSONObject;

public class GroupListActivity extends BaseActivity {

    TextView mTitleTextView;
    LinearLayout mLinearList;
    LinearLayout mViewNodata;
    /**
     * Passed in as the group_message_url extra; used only as the text sent by postGroupSendMsg.
     */
    String mShareUrl;
    /**
     * From the commodity_id extra, so it is null if the extra is absent. It is sent unchanged with
     * every share request.
     */
    private String mCommodityId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.getInstance().addActivity(this);
        setContentView(R.layout.activity_grouplist);
        checkParam();
        initActionBar();
        mLinearList = (LinearLayout) findViewById(R.id.group_list_linear);
        mViewNodata = (LinearLayout) findViewById(R.id.pull_refresh_nodata);

        // 加载本地数据库
        List<GroupRoom> listData = GroupRoomRepository.getAllGroupRooms();

        bindListData(listData);
    }

    private void checkParam() {
        Intent intent = getIntent();
        mShareUrl = intent.getStringExtra("group_message_url");
        mCommodityId = intent.getStringExtra("commodity_id");
    }

    /**
     * Rows are appended to mLinearList without clearing it, so this expects one call per activity.
     * A null list leaves both the list and the empty view untouched.
     */
    private void bindListData(List<GroupRoom> list) {
        if (list != null) {
            for (final GroupRoom groupRoom : list) {
                View view = LayoutInflater.from(this).inflate(R.layout.item_4_activity_grouplist, null);
                TextView nameTextView = ViewHolder.get(view, R.id.item_group_list_confirm);
                nameTextView.setText(groupRoom.getName());

                RoundedImageView circleImageView = ViewHolder.get(view, R.id.item_group_list_header);
                ImageManager.imageLoader(groupRoom.getPicUrl(), circleImageView, R.drawable.ic_headpic_pat_default);

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 分享给群用户信息
                        shareGroupUser(groupRoom.getDoctorPk(), mCommodityId);
                    }
                });
                // The row carries its GroupRoom as a tag, while the click listener uses the
                // captured final groupRoom.
                view.setTag(groupRoom);
                mLinearList.addView(view);
            }
            // The empty-state view shows only when the database returned no rooms, that is, a list
            // of size 0.
            if (list.size() > 0) {
                mViewNodata.setVisibility(View.GONE);
            } else {
                mViewNodata.setVisibility(View.VISIBLE);
            }

        }
    }

    private void initActionBar() {
        ActionBarFactory.setActionBar(this, R.layout.actionbar_back_center);
        mTitleTextView = (TextView) findViewById(R.id.title);
        mTitleTextView.setText("我的患者群列表");

        TextView mRight = (TextView) findViewById(R.id.right);
        mRight.setText("取消");
        // Cancel goes through onBackPressed, so it uses the same slide-down exit animation as the
        // system back key.
        mRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Both setTitle overloads also copy the title into the custom action-bar TextView, but only
     * once initActionBar has assigned mTitleTextView.
     */
    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        if (mTitleTextView != null) {
            mTitleTextView.setText(title);
        }
    }

    @Override
    public void setTitle(int titleId) {
        super.setTitle(titleId);
        if (mTitleTextView != null) {
            mTitleTextView.setText(titleId);
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        // Must follow finish so the slide-bottom-out animation replaces the default exit
        // transition.
        overridePendingTransition(0, R.anim.setmeal_slide_bottom_out);
    }

    /**
     * Sends the share with the patient's kkid and user_token to the API host and shows a centered
     * loading indicator while the request runs.
     */
    private void shareGroupUser(long doctor_id, String commodity_id) {
        KKHVolleyClient.newConnection(HttpUrlType.URL_HOST_API, "qpgshop/share_commodity/")
                .addParameter("doctor_id", doctor_id)
                .addParameter("commodity_id", commodity_id)
                .addParameter("kkid", Patient.getKkid())
                .addParameter("user_token", Patient.getUserToken())
                .doPost(HttpUrlType.URL_HOST_API, new KKHIOAgent(this, KKHIOAgent.CENTER_LOADING) {
                    @Override
                    public void success(JSONObject json) {
                        int status = json.optInt("status");
                        // Success depends on the status field in the body. Any value other than
                        // 200, including a missing field read as 0, counts as failure and triggers
                        // a logout check.
                        if (status == 200) {
                            Toast.makeText(GroupListActivity.this, "分享成功", Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            Toast.makeText(GroupListActivity.this, "分享失败", Toast.LENGTH_SHORT).show();
                            UserInfoUtil.checkLogout(GroupListActivity.this);
                        }
                    }

                    @Override
                    public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                        super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                        Toast.makeText(GroupListActivity.this, "分享失败", Toast.LENGTH_SHORT).show();
                        // A request failure takes the same path as a non-200 status: a failure
                        // toast plus a logout check.
                        UserInfoUtil.checkLogout(GroupListActivity.this);
                    }
                });
    }

    /**
     * Fetches the doctor's page from the chat host and reads its chat_group object. When that
     * parses into an EmChatGroup, the group id and mShareUrl go to postGroupSendMsg.
     */
    private void postGroupUser(long doctor_id) {
        KKHVolleyClient.newConnection(HttpUrlType.URL_HOST_CHAT, "doctor/view/")
                .addParameter("doctor_id", doctor_id)
                .addParameter("os", "wechat")
                .addParameter("v", 1)
                .addParameter("kkid", Patient.getKkid())
                .addParameter("user_token", Patient.getUserToken())
                .doPost(HttpUrlType.URL_HOST_CHAT, new KKHIOAgent() {
                    @Override
                    public void success(JSONObject json) {
                        JSONObject jsonGroup = json.optJSONObject("chat_group");
                        EmChatGroup eGroup = GsonUtils.parseObject(jsonGroup.toString(), EmChatGroup.class);
                        if (eGroup != null) {
                            postGroupSendMsg(eGroup.getGroup_id(), mShareUrl);
                        }
                    }

                    @Override
                    public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                        super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                    }
                });
    }

    /**
     * Posts message as text_message to the chat host. The screen shows a toast and closes only
     * when codeMsg is exactly "success"; any other reply or a failure gets no extra handling here.
     */
    private void postGroupSendMsg(String group_id, String message) {
        KKHVolleyClient.newConnection(HttpUrlType.URL_HOST_CHAT, "message/groupsendcharm/")
                .addParameter("text_message", message)
                .addParameter("os", "wechat")
                .addParameter("v", 1)
                .addParameter("kkid", Patient.getKkid())
                .addParameter("user_token", Patient.getUserToken())
                .doPost(HttpUrlType.URL_HOST_CHAT, new KKHIOAgent() {
                    @Override
                    public void success(JSONObject json) {
                        String codeMsg = json.optString("codeMsg");
                        if (codeMsg.equals("success")) {
                            Toast.makeText(GroupListActivity.this, "发送成功", Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    }

                    @Override
                    public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                        super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                    }
                });
    }

}
