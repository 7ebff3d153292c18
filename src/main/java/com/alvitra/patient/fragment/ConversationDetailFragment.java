package com.alvitra.patient.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.SpeechRecognizer;
import com.alvitra.patient.MyApplication;
import com.alvitra.patient.R;
import com.alvitra.patient.activity.DoctorDetailActivity;
import com.alvitra.patient.config.Preference;
import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.greenDao.Doctor;
import com.alvitra.patient.greenDao.Message;
import com.alvitra.patient.greenDao.repository.ConversationRepository;
import com.alvitra.patient.greenDao.repository.DoctorRepository;
import com.alvitra.patient.greenDao.repository.MessageRepository;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.http.KKHVolleyClient;
import com.alvitra.patient.receiver.NetworkStateReceiver;
import com.alvitra.patient.ui.PullToRefreshListView;
import com.alvitra.patient.ui.XListViewFooter;
import com.alvitra.patient.ui.XListViewHeader;
import com.alvitra.patient.utility.BitmapUtil;
import com.alvitra.patient.utility.ImageManager;
import com.alvitra.patient.utility.StringUtil;
import com.alvitra.patient.utility.ToastUtil;
import com.alvitra.patient.widget.ComplexListItemCollection;
import com.alvitra.patient.widget.GenericListAdapter;
import com.alvitra.patient.widget.GenericListItem;
import com.umeng.analytics.MobclickAgent;
import java.util.List;
import org.json.JSONObject;

import zhy.com.highlight.HighLight;

public class ConversationDetailFragment extends BaseFragment implements View.OnClickListener, MenuItem.OnMenuItemClickListener, NetworkStateReceiver.Listener {

    public static final String               CONVERSATION_DETAIL_FRAGMENT   = "CONVERSATION_DETAIL_FRAGMENT";
    public static final String               CATEGORY_P2D                   = "P2D";
    public static final String               RATE_LIST_IS_SKIP              = "RATE_LIST_IS_SKIP";
    private static final String              CONVERSATION_DETAIL_RATE_POPUP = "CONVERSATION_DETAIL_RATE_POPUP";
    ComplexListItemCollection<GenericListItem> mItems                  = new ComplexListItemCollection<GenericListItem>();
    /**
     * The adapter wraps mItems itself, so any change to mItems shows up in the list. It also
     * survives view recreation, which is what the isCreate branch relies on.
     */
    GenericListAdapter                       mAdapter                       = new GenericListAdapter(mItems);
    PullToRefreshListView                    mListView;

    private AudioManager                     audioManager;

    String                                   mChatId;

    View                                     mTipLayout;
    View                                     mPopView;
    TextView                                 mTipShow;
    EditText                                 mPostEditText;
    ImageView                                mInput_attach;

    View                                     mLL_msg_more;
    TextView                                 mMore_photo, mMore_camera;

    ImageView                                mGiftImg;
    View                                     mGiftLayout;
    TextView                                 mGiftAmountTv, mGiftSenderNumTv;
    View                                     mGiftSenderTipsView;

    TextView                                 mGift1View;
    TextView                                 mGift2View;
    TextView                                 mGift3View;
    TextView                                 mGift4View;
    TextView                                 mGift5View;
    TextView                                 mGift6View;
    TextView[]                               giftViewArray;
    int[]                                    giftsArray;

    /**
     * The entries are index-aligned with GIFT_DRAWABLE_ARRAY_ALPHA and giftViewArray.
     */
    static final int[]                       GIFT_DRAWABLE_ARRAY            = {R.drawable.gift_1, R.drawable.gift_2, R.drawable.gift_3,
            R.drawable.gift_4, R.drawable.gift_5, R.drawable.gift_6};
    static final int[]                       GIFT_DRAWABLE_ARRAY_ALPHA      = {R.drawable.gift_1_alpha, R.drawable.gift_2_alpha,
            R.drawable.gift_3_alpha, R.drawable.gift_4_alpha, R.drawable.gift_5_alpha, R.drawable.gift_6_alpha};

    ImageView                                mVoiceBtn;
    ImageView                                mVoiceVolumeImg;
    private String                           mLastVoicePath;

    boolean                                  isGiftTip;

