package com.alvitra.patient.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import com.alvitra.patient.MyApplication;
import com.alvitra.patient.R;
import com.alvitra.patient.activity.BuyGiftsActivity;
import com.alvitra.patient.activity.DoctorRateActivity;
import com.alvitra.patient.dialog.KKHAlertDialogFragment;
import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.greenDao.Doctor;
import com.alvitra.patient.greenDao.Message;
import com.alvitra.patient.greenDao.ObjectTs;
import com.alvitra.patient.greenDao.repository.ConversationRepository;
import com.alvitra.patient.greenDao.repository.DoctorRepository;
import com.alvitra.patient.greenDao.repository.MessageRepository;
import com.alvitra.patient.greenDao.repository.ObjectTsRepository;
import com.alvitra.patient.http.DownLoadVoiceTask;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.http.KKHVolleyClient;
import com.alvitra.patient.http.MessageIOAgent;
import com.alvitra.patient.model.Gift;
import com.alvitra.patient.receiver.NetworkStateReceiver;
import com.alvitra.patient.ui.PullToRefreshListView;
import com.alvitra.patient.utility.DateTimeUtil;
import com.alvitra.patient.utility.MyHandlerManager;
import com.alvitra.patient.utility.ResUtil;
import com.alvitra.patient.utility.StringUtil;
import com.alvitra.patient.widget.ComplexListItemCollection;
import com.alvitra.patient.widget.GenericListAdapter;
import com.alvitra.patient.widget.GenericListItem;
import com.umeng.analytics.MobclickAgent;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;

