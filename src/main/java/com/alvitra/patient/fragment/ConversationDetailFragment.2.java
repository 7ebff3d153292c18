package com.alvitra.patient.fragment;
import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.anthonycr.grant.PermissionsManager;
import com.anthonycr.grant.PermissionsResultAction;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.alvitra.patient.MyApplication;
import com.alvitra.patient.R;
import com.alvitra.patient.config.Preference;
import com.alvitra.patient.dialog.KKHAlertDialogFragment;
import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.greenDao.Doctor;
import com.alvitra.patient.greenDao.Message;
import com.alvitra.patient.greenDao.repository.DoctorRepository;
import com.alvitra.patient.greenDao.repository.MessageRepository;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.http.KKHVolleyClient;
import com.alvitra.patient.log.LogWrapper;
import com.alvitra.patient.model.Gift;
import com.alvitra.patient.receiver.NetworkStateReceiver;
import com.alvitra.patient.utility.DisplayUtil;
import com.alvitra.patient.utility.MyHandlerManager;
import com.alvitra.patient.utility.ResUtil;
import com.alvitra.patient.utility.StringUtil;
import com.alvitra.patient.utility.SystemServiceUtil;
import com.alvitra.patient.utility.ToastUtil;
import com.alvitra.patient.widget.ComplexListItemCollection;
import com.alvitra.patient.widget.GenericListAdapter;
import com.alvitra.patient.widget.GenericListItem;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConversationDetailFragment extends BaseFragment implements
		View.OnClickListener, MenuItem.OnMenuItemClickListener,
		NetworkStateReceiver.Listener {

	String mChatId;// 聊天的数据库Id
	long mDoctorId;// 医生pk

	ComplexListItemCollection<GenericListItem> mItems = new ComplexListItemCollection<>();

	GenericListAdapter mAdapter = new GenericListAdapter(mItems);
	Doctor doctor;
	int giftAmount;

	EditText mPostEditText;
	ImageView mInput_attach;
	TextView mTipShow;

	// 录音相关
	private AudioManager audioManager;
	MediaPlayer mMediaPlayer;
	private String mLastVoicePath;
	boolean isFirstTimeCheck = true;
	View mTipLayout;
	View mPopView;
	boolean isGiftTip;

	View mGiftLayout;
	View mLL_msg_more;
	View mVoiceInputLayout;
	ImageView mVoiceVolumeImg;

	// speech input
	SpeechRecognizer mSpeechRecognizer;
	RecognizerListener mRecoListener;

	// network receiver
	NetworkStateReceiver networkStateReceiver;

	TextView[] giftViewArray;
	TextView mGiftAmountTv;
	TextView mGiftSenderNumTv;
	View mGiftSenderTipsView;

	private void voiceInput() {
		mSpeechRecognizer = SpeechRecognizer.createRecognizer(getActivity(),
				null);
		mSpeechRecognizer.setParameter("domain", "iat");
		mSpeechRecognizer.setParameter("language", "zh_cn");
		mSpeechRecognizer.setParameter("accent", "mandarin ");

		mRecoListener = new RecognizerListener() {

			@Override
			public void onVolumeChanged(int volume, byte[] data) {
				// Maps the recognizer volume to six meter images, from high to low: 10 gives
				// rec_mic_5, 2 gives rec_mic_3, and 0 or anything lower gives rec_mic_1.
				if (volume >= 15) {
					mVoiceVolumeImg.setBackgroundResource(R.drawable.rec_mic_6);
				} else if (volume >= 8) {
					mVoiceVolumeImg.setBackgroundResource(R.drawable.rec_mic_5);
				} else if (volume >= 5) {
					mVoiceVolumeImg.setBackgroundResource(R.drawable.rec_mic_4);
				} else if (volume >= 3) {
					mVoiceVolumeImg.setBackgroundResource(R.drawable.rec_mic_3);
				} else if (volume >= 1) {
					mVoiceVolumeImg.setBackgroundResource(R.drawable.rec_mic_2);
				} else {
					mVoiceVolumeImg.setBackgroundResource(R.drawable.rec_mic_1);
				}
			}

			@Override
			public void onResult(RecognizerResult recognizerResult,
					boolean isLast) {
				// Each partial result has a "ws" array of words, and the first "cw" candidate's
				// "w" text of each word is used. For example, two words "你" and "好" append "你好" to
				// whatever is already in the box, and the cursor moves to the end. A result that
				// fails to parse, or a word without "cw", drops that whole chunk and leaves the
				// box as it was.
				try {
					String result = "";
					JSONObject jsonObject = new JSONObject(recognizerResult.getResultString());
					JSONArray array = jsonObject.optJSONArray("ws");
					if (null != array && array.length() > 0) {
						for (int i = 0; i < array.length(); i++) {
							JSONArray arrayCW = array.optJSONObject(i).optJSONArray("cw");
							result += (arrayCW.optJSONObject(0).optString("w"));
						}
					}
					mPostEditText.setText(mPostEditText.getText() + result);
					mPostEditText.setSelection(mPostEditText.getText().length());
				} catch (Exception e) {
				}
			}

			@Override
			public void onEvent(int arg0, int arg1, int arg2, Bundle arg3) {}

			@Override
			public void onError(SpeechError error) {
				error.getPlainDescription(true);
			}

			@Override
			public void onEndOfSpeech() {
				// Speech end stops the recognizer at once and resets the meter to its lowest
				// level, so it does not stay on the last volume reading.
				if (mSpeechRecognizer != null) {
					mSpeechRecognizer.stopListening();
				}
				mVoiceVolumeImg.setBackgroundResource(R.drawable.rec_mic_1);
			}

			@Override
			public void onBeginOfSpeech() {}
		};
		mSpeechRecognizer.startListening(mRecoListener);
	}

	private void closeVoiceInput() {
		if (mSpeechRecognizer != null) {
			mSpeechRecognizer.stopListening();
		}
		mLL_msg_more.setVisibility(View.VISIBLE);
		mVoiceInputLayout.setVisibility(View.GONE);
	}

	boolean isSendingIn;

	/**
	 * Applies the result of a message charge check. The hint always follows the status, but the
	 * very first check only arms isFirstTimeCheck and takes no send action.
	 */
	private void refreshViewWhenSendTextMessage(final Message message,
			int statusCode, boolean isSendMessage) {
		setPostEditTextHint(statusCode, giftAmount);
		if (!isFirstTimeCheck) {
			Message msg = null;
			// status codes returned by the message charge check
			switch (statusCode) {
			// 100 to 102 send without a dialog. A message that already exists is stamped with
			// giftAmount, both as a field and as {"charge_amount": n} in its data, and reposted at
			// the last list position. Otherwise a new message is built from the input box.
			case 100:
			case 101:
			case 102:
				if (isSendMessage) {
					if (message != null) {
						message.setChargeAmount(giftAmount);

						JSONObject json = new JSONObject();
						try {
							json.put("charge_amount", giftAmount);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						message.setData(json.toString());

						postSendMessage(message, mItems.count() - 1, true);
					} else {
						composeTextMessage(mPostEditText.getText().toString(),
								true);
					}
				}
				break;

			// 400 and 401 show the same charge dialog and differ only in its last flag. The second
			// argument is true when the message was built here rather than passed in.
			case 400:
				if (isSendMessage) {
					if (message == null) {
						msg = composeTextMessage(mPostEditText.getText()
								.toString(), false);
					} else {
						msg = message;
					}
				}
				showDialogWhenSendMessageHasCharge(msg, message == null, giftAmount,
						isSendMessage, true);
				break;

			case 401:
				if (isSendMessage) {
					if (message == null) {
						msg = composeTextMessage(mPostEditText.getText()
								.toString(), false);
					} else {
						msg = message;
					}

				}
				showDialogWhenSendMessageHasCharge(msg, message == null, giftAmount,
						isSendMessage, false);
				break;

			// The text is still built into a message before the shortage popup, which then shows
			// the required giftAmount.
			case 402:
				if (message == null) {
					composeTextMessage(mPostEditText.getText().toString(),
							false);
				}

				popAppleNotEnough(giftAmount);
				break;

			case 500:
				ToastUtil.showShort("医生未开启图文咨询服务");
				break;
			default:
				break;
			}
		} else {
			isFirstTimeCheck = false;
		}

	}

	private void checkMessageCharge(final Message message) {
		KKHVolleyClient
				.newConnection(
						String.format("doctors/%d/message_charge/check/", mDoctorId))
				.addParameter("patient_pk", Patient.getPK())
				.doPost(new KKHIOAgent() {

					@Override
					public void success(JSONObject json) {
						int statusCode = json.optInt("status_code");
						// giftAmount is stored before the refresh because
						// refreshViewWhenSendTextMessage reads the field, not a parameter.
						giftAmount = json.optInt("need_amount");
						refreshViewWhenSendTextMessage(message, statusCode, true);
					}
				});
	}

	private void getGiftSenderQuantity() {
		KKHVolleyClient
				.newConnection(
						String.format("doctors/%d/gift_sent_user/count/",
								mDoctorId)).addParameter("from_user_type", "PAT")
				.doGet(new KKHIOAgent() {

					@Override
					public void success(JSONObject json) {
						JSONArray array = json.optJSONArray("objects");
						// Only the entry with gift_id 1 is used. The tip appears from 10 senders
						// upward, so 9 hides it and 10 shows it.
						if (array != null && array.length() > 0) {
							for (int i = 0; i < array.length(); i++) {
								JSONObject obj = array.optJSONObject(i);
								if (obj.optInt("gift_id") == 1) {
									int quantity = obj
											.optInt("from_user_count");
									if (quantity >= 10) {
										String tipsShow = String.format(
												ResUtil.getStringRes(R.string.tips_gift_sender),
												quantity);
										StringUtil.highLight(
												mGiftSenderNumTv,
												tipsShow,
												ResUtil.getStringRes(R.string.tips_send_apple));
										mGiftSenderTipsView
												.setVisibility(View.VISIBLE);
									} else {
										mGiftSenderTipsView
												.setVisibility(View.GONE);
									}
								}
							}
						}
					}
				});
	}

	/**
	 * The audio mode follows the stored preference, and a failure is logged so that it does not
	 * interrupt playback setup.
	 */
	private void setCallMode() {
		try {
			if (Preference.isFlag("MEDIA_MODE_IN_CALL")) {
				audioManager.setMode(AudioManager.MODE_IN_CALL);
			} else {
				audioManager.setMode(AudioManager.MODE_NORMAL);
			}
		} catch (Exception e) {
			LogWrapper.getInstance().w(LogWrapper.getTraceInfo(),
					"audioManager", e);
		}
	}

	/**
	 * The tip is hidden first, and stays hidden for the service account. The medical history
	 * bubble, right-aligned, appears only while this doctor has no entry in that preference bucket
	 * and the chat has no sent messages. Otherwise the left-aligned gift bubble is tried.
	 */
	private void showTips() {
		mTipLayout.setVisibility(View.GONE);
		if (mDoctorId != MyApplication.getInstance().getKKHServicePK()) {
			if (!Preference.hasValueInBucket(
					"tips_send_your_medical_history_2_dcotor",
					String.valueOf(mDoctorId))
					&& !MessageRepository.hasSendMessages(mChatId)) {
				isGiftTip = false;
				ViewGroup.LayoutParams params = mPopView.getLayoutParams();
				RelativeLayout.LayoutParams newParams = new RelativeLayout.LayoutParams(params);
				newParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				newParams.setMargins(DisplayUtil.dip2px(6.0f), 0, DisplayUtil.dip2px(6.0f), 0);
				mPopView.setLayoutParams(newParams);

				mTipLayout.setVisibility(View.VISIBLE);
				mPopView.setBackgroundDrawable(ResUtil.getDrawable(R.drawable.prompt_bub_or_right));
				mTipShow.setText(R.string.medical_record_tip);
			} else {
				showSendingGiftTip();
			}
		}
	}

	/**
	 * Runs the call-permission prompt check before the gift tip, on every path that reaches here.
	 */
	private void showSendingGiftTip() {
		showDoctorsPhoneCallTips();
		if (!Preference.hasValueInBucket("tips_send_gift_2_dcotor",
				String.valueOf(mDoctorId))
				&& mDoctorId != MyApplication.getInstance().getKKHServicePK()) {
			isGiftTip = true;
			ViewGroup.LayoutParams params = mPopView.getLayoutParams();
			RelativeLayout.LayoutParams newParams = new RelativeLayout.LayoutParams(params);
			newParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			newParams.setMargins(DisplayUtil.dip2px(6.0f), 0,
					DisplayUtil.dip2px(6.0f), 0);
			mPopView.setLayoutParams(newParams);

			mTipLayout.setVisibility(View.VISIBLE);
			mPopView.setBackgroundDrawable(ResUtil.getDrawable(R.drawable.prompt_bub_or_left));
			mTipShow.setText(R.string.sending_gift_tips);

		}
	}

	private void showDoctorsPhoneCallTips() {
		// The flag is set before the dialog is shown, so the prompt appears once per install
		// whether the user allows, declines or never answers.
		if (!Preference.isFlag("TAG_IS_DOCTORS_PHONE_CALL_ALLOWED")) {
			Preference.setFlag("TAG_IS_DOCTORS_PHONE_CALL_ALLOWED");
			allowOrNotDoctorsPhoneCall();
		}

	}

	private void allowOrNotDoctorsPhoneCall() {
		KKHAlertDialogFragment alert = new KKHAlertDialogFragment();
		alert.setMessage(ResUtil.getStringRes(R.string.allow_doctors_phone_call));
		alert.setPositiveButtonText(ResUtil.getStringRes(R.string.allowed));
		alert.setPositiveButton(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				MobclickAgent.onEvent(getActivity(),
						"Chat_Doctor_Call_Me_Allow");
				requestWriteContactsPermissions();
			}
		});
		alert.setNegativeButtonText(ResUtil.getStringRes(R.string.not_allowed));
		alert.setNegativeButton(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				MobclickAgent.onEvent(getActivity(),
						"Chat_Doctor_Call_Me_Not_Allow");
			}
		});
		alert.setSupportCancel(false);
		MyHandlerManager.showDialog(myHandler, alert);
	}

	/**
	 * From Android M onward WRITE_CONTACTS is a runtime permission. On older versions it is
	 * granted at install, so the write runs directly.
	 */
	private void requestWriteContactsPermissions() {
		if (SystemServiceUtil.isGreaterThanTLevelM()) {
			PermissionsManager.getInstance()
					.requestPermissionsIfNecessaryForResult(
							getActivity(),
							new String[] { Manifest.permission.WRITE_CONTACTS },
							new PermissionsResultAction() {

								@Override
								public void onGranted() {
									writeThirdPartyPhoneNumToContacts();
								}

								@Override
								public void onDenied(String permission) {
									final String message = String.format(
											Locale.getDefault(),
											getString(R.string.message_denied),
											permission);
									ToastUtil
											.showShort(getActivity(), message);
								}
							});
		} else {
			writeThirdPartyPhoneNumToContacts();
		}
	}

	/**
	 * Inserts a raw contact with empty values to get an id, then attaches a name row and a mobile
	 * number row to it. The inserts are separate, so a failure partway leaves the rows already
	 * written. Any exception is only logged.
	 */
	private void writeThirdPartyPhoneNumToContacts() {
		try {
			Uri rawContactsUri = ContactsContract.RawContacts.CONTENT_URI;
			ContentResolver resolver = getActivity().getContentResolver();
			ContentValues values = new ContentValues();
			Uri newRowRawContactsUri = resolver
					.insert(rawContactsUri, values);
			long rawContactId = ContentUris.parseId(newRowRawContactsUri);

			Uri dataUri = ContactsContract.Data.CONTENT_URI;

			// 第二步，插入raw_contact表的name信息
			values.put(ContactsContract.Contacts.Data.RAW_CONTACT_ID,
					rawContactId);
			values.put(ContactsContract.Data.MIMETYPE,
					StructuredName.CONTENT_ITEM_TYPE);
			values.put(StructuredName.DISPLAY_NAME,
					ResUtil.getStringRes(R.string.green_apple_doctors));
			resolver.insert(dataUri, values);
			// The ContentValues is reused between inserts, so it must be cleared, or the name
			// columns would go into the phone row.
			values.clear();

			// 第三步，插入raw_contact表的phone信息
			values.put(ContactsContract.Contacts.Data.RAW_CONTACT_ID,
					rawContactId);
			values.put(ContactsContract.Data.MIMETYPE,
					Phone.CONTENT_ITEM_TYPE);
			values.put(Phone.NUMBER,
					ResUtil.getStringRes(R.string.doctors_phone_num));
			values.put(Phone.TYPE, Phone.TYPE_MOBILE);
			resolver.insert(dataUri, values);
			values.clear();

			// 插入头像
			writeDisplayPhoto(rawContactId);
		} catch (Exception e) {
			LogWrapper.getInstance().e("", e);
		}
	}

	/**
	 * Loads a bundled drawable, encodes it as JPEG at quality 100 and writes the bytes to the raw
	 * contact's display_photo through a read-write descriptor.
	 */
	public void writeDisplayPhoto(long rawContactId) {
		String photo_uri = "android.resource://com.alvitra.patient/drawable/wechat_invite";
		Uri rawContactPhotoUri = Uri.withAppendedPath(
				ContentUris.withAppendedId(
						ContactsContract.RawContacts.CONTENT_URI, rawContactId),
				"display_photo");
        try {
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(),
				Uri.parse(photo_uri));

            ByteArrayOutputStream image = new ByteArrayOutputStream();

            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, image);

            AssetFileDescriptor fd = getActivity().getContentResolver().openAssetFileDescriptor(
				rawContactPhotoUri, "rw");
            OutputStream os = fd.createOutputStream();
            os.write(image.toByteArray());
            os.close();
            fd.close();
        } catch (IOException e) {}
	}

	private void getDoctorDetail() {
		KKHVolleyClient
				.newConnection(String.format("doctorsforpatient/%d/",
						mDoctorId))
				.addParameter("patient_pk", Patient.getPK())
				.doGet(new KKHIOAgent() {

					@Override
					public void success(JSONObject json) {
						// The doctor is cached before initActionBar and the list refresh, which
						// both use the new object.
						doctor = new Doctor(json.optJSONObject("doctor"));
						DoctorRepository.insertOrUpdate(doctor);
						initActionBar();
						mAdapter.notifyDataSetChanged();
					}
				});
	}

	@Override
	public void onResume() {
		super.onResume();

		showTips();
		MyApplication.getInstance().CURRENT_FRAGMENT_NAME = "CONVERSATION_DETAIL_FRAGMENT";
		isCreate = true;
		// The in-call audio mode is set here and reset in onPause, so it only applies while this
		// screen is in the foreground.
		if (Preference.isFlag("MEDIA_MODE_IN_CALL")) {
			audioManager.setMode(AudioManager.MODE_IN_CALL);
		}

		if (mPostEditText.hasFocus()) {
			mLL_msg_more.setVisibility(View.GONE);
			mGiftLayout.setVisibility(View.GONE);
		}

		// The receiver is registered on every resume and unregistered in onPause, and these two
		// calls must stay paired. Unregistering a receiver that is not registered throws
		// IllegalArgumentException.
		networkStateReceiver = NetworkStateReceiver.getInstance();
		networkStateReceiver.registerListener(this);
		getActivity().registerReceiver(networkStateReceiver,
				new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Override
	public void onPause() {
		super.onPause();
		pauseAudio();
		if (Preference.isFlag("MEDIA_MODE_IN_CALL")) {
			audioManager.setMode(AudioManager.MODE_NORMAL);
		}
		setupBottomPanel(BottomPanelType.DEFAULT);
		getActivity().unregisterReceiver(networkStateReceiver);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		MyApplication.getInstance().CURRENT_FRAGMENT_NAME = "";
		SystemServiceUtil.hideKeyBoard(mPostEditText.getWindowToken());
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
		}
	}

	/**
	 * Releases and nulls the player, then clears the last voice path and redraws the list so no
	 * row keeps its playing state. Because the field is nulled, onDestroy does not release the
	 * same player again.
	 */
	private void pauseAudio() {
		if (mMediaPlayer != null) {
			mLastVoicePath = null;
			setMediaPlayerRelease();
			mAdapter.notifyDataSetChanged();
		}
	}

	private void setMediaPlayerRelease() {
		mMediaPlayer.release();
		mMediaPlayer = null;
	}

	enum BottomPanelType {
		DEFAULT, VOICE, FACE_MODE, TYPE_MODE, MORE, GIFT
	}

	/**
	 * giftViewArray, giftsArray and GIFT_DRAWABLE_ARRAY are indexed together, so giftsArray and
	 * the drawable table need at least as many entries as there are gift views. A gift priced
	 * above the balance is greyed, for example a price of 10 with a balance of 5.
	 */
	private void initSendGiftView() {
		giftsArray = Gift.getGiftArray();
		final int giftCount = Patient.getGiftAmount();
		mGiftAmountTv.setText(String.valueOf(giftCount));
		mPostEditText.setEnabled(true);
		mPostEditText.setAlpha(1.0f);
		mInput_attach.setAlpha(1.0f);
		mInput_attach.setEnabled(true);
		for (int i = 0; i < giftViewArray.length; i++) {
			TextView textView = giftViewArray[i];
			textView.setText(String.format(ResUtil.getStringRes(R.string.apple_amount_2), giftsArray[i]));
			if (giftCount < giftsArray[i]) {
				textView.setTextColor(ResUtil.getResources().getColor(
				R.color.text_gray));
			}
			textView.setCompoundDrawablesWithIntrinsicBounds(0,
					GIFT_DRAWABLE_ARRAY[i], 0, 0);
			textView.setClickable(true);
		}
	}

	static final int[] GIFT_DRAWABLE_ARRAY = { R.drawable.gift_1,
			R.drawable.gift_2, R.drawable.gift_3, R.drawable.gift_4,
			R.drawable.gift_5, R.drawable.gift_6 };
	int[] giftsArray;

	/**
	 * A balance below the gift price shows the shortage popup for that price. While isSendingIn is
	 * set, a further gift only shows a toast instead of being saved, so one send must finish
	 * before the next one starts.
	 */
	private synchronized void checkGiftCount(final int count) {
		final int giftCount = Patient.getGiftAmount();
		if (giftCount < count) {
			popAppleNotEnough(count);
		} else {
			if (isSendingIn) {
				ToastUtil.showMidShort(getActivity(), ResUtil.getStringRes(R.string.send_green_apple_fast));
			} else {
				saveGiftToLocalDB(count);
			}
		}
	}

}
