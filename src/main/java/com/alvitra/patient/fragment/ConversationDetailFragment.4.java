package com.alvitra.patient.fragment;
import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.anthonycr.grant.PermissionsManager;
import com.anthonycr.grant.PermissionsResultAction;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.SpeechRecognizer;
import com.alvitra.patient.MyApplication;
import com.alvitra.patient.R;
import com.alvitra.patient.activity.BaseWebViewActivity;
import com.alvitra.patient.activity.ConversationChoosePicsActivity;
import com.alvitra.patient.activity.FastAppleActivity;
import com.alvitra.patient.activity.FasterMessagePaymentActivity;
import com.alvitra.patient.activity.MedicalRecordsActivity;
import com.alvitra.patient.config.Preference;
import com.alvitra.patient.greenDao.Message;
import com.alvitra.patient.greenDao.repository.MessageRepository;
import com.alvitra.patient.manager.KeyboardHideManager;
import com.alvitra.patient.model.Gift;
import com.alvitra.patient.receiver.NetworkStateReceiver;
import com.alvitra.patient.utility.DateTimeUtil;
import com.alvitra.patient.utility.FileUtil;
import com.alvitra.patient.utility.IntentUtil;
import com.alvitra.patient.utility.StringUtil;
import com.alvitra.patient.utility.SystemServiceUtil;
import com.alvitra.patient.utility.ToastUtil;
import com.alvitra.patient.widget.ComplexListItemCollection;
import com.alvitra.patient.widget.GenericListAdapter;
import com.alvitra.patient.widget.GenericListItem;
import com.umeng.analytics.MobclickAgent;
import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

