package com.alvitra.patient.fragment;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import com.alvitra.patient.R;
import com.alvitra.patient.config.Preference;
import com.alvitra.patient.dialog.KKHAlertDialogFragment;
import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.greenDao.Message;
import com.alvitra.patient.greenDao.repository.MessageRepository;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.http.KKHVolleyClient;
import com.alvitra.patient.model.Gift;
import com.alvitra.patient.model.Pic;
import com.alvitra.patient.model.UploadFile;
import com.alvitra.patient.receiver.NetworkStateReceiver;
import com.alvitra.patient.utility.BitmapUtil;
import com.alvitra.patient.utility.DateTimeUtil;
import com.alvitra.patient.utility.DisplayUtil;
import com.alvitra.patient.utility.FileUtil;
import com.alvitra.patient.utility.MLog;
import com.alvitra.patient.utility.MyHandlerManager;
import com.alvitra.patient.utility.ResUtil;
import com.alvitra.patient.utility.StringUtil;
import com.alvitra.patient.utility.SystemServiceUtil;
import com.alvitra.patient.utility.ToastUtil;
import com.alvitra.patient.widget.ComplexListItemCollection;
import com.alvitra.patient.widget.GenericListItem;
import com.umeng.analytics.MobclickAgent;
import java.io.File;
import java.io.IOException;
import java.util.Date;
import org.json.JSONException;
import org.json.JSONObject;

