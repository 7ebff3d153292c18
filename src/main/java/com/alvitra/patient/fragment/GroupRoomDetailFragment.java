/*
 * Shows the details of one group chat room and lets the patient change their settings for it.
 * onCreate resolves the room from the CHAT_ID argument and loads the room, its members and the
 * patient's settings from local repositories. onCreateView then fetches the room's doctor from the
 * server, and only when that succeeds does bindData fill every view and attach the switch
 * listeners. Clicks open the doctor's details, the chat history, the member list or the nickname
 * editor, share an invite, or exit the room after a confirmation. Toggling a switch posts the
 * setting, then persists it locally and broadcasts an UpdateUserSettingEvent. The onEvent handlers
 * keep the nickname and the member list in step with changes made elsewhere.
 */
package com.alvitra.patient.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sharesdk.sina.weibo.SinaWeibo;

import com.alvitra.patient.MyApplication;
import com.alvitra.patient.R;
import com.alvitra.patient.activity.DoctorDetailActivity;
import com.alvitra.patient.activity.GroupChatActivity;
import com.alvitra.patient.activity.MainActivity;
import com.alvitra.patient.dialog.KKHAlertDialogFragment;
import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.domain.event.UpdateDoctorDetailEvent;
import com.alvitra.patient.domain.event.UpdateGroupRoomMembersEvent;
import com.alvitra.patient.domain.event.UpdateNicknameEvent;
import com.alvitra.patient.domain.event.UpdateUserSettingEvent;
import com.alvitra.patient.greenDao.Doctor;
import com.alvitra.patient.greenDao.GroupMember;
import com.alvitra.patient.greenDao.GroupRoom;
import com.alvitra.patient.greenDao.Message;
import com.alvitra.patient.greenDao.repository.ConversationRepository;
import com.alvitra.patient.greenDao.repository.DoctorRepository;
import com.alvitra.patient.greenDao.repository.GroupMemberRepository;
import com.alvitra.patient.greenDao.repository.GroupRoomRepository;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.http.KKHVolleyClient;
import com.alvitra.patient.manager.ShareSDKManager;
import com.alvitra.patient.model.GroupUserSettings;
import com.alvitra.patient.model.Share;
import com.alvitra.patient.model.SharedLog;
import com.alvitra.patient.ui.RoundedImageView;
import com.alvitra.patient.utility.CommonUtils;
import com.alvitra.patient.utility.ImageManager;
import com.alvitra.patient.utility.MyHandlerManager;
import com.alvitra.patient.utility.ResUtil;
import com.alvitra.patient.view.SwitchButtonView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class GroupRoomDetailFragment extends BaseFragment implements View.OnClickListener {
	
	public static final String GROUP_ROOM_ID = "GROUP_ROOM_ID";
	/**
	 * Extra key sent to GroupChatActivity with true when the chat history is opened from this
	 * screen.
	 */
	public static final String SHOW_HISTORY_MESSAGE = "SHOW_HISTORY_MESSAGE";
	
	String mChatId;
	/**
	 * Derived from mChatId in initData, and used in every room URL and in the nickname editor's
	 * arguments.
	 */
	long mRoomId;
	GroupRoom mGroupRoom;
	/**
	 * Settings object shared with mGroupRoom; switch and nickname changes update it in place, and
	 * it is written back into the room before saving.
	 */
	GroupUserSettings mUserSetting;
	List<GroupMember> mGroupMembers;
	
	TextView mMemberCount;
	TextView mGroupName;
	TextView mNickname;
	SwitchButtonView mSetTopSbv;
	SwitchButtonView mNoDisturbSbv;
	
	RoundedImageView mDoctorPic;
	TextView mDoctorNameView;
	TextView mDoctorLevelView;
	TextView mDoctorDepartmentView;
	TextView mDoctorHospitalView;
	View mDoctorLayout;
	ImageView mDoctorInOrNotImg;
	/**
	 * Null until getDoctorDetail succeeds; bindData reads it, so bindData is only called from that
	 * success callback.
	 */
	Doctor mDoctor;
	
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
    	initData();
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
    	View v = inflater.inflate(R.layout.activity_group_info_detail, null);
		initActionBar();
		initViews(v);
    	// The views stay unfilled until this request returns.
    	getDoctorDetail();        
		return v;
	}
    
    private void initData()
    {
		mChatId = getArguments().getString("CHAT_ID");
		// Order matters: the room id comes from the chat id, and the room supplies the doctor pk,
		// which is left out of the member list.
		mRoomId = Message.getPkByUserName(mChatId);
		mGroupRoom = GroupRoomRepository.getGroupRoomForId(mRoomId);
		mGroupMembers = GroupMemberRepository.getAllMembersForChatIdExceptDoctor(mChatId, mGroupRoom.getDoctorPk());
		mUserSetting = mGroupRoom.getGroupUserSettings();
    }
    
    private void initActionBar()
    {
    	TextView titleTextView = (TextView)getActivity().findViewById(R.id.title);
        TextView rightTextView = (TextView)getActivity().findViewById(R.id.right);
        titleTextView.setText(getResources().getString(R.string.patient_communicate_group));
        rightTextView.setTextColor(getResources().getColor(R.color.apple_green));
        rightTextView.setText(getResources().getString(R.string.invitation));
        rightTextView.setVisibility(View.VISIBLE);
        rightTextView.setOnClickListener(this);
        getActivity().findViewById(R.id.left).setOnClickListener(this);
    }
    
    private void initViews(View v)
    {
    	mMemberCount = (TextView)v.findViewById(R.id.group_member_count);
    	mGroupName = (TextView)v.findViewById(R.id.group_name);
    	mNickname = (TextView)v.findViewById(R.id.group_nickname);
    	mSetTopSbv = (SwitchButtonView)v.findViewById(R.id.group_set_top_sbv);
    	mNoDisturbSbv = (SwitchButtonView)v.findViewById(R.id.group_no_disturb_sbv);
    	
    	mDoctorPic = (RoundedImageView)v.findViewById(R.id.doctor_pic_img);
    	mDoctorNameView = (TextView)v.findViewById(R.id.doctor_name_txt);
    	mDoctorLevelView = (TextView)v.findViewById(R.id.doctor_level_txt);
    	mDoctorDepartmentView = (TextView)v.findViewById(R.id.doctor_department_txt);
    	mDoctorHospitalView = (TextView)v.findViewById(R.id.doctor_hospital_txt);
    	mDoctorLayout = v.findViewById(R.id.doctor_layout);
    	mDoctorInOrNotImg = (ImageView)v.findViewById(R.id.doctor_in_grouproom_or_not_lable);
    	mDoctorLayout.setOnClickListener(this);
    	
    	v.findViewById(R.id.group_drop_out).setOnClickListener(this);
    	v.findViewById(R.id.group_history_message_layout).setOnClickListener(this);
    	v.findViewById(R.id.group_member_count_layout).setOnClickListener(this);
    	v.findViewById(R.id.group_nickname_layout).setOnClickListener(this);
    }
    
    private void bindData()
    {
    	// The member count shown is the size of the list loaded without the doctor.
    	mMemberCount.setText(String.format(getResources().getString(R.string.group_member_count), mGroupMembers.size()));
    	mGroupName.setText(mGroupRoom.getName());
    	mNickname.setText(mUserSetting.getNickname());
    	mSetTopSbv.setChecked(mUserSetting.isTop());
    	mNoDisturbSbv.setChecked(mUserSetting.isNoDisturb());
    	mDoctorNameView.setText(mDoctor.getName());
    	ImageManager.imageLoader(mDoctor.getPicUrl(), mDoctorPic, R.drawable.ic_headpic_dor_default);
    	mDoctorLevelView.setText(mDoctor.getTitle());
    	mDoctorHospitalView.setText(mDoctor.getHospital());
    	mDoctorDepartmentView.setText(mDoctor.getDepartment());
    	
    	if (mGroupRoom.getIsDoctorIn()) {
    		mDoctorInOrNotImg.setImageResource(R.drawable.doctor_in_grouproom);
		} else {
			mDoctorInOrNotImg.setImageResource(R.drawable.doctor_not_in_grouproom);
		}
    	
    	// Both switches share updateSwitchBtnState, which tells them apart by view id.
    	mSetTopSbv.setOnChangeListener(new SwitchButtonView.OnChangeListener() {
			@Override
			public void onChange(SwitchButtonView sb, boolean state) {
				updateSwitchBtnState(sb, state);
			}
		});
    	
    	mNoDisturbSbv.setOnChangeListener(new SwitchButtonView.OnChangeListener() {
			@Override
			public void onChange(SwitchButtonView sb, boolean state) {
				updateSwitchBtnState(sb, state);
			}
		});
    }
	
	@Override
	public void onClick(View v) {
		// Taps that CommonUtils.isFastDoubleClick flags are dropped for every button here, so one
		// double tap cannot push two screens or send two requests.
		if (CommonUtils.isFastDoubleClick()) {
			return;
		} else {
			switch (v.getId()) {
			case R.id.left:
				// Back finishes the whole activity instead of popping a fragment.
				getActivity().finish();
				break;
			case R.id.right:
				MobclickAgent.onEvent(myHandler.activity, "Group_Chat_Invite");
				showShare();
				break;
			case R.id.doctor_layout:
				MobclickAgent.onEvent(myHandler.activity, "Group_Chat_Detail_Doctor");
				Intent intent = new Intent(getActivity(), DoctorDetailActivity.class);
				intent.putExtra("DOCTOR_ID", mGroupRoom.getDoctorPk());
				startActivity(intent);
				break;
			case R.id.group_history_message_layout:
				MobclickAgent.onEvent(myHandler.activity, "Group_Chat_Detail_Chat_Record");
				Intent intent1 = new Intent(getActivity(), GroupChatActivity.class);
				intent1.putExtra("CHAT_ID", mChatId);
				intent1.putExtra(SHOW_HISTORY_MESSAGE, true);
				startActivity(intent1);
				break;
			case R.id.group_member_count_layout:
				MobclickAgent.onEvent(myHandler.activity, "Group_Chat_Detail_Members");
				GroupMemberListFragment memberListFragment = new GroupMemberListFragment();
				Bundle bundle = new Bundle();
				// The cast requires the repository list to be an ArrayList at runtime, or it
				// throws ClassCastException.
				bundle.putParcelableArrayList("group_members", (ArrayList) mGroupMembers);
				memberListFragment.setArguments(bundle);
				getFragmentManager().beginTransaction()
					.replace(R.id.main, memberListFragment)
					.addToBackStack(null)
					.commit();			
				break;
			case R.id.group_nickname_layout:
				MobclickAgent.onEvent(myHandler.activity, "Group_Chat_Detail_Nickname_Click");
				GroupNicknameFragment nicknameFragment = new GroupNicknameFragment();
				Bundle bundle1 = new Bundle();
				// The keys "nickname" and "room_id" must match those read in
				// GroupNicknameFragment.initData.
				bundle1.putString("nickname", mUserSetting.getNickname());
				bundle1.putLong("room_id", mRoomId);
				nicknameFragment.setArguments(bundle1);
				getFragmentManager().beginTransaction()
					.replace(R.id.main, nicknameFragment)
					.addToBackStack(null)
					.commit();	
				break;
			case R.id.group_drop_out:
				MobclickAgent.onEvent(myHandler.activity, "Group_Chat_Exit_Click");
				exitGroupRoom();
				break;
			default:
				break;
			}
		}
	}
	
	private void getDoctorDetail()
	{
		// For doctor pk 7 the path is "doctorsforpatient/7/"; the KKHIOAgent is built with the
		// activity and a loading title, unlike the other requests here.
		KKHVolleyClient request = KKHVolleyClient.newConnection(String.format ("doctorsforpatient/%d/", mGroupRoom.getDoctorPk()));
		request.addParameter("patient_pk", Patient.getPK());
		request.doGet(new KKHIOAgent(myHandler.getActivity(), KKHIOAgent.TITLE_LOADING){
			
			@Override
			public void success(JSONObject jsonObject) {
				// The fetched doctor is also saved locally before the screen is bound.
				mDoctor = new Doctor(jsonObject.optJSONObject("doctor"));
				DoctorRepository.insertOrUpdate(mDoctor);
				bindData();
			}
			
			@Override
			public void failure(boolean isTimeout, int errorCode,
					String errorMsgToUser, JSONObject error) {
				// Failure only delegates to the default handling, so bindData is not called and
				// the switches get no listeners.
				super.failure(isTimeout, errorCode, errorMsgToUser, error);
			}
		});
	}
	
	private void showShare() {
		// For room 42 the link is urlhost followed by
		// "wap/group_chat/rooms/42/invite/?invite_user=" and the value of
		// Message.combinationPatientType().
		String url = String.format("%swap/group_chat/rooms/%d/invite/?invite_user=%s",
				 MyApplication.getInstance().urlhost, mRoomId, Message.combinationPatientType());
		
		ShareSDKManager shareSDKManager = new ShareSDKManager();
		// SinaWeibo is hidden from the share platforms offered.
		shareSDKManager.addHiddenPlatform(SinaWeibo.NAME);
		Share share = new Share();
		share.setTitle(String.format(ResUtil.getStringRes(R.string.group_share_title), mGroupRoom.getName()));
		share.setText(ResUtil.getStringRes(R.string.group_share_text));
		share.setUrl(url);
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_group_chat_share);
		share.setBitmap(bitmap);
		// The share carries a log tagged group_chat_invite with this room's id.
		SharedLog sharedLog = new SharedLog();
		sharedLog.setSharedType(SharedLog.SharedType.group_chat_invite.name());
		sharedLog.setSharedTypeId(mRoomId);
		share.setSharedLog(sharedLog);
		shareSDKManager.show(share);
	}
	
	private void updateSwitchBtnState(final View v, final boolean state)
	{
		// The server flag is 1 for on and 0 for off; the analytics status below uses the same
		// mapping.
		int i = state ? 1 : 0;
		KKHVolleyClient request = KKHVolleyClient.newConnection("group_chat/rooms/"  + String.format ("%d/settings/update/", mRoomId));
		request.addParameter("user_type", "PAT").addParameter("user_pk", Patient.getPK());
		Map event_attributes = new HashMap();
		event_attributes.put("status", state ? 1:0);
		// Each request sends only the flag for the switch that changed; any other view id sends
		// neither flag.
		switch (v.getId()) {
		case R.id.group_set_top_sbv:
			MobclickAgent.onEvent(myHandler.activity, "Group_Chat_Detail_IsTop", event_attributes);
			request.addParameter("is_top", i);
			break;
		case R.id.group_no_disturb_sbv:
			MobclickAgent.onEvent(myHandler.activity, "Group_Chat_Detail_Disturb", event_attributes);
			request.addParameter("is_no_disturb", i);
			break;
		default:
			break;
		}
		request.doPost(new KKHIOAgent() {
			@Override
			public void success(JSONObject jsonObject) {
				// The local settings change only after the server accepts; on failure the stored
				// value stays as before.
				switch (v.getId()) {
				case R.id.group_set_top_sbv:
					mUserSetting.setIsTop(state);
					break;
				case R.id.group_no_disturb_sbv:
					mUserSetting.setIsNoDisturb(state);
					break;
				default:
					break;
				}
				// The settings are stored on the room both as the object and serialized into its
				// data, then saved and broadcast as an UpdateUserSettingEvent.
				mGroupRoom.setGroupUserSettings(mUserSetting);
				mGroupRoom.setData(mUserSetting.toString());
				GroupRoomRepository.insertOrUpdate(mGroupRoom);
				eventBus.post(new UpdateUserSettingEvent(mGroupRoom));
			}
		});
	}
	
	private void exitGroupRoom()
	{
		// The exit request is sent only from the positive button; cancel just records an analytics
		// event.
		KKHAlertDialogFragment alert = new KKHAlertDialogFragment();
		alert.setMessage(ResUtil.getStringRes(R.string.group_chat_exit_tips));
		alert.setNegativeButtonText(ResUtil.getStringRes(R.string.cancel));
		alert.setNegativeButton(new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				MobclickAgent.onEvent(myHandler.activity, "Group_Chat_Exit_Alert_Cancel");
			}
		});
		alert.setPositiveButtonText(ResUtil.getStringRes(R.string.sure));
		alert.setPositiveButton(new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				MobclickAgent.onEvent(myHandler.activity, "Group_Chat_Exit_Alert_Ok");
				KKHVolleyClient request = KKHVolleyClient.newConnection("group_chat/rooms/"  + String.format ("%d/exit/", mRoomId));
				request.addParameter("user_type", "PAT").addParameter("user_pk", Patient.getPK());
				request.doPost(new KKHIOAgent() {
					@Override
					public void success(JSONObject jsonObject) {
						// After a successful exit, the local group conversation is deleted, an
						// UpdateDoctorDetailEvent is posted, and MainActivity is started with
						// TAG_CURRENT_TAB_ID 3 before this activity finishes.
						ConversationRepository.deleteGroupChatWithChatId(mChatId);
						eventBus.post(new UpdateDoctorDetailEvent());
						Intent intent = new Intent(getActivity(), MainActivity.class);
						intent.putExtra("TAG_CURRENT_TAB_ID", 3);
						startActivity(intent);
						getActivity().finish();
					}
				});
			}
		});
		alert.setSupportCancel(false);
		MyHandlerManager.showDialog(myHandler, alert);
	}
	
	/**
	 * Receives the nickname that GroupNicknameFragment posts after a save; updating mUserSetting
	 * means reopening the editor passes the new name as its original.
	 */
	public void onEvent(UpdateNicknameEvent event)
	{
		mNickname.setText(event.getNickname());
		mUserSetting.setNickname(event.getNickname());
	}
	
	public void onEvent(UpdateGroupRoomMembersEvent uEvent)
	{
		// The reloaded list is the one the member-list click hands on; this query does not take
		// the doctor pk that initData excludes.
		mGroupMembers = GroupMemberRepository.getAllMembersForChatId(mChatId);
	}

}
