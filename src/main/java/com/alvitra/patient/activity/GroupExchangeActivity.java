/*
 * Shows an introduction screen for a patient group chat room and lets the patient view its history
 * or join it. onCreate reads CHAT_ID and turns it into a room key with Message.getPkByUserName.
 * initData then loads that room from GroupRoomRepository to fill the header image, name and member
 * count. Joining disables the button and posts to the room's join endpoint. On success the
 * returned user settings are stored on the room and its conversation, an
 * UpdateGroupRoomUserSettingsStatusEvent is posted, and GroupChatActivity replaces this screen; on
 * failure the button is re-enabled and the error is shown.
 */
package com.alvitra.patient.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvitra.patient.MyApplication;
import com.alvitra.patient.R;
import com.alvitra.patient.dialog.KKHAlertDialogFragment;
import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.domain.event.UpdateGroupRoomUserSettingsStatusEvent;
import com.alvitra.patient.greenDao.Conversation;
import com.alvitra.patient.greenDao.GroupRoom;
import com.alvitra.patient.greenDao.Message;
import com.alvitra.patient.greenDao.repository.ConversationRepository;
import com.alvitra.patient.greenDao.repository.GroupRoomRepository;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.http.KKHVolleyClient;
import com.alvitra.patient.manager.ActionBarFactory;
import com.alvitra.patient.model.GroupUserSettings;
import com.alvitra.patient.utility.CommonUtils;
import com.alvitra.patient.utility.ImageManager;
import com.alvitra.patient.utility.ResUtil;
import com.alvitra.patient.utility.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

public class GroupExchangeActivity extends BaseActivity implements View.OnClickListener {

    ImageView mHeaderPicImg;
    TextView mNameShow;
    TextView mGroupMembersCountShow;
    Button mJoinGroupchat;

    /**
     * Local copy of the room loaded in initData. The join callback updates and saves this same
     * object.
     */
    GroupRoom mGroupRoom;
    String mChatId;
    long mRoomId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.getInstance().addActivity(this);
        setContentView(R.layout.activity_group_exchange);
        mChatId = getIntent().getStringExtra("CHAT_ID");
        // mRoomId drives both the local lookup and the join URL, so it must be set before initData
        // runs and before any tap on join.
        mRoomId = Message.getPkByUserName(mChatId);
        initActionBar();
        initView();
        initData();
    }

    private void initActionBar() {
        ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
        TextView title = (TextView) findViewById(R.id.title);
        title.setText("患者交流群");
        findViewById(R.id.left).setOnClickListener(this);
    }
    private void initView() {
        mHeaderPicImg = (ImageView) findViewById(R.id.header_pic_img);
        mNameShow = (TextView) findViewById(R.id.group_room_name_show);
        mGroupMembersCountShow = (TextView) findViewById(R.id.group_members_count);
        mJoinGroupchat = (Button) findViewById(R.id.join_group_chat_btn);

        findViewById(R.id.group_history_message_layout).setOnClickListener(this);
        mJoinGroupchat.setOnClickListener(this);
    }

    /**
     * Reads only the local database, so the screen shows whatever room data was last stored; no
     * network call is made here.
     */
    private void initData(){
        mGroupRoom = GroupRoomRepository.getGroupRoomForId(mRoomId);
        ImageManager.imageLoader(mGroupRoom.getPicUrl(), mHeaderPicImg);
        mNameShow.setText(mGroupRoom.getName());
        mGroupMembersCountShow.setText(String.format("%d人", mGroupRoom.getMembersCount()));
    }

    private void postJoinGroupChat() {
        KKHVolleyClient.newConnection(String.format("group_chat/rooms/%d/join/", mRoomId))
                .addParameter("user_type", "PAT")
                .addParameter("user_pk", Patient.getPK())
                .doPost(new KKHIOAgent() {
                    @Override
                    public void success(JSONObject json) {
                        // Both callbacks re-enable the button, undoing the setEnabled(false) that
                        // onClick applies before sending the request.
                        mJoinGroupchat.setEnabled(true);
                        // The settings object is parsed from the join response. Its toString form
                        // is also written into the room's data field, so the persisted room keeps
                        // the new settings.
                        mGroupRoom.setGroupUserSettings(new GroupUserSettings(json));
                        mGroupRoom.setData(mGroupRoom.getGroupUserSettings().toString());
                        GroupRoomRepository.insertOrUpdate(mGroupRoom);
                        eventBus.post(new UpdateGroupRoomUserSettingsStatusEvent());
                        // The conversation for this chat id is fetched, given the room's chat id
                        // and saved before the chat screen opens.
                        Conversation conversation = ConversationRepository.getConversationForChatId(mGroupRoom.getChatId());
                        conversation.setChatId(mGroupRoom.getChatId());
                        ConversationRepository.insertOrUpdate(conversation);
                        // Finishing before starting GroupChatActivity leaves the chat screen in
                        // place of this intro screen on the back stack.
                        finish();
                        Intent intent = new Intent(getApplicationContext(), GroupChatActivity.class);
                        intent.putExtra("CHAT_ID", mChatId);
                        startActivity(intent);
                    }

                    @Override
                    public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                        super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                        mJoinGroupchat.setEnabled(true);
                        ToastUtil.showShort(GroupExchangeActivity.this, errorMsgToUser);
                        // Every failure shows a toast. Error code 4002 also shows the same message
                        // in a dialog that stays until the user dismisses it.
                        if (errorCode == 4002) {
                            popErrorDialog(errorMsgToUser);
                        }
                    }
                });
    }

    private void popErrorDialog(String message) {
        KKHAlertDialogFragment dialog = new KKHAlertDialogFragment();
        dialog.setMessage(message);
        dialog.setNegativeButtonText(ResUtil.getResources().getString(R.string.i_know));
        // The button only closes the dialog; no other action follows.
        dialog.setNegativeButton(new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialog.setSupportCancel(true);
        // A plain commit throws IllegalStateException once the activity's state has been saved,
        // which can happen when a network callback arrives late; commitAllowingStateLoss avoids
        // that.
        getFragmentManager().beginTransaction().add(dialog, "ALERT").commitAllowingStateLoss();
    }

    @Override
    public void onClick(View view) {
        // Rapid repeated taps are dropped, which together with disabling the join button helps
        // avoid duplicate join requests.
        if (CommonUtils.isFastDoubleClick()) {
            return;
        }
        switch (view.getId()) {
            case R.id.left:
                finish();
                break;
            case R.id.group_history_message_layout:
                MobclickAgent.onEvent(myHandler.activity, "Group_Chat_Intro_Chatting_Record");
                Intent intent = new Intent(getApplicationContext(), GroupChatActivity.class);
                intent.putExtra("CHAT_ID", mChatId);
                // The chat opens with SHOW_HISTORY_MESSAGE set and no join request is sent from
                // here. Unlike the join path, this screen is not finished.
                intent.putExtra("SHOW_HISTORY_MESSAGE", true);
                startActivity(intent);
                break;
            case R.id.join_group_chat_btn:
                MobclickAgent.onEvent(myHandler.activity, "Group_Chat_Intro_Add");
                mJoinGroupchat.setEnabled(false);
                postJoinGroupChat();
                break;
        }
    }

}