public class ConversationDetailFragment extends BaseFragment
        implements View.OnClickListener, MenuItem.OnMenuItemClickListener, NetworkStateReceiver.Listener {

    ComplexListItemCollection<GenericListItem> mItems = new ComplexListItemCollection<>();

    GenericListAdapter mAdapter = new GenericListAdapter(mItems);

    EditText mPostEditText;

    Button mSendBtn;

    boolean isSendingIn;

    int[] giftsArray;

    // 虚拟键盘
    ImageView mFaceModeImg;
    ImageView mTypeModeImg;
    ImageView mInput_attach;
    View mFaceView;
    View mLL_msg_more;
    boolean isGiftTip;
    View mGiftLayout;
    View mVoiceInputLayout;
    ImageView mFlashAppleRedDot;
    ImageView mFlashAppleNewFeature;
    SpeechRecognizer mSpeechRecognizer;
    RecognizerListener mRecoListener;
    String mTempFilePath;
    Uri mTempFileUri;

    String mChatId;
    long mDoctorId;
    int giftAmount;

    enum BottomPanelType {DEFAULT, VOICE, FACE_MODE, TYPE_MODE, MORE, GIFT}

    private void setupBottomPanel(BottomPanelType type) {
        // DEFAULT leaves the gift panel and the face/type icons as they were.
        if (type == BottomPanelType.DEFAULT) {
            SystemServiceUtil.getInputMethodManager().hideSoftInputFromWindow(mPostEditText.getWindowToken(), 0);
            mPostEditText.setVisibility(View.VISIBLE);
            mSendBtn.setVisibility(View.GONE);
            mInput_attach.setVisibility(View.VISIBLE);
            mFaceView.setVisibility(View.GONE);
            closeVoiceInput();
            mLL_msg_more.setVisibility(View.GONE);
        } else if (type == BottomPanelType.FACE_MODE) {
            // The soft keyboard is hidden so the face panel can take its place.
            KeyboardHideManager.hideSoftInput(getActivity());
            closeVoiceInput();
            mLL_msg_more.setVisibility(View.GONE);
            mGiftLayout.setVisibility(View.GONE);
            mFaceModeImg.setVisibility(View.GONE);
            mTypeModeImg.setVisibility(View.VISIBLE);
            mFaceView.setVisibility(View.VISIBLE);

            // With text present the send button replaces the attach button; a blank or
            // whitespace-only field shows attach instead.
            if (StringUtil.isNotBlank(mPostEditText.getText().toString())) {
                mInput_attach.setVisibility(View.GONE);
                mSendBtn.setVisibility(View.VISIBLE);
            } else {
                mInput_attach.setVisibility(View.VISIBLE);
                mSendBtn.setVisibility(View.GONE);
            }

        } else if (type == BottomPanelType.TYPE_MODE) {
            // Focus is requested before showKeyboard so the keyboard attaches to the post field.
            mPostEditText.requestFocus();
            KeyboardHideManager.showKeyboard(mPostEditText);
            closeVoiceInput();
            mLL_msg_more.setVisibility(View.GONE);
            mGiftLayout.setVisibility(View.GONE);
            mFaceModeImg.setVisibility(View.VISIBLE);
            mTypeModeImg.setVisibility(View.GONE);
            mFaceView.setVisibility(View.GONE);

            if (StringUtil.isNotBlank(mPostEditText.getText().toString())) {
                mInput_attach.setVisibility(View.GONE);
                mSendBtn.setVisibility(View.VISIBLE);
            } else {
                mInput_attach.setVisibility(View.VISIBLE);
                mSendBtn.setVisibility(View.GONE);
            }

        } else if (type == BottomPanelType.MORE) {
            mFaceModeImg.setVisibility(View.VISIBLE);
            mTypeModeImg.setVisibility(View.GONE);
            mFaceView.setVisibility(View.GONE);
            mGiftLayout.setVisibility(View.GONE);
            // MORE toggles: a second tap closes the panel and gives focus and the keyboard back to
            // the text field.
            if (mLL_msg_more.getVisibility() == View.GONE) {
                closeVoiceInput();
                mLL_msg_more.setVisibility(View.VISIBLE);
                KeyboardHideManager.hideSoftInput(getActivity());
            } else {
                closeVoiceInput();
                mLL_msg_more.setVisibility(View.GONE);
                mPostEditText.requestFocus();
                KeyboardHideManager.showKeyboard(mPostEditText);
            }
        } else if (type == BottomPanelType.GIFT) {
            mFaceModeImg.setVisibility(View.VISIBLE);
            mTypeModeImg.setVisibility(View.GONE);
            mFaceView.setVisibility(View.GONE);
            closeVoiceInput();
            mLL_msg_more.setVisibility(View.GONE);
            // GIFT toggles the same way as MORE, closing on a second tap and returning to the
            // keyboard.
            if (mGiftLayout.getVisibility() == View.GONE) {
                mGiftLayout.setVisibility(View.VISIBLE);
                KeyboardHideManager.hideSoftInput(getActivity());
            } else {
                mGiftLayout.setVisibility(View.GONE);
                mPostEditText.requestFocus();
                KeyboardHideManager.showKeyboard(mPostEditText);
            }
        }
    }

    @Override
    public void onClick(final View v) {
        // Built on every click, but only the gift cases send these params; gift_id is always "1".
        Map<String, String> logParams = new HashMap<String, String>();
        logParams.put("gift_id", "1");
        switch (v.getId()) {
            case R.id.send_btn:
                MobclickAgent.onEvent(getActivity(), "Chat_Message_Sent");
                // Passing null sends the current input text through the charge check.
                checkMessageCharge(null);
                break;
            case R.id.type_mode:
                setupBottomPanel(BottomPanelType.TYPE_MODE);
                break;
            case R.id.face_mode:
                setupBottomPanel(BottomPanelType.FACE_MODE);
                break;
            case R.id.input_attach:
                setupBottomPanel(BottomPanelType.MORE);
                break;
            case R.id.more_photo:
                MobclickAgent.onEvent(getActivity(), "Chat_More_Photo_Select");
                // Runtime permission prompts are used only above the level checked here; otherwise
                // the picker opens directly.
                if (SystemServiceUtil.isGreaterThanTLevelM()) {
                    PermissionsManager.getInstance()
                            .requestPermissionsIfNecessaryForResult(getActivity(),
                                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                    new PermissionsResultAction() {
                                        @Override
                                        public void onGranted() {
                                            Intent photo = new Intent(getActivity(), ConversationChoosePicsActivity.class);
                                            startActivity(photo);
                                        }

                                        @Override
                                        public void onDenied(String s) {
                                            // The denied permission name s is put into the
                                            // message_denied format string.
                                            String message = String.format(Locale.getDefault(),
                                                    getString(R.string.message_denied), s);
                                            ToastUtil.showShort(getActivity(), message);
                                        }
                                    });
                } else {
                    Intent photo = new Intent(getActivity(), ConversationChoosePicsActivity.class);
                    startActivity(photo);
                }
                break;
            case R.id.more_camera:
                MobclickAgent.onEvent(getActivity(), "Chat_More_Camera_Select");
                // The temp file is created and its path stored before any permission prompt, so it
                // exists even if the user then denies access.
                final File file = FileUtil.createTempFile(FileUtil.createFileName());
                mTempFilePath = file.getAbsolutePath();
                if (SystemServiceUtil.isGreaterThanTLevelM()) {
                    PermissionsManager.getInstance()
                            .requestPermissionsIfNecessaryForResult(getActivity(),
                                    new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE},
                                    new PermissionsResultAction() {
                                        @Override
                                        public void onGranted() {
                                            try {
                                                Intent camera = IntentUtil.createIntentCamera();
                                                // mTempFileUri is kept in a field so the camera
                                                // result for request code 100 can find the photo.
                                                mTempFileUri = FileUtil.getUriFromFile(getActivity(), file);
                                                camera.putExtra(MediaStore.EXTRA_OUTPUT, mTempFileUri);
                                                startActivityForResult(camera,
                                                        100);
                                            } catch (Exception e) {
                                                // Any failure while building or starting the camera
                                                // intent ends in this toast rather than a crash.
                                                ToastUtil.showMidLong(myHandler.activity, "拍照所需的某些权限被禁止，无法使用拍照功能。");
                                            }
                                        }

                                        @Override
                                        public void onDenied(String s) {
                                            String message = String.format(Locale.getDefault(),
                                                    getString(R.string.message_denied), s);
                                            ToastUtil.showShort(getActivity(), message);
                                        }
                                    });
                } else {
                    try {
                        Intent camera = IntentUtil.createIntentCamera();
                        mTempFileUri = FileUtil.getUriFromFile(getActivity(), file);
                        camera.putExtra(MediaStore.EXTRA_OUTPUT, mTempFileUri);
                        startActivityForResult(camera, 100);
                    } catch (Exception e) {
                        ToastUtil.showMidLong(myHandler.activity, "拍照所需的某些权限被禁止，无法使用拍照功能。");
                    }
                }
                break;
            case R.id.voice_input:
                MobclickAgent.onEvent(getActivity(), "Chat_More_Speech_Input_Select");
                if (SystemServiceUtil.isGreaterThanTLevelM()) {
                    PermissionsManager.getInstance()
                            .requestPermissionsIfNecessaryForResult(getActivity(),
                                    new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,
                                            Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE,
                                            Manifest.permission.CHANGE_NETWORK_STATE, Manifest.permission.INTERNET,
                                            Manifest.permission.READ_EXTERNAL_STORAGE},
                                    new PermissionsResultAction() {
                                        @Override
                                        public void onGranted() {
                                            try {
                                                // voiceInput runs before the layouts switch, so if
                                                // it throws, the more panel stays open and the voice
                                                // layout stays hidden.
                                                voiceInput();// 语音权限可能被禁止
                                                mLL_msg_more.setVisibility(View.GONE);
                                                mVoiceInputLayout.setVisibility(View.VISIBLE);
                                            } catch (Exception e) {
                                                ToastUtil.showMidLong(myHandler.activity, "语音权限可能被禁止了，无法正常使用拍照功能");
                                            }
                                        }

                                        @Override
                                        public void onDenied(String s) {
                                            String message = String.format(Locale.getDefault(),
                                                    getString(R.string.message_denied), s);
                                            ToastUtil.showShort(getActivity(), message);
                                        }
                                    });
                } else {
                    try {
                        voiceInput();// 语音权限可能被禁止
                        mLL_msg_more.setVisibility(View.GONE);
                        mVoiceInputLayout.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        ToastUtil.showMidLong(myHandler.activity, "语音权限可能被禁止了，无法正常使用拍照功能");
                    }
                }

                break;
            case R.id.voice_btn:
                // The recognizer is created lazily on first tap. A tap while it is already
                // listening does nothing.
                if (mSpeechRecognizer == null) {
                    voiceInput();
                } else if (!mSpeechRecognizer.isListening()) {
                    mSpeechRecognizer.startListening(mRecoListener);
                }
                break;
            case R.id.clear_btn:
                mPostEditText.setText("");
                break;
            case R.id.finish_btn:
                if (mSpeechRecognizer != null) {
                    mSpeechRecognizer.stopListening();
                }
                // The more panel is made visible here, but TYPE_MODE below hides it again and
                // brings back the keyboard.
                mLL_msg_more.setVisibility(View.VISIBLE);
                mVoiceInputLayout.setVisibility(View.GONE);
                setupBottomPanel(BottomPanelType.TYPE_MODE);
                mPostEditText.requestFocus();
                // Puts the caret after any recognised text so further typing goes at the end.
                mPostEditText.setSelection(mPostEditText.getText().length());
                break;
            case R.id.tip_layout:
                // The tip bar opens the gift panel or the more panel depending on isGiftTip.
                if (isGiftTip) {
                    setupBottomPanel(BottomPanelType.GIFT);
                } else {
                    setupBottomPanel(BottomPanelType.MORE);
                }
                break;
            case R.id.input_gift:
                setupBottomPanel(BottomPanelType.GIFT);
                break;
            case R.id.medical_record:
                MobclickAgent.onEvent(getActivity(), "Chat_More_Medhist_Select");
                // Records the doctor in the tips bucket before showTips runs, so the tip reflects
                // that this doctor now has the history prompt.
                Preference.putInBucket("tips_send_your_medical_history_2_dcotor", String.valueOf(mDoctorId));
                showTips();
                Intent intent = new Intent(myHandler.getActivity(), MedicalRecordsActivity.class);
                intent.putExtra("DOCTOR_ID", mDoctorId);
                // Request code 1000 identifies the medical records result.
                startActivityForResult(intent, 1000);
                break;
            case R.id.faster_message:
                MobclickAgent.onEvent(getActivity(), "Chat_More_Urgent_Message");
                Intent faster = new Intent(getActivity(), FasterMessagePaymentActivity.class);
                faster.putExtra("arg_doctor_pk", mDoctorId);
                startActivity(faster);
                break;
            case R.id.gift_1:
                // giftsArray must hold at least six entries, or the gift_N buttons throw
                // ArrayIndexOutOfBoundsException.
                logParams.put("gift_amount", "" + giftsArray[0]);
                MobclickAgent.onEvent(getActivity(), "Chat_Message_Gift_Select", logParams);
                // Every gift button logs its amount, then checks it through checkGiftCount before
                // sending.
                checkGiftCount(giftsArray[0]);
                break;
            case R.id.gift_2:
                logParams.put("gift_amount", "" + giftsArray[1]);
                MobclickAgent.onEvent(getActivity(), "Chat_Message_Gift_Select", logParams);
                checkGiftCount(giftsArray[1]);
                break;
            case R.id.gift_3:
                logParams.put("gift_amount", "" + giftsArray[2]);
                MobclickAgent.onEvent(getActivity(), "Chat_Message_Gift_Select", logParams);
                checkGiftCount(giftsArray[2]);
                break;
            case R.id.gift_4:
                logParams.put("gift_amount", "" + giftsArray[3]);
                MobclickAgent.onEvent(getActivity(), "Chat_Message_Gift_Select", logParams);
                checkGiftCount(giftsArray[3]);
                break;
            case R.id.gift_5:
                logParams.put("gift_amount", "" + giftsArray[4]);
                MobclickAgent.onEvent(getActivity(), "Chat_Message_Gift_Select", logParams);
                checkGiftCount(giftsArray[4]);
                break;
            case R.id.gift_6:
                // Sixth gift, index 5, the last one the array must supply.
                logParams.put("gift_amount", "" + giftsArray[5]);
                MobclickAgent.onEvent(getActivity(), "Chat_Message_Gift_Select", logParams);
                checkGiftCount(giftsArray[5]);
                break;
            case R.id.fast_apple_layout:
                MobclickAgent.onEvent(getActivity(), "Chat_Flash_Gift");
                Intent fastAppleIntent = new Intent(getActivity(), FastAppleActivity.class);
                fastAppleIntent.putExtra("patient_pk", mDoctorId);
                startActivity(fastAppleIntent);
                // The flag is set and both badges are hidden at once, without waiting for the
                // opened screen to return.
                Preference.setFlag("tag_flash_apple_new_feature");
                mFlashAppleRedDot.setVisibility(View.GONE);
                mFlashAppleNewFeature.setVisibility(View.GONE);
                break;
            case R.id.why_send_layout:
                MobclickAgent.onEvent(getActivity(), "Chat_Gift_FAQ");
                Intent webViewIntent = new Intent(getActivity(), BaseWebViewActivity.class);
                // The FAQ page path is joined onto the application's urlhost.
                webViewIntent.putExtra("WEB_VIEW_URL",
                        MyApplication.getInstance().urlhost + "wap/tutorials/why_send_gift_to_doctor/");
                webViewIntent.putExtra("WEB_VIEW_ACTION_BAR_TITLE", "为什么要送苹果");
                startActivity(webViewIntent);
                break;
        }
    }

    /**
     * Always persists msg first. A successful retry reloads the list with the current row count. A
     * failed first send writes msg back into the row at position and redraws. A successful first
     * send and a failed retry leave the list as it is.
     */
    private void updateMessage(boolean postResult, Message msg, int position, boolean retryFlag) {
        MessageRepository.saveMessage(msg);
        if (postResult) {
            if (retryFlag) {
                loadMessagesFirst(mItems.count(), retryFlag);
            }
        } else {
            if (!retryFlag) {
                mItems.getItem(position).setData(msg);
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Defaults to a non-medical-record message, so the current charge is attached.
     */
    private Message composeTextMessage(final String mPostText, boolean available) {
        return composeTextMessage(mPostText, available, false);
    }

    /**
     * @param isMedicalRecord 是否是病历消息，true: 不附带收费信息；false: 附带当前的收费金额
     */
    private Message composeTextMessage(final String mPostText, boolean available, boolean isMedicalRecord) {
        Message msg = new Message();
        msg.setMessageType(Message.MessageType.TXT);
        // The stored type is the enum ordinal, so reordering Message.MessageType changes what
        // existing and new rows mean.
        msg.setType(msg.getMessageType().ordinal());
        msg.setChatId(mChatId);
        msg.setFromUser(Message.combinationPatientType());
        msg.setToUser(mChatId);
        // Status 8 is the same value every outgoing message built in this class starts with.
        msg.setStatus(8);
        msg.setTs(DateTimeUtil.getNowTS());
        msg.setText(mPostText);
        // Medical record messages carry neither chargeAmount nor data. Others record the current
        // giftAmount, e.g. giftAmount 5 gives data {"charge_amount":5}.
        if (!isMedicalRecord) {
            msg.setChargeAmount(giftAmount);
            JSONObject json = new JSONObject();
            try {
                json.put("charge_amount", giftAmount);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            msg.setData(json.toString());
        }
        // The id returned by insertOrUpdate must be set before the message is added or posted, so
        // later updates hit the same row.
        msg.setId(MessageRepository.insertOrUpdate(msg));
        if (available) {
            addMessage(msg);
            // Position is count - 1 because the message was added just before this, so it is taken
            // as the last row.
            postSendMessage(msg, mItems.count() - 1, false, isMedicalRecord);
        } else {
            // When sending is not available, the message keeps mpk "fed_0", as the local-only hint
            // in sendFlashMessage does, and goes straight to the failed path without any post.
            msg.setMpk("fed_0");
            addMessage(msg);
            updateMessage(false, msg, mItems.count() - 1, false);
        }
        // The input is cleared whether or not sending was available, so the text is never left
        // behind for a second send.
        mPostEditText.setText("");
        // The send button is disabled and swapped for attach because the field is now empty.
        mSendBtn.setEnabled(false);
        mSendBtn.setVisibility(View.GONE);
        mInput_attach.setVisibility(View.VISIBLE);
        return msg;
    }

    public void sendPicMessage(String originPicPath) {
        sendPicMessage(originPicPath, false);
    }

    /**
     * @param isMedicalRecord 是否是病历消息，随消息一起交给发送逻辑
     */
    public void sendPicMessage(String originPicPath, boolean isMedicalRecord) {
        // A blank or null path is ignored; nothing is saved or sent.
        if (!StringUtil.isBlank(originPicPath)) {
            Message msg = savePicToLocalDb(originPicPath);
            addMessage(msg);
            postSendMessage(msg, mItems.count() - 1, false, isMedicalRecord);
        }
    }

    /**
     * The parameter giftAmount shadows the field of the same name; this method uses only the
     * parameter.
     */
    private void saveGiftToLocalDB(int giftAmount) {
        Message msg = new Message();
        msg.setChatId(mChatId);
        msg.setFromUser(Message.combinationPatientType());
        msg.setToUser(mChatId);
        msg.setMessageType(Message.MessageType.GFT);
        msg.setType(msg.getMessageType().ordinal());
        msg.setStatus(8);
        msg.setTs(DateTimeUtil.getNowTS());
        msg.setText("[礼物]");
        JSONObject obj = new JSONObject();
        try {
            // Only a JSONException from put is ignored here, which would leave obj missing the
            // later keys. A new gift starts with expiry ts 0 and SENT status.
            obj.put("gift_expired_ts", 0);
            obj.put("gift_amount", giftAmount);
            obj.put("gift_transaction_status", Gift.GiftType.SENT.getStatus());
        } catch (JSONException e) {
        }
        msg.setData(obj.toString());
        // Gift is built from the same JSON that is stored in data, so both agree.
        msg.setGift(new Gift(obj));
        msg.setId(MessageRepository.insertOrUpdate(msg));
        addMessage(msg);
        // isSendingIn is set before posting so it is already true while the send is in progress.
        isSendingIn = true;
        postSendMessage(msg, mItems.count() - 1, false);
    }

    // 本地保存一条消息加急的提示
    private void sendFlashMessage() {
        Message message = new Message();
        message.setChatId(mChatId);
        message.setFromUser(Message.combinationPatientType());
        message.setToUser(mChatId);
        message.setMessageType(Message.MessageType.SYS);
        message.setType(message.getMessageType().ordinal());
        message.setStatus(8);
        message.setTs(DateTimeUtil.getNowTS());
        message.setText("想快速得到医生回复,点击右下角 + 中消息加急");
        message.setMpk("fed_0");
        message.setId(MessageRepository.insertOrUpdate(message));
    }
}