public class ConversationDetailFragment extends BaseFragment implements View.OnClickListener, MenuItem.OnMenuItemClickListener,
        NetworkStateReceiver.Listener {

    ImageView mInput_attach;
    ComplexListItemCollection<GenericListItem> mItems = new ComplexListItemCollection<>();
    MediaPlayer mMediaPlayer;
    private String mLastVoicePath;

    private AudioManager audioManager;

    private boolean canPlaying = true;

    boolean isSendingIn;

    /* textView region */
    Button mSendBtn;

    TextView mGiftAmountTv;
    /* textView region end */

    /* fragment var param region */
    long mDoctorId;
    String mChatId;
    String mTempFilePath;//临时文件路径
    Uri mTempFileUri;
    int giftAmount;

    /**
     * This builds an FGT message from the server reply, stores it and shows it. The gift data is
     * kept both as JSON in data and as a Gift object.
     */
    private void saveFlashGiftToLocalDB(int amount,JSONObject jsonObject) {
        Message message = new Message();
        message.setMpk(jsonObject.optString("mpk"));
        message.setChatId(mChatId);
        message.setFromUser(Message.combinationPatientType());
        message.setToUser(mChatId);
        message.setMessageType(Message.MessageType.FGT);
        message.setType(message.getMessageType().ordinal());
        message.setStatus(8);
        message.setTs(jsonObject.optLong("ts"));
        message.setText("[礼物]");

        JSONObject obj = new JSONObject();
        try {
            obj.put("gift_expired_ts", jsonObject.optLong("gift_expired_ts"));
            obj.put("gift_amount", amount);
            obj.put("gift_transaction_status", Gift.GiftType.SENT.getStatus());
        } catch (JSONException ignored) {
        }

        message.setData(obj.toString());
        message.setGift(new Gift(obj));
        // The id returned by the repository is kept so later updates hit the same row.
        message.setId(MessageRepository.insertOrUpdate(message));

        addMessage(message);
    }

    private void postSendMessage(final Message message,final int position,final boolean isReload) {
        postSendMessage(message,position,isReload,false);
    }

    /**
     * Picture messages go through a multipart upload. Text and gift messages are posted with their
     * own fields, and other types are posted with only type and to_user.
     */
    private void postSendMessage(final Message message,final int position,final boolean isReload, final boolean isMedicalRecord) {
        String url;
        if (isMedicalRecord){
            // A medical record goes to its own endpoint but uses the same parameters and
            // callbacks.
            url = String.format("patients/%d/send_medical_record/", Patient.getPK());
        }else {
            url = String.format("patients/%d/add_message/",Patient.getPK());
        }
        KKHVolleyClient client = KKHVolleyClient.newConnection(url);

        client.addParameter("type", message.getMessageType().name());
        client.addParameter("to_user", message.getToUser());

        if (Message.MessageType.PIC == message.getMessageType()) {
            // Before upload, the picture URL holds the local file name, which is sent as the file
            // body.
            UploadFile uploadFile = new UploadFile(message.getPic().getPicUrl());
            uploadFile.setFileName(FileUtil.createFileName("message"));
            client.doUploadFile(new KKHIOAgent(){
                @Override
                public void success(JSONObject jsonObject) {
                    message.setMpk(jsonObject.optString("mpk"));
                    message.setTs(jsonObject.optLong("ts"));
                    updateMessage(true, message, position, isReload);
                    // On both success and failure the send button is hidden and the attach icon
                    // comes back.
                    mSendBtn.setVisibility(View.GONE);
                    mInput_attach.setVisibility(View.VISIBLE);
                }

                @Override
                public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                    super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                    mSendBtn.setVisibility(View.GONE);
                    mInput_attach.setVisibility(View.VISIBLE);
                    postTXTFailed(errorCode, jsonObject, message, position, isReload);
                    if (StringUtil.isNotBlank(errorMsgToUser)) {
                        ToastUtil.showMidShort(getActivity(), errorMsgToUser);
                    }
                }
            }, uploadFile);
        } else {
            if (Message.MessageType.TXT == message.getMessageType()) {
                client.addParameter("text", message.getText());
            } else if (Message.MessageType.GFT == message.getMessageType()) {
                client.addParameter("amount", message.getGift().getGiftAmount());
                // gift_id is always 1 here.
                client.addParameter("gift_id", 1);
            }
            client.doPost(new KKHIOAgent() {
                @Override
                public void success(JSONObject jsonObject) {
                    message.setMpk(jsonObject.optString("mpk"));
                    message.setTs(jsonObject.optLong("ts"));
                    if (Message.MessageType.TXT == message.getMessageType()) {
                        int statusCode = jsonObject.optInt("next_status_code");
                        // The giftAmount field is overwritten with the server's next_need_amount
                        // before it is used further down.
                        giftAmount = jsonObject.optInt("next_need_amount");
                        // Medical-record sends skip the view refresh driven by next_status_code.
                        if (!isMedicalRecord){
                            refreshViewWhenSendTextMessage(null, statusCode, false);
                        }
                        updateMessage(true, message, position, isReload);

                        if (message.getChargeAmount() > 0) {
                            // The amount deducted comes from the server reply, not from the
                            // message's own charge.
                            mGiftAmountTv.setText(String.valueOf(Patient.decreaseGiftAmount(giftAmount)));
                        }
                    } else if (Message.MessageType.GFT == message.getMessageType()) {
                        postGFTSuccess(jsonObject, message, position, isReload);
                    }
                }

                @Override
                public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                    super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                    if (Message.MessageType.TXT == message.getMessageType()) {
                        postTXTFailed(errorCode, jsonObject, message, position, isReload);
                    } else if (Message.MessageType.GFT == message.getMessageType()) {
                        postGFTFailed(errorCode, message, position, isReload);
                    }
                    // Error 400504 is handled silently: no toast is shown, and postTXTFailed does
                    // not mark the message as failed.
                    if (400504 != errorCode && StringUtil.isNotBlank(errorMsgToUser)){
                        ToastUtil.showMidShort(getActivity(), errorMsgToUser);
                    }
                }
            });
        }
    }

    private void postTXTFailed(int errorCode, JSONObject jsonObject, Message message, final int position, final boolean isReload) {
        // For 400504 the message keeps its pending state instead of being marked failed. The
        // picture path also goes through here, but it still shows its toast.
        if (400504 != errorCode) {
            sendMessageFailed(message, position, isReload);
        }
    }

    private void sendMessageFailed(Message message, final int position, final boolean isReload) {
        // "fed_0" as the mpk is the marker this class uses for a send that failed.
        message.setMpk("fed_0");
        updateMessage(false, message, position, isReload);
    }

    private Message savePicToLocalDb(String fileName){
        Message message = new Message();
        message.setMessageType(Message.MessageType.PIC);
        message.setType(message.getMessageType().ordinal());
        message.setChatId(mChatId);
        message.setStatus(8);
        message.setText(ResUtil.getStringRes(R.string.conversation_pic_desc));
        message.setTs(DateTimeUtil.getNowTS());
        message.setFromUser(Message.combinationPatientType());
        message.setToUser(mChatId);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("pic", fileName);
            // Before upload, both the full picture and the thumbnail point to the same local file.
            jsonObject.put("pic_thumbnail", fileName);
            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            bmOptions.inJustDecodeBounds = true;
            // Only the bounds are decoded, so no pixel memory is allocated. If decoding fails,
            // outWidth and outHeight are -1.
            BitmapFactory.decodeFile(FileUtil.getLocalFilePath(fileName), bmOptions);

            // The width and height are stored in dip rather than raw pixels.
            jsonObject.put("width", DisplayUtil.px2dip(myHandler.activity, bmOptions.outWidth));
            jsonObject.put("height", DisplayUtil.px2dip(myHandler.activity, bmOptions.outHeight));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        message.setPic(new Pic(jsonObject));
        message.setData(jsonObject.toString());
        message.setId(MessageRepository.insertOrUpdate(message));

        return message;
    }

    private void postGFTSuccess(JSONObject jsonObject, Message message, final int position, final boolean isReload) {
        long giftExpiredTs = jsonObject.optLong("gift_expired_ts");
        JSONObject obj = new JSONObject();
        // The doctor id is stored before showTips() runs.
        Preference.putInBucket("tips_send_gift_2_dcotor", String.valueOf(mDoctorId));
        showTips();

        try {
            obj.put("gift_expired_ts", giftExpiredTs);
            obj.put("gift_amount", message.getGift().getGiftAmount());
            // A gift sent through the server is stored as PENDING, while a flash gift is saved
            // locally as SENT.
            obj.put("gift_transaction_status", Gift.GiftType.PENDING.getStatus());
        } catch (JSONException ignored) {
        }

        message.setData(obj.toString());
        message.setGift(new Gift(obj));

        // The sending flag is cleared as soon as the server answers, whether it succeeds or fails.
        isSendingIn = false;//一旦有了返回码就可以置０
        // The local balance is reduced first, so the text view shows the reduced
        // Patient.getGiftAmount().
        Gift.subGiftAmount(message.getGift().getGiftAmount());
        initSendGiftView();
        mGiftAmountTv.setText(String.valueOf(Patient.getGiftAmount()));
        showDialogWhenGiftSendSuccess(message.getGift().getGiftAmount());

        updateMessage(true, message, position, isReload);
    }

    private void showDialogWhenGiftSendSuccess(int giftAmount) {
        // Once "never alert" has been pressed, the flag stays set and this dialog is no longer
        // shown.
        if (!Preference.isFlag("SEND_GIFT_SUCCESS_DIALOG")) {
            KKHAlertDialogFragment sendSuccess = new KKHAlertDialogFragment();
            sendSuccess.setTitle(ResUtil.getStringRes(R.string.apple_send_success_title));
            sendSuccess.setMessage(ResUtil.getStringRes(R.string.apple_not_expired));
            sendSuccess.setImageId(Gift.getGiftImageId(giftAmount));
            sendSuccess.setNegativeButtonText(ResUtil.getStringRes(R.string.never_alert));
            sendSuccess.setPositiveButtonText(ResUtil.getStringRes(R.string.i_know));
            sendSuccess.setNegativeButton(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    MobclickAgent.onEvent(getActivity(), "Chat_Dialog_Gift_Send_Success_Do_Not_Remind_Click");
                    Preference.setFlag("SEND_GIFT_SUCCESS_DIALOG");
                }
            });
            sendSuccess.setPositiveButton(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    MobclickAgent.onEvent(getActivity(), "Chat_Dialog_Gift_Send_Success_Ok_Click");
                }
            });
            sendSuccess.setLayoutId(R.layout.frag_alert_custom_image_long);
            MyHandlerManager.showDialog(myHandler, sendSuccess);
        }
    }

    private void showDialogWhenFastGiftSendSuccess() {
        // This uses its own flag, separate from the one for the regular gift dialog.
        if (!Preference.isFlag("tag_send_flash_apple_success_dialog")) {
            KKHAlertDialogFragment sendSuccess = new KKHAlertDialogFragment();
            sendSuccess.setTitle(ResUtil.getStringRes(R.string.apple_send_success_title));
            sendSuccess.setMessage(ResUtil.getStringRes(R.string.tips_4_fast_apple_dialog_1));
            sendSuccess.setImageId(R.drawable.popup_apples_fast);
            sendSuccess.setNegativeButtonText(ResUtil.getStringRes(R.string.never_alert));
            sendSuccess.setPositiveButtonText(ResUtil.getStringRes(R.string.i_know));
            sendSuccess.setNegativeButton(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Preference.setFlag("tag_send_flash_apple_success_dialog");
                }
            });
            sendSuccess.setPositiveButton(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            sendSuccess.setLayoutId(R.layout.frag_alert_custom_image_long);
            MyHandlerManager.showDialog(myHandler, sendSuccess);
        }
    }

    private void postGFTFailed(int errorCode, Message message, final int position, final boolean isReload) {
        // This mirrors the success path: any server reply clears isSendingIn.
        isSendingIn = false;//一旦有了返回码就可以置０
        sendMessageFailed(message, position, isReload);

        // Only these two codes open the "not enough apples" prompt, sized by the gift that failed.
        if (errorCode == 400010 ||
                errorCode == 400020) {
            popAppleNotEnough(message.getGift().getGiftAmount());
        }
    }

    /* context memu region */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int position = info.position;

        Message message = null;
        // The tapped list position is one ahead of the index in mItems, so the item looked up is
        // position - 1.
        if (mItems.getItem(position - 1).getData() instanceof Message) {
            message = (Message) mItems.getItem(position - 1).getData();
        }
        if (message != null && message.getMessageType() == Message.MessageType.VOE) {
            String mode;
            // The label offers the mode the user would switch to, not the current one.
            if (Preference.isFlag("MEDIA_MODE_IN_CALL")) {
                mode = "使用扬声器模式";
            } else {
                mode = "使用听筒模式";
            }
            // Item id 1 must match case 1 in onMenuItemClick.
            MenuItem item = menu.add(0, 1, 1, mode);
            item.setOnMenuItemClickListener(this);
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                // The flag and the AudioManager mode are toggled together, so the next menu label
                // reflects the new state.
                if (Preference.isFlag("MEDIA_MODE_IN_CALL")) {
                    Preference.clearFlag("MEDIA_MODE_IN_CALL");
                    audioManager.setMode(AudioManager.MODE_NORMAL);
                    Toast.makeText(getActivity(), "已切换成扬声器播放模式", Toast.LENGTH_SHORT).show();
                } else {
                    Preference.setFlag("MEDIA_MODE_IN_CALL");
                    audioManager.setMode(AudioManager.MODE_IN_CALL);//拨打电话的状态
                    Toast.makeText(getActivity(), "已切换成听筒播放模式", Toast.LENGTH_SHORT).show();
                }
                break;
        }
        // Returning false lets normal menu handling continue after this listener.
        return false;
    }
    /* context memu region end */

    /* activity result region
    * 加照片
    * */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            String fileName = "";
            switch (requestCode) {
                case 100: //拍照
                    // With no temp Uri, the last name in the directory listing is taken as the new
                    // photo. If the directory does not exist, filePath stays empty.
                    if (mTempFileUri == null) {
                        String filePath = "";
                        final File files = FileUtil.getDir();
                        if (files.exists()) {
                            String[] child = files.list();
                            filePath = FileUtil.getLocalFilePath(child[files.list().length - 1]);
                        }
                        fileName = BitmapUtil.saveAndCompressFile(filePath);//从本地找到最后保存的一张照片来作为发送照片
                        sendPicMessage(fileName);
                        // The source file is deleted only after saveAndCompressFile has produced
                        // the file that was sent.
                        new File(filePath).delete();
                    } else if (mTempFileUri != null) {
                        // On N and above the temp file is read through mTempFilePath, and below
                        // through the Uri path. The same split decides which file is deleted
                        // afterwards.
                        if (SystemServiceUtil.isGreaterThanLevelN()) {
                            fileName = BitmapUtil.saveAndCompressFile(mTempFilePath);
                        } else {
                            fileName = BitmapUtil.saveAndCompressFile(mTempFileUri.getPath());
                        }
                        sendPicMessage(fileName);
                        if (SystemServiceUtil.isGreaterThanLevelN()) {
                            File tempFile = new File(mTempFilePath);
                            tempFile.delete();
                        } else {
                            File tempFile = new File(mTempFileUri.getPath());
                            tempFile.delete();
                        }
                    }
                    break;
                case 101: //本地图片
                    Uri selectedImage = data.getData();
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};
                    Cursor cursor = getActivity().getContentResolver().query(
                            selectedImage, filePathColumn, null, null, null);
                    String picturePath;
                    // When the query returns no cursor, the Uri path itself is used as the file
                    // path.
                    if (cursor != null) {
                        cursor.moveToFirst();
                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        picturePath = cursor.getString(columnIndex);
                        cursor.close();
                    } else {
                        picturePath = selectedImage.getPath();
                    }
                    fileName = BitmapUtil.saveAndCompressFile(picturePath);
                    sendPicMessage(fileName);
                    break;
            }
        }
    }
    /* activity result region end */

    public static boolean giftIsExpired(long giftExpiredTs) {
        // The result starts as expired and is cleared only when the check below passes.
        boolean isExpired = true;//默认是过期了

        // The expiry timestamp is in seconds and is scaled to milliseconds to match
        // Date.getTime(); for example, 1,000 s becomes 1,000,000 ms.
        long expiredTs = giftExpiredTs * 1000;
        long nowTime = new Date().getTime();
        long offsetTime = 0;
        try {
            // If the stored offset is missing or not a number, the exception is swallowed and the
            // offset stays 0.
            offsetTime = Long.valueOf(Preference.getString("TAG_OFFSET_TIME", ""));
        } catch (Exception e) {
        }

        // Only a strictly positive remainder counts as unexpired, so a gift that expires exactly
        // now is already expired. For example, expiry 1,000,000 ms, now 999,500 ms and offset 0
        // give 500, which is not expired.
        if (expiredTs - nowTime + offsetTime > 0) {
            isExpired = false;
        }
        return isExpired;
    }

    /* 语音播放 */
    private void initVoice(ImageView imageView, String voicePath, boolean isMine) {
        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
        }
        // Tapping the clip that is already playing stops it. canPlaying is false only while
        // playback is running.
        if (voicePath.equals(mLastVoicePath)) {
            if (canPlaying) {
                playVoice(imageView, voicePath, isMine);
            } else {
                canPlaying = true;
                setMediaPlayerRelease();
                resetImageView(imageView, isMine);
            }
        } else {
            playVoice(imageView, voicePath, isMine);
        }
        // The path is recorded on every call so the next tap can tell whether it is the same clip.
        mLastVoicePath = voicePath;
    }

    private void playVoice(final ImageView imageView, String voicePath, final boolean isMine) {
        try {
            // reset() returns the player to the idle state, which setDataSource requires before
            // each new clip.
            mMediaPlayer.reset();
            mMediaPlayer.setDataSource(FileUtil.getLocalFilePath(FileUtil.getAudioFileName(voicePath)));
            mMediaPlayer.setVolume(1.0f, 1.0f);
            mMediaPlayer.prepare();
            mMediaPlayer.start();
            canPlaying = false;
            setVoiceAnimation(imageView, isMine);
        } catch (IOException e) {
            MLog.e(e);
            ToastUtil.showShort(getActivity(), "文件已损坏");
        }

        // The listener is set even when preparation failed.
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                canPlaying = true;
                resetImageView(imageView, isMine);
                setMediaPlayerRelease();
            }
        });
    }

    public static void resetImageView(ImageView imageView, boolean isMine) {
        if (isMine) {
            imageView.setImageResource(R.drawable.recorded_s);
        } else {
            imageView.setImageResource(R.drawable.recorded_r);
        }
    }

    public static void setVoiceAnimation(ImageView imageView, boolean isMine) {
        if (isMine) {
            imageView.setImageResource(R.drawable.voice_listening_s);
        } else {
            imageView.setImageResource(R.drawable.voice_listening_r);
        }
        // The cast requires both listening drawables to be animation drawables.
        AnimationDrawable animationDrawable = (AnimationDrawable) imageView.getDrawable();
        animationDrawable.start();
    }

    /**
     * This prefers the local full-size file, then the thumbnail, then the full picture name when
     * the thumbnail is null.
     */
    public static String selectPic(String fileName, String picThumbnail, String pic){
        // 查看本地大图是否存在
        String mPic;
        File file = new File(FileUtil.getLocalFilePath(fileName));
        if (file.exists()) {
            mPic = fileName;
        } else {
            mPic = picThumbnail;
            if (mPic == null) {
                mPic = pic;
            }
        }
        return mPic;
    }

    @Override
    public void onStateChange(boolean isOnline) {
    }
}
