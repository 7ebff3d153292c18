/*
 * Runs the patient-side group chat screen: it loads the room detail first, then shows either a
 * live conversation built from locally stored messages or, in history mode, pages of messages
 * fetched from the server. fillingMessages turns each message into rows in the shared mItems
 * collection, adding date headers and centered system rows, and MessageItem draws every other
 * message according to its type. Outgoing text, pictures and gifts are stored locally with status
 * 8, appended to the list and then posted; the server's mpk and ts, or the "fed_0" failure marker,
 * are written back so the row can offer a resend. The bottom panel switches between keyboard,
 * emoji, attachment and dictation input. Voice clips play through one reusable MediaPlayer whose
 * state lives in canPlaying and mLastVoicePath, and event-bus callbacks refresh messages, members,
 * nicknames and settings while the screen is open.
 */
package com.alvitra.patient.activity;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import com.alvitra.patient.dialog.LoadingDialogFragment;
import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.domain.event.FaceViewEvent;
import com.alvitra.patient.domain.event.SendMessagesEvent;
import com.alvitra.patient.domain.event.UpdateConversationDetailEvent;
import com.alvitra.patient.domain.event.UpdateGroupRoomMembersEvent;
import com.alvitra.patient.domain.event.UpdateNicknameEvent;
import com.alvitra.patient.domain.event.UpdateUserSettingEvent;
import com.alvitra.patient.fragment.ConversationDetailFragment;
import com.alvitra.patient.greenDao.GroupMember;
import com.alvitra.patient.greenDao.GroupRoom;
import com.alvitra.patient.greenDao.Message;
import com.alvitra.patient.greenDao.ObjectTs;
import com.alvitra.patient.greenDao.repository.ConversationRepository;
import com.alvitra.patient.greenDao.repository.GroupMemberRepository;
import com.alvitra.patient.greenDao.repository.GroupRoomRepository;
import com.alvitra.patient.greenDao.repository.MessageRepository;
import com.alvitra.patient.greenDao.repository.ObjectTsRepository;
import com.alvitra.patient.http.DownLoadVoiceTask;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.http.KKHVolleyClient;
import com.alvitra.patient.http.MessageIOAgent;
import com.alvitra.patient.log.LogWrapper;
import com.alvitra.patient.manager.ActionBarFactory;
import com.alvitra.patient.manager.KeyboardHideManager;
import com.alvitra.patient.model.CustomService;
import com.alvitra.patient.model.Gift;
import com.alvitra.patient.model.Pic;
import com.alvitra.patient.model.UploadFile;
import com.alvitra.patient.ui.PullToRefreshListView;
import com.alvitra.patient.ui.RoundedImageView;
import com.alvitra.patient.ui.XListViewFooter;
import com.alvitra.patient.ui.XListViewHeader;
import com.alvitra.patient.utility.BitmapUtil;
import com.alvitra.patient.utility.DateTimeUtil;
import com.alvitra.patient.utility.DisplayUtil;
import com.alvitra.patient.utility.FileUtil;
import com.alvitra.patient.utility.ImageManager;
import com.alvitra.patient.utility.IntentUtil;
import com.alvitra.patient.utility.MLog;
import com.alvitra.patient.utility.MyHandlerManager;
import com.alvitra.patient.utility.ResUtil;
import com.alvitra.patient.utility.StringUtil;
import com.alvitra.patient.utility.SystemServiceUtil;
import com.alvitra.patient.utility.ToastUtil;
import com.alvitra.patient.view.FacesView;
import com.alvitra.patient.view.copy.CenterMenuDialog;
import com.alvitra.patient.view.copy.Menu;
import com.alvitra.patient.view.copy.MenuCommand;
import com.alvitra.patient.view.spantext.HttpTextUtils;
import com.alvitra.patient.view.spantext.HttpTextView;
import com.alvitra.patient.widget.ComplexListItemCollection;
import com.alvitra.patient.widget.GenericListAdapter;
import com.alvitra.patient.widget.GenericListItem;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import zhy.com.highlight.HighLight;

public class GroupChatActivity extends BaseActivity implements View.OnClickListener, MenuItem.OnMenuItemClickListener {

    /**
     * Request codes matched in onActivityResult to tell a camera capture from a gallery pick.
     */
    static final int TAKE_PHOTO_REQUEST = 100;
    static final int PICK_PHOTO_REQUEST = 101;

    /**
     * Number of local messages read per pull-to-refresh page. A shorter page turns pulling off,
     * and in history mode this is the limit sent for users whose status is not JIN.
     */
    public static final int PAGE_SIZE = 20;

    /**
     * Set once fillingMessages has added any MessageItem. addMessage and addMessages read it
     * before filling to choose between refreshing the attached adapter and attaching it again with
     * setAdapter.
     */
    boolean isLoadMessage;
    /**
     * True when the screen was opened to browse server history; it hides the input bar, routes
     * pulls to getHistoryMessages and makes new-message events be ignored.
     */
    boolean isShowHistoryMessage;
    /**
     * Paging cursor for history mode. It is empty before the first response, then holds meta
     * earliest_mpk from the last reply and is sent as before_mpk, so each request asks for
     * messages older than the ones shown.
     */
    String beforeMpk = "";

    /**
     * Number of local messages currently loaded. It is the offset for the next older page in
     * loadMoreMessages and the base size when addMessages reloads. Example: 20 loaded and one sent
     * gives 21, so the next page starts at offset 21.
     */
    int mMessageCount = 0;
    String mChatId;
    long mRoomId;
    GroupRoom mGroupRoom;
    GroupMember mGroupMember;
    PullToRefreshListView mListView;
    /**
     * Flips to true once in onScroll and is never set back, so stack-from-bottom is switched on at
     * most once per screen.
     */
    boolean isStackFromBottom;


    /**
     * Created lazily in initVoice; it is released and nulled when a clip ends, when the playing
     * clip is tapped again, on pause and in onDestroy, so every use must check for null or
     * recreate it.
     */
    MediaPlayer mMediaPlayer;
    AudioManager audioManager;
    /**
     * Path of the last clip tapped. Together with canPlaying it decides whether a tap stops the
     * current clip and whether a row keeps its playing animation; pauseAudio clears it so the next
     * tap starts playback.
     */
    private String mLastVoicePath;

    EditText mPostEditText;
    View mMoreLayout;
    View mFaceView;
    Button mSendBtn;
    View mEmptyView;
    TextView mTitleTextView;
    ImageView mRightView;
    ImageView mInputAttach;
    XListViewFooter footView;
    XListViewHeader headerView;

    HighLight highLight;

    /**
     * Message that most recently got a date header, not simply the previous message.
     * fillingMessages measures time gaps from it, and every full rebuild sets it to null so the
     * first row gets a header.
     */
    Message lastMessage;

    ImageView mFaceModeImg;
    ImageView mTypeModeImg;

    ImageView mNoDisturbImg;

    /**
     * False while a clip is playing. playVoice clears it on start, and it is set back to true when
     * the clip completes or when the playing clip is tapped again.
     */
    private boolean canPlaying = true;

    /**
     * Backing rows for the list, holding MessageItem rows as well as system and date rows.
     * mAdapter wraps this same collection, so changes appear only after notifyDataSetChanged or
     * setAdapter.
     */
    ComplexListItemCollection<GenericListItem> mItems = new ComplexListItemCollection<GenericListItem>();
    GenericListAdapter mAdapter = new GenericListAdapter(mItems);

    /**
     * Picture URLs and Pic objects gathered from history responses. mPics4Pic is placed in the
     * application session when a picture is opened in history mode.
     */
    ArrayList<String> mPics = new ArrayList<String>();
    ArrayList<Pic> mPics4Pic = new ArrayList<Pic>();
    /**
     * Capture target for the camera. Both values are written to the saved-state bundle and
     * restored in onCreate, so onActivityResult can still find the photo if the activity was
     * recreated while the camera was open.
     */
    String mTempFilePath;
    Uri mTempFileUri;


    //语音输入
    View mVoiceInputLayout;
    ImageView mVoiceBtn;
    ImageView mVoiceVolumeImg;
    /**
     * Created by voiceInput each time dictation opens; the voice button reuses it with
     * mRecoListener to listen again.
     */
    SpeechRecognizer mSpeechRecognizer;
    RecognizerListener mRecoListener;

    /**
     * Binds views before initData touches them. The room detail request comes last because its
     * success callback fills the action bar and starts loading messages.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The camera target is restored before anything else, so a photo taken before a recreation
        // can still be sent.
        if (savedInstanceState != null) {
            mTempFileUri = savedInstanceState.getParcelable("mTempFileUri");
            mTempFilePath = savedInstanceState.getString("mTempFilePath");
        }
        MyApplication.getInstance().addActivity(this);
        setContentView(R.layout.activity_group_chat);
        mChatId = getIntent().getStringExtra("CHAT_ID");
        isShowHistoryMessage = getIntent().getBooleanExtra("SHOW_HISTORY_MESSAGE", false);

        // Numeric room key parsed from the chat id; every group_chat/rooms/%d/ request puts it
        // into its path.
        mRoomId = Message.getPkByUserName(mChatId);
        MessageRepository.deleteLocalMessage();

        initActionBar();
        initView();
        initData();

        // Messages load only from this request's success callback, so until it returns the list
        // stays empty.
        getGroupRoomDetail();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (mTempFileUri != null) savedInstanceState.putParcelable("mTempFileUri", mTempFileUri);
        if (mTempFilePath != null) savedInstanceState.putString("mTempFilePath", mTempFilePath);
    }

    /**
     * Reapplies earpiece mode when the user chose it, because onPause puts the audio mode back to
     * normal. The more panel is hidden when the input already has focus, so only the text mode
     * shows.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (Preference.isFlag("MEDIA_MODE_IN_CALL")) {
            audioManager.setMode(AudioManager.MODE_IN_CALL);
        }
        if (!isShowHistoryMessage) {
            if (mPostEditText.hasFocus()) {
                mMoreLayout.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Stops any clip, puts the audio mode back to normal and collapses the bottom panel, so a
     * paused screen leaves neither playback nor earpiece mode active.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onPause() {
        super.onPause();
        pauseAudio();
        if (Preference.isFlag("MEDIA_MODE_IN_CALL")) {
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }
        setupBottomPanel(BottomPanelType.DEFAULT);
    }

    /**
     * Releases the player and stores the input as the chat draft. A blank input stores an empty
     * draft, so initData does not bring back an older one.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mMediaPlayer != null) mMediaPlayer.release();

        if (StringUtil.isNotBlank(mPostEditText.getText().toString())) {
            ConversationRepository.setDraftText(mChatId, mPostEditText.getText().toString());
        } else {
            ConversationRepository.setDraftText(mChatId, "");
        }
    }

    /**
     * Binds the custom action bar. The right image and the no-disturb icon are filled in later by
     * setActionBarTitleAndRightView, once the room detail is known.
     */
    private void initActionBar() {
        ActionBarFactory.setActionBar(this, R.layout.actionbar_group_chat);
        mTitleTextView = (TextView) findViewById(R.id.title);
        mTitleTextView = (TextView) findViewById(R.id.title);
        ImageView leftView = (ImageView) findViewById(R.id.left);
        mRightView = (ImageView) findViewById(R.id.right_img);
        mNoDisturbImg = (ImageView) findViewById(R.id.no_disturb);
        leftView.setOnClickListener(this);
    }