    /**
     * These send-permission codes are a separate set from the request codes below.
     * TAKE_PHOTO_REQUEST sharing the value 100 does not matter.
     */
    private static final int                 CAN_SEND_FREE_SERVICE          = 100;
    private static final int                 CAN_SEND_FREE_MESSAGE          = 101;
    private static final int                 CAN_SEND_CHARGED_MESSAGE       = 102;
    private static final int                 CAN_NOT_SEND_UNABLE_SERVICE    = 500;
    private static final int                 CAN_NOT_SEND_CHARGE_CHANGE     = 400;
    private static final int                 CAN_NOT_SEND_NO_AGREE          = 401;
    private static final int                 CAN_NOT_SEND_GIFT_NOT_ENOUGH   = 402;

    private static final int                 DEFAULT_MESSAGE_COUNT_FROM_TYPE_IS_DOCTOR = 5;

    Message                                  lastMessage;
    long                                     beforePk;

    String                                   mTempFilePath;
    Uri                                      mTempFileUri;                                            // 拍照的文件
    static final int                         TAKE_PHOTO_REQUEST             = 100;
    static final int                         PICK_PHOTO_REQUEST             = 101;

    Button                                   mSendBtn;
    SpeechRecognizer                         mSpeechRecognizer;
    RecognizerListener                       mRecoListener;
    View                                     mVoiceInputLayout;
    View                                     mFaceView;
    ImageView                                mFaceModeImg;
    ImageView                                mTypeModeImg;
    ImageView                                mFlashAppleNewFeature;
    ImageView                                mFlashAppleRedDot;

    MediaPlayer                              mMediaPlayer;

    boolean                                  isSendingIn;
    int                                      giftAmount;

    boolean                                  isLoadMessage;

    HighLight                                hightLight;

    NetworkStateReceiver                     networkStateReceiver;

    public static final int                  DEFAULT_MESSAGE_PAGE_SIZE      = 20;
    // 用来保存已加载信息数
    int                                      mMessageCount                  = 0;

    int                                      mVisibleItemCount;

    boolean                                  isLoadingMessages;

    /**
     * This starts false so a short conversation fills from the top. onScroll flips it once and
     * never back.
     */
    boolean                                  isStackFromBottom              = false;

    long                                     mDoctorId;

    boolean                                  isFirstTimeCheck               = true;

    Doctor                                   doctor;

    // 是否支持继续播放下一条语音
    private boolean                          canPlaying                     = true;
    private XListViewHeader headerView;
    private XListViewFooter footView;

    enum BottomPanelType {
        DEFAULT, VOICE, FACE_MODE, TYPE_MODE, MORE, GIFT
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 输入法弹出时调整窗口大小
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // The fragment needs a CHAT_ID argument, and the doctor id is derived from it.
        mChatId = getArguments().getString("CHAT_ID");

        mDoctorId = Message.getPkByUserName(mChatId);
        doctor = DoctorRepository.getDoctorForId(mDoctorId);

        // When the doctor is not cached, details are fetched. Until then initActionBar skips the
        // title and avatar, because doctor is null.
        if (doctor == null) {
            getDoctorDetail();
        }

        // The camera target URI is kept across recreation, so the photo result can still find the
        // file it was written to.
        if (savedInstanceState != null) {
            mTempFileUri = (Uri) savedInstanceState.getParcelable("mTempFileUri");
        }

        // Local messages are deleted every time the fragment is created.
        MessageRepository.deleteLocalMessage();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The URI is only stored once a photo has been requested.
        if (mTempFileUri != null) {
            outState.putParcelable("mTempFileUri", mTempFileUri);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null parent means the root's layout_* attributes are not applied.
        View view = inflater.inflate(R.layout.conversation_msg_list, null);

        initViews(view);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A draft made only of whitespace is stored as an empty string, so it is not restored as a
        // draft next time.
        if (StringUtil.isNotBlank(mPostEditText.getText().toString())) {
            ConversationRepository.setDraftText(mChatId, mPostEditText.getText().toString());
        } else {
            ConversationRepository.setDraftText(mChatId, "");
        }
    }

