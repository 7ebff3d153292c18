package com.alvitra.patient.fragment;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import com.alvitra.patient.R;
import com.alvitra.patient.activity.ArticleDetailActivity;
import com.alvitra.patient.config.Preference;
import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.domain.event.FaceViewEvent;
import com.alvitra.patient.domain.event.SendFlashGiftEvent;
import com.alvitra.patient.domain.event.SendMessagesEvent;
import com.alvitra.patient.domain.event.UpdateConversationDetailEvent;
import com.alvitra.patient.domain.event.UpdateGiftAmountEvent;
import com.alvitra.patient.greenDao.Message;
import com.alvitra.patient.greenDao.Message.MessageType;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.http.KKHVolleyClient;
import com.alvitra.patient.model.Article;
import com.alvitra.patient.model.Gift;
import com.alvitra.patient.receiver.NetworkStateReceiver;
import com.alvitra.patient.utility.BitmapUtil;
import com.alvitra.patient.utility.DisplayUtil;
import com.alvitra.patient.utility.ImageManager;
import com.alvitra.patient.utility.ResUtil;
import com.alvitra.patient.utility.StringUtil;
import com.alvitra.patient.utility.SystemServiceUtil;
import com.alvitra.patient.utility.ToastUtil;
import com.alvitra.patient.view.FacesView;
import com.alvitra.patient.view.copy.CenterMenuDialog;
import com.alvitra.patient.view.copy.Menu;
import com.alvitra.patient.view.copy.MenuCommand;
import com.alvitra.patient.widget.GenericListItem;
import com.umeng.analytics.MobclickAgent;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONObject;

