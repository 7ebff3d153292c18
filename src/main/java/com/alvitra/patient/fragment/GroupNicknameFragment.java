/*
 * Lets the patient edit their nickname in one group chat room. onCreate reads the original
 * nickname and room id from the arguments, and onCreateView builds the view and takes over the
 * activity's title bar. onActivityCreated fills in the field, which runs the text watcher with the
 * unchanged name. The watcher keeps save disabled unless the text differs from the original, and
 * caps input at 12 characters. Save posts the name to the server; on success it updates the local
 * GroupRoom and GroupMember records, posts an UpdateNicknameEvent and pops back.
 */
package com.alvitra.patient.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.alvitra.patient.R;
import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.domain.event.UpdateNicknameEvent;
import com.alvitra.patient.greenDao.GroupMember;
import com.alvitra.patient.greenDao.GroupRoom;
import com.alvitra.patient.greenDao.repository.GroupMemberRepository;
import com.alvitra.patient.greenDao.repository.GroupRoomRepository;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.http.KKHVolleyClient;
import com.alvitra.patient.model.GroupUserSettings;
import com.alvitra.patient.utility.StringUtil;
import com.alvitra.patient.manager.KeyboardHideManager;
import com.alvitra.patient.utility.ThemeUtil;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

public class GroupNicknameFragment extends BaseFragment implements
		View.OnClickListener {
	
	EditText mNicknameView;
	TextView mRightView;
	
	/**
	 * Original nickname from the arguments; save stays disabled while the field equals it.
	 */
	String mNickname;
	long mRoomId;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		initData();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.frag_group_nickname_modify, null);
		ThemeUtil.applyTheme(v);
		initActionBar();
		initViews(v);
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		bindData();
	}
	
	private void initData()
	{
		mNickname = getArguments().getString("nickname");
		mRoomId = getArguments().getLong("room_id");
	}
	
	private void initActionBar()
	{
		TextView titleTextView = (TextView)getActivity().findViewById(R.id.title);
        // mRightView is the activity's title bar button, not part of this fragment's layout; it
        // starts disabled and gray until the text watcher enables it.
        mRightView = (TextView)getActivity().findViewById(R.id.right);
        titleTextView.setText(getResources().getString(R.string.nickname_in_this_group));
        mRightView.setText(getResources().getString(R.string.save));
        mRightView.setEnabled(false);
        mRightView.setTextColor(getResources().getColor(R.color.text_gray));
        mRightView.setOnClickListener(this);
        getActivity().findViewById(R.id.left).setOnClickListener(this);
	}
	
	private void initViews(View v)
	{
		mNicknameView = (EditText)v.findViewById(R.id.nickname);
		mNicknameView.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Save is enabled only for a non-blank name that differs from the original: with
				// original "Amy", typing "Amy" keeps it gray and "Amy2" turns it green.
				if (StringUtil.isNotBlank(s) && !s.toString().equals(mNickname)) {
					mRightView.setEnabled(true);
					mRightView.setTextColor(getResources().getColor(R.color.apple_green));
				} else {
					mRightView.setEnabled(false);
					mRightView.setTextColor(getResources().getColor(R.color.text_gray));
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			@Override
			public void afterTextChanged(Editable s) {
				String str = mNicknameView.getText().toString();
				// Pasting 15 characters keeps the first 12; the setText call re-enters this
				// watcher with length 12, so it stops there, and the cursor is put at the end.
				if (str.length() > 12) {
					str = str.substring(0, 12);
					mNicknameView.setText(str);
					mNicknameView.setSelection(12);
				}
			}
		});
	}
	
	private void bindData()
	{
		// Setting the text fires onTextChanged with the original name, which leaves save disabled.
		mNicknameView.setText(mNickname);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.left:
			KeyboardHideManager.hideSoftInput(getActivity());
			getFragmentManager().popBackStack();
			break;
		case R.id.right:
			MobclickAgent.onEvent(myHandler.activity, "Group_Chat_Detail_Nickname_Save");
			KeyboardHideManager.hideSoftInput(getActivity());
			modifyNickname();
			break;
		default:
			break;
		}
	}

	private void modifyNickname() {
		// With mRoomId 42 the path is "group_chat/rooms/42/settings/update/"; the request carries
		// the user identity and only the nickname setting.
		KKHVolleyClient request = KKHVolleyClient.newConnection("group_chat/rooms/"  + String.format ("%d/settings/update/", mRoomId));
		request.addParameter("user_type", "PAT").addParameter("user_pk", Patient.getPK()).addParameter("nickname", mNicknameView.getText());
		request.doPost(new KKHIOAgent() {
			@Override
			public void success(JSONObject jsonObject) {
				String nickname = mNicknameView.getText().toString();
				//修改GroupRoom表和GroupMember表中的群昵称
				GroupRoom groupRoom = GroupRoomRepository.getGroupRoomForId(mRoomId);
				// The nickname is kept in the room's settings object, which is serialized back
				// into the room's data; the settings also supply the member pk used to find this
				// patient's GroupMember row.
				GroupUserSettings groupUserSetting = groupRoom.getGroupUserSettings();
				groupUserSetting.setNickname(nickname);
				groupRoom.setData(groupUserSetting.toString());
				GroupRoomRepository.insertOrUpdate(groupRoom);
				GroupMember groupMember = GroupMemberRepository.getGroupMemberForId(groupUserSetting.getMemberPk());
				groupMember.setNickname(nickname);
				GroupMemberRepository.insertOrUpdate(groupMember);
				//更改GroupRoomDetailFragment的群昵称
				eventBus.post(new UpdateNicknameEvent(mNicknameView.getText().toString()));
				// Left with back while the save was pending, the screen is gone already; in the
				// background, the back stack can't change.
				if (isResumed()) {
					getFragmentManager().popBackStack();
				}
			}
		});
	}
}