public class ConversationDetailFragment extends BaseFragment implements View.OnClickListener,
		MenuItem.OnMenuItemClickListener, NetworkStateReceiver.Listener {

	long mDoctorId;
	String mChatId;
	PullToRefreshListView mListView;
	ComplexListItemCollection<GenericListItem> mItems = new ComplexListItemCollection<GenericListItem>();
	GenericListAdapter mAdapter = new GenericListAdapter(mItems);
	int mMessageCount = 0;
	Message lastMessage;
	boolean isLoadMessage;

	boolean isLoadingMessages;
	long beforePk;
	Doctor doctor;

	private void showDialogWhenSendMessageHasCharge(final Message message,
			final boolean isReload, int giftAmount, final boolean isSendMessage,
			final boolean priceChanged) {
		KKHAlertDialogFragment dialogFragment = new KKHAlertDialogFragment();
		if (!priceChanged) {
			dialogFragment
					.setMessage(String
							.format("接下去每发送一条消息需消耗%d个苹果,同意系统自动扣除么?",
									giftAmount));
			if (!isSendMessage) {
				dialogFragment.setNegativeButtonText("下次再说");
				dialogFragment.setPositiveButtonText("同意");
			} else {
				dialogFragment.setNegativeButtonText("不发送");
				dialogFragment.setPositiveButtonText("同意并发送");
			}
		}else{
			dialogFragment
			.setMessage(String
					.format("消息价格调整为%d个苹果/条，是否继续发送",
							giftAmount));
			dialogFragment.setNegativeButtonText("不发送");
			dialogFragment.setPositiveButtonText("发送");
		}

		dialogFragment.setSupportCancel(true);
		dialogFragment.setPositiveButton(new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// When not sending, the prompt is the after-three notice and its events are logged
				// under After3, whatever priceChanged is.
				if (!isSendMessage) {
					MobclickAgent.onEvent(getActivity(),
							"Chat_Charge_Alert_After3_Ok");
				} else if (!priceChanged) {
					MobclickAgent.onEvent(getActivity(),
							"Chat_Charge_Alert_When_SendMsg_Sent");
				} else if (priceChanged && isSendMessage) {
					MobclickAgent.onEvent(getActivity(),
							"Chat_Charge_Alert_Change_Charge_Sent");
				}
				postMessageChargeAgree(message, isReload,
						isSendMessage);
			}
		});
		dialogFragment.setNegativeButton(new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (!isSendMessage) {
					MobclickAgent.onEvent(getActivity(),
							"Chat_Charge_Alert_After3_Later");
				} else if (!priceChanged) {
					MobclickAgent.onEvent(getActivity(),
							"Chat_Charge_Alert_When_SendMsg_Cancel");
				} else if (priceChanged && isSendMessage) {
					MobclickAgent.onEvent(getActivity(),
							"Chat_Charge_Alert_Change_Charge_Cancel");
				}
			}
		});
		MyHandlerManager.showDialog(myHandler, dialogFragment);
	}

	private void popAppleNotEnough(int giftNeeded) {
		KKHAlertDialogFragment alert = new KKHAlertDialogFragment();
		alert.setMessage(ResUtil.getStringRes(R.string.apple_not_enough_title));
		alert.setPositiveButtonText(ResUtil.getStringRes(R.string.go_to_buy));
		alert.setPositiveButton(new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				MobclickAgent.onEvent(getActivity(),
						"Chat_Charge_Alert_Buy_More_Gifts");
				Intent intent = new Intent(getActivity(),
						BuyGiftsActivity.class);
				startActivity(intent);
			}
		});
		alert.setNegativeButtonText(ResUtil.getStringRes(R.string.buy_later));
		alert.setNegativeButton(new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				MobclickAgent.onEvent(getActivity(),
						"Chat_Charge_Alert_Buy_More_Gifts_Later");
			}
		});
		// No cancel, so the dialog closes only through one of its buttons.
		alert.setSupportCancel(false);
		MyHandlerManager.showDialog(myHandler, alert);
	}

	private void postText(String diseaseName, String diseaseDate) {
		Patient patient = Patient.currentPatient();
		StringBuilder sb = new StringBuilder();
		sb.append(String.format(
				ResUtil.getStringRes(R.string.profile_post_text_basic),
				patient.getName(), patient.getAge(), patient.getSex()));
		// Region, diagnosis and last-diagnosis date are appended only when they are not blank.
		if (StringUtil.isNotBlank(patient.getRegion()))
			sb.append(String.format(
					ResUtil.getStringRes(R.string.profile_post_text_area),
					patient.getRegion()));
		if (StringUtil.isNotBlank(diseaseName))
			sb.append(String.format(
					ResUtil.getStringRes(R.string.profile_post_text_diagnosis),
					diseaseName));
		if (StringUtil.isNotBlank(diseaseDate))
			sb.append(String
					.format(ResUtil
							.getStringRes(R.string.profile_post_text_last_diagnosis),
							diseaseDate));
		composeTextMessage(sb.toString(), true, true);
	}

	private void getPatientDetail(final String diseaseName,
			final String diseaseDate) {
		KKHVolleyClient conn = KKHVolleyClient.newConnection(String.format(
				"patients/%d/", Patient.getPK()));
		// The patient is refreshed from the server first, so the intro text uses current profile
		// fields.
		conn.doGet(new KKHIOAgent() {
			@Override
			public void success(JSONObject json) {
				Patient patient = Patient.currentPatient();
				patient.set(json);
				postText(diseaseName, diseaseDate);
			}
		});
	}

	private void loadMessagesFirst(int page, boolean reload) {
		ConversationRepository.clearNewMessage(mChatId, getActivity()
				.getApplicationContext());
		mItems.clear();
		lastMessage = null;
		List<Message> old_messages = MessageRepository.getMessagesByPage(
				mChatId, page, 0);
		int l = old_messages.size();
		// Adds to mMessageCount without resetting it, although mItems is cleared above.
		mMessageCount += l;
		for (int i = l - 1; i >= 0; i--) {
			Message message = old_messages.get(i);
			fillingMessages(message);
		}
		if(reload){
			mAdapter.notifyDataSetChanged();
			scrollMyListViewToBottom();
		}else{
			mListView.setAdapter(mAdapter);
			scrollMyListViewToBottom();
		}
	}

	private void addMoreMessages(List<Message> old_messages) {
		mListView.stopRefresh();
		int l = old_messages.size();
		List<Object> oldMessages = new ArrayList<Object>();
		for (int i = 0; i < mItems.count(); i++) {
			oldMessages.add(mItems.getItem(i));
		}
		mItems.clear();
		lastMessage = null;
		// Read before the rebuild, because fillingMessages may set isLoadMessage. While it is
		// false, the adapter is attached with setAdapter instead of being notified.
		boolean first_message_glitem = isLoadMessage;
		// The list is walked from its end so the oldest message is added first and the newest ends
		// up at the bottom.
		for (int i = l - 1; i >= 0; i--) {
			Message message = old_messages.get(i);
			fillingMessages(message);
		}
		// Earlier rows, including their date headers, are wrapped again and appended after the
		// older page, so older history ends up above what was shown.
		for (Object o : oldMessages) {
			if (o instanceof SystemMessageItem) {
				mItems.addItem(new SystemMessageItem(((SystemMessageItem) o)
						.getData()));
			} else if (o instanceof MessageItem) {
				mItems.addItem(new MessageItem(((MessageItem) o).getData()));
			}
		}
		if (first_message_glitem) {
			mAdapter.notifyDataSetChanged();
		} else {
			mListView.setAdapter(mAdapter);
		}
		// 表面显示的消息，和实际储存的消息可能不同
		mListView.setSelection(mItems.count() - oldMessages.size());
		mMessageCount += l;
		isLoadingMessages = false;
	}

	private void fillingMessages(Message messages) {
		if (Message.MessageType.VOE == (messages.getMessageType())) {
			DownLoadVoiceTask dt = new DownLoadVoiceTask(messages.getVoice()
					.getVoicePath());
			dt.run();
		}
		// The first message of every rebuild gets a date header, since callers reset lastMessage
		// to null first.
		if (lastMessage == null) {
			Message msgDate = new Message();
			msgDate.setMessageType(Message.MessageType.TXT);
			msgDate.setText(DateTimeUtil.convertTimeForConversationDetail(messages.getTs()));
			mItems.addItem(new SystemMessageItem(msgDate));
			lastMessage = messages;
		} else if (lastMessage != null) {
			// Headers are placed by the gap from the message that opened the current header, not
			// from the previous message, because lastMessage only moves when a header is added.
			// With getTs values 0, 2000 and 4000 there are headers at 0 and 4000 only.
			if ((messages.getTs() - lastMessage.getTs()) > 3600) {
				Message msgDate = new Message();
				msgDate.setMessageType(Message.MessageType.TXT);
				msgDate.setText(DateTimeUtil.convertTimeForConversationDetail(messages.getTs()));
				mItems.addItem(new SystemMessageItem(msgDate));
				lastMessage = messages;
			}
		}
		// SYS messages, and GFT messages whose gift is RECEIVED or RETURNED, are drawn as system
		// rows. TSF messages are not shown at all. Only ordinary rows set isLoadMessage.
		if (!(messages.getMessageType() == Message.MessageType.SYS || (messages
				.getMessageType() == Message.MessageType.GFT
				&& messages.getGift() != null && (Gift.GiftType.RECEIVED
					.getStatus().equals(messages.getGift().getStatus()) || Gift.GiftType.RETURNED
					.getStatus().equals(messages.getGift().getStatus()))))) {
			if (messages.getMessageType() != Message.MessageType.TSF) {
				isLoadMessage = true;
				MessageItem item = new MessageItem(messages);
				mItems.addItem(item);
			}
		} else {
			mItems.addItem(new SystemMessageItem(messages));
		}
		// 将消息的状态从新消息变为已读消息，语音消息除外
		if (!((messages.getStatus().intValue() & 0xe) == 8)
				&& !(messages.getMessageType() == Message.MessageType.VOE)) {
			MessageRepository.setRead(messages.getMpk());
		}
	}

	private void checkPopupRateDialog() {
		// The ObjectTs row marks that this doctor's rate check was done. Its id is null until it
		// is stored.
		final ObjectTs ts = ObjectTsRepository.getObjectByTsAndType(mDoctorId,
				"CONVERSATION_DETAIL_RATE_POPUP");
		ts.setType("CONVERSATION_DETAIL_RATE_POPUP");
		ts.setPk(mDoctorId);
		if (ts.getId() == null) {
			getDoctorDetailForPopupRate(ts);
		}
	}

	private void getDoctorDetailForPopupRate(final ObjectTs ts) {
		KKHVolleyClient conn = KKHVolleyClient.newConnection(String.format(
				"doctorsforpatient/%d/", mDoctorId));
		conn.addParameter("patient_pk", Patient.getPK());
		conn.doGet(new KKHIOAgent() {
			@Override
			public void success(JSONObject json) {
				doctor = new Doctor(json.optJSONObject("doctor"));
				DoctorRepository.insertOrUpdate(doctor);
				// Stored after any successful fetch, rated or not, so the check runs at most once
				// per doctor.
				ObjectTsRepository.insertOrUpdate(ts);
				if (!doctor.isRated()) {
					popupRateDialog();
				}
			}

		});
	}

	private void popupRateDialog() {
		KKHAlertDialogFragment dialogFragment = new KKHAlertDialogFragment();
		dialogFragment.setMessage("要谢谢医生吗？\n赶紧给Ta好评吧~");
		dialogFragment.setSupportCancel(true);
		dialogFragment.setNegativeButtonText("以后再说");
		dialogFragment.setPositiveButtonText("去评价");
		dialogFragment.setPositiveButton(new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				MobclickAgent.onEvent(myHandler.activity,
						"Chat_Review_Prompt_Popup_Review");
				// Followed doctors open the rate screen with RATE_LIST_IS_SKIP set.
				if (doctor.isFollowing()) {
					Intent intent = new Intent(myHandler.getActivity(),
							DoctorRateActivity.class);
					intent.putExtra("IS_FOLLOWING",
							doctor.isFollowing());
					intent.putExtra("DOCTOR_ID", mDoctorId);
					intent.putExtra("RATE_LIST_IS_SKIP", true);
					startActivity(intent);
				} else {
					Intent intent = new Intent(myHandler.getActivity(),
							DoctorRateActivity.class);
					intent.putExtra("IS_FOLLOWING",
							doctor.isFollowing());
					intent.putExtra("DOCTOR_ID", mDoctorId);
					startActivity(intent);
				}
			}
		});

		dialogFragment.setNegativeButton(new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				MobclickAgent.onEvent(myHandler.activity,
						"Chat_Review_Prompt_Popup_Later");
			}
		});
		MobclickAgent.onEvent(myHandler.activity, "Chat_Review_Prompt_Popup");
		MyHandlerManager.showDialog(myHandler, dialogFragment);
	}

	private void scrollMyListViewToBottom() {
		// Skipped once the fragment has no view. post waits until the list has been laid out.
		if (getView() != null) {
			mListView.post(new Runnable() {
				@Override
				public void run() {
					mListView.setSelection(mListView.getBottom());
				}
			});
		}
	}

	private void addMessages(int count) {
		ConversationRepository.clearNewMessage(mChatId, getActivity()
				.getApplicationContext());
		// Reloads the stored messages plus the count newly arrived, then sets mMessageCount to the
		// number actually returned.
		List<Message> old_messages = MessageRepository.getMessagesByPage(mChatId, count
				+ mMessageCount, 0);
		int s = old_messages.size();
		mMessageCount = s;
		mItems.clear();
		lastMessage = null;
		boolean first_message_glitem = isLoadMessage;
		for (int i = s - 1; i >= 0; i--) {
			Message message = old_messages.get(i);
			fillingMessages(message);
		}
		if (first_message_glitem) {
			mAdapter.notifyDataSetChanged();
			scrollMyListViewToBottom();
		} else {
			mListView.setAdapter(mAdapter);
			scrollMyListViewToBottom();
		}
		// The rate prompt is considered only after at least 5 doctor messages, and never for the
		// service account.
		if (MessageRepository.getCountFromTypeIsDoctor(mDoctorId) >= 5
				&& mDoctorId != MyApplication.getInstance().getKKHServicePK()) {
			checkPopupRateDialog();
		}
	}

	private void addMessage(Message message) {
		mMessageCount++;
		boolean first_message_glitem = isLoadMessage;
		fillingMessages(message);
		if (first_message_glitem) {
			mAdapter.notifyDataSetChanged();
			scrollMyListViewToBottom();
		} else {
			mListView.setAdapter(mAdapter);
			scrollMyListViewToBottom();
		}

	}

	private void getNewMessages() {
		MessageIOAgent ma = new MessageIOAgent(new KKHIOAgent() {

			@Override
			public void success(JSONObject json) {
				// The list is rebuilt only when the server returned at least one message.
				if (json.optJSONArray("objects").length() > 0)
					addMessages(json.optJSONArray("objects").length());
			}
		});
		ma.get();
	}

	private void loadMessageHistory() {
		beforePk = MessageRepository.getEarliestMessagePk(mChatId);
		MessageIOAgent ma = new MessageIOAgent(new KKHIOAgent() {

			@Override
			public void success(JSONObject json) {
				mListView.stopRefresh();
				// Runs before the flag below is updated, so it checks the pull-refresh state from
				// before this response.
				loadMoreMessagesFromServer();
				JSONObject meta = json.optJSONObject("meta");
				// When the server reports no further page, pulling is disabled so no more history
				// requests are made.
				if (meta.optBoolean("has_next_page")) {
					mListView.setPullRefreshEnable(true);
				} else {
					mListView.setPullRefreshEnable(false);
				}
				isLoadingMessages = false;
			}

			@Override
			public void failure(boolean timeout, int errorCode,
					String errorMsgToUser, org.json.JSONObject jsonObject) {
				super.failure(timeout, errorCode, errorMsgToUser, jsonObject);
				mListView.stopRefresh();
				// Cleared on failure as well as on success, so a failed request does not block
				// later loads.
				isLoadingMessages = false;
			}
		});
		ma.setDoctorPk(mDoctorId);
		ma.setBeforePk(beforePk);
		ma.getHistoryByPk();

	}

	private void loadMoreMessagesFromServer() {
		// Local rows are paged in 20 at a time from the count already shown, and only while
		// pulling is enabled.
		if (mListView.getPullRefreshEnable()) {
			List<Message> old_messages = MessageRepository.getMessagesByPage(mChatId,
					20, mMessageCount);
			if (old_messages.size() != 0) {
				addMoreMessages(old_messages);
			}
		}
	}

}