    private void initView() {
        mListView = (PullToRefreshListView) findViewById(R.id.list);
        headerView = new XListViewHeader(this);
        footView = new XListViewFooter(this);

        mSendBtn = (Button) findViewById(R.id.send_btn);
        mMoreLayout = findViewById(R.id.more_layout);
        mPostEditText = (EditText) findViewById(R.id.post_edit_text);
        mInputAttach = (ImageView) findViewById(R.id.input_attach);
        mEmptyView = findViewById(android.R.id.empty);

        mFaceView = findViewById(R.id.face_view);
        mFaceView.setVisibility(View.GONE);

        mVoiceInputLayout = findViewById(R.id.voice_input_layout);
        mVoiceBtn = (ImageView) findViewById(R.id.voice_btn);
        mVoiceVolumeImg = (ImageView) findViewById(R.id.voice_volume_img);

        // Keeps the draft and the send/attach toggle in step with the input: every change is
        // stored as the draft, and non-blank text swaps the attach icon for an enabled send
        // button.
        mPostEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Do nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                ConversationRepository.setDraftText(mChatId, s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (StringUtil.isNotBlank(s.toString())) {
                    mInputAttach.setVisibility(View.GONE);
                    mSendBtn.setVisibility(View.VISIBLE);
                    mSendBtn.setEnabled(true);
                } else {
                    mInputAttach.setVisibility(View.VISIBLE);
                    mSendBtn.setVisibility(View.GONE);
                    mSendBtn.setEnabled(false);
                }
            }
        });

        // The focus listener is installed only when this preference flag is set. Without it,
        // tapping the input still opens type mode through the click listener below.
        if (Preference.isFlag("voice_input_guide_img")) {
            mPostEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        setupBottomPanel(BottomPanelType.TYPE_MODE);
                        scrollMyListViewToBottom();
                    }
                }
            });
        }

        mPostEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(getApplicationContext(), "Group_Chat_Input_Text_Select");
                setupBottomPanel(BottomPanelType.TYPE_MODE);
                scrollMyListViewToBottom();
            }
        });

        // Pulling down loads older messages: from the server in history mode, otherwise the next
        // local page. Pull-up loading is turned off in initData, so onLoadMore does nothing.
        mListView.setXListViewListener(new PullToRefreshListView.IXListViewListener() {

            @Override
            public void onRefresh() {
                if (isShowHistoryMessage) {
                    getHistoryMessages();
                } else {
                    loadMoreMessages();
                }
            }

            @Override
            public void onLoadMore() {
            }
        });

        mListView.setOnScrollListener(new PullToRefreshListView.OnXScrollListener() {
            @Override
            public void onXScrolling(View view) {
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            // Turns on stack-from-bottom the first time the collection holds more rows than the
            // list reports, then scrolls to the end. A totalItemCount of 0 is skipped so that an
            // empty list does not trigger it.
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (totalItemCount != 0 && mItems.count() > totalItemCount && !isStackFromBottom) {
                    isStackFromBottom = true;
                    mListView.setStackFromBottom(isStackFromBottom);
                    scrollMyListViewToBottom();
                }
            }
        });

        findViewById(R.id.clear_btn).setOnClickListener(this);
        findViewById(R.id.finish_btn).setOnClickListener(this);
        findViewById(R.id.voice_input).setOnClickListener(this);
        mSendBtn.setOnClickListener(this);
        mMoreLayout.setOnClickListener(this);
        mInputAttach.setOnClickListener(this);
        findViewById(R.id.more_photo).setOnClickListener(this);
        findViewById(R.id.more_camera).setOnClickListener(this);
        mVoiceBtn.setOnClickListener(this);
        mFaceModeImg = (ImageView)findViewById(R.id.face_mode);
        mTypeModeImg = (ImageView)findViewById(R.id.type_mode);
        mFaceModeImg.setOnClickListener(this);
        mTypeModeImg.setOnClickListener(this);
    }

    /**
     * Restores a saved draft with the cursor at its end and shows the send button. It then sets
     * the list to pull down for older pages only and applies the earpiece preference to the audio
     * mode.
     */
    private void initData() {
        String conversationDraft = ConversationRepository.getDraftText(mChatId);
        if (StringUtil.isNotBlank(conversationDraft)) {
            mPostEditText.setText(conversationDraft);
            mPostEditText.setSelection(conversationDraft.length());
            mSendBtn.setVisibility(View.VISIBLE);
            mSendBtn.setEnabled(true);
        }

        mListView.setHeaderView(headerView);
        mListView.setFooterView(footView);
        mListView.setPullRefreshEnable(true);
        mListView.setPullLoadEnable(false);
        mListView.setDivider(null);

        // Long-pressing a row calls onCreateContextMenu, which adds the speaker/earpiece switch
        // for voice messages.
        registerForContextMenu(mListView);
        audioManager = (AudioManager)MyApplication.getInstance().getSystemService(Context.AUDIO_SERVICE);
        setCallMode();
    }

    /**
     * Starts a fresh dictation session. It creates a recognizer with the domain, language and
     * accent parameters shown, wires a listener that appends recognized text to the input and
     * animates the volume icon, and starts listening. Both recognizer and listener stay in fields
     * so the voice button can listen again.
     */
    private void voiceInput() {
        mSpeechRecognizer = SpeechRecognizer.createRecognizer(GroupChatActivity.this, null);
        mSpeechRecognizer.setParameter("domain", "iat");
        mSpeechRecognizer.setParameter("language", "zh_cn");
        //设置为我国方言
        mSpeechRecognizer.setParameter("accent", "mandarin ");

        mRecoListener = new RecognizerListener() {
            @Override
            public void onBeginOfSpeech() {
            }

            @Override
            public void onError(SpeechError error) {
                error.getPlainDescription(true);
            }

            // Stops listening when the speaker stops and sets the volume icon back to its lowest
            // level. The user can listen again with the voice button.
            @Override
            public void onEndOfSpeech() {
                if(mSpeechRecognizer != null){
                    mSpeechRecognizer.stopListening();
                }
                mVoiceVolumeImg.setBackgroundResource(R.drawable.rec_mic_1);
            }

            @Override
            public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
            }

            // Each result is JSON with a ws array. The first candidate w of every cw array is
            // concatenated and appended to the text already typed. Example: ws
            // [{cw:[{w:"a"}]},{cw:[{w:"b"}]}] appends "ab". A parse failure happens before
            // setText, so the input stays as it was.
            @Override
            public void onResult(RecognizerResult result, boolean isLast) {
                try {
                    JSONObject jsonObj = new JSONObject(result.getResultString());
                    String text = "";
                    JSONArray wsArray = jsonObj.optJSONArray("ws");
                    if (wsArray != null && wsArray.length() > 0) {
                        for (int i = 0; i < wsArray.length(); i++) {
                            JSONObject cwObj = wsArray.optJSONObject(i);
                            JSONArray cwArray = cwObj.optJSONArray("cw");
                            String content = cwArray.optJSONObject(0).optString("w");
                            text += content;
                        }
                    }
                    mPostEditText.setText(mPostEditText.getText() + text);
                    mPostEditText.setSelection(mPostEditText.getText().length());
                } catch (Exception e) {
                }
            }

            // Maps the reported volume to one of six icons: 15 and up gives rec_mic_6, 8 to 14
            // gives 5, 5 to 7 gives 4, 3 to 4 gives 3, 1 to 2 gives 2, and anything lower gives
            // rec_mic_1.
            @Override
            public void onVolumeChanged(int volume, byte[] data) {

                if(volume >= 15){
                    mVoiceVolumeImg.setBackgroundResource(R.drawable.rec_mic_6);
                }else if(volume >= 8){
                    mVoiceVolumeImg.setBackgroundResource(R.drawable.rec_mic_5);
                }else if(volume >= 5){
                    mVoiceVolumeImg.setBackgroundResource(R.drawable.rec_mic_4);
                }else if(volume >= 3){
                    mVoiceVolumeImg.setBackgroundResource(R.drawable.rec_mic_3);
                }else if(volume >= 1){
                    mVoiceVolumeImg.setBackgroundResource(R.drawable.rec_mic_2);
                }else {
                    mVoiceVolumeImg.setBackgroundResource(R.drawable.rec_mic_1);
                }
            }
        };
        mSpeechRecognizer.startListening(mRecoListener);
    }

    /**
     * Stops any dictation and shows the more panel in place of the voice layout. setupBottomPanel
     * calls it before switching modes and then hides the more panel itself where the mode needs
     * that.
     */
    private void closeVoiceInput(){
        if(mSpeechRecognizer!= null){
            mSpeechRecognizer.stopListening();
        }
        mMoreLayout.setVisibility(View.VISIBLE);
        mVoiceInputLayout.setVisibility(View.GONE);

    }

    /**
     * Called only after the room detail has loaded. The right icon and the input bar follow the
     * room's enable flag. In history mode the input bar is hidden and server history is fetched;
     * otherwise local messages show at once and a member refresh starts, which rebuilds the list
     * again when it finishes.
     */
    private void bindDataAfterGetGroupRoomDetail() {
        if (mGroupRoom.getEnable()) {
            mRightView.setVisibility(View.VISIBLE);
        } else {
            mRightView.setVisibility(View.GONE);
        }
        if (isShowHistoryMessage) {
            findViewById(R.id.talking_layout).setVisibility(View.GONE);
            getHistoryMessages();
        } else {
            if (mGroupRoom.getEnable()) {
                findViewById(R.id.talking_layout).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.talking_layout).setVisibility(View.GONE);
            }
            loadMessagesFirst(MessageRepository.getPageSize(mChatId), false);
            getRoomMembers();
        }
    }

    /**
     * Fetches server history older than beforeMpk and rebuilds the list as: a tips row chosen by
     * membership status, then the newly fetched older messages, then the rows already shown. Users
     * whose status is not JIN get one page of at most PAGE_SIZE with pulling turned off; JIN users
     * send no limit and keep paging until meta has_next_page is false.
     */
    private void getHistoryMessages() {
        KKHVolleyClient client = KKHVolleyClient.newConnection(String.format("group_chat/rooms/%d/history_messages/", mRoomId));
        if (!GroupRoom.GroupRoomStatus.JIN.name().equals(mGroupRoom.getGroupUserSettings().getStatus())) {
            client.addParameter("limit", PAGE_SIZE);
            mListView.setPullRefreshEnable(false);
        }
        client.addParameter("before_mpk", beforeMpk);
        client.doGet(new KKHIOAgent(getFragmentManager(), LoadingDialogFragment.class) {
            @Override
            public void success(JSONObject json) {
                mListView.stopRefresh();
                JSONArray messages = json.optJSONArray("objects");

                // An empty page shows the empty view and leaves the rows already shown untouched.
                if (messages == null || messages.length() == 0) {
                    mEmptyView.setVisibility(View.VISIBLE);
                    return;
                }

                List<Object> currentMessages = new ArrayList<Object>();

                // Index 0 holds the tips row from the previous response, so copying starts at 1
                // and the fresh tips row added below does not appear twice.
                for (int n = 1; n < mItems.count(); n++) {
                    currentMessages.add(mItems.getItem(n));
                }

                // Clearing lastMessage makes fillingMessages start the rebuilt list with a date
                // header.
                lastMessage = null;
                mItems.clear();

                Message showHistoryTips = new Message();
                showHistoryTips.setMessageType(Message.MessageType.SYS);
                String text = "";
                if (GroupRoom.GroupRoomStatus.JIN.name().equals(mGroupRoom.getGroupUserSettings().getStatus())) {
                    text = ResUtil.getStringRes(R.string.tips_review_group_chat_history_join);
                } else {
                    text = ResUtil.getStringRes(R.string.tips_review_group_chat_history_no_join);
                }
                showHistoryTips.setText(text);

                mItems.addItem(new ConversationDetailFragment.SystemMessageItem(showHistoryTips));

                int len = messages.length();
                for (int i = 0; i < len; i++) {
                    Message msg = new Message(messages.optJSONObject(i));
                    fillingMessages(msg);
                    if (msg.getPic() != null && StringUtil.isNotBlank(msg.getPic().getPicUrl())) {
                        mPics.add(msg.getPic().getPicUrl());
                        mPics4Pic.add(new Pic(msg));
                    }
                }

                // Earlier rows are wrapped again in new item objects; only system rows and message
                // rows are carried over.
                for (Object o : currentMessages) {
                    if (o instanceof ConversationDetailFragment.SystemMessageItem) {
                        mItems.addItem(new ConversationDetailFragment.SystemMessageItem(((ConversationDetailFragment.SystemMessageItem) o).getData()));
                    } else if (o instanceof GroupChatActivity.MessageItem) {
                        mItems.addItem(new MessageItem(((GroupChatActivity.MessageItem) o).getData()));
                    }
                }

                // beforeMpk is still empty only on the first response, which attaches the adapter
                // and scrolls to the newest row. Later pages keep the reading position: with 1
                // tips row, 15 new rows and 20 old rows the count is 36, and 36 - 20 - 1 selects
                // 15.
                if (StringUtil.isBlank(beforeMpk)) { // first load
                    mListView.setAdapter(mAdapter);
                    scrollMyListViewToBottom();
                } else { // load more
                    mAdapter.notifyDataSetChanged();
                    mListView.setSelection(mItems.count() - currentMessages.size() - 1);
                }
                // The cursor is advanced only after the rows are placed, so the blank check above
                // still sees the value from before this response.
                JSONObject meta = json.optJSONObject("meta");
                if (meta != null) {
                    beforeMpk = meta.optString("earliest_mpk");
                    boolean hasNextPage = meta.optBoolean("has_next_page");
                    if (!hasNextPage) {
                        mListView.setPullRefreshEnable(false);
                    }
                }
            }

            @Override
            public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                mEmptyView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Refreshes the member list, sending the stored ts for this chat only when a timestamp record
     * has been saved before. Both success and failure reload the local messages and then fetch new
     * ones; only success stores the members and posts UpdateGroupRoomMembersEvent.
     */
    private void getRoomMembers() {
        ObjectTs objectTs = ObjectTsRepository.getObjectTsForType("GROUP_CHAT_MEMBERS_TS_"+mChatId);
        KKHVolleyClient client = KKHVolleyClient.newConnection(String.format("group_chat/rooms/%d/members/", mRoomId));
        if (objectTs.getId() != null)
            client.addParameter("ts", objectTs.getTs());
        client.doGet(new KKHIOAgent() {
            @Override
            public void success(JSONObject json) {
                GroupMemberRepository.bulkSave(json, mChatId);
                loadMessagesFirst(MessageRepository.getPageSize(mChatId), true);
                getNewMessages();
                eventBus.post(new UpdateGroupRoomMembersEvent());
            }

            @Override
            public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                loadMessagesFirst(MessageRepository.getPageSize(mChatId), true);
                getNewMessages();
            }
        });
    }

    /**
     * Fetches one unknown sender, stores it, attaches it to the given message and refreshes the
     * list, so the row redraws with the real nickname and avatar. Only a success handler is given,
     * so the placeholder member that prepareView attached stays when the request fails.
     */
    private void getMember(final Message message, long memberPk) {
        KKHVolleyClient.newConnection(String.format("group_chat/members/%d/", memberPk)).doGet(new KKHIOAgent() {
            @Override
            public void success(JSONObject json) {
                GroupMember member = new GroupMember(json, mChatId);
                GroupMemberRepository.insertOrUpdate(member);
                mItems.indexOf(message);
                message.setGroupMember(member);
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Reads the next PAGE_SIZE local messages at offset mMessageCount and places them above the
     * rows already shown, keeping the view on the first old row. Example: 25 rows shown and a page
     * that yields 22 rows give a count of 47, and 47 - 25 selects row 22. A page shorter than
     * PAGE_SIZE turns pulling off.
     */
    private void loadMoreMessages() {
        mListView.stopRefresh();

        List<Message> msgList = MessageRepository.getMessagesByPage(mChatId, PAGE_SIZE, mMessageCount);

        int currentPage = msgList.size();

        if (currentPage < PAGE_SIZE) {
            mListView.setPullRefreshEnable(false);
        }

        List<Object> currentMessages = new ArrayList<Object>();

        for (int n = 0; n < mItems.count(); n++) {
            currentMessages.add(mItems.getItem(n));
        }

        // lastMessage is reset so the older page starts with its own date header; the copied rows
        // keep the headers they already had.
        mItems.clear();
        lastMessage = null;

        // The page is walked from its last element back to its first, so fillingMessages sees the
        // messages in the reverse of the order the repository returned them.
        for (int i = currentPage - 1; i >= 0; i--) {
            Message msg = msgList.get(i);
            fillingMessages(msg);
        }

        for (Object o : currentMessages) {
            if (o instanceof ConversationDetailFragment.SystemMessageItem) {
                mItems.addItem(new ConversationDetailFragment.SystemMessageItem(((ConversationDetailFragment.SystemMessageItem) o).getData()));
            } else if (o instanceof GroupChatActivity.MessageItem) {
                mItems.addItem(new MessageItem(((GroupChatActivity.MessageItem) o).getData()));
            }
        }

        mAdapter.notifyDataSetChanged();
        mListView.setSelection(mItems.count() - currentMessages.size());
        // The offset grows only after the page is placed, so the next pull reads the page after
        // this one.
        mMessageCount += currentPage;
    }

    /**
     * Decides between starting and stopping. A tap on the clip that is playing (same path and
     * canPlaying false) stops it, releases the player and resets its icon; any other tap starts
     * the clip. The player is recreated here because every stop releases and nulls it.
     */
    private void initVoice(ImageView image, String voicePath, boolean isSentByMe) {
        if (mMediaPlayer == null)
            mMediaPlayer = new MediaPlayer();

        if (voicePath.equals(mLastVoicePath)) {
            if (canPlaying) {
                playVoice(image, voicePath, isSentByMe);
            } else {
                canPlaying = true;
                setMediaPlayerRelease();
                ConversationDetailFragment.resetImageView(image, isSentByMe);
            }
        } else {
            playVoice(image, voicePath, isSentByMe);
        }
        mLastVoicePath = voicePath;
    }

    /**
     * Plays the locally cached file for this clip path, prepared synchronously on the shared
     * player. reset is called first because the player may still hold an earlier source. On
     * success canPlaying turns false and the row animation starts; a read error shows a toast and
     * leaves canPlaying unchanged.
     */
    private void playVoice(final ImageView image, String voicePath, final boolean isSentByMe) {
        try {
            mMediaPlayer.reset();
            mMediaPlayer.setDataSource(FileUtil.getLocalFilePath(FileUtil.getAudioFileName(voicePath)));
            mMediaPlayer.setVolume(1.0f, 1.0f);
            mMediaPlayer.prepare();
            mMediaPlayer.start();
            canPlaying = false;
            ConversationDetailFragment.setVoiceAnimation(image, isSentByMe);
        } catch (IOException e) {
            MLog.e(e);
            ToastUtil.showShort(getApplicationContext(), "文件已损坏");
        }

        // When the clip ends, the flag and icon are restored and the player is released, so the
        // next play goes through the recreation in initVoice.
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                canPlaying = true;
                ConversationDetailFragment.resetImageView(image, isSentByMe);
                setMediaPlayerRelease();
            }
        });
    }

    /**
     * Runs on pause. It releases the player, clears the last path so the next tap plays instead of
     * stopping, and refreshes the rows. With the path cleared, prepareView treats no row as
     * playing and resets every voice icon.
     */
    private void pauseAudio() {
        if (mMediaPlayer != null) {
            mLastVoicePath = null;
            setMediaPlayerRelease();
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The caller must hold a non-null player. pauseAudio checks for it, and the stop path and the
     * completion listener run only after initVoice has created one.
     */
    private void setMediaPlayerRelease() {
        mMediaPlayer.release();
        mMediaPlayer = null;
    }

    /**
     * Rebuilds the whole list from the newest mCurrentPage local messages and clears the chat's
     * new-message marker. With isReload the attached adapter is refreshed; otherwise the adapter
     * is attached, which the first load needs. Reload callers pass mItems.count(), which also
     * counts header rows, so at least as many messages as shown are read again.
     */
    private void loadMessagesFirst(int mCurrentPage, boolean isReload) {
        ConversationRepository.clearNewMessage(mChatId, getApplicationContext());
        mItems.clear();
        lastMessage = null;

        List<Message> msgList = MessageRepository.getMessagesByPage(mChatId, mCurrentPage, 0);

        int currentPage = msgList.size();
        // Sets the running count used as the offset for the next older page.
        mMessageCount = currentPage;

        // Fewer messages than a full page means no older local page remains, so pulling is turned
        // off.
        if (currentPage < PAGE_SIZE) {
            mListView.setPullRefreshEnable(false);
        }

        for (int i = currentPage - 1; i >= 0; i--) {
            Message msg = msgList.get(i);
            fillingMessages(msg);
        }

        if (isReload) {
            mAdapter.notifyDataSetChanged();
            scrollMyListViewToBottom();
        } else {
            mListView.setAdapter(mAdapter);
            scrollMyListViewToBottom();
        }
    }

    /**
     * Appends the rows for one message to mItems: an optional date header, then a centered system
     * row, nothing, or a MessageItem, and finally a read mark. Callers reset lastMessage before a
     * full rebuild so the first message gets a header.
     */
    private void fillingMessages(Message msg) {
        // run() is called directly, so the voice download task's work finishes on this thread
        // before the row is added.
        if (Message.MessageType.VOE == msg.getMessageType()) {
            DownLoadVoiceTask downLoadVoiceTask = new DownLoadVoiceTask(msg.getVoice().getVoicePath());
            downLoadVoiceTask.run();
        }

        // The sender is looked up in the local member store. When no member is found, prepareView
        // later attaches a placeholder and fetches the real one.
        msg.setGroupMember(GroupMemberRepository.getGroupMemberForMemberId(msg.getActualSender()));

        // A date header is added for the first message and whenever a message is more than 3600 ts
        // units after the message that last got a header. Example: timestamps 1000, 3000 and 4700
        // give headers at 1000 and 4700 (3700 apart) but none at 3000 (2000 apart).
        if (lastMessage == null || (lastMessage != null && msg.getTs() - lastMessage.getTs() > 3600L)) {
            Message dateMsg = new Message();
            dateMsg.setMessageType(Message.MessageType.TXT);
            dateMsg.setText(DateTimeUtil.convertTimeForConversationDetail(msg.getTs()));
            mItems.addItem(new ConversationDetailFragment.SystemMessageItem(dateMsg));
            lastMessage = msg;
        }

        // System messages, gifts whose status is received or returned, and DJM messages become
        // centered system rows. Any other gift falls through to an ordinary MessageItem.
        if (msg.getMessageType() == Message.MessageType.SYS || (msg.getMessageType() == Message.MessageType.GFT && msg.getGift() != null
                && (Gift.GiftType.RECEIVED.getStatus().equals(msg.getGift().getStatus()) || Gift.GiftType.RETURNED.getStatus().equals(msg.getGift().getStatus()))) || msg.getMessageType() == Message.MessageType.DJM) {
            mItems.addItem(new ConversationDetailFragment.SystemMessageItem(msg));
        } else if (msg.getMessageType() == Message.MessageType.TSF) {
            // TSF messages are not shown
        } else {
            MessageItem item = new MessageItem(msg);
            mItems.addItem(item);
            isLoadMessage = true;
        }
        // 0xE keeps bits 1 to 3 of the status. Messages whose masked value is exactly 8, which
        // includes the locally created ones saved with status 8, are not marked read, and voice
        // messages are left for the playback tap to mark. Example: status 9 masks to 8 and is
        // skipped, while status 10 masks to 10 and is marked read.
        if ((msg.getStatus() & 0xE) != 8 && msg.getMessageType() != Message.MessageType.VOE) {
            MessageRepository.setRead(msg.getMpk());
        }
    }

    /**
     * Asks the message agent to pull new messages. If the reply's objects array is non-empty, the
     * list is reloaded with that many extra local messages.
     */
    private void getNewMessages() {
        MessageIOAgent agent = new MessageIOAgent(new KKHIOAgent() {
            @Override
            public void success(JSONObject json) {
                if (json.optJSONArray("objects").length() > 0) {
                    addMessages(json.optJSONArray("objects").length());
                }
            }
        });
        agent.get();
    }

    /**
     * Reloads the newest mMessageCount + number local messages from offset 0, so older pages
     * already pulled stay visible. Example: 40 loaded and 3 new reads 43. isLoadMessage is read
     * before filling because fillingMessages may set it.
     */
    private void addMessages(int number) {
        ConversationRepository.clearNewMessage(mChatId, getApplicationContext());
        List<Message> msgList = MessageRepository.getMessagesByPage(mChatId, mMessageCount + number, 0);

        int currentPage = msgList.size();
        mMessageCount = currentPage;

        mItems.clear();
        lastMessage = null;
        boolean notifyDataSetChange = isLoadMessage;
        for (int i = currentPage - 1; i >= 0; i--) {
            Message msg = msgList.get(i);
            fillingMessages(msg);
        }

        if (notifyDataSetChange) {
            mAdapter.notifyDataSetChanged();
            scrollMyListViewToBottom();
        } else {
            mListView.setAdapter(mAdapter);
            scrollMyListViewToBottom();
        }
    }

    /**
     * Appends one message without a rebuild. The counter is raised first so that later paging
     * offsets skip this message.
     */
    private void addMessage(Message message) {
        ++mMessageCount;
        boolean notifyDataSetChange = isLoadMessage;
        fillingMessages(message);

        if (notifyDataSetChange) {
            mAdapter.notifyDataSetChanged();
            scrollMyListViewToBottom();
        } else {
            mListView.setAdapter(mAdapter);
            scrollMyListViewToBottom();
        }
    }

    /**
     * Applies the earpiece preference to the audio mode. A failure from the audio service is
     * logged and leaves the mode as it was.
     */
    @SuppressWarnings("deprecation")
    private void setCallMode() {
        try {
            if (Preference.isFlag("MEDIA_MODE_IN_CALL")) {
                audioManager.setMode(AudioManager.MODE_IN_CALL);
            } else {
                audioManager.setMode(AudioManager.MODE_NORMAL);
            }
        } catch (Exception e) {
            LogWrapper.getInstance().w(LogWrapper.getTraceInfo(), "audioManager", e);
        }
    }

    /**
     * Used only for the live chat. It stores the user's own member, which saveLocalDB uses as the
     * sender of outgoing messages, and shows the room name, the avatar link to the room detail
     * (for JIN status only) and the no-disturb icon. History mode only sets a fixed title.
     */
    private void setActionBarTitleAndRightView() {
        if (!isShowHistoryMessage) {
            mGroupMember = GroupMemberRepository.getGroupMemberForId(mGroupRoom.getGroupUserSettings().getMemberPk());

            mTitleTextView.setText(mGroupRoom.getName());

            if (mGroupRoom.getGroupUserSettings() != null && GroupRoom.GroupRoomStatus.JIN.name().equals(mGroupRoom.getGroupUserSettings().getStatus())) {
                mRightView.setVisibility(View.VISIBLE);
                ImageManager.imageLoader(mGroupRoom.getPicUrl(), mRightView,
                        BitmapUtil.createCircularImageByName(mGroupRoom.getName(), mRightView));
                mRightView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getApplicationContext(), GroupRoomDetailActivity.class);
                        intent.putExtra("CHAT_ID", mChatId);
                        startActivity(intent);
                    }
                });
            }
            if (mGroupRoom.getGroupUserSettings().isNoDisturb()) {
                mNoDisturbImg.setVisibility(View.VISIBLE);
            } else {
                mNoDisturbImg.setVisibility(View.GONE);
            }
        } else {
            mTitleTextView.setText("历史消息");
        }
    }

    /**
     * Loads the room detail for the current patient and stores it. It fills the action bar before
     * binding the list, because both read the room's user settings.
     */
    private void getGroupRoomDetail() {
        KKHVolleyClient.newConnection(String.format("group_chat/rooms/%d/", mRoomId)).addParameter("user_type", "PAT")
                .addParameter("user_pk", Patient.getPK()).doGet(new KKHIOAgent() {
            @Override
            public void success(JSONObject json) {
                mGroupRoom = new GroupRoom(json);
                GroupRoomRepository.insertOrUpdate(mGroupRoom);
                setActionBarTitleAndRightView();
                bindDataAfterGetGroupRoomDetail();
            }
        });

    }

    /**
     * Posted to the list's message queue so the selection runs after the pending data change has
     * been handled.
     */
    private void scrollMyListViewToBottom() {
        mListView.post(() -> mListView.setSelection(mListView.getBottom()));
    }

    private void scrollMyListViewToTop() {
        mListView.post(() -> mListView.setSelection(mListView.getTop()));
    }

    /**
     * Switches the input area between four layouts. DEFAULT hides the keyboard and the emoji
     * panel. FACE_MODE and TYPE_MODE close dictation and the more panel and swap the emoji and
     * keyboard icons, with send or attach chosen by whether the text is non-blank. MORE toggles
     * the more panel and moves focus between it and the keyboard.
     */
    private void setupBottomPanel(BottomPanelType type) {
        if (type == BottomPanelType.DEFAULT) {
            KeyboardHideManager.hideSoftInput(this);
            mPostEditText.setVisibility(View.VISIBLE);
            mSendBtn.setVisibility(View.GONE);
            mInputAttach.setVisibility(View.VISIBLE);
            mFaceView.setVisibility(View.GONE);
        } else if (type == BottomPanelType.FACE_MODE) {
            KeyboardHideManager.hideSoftInput(this);
            closeVoiceInput();
            mMoreLayout.setVisibility(View.GONE);
            mFaceModeImg.setVisibility(View.GONE);
            mTypeModeImg.setVisibility(View.VISIBLE);
            mFaceView.setVisibility(View.VISIBLE);
            if (StringUtil.isNotBlank(mPostEditText.getText().toString())) {
                mInputAttach.setVisibility(View.GONE);
                mSendBtn.setVisibility(View.VISIBLE);
            } else {
                mInputAttach.setVisibility(View.VISIBLE);
                mSendBtn.setVisibility(View.GONE);
            }
        } else if (type == BottomPanelType.TYPE_MODE) {
            mPostEditText.requestFocus();
            KeyboardHideManager.showKeyboard(mPostEditText);
            closeVoiceInput();
            mMoreLayout.setVisibility(View.GONE);
            mFaceModeImg.setVisibility(View.VISIBLE);
            mTypeModeImg.setVisibility(View.GONE);
            mFaceView.setVisibility(View.GONE);
            if (StringUtil.isNotBlank(mPostEditText.getText().toString())) {
                mInputAttach.setVisibility(View.GONE);
                mSendBtn.setVisibility(View.VISIBLE);
            } else {
                mInputAttach.setVisibility(View.VISIBLE);
                mSendBtn.setVisibility(View.GONE);
            }
        } else if (type == BottomPanelType.MORE) {
            mFaceModeImg.setVisibility(View.VISIBLE);
            mTypeModeImg.setVisibility(View.GONE);
            mFaceView.setVisibility(View.GONE);
            // toggle the "more" panel
            if (mMoreLayout.getVisibility() == View.GONE) {
                closeVoiceInput();
                mMoreLayout.setVisibility(View.VISIBLE);
                KeyboardHideManager.hideSoftInput(this);
            } else {
                closeVoiceInput();
                mMoreLayout.setVisibility(View.GONE);
                mPostEditText.requestFocus();
                KeyboardHideManager.showKeyboard(mPostEditText);
            }
        }
    }

    /**
     * Dispatches every click registered in initActionBar and initView by view id.
     */
    @Override
    public void onClick(View v) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("gift_id", "1");

        switch (v.getId()) {
            case R.id.left:
                finish();
                break;
            case R.id.send_btn:
                MobclickAgent.onEvent(getApplicationContext(), "Group_Chat_Message_Sent");
                composeTextMessage(mPostEditText.getText().toString());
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
                IntentUtil.goToChoosePicsActivity(GroupChatActivity.this);
                break;

            // The capture file is created and its path recorded before permission is asked,
            // because both branches need it and onActivityResult reads mTempFilePath later. When
            // SystemServiceUtil.isGreaterThanTLevelM() holds, the camera opens only after camera
            // and storage permissions are granted.
            case R.id.more_camera: {
                final File file = FileUtil.createTempFile(FileUtil.createFileName());
                mTempFilePath = file.getAbsolutePath();
                if (SystemServiceUtil.isGreaterThanTLevelM()) {
                    PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(GroupChatActivity.this, new String[]{
                                    Manifest.permission.CAMERA,
                                    Manifest.permission.READ_EXTERNAL_STORAGE
                            },
                            new PermissionsResultAction() {
                                @Override
                                public void onGranted() {
                                    try {
                                        Intent intent = IntentUtil.createIntentCamera();
                                        mTempFileUri = FileUtil.getUriFromFile(GroupChatActivity.this, file);
                                        intent.putExtra(MediaStore.EXTRA_OUTPUT, mTempFileUri);
                                        startActivityForResult(intent, TAKE_PHOTO_REQUEST);
                                    } catch (Exception e) {
                                    }
                                }

                                @Override
                                public void onDenied(String permission) {
                                    String message = String.format(Locale.getDefault(), getString(R.string.message_denied), permission);
                                    ToastUtil.showShort(GroupChatActivity.this, message);
                                }
                            });
                } else {
                    try {
                        Intent intent = IntentUtil.createIntentCamera();
                        mTempFileUri = FileUtil.getUriFromFile(this, file);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, mTempFileUri);
                        startActivityForResult(intent, TAKE_PHOTO_REQUEST);
                    } catch (Exception e) {
                    }
                }
                break;
            }

            // Opens dictation once the listed permissions are granted, or directly when the
            // version check is false. If starting fails, a toast is shown and the panels stay as
            // they were, because the visibility changes come after voiceInput.
            case R.id.voice_input:
                if (SystemServiceUtil.isGreaterThanTLevelM()) {
                    PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(GroupChatActivity.this, new String[]{
                                    Manifest.permission.RECORD_AUDIO,
                                    Manifest.permission.READ_PHONE_STATE,
                                    Manifest.permission.ACCESS_NETWORK_STATE,
                                    Manifest.permission.ACCESS_WIFI_STATE,
                                    Manifest.permission.CHANGE_NETWORK_STATE,
                                    Manifest.permission.INTERNET,
                                    Manifest.permission.READ_EXTERNAL_STORAGE
                            },
                            new PermissionsResultAction() {
                                @Override
                                public void onGranted() {
                                    try {
                                        voiceInput();
                                        mMoreLayout.setVisibility(View.GONE);
                                        mVoiceInputLayout.setVisibility(View.VISIBLE);
                                    } catch (Exception e) {
                                        ToastUtil.showMidLong(myHandler.activity, "语音权限可能被禁止了，无法正常使用拍照功能");
                                    }
                                }

                                @Override
                                public void onDenied(String permission) {
                                    String message = String.format(Locale.getDefault(), getString(R.string.message_denied), permission);
                                    ToastUtil.showShort(GroupChatActivity.this, message);
                                }
                            });
                } else {
                    try {
                        voiceInput();
                        mMoreLayout.setVisibility(View.GONE);
                        mVoiceInputLayout.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        ToastUtil.showMidLong(myHandler.activity, "语音权限可能被禁止了，无法正常使用拍照功能");
                    }
                }
                break;

            // Listens again: it starts a new session if none exists, otherwise the existing
            // recognizer restarts with the same listener unless it is already listening.
            case R.id.voice_btn:
                // 重新识别
                if (mSpeechRecognizer == null) {
                    voiceInput();
                } else {
                    if (!mSpeechRecognizer.isListening()) {
                        mSpeechRecognizer.startListening(mRecoListener);
                    }
                }
                break;

            case R.id.clear_btn:
                mPostEditText.setText("");
                break;
            // Leaves dictation. It stops listening, swaps the voice layout back and returns to
            // type mode with the cursor after the dictated text.
            case R.id.finish_btn:
                if(mSpeechRecognizer!= null){
                    mSpeechRecognizer.stopListening();
                }
                mMoreLayout.setVisibility(View.VISIBLE);
                mVoiceInputLayout.setVisibility(View.GONE);
                setupBottomPanel(BottomPanelType.TYPE_MODE);
                mPostEditText.requestFocus();
                mPostEditText.setSelection(mPostEditText.getText().length());
                break;
            default:
                break;
        }
    }

    /**
     * Stores the text locally, appends it and posts it, using the last row index as the row to
     * update if the send fails. This order matters because that index points at the message only
     * right after addMessage. The input is then cleared and the send button swapped back to the
     * attach icon.
     */
    private void composeTextMessage(String content) {
        Message message = saveLocalDB(content, Message.MessageType.TXT);
        addMessage(message);
        postSendMessage(message, mItems.count() - 1, false);

        mPostEditText.setText("");
        mSendBtn.setEnabled(false);
        mSendBtn.setVisibility(View.GONE);
        mInputAttach.setVisibility(View.VISIBLE);
    }

    /**
     * Sends one picture path the same way as text; a blank path is ignored.
     */
    public void sendPicMessage(String picPath) {
        if (!StringUtil.isBlank(picPath)) {
            Message message = saveLocalDB(picPath, Message.MessageType.PIC);
            addMessage(message);
            postSendMessage(message, mItems.count() - 1, false);
        }
    }

    /**
     * Builds a gift message locally, with its gift data stored as JSON: expiry 0, amount giftId
     * and status SENT. It then saves, appends and posts the message in the same order as text.
     */
    private void saveGiftToLocalDB(int giftId) {
        Message message = new Message();
        message.setChatId(mChatId);
        message.setFromUser(Message.combinationPatientType());
        message.setToUser(mChatId);
        message.setMessageType(Message.MessageType.GFT);
        message.setType(message.getMessageType().ordinal());
        message.setStatus(8);
        message.setTs(DateTimeUtil.getNowTS());
        message.setText("[礼物]");

        JSONObject giftJSONObject = new JSONObject();
        try {
            giftJSONObject.put("gift_expired_ts", 0);
            giftJSONObject.put("gift_amount", giftId);
            giftJSONObject.put("gift_transaction_status", Gift.GiftType.SENT.getStatus());
        } catch (JSONException e) {
        }
        message.setData(giftJSONObject.toString());
        message.setGift(new Gift(giftJSONObject));

        message.setId(MessageRepository.insertOrUpdate(message));
        addMessage(message);
        postSendMessage(message, mItems.count() - 1, false);
    }

    /**
     * Posts a message to the patient's add_message endpoint with its type and recipient. Pictures
     * are uploaded as a file; text sends its text and gifts their amount in a plain post. On
     * success the server's mpk and ts are copied onto the message. Failed pictures and text go to
     * postTXTFailed, and text or gift failures also toast any message the server gave.
     */
    private void postSendMessage(final Message message, final int position, final boolean isReload) {
        KKHVolleyClient client = KKHVolleyClient.newConnection(String.format("patients/%d/add_message/", Patient.getPK()));
        client.addParameter("type", message.getMessageType().name());
        client.addParameter("to_user", message.getToUser());
        if (Message.MessageType.PIC == message.getMessageType()) {
            MobclickAgent.onEvent(myHandler.activity, "Group_Chat_Image_Sent");
            // The upload is built from the message's picture URL, which for outgoing pictures is
            // the local path set by saveLocalDB, under a freshly generated file name.
            UploadFile file = new UploadFile(message.getPic().getPicUrl());
            file.setFileName(FileUtil.createFileName("message"));
            byte[] url = file.getValue();
            client.doUploadFile(new KKHIOAgent() {
                @Override
                public void success(JSONObject json) {
                    // The server's mpk and ts replace the local identity and send time before
                    // updateMessage saves the message again.
                    message.setMpk(json.optString("mpk"));
                    message.setTs(json.optLong("ts"));
                    updateMessage(true, message, position, isReload);
                    mSendBtn.setVisibility(View.GONE);
                    mInputAttach.setVisibility(View.VISIBLE);
                }

                @Override
                public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                    super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                    mSendBtn.setVisibility(View.GONE);
                    mInputAttach.setVisibility(View.VISIBLE);
                    postTXTFailed(errorCode, jsonObject, message, position, isReload);
                }
            }, file);
        } else {
            if (Message.MessageType.TXT == message.getMessageType()) {
                client.addParameter("text", message.getText());
            } else if (Message.MessageType.GFT == message.getMessageType()) {
                client.addParameter("amount", message.getGift().getGiftAmount());
            }
            client.doPost(new KKHIOAgent() {
                @Override
                public void success(JSONObject json) {
                    message.setMpk(json.optString("mpk"));
                    message.setTs(json.optLong("ts"));

                    // Only text goes on to updateMessage here; for a gift the new mpk and ts stay
                    // on the in-memory message.
                    if (Message.MessageType.TXT == message.getMessageType()) {
                        updateMessage(true, message, position, isReload);
                    }
                }

                @Override
                public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                    super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);

                    if (Message.MessageType.TXT == message.getMessageType()) {
                        postTXTFailed(errorCode, jsonObject, message, position, isReload);
                    }
                    if (StringUtil.isNotBlank(errorMsgToUser)) {
                        ToastUtil.showMidShort(getApplicationContext(), errorMsgToUser);
                    }
                }
            });
        }
    }

    /**
     * Saves the message first. On success with isReload, the whole list is rebuilt using the
     * current row count. On failure without isReload, the row at position takes the updated
     * message, with its failure marker, and redraws. Success without reload and failure with
     * reload change only storage.
     */
    private void updateMessage(boolean isSuccess, Message message, int position, boolean isReload) {
        MessageRepository.saveMessage(message);
        if (isSuccess) {
            if (isReload) {
                loadMessagesFirst(mItems.count(), isReload);
            }
        } else {
            if (!isReload) {
                mItems.getItem(position).setData(message);
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Every error code except 400503 marks the message failed. With 400503 the message keeps its
     * local state.
     */
    private void postTXTFailed(int errorCode, JSONObject jsonObject, Message message, int position, boolean isReload) {
        if (400505 == errorCode) {
            sendMessageFailed(message, position, isReload);
        } else if (400503 != errorCode) {
            sendMessageFailed(message, position, isReload);
        }
    }

    /**
     * fed_0 is the marker that prepareView checks to show the resend and error icons on the
     * sender's own row.
     */
    private void sendMessageFailed(Message message, int position, boolean isReload) {
        message.setMpk("fed_0");
        updateMessage(false, message, position, isReload);
    }

    /**
     * Builds an outgoing message sent by the user's own member pk to this chat, with status 8 and
     * the current time, then stores it and returns it with its database id set. It needs
     * mGroupRoom loaded, and it uses mGroupMember as set by setActionBarTitleAndRightView.
     */
    private Message saveLocalDB(String content, Message.MessageType type) {
        // create message
        Message message = new Message();
        message.setMessageType(type);
        message.setType(type.ordinal());
        message.setChatId(mChatId);
        message.setActualSender(Message.combinationChatId(Message.UserType.grm.name(), mGroupRoom.getGroupUserSettings().getMemberPk()));
        message.setFromUser(Message.combinationPatientType());
        message.setToUser(mChatId);
        message.setStatus(8);
        message.setTs(DateTimeUtil.getNowTS());
        message.setGroupMember(mGroupMember);
        if (type == Message.MessageType.TXT) {
            message.setText(content);
        } else if (type == Message.MessageType.PIC) // save pic array to data
        {
            // For a picture, the local path serves as both the full and the thumbnail URL.
            // inJustDecodeBounds reads only the image size, which is converted from px to dip and
            // stored for sizing the bubble.
            message.setText(ResUtil.getStringRes(R.string.conversation_pic_desc));
            JSONObject picJSONObject = new JSONObject();
            try {
                picJSONObject.put("pic", content);
                picJSONObject.put("pic_thumbnail", content);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(FileUtil.getLocalFilePath(content), options);
                picJSONObject.put("width", DisplayUtil.px2dip(myHandler.activity, options.outWidth));
                picJSONObject.put("height", DisplayUtil.px2dip(myHandler.activity, options.outHeight));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            message.setPic(new Pic(picJSONObject));
            message.setData(picJSONObject.toString());
        }

        // save local db
        message.setId(MessageRepository.insertOrUpdate(message));
        return message;
    }

    /**
     * Shown unless the user has chosen not to be reminded again; the negative button sets that
     * flag.
     */
    private void showDialogWhenGiftSendSuccess(int giftId) {
        if (!Preference.isFlag("SEND_GIFT_SUCCESS_DIALOG")) {
            KKHAlertDialogFragment sendSuccess = new KKHAlertDialogFragment();
            sendSuccess.setTitle(ResUtil.getStringRes(R.string.apple_send_success_title));
            sendSuccess.setMessage(ResUtil.getStringRes(R.string.apple_not_expired));
            sendSuccess.setImageId(Gift.getGiftImageId(giftId));
            sendSuccess.setNegativeButtonText(ResUtil.getStringRes(R.string.never_alert));
            sendSuccess.setPositiveButtonText(ResUtil.getStringRes(R.string.i_know));
            sendSuccess.setNegativeButton(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    MobclickAgent.onEvent(getApplicationContext(), "Chat_Dialog_Gift_Send_Success_Do_Not_Remind_Click");
                    Preference.setFlag("SEND_GIFT_SUCCESS_DIALOG");
                }
            });
            sendSuccess.setPositiveButton(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    MobclickAgent.onEvent(getApplicationContext(), "Chat_Dialog_Gift_Send_Success_Ok_Click");
                }
            });
            sendSuccess.setLayoutId(R.layout.frag_alert_custom_image_long);
            MyHandlerManager.showDialog(myHandler, sendSuccess);
        }
    }

    /**
     * Only voice messages get an item, with id 1. Its label names the mode that tapping it
     * switches to: speaker while earpiece mode is on, earpiece otherwise.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo aInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // item就是当前点击的ListVIew Item the first Item of listview is header
        int position = aInfo.position;
        Message message = null;
        if (mItems.getItem(position - 1).getData() instanceof Message) {
            message = (Message) mItems.getItem(position - 1).getData();
        }

        if (message != null && message.getMessageType() == Message.MessageType.VOE) {
            String text;
            if (Preference.isFlag("MEDIA_MODE_IN_CALL")) {
                text = "使用扬声器模式";
            } else {
                text = "使用听筒模式";
            }
            MenuItem MI = menu.add(0, 1, 1, text);
            MI.setOnMenuItemClickListener(this);
        }
    }

    /**
     * Toggles the earpiece preference, applies the matching audio mode at once and confirms with a
     * toast. Returning false leaves the click unconsumed, so further handling may run.
     */
    @SuppressWarnings("deprecation")
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                if (Preference.isFlag("MEDIA_MODE_IN_CALL")) {
                    Preference.clearFlag("MEDIA_MODE_IN_CALL");
                    audioManager.setMode(AudioManager.MODE_NORMAL);
                    Toast.makeText(getApplicationContext(), "已切换成扬声器播放模式", Toast.LENGTH_SHORT).show();
                } else {
                    Preference.setFlag("MEDIA_MODE_IN_CALL");
                    audioManager.setMode(AudioManager.MODE_IN_CALL);
                    Toast.makeText(getApplicationContext(), "已切换成听筒播放模式", Toast.LENGTH_SHORT).show();
                }
                break;
        }
        return false;
    }

    /**
     * Only successful results are handled. A camera result compresses the captured file, sends the
     * compressed copy and deletes the original; a gallery result resolves the picked image to a
     * file path and sends a compressed copy.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            String filePath = "";
            String fileName = "";
            switch (requestCode) {
                case TAKE_PHOTO_REQUEST:
                    // Without a stored URI, the photo is taken to be the last name in the listing
                    // of the directory from FileUtil.getDir().
                    if (mTempFileUri == null) {
                        File files = FileUtil.getDir();
                        if (files.exists()) {
                            String[] filesList = files.list();
                            filePath = FileUtil.getLocalFilePath(filesList[files.list().length - 1]);
                        }
                        fileName = BitmapUtil.saveAndCompressFile(filePath);
                        sendPicMessage(fileName);

                        File file = new File(filePath);
                        file.delete();
                    } else {
                        if (mTempFileUri != null) {
                            // When SystemServiceUtil.isGreaterThanLevelN() holds, the path
                            // recorded when the capture started is used; otherwise the URI's own
                            // path is used. The same choice picks the file deleted afterwards.
                            if (SystemServiceUtil.isGreaterThanLevelN()) {
                                filePath = mTempFilePath;
                                fileName = BitmapUtil.saveAndCompressFile(filePath);
                            } else {
                                filePath = mTempFileUri.getPath();
                                fileName = BitmapUtil.saveAndCompressFile(filePath);
                            }
                            sendPicMessage(fileName);
                            if (SystemServiceUtil.isGreaterThanLevelN()) {
                                new File(mTempFilePath).delete();
                            } else {
                                new File(mTempFileUri.getPath()).delete();
                            }
                        }
                    }
                    break;
                case PICK_PHOTO_REQUEST:
                    Uri selectedImage = data.getData();
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};
                    Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                    if (cursor != null) {
                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        // Uses the DATA column when the cursor has a row and the column exists,
                        // otherwise the URI's path. A null cursor sends nothing.
                        filePath = cursor.moveToFirst() && columnIndex >= 0
                                ? cursor.getString(columnIndex) : selectedImage.getPath();
                        cursor.close();

                        fileName = BitmapUtil.saveAndCompressFile(filePath);
                        sendPicMessage(fileName);
                    }
                    break;
            }
        }
    }

    /**
     * Treats giftExpiredTs as seconds, converts it to milliseconds and compares it with the device
     * clock plus a stored offset; a missing or unparsable offset counts as 0. Example: an expiry
     * of 1000 s gives 1,000,000 ms, and with now at 999,500 and offset 0 the result is 500 > 0, so
     * the gift is not expired.
     */
    public static boolean giftIsExpired(long giftExpiredTs) {
        boolean isExpired = true;
        long giftExpiredTsForString = giftExpiredTs * 1000;
        long nowTime = new Date().getTime();
        long OffsetTime = 0;
        try {
            OffsetTime = Long.valueOf(Preference.getString("TAG_OFFSET_TIME", ""));
        } catch (Exception e) {
        }
        if (giftExpiredTsForString - nowTime + OffsetTime > 0) {
            isExpired = false;
        }
        return isExpired;
    }

    /**
     * Long-press menu for a text bubble with copy and cancel entries. Copy puts the bubble's
     * current text on the system clipboard as plain text.
     */
    public void showMenu(final TextView textView) {
        CenterMenuDialog menuDialog = new CenterMenuDialog(this);
        Menu copy = new Menu.Builder().setCaption("复制").setMenuCommand(new MenuCommand() {
            @Override
            public void onClick() {
                // 获取剪贴板管理器
                ClipboardManager myClipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                // 创建普通字符型ClipData
                ClipData myClip = ClipData.newPlainText("content", textView.getText());
                // 将ClipData内容放到系统剪贴板里。
                myClipboard.setPrimaryClip(myClip);
                Toast.makeText(GroupChatActivity.this, "内容已经复制", Toast.LENGTH_SHORT).show();
            }
        }).build();
        menuDialog.addMenu(copy);
        Menu cancel = new Menu.Builder().setCaption("取消").setMenuCommand(new MenuCommand() {
            @Override
            public void onClick() {
                Toast.makeText(GroupChatActivity.this, "已经取消", Toast.LENGTH_SHORT).show();
            }
        }).build();
        menuDialog.addMenu(cancel);
        menuDialog.show();
    }

    /**
     * Lists the links found in a tapped text bubble in a popup at the bottom of the screen;
     * bindListData makes each entry open its link.
     */
    public void showPopWindow(List<String> list) {
        View popwindow = LayoutInflater.from(this).inflate(R.layout.popup_list, null);
        View view = popwindow.findViewById(R.id.popup_anima);

        LinearLayout mLinearList = (LinearLayout) popwindow
                .findViewById(R.id.popup_list);
        bindListData(mLinearList, list);

        TextView txCancel = (TextView) popwindow
                .findViewById(R.id.popup_cancel);

        final PopupWindow popupWindow = new PopupWindow(popwindow,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        // A background drawable together with focus lets the popup close on an outside touch or
        // the back key.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());

        popupWindow.setFocusable(true);

        popupWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);

        txCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
    }

    /**
     * Inflates one row per link. Tapping a row opens the payment web view activity with that link
     * and a fixed title.
     */
    private void bindListData(LinearLayout mLinearList, List<String> list) {
        for (final String answer : list) {
            View views = LayoutInflater.from(this).inflate(
                    R.layout.item_popup_list, null);
            TextView txItem = (TextView) com.alvitra.patient.util.ViewHolder.get(views,
                    R.id.item_tx);
            txItem.setText(answer);

            views.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(GroupChatActivity.this,
                            BaseWebViewForPayActivity.class);
                    intent.putExtra(
                            "WEB_VIEW_ACTION_BAR_TITLE",
                            "链接详情");
                    intent.putExtra("WEB_VIEW_URL", answer);
                    startActivity(intent);
                }
            });
            views.setTag(answer);
            mLinearList.addView(views);
        }
    }

    /**
     * New-message notifications trigger a fetch only in the live chat, because history mode lists
     * server pages.
     */
    public void onEvent(UpdateConversationDetailEvent event) {
        if(!isShowHistoryMessage) {
            getNewMessages();
        }
    }

    /**
     * Each picked image is sent in turn as its own message.
     */
    public void onEvent(SendMessagesEvent event) {
        for (String picPath : event.getChoiceImages()) {
            sendPicMessage(picPath);
        }
    }

    /**
     * Rebuilds every row with the current row count so that changed nicknames are redrawn.
     */
    public void onEvent(UpdateNicknameEvent event) {
        loadMessagesFirst(mItems.count(), true);
    }

    /**
     * Replaces the cached room, so later own-message checks and sends use the new settings; only
     * the no-disturb icon is redrawn now.
     */
    public void onEvent(UpdateUserSettingEvent event) {
        mGroupRoom = event.getRoom();
        if (mGroupRoom.getGroupUserSettings().isNoDisturb()) {
            mNoDisturbImg.setVisibility(View.VISIBLE);
        } else {
            mNoDisturbImg.setVisibility(View.GONE);
        }
    }

    /**
     * Emoji panel events: delete backspaces the input when it isn't blank, face inserts the chosen
     * emoji, and send only records an analytics event.
     */
    public void onEvent(FaceViewEvent event) {
        if (event.getType().equals("delete_type")) {
            String content = mPostEditText.getText().toString();
            if (StringUtil.isNotBlank(content)) {
                MobclickAgent.onEvent(this, "DutyOffice_Chat_Emoticon_Delete");
                FacesView.backspace(mPostEditText);
            }
        } else if (event.getType().equals("face_type")) {
            MobclickAgent.onEvent(this, "Chat_Emoticon_Click");
            FacesView.input(mPostEditText, event.getEmojicon());
        } else if (event.getType().equals("send_type")) {
            MobclickAgent.onEvent(myHandler.activity, "Chat_Message_Sent");
        }
    }

    /**
     * Layouts the bottom input area can take, passed to setupBottomPanel.
     */
    enum BottomPanelType {
        DEFAULT, VOICE, FACE_MODE, TYPE_MODE, MORE, GIFT;
    }

    /**
     * List row for one ordinary message. prepareView binds a recycled group_chat_msg_cell to the
     * message, choosing the side, the sender name and avatar, and the sub-view for the message
     * type.
     */
    class MessageItem extends GenericListItem<Message> {

        /**
         * Bounds in dip passed to getImageSize when sizing picture bubbles.
         */
        static final int WIDTH = 160;
        static final int HEIGHT = 90;
        static final int LAYOUT = R.layout.group_chat_msg_cell;

        public MessageItem(Message data) {
            super(data, LAYOUT, true);
        }

        @Override
        public boolean isInteractive() {
            return true;
        }

        /**
         * Rows are recycled, so every sub-view is first hidden and only the one for this message's
         * type is shown again. The holder is kept in the view's tag to avoid repeated lookups.
         */
        @Override
        public void prepareView(View view) {
            super.prepareView(view);

            final ViewHolder holder;


            if (view.getTag() != null && view.getTag() instanceof ViewHolder) {
                holder = (ViewHolder) view.getTag();
            } else {
                holder = new ViewHolder(view);
            }

            // hide all view
            holder.nicknameShow.setVisibility(View.GONE);
            holder.orderView.setVisibility(View.GONE);
            holder.bcArtView.setVisibility(View.GONE);
            holder.contactView.setVisibility(View.GONE);
            holder.textView.setVisibility(View.GONE);
            holder.imageView.setVisibility(View.GONE);
            holder.appointView.setVisibility(View.GONE);
            holder.voiceView.setVisibility(View.GONE);
            holder.giftView.setVisibility(View.GONE);
            holder.customServiceView.setVisibility(View.GONE);

            final Message model = getData();
            // A message counts as the user's own when its sender pk equals the member pk in the
            // room's user settings, whichever device sent it.
            final boolean isSentByMe = Message.getPkByUserName(model.getActualSender()) == mGroupRoom.getGroupUserSettings().getMemberPk();
            boolean isDoctor = false;
            ViewGroup.LayoutParams lp = holder.imageView.getLayoutParams();
            // A sender without a member is looked up in the store. If none exists, a placeholder
            // holding only the pk is stored and attached at once, so the code below and later
            // renders have a member while getMember fetches the real one.
            if (model.getGroupMember() == null) {
                GroupMember groupMember = GroupMemberRepository.getGroupMember4MemberId(model.getActualSender());
                if (groupMember == null) {
                    long memberPk = Message.getPkByUserName(model.getActualSender());
                    groupMember = new GroupMember(memberPk);
                    model.setGroupMember(groupMember);
                    GroupMemberRepository.insertOrUpdate(groupMember);
                    getMember(model, memberPk);
                } else {
                    model.setGroupMember(groupMember);
                    setData(model);
                }

            }

            // Members whose user id starts with "doc" are drawn as doctors, with a green nickname
            // and a 1 dp green border on the left avatar.
            if (model.getGroupMember() != null
                    && model.getGroupMember().getUserId() != null
                    && model.getGroupMember().getUserId().startsWith("doc")) {
                isDoctor = true;
            }

            if (!isSentByMe) {
                holder.nicknameShow.setVisibility(View.VISIBLE);
                if (StringUtil.isNotBlank(model.getGroupMember().getNickname())) {
                    holder.nicknameShow.setText(model.getGroupMember().getNickname());
                } else {
                    // A member with a blank nickname is shown with a masked name.
                    holder.nicknameShow.setText("?****");
                }
                if (isDoctor) {
                    holder.nicknameShow.setTextColor(ResUtil.getResources().getColor(R.color.apple_green));
                } else {
                    holder.nicknameShow.setTextColor(ResUtil.getResources().getColor(R.color.text_secondary));
                }
            }

            if (isDoctor) {
                holder.avatarLeftImg.setBorderWidth(DisplayUtil.dip2px(1F));
                holder.avatarLeftImg.setBorderColor(ResUtil.getResources().getColor(R.color.green_55db00));
            } else {
                holder.avatarLeftImg.setBorderWidth(DisplayUtil.dip2px(0F));
            }

            if (model.getMessageType() == Message.MessageType.TXT) {
                holder.textView.setVisibility(View.VISIBLE);
                holder.imageView.setVisibility(View.GONE);
                holder.textView.setText(model.getText());
                holder.imageView.setImageBitmap(null);

                // Text that contains a link is underlined. The flags are set back to 0 otherwise,
                // because a recycled view may still carry the underline.
                if (HttpTextUtils.recognUrlMore(model.getText())) {
                    holder.textView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
                } else {
                    holder.textView.getPaint().setFlags(0);
                }

            } else if (model.getMessageType() == Message.MessageType.PIC) {
                holder.imageView.setVisibility(View.VISIBLE);
                // Width and height stored in the message data are fitted into the WIDTH by HEIGHT
                // bounds by getImageSize; missing values stay 0.
                int width = 0, height = 0;
                try {
                    JSONObject rawObject = new JSONObject(model.getData());
                    if (rawObject != null) {
                        width = rawObject.optInt("width");
                        height = rawObject.optInt("height");
                    }
                } catch (Exception e) {
                }
                holder.textView.setText("");
                String pic = "";
                // A remote picture is resolved through selectPic from the cached file name for its
                // URL, the thumbnail URL and the full URL; a local path is loaded as it is.
                if (model.getPic().getPicUrl().startsWith("http")) {
                    try {
                        String path = FileUtil.getImageFileName(new URL(model.getPic().getPicUrl()));
                        pic = ConversationDetailFragment.selectPic(path, model.getPic().getPicThumbnailUrl(), model.getPic().getPicUrl());
                    } catch (MalformedURLException e) {
                        LogWrapper.getInstance().e("cdf", e);
                    }
                } else {
                    pic = model.getPic().getPicUrl();
                }

                Map<String, Integer> map = ConversationDetailFragment.getImageSize(width, height, WIDTH, HEIGHT);
                lp.width = map.get("width");
                lp.height = map.get("height");
                holder.imageView.setLayoutParams(lp);
                ImageManager.imageLoader(pic, holder.imageView);
            } else if (model.getMessageType() == Message.MessageType.GFT) {
                holder.giftView.setVisibility(View.VISIBLE);
                if (getData().getGift() != null) {
                    holder.giftImage.setImageResource(Gift.getGiftImageId(getData().getGift().getGiftAmount()));
                    holder.giftAmount.setText(String.format(ResUtil.getStringRes(R.string.apple_amount), getData().getGift().getGiftAmount()));
                }
            } else if (model.getMessageType() == Message.MessageType.ORD) {
                holder.orderView.setVisibility(View.VISIBLE);
                holder.textView.setVisibility(View.GONE);
                holder.imageView.setVisibility(View.GONE);
                holder.customServiceView.setVisibility(View.GONE);
                if (model.getOrder() != null) {
                    holder.statusDesc.setText(model.getOrder().getStatusDesc());
                    holder.itemName.setText(model.getOrder().getOrderLines().getList().get(0).getItemName());
                    holder.hQuantity.setVisibility(View.GONE);
                    holder.vQuantity.setVisibility(View.GONE);
                    // The line count is known only after layout, so the quantity is placed in a
                    // post. A name that wraps is limited to two lines with hQuantity shown; a
                    // one-line name shows vQuantity instead.
                    holder.itemName.post(new Runnable() {
                        @Override
                        public void run() {
                            if (holder.itemName.getLineCount() > 1) {
                                holder.itemName.setLines(2);
                                holder.hQuantity.setVisibility(View.VISIBLE);
                                holder.hQuantity.setText(" x" + model.getOrder().getOrderLines().getList().get(0).getQuantity());
                            } else {
                                holder.itemName.setLines(1);
                                holder.vQuantity.setVisibility(View.VISIBLE);
                                holder.vQuantity.setText("x" + model.getOrder().getOrderLines().getList().get(0).getQuantity());
                            }
                        }
                    });
                }
            } else if (model.getMessageType() == Message.MessageType.CNT) {
                holder.contactView.setVisibility(View.VISIBLE);
                holder.orderView.setVisibility(View.GONE);
                holder.textView.setVisibility(View.GONE);
                holder.imageView.setVisibility(View.GONE);
                holder.customServiceDesc.setVisibility(View.GONE);
                if (model.getContact() != null) {
                    holder.doctorNameTextView.setText(model.getContact().getDoctorName());
                    holder.doctorTitleTextView.setText(model.getContact().getTitle());
                    holder.departmentTextView.setText(model.getContact().getDepartment());
                    holder.hospitalTextView.setText(model.getContact().getHospital());
                    ImageManager.imageLoader(model.getContact().getHeaderPicUrl(), holder.avatarImage, R.drawable.ic_headpic_pat_default);
                }
            } else if (model.getMessageType() == Message.MessageType.APT) {
                holder.appointView.setVisibility(View.VISIBLE);
                holder.customServiceView.setVisibility(View.GONE);
                if (model.getAppoint() != null) {
                    holder.mAppointStatusDesc.setText(model.getAppoint().getStatusDesc());
                    StringBuilder dateStr = new StringBuilder();
                    dateStr.append(model.getAppoint().getMonth()).append("月")
                            .append(model.getAppoint().getDay()).append("日").append(" ")
                            .append(model.getAppoint().getWeekdayDesc()).append(" ")
                            .append(model.getAppoint().getTimesLotDesc());
                    holder.mAppointDate.setText(dateStr.toString());

                    // The doctor's note is shown only when the appointment's status text equals
                    // the success string and the note is not blank.
                    if (ResUtil.getStringRes(R.string.appoint_success).equals(model.getAppoint().getStatusDesc())) {
                        if (StringUtil.isBlank(model.getAppoint().getDoctorMessage())) {
                            holder.mDoctorMessage.setVisibility(View.GONE);
                        } else {
                            holder.mDoctorMessage.setVisibility(View.VISIBLE);
                            holder.mDoctorMessage.setText(model.getAppoint().getDoctorMessage());
                        }
                    } else {
                        holder.mDoctorMessage.setVisibility(View.GONE);
                    }
                }
            } else if (model.getMessageType() == Message.MessageType.ART) {
                holder.bcArtView.setVisibility(View.VISIBLE);
                holder.artTitle.setText(model.getArticle().getTitle());
                holder.artMsg.setText(model.getArticle().getSummary());
                String pic = "";
                // An article shows its first picture, or the broadcast_post placeholder when its
                // picture list is empty.
                if (model.getArticle().getPics().size() > 0) {
                    pic = model.getArticle().getPics().get(0);
                }
                ImageManager.imageLoader(pic, holder.artPic, R.drawable.broadcast_post);
            } else if (model.getMessageType() == Message.MessageType.OTH) {
                CustomService customService = model.getCustomServiceMessage();
                holder.customServiceView.setVisibility(View.VISIBLE);
                holder.customServiceDesc.setText(customService.getName() + customService.getStatusDesc());
                if (StringUtil.isNotBlank(customService.getPatientMessage())) {
                    holder.customServicePatientMessage.setText(customService.getPatientMessage());
                } else {
                    holder.customServicePatientMessage.setText(R.string.no_note);
                }
            } else if (model.getMessageType() == Message.MessageType.VOE) {
                holder.voiceView.setVisibility(View.VISIBLE);
                // Bubble width grows with clip length: 7 dp per second up to 10 s, then 2 dp per
                // second. Examples: 1 s gives 70 dp, 10 s gives 133 dp and 20 s gives 153 dp; an
                // unparsable length counts as 0 and gives 63 dp.
                int voiceLength = 0;
                try {
                    voiceLength = Integer.parseInt(getData().getVoice().getVoiceLength());
                } catch (Exception e) {
                }

                ViewGroup.LayoutParams layoutParams = holder.voiceLengthView.getLayoutParams();
                if (voiceLength <= 10) {
                    layoutParams.width = DisplayUtil.dip2px(70 + (voiceLength - 1) * 7);
                } else {
                    layoutParams.width = DisplayUtil.dip2px(133 + (voiceLength - 10) * 2);
                }

                RelativeLayout.LayoutParams imageParams = (RelativeLayout.LayoutParams) holder.iv_voice_listening.getLayoutParams();

                // A null path becomes an empty one so that the comparison below can run.
                if (mLastVoicePath == null) mLastVoicePath = "";

                // The still icon is set unless this row is the clip playing (same path and
                // canPlaying false), so redraws during playback keep the animation that playVoice
                // started.
                if (canPlaying || !mLastVoicePath.equals(getData().getVoice().getVoicePath())) {
                    if (isSentByMe) {

                        holder.iv_voice_listening.setImageResource(R.drawable.recorded_s);
                    } else {
                        holder.iv_voice_listening.setImageResource(R.drawable.recorded_r);
                    }
                }

                if (isSentByMe) {
                    holder.voiceTimesLeftView.setVisibility(View.VISIBLE);
                    holder.voiceTimesRightView.setVisibility(View.GONE);
                    holder.tv_times_left.setText(voiceLength + "″ ");
                    holder.iv_read_left.setVisibility(View.GONE);
                    holder.voiceLengthView.setBackgroundResource(R.drawable.background_msg_text_right_green_d);
                    imageParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    holder.iv_voice_listening.setLayoutParams(imageParams);
                } else {
                    holder.voiceTimesLeftView.setVisibility(View.GONE);
                    holder.voiceTimesRightView.setVisibility(View.VISIBLE);
                    holder.tv_times_right.setText(voiceLength + "″");
                    // The unread dot shows only on received clips not yet played, and it is hidden
                    // for every clip in history mode.
                    if (!isShowHistoryMessage) {
                        if (model.getIsVoiceRead()) {
                            holder.iv_read_right.setVisibility(View.GONE);
                        } else {
                            holder.iv_read_right.setVisibility(View.VISIBLE);
                        }
                    } else {
                        holder.iv_read_right.setVisibility(View.GONE);
                    }


                    holder.voiceLengthView.setBackgroundResource(R.drawable.background_msg_text_left_dark_d);
                    imageParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    holder.iv_voice_listening.setLayoutParams(imageParams);
                }
            } else {
                holder.textView.setVisibility(View.VISIBLE);
                holder.imageView.setVisibility(View.GONE);
                holder.textView.setText(model.getText());
                holder.imageView.setImageBitmap(null);
            }
            // Own messages use the current patient's picture and right-hand bubble backgrounds.
            // Others use the member's picture and left-hand backgrounds, with a placeholder that
            // createCircularImageByName builds from the nickname.
            if (isSentByMe) {
                ImageManager.imageLoader(Patient.currentPatient().getPicUrl(), holder.avatarRightImg, BitmapUtil.createCircularImageByName(model.getGroupMember().getNickname(), holder.avatarRightImg));
                if (model.getMessageType() == Message.MessageType.ORD) {
                    holder.orderView.setBackgroundResource(R.drawable.background_msg_ord_right_green_white);
                } else if (model.getMessageType() == Message.MessageType.APT) {
                    holder.appointView.setBackgroundResource(R.drawable.background_msg_ord_right_green_white);
                } else if (model.getMessageType() == Message.MessageType.GFT) {
                    holder.giftView.setBackgroundResource(R.drawable.background_msg_ord_right_green_white);
                } else if (model.getMessageType() == Message.MessageType.OTH) {
                    holder.customServiceView.setBackgroundResource(R.drawable.background_msg_ord_right_green_white);
                } else {
                    holder.textView.setTextColor(ResUtil.getResources().getColor(R.color.text_white));
                    holder.textView.setBackgroundResource(R.drawable.background_msg_text_right_green);
                }
            } else {
                ImageManager.imageLoader(model.getGroupMember().getHeaderPicUrl(), holder.avatarLeftImg, BitmapUtil.createCircularImageByName(model.getGroupMember().getNickname(), holder.avatarLeftImg));
                if (model.getMessageType() == Message.MessageType.ORD) {
                    holder.orderView.setBackgroundResource(R.drawable.background_msg_ord_left_green_white);
                } else if (model.getMessageType() == Message.MessageType.CNT) {
                    holder.contactView.setBackgroundResource(R.drawable.background_msg_ord_left_green_white);
                } else if (model.getMessageType() == Message.MessageType.APT) {
                    holder.appointView.setBackgroundResource(R.drawable.background_msg_ord_left_green_white);
                } else if (model.getMessageType() == Message.MessageType.OTH) {
                    holder.customServiceView.setBackgroundResource(R.drawable.background_msg_ord_left_green_white);
                } else if (model.getMessageType() == Message.MessageType.ART) {
                    holder.bcArtView.setBackgroundResource(R.drawable.background_msg_text_left_dark);
                } else if (model.getMessageType() != Message.MessageType.GFT) {
                    holder.textView.setTextColor(ResUtil.getResources().getColor(R.color.text_black));
                    holder.textView.setBackgroundResource(R.drawable.background_msg_text_left_dark);
                }
            }

            // The padding views push the bubble to one side: own messages show the left padding
            // and the right avatar, others the opposite.
            holder.left.setVisibility(isSentByMe ? View.VISIBLE : View.GONE);
            holder.right.setVisibility(isSentByMe ? View.GONE : View.VISIBLE);
            holder.avatarRightImg.setVisibility(isSentByMe ? View.VISIBLE : View.GONE);
            holder.avatarLeftImg.setVisibility(isSentByMe ? View.GONE : View.VISIBLE);

            // Failed sends carry the fed_0 marker; the resend and error icons appear only on the
            // sender's own rows.
            if ("fed_0".equals(model.getMpk())) {
                if (isSentByMe) {
                    holder.reSendView.setVisibility(View.VISIBLE);
                } else {
                    holder.reSendView.setVisibility(View.GONE);
                }
            } else {
                holder.reSendView.setVisibility(View.GONE);
            }
            if ("fed_0".equals(model.getMpk())) {
                holder.sendErrorLeft.setVisibility(isSentByMe ? View.VISIBLE : View.GONE);
            } else {
                holder.sendErrorLeft.setVisibility(View.GONE);
            }
            holder.content.setGravity(isSentByMe ? Gravity.RIGHT : Gravity.LEFT);

            // Returning false leaves a long press on the voice bubble unconsumed.
            holder.voiceLengthView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return false;
                }
            });
            // Tapping a clip, after storage permission when
            // SystemServiceUtil.isGreaterThanTLevelM() holds, hides the unread dots and warns if
            // earpiece mode is on. An unplayed clip is marked read in storage and on the item, and
            // initVoice then starts or stops playback.
            holder.voiceLengthView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {

                    if (SystemServiceUtil.isGreaterThanTLevelM()) {
                        PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(GroupChatActivity.this, new String[]{
                                        Manifest.permission.READ_EXTERNAL_STORAGE
                                },
                                new PermissionsResultAction() {
                                    @Override
                                    public void onGranted() {
                                        mAdapter.notifyDataSetChanged();
                                        holder.iv_read_left.setVisibility(View.GONE);
                                        holder.iv_read_right.setVisibility(View.GONE);
                                        if (Preference.isFlag("MEDIA_MODE_IN_CALL")) {
                                            Toast.makeText(getApplicationContext(), "当前为听筒播放模式", Toast.LENGTH_SHORT).show();
                                        }
                                        if (!model.getIsVoiceRead()) {
                                            MessageRepository.setRead(model.getMpk());
                                            model.setIsVoiceRead(true);
                                            MessageItem.this.setData(model);
                                            mAdapter.notifyDataSetChanged();
                                        }
                                        initVoice(holder.iv_voice_listening, MessageItem.this.getData().getVoice().getVoicePath(), isSentByMe);
                                    }

                                    @Override
                                    public void onDenied(String permission) {
                                        String message = String.format(Locale.getDefault(), getString(R.string.message_denied), permission);
                                        ToastUtil.showShort(GroupChatActivity.this, message);
                                    }
                                });
                    } else {
                        mAdapter.notifyDataSetChanged();
                        holder.iv_read_left.setVisibility(View.GONE);
                        holder.iv_read_right.setVisibility(View.GONE);
                        if (Preference.isFlag("MEDIA_MODE_IN_CALL")) {
                            Toast.makeText(getApplicationContext(), "当前为听筒播放模式", Toast.LENGTH_SHORT).show();
                        }
                        if (!model.getIsVoiceRead()) {
                            MessageRepository.setRead(model.getMpk());
                            model.setIsVoiceRead(true);
                            MessageItem.this.setData(model);
                            mAdapter.notifyDataSetChanged();
                        }
                        initVoice(holder.iv_voice_listening, MessageItem.this.getData().getVoice().getVoicePath(), isSentByMe);

                    }
                }
            });

            // Opens the zoom viewer on this picture. In history mode the gathered mPics4Pic list
            // is also placed in the application session under tag_picture_list.
            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MobclickAgent.onEvent(getApplicationContext(), "Chat_Pic_Message_Select");

                    Intent intent = new Intent(GroupChatActivity.this, PictureAlbumZoomActivity.class);
                    intent.putExtra("TAG_PIC", model.getPic().getPicUrl());
                    intent.putExtra("TAG_TS", model.getTs());
                    intent.putExtra("CHAT_ID", model.getChatId());
                    intent.putExtra("where_do_you_come_from", PictureAlbumZoomActivity.FromWhere.GROUPCHAT.name());
                    intent.putExtra("is_in_history", isShowHistoryMessage);
                    if (isShowHistoryMessage) {
                        MyApplication.getInstance().session.put("tag_picture_list", mPics4Pic);
                    }
                    startActivity(intent);
                }
            });

            // A resend asks for confirmation when the network is up. It posts with isReload true,
            // so updateMessage does not read the position passed, and a successful resend rebuilds
            // the list.
            holder.sendErrorLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MobclickAgent.onEvent(getApplicationContext(), "Chat_Resend_Message_Select");
                    if (SystemServiceUtil.checkNetworkStatus(getApplicationContext())) {
                        KKHAlertDialogFragment alert = new KKHAlertDialogFragment();
                        alert.setMessage(ResUtil.getStringRes(R.string.confirm_send_msg_service));
                        alert.setNegativeButtonText("取消");
                        alert.setPositiveButtonText("确定");
                        alert.setPositiveButton(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (MessageItem.this.getData().getMessageType() == Message.MessageType.TXT) {
                                    postSendMessage(MessageItem.this.getData(), mItems.count() - 1, true);
                                } else if (MessageItem.this.getData().getMessageType() == Message.MessageType.PIC) {
                                    postSendMessage(MessageItem.this.getData(), 0, true);
                                } else if (MessageItem.this.getData().getMessageType() == Message.MessageType.GFT) {
                                    postSendMessage(MessageItem.this.getData(), 0, true);
                                }
                            }
                        });
                        alert.setSupportCancel(true);
                        getFragmentManager().beginTransaction().add(alert, "ALERT").commit();
                    } else {
                        holder.sendErrorLeft.setEnabled(true);
                        Toast.makeText(getApplicationContext(), "请检查网络", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            // Tapping text lists any links it contains in a bottom popup through showPopWindow.
            holder.textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean isPop = true;
                    for (Message.MessageType type : Message.MessageType.values()) {
                        if (model.getMessageType() == type) {
                            isPop = false;
                        }
                    }
                    if (isPop) {
                        KKHAlertDialogFragment alert = new KKHAlertDialogFragment();
                        alert.setMessage(ResUtil.getStringRes(R.string.type_not_supported));
                        alert.setPositiveButtonText("返回");
                        alert.setPositiveButton(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        alert.setSupportCancel(false);
                        getFragmentManager().beginTransaction().add(alert, "ALERT").commit();
                    }
                    LinkedList<String> mStringList = HttpTextUtils.recognUrl(holder.textView.getText().toString());
                    if (mStringList != null && mStringList.size() > 0) {
                        showPopWindow(mStringList);
                    }
                }
            });
            // A long press opens the copy menu and consumes the event.
            holder.textView.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    showMenu(holder.textView);
                    return true;
                }
            });
        }

        /**
         * Looks up every sub-view of group_chat_msg_cell once, so rebinding a recycled row costs
         * no further findViewById calls.
         */
        class ViewHolder {
            View left;
            View right;
            ImageView avatarRightImg;
            RoundedImageView avatarLeftImg;
            TextView nicknameShow;
            ImageView sendErrorLeft;
            View reSendView;
            LinearLayout content;
            ImageView imageView;
            HttpTextView textView;

            // order view
            View orderView;
            TextView itemName;
            TextView hQuantity;
            TextView vQuantity;
            TextView statusDesc;

            //art view
            View bcArtView;
            TextView artTitle;
            TextView artMsg;
            ImageView artPic;

            // Contact view
            View contactView;
            ImageView avatarImage;
            TextView doctorNameTextView;
            TextView doctorTitleTextView;
            TextView departmentTextView;
            TextView hospitalTextView;

            // Appoint view
            View appointView;
            TextView mAppointStatusDesc;
            TextView mAppointDate;
            TextView mDoctorMessage;

            //Voice view
            View voiceView;
            RelativeLayout voiceLengthView;
            View voiceTimesLeftView;
            View voiceTimesRightView;
            ImageView iv_read_left;
            TextView tv_times_left;
            ImageView iv_read_right;
            TextView tv_times_right;
            ImageView iv_voice_listening;

            // Gift view
            View giftView;
            ImageView giftImage;
            TextView giftAmount;

            // Custom Service view
            View customServiceView;
            TextView customServiceDesc;
            TextView customServicePatientMessage;

            ViewHolder(View v) {
                left = v.findViewById(R.id.leftpadding);
                right = v.findViewById(R.id.rightpadding);
                avatarRightImg = (ImageView) v.findViewById(R.id.avatar_right_img);
                avatarLeftImg = (RoundedImageView) v.findViewById(R.id.avatar_left_img);
                nicknameShow = (TextView) v.findViewById(R.id.nickname_show);
                sendErrorLeft = (ImageView) v.findViewById(R.id.send_error_left);
                reSendView = v.findViewById(R.id.re_send_view);
                content = (LinearLayout) v.findViewById(R.id.content);
                imageView = (ImageView) v.findViewById(R.id.image);
                textView = (HttpTextView) v.findViewById(R.id.text);

                // Order bind data
                orderView = v.findViewById(R.id.order_view);
                itemName = (TextView) v.findViewById(R.id.item_name);
                hQuantity = (TextView) v.findViewById(R.id.quantity_h);
                vQuantity = (TextView) v.findViewById(R.id.quantity_v);
                statusDesc = (TextView) v.findViewById(R.id.status_desc);

                // Article bind data
                bcArtView = v.findViewById(R.id.article_layout);
                artTitle = (TextView) v.findViewById(R.id.article_title);
                artMsg = (TextView) v.findViewById(R.id.article_msg);
                artPic = (ImageView) v.findViewById(R.id.article_pic);

                // Contact bind data
                contactView = v.findViewById(R.id.contact_view);
                avatarImage = (ImageView) v.findViewById(R.id.avatar);
                doctorNameTextView = (TextView) v.findViewById(R.id.doctor_name);
                doctorTitleTextView = (TextView) v.findViewById(R.id.doctor_title);
                departmentTextView = (TextView) v.findViewById(R.id.department);
                hospitalTextView = (TextView) v.findViewById(R.id.hospital);

                appointView = v.findViewById(R.id.appoint_view);
                mAppointStatusDesc = (TextView) v.findViewById(R.id.appoint_status_desc);
                mAppointDate = (TextView) v.findViewById(R.id.appoint_date);
                mDoctorMessage = (TextView) v.findViewById(R.id.doctor_message);

                voiceView = v.findViewById(R.id.voice_view);
                voiceLengthView = (RelativeLayout) v.findViewById(R.id.voice_length);
                voiceTimesLeftView = v.findViewById(R.id.voice_times_left);
                voiceTimesRightView = v.findViewById(R.id.voice_times_right);
                iv_read_left = (ImageView) v.findViewById(R.id.iv_read_left);
                tv_times_left = (TextView) v.findViewById(R.id.tv_times_left);
                iv_read_right = (ImageView) v.findViewById(R.id.iv_read_right);
                tv_times_right = (TextView) v.findViewById(R.id.tv_times_right);
                iv_voice_listening = (ImageView) v.findViewById(R.id.iv_voice_listening);

                giftView = v.findViewById(R.id.gift_view);
                giftImage = (ImageView) v.findViewById(R.id.gift_image);
                giftAmount = (TextView) v.findViewById(R.id.gift_amount);

                customServiceView = v.findViewById(R.id.custom_service_view);
                customServiceDesc = (TextView) v.findViewById(R.id.custom_service_desc);
                customServicePatientMessage = (TextView) v.findViewById(R.id.message_for_doctor_show);
                // Storing the holder in the tag is what lets prepareView reuse it when the row is
                // recycled.
                v.setTag(this);
            }
        }
    }
}