    private void initViews(View view) {
        mListView = (PullToRefreshListView) view.findViewById(R.id.list);
        headerView = new XListViewHeader(getActivity());
        footView = new XListViewFooter(getActivity());

        mSendBtn = (Button) view.findViewById(R.id.send_btn);
        mSendBtn.setOnClickListener(this);
        mInput_attach = (ImageView) view.findViewById(R.id.input_attach);
        mInput_attach.setOnClickListener(this);

        mMore_photo = (TextView) view.findViewById(R.id.more_photo);
        mMore_photo.setOnClickListener(this);

        mMore_camera = (TextView) view.findViewById(R.id.more_camera);
        mMore_camera.setOnClickListener(this);

        mLL_msg_more = view.findViewById(R.id.more_layout);

        mGiftImg = (ImageView) view.findViewById(R.id.input_gift);
        mGiftLayout = view.findViewById(R.id.gift_layout);
        mGiftImg.setOnClickListener(this);
        mTipLayout = (View) view.findViewById(R.id.tip_layout);
        mTipShow = (TextView) view.findViewById(R.id.tip_show);
        mPopView = (View) view.findViewById(R.id.pop_layout);
        mTipLayout.setOnClickListener(this);

        mGiftAmountTv = (TextView) view.findViewById(R.id.my_gift_amount);
        mGiftSenderNumTv = (TextView) view.findViewById(R.id.tips_gift_sender_amount);
        mGiftSenderTipsView = (View) view.findViewById(R.id.tips_gift_sender_layout);

        mVoiceInputLayout = (View) view.findViewById(R.id.voice_input_layout);
        mVoiceBtn = (ImageView) view.findViewById(R.id.voice_btn);
        mVoiceVolumeImg = (ImageView) view.findViewById(R.id.voice_volume_img);

        view.findViewById(R.id.why_send_layout).setOnClickListener(this);
        view.findViewById(R.id.fast_apple_layout).setOnClickListener(this);
        view.findViewById(R.id.clear_btn).setOnClickListener(this);
        view.findViewById(R.id.finish_btn).setOnClickListener(this);
        view.findViewById(R.id.voice_input).setOnClickListener(this);
        mVoiceBtn.setOnClickListener(this);

        mGift1View = (TextView) view.findViewById(R.id.gift_1);
        mGift2View = (TextView) view.findViewById(R.id.gift_2);
        mGift3View = (TextView) view.findViewById(R.id.gift_3);
        mGift4View = (TextView) view.findViewById(R.id.gift_4);
        mGift5View = (TextView) view.findViewById(R.id.gift_5);
        mGift6View = (TextView) view.findViewById(R.id.gift_6);

        mGift1View.setOnClickListener(this);
        mGift2View.setOnClickListener(this);
        mGift3View.setOnClickListener(this);
        mGift4View.setOnClickListener(this);
        mGift5View.setOnClickListener(this);
        mGift6View.setOnClickListener(this);

        mFlashAppleNewFeature = (ImageView) view.findViewById(R.id.fast_apple_new_feature_img);
        mFlashAppleRedDot = (ImageView) view.findViewById(R.id.flash_apple_red_dot);
        if (!Preference.isFlag("tag_flash_apple_new_feature")) {
            mFlashAppleRedDot.setVisibility(View.VISIBLE);
            mFlashAppleNewFeature.setVisibility(View.VISIBLE);
        } else {
            mFlashAppleNewFeature.setVisibility(View.GONE);
            mFlashAppleRedDot.setVisibility(View.GONE);
        }

        mFaceView = view.findViewById(R.id.face_view);
        mFaceView.setVisibility(View.GONE);

        mFaceModeImg = (ImageView) view.findViewById(R.id.face_mode);
        mTypeModeImg = (ImageView) view.findViewById(R.id.type_mode);
        mFaceModeImg.setOnClickListener(this);
        mTypeModeImg.setOnClickListener(this);

        // The order must match GIFT_DRAWABLE_ARRAY and GIFT_DRAWABLE_ARRAY_ALPHA, which are
        // indexed the same way with 6 entries each.
        giftViewArray = new TextView[]{mGift1View, mGift2View, mGift3View, mGift4View, mGift5View, mGift6View};

        // 文本框
        mPostEditText = (EditText) view.findViewById(R.id.postText);
        // The draft is restored before the TextWatcher is attached, so afterTextChanged does not
        // fire for it. That is why the send button is switched on by hand here. Any exception from
        // the lookup is swallowed and leaves the box empty.
        try {
            String conversationDraft = ConversationRepository.getDraftText(mChatId);
            if (StringUtil.isNotBlank(conversationDraft)) {
                mPostEditText.setText(conversationDraft);
                mPostEditText.setSelection(conversationDraft.length());
                mInput_attach.setVisibility(View.GONE);
                mSendBtn.setVisibility(View.VISIBLE);
                mSendBtn.setEnabled(true);
            }
        } catch (Exception e) {

        }
        mPostEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every edit is saved as the draft right away, even whitespace-only text.
                // onDestroyView then saves blank text as an empty string.
                ConversationRepository.setDraftText(mChatId, s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                if (StringUtil.isNotBlank(s.toString())) {
                    mInput_attach.setVisibility(View.GONE);
                    mSendBtn.setVisibility(View.VISIBLE);
                    mSendBtn.setEnabled(true);
                } else {
                    mInput_attach.setVisibility(View.VISIBLE);
                    mSendBtn.setVisibility(View.GONE);
                    mSendBtn.setEnabled(false);
                }
            }
        });

        mPostEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focus and click both open typing mode. A click on a box that already has focus
                // does not fire onFocusChange, so the click handler is needed too.
                if (hasFocus) {
                    setupBottomPanel(BottomPanelType.TYPE_MODE);
                    scrollMyListViewToBottom();
                }
            }
        });

        mPostEditText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(getActivity(), "Chat_Input_Text_Select");
                setupBottomPanel(BottomPanelType.TYPE_MODE);
                scrollMyListViewToBottom();
            }
        });

        // 列表
        mListView.setOnScrollListener(new PullToRefreshListView.OnXScrollListener() {

            @Override
            public void onXScrolling(View view) {

            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Reaching the top row asks for older messages. Scroll callbacks keep firing while
                // the top row stays visible, so the isLoadingMessages check stops a second load
                // from starting while one is already running.
                if (firstVisibleItem == 0 && !isLoadingMessages) {
                    loadMoreMessages();
                }
                // This switch runs once. After the collection holds more items than the list
                // reports, the list stacks from the bottom and jumps to the newest message. The
                // flag is never reset here, so later scroll events cannot trigger it again.
                if (totalItemCount != 0 && mItems.count() > totalItemCount && !isStackFromBottom ) {
                    isStackFromBottom = true;
                    mListView.setStackFromBottom(isStackFromBottom);
                    scrollMyListViewToBottom();
                }
            }
        });

        view.findViewById(R.id.medical_record).setOnClickListener(this);
        view.findViewById(R.id.faster_message).setOnClickListener(this);
    }

    private void initActionBar() {
        // This falls back to the fragment's own activity when myHandler has none.
        Activity activity = myHandler.getActivity();

        if (activity == null) {
            activity = getActivity();
        }
        ImageView mRightView = (ImageView) activity.findViewById(R.id.right_img);

        mRightView.setVisibility(View.VISIBLE);
        if (doctor != null) {
            // Names longer than 7 characters are cut down. A 10-character name shows its first 7
            // characters plus "...", while a name of exactly 7 is shown whole.
            int length = doctor.getName().length();
            String doctorName = doctor.getName();
            if (length > 7) {
                doctorName = String.format("%s...", doctorName.substring(0, 7));
            }
            activity.setTitle(doctorName);
            ImageManager.imageLoader(doctor.getPicUrl(), mRightView, BitmapUtil.createCircularImageByName(doctor.getName(), mRightView));
        }
        ImageView mLeftView = (ImageView) activity.findViewById(R.id.left);
        // The anonymous listener below needs a final copy of the reassigned activity variable.
        final Activity finalActivity = activity;

        mLeftView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        activity.findViewById(R.id.right_show).setVisibility(View.GONE);
        // The avatar is hidden for the service account. INVISIBLE keeps its space in the action
        // bar, unlike GONE.
        if (MyApplication.getInstance().getKKHServicePK() == mDoctorId) {
            mRightView.setVisibility(View.INVISIBLE);
        } else {
            mRightView.setVisibility(View.VISIBLE);
        }

        mRightView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(getActivity(), "Chat_Doctor_TopRightCorner_Select");
                Intent intent = new Intent(finalActivity, DoctorDetailActivity.class);
                intent.putExtra("DOCTOR_ID", mDoctorId);
                startActivity(intent);
            }
        });
    }

    private void loadMoreMessages() {
        // The guard is checked again because loadMoreMessages can be reached from more than one
        // place. It sets the flag before doing any work, so a re-entrant call returns at once.
        if (!this.isLoadingMessages) {
            this.isLoadingMessages = true;
            // Paging only happens while pull-refresh is enabled. onActivityCreated turns it on, so
            // turning it off also stops loading older messages.
            if (mListView.getPullRefreshEnable()) {
                // Older messages are read from the local store a page at a time: 20 per page, with
                // mMessageCount saying how many are already loaded. An empty page means the local
                // store is used up, and the request falls through to loadMessageHistory.
                List<Message> messageList = MessageRepository.getMessagesByPage(mChatId, DEFAULT_MESSAGE_PAGE_SIZE, mMessageCount );
                if (messageList.size() == 0) {
                    loadMessageHistory();
                } else {
                    addMoreMessages(messageList);
                }
            }
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The flash message goes out only on the first visit to each doctor, and never for the
        // service account. The doctor id is written to the bucket before sending, so a failed send
        // is not retried on the next visit.
        if (MyApplication.getInstance().getKKHServicePK() != mDoctorId) {
            boolean firstFlashMessageDoctorId = Preference.hasValueInBucket("first_in_conversation_with_flash_message", String.valueOf(mDoctorId));
            if (!firstFlashMessageDoctorId) {
                Preference.putInBucket("first_in_conversation_with_flash_message", String.valueOf(mDoctorId));
                sendFlashMessage();
            }
        }

        mListView.setHeaderView(headerView);
        mListView.setFooterView(footView);
        mListView.setPullRefreshEnable(true);
        mListView.setPullLoadEnable(false);
        initActionBar();

        initSendGiftView();

        // The gift sender count is not shown for the service account.
        if (mDoctorId != MyApplication.getInstance().getKKHServicePK()) {
            getGiftSenderQuantity();
        }

        // The application context is used here so the AudioManager does not hold on to the
        // activity.
        audioManager = (AudioManager) MyApplication.getInstance().getSystemService(Context.AUDIO_SERVICE);
        setCallMode();

        mListView.setDivider(null);
        registerForContextMenu(mListView);
        // A fresh fragment loads the first page and then asks for new messages. Otherwise mAdapter
        // still holds mItems from before, and it is only reattached and scrolled to the bottom.
        if (!isCreate) {
            // The rate popup is only checked once the doctor has sent at least 5 messages, and
            // never for the service account.
            if (MessageRepository.getCountFromTypeIsDoctor(mDoctorId) >= DEFAULT_MESSAGE_COUNT_FROM_TYPE_IS_DOCTOR && mDoctorId != MyApplication.getInstance().getKKHServicePK()) {
                checkPopupRateDialog();
            }
            loadMessagesFirst(DEFAULT_MESSAGE_PAGE_SIZE,false);
            getNewMessages();
        } else {
            mListView.setAdapter(mAdapter);
            scrollMyListViewToBottom();
        }

        // 调用主动请求
        checkMessageCharge(null);
    }
    
    private void postMessageChargeAgree(final Message message,final boolean isReload ,final boolean isSendMessage) {
        KKHVolleyClient conn = KKHVolleyClient.newConnection(String.format("doctors/%d/message_charge/agree/", mDoctorId));
        conn.addParameter("patient_pk", Patient.getPK()).doPost(new KKHIOAgent() {

            @Override
            public void success(JSONObject json) {
                // After agreement the charge check runs again, but only when a message is waiting.
                // It gets that message so the check can go on and send it.
                if(isSendMessage){
                    checkMessageCharge(message);
                }
            }

            @Override
            public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                // Only non-blank server messages are shown as a toast.
                if (StringUtil.isNotBlank(errorMsgToUser)) {
                    ToastUtil.showShort(errorMsgToUser);
                }
            }
        });
    }

    
    private void showPostEditTextHint(int giftAmount){
        // For example, giftAmount 3 gives the hint "需付3个苹果/条".
        mPostEditText.setHint(String.format("需付%d个苹果/条", giftAmount));
    }
    
    private void clearPostEditTextHint(){
        mPostEditText.setHint("");
    }
    
    /**
     * 1xx codes allow sending and 4xx/500 codes block it. Any code where a price applies shows it
     * as the hint, while free or unavailable service clears the hint. A code not listed leaves the
     * current hint as it is.
     */
    private void setPostEditTextHint(int canSendFlag ,int giftAmount){
        switch (canSendFlag) {
        case CAN_SEND_CHARGED_MESSAGE:
            showPostEditTextHint(giftAmount);
            break;
        case CAN_NOT_SEND_GIFT_NOT_ENOUGH:
            showPostEditTextHint(giftAmount);
            break;
        case CAN_NOT_SEND_NO_AGREE:
            showPostEditTextHint(giftAmount);
            break;
        case CAN_NOT_SEND_CHARGE_CHANGE:
            showPostEditTextHint(giftAmount);
            break;
        case CAN_SEND_FREE_SERVICE:
            clearPostEditTextHint();
            break;
        case CAN_SEND_FREE_MESSAGE:
            clearPostEditTextHint();
            break;
        case CAN_NOT_SEND_UNABLE_SERVICE:
            clearPostEditTextHint();
            break;
        }
    }


}