public class ConversationDetailFragment extends BaseFragment implements
		View.OnClickListener, MenuItem.OnMenuItemClickListener, NetworkStateReceiver.Listener {

	/**
	 * Scales the original size to fit inside the thumb box while keeping its aspect ratio, then
	 * converts dp to px. E.g. 400x300 into 160x90: height 160*300/400 = 120 exceeds 90, so width
	 * becomes 90*400/300 = 120, giving 120x90 dp.
	 */
	public static Map<String,Integer> getImageSize(int originWidth, int originHeight,int thumbWidth, int thumbHeight){
		Map<String,Integer> imageSize = new HashMap<String, Integer>();
		// A zero side would divide by zero below, so the full thumb box is used instead.
		if(originWidth==0||originHeight==0){
		    imageSize.put("width", DisplayUtil.dip2px(thumbWidth));
		    imageSize.put("height", DisplayUtil.dip2px(thumbHeight));
		}else{
			// Integer arithmetic, so fractional dp are truncated.
			int calcuHeight = thumbWidth * originHeight / originWidth;
			if (calcuHeight <= thumbHeight) {
				imageSize.put("width", DisplayUtil.dip2px(thumbWidth));
				imageSize.put("height", DisplayUtil.dip2px(calcuHeight));
			} else {
				int calcuWidth = thumbHeight * originWidth / originHeight;
				imageSize.put("width", DisplayUtil.dip2px(calcuWidth));
				imageSize.put("height", DisplayUtil.dip2px(thumbHeight));	
			}
		}
		return imageSize;
	}
	
	class MessageItem extends GenericListItem<Message> {
		final static int LAYOUT = R.layout.conversation_msg_cell;
		final static int WIDTH = 160;
		final static int HEIGHT = 90;

		public MessageItem(Message data) {
			super(data, LAYOUT, true);
		}

		@Override
		public boolean isInteractive() {
			return true;
		}
	}

	public static class SystemMessageItem extends GenericListItem<Message> {
		final static int LAYOUT = R.layout.conversation_msg_system_cell;

		public SystemMessageItem(Message data) {
			super(data, LAYOUT, false);
		}
		
		class ViewHolder {
			View transferLayout;
			View transferInnerLayout;
			TextView transferTextShow;
			TextView transferTagShow;
			TextView transferNoteMessageShow;
			View giftLayout;
			TextView giftTextShow;
			TextView textShow;
			View systemLayout;
			TextView sysTextShow;	
			ImageView messageIcon;
			
			ViewHolder(View cellView) {
				transferLayout = cellView.findViewById(R.id.transfer_layout);
				transferInnerLayout = cellView.findViewById(R.id.transfer_inner_layout);
				transferTextShow = (TextView)cellView.findViewById(R.id.transfer_text_show);
				transferTagShow = (TextView)cellView.findViewById(R.id.transfer_tag_show);
				transferNoteMessageShow = (TextView)cellView.findViewById(R.id.transfer_note_message_show);
				giftLayout = cellView.findViewById(R.id.gift_layout);
				giftTextShow = (TextView)cellView.findViewById(R.id.gift_text_show);
				textShow = (TextView)cellView.findViewById(R.id.text_show);
				systemLayout = cellView.findViewById(R.id.system_layout);
				sysTextShow = (TextView)cellView.findViewById(R.id.sys_text_show);				
				messageIcon =(ImageView)cellView.findViewById(R.id.message_icon);
				cellView.setTag(this);
			}
		}

		@Override
		public boolean isInteractive() {
			return false;
		}

		@Override
		public void prepareView(View cellView) {
			super.prepareView(cellView);
			final Message message = getData();

			// The holder is cached in the cell's tag so that reused cells skip the view lookups.
			ViewHolder h;
			if(cellView.getTag() != null && cellView.getTag() instanceof ViewHolder) {
				h = (ViewHolder)cellView.getTag();
			} else {
				h = new ViewHolder(cellView);
			}

			// Cells are recycled, so every optional section is hidden first. Otherwise parts shown
			// for the previous message would stay visible.
			h.transferLayout.setVisibility(View.GONE);
			h.giftLayout.setVisibility(View.GONE);
			h.textShow.setVisibility(View.GONE);
			h.transferTagShow.setVisibility(View.GONE);
			h.transferNoteMessageShow.setVisibility(View.GONE);
			h.systemLayout.setVisibility(View.GONE);
			h.messageIcon.setVisibility(View.GONE);
			
			if (message.getMessageType() == MessageType.TXT) {
				h.textShow.setVisibility(View.VISIBLE);
				h.textShow.setText(message.getText());
			} else if (message.getMessageType() == MessageType.SYS) {
				h.systemLayout.setVisibility(View.VISIBLE);
				h.sysTextShow.setText(message.getText());
			}else if(message.getMessageType() == MessageType.DJM){
				h.systemLayout.setVisibility(View.VISIBLE);
				h.sysTextShow.setText(message.getText());
				String url="";
				String defaultName="";
				// If the data is not valid JSON, the stack trace is printed and both values keep
				// their initial values. The icon is still loaded and shown.
				try{
					url=new JSONObject(message.getData()).optString("doctor_header_url");
					defaultName=new JSONObject(message.getData()).optString("doctor_name");
				}catch(Exception e){
					e.printStackTrace();
				}
				ImageManager.imageLoader(url, h.messageIcon, BitmapUtil.createCircularImageByName(defaultName, h.messageIcon));
				h.messageIcon.setVisibility(View.VISIBLE);
			}
			else if ( message.getMessageType() == MessageType.GFT || message.getMessageType() == MessageType.FGT) {
				// returned gift
				if(message.getGift()!=null&&Gift.GiftType.RETURNED.getStatus().equals(message.getGift().getStatus())){
					h.giftLayout.setVisibility(View.VISIBLE);
					h.giftTextShow.setText(message.getGift().getSystemMessageContent());
				}
			} else if (message.getMessageType() == MessageType.TSF) {
				h.transferLayout.setVisibility(View.VISIBLE);
				if(message.getTransferMessage() != null) {
					h.transferTextShow.setText(message.getText());
					if(StringUtil.isNotBlank(message.getTransferMessage().getTagShow())) {
						h.transferTagShow.setVisibility(View.VISIBLE);
						h.transferTagShow.setText(message.getTransferMessage().getTagShow());
					} 
					if(StringUtil.isNotBlank(message.getTransferMessage().getNoteMessage())){
						h.transferNoteMessageShow.setVisibility(View.VISIBLE);
						h.transferNoteMessageShow.setText(message.getTransferMessage().getNoteMessage());
					} 
					// The taller, tinted inner block is applied only when a tag or a note is
					// present.
					if(StringUtil.isNotBlank(message.getTransferMessage().getTagShow()) || StringUtil.isNotBlank(message.getTransferMessage().getNoteMessage())) {
						h.transferInnerLayout.setMinimumHeight(DisplayUtil.dip2px(35.0F));
						h.transferInnerLayout.setBackgroundColor(ResUtil.getResources().getColor(R.color.background_dee0df));
					}
				}
			}
		}
	}

	private void getArticleDetail(long articleId) {
		KKHVolleyClient.newConnection(String.format("articles/%d/", articleId))
		.addParameter("utype", "PAT")
		.addParameter("uid", Patient.getPK())
		.doGet(new KKHIOAgent() {
			@Override
			public void success(JSONObject json) {
				Article article = new Article(json.optJSONObject("article"));

				goToArticleDetailActivity(article);
			}

			@Override
			public void failure(boolean isTimeout, int statusCode, String errorMsgToUser, JSONObject json) {
				super.failure(isTimeout, statusCode, errorMsgToUser, json);
				// The base class handles failures first. Only a 404 also shows the server's
				// message to the user.
				if (404 == statusCode) {
					ToastUtil.showLong(getActivity(), errorMsgToUser);
				}
			}
		});
	}

	long mDoctorId;

	private void goToArticleDetailActivity(Article article) {
		Intent i = new Intent(getActivity(), ArticleDetailActivity.class);
		i.putExtra("ARTICLE", article);
		i.putExtra("DOCTOR_ID", mDoctorId);
		startActivity(i);
	}

	TextView mGiftAmountTv;

	EditText mPostEditText;

	public void showMenu(final TextView textView) {
		final CenterMenuDialog menuDialog = new CenterMenuDialog(getActivity());
		Menu copyMenu = new Menu.Builder().setCaption("复制").setMenuCommand(new MenuCommand() {

			@Override
			public void onClick() {
				ClipboardManager myClipboard;
				ClipData myClip;
				myClipboard = (ClipboardManager) SystemServiceUtil
						.getSystemService(Context.CLIPBOARD_SERVICE);
				// The text is read when "copy" is tapped, not when the menu is built.
				myClip = ClipData.newPlainText("content", textView.getText());
				myClipboard.setPrimaryClip(myClip);
				Toast.makeText(getActivity(), "内容已经复制", Toast.LENGTH_SHORT)
						.show();
			}
		}).build();
		menuDialog.addMenu(copyMenu);
		Menu cancel = new Menu.Builder().setCaption("取消").setMenuCommand(new MenuCommand() {

			@Override
			public void onClick() {
				Toast.makeText(getActivity(), "已经取消", Toast.LENGTH_SHORT).show();

			}
		}).build();
		menuDialog.addMenu(cancel);
		menuDialog.show();
	}

	public void onEvent(UpdateConversationDetailEvent event) {
		getNewMessages();
	};

	public void onEvent(SendMessagesEvent event) {
		if (event.isDisease()) {
			// 在这里插入一条send_tips
			Preference.putInBucket("tips_send_your_medical_history_2_dcotor",
					String.valueOf(mDoctorId));
			showTips();
			// A zero timestamp on the current patient means the patient detail is fetched first.
			// Otherwise the text is posted directly.
			if (0 == Patient.currentPatient().getTs()) {
				getPatientDetail(event.getDiseaseName(), event.getDiseaseDate());
			} else {
				postText(event.getDiseaseName(), event.getDiseaseDate());
			}

			// The pictures are sent right away. They do not wait for the text post above to
			// finish.
			for (String key : event.getDiseasePics()) {
				sendPicMessage(key, true);
			}
		} else {

			for (String key : event.getChoiceImages()) {
				sendPicMessage(key);
			}
		}

	};

	public void onEvent(FaceViewEvent event) {
		// 点击删除表情
		if (event.getType().equals("delete_type")) {
			String content = mPostEditText.getText().toString();
			// Deletion and its analytics event only happen when the field holds non-blank text.
			if (StringUtil.isNotBlank(content)) {
				MobclickAgent.onEvent(getActivity(), "DutyOffice_Chat_Emoticon_Delete");
				FacesView.backspace(mPostEditText);
			}
			return;
		}
		// 点击出现表情
		if (event.getType().equals("face_type")) {
			MobclickAgent.onEvent(getActivity(), "Chat_Emoticon_Click");
			FacesView.input(mPostEditText, event.getEmojicon());
			return;
		}
		// 点击发送消息
		if (event.getType().equals("send_type")) {
			// Sending itself happens elsewhere. This branch only records the analytics event.
			MobclickAgent.onEvent(myHandler.activity, "Chat_Message_Sent");
			return;
		}
	};


	public void onEvent(UpdateGiftAmountEvent event) {
		initSendGiftView();
	};

	public void onEvent(SendFlashGiftEvent event){
	    // The tip marker for this doctor is written at most once.
	    if(!Preference.hasValueInBucket("tips_send_gift_2_dcotor",
                String.valueOf(mDoctorId))){
            Preference.putInBucket("tips_send_gift_2_dcotor",
                    String.valueOf(mDoctorId));
        }
	    // The label shows the patient's stored gift amount, read after the gift was sent.
	    mGiftAmountTv.setText(String.valueOf(Patient
                .getGiftAmount()));
	    showDialogWhenFastGiftSendSuccess();
	    saveFlashGiftToLocalDB(event.getAmount(), event.getJson());	    
        // This runs after the local save so the list picks up the new gift.
        getNewMessages();
	}

}
