/*
 * Runs one patient-to-doctor chat screen. It reads stored messages from the local repository in
 * pages, adds new and older messages fetched from the server, and draws each message type as a
 * bubble or a system row through a shared list model and adapter. An outgoing text, picture or
 * gift is first stored, then added to the list, then posted. The reply either gives it a server
 * key and timestamp or marks it failed with the fed_0 key so its bubble offers resend. Texts first
 * pass a charge check whose status code sends them, opens a consent or price dialog, or offers
 * gift purchase. Fields such as mItems, lastMessage, mMessageCount, giftAmount and isLoadMessage
 * link these paths.
 */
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
import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.MediaStore;
import android.widget.RelativeLayout;
import com.anthonycr.grant.PermissionsManager;
import com.anthonycr.grant.PermissionsResultAction;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.alvitra.patient.dialog.KKHAlertDialogFragment;
import com.alvitra.patient.log.LogWrapper;
import com.alvitra.patient.model.Gift;
import com.alvitra.patient.utility.DisplayUtil;
import com.alvitra.patient.utility.MyHandlerManager;
import com.alvitra.patient.utility.ResUtil;
import com.alvitra.patient.utility.SystemServiceUtil;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;
import org.json.JSONArray;
import org.json.JSONException;
import com.alvitra.patient.activity.BuyGiftsActivity;
import com.alvitra.patient.activity.DoctorRateActivity;
import com.alvitra.patient.greenDao.ObjectTs;
import com.alvitra.patient.greenDao.repository.ObjectTsRepository;
import com.alvitra.patient.http.DownLoadVoiceTask;
import com.alvitra.patient.http.MessageIOAgent;
import com.alvitra.patient.utility.DateTimeUtil;
import java.util.ArrayList;
import com.alvitra.patient.activity.BaseWebViewActivity;
import com.alvitra.patient.activity.ConversationChoosePicsActivity;
import com.alvitra.patient.activity.FastAppleActivity;
import com.alvitra.patient.activity.FasterMessagePaymentActivity;
import com.alvitra.patient.activity.MedicalRecordsActivity;
import com.alvitra.patient.manager.KeyboardHideManager;
import com.alvitra.patient.utility.FileUtil;
import com.alvitra.patient.utility.IntentUtil;
import java.io.File;
import java.util.HashMap;
import java.util.Map;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.Toast;
import com.alvitra.patient.model.Pic;
import com.alvitra.patient.model.UploadFile;
import com.alvitra.patient.utility.MLog;
import java.util.Date;
import android.content.ClipData;
import android.content.ClipboardManager;
import com.alvitra.patient.activity.ArticleDetailActivity;
import com.alvitra.patient.domain.event.FaceViewEvent;
import com.alvitra.patient.domain.event.SendFlashGiftEvent;
import com.alvitra.patient.domain.event.SendMessagesEvent;
import com.alvitra.patient.domain.event.UpdateConversationDetailEvent;
import com.alvitra.patient.domain.event.UpdateGiftAmountEvent;
import com.alvitra.patient.greenDao.Message.MessageType;
import com.alvitra.patient.model.Article;
import com.alvitra.patient.view.FacesView;
import com.alvitra.patient.view.copy.CenterMenuDialog;
import com.alvitra.patient.view.copy.Menu;
import com.alvitra.patient.view.copy.MenuCommand;
import android.view.Gravity;
import com.alvitra.patient.activity.AppointDetailActivity;
import com.alvitra.patient.activity.BaseWebViewForPayActivity;
import com.alvitra.patient.greenDao.Message.CouponType;
import com.alvitra.patient.greenDao.Message.UserType;
import com.alvitra.patient.model.Appoint;
import com.alvitra.patient.model.CustomService;
import java.net.URL;
import android.widget.LinearLayout;
import com.alvitra.patient.activity.OrderDetailActivity;
import com.alvitra.patient.activity.PayServiceCustomDetailActivity;
import com.alvitra.patient.activity.PictureAlbumZoomActivity;
import com.alvitra.patient.ui.RoundedImageView;

/**
 * Acts as the click handler for every bottom-panel widget and gift cell wired in initViews, as the
 * listener for the voice context-menu item, and as a network-state listener that onResume
 * registers and onPause removes again.
 */
public class ConversationDetailFragment extends BaseFragment implements View.OnClickListener, MenuItem.OnMenuItemClickListener, NetworkStateReceiver.Listener {

    /**
     * Matches the literal text that onResume writes into the application's current-fragment name;
     * onDestroy sets that name back to an empty string.
     */
    public static final String               CONVERSATION_DETAIL_FRAGMENT   = "CONVERSATION_DETAIL_FRAGMENT";
    public static final String               CATEGORY_P2D                   = "P2D";
    public static final String               RATE_LIST_IS_SKIP              = "RATE_LIST_IS_SKIP";
    /**
     * Same text as the type string that checkPopupRateDialog uses for the per-doctor rating-popup
     * record.
     */
    private static final String              CONVERSATION_DETAIL_RATE_POPUP = "CONVERSATION_DETAIL_RATE_POPUP";
    /**
     * Holds the rows in display order: date separators and system rows as SystemMessageItem, chat
     * bubbles as MessageItem. The load methods clear and refill it, and the send paths refer to
     * rows by index, so an index stays valid only until the next rebuild.
     */
    ComplexListItemCollection<GenericListItem> mItems                  = new ComplexListItemCollection<GenericListItem>();
    /**
     * Wraps mItems itself, so any change to mItems must be followed by notifyDataSetChanged, or by
     * setAdapter on the first fill, before the list shows it.
     */
    GenericListAdapter                       mAdapter                       = new GenericListAdapter(mItems);
    PullToRefreshListView                    mListView;

    private AudioManager                     audioManager;

    /**
     * Taken from the CHAT_ID argument in onCreate; it names the conversation in every repository
     * call and is the to_user of each outgoing message.
     */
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
    /**
     * Built in initViews in gift_1 to gift_6 order; index i here lines up with giftsArray[i] and
     * GIFT_DRAWABLE_ARRAY[i], and onClick reads giftsArray with the same indices 0 to 5.
     */
    TextView[]                               giftViewArray;
    /**
     * Gift prices from Gift.getGiftArray, filled in initSendGiftView; it needs at least six
     * entries because both initSendGiftView and onClick index it up to 5.
     */
    int[]                                    giftsArray;

    /**
     * Six icons that initSendGiftView puts on the gift cells, one per index of giftViewArray.
     */
    static final int[]                       GIFT_DRAWABLE_ARRAY            = {R.drawable.gift_1, R.drawable.gift_2, R.drawable.gift_3,
            R.drawable.gift_4, R.drawable.gift_5, R.drawable.gift_6};
    static final int[]                       GIFT_DRAWABLE_ARRAY_ALPHA      = {R.drawable.gift_1_alpha, R.drawable.gift_2_alpha,
            R.drawable.gift_3_alpha, R.drawable.gift_4_alpha, R.drawable.gift_5_alpha, R.drawable.gift_6_alpha};

    ImageView                                mVoiceBtn;
    ImageView                                mVoiceVolumeImg;
    /**
     * Path of the last voice message tapped. initVoice compares against it to tell a second tap on
     * the same message from a tap on another one; pauseAudio clears it, and MessageItem treats
     * null as an empty string.
     */
    private String                           mLastVoicePath;

    /**
     * Records which tip showTips put up last: true for the gift tip, false for the medical-record
     * tip. A tap on the tip opens the GIFT panel or the MORE panel to match.
     */
    boolean                                  isGiftTip;

    /**
     * Status codes read from the message_charge/check reply and from next_status_code in a text
     * send reply. Codes 100 to 102 allow sending; 400, 401, 402 and 500 block it, and
     * refreshViewWhenSendTextMessage picks a post, dialog or toast for each.
     */
    private static final int                 CAN_SEND_FREE_SERVICE          = 100;
    private static final int                 CAN_SEND_FREE_MESSAGE          = 101;
    private static final int                 CAN_SEND_CHARGED_MESSAGE       = 102;
    private static final int                 CAN_NOT_SEND_UNABLE_SERVICE    = 500;
    private static final int                 CAN_NOT_SEND_CHARGE_CHANGE     = 400;
    private static final int                 CAN_NOT_SEND_NO_AGREE          = 401;
    private static final int                 CAN_NOT_SEND_GIFT_NOT_ENOUGH   = 402;

    /**
     * Once the store holds at least this many messages from the doctor, onActivityCreated and
     * addMessages run the rating-popup check, except for the service account.
     */
    private static final int                 DEFAULT_MESSAGE_COUNT_FROM_TYPE_IS_DOCTOR = 5;

    /**
     * The last message that received a date separator in fillingMessages, not simply the previous
     * message. Every full rebuild resets it to null so the first row gets a separator again.
     */
    Message                                  lastMessage;
    /**
     * Earliest local message pk of this chat, sent as the before-marker of the history request in
     * loadMessageHistory.
     */
    long                                     beforePk;

    /**
     * Absolute path of the camera output file; onActivityResult reads it on Android N and above
     * instead of the uri's path.
     */
    String                                   mTempFilePath;
    /**
     * Saved in onSaveInstanceState and restored in onCreate so the capture result can still be
     * found if the fragment is recreated while the camera app is in front.
     */
    Uri                                      mTempFileUri;                                            // 拍照的文件
    /**
     * Request codes matched in onActivityResult for the camera and for a picked picture.
     */
    static final int                         TAKE_PHOTO_REQUEST             = 100;
    static final int                         PICK_PHOTO_REQUEST             = 101;

    Button                                   mSendBtn;
    /**
     * Created by voiceInput; voice_btn reuses it and its listener to listen again, while
     * closeVoiceInput and finish_btn only stop it.
     */
    SpeechRecognizer                         mSpeechRecognizer;
    RecognizerListener                       mRecoListener;
    View                                     mVoiceInputLayout;
    View                                     mFaceView;
    ImageView                                mFaceModeImg;
    ImageView                                mTypeModeImg;
    ImageView                                mFlashAppleNewFeature;
    ImageView                                mFlashAppleRedDot;

    /**
     * One player shared by all voice cells, so one voice plays at a time. initVoice creates it
     * when null; completion and pauseAudio release it and set it back to null.
     */
    MediaPlayer                              mMediaPlayer;

    /**
     * True from the moment saveGiftToLocalDB posts a gift until postGFTSuccess or postGFTFailed
     * runs; checkGiftCount shows a too-fast toast instead of sending while it is set.
     */
    boolean                                  isSendingIn;
    /**
     * Per-message price from the latest need_amount or next_need_amount reply. It fills the input
     * hint and the dialog texts and is stamped on each outgoing non-medical text as its charge.
     */
    int                                      giftAmount;

    /**
     * Turns true when fillingMessages adds the first bubble. Callers read it before filling: false
     * means the adapter is not attached yet, so they call setAdapter; true means
     * notifyDataSetChanged is enough.
     */
    boolean                                  isLoadMessage;

    HighLight                                hightLight;

    NetworkStateReceiver                     networkStateReceiver;

    /**
     * Number of stored messages read per page, both for the first screen and for each older page
     * pulled in at the top.
     */
    public static final int                  DEFAULT_MESSAGE_PAGE_SIZE      = 20;
    // 用来保存已加载信息数
    int                                      mMessageCount                  = 0;

    int                                      mVisibleItemCount;

    /**
     * Guards loadMoreMessages against re-entry while the list keeps reporting its top row;
     * addMoreMessages and both history callbacks clear it.
     */
    boolean                                  isLoadingMessages;

    /**
     * Set once by the scroll listener, after which the list stays in stack-from-bottom mode.
     */
    boolean                                  isStackFromBottom              = false;

    long                                     mDoctorId;

    /**
     * The first charge-check reply, the one onActivityCreated asks for, only sets the input hint;
     * refreshViewWhenSendTextMessage then flips this to false and acts on every later reply.
     */
    boolean                                  isFirstTimeCheck               = true;

    /**
     * Cached doctor for the title and for incoming-bubble avatars. It can be null until
     * getDoctorDetail answers, so cell code checks it before use.
     */
    Doctor                                   doctor;

    // 是否支持继续播放下一条语音
    private boolean                          canPlaying                     = true;
    private XListViewHeader headerView;
    private XListViewFooter footView;

    /**
     * Modes passed to setupBottomPanel to choose which input area, keyboard, emoji view or panel
     * is visible.
     */
    enum BottomPanelType {
        DEFAULT, VOICE, FACE_MODE, TYPE_MODE, MORE, GIFT
    }

    /**
     * Derives the doctor pk from the chat id, reads the doctor from the local cache and fetches it
     * only when absent, then restores the camera output location saved before a recreation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 输入法弹出时调整窗口大小
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        mChatId = getArguments().getString("CHAT_ID");

        // The doctor pk comes from the chat id, not from a separate argument; every doctor-scoped
        // request and preference key in this class uses it.
        mDoctorId = Message.getPkByUserName(mChatId);
        doctor = DoctorRepository.getDoctorForId(mDoctorId);

        // With no cached doctor, the title and avatars stay empty until getDoctorDetail's reply
        // calls initActionBar and redraws the cells.
        if (doctor == null) {
            getDoctorDetail();
        }

        // Restores the pair written by onSaveInstanceState under the same two keys, so
        // onActivityResult can find a photo taken before the recreation.
        if (savedInstanceState != null) {
            mTempFileUri = (Uri) savedInstanceState.getParcelable("mTempFileUri");
            mTempFilePath = savedInstanceState.getString("mTempFilePath");
        }

        MessageRepository.deleteLocalMessage();
    }

    /**
     * Saves the camera output location only once a capture has been started, since mTempFileUri is
     * set just before the camera is launched.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mTempFileUri != null) {
            outState.putParcelable("mTempFileUri", mTempFileUri);
            outState.putString("mTempFilePath", mTempFilePath);
        }
    }

    /**
     * Inflates without a parent and wires every widget through initViews; onActivityCreated relies
     * on these fields already being set.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.conversation_msg_list, null);

        initViews(view);

        return view;
    }

    /**
     * Stores the draft for this chat when the view goes away. The TextWatcher already saves on
     * each change; this last write turns whitespace-only text into an empty draft so it is not
     * restored later.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (StringUtil.isNotBlank(mPostEditText.getText().toString())) {
            ConversationRepository.setDraftText(mChatId, mPostEditText.getText().toString());
        } else {
            ConversationRepository.setDraftText(mChatId, "");
        }
    }

    /**
     * Finds and wires every widget of the input area and the list. The pull header and footer are
     * only created here; onActivityCreated attaches them.
     */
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
        mTipLayout = view.findViewById(R.id.tip_layout);
        mTipShow = (TextView) view.findViewById(R.id.tip_show);
        mPopView = view.findViewById(R.id.pop_layout);
        mTipLayout.setOnClickListener(this);

        mGiftAmountTv = (TextView) view.findViewById(R.id.my_gift_amount);
        mGiftSenderNumTv = (TextView) view.findViewById(R.id.tips_gift_sender_amount);
        mGiftSenderTipsView = view.findViewById(R.id.tips_gift_sender_layout);

        mVoiceInputLayout = view.findViewById(R.id.voice_input_layout);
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
        // The new-feature marks stay visible until a tap on the fast-apple entry sets this flag in
        // onClick.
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

        // Order must follow gift_1 to gift_6 so index i lines up with giftsArray[i] in
        // initSendGiftView and in onClick.
        giftViewArray = new TextView[]{mGift1View, mGift2View, mGift3View, mGift4View, mGift5View, mGift6View};

        // 文本框
        mPostEditText = (EditText) view.findViewById(R.id.postText);
        // Restores a saved draft and, when it is not blank, shows the send button in place of
        // attach by hand, because this setText runs before the TextWatcher below is added. Any
        // failure just leaves the box empty.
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
        // Saves the draft on every change and swaps attach for send. Example: typing two spaces
        // gives blank text, so attach stays visible and send stays disabled; typing a letter shows
        // an enabled send button.
        mPostEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on each edit, including the setText of an empty string after a send, so the
                // stored draft is cleared too.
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

        // Gaining focus switches the panel to typing mode and scrolls to the newest message.
        mPostEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    setupBottomPanel(BottomPanelType.TYPE_MODE);
                    scrollMyListViewToBottom();
                }
            }
        });

        // A tap on a field that already has focus does not fire the focus listener, so clicks
        // repeat the same panel switch here, along with an analytics event.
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
                // Reaching the first row asks for the next older page; isLoadingMessages keeps
                // repeated scroll callbacks from starting a second load.
                if (firstVisibleItem == 0 && !isLoadingMessages) {
                    loadMoreMessages();
                }
                // When the model holds more rows than the list reports, the list is switched once
                // to stack-from-bottom and scrolled down; the flag keeps this from running again.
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

    /**
     * Sets the title to the doctor's name and the right image to the doctor's avatar. It runs from
     * onActivityCreated and again from getDoctorDetail's reply once an uncached doctor arrives.
     */
    private void initActionBar() {
        // Prefers the activity held by myHandler and falls back to getActivity when that is null.
        Activity activity = myHandler.getActivity();

        if (activity == null) {
            activity = getActivity();
        }
        ImageView mRightView = (ImageView) activity.findViewById(R.id.right_img);

        mRightView.setVisibility(View.VISIBLE);
        // Names longer than seven characters are cut: a ten-character name shows its first seven
        // characters and three dots, while a seven-character name is shown whole.
        if (doctor != null) {
            int length = doctor.getName().length();
            String doctorName = doctor.getName();
            if (length > 7) {
                doctorName = String.format("%s...", doctorName.substring(0, 7));
            }
            activity.setTitle(doctorName);
            // Loads the avatar, with a circular image drawn from the doctor's name as placeholder
            // until it arrives.
            ImageManager.imageLoader(doctor.getPicUrl(), mRightView, BitmapUtil.createCircularImageByName(doctor.getName(), mRightView));
        }
        ImageView mLeftView = (ImageView) activity.findViewById(R.id.left);
        // Final copy captured by the anonymous click listener below.
        final Activity finalActivity = activity;

        mLeftView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        activity.findViewById(R.id.right_show).setVisibility(View.GONE);
        // For the service account the avatar is made INVISIBLE, which keeps its space in the bar
        // but hides it.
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

    /**
     * Serves the next older page from the store when it has rows and asks the server for history
     * when it has none. The loading flag is set first; addMoreMessages and the history callbacks
     * clear it.
     */
    private void loadMoreMessages() {
        if (!this.isLoadingMessages) {
            this.isLoadingMessages = true;
            // Pull-refresh is turned off once the server reports no further history, and then no
            // page is read.
            if (mListView.getPullRefreshEnable()) {
                // Offset mMessageCount skips the rows already shown; e.g. with 20 shown, stored
                // rows 20 to 39 are read.
                List<Message> messageList = MessageRepository.getMessagesByPage(mChatId, DEFAULT_MESSAGE_PAGE_SIZE, mMessageCount );
                if (messageList.size() == 0) {
                    loadMessageHistory();
                } else {
                    addMoreMessages(messageList);
                }
            }
        }

    }

    /**
     * Runs the setup that needs the views: flash tip, list header, title, gift cells, audio mode
     * and the first load. A re-created view only reattaches the filled mItems. The closing charge
     * check runs while isFirstTimeCheck is true, so its reply only sets the hint and giftAmount.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Once per doctor, tracked in a preference bucket keyed by the doctor pk, a local system
        // tip is stored before the first load below so that load can include it. The service
        // account never gets it.
        if (MyApplication.getInstance().getKKHServicePK() != mDoctorId) {
            boolean flashMessageAlreadySent = Preference.hasValueInBucket("first_in_conversation_with_flash_message", String.valueOf(mDoctorId));
            if (!flashMessageAlreadySent) {
                Preference.putInBucket("first_in_conversation_with_flash_message", String.valueOf(mDoctorId));
                sendFlashMessage();
            }
        }

        // Pull-down loads older messages; pull-up loading stays off.
        mListView.setHeaderView(headerView);
        mListView.setFooterView(footView);
        mListView.setPullRefreshEnable(true);
        mListView.setPullLoadEnable(false);
        initActionBar();

        initSendGiftView();

        if (mDoctorId != MyApplication.getInstance().getKKHServicePK()) {
            getGiftSenderQuantity();
        }

        // Must be set before setCallMode and before onResume and onPause, which also change its
        // mode.
        audioManager = (AudioManager) MyApplication.getInstance().getSystemService(Context.AUDIO_SERVICE);
        setCallMode();

        mListView.setDivider(null);
        registerForContextMenu(mListView);
        // isCreate turns true in onResume, so only the first pass loads from the store and the
        // server; later passes reuse the rows already in mItems.
        if (!isCreate) {
            // The rating check runs when the doctor has sent at least five stored messages and the
            // chat is not the service account.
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
    
    /**
     * Records the patient's consent to per-message charging. When the consent came while sending,
     * the same message goes through the charge check again, and that new reply decides whether it
     * is posted.
     */
    private void postMessageChargeAgree(final Message message,final boolean isReload ,final boolean isSendMessage) {
        KKHVolleyClient conn = KKHVolleyClient.newConnection(String.format("doctors/%d/message_charge/agree/", mDoctorId));
        conn.addParameter("patient_pk", Patient.getPK()).doPost(new KKHIOAgent() {

            @Override
            public void success(JSONObject json) {
                if(isSendMessage){
                    checkMessageCharge(message);
                }
            }

            // A failure shows the server's user message when there is one; the message stays
            // marked failed in the list.
            @Override
            public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                if (StringUtil.isNotBlank(errorMsgToUser)) {
                    ToastUtil.showShort(errorMsgToUser);
                }
            }
        });
    }

    
    /**
     * Fills the input hint with the per-message price; e.g. giftAmount 3 puts 3 into the hint
     * text.
     */
    private void showPostEditTextHint(int giftAmount){
        mPostEditText.setHint(String.format("需付%d个苹果/条", giftAmount));
    }
    
    private void clearPostEditTextHint(){
        mPostEditText.setHint("");
    }
    
    /**
     * Price codes 102, 400, 401 and 402 show the price hint; the free or unavailable codes 100,
     * 101 and 500 clear it. Any other code leaves the hint as it was.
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



	/**
	 * Builds a new recognizer on each call, sets domain, language and accent, attaches a listener
	 * that shows the volume and appends the recognized words, then starts listening.
	 */
	private void voiceInput() {
		mSpeechRecognizer = SpeechRecognizer.createRecognizer(getActivity(),
				null);
		mSpeechRecognizer.setParameter("domain", "iat");
		mSpeechRecognizer.setParameter("language", "zh_cn");
		mSpeechRecognizer.setParameter("accent", "mandarin ");

		mRecoListener = new RecognizerListener() {

			@Override
			public void onVolumeChanged(int volume, byte[] data) {
				// Maps volume to six images: 15 and up shows rec_mic_6, 8 to 14 rec_mic_5, 5 to 7
				// rec_mic_4, 3 and 4 rec_mic_3, 1 and 2 rec_mic_2, and 0 or less rec_mic_1.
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
				// Joins the first candidate word of each segment in the ws array and appends it to
				// the text. Example: ws [{cw:[{w:"a"}]},{cw:[{w:"b"}]}] appends "ab". A parse
				// error drops the chunk. Appending fires the TextWatcher, which saves the draft
				// and shows send.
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
				// The description is produced but not shown; an error leaves the panel as it is.
				error.getPlainDescription(true);
			}

			@Override
			public void onEndOfSpeech() {
				// Listening stops at the end of each utterance; voice_btn starts it again with the
				// same listener.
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

	/**
	 * Stops listening and swaps the voice panel back for the more panel. Callers that want the
	 * more panel hidden set it to GONE after this call, so that order matters.
	 */
	private void closeVoiceInput() {
		if (mSpeechRecognizer != null) {
			mSpeechRecognizer.stopListening();
		}
		mLL_msg_more.setVisibility(View.VISIBLE);
		mVoiceInputLayout.setVisibility(View.GONE);
	}

	/**
	 * Turns a charge-check status into action. The hint is always updated; the first call only
	 * clears isFirstTimeCheck. Later calls post, open a dialog or toast by code; a null message
	 * means the text comes from the input box, a non-null one is a stored message being resent.
	 */
	private void refreshViewWhenSendTextMessage(final Message message,
			int statusCode, boolean isSendMessage) {
		setPostEditTextHint(statusCode, giftAmount);
		if (!isFirstTimeCheck) {
			Message msg = null;
			// status codes returned by the message charge check
			switch (statusCode) {
			case CAN_SEND_FREE_SERVICE:
			case CAN_SEND_FREE_MESSAGE:
			case CAN_SEND_CHARGED_MESSAGE:
				// isSendMessage is false when this runs after a successful send to prepare the
				// next one; then the sending codes do nothing beyond the hint.
				if (isSendMessage) {
					if (message != null) {
						// A resent message gets the current price both as its charge field and as
						// charge_amount in its data, then is posted with reload, so a success
						// rebuilds the list from the store.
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
						// A new text is built from the input box, stored and posted at once;
						// available true means it is not marked failed first.
						composeTextMessage(mPostEditText.getText().toString(),
								true);
					}
				}
				break;

			// Price changed: the text is stored and shown as failed first (available false), so it
			// stays in the list with resend if the user declines, and a dialog with the new price
			// asks to send. Agreeing posts consent and re-checks with that stored message.
			case CAN_NOT_SEND_CHARGE_CHANGE:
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

			// No consent yet: handled like a price change, but the dialog asks for consent to
			// automatic deduction instead of announcing a new price.
			case CAN_NOT_SEND_NO_AGREE:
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

			// Balance too low: a new text is stored as failed and the purchase dialog opens. A
			// resend leaves the existing failed message as it is.
			case CAN_NOT_SEND_GIFT_NOT_ENOUGH:
				if (isSendMessage && message == null) {
					composeTextMessage(mPostEditText.getText().toString(),
							false);
				}

				popAppleNotEnough(giftAmount);
				break;

			// Service not available: only a toast; the text stays in the input box.
			case CAN_NOT_SEND_UNABLE_SERVICE:
				ToastUtil.showShort("医生未开启图文咨询服务");
				break;
			default:
				break;
			}
		} else {
			isFirstTimeCheck = false;
		}

	}

	/**
	 * Asks the server whether the next message may be sent and at what price. giftAmount is set
	 * from need_amount before the decision, so the hint, the dialogs and the stamped charge all
	 * use this reply's price. Failures go to the agent's default handling.
	 */
	private void checkMessageCharge(final Message message) {
		KKHVolleyClient
				.newConnection(
						String.format("doctors/%d/message_charge/check/", mDoctorId))
				.addParameter("patient_pk", Patient.getPK())
				.doPost(new KKHIOAgent() {

					@Override
					public void success(JSONObject json) {
						int statusCode = json.optInt("status_code");
						giftAmount = json.optInt("need_amount");
						refreshViewWhenSendTextMessage(message, statusCode, true);
					}
				});
	}

	/**
	 * Looks for the entry with gift_id 1 and shows the sender tip only when at least ten patients
	 * sent it; e.g. 12 fills the tip text with 12 and highlights the send phrase, while 9 hides
	 * it. With no such entry the tip keeps its visibility.
	 */
	private void getGiftSenderQuantity() {
		KKHVolleyClient
				.newConnection(
						String.format("doctors/%d/gift_sent_user/count/",
								mDoctorId)).addParameter("from_user_type", "PAT")
				.doGet(new KKHIOAgent() {

					@Override
					public void success(JSONObject json) {
						JSONArray array = json.optJSONArray("objects");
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
	 * Chooses earpiece playback (MODE_IN_CALL) or normal mode from a saved flag; an audio error is
	 * logged and the mode left as it was.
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
	 * Hides the tip, then, for a non-service doctor, shows the medical-record tip if it was never
	 * dismissed for this doctor and nothing has been sent yet, else moves on to the gift tip. It
	 * runs on resume and after each action that dismisses a tip.
	 */
	private void showTips() {
		mTipLayout.setVisibility(View.GONE);
		if (mDoctorId != MyApplication.getInstance().getKKHServicePK()) {
			if (!Preference.hasValueInBucket(
					"tips_send_your_medical_history_2_dcotor",
					String.valueOf(mDoctorId))
					&& !MessageRepository.hasSendMessages(mChatId)) {
				isGiftTip = false;
				// New RelativeLayout params built from plain ViewGroup params copy only width and
				// height, so the alignment rule left by the other tip is dropped before this one
				// adds its own.
				ViewGroup.LayoutParams params = mPopView.getLayoutParams();
				RelativeLayout.LayoutParams newParams = new RelativeLayout.LayoutParams(params);
				newParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				// 6dp margins on both sides, converted to pixels for the screen density.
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
	 * Offers the doctor phone-call dialog once, then shows the left-pointing gift tip if it was
	 * never dismissed for this doctor; postGFTSuccess and the flash-gift event mark it as seen.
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
		// The flag is set before the dialog opens, so the question comes up only once whatever the
		// answer.
		if (!Preference.isFlag("TAG_IS_DOCTORS_PHONE_CALL_ALLOWED")) {
			Preference.setFlag("TAG_IS_DOCTORS_PHONE_CALL_ALLOWED");
			allowOrNotDoctorsPhoneCall();
		}

	}

	/**
	 * Asks whether doctors may call; allowing requests contacts write access and then adds the
	 * contact, while refusing only logs an event. The dialog cannot be cancelled, so one of the
	 * two buttons must be pressed.
	 */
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
	 * On Android M and above write access is requested at run time and a denial only shows a
	 * toast; on older versions the contact is written at once.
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
	 * Adds one contact in three steps: an empty raw contact row to get an id, then a
	 * structured-name row and a mobile-phone row keyed by that id in the data table, then the
	 * photo. Name and number come from string resources; any failure is logged.
	 */
	private void writeThirdPartyPhoneNumToContacts() {
		try {
			Uri rawContactsUri = ContactsContract.RawContacts.CONTENT_URI;
			ContentResolver resolver = getActivity().getContentResolver();
			ContentValues values = new ContentValues();
			// Empty values are enough here; the new row's id is read back from the returned uri.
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
			// The same ContentValues object is reused, so it is cleared between rows to keep the
			// name columns out of the phone row.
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
	 * Reads a bundled drawable through the content resolver, encodes it as JPEG at quality 100 and
	 * writes the bytes to the raw contact's display_photo uri opened for reading and writing. An
	 * IOException skips the photo and leaves the contact without one.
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

	/**
	 * Fetches the doctor, stores it in the local cache, then redraws the title and the cells,
	 * whose left avatars read the doctor field.
	 */
	private void getDoctorDetail() {
		KKHVolleyClient
				.newConnection(String.format("doctorsforpatient/%d/",
						mDoctorId))
				.addParameter("patient_pk", Patient.getPK())
				.doGet(new KKHIOAgent() {

					@Override
					public void success(JSONObject json) {
						doctor = new Doctor(json.optJSONObject("doctor"));
						DoctorRepository.insertOrUpdate(doctor);
						initActionBar();
						mAdapter.notifyDataSetChanged();
					}
				});
	}

	/**
	 * Shows any pending tip, marks this fragment as current, applies earpiece mode if chosen and
	 * registers the connectivity receiver. When the input field already has focus, the more and
	 * gift panels are hidden.
	 */
	@Override
	public void onResume() {
		super.onResume();

		showTips();
		MyApplication.getInstance().CURRENT_FRAGMENT_NAME = "CONVERSATION_DETAIL_FRAGMENT";
		// From here on onActivityCreated treats the fragment as created and reuses mItems instead
		// of loading again.
		isCreate = true;
		if (Preference.isFlag("MEDIA_MODE_IN_CALL")) {
			audioManager.setMode(AudioManager.MODE_IN_CALL);
		}

		if (mPostEditText.hasFocus()) {
			mLL_msg_more.setVisibility(View.GONE);
			mGiftLayout.setVisibility(View.GONE);
		}

		// Registration here is paired with the unregister calls in onPause.
		networkStateReceiver = NetworkStateReceiver.getInstance();
		networkStateReceiver.registerListener(this);
		getActivity().registerReceiver(networkStateReceiver,
				new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/**
	 * Stops any playing voice, returns audio to normal mode if earpiece mode was on, resets the
	 * input panel and unregisters the receiver from onResume.
	 */
	@Override
	public void onPause() {
		super.onPause();
		pauseAudio();
		if (Preference.isFlag("MEDIA_MODE_IN_CALL")) {
			audioManager.setMode(AudioManager.MODE_NORMAL);
		}
		// DEFAULT hides the keyboard and closes voice input, so neither stays open while paused.
		setupBottomPanel(BottomPanelType.DEFAULT);
		getActivity().unregisterReceiver(networkStateReceiver);
		networkStateReceiver.unregisterListener(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		MyApplication.getInstance().CURRENT_FRAGMENT_NAME = "";
		// Hides the keyboard through the field's window token.
		SystemServiceUtil.hideKeyBoard(mPostEditText.getWindowToken());
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
		}
	}

	/**
	 * Releases the player and clears the last path, then redraws so no cell keeps a playing icon.
	 */
	private void pauseAudio() {
		if (mMediaPlayer != null) {
			mLastVoicePath = null;
			setMediaPlayerRelease();
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Needs a non-null player; setting it to null lets initVoice create a fresh one on the next
	 * tap.
	 */
	private void setMediaPlayerRelease() {
		mMediaPlayer.release();
		mMediaPlayer = null;
	}

	/**
	 * Shows the balance and labels each of the six gift cells with its price and icon, greying the
	 * labels the balance cannot cover; e.g. balance 5 greys a gift priced 10. Cells stay clickable
	 * and checkGiftCount handles a shortfall.
	 */
	private void initSendGiftView() {
		giftsArray = Gift.getGiftArray();
		final int giftCount = Patient.getGiftAmount();
		mGiftAmountTv.setText(String.valueOf(giftCount));
		// Re-enables the input box and attach button at full opacity each time the gift view is
		// refreshed.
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

	/**
	 * Rejects a gift the balance cannot cover with the purchase dialog, refuses while an earlier
	 * gift is still being posted, and otherwise stores and sends it.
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


	/**
	 * Builds the charge dialog: a consent question about automatic deduction, with button labels
	 * that depend on whether a message is being sent, or a price-change notice. Confirming logs an
	 * event and posts consent; cancelling only logs, leaving any stored message marked failed.
	 */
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
				// Exactly one analytics event is logged, chosen from the send and price-changed
				// flags.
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

	/**
	 * Offers the gift purchase screen; the dialog cannot be cancelled, so one of its buttons must
	 * be pressed.
	 */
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
		alert.setSupportCancel(false);
		MyHandlerManager.showDialog(myHandler, alert);
	}

	/**
	 * Builds the medical summary text from the current patient: a basic line with name, age and
	 * sex, then region, diagnosis and last diagnosis date, each only when not blank. It is sent as
	 * a medical record, so it carries no charge and goes to the medical-record endpoint.
	 */
	private void postText(String diseaseName, String diseaseDate) {
		Patient patient = Patient.currentPatient();
		StringBuilder sb = new StringBuilder();
		sb.append(String.format(
				ResUtil.getStringRes(R.string.profile_post_text_basic),
				patient.getName(), patient.getAge(), patient.getSex()));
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

	/**
	 * Refreshes the current patient from the server before building the summary; SendMessagesEvent
	 * uses it when the stored patient has timestamp 0.
	 */
	private void getPatientDetail(final String diseaseName,
			final String diseaseDate) {
		KKHVolleyClient conn = KKHVolleyClient.newConnection(String.format(
				"patients/%d/", Patient.getPK()));
		conn.doGet(new KKHIOAgent() {
			@Override
			public void success(JSONObject json) {
				Patient patient = Patient.currentPatient();
				patient.set(json);
				postText(diseaseName, diseaseDate);
			}
		});
	}

	/**
	 * Rebuilds the list from the newest rows of the store. Since older pages at higher offsets are
	 * placed above existing rows, offset 0 holds the newest rows; the page is walked from its last
	 * element to its first so the list ends with the newest message.
	 */
	private void loadMessagesFirst(int page, boolean reload) {
		// Clears the chat's new-message marker before reading, as these rows are about to be
		// shown.
		ConversationRepository.clearNewMessage(mChatId, getActivity()
				.getApplicationContext());
		mItems.clear();
		lastMessage = null;
		// updateMessage passes the current row count as page, separators included; e.g. 25 rows, 3
		// of them separators, re-reads up to 25 stored messages, so every shown message comes
		// back.
		List<Message> old_messages = MessageRepository.getMessagesByPage(
				mChatId, page, 0);
		int l = old_messages.size();
		// Resets mMessageCount to the rows loaded, since mItems is cleared above.
		mMessageCount = l;
		for (int i = l - 1; i >= 0; i--) {
			Message message = old_messages.get(i);
			fillingMessages(message);
		}
		// On reload the adapter is already attached and only notified; the first load attaches it.
		if(reload){
			mAdapter.notifyDataSetChanged();
			scrollMyListViewToBottom();
		}else{
			mListView.setAdapter(mAdapter);
			scrollMyListViewToBottom();
		}
	}

	/**
	 * Puts an older page above the rows already shown: the current rows are copied, mItems is
	 * cleared, the older page is filled oldest first, and the copied rows are appended again as
	 * new wrappers without passing through fillingMessages again.
	 */
	private void addMoreMessages(List<Message> old_messages) {
		mListView.stopRefresh();
		int l = old_messages.size();
		List<Object> oldMessages = new ArrayList<Object>();
		for (int i = 0; i < mItems.count(); i++) {
			oldMessages.add(mItems.getItem(i));
		}
		mItems.clear();
		lastMessage = null;
		// Read before filling, since fillingMessages may set it; false means the adapter still has
		// to be attached.
		boolean notifyDataSetChange = isLoadMessage;
		for (int i = l - 1; i >= 0; i--) {
			Message message = old_messages.get(i);
			fillingMessages(message);
		}
		for (Object o : oldMessages) {
			if (o instanceof SystemMessageItem) {
				mItems.addItem(new SystemMessageItem(((SystemMessageItem) o)
						.getData()));
			} else if (o instanceof MessageItem) {
				mItems.addItem(new MessageItem(((MessageItem) o).getData()));
			}
		}
		// After the rebuild the selection moves to the first previously shown row: e.g. 30 old
		// rows and 12 new rows, separators included, give index 42 - 30 = 12.
		if (notifyDataSetChange) {
			mAdapter.notifyDataSetChanged();
		} else {
			mListView.setAdapter(mAdapter);
		}
		// 表面显示的消息，和实际储存的消息可能不同
		mListView.setSelection(mItems.count() - oldMessages.size());
		// The offset grows by stored messages read, not by rows added, since separators are not
		// stored messages.
		mMessageCount += l;
		isLoadingMessages = false;
	}

	/**
	 * Adds one stored message to mItems: a date separator when needed, then a bubble or system row
	 * by type, and finally marks it read unless it is a voice message or its status matches the
	 * excluded bit pattern.
	 */
	private void fillingMessages(Message messages) {
		if (Message.MessageType.VOE == (messages.getMessageType())) {
			// Voice files are fetched by calling run directly, so the download runs on the current
			// thread before the row is added.
			DownLoadVoiceTask dt = new DownLoadVoiceTask(messages.getVoice()
					.getVoicePath());
			dt.run();
		}
		// The first message of a rebuild always gets a separator; later ones get one when more
		// than 3600 after the message that got the last one. With a separator at ts 1000, ts 4500
		// (3500 later) gets none; ts 4700 (3700 later) gets one and becomes the new reference.
		if (lastMessage == null) {
			Message msgDate = new Message();
			msgDate.setMessageType(Message.MessageType.TXT);
			msgDate.setText(DateTimeUtil.convertTimeForConversationDetail(messages.getTs()));
			mItems.addItem(new SystemMessageItem(msgDate));
			lastMessage = messages;
		} else if (lastMessage != null) {
			if ((messages.getTs() - lastMessage.getTs()) > 3600) {
				Message msgDate = new Message();
				msgDate.setMessageType(Message.MessageType.TXT);
				msgDate.setText(DateTimeUtil.convertTimeForConversationDetail(messages.getTs()));
				mItems.addItem(new SystemMessageItem(msgDate));
				lastMessage = messages;
			}
		}
		// System messages and gifts whose status is received or returned become system rows;
		// everything else becomes a bubble, except TSF, which is not added at all.
		if (!(messages.getMessageType() == Message.MessageType.SYS || (messages
				.getMessageType() == Message.MessageType.GFT
				&& messages.getGift() != null && (Gift.GiftType.RECEIVED
					.getStatus().equals(messages.getGift().getStatus()) || Gift.GiftType.RETURNED
					.getStatus().equals(messages.getGift().getStatus()))))) {
			if (messages.getMessageType() != Message.MessageType.TSF) {
				// Marks that a bubble now exists; callers use it to choose notify over setAdapter.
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
			// The mask keeps bits 1 to 3: status 8 or 9 gives 8 and is skipped, so locally
			// composed messages with status 8 are never marked here; status 2 gives 2 and is
			// marked read by its server key.
			MessageRepository.setRead(messages.getMpk());
		}
	}

	/**
	 * Reads the per-doctor rating-popup record; a null id means it was never stored, so the doctor
	 * is fetched to decide. The record is stored only in that reply, so after one success the
	 * check does not run again for this doctor.
	 */
	private void checkPopupRateDialog() {
		final ObjectTs ts = ObjectTsRepository.getObjectByTsAndType(mDoctorId,
				"CONVERSATION_DETAIL_RATE_POPUP");
		ts.setType("CONVERSATION_DETAIL_RATE_POPUP");
		ts.setPk(mDoctorId);
		if (ts.getId() == null) {
			getDoctorDetailForPopupRate(ts);
		}
	}

	/**
	 * Stores the fresh doctor and the record before checking isRated, so a doctor already rated is
	 * recorded too and never asked about again.
	 */
	private void getDoctorDetailForPopupRate(final ObjectTs ts) {
		KKHVolleyClient conn = KKHVolleyClient.newConnection(String.format(
				"doctorsforpatient/%d/", mDoctorId));
		conn.addParameter("patient_pk", Patient.getPK());
		conn.doGet(new KKHIOAgent() {
			@Override
			public void success(JSONObject json) {
				doctor = new Doctor(json.optJSONObject("doctor"));
				DoctorRepository.insertOrUpdate(doctor);
				ObjectTsRepository.insertOrUpdate(ts);
				if (!doctor.isRated()) {
					popupRateDialog();
				}
			}

		});
	}

	/**
	 * Asks for a rating; when the patient follows the doctor the rating screen also gets
	 * RATE_LIST_IS_SKIP.
	 */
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

	/**
	 * Posts the scroll so it runs after the pending layout of the new rows; skipped when the view
	 * is gone.
	 */
	private void scrollMyListViewToBottom() {
		if (getView() != null) {
			mListView.post(new Runnable() {
				@Override
				public void run() {
					mListView.setSelection(mListView.getBottom());
				}
			});
		}
	}

	/**
	 * Re-reads the newest count plus already-loaded messages and rebuilds the list; e.g. 20 loaded
	 * and 3 new reads 23, so new arrivals come in without losing loaded history. Then runs the
	 * rating check.
	 */
	private void addMessages(int count) {
		ConversationRepository.clearNewMessage(mChatId, getActivity()
				.getApplicationContext());
		List<Message> old_messages = MessageRepository.getMessagesByPage(mChatId, count
				+ mMessageCount, 0);
		int s = old_messages.size();
		mMessageCount = s;
		mItems.clear();
		lastMessage = null;
		boolean notifyDataSetChange = isLoadMessage;
		for (int i = s - 1; i >= 0; i--) {
			Message message = old_messages.get(i);
			fillingMessages(message);
		}
		if (notifyDataSetChange) {
			mAdapter.notifyDataSetChanged();
			scrollMyListViewToBottom();
		} else {
			mListView.setAdapter(mAdapter);
			scrollMyListViewToBottom();
		}
		if (MessageRepository.getCountFromTypeIsDoctor(mDoctorId) >= DEFAULT_MESSAGE_COUNT_FROM_TYPE_IS_DOCTOR
				&& mDoctorId != MyApplication.getInstance().getKKHServicePK()) {
			checkPopupRateDialog();
		}
	}

	/**
	 * Appends one message at the bottom without rebuilding; send paths rely on its bubble then
	 * being the last row and pass mItems.count() - 1 as its position.
	 */
	private void addMessage(Message message) {
		// Counts the appended row so the next older page starts after it.
		mMessageCount++;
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
	 * Asks the server for new messages; the reply only supplies a count, and addMessages reads the
	 * rows themselves from the local store.
	 */
	private void getNewMessages() {
		MessageIOAgent ma = new MessageIOAgent(new KKHIOAgent() {

			@Override
			public void success(JSONObject json) {
				// Only a non-empty batch leads to a reload.
				if (json.optJSONArray("objects").length() > 0)
					addMessages(json.optJSONArray("objects").length());
			}
		});
		ma.get();
	}

	/**
	 * Requests server history before the earliest local message. On success the next local page is
	 * read while pull-refresh is still on, and then pull-refresh follows has_next_page, so a last
	 * page stops loadMoreMessages from reading further.
	 */
	private void loadMessageHistory() {
		beforePk = MessageRepository.getEarliestMessagePk(mChatId);
		MessageIOAgent ma = new MessageIOAgent(new KKHIOAgent() {

			@Override
			public void success(JSONObject json) {
				mListView.stopRefresh();
				loadMoreMessagesFromServer();
				JSONObject meta = json.optJSONObject("meta");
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
				isLoadingMessages = false;
			}
		});
		ma.setDoctorPk(mDoctorId);
		ma.setBeforePk(beforePk);
		ma.getHistoryByPk();

	}

	/**
	 * Reads the next older page from the store and adds it only when rows exist.
	 */
	private void loadMoreMessagesFromServer() {
		if (mListView.getPullRefreshEnable()) {
			List<Message> old_messages = MessageRepository.getMessagesByPage(mChatId,
					DEFAULT_MESSAGE_PAGE_SIZE, mMessageCount);
			if (old_messages.size() != 0) {
				addMoreMessages(old_messages);
			}
		}
	}


    /**
     * Sets the bottom area for one mode. DEFAULT hides the keyboard and panels; FACE_MODE shows
     * the emoji view and the keyboard icon; TYPE_MODE focuses the field and shows the keyboard;
     * MORE and GIFT toggle their panel, hiding the keyboard when opening and refocusing the field
     * when closing.
     */
    private void setupBottomPanel(BottomPanelType type) {
        if (type == BottomPanelType.DEFAULT) {
            SystemServiceUtil.getInputMethodManager().hideSoftInputFromWindow(mPostEditText.getWindowToken(), 0);
            mPostEditText.setVisibility(View.VISIBLE);
            mSendBtn.setVisibility(View.GONE);
            mInput_attach.setVisibility(View.VISIBLE);
            mFaceView.setVisibility(View.GONE);
            closeVoiceInput();
            mLL_msg_more.setVisibility(View.GONE);
        } else if (type == BottomPanelType.FACE_MODE) {
            KeyboardHideManager.hideSoftInput(getActivity());
            closeVoiceInput();
            mLL_msg_more.setVisibility(View.GONE);
            mGiftLayout.setVisibility(View.GONE);
            mFaceModeImg.setVisibility(View.GONE);
            mTypeModeImg.setVisibility(View.VISIBLE);
            mFaceView.setVisibility(View.VISIBLE);

            // The emoji view edits the same text, so send or attach is chosen by whether that text
            // is blank.
            if (StringUtil.isNotBlank(mPostEditText.getText().toString())) {
                mInput_attach.setVisibility(View.GONE);
                mSendBtn.setVisibility(View.VISIBLE);
            } else {
                mInput_attach.setVisibility(View.VISIBLE);
                mSendBtn.setVisibility(View.GONE);
            }

        } else if (type == BottomPanelType.TYPE_MODE) {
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
            // Toggle: a hidden panel opens and the keyboard hides; a visible one closes and the
            // keyboard returns.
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

    /**
     * Dispatches every click wired in initViews. Sending goes through the charge check rather than
     * posting directly; gift cells log an event with gift_id 1 and their price before
     * checkGiftCount.
     */
    @Override
    public void onClick(final View v) {
        Map<String, String> logParams = new HashMap<String, String>();
        logParams.put("gift_id", "1");
        switch (v.getId()) {
            case R.id.send_btn:
                MobclickAgent.onEvent(getActivity(), "Chat_Message_Sent");
                // No message is passed: the reply decides whether the box's text is posted, held
                // behind a dialog or refused.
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
                // The output file is created before the permission result, and its path kept for
                // onActivityResult on Android N and above.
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
                                                // result for TAKE_PHOTO_REQUEST can find the photo.
                                                mTempFileUri = FileUtil.getUriFromFile(getActivity(), file);
                                                // With EXTRA_OUTPUT the camera writes the full photo
                                                // to this uri.
                                                camera.putExtra(MediaStore.EXTRA_OUTPUT, mTempFileUri);
                                                startActivityForResult(camera,
                                                        TAKE_PHOTO_REQUEST);
                                            } catch (Exception e) {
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
                        startActivityForResult(camera, TAKE_PHOTO_REQUEST);
                    } catch (Exception e) {
                        ToastUtil.showMidLong(myHandler.activity, "拍照所需的某些权限被禁止，无法使用拍照功能。");
                    }
                }
                break;
            case R.id.voice_input:
                MobclickAgent.onEvent(getActivity(), "Chat_More_Speech_Input_Select");
                // Speech input needs several permissions at once on Android M and above; on grant
                // the voice panel replaces the more panel.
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
                // The first tap creates the recognizer; later taps start it again only when it is
                // not already listening.
                if (mSpeechRecognizer == null) {
                    voiceInput();
                } else if (!mSpeechRecognizer.isListening()) {
                    mSpeechRecognizer.startListening(mRecoListener);
                }
                break;
            case R.id.clear_btn:
                mPostEditText.setText("");
                break;
            // Ends voice input and returns to typing with the cursor after the recognized text.
            case R.id.finish_btn:
                if (mSpeechRecognizer != null) {
                    mSpeechRecognizer.stopListening();
                }
                mLL_msg_more.setVisibility(View.VISIBLE);
                mVoiceInputLayout.setVisibility(View.GONE);
                setupBottomPanel(BottomPanelType.TYPE_MODE);
                mPostEditText.requestFocus();
                mPostEditText.setSelection(mPostEditText.getText().length());
                break;
            case R.id.tip_layout:
                // Opens the panel the visible tip points at.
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
                // Marks the medical-record tip as seen for this doctor before showTips runs, so
                // the tip moves on to the gift tip.
                Preference.putInBucket("tips_send_your_medical_history_2_dcotor", String.valueOf(mDoctorId));
                showTips();
                Intent intent = new Intent(myHandler.getActivity(), MedicalRecordsActivity.class);
                intent.putExtra("DOCTOR_ID", mDoctorId);
                startActivityForResult(intent, 1000);
                break;
            case R.id.faster_message:
                MobclickAgent.onEvent(getActivity(), "Chat_More_Urgent_Message");
                Intent faster = new Intent(getActivity(), FasterMessagePaymentActivity.class);
                faster.putExtra("arg_doctor_pk", mDoctorId);
                startActivity(faster);
                break;
            case R.id.gift_1:
                logParams.put("gift_amount", "" + giftsArray[0]);
                MobclickAgent.onEvent(getActivity(), "Chat_Message_Gift_Select", logParams);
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
                logParams.put("gift_amount", "" + giftsArray[5]);
                MobclickAgent.onEvent(getActivity(), "Chat_Message_Gift_Select", logParams);
                checkGiftCount(giftsArray[5]);
                break;
            case R.id.fast_apple_layout:
                MobclickAgent.onEvent(getActivity(), "Chat_Flash_Gift");
                Intent fastAppleIntent = new Intent(getActivity(), FastAppleActivity.class);
                fastAppleIntent.putExtra("patient_pk", mDoctorId);
                startActivity(fastAppleIntent);
                // Hides the new-feature marks for good after the first visit.
                Preference.setFlag("tag_flash_apple_new_feature");
                mFlashAppleRedDot.setVisibility(View.GONE);
                mFlashAppleNewFeature.setVisibility(View.GONE);
                break;
            case R.id.why_send_layout:
                MobclickAgent.onEvent(getActivity(), "Chat_Gift_FAQ");
                Intent webViewIntent = new Intent(getActivity(), BaseWebViewActivity.class);
                webViewIntent.putExtra("WEB_VIEW_URL",
                        MyApplication.getInstance().urlhost + "wap/tutorials/why_send_gift_to_doctor/");
                webViewIntent.putExtra("WEB_VIEW_ACTION_BAR_TITLE", "为什么要送苹果");
                startActivity(webViewIntent);
                break;
        }
    }

    /**
     * Saves the message, then updates the list by case. A success with retry rebuilds the list
     * from the store; a failure without retry replaces the row's data at position and redraws. A
     * plain success needs nothing more, as the row holds this same Message object whose key and
     * timestamp were just set.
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
     * Shortcut for a non-medical text that carries the current charge.
     */
    private Message composeTextMessage(final String mPostText, boolean available) {
        return composeTextMessage(mPostText, available, false);
    }

    /**
     * @param isMedicalRecord 是否是病历消息，true: 不附带收费信息；false: 附带当前的收费金额
     */
    private Message composeTextMessage(final String mPostText, boolean available, boolean isMedicalRecord) {
        // Stores a new outgoing text with status 8 and the current time, then posts it or, when
        // available is false, marks it failed with fed_0 so its bubble shows resend. Non-medical
        // texts carry giftAmount as charge. Both cases clear the input box and disable send.
        Message msg = new Message();
        msg.setMessageType(Message.MessageType.TXT);
        msg.setType(msg.getMessageType().ordinal());
        msg.setChatId(mChatId);
        msg.setFromUser(Message.combinationPatientType());
        msg.setToUser(mChatId);
        msg.setStatus(8);
        msg.setTs(DateTimeUtil.getNowTS());
        msg.setText(mPostText);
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
        // The store assigns the id used for later saves of this message.
        msg.setId(MessageRepository.insertOrUpdate(msg));
        if (available) {
            addMessage(msg);
            // After addMessage the new bubble is the last row, possibly after a new date
            // separator, hence count - 1.
            postSendMessage(msg, mItems.count() - 1, false, isMedicalRecord);
        } else {
            msg.setMpk("fed_0");
            addMessage(msg);
            updateMessage(false, msg, mItems.count() - 1, false);
        }
        // Clearing the box also clears the stored draft through the TextWatcher.
        mPostEditText.setText("");
        mSendBtn.setEnabled(false);
        mSendBtn.setVisibility(View.GONE);
        mInput_attach.setVisibility(View.VISIBLE);
        return msg;
    }

    /**
     * Shortcut for a normal picture message.
     */
    public void sendPicMessage(String originPicPath) {
        sendPicMessage(originPicPath, false);
    }

    /**
     * @param isMedicalRecord 是否是病历消息，随消息一起交给发送逻辑
     */
    public void sendPicMessage(String originPicPath, boolean isMedicalRecord) {
        // Blank paths are ignored; otherwise the picture is stored, shown and posted, with
        // isMedicalRecord choosing the endpoint.
        if (!StringUtil.isBlank(originPicPath)) {
            Message msg = savePicToLocalDb(originPicPath);
            addMessage(msg);
            postSendMessage(msg, mItems.count() - 1, false, isMedicalRecord);
        }
    }

    /**
     * Stores a sent gift with expiry 0 and SENT status, shows it and posts it; isSendingIn stays
     * set until the post answers.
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
            obj.put("gift_expired_ts", 0);
            obj.put("gift_amount", giftAmount);
            obj.put("gift_transaction_status", Gift.GiftType.SENT.getStatus());
        } catch (JSONException e) {
        }
        msg.setData(obj.toString());
        msg.setGift(new Gift(obj));
        msg.setId(MessageRepository.insertOrUpdate(msg));
        addMessage(msg);
        isSendingIn = true;
        postSendMessage(msg, mItems.count() - 1, false);
    }

    // 本地保存一条消息加急的提示
    private void sendFlashMessage() {
        // The SYS type makes fillingMessages show it as a system row; it is only stored, never
        // posted, and onActivityCreated calls this before the first load reads the store.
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

    /**
     * Stores a flash gift already sent elsewhere, taking its key, timestamp and expiry from the
     * event JSON, and adds it to the list without posting.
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
        message.setId(MessageRepository.insertOrUpdate(message));

        addMessage(message);
    }

    /**
     * Shortcut for a non-medical post.
     */
    private void postSendMessage(final Message message,final int position,final boolean isReload) {
        postSendMessage(message,position,isReload,false);
    }

    /**
     * Posts one message. Pictures upload their file; texts send their text; gifts send their
     * amount with gift_id 1. On success the server key and timestamp replace the local ones. Text
     * replies also carry the next status code and price, which update the hint and may open a
     * dialog for the following message.
     */
    private void postSendMessage(final Message message,final int position,final boolean isReload, final boolean isMedicalRecord) {
        String url;
        if (isMedicalRecord){
            url = String.format("patients/%d/send_medical_record/", Patient.getPK());
        }else {
            url = String.format("patients/%d/add_message/",Patient.getPK());
        }
        KKHVolleyClient client = KKHVolleyClient.newConnection(url);

        client.addParameter("type", message.getMessageType().name());
        client.addParameter("to_user", message.getToUser());

        if (Message.MessageType.PIC == message.getMessageType()) {
            // The local picture path stored by savePicToLocalDb is the file uploaded.
            UploadFile uploadFile = new UploadFile(message.getPic().getPicUrl());
            uploadFile.setFileName(FileUtil.createFileName("message"));
            client.doUploadFile(new KKHIOAgent(){
                @Override
                public void success(JSONObject jsonObject) {
                    // Server key and timestamp replace the local values before the message is
                    // saved again.
                    message.setMpk(jsonObject.optString("mpk"));
                    message.setTs(jsonObject.optLong("ts"));
                    updateMessage(true, message, position, isReload);
                    mSendBtn.setVisibility(View.GONE);
                    mInput_attach.setVisibility(View.VISIBLE);
                }

                @Override
                public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                    super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                    mSendBtn.setVisibility(View.GONE);
                    mInput_attach.setVisibility(View.VISIBLE);
                    // Picture failures reuse the text failure path, so they too are marked failed
                    // unless the error code is 400504.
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
                // Gift posts always use gift_id 1; the price travels as amount.
                client.addParameter("amount", message.getGift().getGiftAmount());
                client.addParameter("gift_id", 1);
            }
            client.doPost(new KKHIOAgent() {
                @Override
                public void success(JSONObject jsonObject) {
                    message.setMpk(jsonObject.optString("mpk"));
                    message.setTs(jsonObject.optLong("ts"));
                    if (Message.MessageType.TXT == message.getMessageType()) {
                        // The reply's next code and price prepare the next message: giftAmount is
                        // overwritten here, and the call below passes false so nothing is sent.
                        int statusCode = jsonObject.optInt("next_status_code");
                        giftAmount = jsonObject.optInt("next_need_amount");
                        if (!isMedicalRecord){
                            refreshViewWhenSendTextMessage(null, statusCode, false);
                        }
                        updateMessage(true, message, position, isReload);

                        // For a charged text, the shown balance drops by giftAmount, which at this
                        // point holds next_need_amount from this reply.
                        if (message.getChargeAmount() > 0) {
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
                    // Error 400504 neither marks the message failed nor shows a toast.
                    if (400504 != errorCode && StringUtil.isNotBlank(errorMsgToUser)){
                        ToastUtil.showMidShort(getActivity(), errorMsgToUser);
                    }
                }
            });
        }
    }

    /**
     * Marks the message failed for every error code except 400504.
     */
    private void postTXTFailed(int errorCode, JSONObject jsonObject, Message message, final int position, final boolean isReload) {
        if (400504 != errorCode) {
            sendMessageFailed(message, position, isReload);
        }
    }

    /**
     * fed_0 is the key that bubbles read as not sent, showing resend and the not-sent charge
     * label.
     */
    private void sendMessageFailed(Message message, final int position, final boolean isReload) {
        message.setMpk("fed_0");
        updateMessage(false, message, position, isReload);
    }

    /**
     * Stores a picture message whose pic and thumbnail both name the local file, plus its size
     * converted by DisplayUtil.px2dip. Bounds-only decoding reads width and height without loading
     * pixels; getImageSize later uses these values as the original size.
     */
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
            jsonObject.put("pic_thumbnail", fileName);
            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            bmOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(FileUtil.getLocalFilePath(fileName), bmOptions);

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

    /**
     * Marks the gift tip as seen, records the server expiry and PENDING status, clears
     * isSendingIn, subtracts the gift from the local balance, redraws the gift cells and balance,
     * may show the success dialog, then saves and updates the row.
     */
    private void postGFTSuccess(JSONObject jsonObject, Message message, final int position, final boolean isReload) {
        long giftExpiredTs = jsonObject.optLong("gift_expired_ts");
        JSONObject obj = new JSONObject();
        Preference.putInBucket("tips_send_gift_2_dcotor", String.valueOf(mDoctorId));
        showTips();

        try {
            obj.put("gift_expired_ts", giftExpiredTs);
            obj.put("gift_amount", message.getGift().getGiftAmount());
            obj.put("gift_transaction_status", Gift.GiftType.PENDING.getStatus());
        } catch (JSONException ignored) {
        }

        // The row's data and Gift are replaced so the bubble and later gift dialogs read the
        // pending status and the server expiry.
        message.setData(obj.toString());
        message.setGift(new Gift(obj));

        isSendingIn = false;//一旦有了返回码就可以置０
        // The local balance drops by the gift's amount; initSendGiftView then greys the cells
        // against the new balance.
        Gift.subGiftAmount(message.getGift().getGiftAmount());
        initSendGiftView();
        mGiftAmountTv.setText(String.valueOf(Patient.getGiftAmount()));
        showDialogWhenGiftSendSuccess(message.getGift().getGiftAmount());

        updateMessage(true, message, position, isReload);
    }

    /**
     * Shown after each gift until the never-remind button sets its flag.
     */
    private void showDialogWhenGiftSendSuccess(int giftAmount) {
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

    /**
     * Same show-until-dismissed dialog for flash gifts, with its own flag.
     */
    private void showDialogWhenFastGiftSendSuccess() {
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

    /**
     * Clears isSendingIn so another gift can be tried and marks this one failed; errors 400010 and
     * 400020 also open the purchase dialog.
     */
    private void postGFTFailed(int errorCode, Message message, final int position, final boolean isReload) {
        isSendingIn = false;//一旦有了返回码就可以置０
        sendMessageFailed(message, position, isReload);

        if (errorCode == 400010 ||
                errorCode == 400020) {
            popAppleNotEnough(message.getGift().getGiftAmount());
        }
    }

    /* context memu region */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Adds the earpiece/speaker toggle only for voice bubbles; its label names the mode it
        // would switch to. The list row is mapped to mItems as position - 1.
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int position = info.position;

        Message message = null;
        if (mItems.getItem(position - 1).getData() instanceof Message) {
            message = (Message) mItems.getItem(position - 1).getData();
        }
        if (message != null && message.getMessageType() == Message.MessageType.VOE) {
            String mode;
            if (Preference.isFlag("MEDIA_MODE_IN_CALL")) {
                mode = "使用扬声器模式";
            } else {
                mode = "使用听筒模式";
            }
            MenuItem item = menu.add(0, 1, 1, mode);
            item.setOnMenuItemClickListener(this);
        }
    }

    /**
     * Item 1 flips the stored flag and the audio mode together, so onResume and onPause keep
     * applying the chosen mode. Returning false leaves the event unconsumed.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case 1:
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
        return false;
    }
    /* context memu region end */

    /* activity result region
    * 加照片
    * */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Sends the captured or picked picture after compressing a copy. Camera results use the
        // saved file; when no uri was saved, the last name listed in FileUtil's directory is used.
        // The camera's source file is deleted after sending.
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            String fileName = "";
            switch (requestCode) {
                case TAKE_PHOTO_REQUEST: //拍照
                    if (mTempFileUri == null) {
                        String filePath = "";
                        final File files = FileUtil.getDir();
                        if (files.exists()) {
                            String[] child = files.list();
                            filePath = FileUtil.getLocalFilePath(child[files.list().length - 1]);
                        }
                        fileName = BitmapUtil.saveAndCompressFile(filePath);//从本地找到最后保存的一张照片来作为发送照片
                        sendPicMessage(fileName);
                        new File(filePath).delete();
                    } else if (mTempFileUri != null) {
                        // On Android N and above the saved file path is read, on older versions
                        // the uri's own path.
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
                case PICK_PHOTO_REQUEST: //本地图片
                    Uri selectedImage = data.getData();
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};
                    // Resolves the picked image to a file path through the DATA column, falling
                    // back to the uri's path when the cursor is null, empty or lacks the column.
                    Cursor cursor = getActivity().getContentResolver().query(
                            selectedImage, filePathColumn, null, null, null);
                    String picturePath;
                    if (cursor != null) {
                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        picturePath = cursor.moveToFirst() && columnIndex >= 0
                                ? cursor.getString(columnIndex) : selectedImage.getPath();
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
        boolean isExpired = true;//默认是过期了

        // The expiry is in seconds and compared in milliseconds, corrected by the stored server
        // offset, which counts as 0 when absent or not a number. Example: expiry 1000 gives
        // 1,000,000 ms; at now 999,000 with offset 0 the difference is 1000, so not expired.
        // Expiry 0, as stored for local gifts, reads as expired unless the offset exceeds now.
        long expiredTs = giftExpiredTs * 1000;
        long nowTime = new Date().getTime();
        long offsetTime = 0;
        try {
            offsetTime = Long.valueOf(Preference.getString("TAG_OFFSET_TIME", ""));
        } catch (Exception e) {
        }

        if (expiredTs - nowTime + offsetTime > 0) {
            isExpired = false;
        }
        return isExpired;
    }

    /* 语音播放 */
    private void initVoice(ImageView imageView, String voicePath, boolean isMine) {
        // Tapping the message that is playing stops it; tapping it again when idle, or tapping
        // another message, plays from the start. The path is remembered for the next tap.
        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
        }
        if (voicePath.equals(mLastVoicePath)) {
            if (canPlaying) {
                playVoice(imageView, voicePath, isMine);
            } else {
                // Stop branch: flag back to idle, player released, icon reset.
                canPlaying = true;
                setMediaPlayerRelease();
                resetImageView(imageView, isMine);
            }
        } else {
            playVoice(imageView, voicePath, isMine);
        }
        mLastVoicePath = voicePath;
    }

    /**
     * Plays the local copy of the voice file, prepared synchronously, and starts the listening
     * animation; a file error shows a toast. On completion the flag and icon are reset and the
     * player released, so the next tap creates a new one.
     */
    private void playVoice(final ImageView imageView, String voicePath, final boolean isMine) {
        try {
            // reset lets the same player switch to a new file, stopping any voice still playing.
            mMediaPlayer.reset();
            // The voice path is turned into a local audio file name; playback reads the downloaded
            // copy.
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

        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                canPlaying = true;
                resetImageView(imageView, isMine);
                setMediaPlayerRelease();
            }
        });
    }

    /**
     * Puts back the idle voice icon, chosen by side.
     */
    public static void resetImageView(ImageView imageView, boolean isMine) {
        if (isMine) {
            imageView.setImageResource(R.drawable.recorded_s);
        } else {
            imageView.setImageResource(R.drawable.recorded_r);
        }
    }

    /**
     * The listening drawables must be AnimationDrawables, as the cast below requires.
     */
    public static void setVoiceAnimation(ImageView imageView, boolean isMine) {
        if (isMine) {
            imageView.setImageResource(R.drawable.voice_listening_s);
        } else {
            imageView.setImageResource(R.drawable.voice_listening_r);
        }
        AnimationDrawable animationDrawable = (AnimationDrawable) imageView.getDrawable();
        animationDrawable.start();
    }

    /**
     * Prefers the full picture already saved locally, then the thumbnail url, then the full url
     * when the thumbnail is null.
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

	/**
	 * Fits a picture into a thumbWidth by thumbHeight dp box keeping its ratio, with integer
	 * division, and returns pixel sizes. With the 160 by 90 box: 320 by 180 gives height 90, so
	 * 160 by 90; 100 by 300 gives height 480, too tall, so width 90*100/300 = 30, result 30 by 90.
	 * A zero dimension returns the whole box.
	 */
	public static Map<String,Integer> getImageSize(int originWidth, int originHeight,int thumbWidth, int thumbHeight){
		Map<String,Integer> imageSize = new HashMap<String, Integer>();
		if(originWidth==0||originHeight==0){
		    imageSize.put("width", DisplayUtil.dip2px(thumbWidth));
		    imageSize.put("height", DisplayUtil.dip2px(thumbHeight));
		}else{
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
	
	/**
	 * Bubble row for one message. Each bind hides every section, shows the one for the message
	 * type, picks side, background and avatar, and sets fresh click listeners, since a recycled
	 * cell may have shown another message.
	 */
	class MessageItem extends GenericListItem<Message> {
		final static int LAYOUT = R.layout.conversation_msg_cell;
		/**
		 * Same values as the 160 by 90 box passed to getImageSize in prepareView.
		 */
		final static int WIDTH = 160;
		final static int HEIGHT = 90;

		public MessageItem(Message data) {
			super(data, LAYOUT, true);
		}

		@Override
		public boolean isInteractive() {
			return true;
		}

        @Override
        public void prepareView(View view) {
            super.prepareView(view);

            final ViewHolder holder;
            // A recycled cell carries its ViewHolder as tag; a new cell gets one, whose
            // constructor sets the tag.
            if (view.getTag() != null && view.getTag() instanceof ViewHolder) {
                holder = (ViewHolder) view.getTag();
            } else {
                holder = new ViewHolder(view);
            }

            // Every section starts hidden because cells are reused across message types.
            holder.orderView.setVisibility(View.GONE);
            holder.bcArtView.setVisibility(View.GONE);
            holder.contactView.setVisibility(View.GONE);
            holder.textLayout.setVisibility(View.GONE);
            holder.imageView.setVisibility(View.GONE);
            holder.appointView.setVisibility(View.GONE);
            holder.voiceView.setVisibility(View.GONE);
            holder.giftView.setVisibility(View.GONE);
            holder.customServiceView.setVisibility(View.GONE);
            holder.giftAmountLayout.setVisibility(View.GONE);
            holder.ufhLayout.setVisibility(View.GONE);
            holder.otherServiceView.setVisibility(View.GONE);
            holder.consultationView.setVisibility(View.GONE);
            holder.visitTemplateView.setVisibility(View.GONE);
            holder.mdtView.setVisibility(View.GONE);
            holder.remView.setVisibility(View.GONE);
            holder.servicePhoneView.setVisibility(View.GONE);
            holder.serviceVideoView.setVisibility(View.GONE);

            boolean showLeft;
            final Message message = getData();

            // showLeft is true for the patient's own messages and for PHN and VDO cards; such rows
            // use right gravity, the patient's avatar and the right-side backgrounds.
            if(message.getMessageType() == MessageType.PHN || message.getMessageType() == MessageType.VDO){
                showLeft = true;
            }else {
                showLeft = UserType.pat.name().equals(Message.getTypeByUserName(message.getFromUser()));
            }

            if (message.getMessageType() == Message.MessageType.TXT) {
                holder.textLayout.setVisibility(View.VISIBLE);
                holder.imageView.setVisibility(View.GONE);
                holder.textView.setText(message.getText());
                holder.imageView.setImageBitmap(null);

                // Charged texts show the price badge, labelled not sent when the key is fed_0 and
                // automatically deducted otherwise.
                if ((message.getChargeAmount()>0)){
                    holder.giftAmountLayout.setVisibility(View.VISIBLE);
                    holder.giftAmountShow.setText("x"+message.getChargeAmount());
                    if("fed_0".equals(message.getMpk())){
                        holder.giftSendStatusShow.setText(R.string.tip_message_not_send);
                    }else {
                        holder.giftSendStatusShow.setText(R.string.tip_automatic_deduction_system);
                    }
                }
            } else if (message.getMessageType() == Message.MessageType.PIC) {
                holder.imageView.setVisibility(View.VISIBLE);
                // The stored width and height size the box; absent values give 0, which
                // getImageSize answers with the full box.
                int originWidth = 0, originHeight = 0;
                try {
                    JSONObject object = new JSONObject(message.getData());
                    if (object != null) {
                        originWidth = object.optInt("width");
                        originHeight = object.optInt("height");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                holder.textView.setText("");
                String imgUrl = "";
                // Remote pictures go through selectPic, other paths are loaded as they are
                if (message.getPic().getPicUrl().startsWith("http")) {
                    try {
                        // The file name derived from the url is checked against local storage by
                        // selectPic.
                        String fileName = FileUtil.getImageFileName(new URL(message.getPic().getPicUrl()));
                        imgUrl = selectPic(fileName, message.getPic().getPicThumbnailUrl(), message.getPic().getPicUrl());
                    } catch (Exception e) {
                        LogWrapper.getInstance().e("", e);
                    }
                } else {
                    // Non-http urls are local paths, such as a picture just sent, and load
                    // directly.
                    imgUrl = message.getPic().getPicUrl();
                }
                Map<String, Integer> sizeMap = getImageSize(originWidth, originHeight, 160, 90);
                holder.imageViewLayoutParams.width = sizeMap.get("width");
                holder.imageViewLayoutParams.height = sizeMap.get("height");
                holder.imageView.setLayoutParams(holder.imageViewLayoutParams);
                ImageManager.imageLoader(imgUrl, holder.imageView);
            } else if (message.getMessageType() == Message.MessageType.GFT) {
                holder.giftView.setVisibility(View.VISIBLE);
                if (getData().getGift() != null) {
                    holder.giftImage.setImageResource(Gift.getGiftImageId(getData().getGift().getGiftAmount()));
                    holder.giftAmount.setText(String.format(ResUtil.getStringRes(R.string.gift_amount_2), getData().getGift().getGiftAmount()));
                }
            } else if (message.getMessageType() == Message.MessageType.FGT) {
                holder.giftView.setVisibility(View.VISIBLE);
                if (getData().getGift() != null) {
                    holder.giftImage.setImageResource(R.drawable.gifts_fast_icon);
                    holder.giftAmount.setText(String.format(ResUtil.getStringRes(R.string.gift_amount_2), getData().getGift().getGiftAmount()));
                }
            }  else if (message.getMessageType() == Message.MessageType.ORD) {
                holder.orderView.setVisibility(View.VISIBLE);
                if (message.getOrder() != null) {
                    holder.statusDescTextView.setText(message.getOrder().getStatusDesc());
                    // DCL shows red and any other status green; appointments and custom services
                    // use the same rule.
                    if ("DCL".equals(message.getOrder().getStatus())) {
                        holder.statusDescTextView.setTextColor(ResUtil.getResources().getColor(R.color.red_secondary));
                    } else {
                        holder.statusDescTextView.setTextColor(ResUtil.getResources().getColor(R.color.apple_green));
                    }
                    ImageManager.imageLoader(message.getOrder().getPicUrl(), holder.orderImage, R.drawable.broken_image);

                    // Only the first order line is shown.
                    if(message.getOrder().getOrderLines().getList() != null){
                        holder.orderNameTextView.setText(message.getOrder().getOrderLines().getList().get(0).getItemName());
                        holder.quantityTextView.setText(" x" + message.getOrder().getOrderLines().getList().get(0).getQuantity());
                    }
                }
            } else if (message.getMessageType() == Message.MessageType.CNT) {
                holder.contactView.setVisibility(View.VISIBLE);
                if (message.getContact() != null) {
                    holder.doctorNameTextView.setText(message.getContact().getDoctorName());
                    holder.doctorTitleTextView.setText(message.getContact().getTitle());
                    holder.departmentTextView.setText(message.getContact().getDepartment());
                    holder.hospitalTextView.setText(message.getContact().getHospital());
                    ImageManager.imageLoader(message.getContact().getHeaderPicUrl(), holder.avatarImage, R.drawable.ic_headpic_dor_default);
                }
            } else if (message.getMessageType() == Message.MessageType.APT) {
                // service_type stays NML only when data is blank; parsed data without the key
                // gives an empty string. UFH selects the dedicated layout, anything else the
                // regular appointment card.
                long workTs = 0;
                String serviceType = "NML";
                String data = message.getData();
                String patientName = "";
                if (StringUtil.isNotBlank(data)) {
                    try {
                        JSONObject jsonObject = new JSONObject(data);
                        workTs = jsonObject.optLong("work_ts");
                        serviceType = jsonObject.optString("service_type");
                        patientName = jsonObject.optString("patient_name");
                    } catch (Exception e) {
                    }
                }
                if ("UFH".equals(serviceType)) {
                    holder.ufhLayout.setVisibility(View.VISIBLE);
                    holder.ufhTitleView.setText("和睦家预约加号");
                    holder.ufhTimeAndNameView.setText(DateTimeUtil.convertTs2DateWeekAndHour(workTs) + "\n" + patientName);
                } else {
                    holder.appointView.setVisibility(View.VISIBLE);
                    if (message.getAppoint() != null) {
                        Appoint appt = message.getAppoint();
                        holder.mAppointStatusDescTextView.setText(appt.getStatusDesc());
                        holder.mAppointDayOfWeekTextView.setText(appt.getWeekdayDesc());
                        holder.mAppointAmOrPmTextView.setText(appt.getTimesLotDesc());
                        if ("DCL".equals(appt.getStatus())) {
                            holder.mAppointStatusDescTextView.setTextColor(ResUtil.getResources().getColor(R.color.red_secondary));
                        } else {
                            holder.mAppointStatusDescTextView.setTextColor(ResUtil.getResources().getColor(R.color.apple_green));
                        }
                        if (StringUtil.isNotBlank(appt.getDoctorMessage())) {
                            holder.mAppointDetailStausTextView.setText(appt.getDoctorMessage());
                        } else if ("APV".equals(appt.getStatus())) {
                            holder.mAppointDetailStausTextView.setText(ResUtil.getStringRes(R.string.appoint_card_tips));
                        } else {
                            holder.mAppointDetailStausTextView.setText(String.format(ResUtil.getStringRes(R.string.appointment_time_and_patient),
                                    appt.getYear() + "-" + appt.getMonth() + "-" + appt.getDay(), appt.getTimesLotDesc(), appt.getPatientRealName()));
                        }
                    }
                }
            } else if (message.getMessageType() == Message.MessageType.ART) {
                holder.bcArtView.setVisibility(View.VISIBLE);
                holder.artTitle.setText(message.getArticle().getTitle());
                holder.artMsg.setText(message.getArticle().getSummary());
                String url = "";
                // The article's first picture is the thumbnail; no pictures gives an empty url and
                // the placeholder.
                if (message.getArticle().getPics().size() > 0) {
                    url = message.getArticle().getPics().get(0);
                }
                ImageManager.imageLoader(url, holder.artPic, R.drawable.broadcast_post);
            }else if (message.getMessageType() == MessageType.OTH) {
                CustomService service = message.getCustomServiceMessage();

                holder.customServiceView.setVisibility(View.VISIBLE);
                holder.customServiceStatusTextView.setText(service.getServiceName() + service.getStatusDesc());

                if ("DCL".equals(service.getStatus())) {
                    holder.customServiceStatusTextView.setTextColor(ResUtil.getResources().getColor(R.color.red_secondary));
                } else {
                    holder.customServiceStatusTextView.setTextColor(ResUtil.getResources().getColor(R.color.apple_green));
                }

                if(StringUtil.isNotBlank(service.getPatientMessage())){
                    holder.customServicePatientMessageTextView.setText(service.getPatientMessage());
                }else {
                    holder.customServicePatientMessageTextView.setText(R.string.no_note);
                }

            }else if(message.getMessageType() == MessageType.VOE){
                holder.voiceView.setVisibility(View.VISIBLE);

                int voiceTime = 0;
                try{
                    voiceTime = Integer.parseInt(getData().getVoice().getVoiceLength());
                }catch (Exception e){}

                ViewGroup.LayoutParams layoutParams = holder.voiceLengthView.getLayoutParams();
                // Bubble width grows with length: 70dp plus 7 per second up to 10 seconds, then 2
                // per second. Examples: 1 s gives 70, 10 s gives 133, 20 s gives 153. An
                // unparsable length counts as 0, giving 63.
                if (voiceTime <= 10)
                    layoutParams.width = DisplayUtil.dip2px(70 + (voiceTime - 1) * 7);
                else
                    layoutParams.width = DisplayUtil.dip2px(70 + 63 + (voiceTime - 10) * 2);

                RelativeLayout.LayoutParams linearParams = (RelativeLayout.LayoutParams) holder.iv_voice_listening.getLayoutParams();
                if (mLastVoicePath == null)
                    mLastVoicePath = "";
                // The idle icon is set unless this cell's voice is the one playing, so a redraw
                // does not replace a running animation.
                if (canPlaying || !mLastVoicePath.equals(getData().getVoice().getVoicePath())) {
                    if (showLeft) {
                        holder.iv_voice_listening.setImageResource(R.drawable.recorded_s);
                    } else {
                        holder.iv_voice_listening.setImageResource(R.drawable.recorded_r);
                    }
                }
                if (showLeft) {
                    holder.voiceTimesLeftView.setVisibility(View.VISIBLE);
                    holder.voiceTimesRightView.setVisibility(View.GONE);
                    holder.tv_times_left.setText(voiceTime + "″ ");
                    holder.iv_read_left.setVisibility(View.GONE);
                    holder.voiceLengthView.setBackgroundResource(R.drawable.background_msg_text_right_green_d);
                    linearParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    holder.iv_voice_listening.setLayoutParams(linearParams);
                } else {
                    holder.voiceTimesLeftView.setVisibility(View.GONE);
                    holder.voiceTimesRightView.setVisibility(View.VISIBLE);
                    holder.tv_times_right.setText(voiceTime + "″");
                    // Unread dot on the other side's voice messages until they are played.
                    if (getData().getIsVoiceRead())
                        holder.iv_read_right.setVisibility(View.GONE);
                    else
                        holder.iv_read_right.setVisibility(View.VISIBLE);
                    holder.voiceLengthView.setBackgroundResource(R.drawable.background_msg_text_left_dark_d);
                    linearParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    holder.iv_voice_listening.setLayoutParams(linearParams);
                }

            } else if (message.getMessageType() == MessageType.DOT) {
                holder.otherServiceView.setVisibility(View.VISIBLE);
                holder.otherServiceTitleView.setText(message.getServiceName());
                String timeStr = "";
                // A service time of 0 is left out. The price is divided by 100 with integer
                // division, so 1999 shows 19; services not paid by price show the gift count
                // instead.
                if(message.getServiceTs() > 0){
                    timeStr = DateTimeUtil.convertTsToDateAndTime(message.getServiceTs());
                }
                holder.otherServiceInfoView.setText(timeStr +
                        "\n" + message.getDoctorHospital() +
                        "\n" + "费用:  "  + (message.isPaidByPrice() ? (message.getPrice()/100 + "元"): (message.getGiftAmount() + "个苹果")));
            }else if(message.getMessageType() == MessageType.EXF){
                holder.consultationView.setVisibility(View.VISIBLE);
                // Same integer division by 100 for the balance shown.
                holder.consultationInfoView.setText(message.getPatientName() + "\n" + message.getDoctorDepartment() + "\n" + "尾款:  " + message.getPrice()/100 + "元");
            }else if(message.getMessageType() == Message.MessageType.IPL){
                holder.visitTemplateView.setVisibility(View.VISIBLE);
                holder.visitTemplateNameView.setText(message.getTemplateTitle());
            }else if(message.getMessageType() == MessageType.MDT){
                holder.mdtView.setVisibility(View.VISIBLE);
                holder.mdtContentView.setText(message.getDoctorName() + " " + message.getDoctorTitle());
            }else if(message.getMessageType() == MessageType.REM){
                holder.remView.setVisibility(View.VISIBLE);
                ImageManager.imageLoader(message.getRecommendImgUrl(), holder.remPicImg, R.drawable.broken_image);
                holder.remTitleView.setText(message.getRecommendTitle());
                holder.remDescView.setText(message.getRecommendDesc());
                // Only DOC coupons show the benefit icon; REM and RPM cards render the same and
                // differ only in the title their click opens.
                if(message.getCouponType() == CouponType.DOC){
                    holder.couponView.setVisibility(View.VISIBLE);
                    holder.couponView.setImageResource(R.drawable.doctor_benefit_icon_left);
                }else {
                    holder.couponView.setVisibility(View.GONE);
                }
            }else if(message.getMessageType() == MessageType.RPM){
                holder.remView.setVisibility(View.VISIBLE);
                ImageManager.imageLoader(message.getRecommendImgUrl(), holder.remPicImg, R.drawable.broken_image);
                holder.remTitleView.setText(message.getRecommendTitle());
                holder.remDescView.setText(message.getRecommendDesc());
                if(message.getCouponType() == CouponType.DOC){
                    holder.couponView.setVisibility(View.VISIBLE);
                    holder.couponView.setImageResource(R.drawable.doctor_benefit_icon_left);
                }else {
                    holder.couponView.setVisibility(View.GONE);
                }
            }else if(message.getMessageType() == MessageType.PHN){
                holder.servicePhoneView.setVisibility(View.VISIBLE);
                holder.servicePhoneDescView.setText(message.getServiceDesc());
            }else if(message.getMessageType() == MessageType.VDO){
                holder.serviceVideoView.setVisibility(View.VISIBLE);
                holder.serviceVideoDescView.setText(message.getServiceDesc());
            } else {
                holder.textLayout.setVisibility(View.VISIBLE);
                holder.imageView.setVisibility(View.GONE);
                holder.textView.setText(message.getText());
                holder.imageView.setImageBitmap(null);
            }

            // Own side: the patient's avatar, with the patient's name or the fallback label for
            // the placeholder, and right-side green backgrounds by type.
            if (showLeft) {
                String name = "我";
                if (StringUtil.isNotBlank(Patient.currentPatient().getName())) {
                    name = Patient.currentPatient().getName();
                }
                ImageManager.imageLoader(Patient.currentPatient().getPicUrl(), holder.avatarRightImg, BitmapUtil.createCircularImageByName(name, holder.avatarRightImg));

                if (message.getMessageType() == MessageType.ORD) {
                    holder.orderView.setBackgroundResource(R.drawable.background_msg_ord_right_green_white);
                } else if (message.getMessageType() == MessageType.APT) {
                    holder.ufhLayout.setBackgroundResource(R.drawable.background_msg_ord_right_green_white);
                    holder.appointView.setBackgroundResource(R.drawable.background_msg_ord_right_green_white);
                } else if(message.getMessageType() == MessageType.GFT || message.getMessageType() == MessageType.FGT){
                    holder.giftView.setBackgroundResource(R.drawable.background_msg_ord_right_green_white);
                }  else if (message.getMessageType() == MessageType.OTH) {
                    holder.customServiceView.setBackgroundResource(R.drawable.background_msg_ord_right_green_white);
                }else if (message.getMessageType() == MessageType.DOT) {
                    holder.otherServiceView.setBackgroundResource(R.drawable.background_msg_ord_right_green_white);
                }else if (message.getMessageType() == MessageType.EXF) {
                    holder.consultationView.setBackgroundResource(R.drawable.background_msg_ord_right_green_white);
                }else if (message.getMessageType() == MessageType.PHN) {
                    holder.servicePhoneView.setBackgroundResource(R.drawable.background_msg_ord_right_green_white);
                }else if (message.getMessageType() == MessageType.VDO) {
                    holder.serviceVideoView.setBackgroundResource(R.drawable.background_msg_ord_right_green_white);
                }else {
                    if(message.getMessageType() == MessageType.REM){
                        holder.remView.setBackgroundResource(R.drawable.background_msg_ord_right_green_white);
                    }else if(message.getMessageType() == MessageType.RPM){
                        holder.remView.setBackgroundResource(R.drawable.background_msg_ord_right_green_white);
                    }else {
                        // Plain text bubbles on this side use white text and a charge-specific
                        // background when a price was attached.
                        holder.textView.setTextColor(ResUtil.getResources().getColor(R.color.text_white));
                        if ((message.getMessageType() == MessageType.TXT)&&(message.getChargeAmount()>0)){
                            holder.textLayout.setBackgroundResource(R.drawable.background_msg_text_with_charge_right_green);
                        }else {
                            holder.textLayout.setBackgroundResource(R.drawable.background_msg_text_right_green);
                        }
                    }
                }

            } else {
                // Other side: the service account uses a fixed avatar, otherwise the doctor's
                // avatar, with an empty-name placeholder while doctor is null.
                if (MyApplication.getInstance().getKKHServicePK() == mDoctorId) {
                    holder.avatarLeftImg.setImageResource(R.drawable.apple_mm);
                } else {
                    ImageManager.imageLoader(doctor != null ? doctor.getPicUrl() : "", holder.avatarLeftImg, BitmapUtil.createCircularImageByName(doctor != null ? doctor.getName() : "", holder.avatarLeftImg));
                }

                if (message.getMessageType() == MessageType.ORD) {
                    holder.orderView.setBackgroundResource(R.drawable.background_msg_ord_left_green_white);
                } else if (message.getMessageType() == MessageType.CNT) {
                    holder.contactView.setBackgroundResource(R.drawable.background_msg_ord_left_green_white);
                } else if (message.getMessageType() == MessageType.APT) {
                    holder.ufhLayout.setBackgroundResource(R.drawable.background_msg_ord_left_green_white);
                    holder.appointView.setBackgroundResource(R.drawable.background_msg_ord_left_green_white);
                } else if (message.getMessageType() == MessageType.OTH) {
                    holder.customServiceView.setBackgroundResource(R.drawable.background_msg_ord_left_green_white);
                }else if (message.getMessageType() == MessageType.ART){
                    holder.bcArtView.setBackgroundResource(R.drawable.background_msg_text_left_dark);
                } else if(message.getMessageType() == MessageType.GFT){
                    // Received gifts keep their default background.
                } else if (message.getMessageType() == MessageType.DOT) {
                    holder.otherServiceView.setBackgroundResource(R.drawable.background_msg_ord_left_green_white);
                }else if (message.getMessageType() == MessageType.EXF) {
                    holder.consultationView.setBackgroundResource(R.drawable.background_msg_ord_left_green_white);
                }else if (message.getMessageType() == MessageType.IPL) {
                    holder.visitTemplateView.setBackgroundResource(R.drawable.background_msg_ord_left_green_white);
                }else if (message.getMessageType() == MessageType.MDT) {
                    holder.mdtView.setBackgroundResource(R.drawable.background_msg_ord_left_green_white);
                }else {
                    if(message.getMessageType() == MessageType.REM){
                        holder.remView.setBackgroundResource(R.drawable.background_msg_text_left_dark_4_rem);
                    }else if(message.getMessageType() == MessageType.RPM){
                        holder.remView.setBackgroundResource(R.drawable.background_msg_text_left_dark_4_rem);
                    }else {
                        holder.textView.setTextColor(ResUtil.getResources().getColor(R.color.text_black));
                        holder.textLayout.setBackgroundResource(R.drawable.background_msg_text_left_dark);
                    }
                }
            }

            holder.left.setVisibility(showLeft ? View.VISIBLE : View.GONE);
            holder.right.setVisibility(showLeft ? View.GONE : View.VISIBLE);

            holder.avatarRightImg.setVisibility(showLeft ? View.VISIBLE : View.GONE);
            holder.avatarLeftImg.setVisibility(showLeft ? View.GONE : View.VISIBLE);

            // Failed messages show the resend controls, and only on the patient's own side.
            if ("fed_0".equals(message.getMpk())) {
                holder.reSendView.setVisibility(showLeft ? View.VISIBLE : View.GONE);
                holder.sendErrorLeft.setVisibility(showLeft ? View.VISIBLE : View.GONE);
            } else {
                holder.reSendView.setVisibility(View.GONE);
                holder.sendErrorLeft.setVisibility(View.GONE);
            }

            // Listeners are set on every bind so each one refers to the message currently bound to
            // the cell.
            holder.avatarLeftImg.setOnClickListener(v -> onDoctorAvatarClick(v));

            holder.content.setGravity(showLeft ? Gravity.RIGHT : Gravity.LEFT);

            // The long press is not consumed here, leaving it to the context menu registered on
            // the list.
            holder.voiceLengthView.setOnLongClickListener(v -> onViewLongClick(v));

            holder.voiceLengthView.setOnClickListener(v -> onVoiceClick(holder, message, showLeft, v));

            holder.orderView.setOnClickListener(v -> onDrugMessageClick(message, v));
            holder.appointView.setOnClickListener(v -> onAppointMessageClick(message, v));

            // Opens appointment details by the appointment pk, the same screen as the regular
            // appointment card.
            holder.ufhLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), AppointDetailActivity.class);
                    intent.putExtra("pk", message.getAppoint().getPk());
                    startActivity(intent);
                }
            });

            holder.contactView.setOnClickListener(v -> onContactMessageClick(message, v));

            holder.imageView.setOnClickListener(v -> onPicMessageClick(message, v));
            holder.giftView.setOnClickListener(v -> onGiftMessageClick(message, v));
            holder.customServiceView.setOnClickListener(v -> onCustomServiceClick(message, v));
            // The template card opens its url in the payment web view.
            holder.visitTemplateView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //模板预约
                    Intent intent = new Intent(getActivity(), BaseWebViewForPayActivity.class);
                    intent.putExtra("WEB_VIEW_URL", message.getTemplateUrl());
                    startActivity(intent);
                }
            });
            holder.sendErrorLeft.setOnClickListener(v -> onResendClick(holder, v));

            holder.textView.setOnClickListener(v -> onUnsupportedClick(message, v));
            // Long press on text opens the copy menu and consumes the event.
            holder.textView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showMenu(holder.textView);
                    return true;
                }
            });

            holder.bcArtView.setOnClickListener(v -> onArticleClick(message, v));

            holder.otherServiceView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), BaseWebViewForPayActivity.class);
                    intent.putExtra("WEB_VIEW_ACTION_BAR_TITLE", message.getServiceName());
                    intent.putExtra("WEB_VIEW_URL", message.getUrl());
                    startActivity(intent);
                }
            });

            holder.consultationView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), BaseWebViewForPayActivity.class);
                    intent.putExtra("WEB_VIEW_ACTION_BAR_TITLE", "名医会诊 "+"尾款支付");
                    intent.putExtra("WEB_VIEW_URL", message.getUrl());
                    startActivity(intent);
                }
            });

            holder.mdtView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), BaseWebViewForPayActivity.class);
                    intent.putExtra("WEB_VIEW_ACTION_BAR_TITLE", "名医会诊");
                    intent.putExtra("WEB_VIEW_URL", message.getUrl());
                    startActivity(intent);
                }
            });

            // REM and RPM open the same web view with different titles and share flags.
            holder.remView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    MobclickAgent.onEvent(getActivity(), "Chat_Recommend_Commodity_Select");

                    Intent intent = new Intent(getActivity(), BaseWebViewForPayActivity.class);
                    if(message.getMessageType() == MessageType.REM){
                        intent.putExtra("WEB_VIEW_ACTION_BAR_TITLE", "商品详情");
                        intent.putExtra("sina_is_show", false);
                    }else if(message.getMessageType() == MessageType.RPM){
                        intent.putExtra("WEB_VIEW_ACTION_BAR_TITLE", "套餐详情");
                        intent.putExtra("sina_is_show", true);
                    }
                    intent.putExtra("WEB_VIEW_URL", message.getUrl());
                    startActivity(intent);
                }
            });

            holder.servicePhoneView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), BaseWebViewForPayActivity.class);
                    intent.putExtra("WEB_VIEW_ACTION_BAR_TITLE", "电话咨询");
                    intent.putExtra("WEB_VIEW_URL", message.getUrl());
                    startActivity(intent);
                }
            });

            holder.serviceVideoView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), BaseWebViewForPayActivity.class);
                    intent.putExtra("WEB_VIEW_ACTION_BAR_TITLE", "视频问诊");
                    intent.putExtra("WEB_VIEW_URL", message.getUrl());
                    startActivity(intent);
                }
            });

        }

        // Opens the doctor's detail page, except for the customer service account
        final void onDoctorAvatarClick(View v) {
            if (MyApplication.getInstance().getKKHServicePK() != mDoctorId) {
                MobclickAgent.onEvent(getActivity(), "Chat_Doctor_Header_Select");
                Intent intent = new Intent(getActivity(), DoctorDetailActivity.class);
                intent.putExtra("DOCTOR_ID", mDoctorId);
                startActivity(intent);
            }
        }

        /**
         * Returning false leaves the long press unconsumed, so the list's context menu can still
         * handle it.
         */
        boolean onViewLongClick(View v) {
            return false;
        }

        /**
         * On Android M and above storage read access is requested first. Playback then redraws,
         * hides the unread dots, warns when earpiece mode is on, marks the voice read once in the
         * store and on the message, and toggles playback through initVoice.
         */
        final void onVoiceClick(final ViewHolder holder, final Message message, final boolean isMine, View v) {
            if (SystemServiceUtil.isGreaterThanTLevelM()) {
                PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(getActivity(), new String[]{"android.permission.READ_EXTERNAL_STORAGE",},
                        new PermissionsResultAction() {
                            @Override
                            public void onGranted() {
                                // 更新item
                                mAdapter.notifyDataSetChanged();
                                // 隐藏未读
                                holder.iv_read_left.setVisibility(View.GONE);
                                holder.iv_read_right.setVisibility(View.GONE);
                                // 听筒模式提示
                                if (Preference.isFlag("MEDIA_MODE_IN_CALL")) {
                                    Toast.makeText(getActivity(), "当前为听筒播放模式", Toast.LENGTH_SHORT).show();
                                }
                                // Marking read only the first time avoids repeating the store
                                // update on every replay.
                                if (!message.getIsVoiceRead()) {
                                    MessageRepository.setRead(message.getMpk());
                                    message.setIsVoiceRead(true);
                                    setData(message);
                                    mAdapter.notifyDataSetChanged();
                                }
                                initVoice(holder.iv_voice_listening, getData().getVoice()
                                        .getVoicePath(), isMine);
                            }

                            @Override
                            public void onDenied(String permission) {
                                String str = String.format(Locale.getDefault(), getString(R.string.message_denied), permission);
                                ToastUtil.showShort(getActivity(), str);
                            }
                        });
            } else {
                // 更新item
                mAdapter.notifyDataSetChanged();
                // 隐藏未读
                holder.iv_read_left.setVisibility(View.GONE);
                holder.iv_read_right.setVisibility(View.GONE);
                // 听筒模式提示
                if (Preference.isFlag("MEDIA_MODE_IN_CALL")) {
                    Toast.makeText(getActivity(), "当前为听筒播放模式", Toast.LENGTH_SHORT).show();
                }
                if (!message.getIsVoiceRead()) {
                    MessageRepository.setRead(message.getMpk());
                    message.setIsVoiceRead(true);
                    setData(message);
                    mAdapter.notifyDataSetChanged();
                }
                initVoice(holder.iv_voice_listening, getData().getVoice()
                        .getVoicePath(), isMine);
            }
        }

        final void onDrugMessageClick(Message message, View view) {
            MobclickAgent.onEvent(getActivity(), "Chat_Drug_Message_Select");
            Intent intent = new Intent(getActivity(), OrderDetailActivity.class);
            intent.putExtra("order_pk", message.getOrder().getOrderPk());
            startActivity(intent);
        }

        final void onAppointMessageClick(Message message, View v) {
            MobclickAgent.onEvent(getActivity(), "Chat_Appointment_Message_Select");
            Intent intent = new Intent(getActivity(), AppointDetailActivity.class);
            intent.putExtra("pk", message.getAppoint().getPk());
            startActivity(intent);
        }

        final void onContactMessageClick(Message message, View v) {
            MobclickAgent.onEvent(getActivity(), "Chat_Contact_Message_Select");
            Intent intent = new Intent();
            intent.setClass(getActivity(), DoctorDetailActivity.class);
            intent.putExtra("DOCTOR_ID", message.getContact()
                    .getDoctorPk());
            getActivity().startActivity(intent);
        }

        final void onPicMessageClick(Message message, View v) {
            MobclickAgent.onEvent(getActivity(), "Chat_Pic_Message_Select");
            Intent intent = new Intent();
            intent.setClass(getActivity(), PictureAlbumZoomActivity.class);
            intent.putExtra("TAG_PIC", message.getPic().getPicUrl());
            intent.putExtra("CHAT_ID", message.getChatId());
            intent.putExtra("TAG_TS", message.getTs());
            intent.putExtra("where_do_you_come_from",
                    PictureAlbumZoomActivity.FromWhere.CONVERSATION_DETAIL.name());
            startActivity(intent);
        }

        /**
         * Shows the gift's amount, image and whether it has expired; GFT and FGT differ in texts
         * and image, and other types do nothing.
         */
        final void onGiftMessageClick(Message message, View v) {
            if (message.getMessageType() == Message.MessageType.GFT) {
                MobclickAgent.onEvent(getActivity(), "Chat_Message_Gift_Click");
                String msg = "";
                if (ConversationDetailFragment.giftIsExpired(message.getGift().getGiftExpiredTs())) {
                    msg = ResUtil.getStringRes(R.string.apple_expired);
                }else {
                    msg = ResUtil.getStringRes(R.string.apple_not_expired);
                }
                KKHAlertDialogFragment alert = new KKHAlertDialogFragment();
                alert.setTitle(String.format(ResUtil.getStringRes(R.string.apple_amount), message.getGift().getGiftAmount()));
                alert.setMessage(msg);
                alert.setImageId(Gift.getGiftImageId(message.getGift().getGiftAmount()));
                alert.setPositiveButtonText(ResUtil.getStringRes(R.string.i_know));
                alert.setPositiveButton(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                alert.setLayoutId(R.layout.frag_alert_custom_image);
                alert.setSupportCancel(false);
                getFragmentManager().beginTransaction().add(alert, "ALERT").commit();
            }else if(message.getMessageType() == Message.MessageType.FGT){
                String msg = "";
                if (ConversationDetailFragment.giftIsExpired(message.getGift().getGiftExpiredTs())) {
                    msg = ResUtil.getStringRes(R.string.tips_4_fast_apple_dialog_expired);
                }else {
                    msg = ResUtil.getStringRes(R.string.tips_4_fast_apple_dialog_1);
                }
                KKHAlertDialogFragment alert = new KKHAlertDialogFragment();
                alert.setTitle(String.format(ResUtil.getStringRes(R.string.fast_apple_count), message.getGift().getGiftAmount()));
                alert.setMessage(msg);
                alert.setImageId(R.drawable.popup_apples_fast);
                alert.setPositiveButtonText(ResUtil.getStringRes(R.string.i_know));
                alert.setPositiveButton(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                alert.setLayoutId(R.layout.frag_alert_custom_image);
                alert.setSupportCancel(false);
                getFragmentManager().beginTransaction().add(alert, "ALERT").commit();
            }
        }

        final void onCustomServiceClick(Message message, View v) {
            Intent intent = new Intent(getActivity(), PayServiceCustomDetailActivity.class);
            intent.putExtra("CUSTOM_SERVICE_PK", message.getCustomServiceMessage().getRecordPk());
            startActivity(intent);
        }

        /**
         * Resends a failed message after confirmation when the network check passes. Text goes
         * back through the charge check with this message, so price rules apply again; pictures
         * and gifts are posted with position 0 and reload, so a success rebuilds the list from the
         * store.
         */
        final void onResendClick(final ViewHolder holder, View v) {
            MobclickAgent.onEvent(getActivity(), "Chat_Resend_Message_Select");
            if (SystemServiceUtil.checkNetworkStatus(getActivity())) {
                KKHAlertDialogFragment alert = new KKHAlertDialogFragment();
                alert.setMessage(ResUtil.getStringRes(R.string.confirm_send_msg_service));
                alert.setNegativeButtonText("取消");
                alert.setPositiveButtonText("确定");
                alert.setPositiveButton(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (getData().getMessageType() == Message.MessageType.TXT) {
                            checkMessageCharge(getData());
                        } else if (getData().getMessageType() == Message.MessageType.PIC) {
                            postSendMessage(getData(), 0, true);
                        }else if(getData().getMessageType() == Message.MessageType.GFT) {
                            postSendMessage(getData(), 0, true);
                        }
                    }
                });
                alert.setSupportCancel(true);
                getActivity().getFragmentManager().beginTransaction().add(alert, "ALERT").commit();
            }else {
                // Without network only a toast appears.
                holder.sendErrorLeft.setEnabled(true);
                Toast.makeText(getActivity(), "请检查网络", Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * isPop stays true only when the type equals none of the enum values, which for a value of
         * this enum type can only mean a null type.
         */
        final void onUnsupportedClick(Message message, View v) {
            boolean isPop = true;
            for (Message.MessageType messageType : Message.MessageType.values()) {
                if (message.getMessageType() == messageType) {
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
                        startActivity(IntentUtil.createIntentPhoneCall("400-000-0000"));
                    }
                });
                alert.setSupportCancel(false);
                getFragmentManager().beginTransaction().add(alert, "ALERT").commit();
            }
        }

        /**
         * Uses the article in the message when it has a url, otherwise fetches it by pk first.
         */
        final void onArticleClick(Message message, View v) {
            if (StringUtil.isNotBlank(message.getArticle().getArticleUrl())) {
                goToArticleDetailActivity(message.getArticle());
            } else {
                getArticleDetail(message.getArticle().getPK());
            }
        }

        /**
         * Caches every section of the bubble layout; built once per cell and stored as its tag.
         */
        class ViewHolder {
            View left;
            View right;
            ImageView avatarRightImg;
            ImageView avatarLeftImg;
            ImageView sendErrorLeft;
            View reSendView;
            LinearLayout content;
            ImageView imageView;
            ViewGroup.LayoutParams imageViewLayoutParams;
            View textLayout;
            TextView textView;
            View giftAmountLayout;
            TextView giftAmountShow;
            TextView giftSendStatusShow;
            View orderView;
            ImageView orderImage;
            TextView orderNameTextView;
            TextView quantityTextView;
            TextView statusDescTextView;
            View bcArtView;
            TextView artTitle;
            TextView artMsg;
            RoundedImageView artPic;
            View contactView;
            ImageView avatarImage;
            TextView doctorNameTextView;
            TextView doctorTitleTextView;
            TextView departmentTextView;
            TextView hospitalTextView;
            View appointView;
            TextView mAppointStatusDescTextView;
            TextView mAppointDayOfWeekTextView;
            TextView mAppointAmOrPmTextView;
            TextView mAppointDetailStausTextView;
            View voiceView;
            RelativeLayout voiceLengthView;
            View voiceTimesLeftView;
            View voiceTimesRightView;
            ImageView iv_read_left;
            TextView tv_times_left;
            ImageView iv_read_right;
            TextView tv_times_right;
            ImageView iv_voice_listening;
            View giftView;
            ImageView giftImage;
            TextView giftAmount;
            View customServiceView;
            TextView customServiceStatusTextView;
            TextView customServicePatientMessageTextView;
            View ufhLayout;
            TextView ufhTitleView;
            TextView ufhTimeAndNameView;
            View otherServiceView;
            TextView otherServiceTitleView;
            TextView otherServiceInfoView;
            View consultationView;
            TextView consultationTitleView;
            TextView consultationInfoView;
            View visitTemplateView;
            TextView visitTemplateNameView;
            View mdtView;
            TextView mdtContentView;
            View remView;
            ImageView remPicImg;
            TextView remTitleView;
            TextView remDescView;
            ImageView couponView;
            View servicePhoneView;
            TextView servicePhoneDescView;
            View serviceVideoView;
            TextView serviceVideoDescView;

            /**
             * Looks up each view once. imageViewLayoutParams is the image's own params object,
             * resized on each picture bind.
             */
            ViewHolder(View view) {
                left = view.findViewById(R.id.leftpadding);
                right = view.findViewById(R.id.rightpadding);
                avatarRightImg = (ImageView) view.findViewById(R.id.avatar_right_img);
                avatarLeftImg = (ImageView) view.findViewById(R.id.avatar_left_img);
                sendErrorLeft = (ImageView) view.findViewById(R.id.send_error_left);
                reSendView = view.findViewById(R.id.re_send_view);
                content = (LinearLayout) view.findViewById(R.id.content);
                imageView = (ImageView) view.findViewById(R.id.image);
                imageViewLayoutParams = imageView.getLayoutParams();
                textLayout = view.findViewById(R.id.text_layout);
                textView = (TextView) view.findViewById(R.id.text);
                giftAmountLayout = view.findViewById(R.id.gift_amount_layout);
                giftAmountShow = (TextView) view.findViewById(R.id.gift_amount_show);
                giftSendStatusShow = (TextView) view.findViewById(R.id.gift_send_status_show);
                orderView = view.findViewById(R.id.order_view);
                orderImage = (ImageView) view.findViewById(R.id.order_img);
                orderNameTextView = (TextView) view.findViewById(R.id.order_name_show);
                quantityTextView = (TextView) view.findViewById(R.id.quantity_show);
                statusDescTextView = (TextView) view.findViewById(R.id.status_desc_show);
                bcArtView = view.findViewById(R.id.article_layout);
                artTitle = (TextView) view.findViewById(R.id.article_title);
                artMsg = (TextView) view.findViewById(R.id.article_msg);
                artPic = (RoundedImageView) view.findViewById(R.id.article_pic);
                contactView = view.findViewById(R.id.contact_view);
                avatarImage = (ImageView) view.findViewById(R.id.avatar);
                doctorNameTextView = (TextView) view.findViewById(R.id.doctor_name);
                doctorTitleTextView = (TextView) view.findViewById(R.id.doctor_title);
                departmentTextView = (TextView) view.findViewById(R.id.department);
                hospitalTextView = (TextView) view.findViewById(R.id.hospital);
                appointView = view.findViewById(R.id.appoint_view);
                mAppointStatusDescTextView = (TextView) view.findViewById(R.id.appoint_status_desc_show);
                mAppointDayOfWeekTextView = (TextView) view.findViewById(R.id.day_of_week_show);
                mAppointAmOrPmTextView = (TextView) view.findViewById(R.id.am_or_pm_show);
                mAppointDetailStausTextView = (TextView) view.findViewById(R.id.appoint_detail_status_show);
                voiceView = view.findViewById(R.id.voice_view);
                voiceLengthView = (RelativeLayout) view.findViewById(R.id.voice_length);
                voiceTimesLeftView = view.findViewById(R.id.voice_times_left);
                voiceTimesRightView = view.findViewById(R.id.voice_times_right);
                iv_read_left = (ImageView) view.findViewById(R.id.iv_read_left);
                tv_times_left = (TextView) view.findViewById(R.id.tv_times_left);
                iv_read_right = (ImageView) view.findViewById(R.id.iv_read_right);
                tv_times_right = (TextView) view.findViewById(R.id.tv_times_right);
                iv_voice_listening = (ImageView) view.findViewById(R.id.iv_voice_listening);
                giftView = view.findViewById(R.id.gift_view);
                giftImage = (ImageView) view.findViewById(R.id.gift_image);
                giftAmount = (TextView) view.findViewById(R.id.gift_amount);
                customServiceView = view.findViewById(R.id.custom_service_view);
                customServiceStatusTextView = (TextView) view.findViewById(R.id.custom_service_status_desc_show);
                customServicePatientMessageTextView = (TextView) view.findViewById(R.id.custom_service_patient_message_show);
                ufhLayout = view.findViewById(R.id.ufh_appointment_layout);
                ufhTitleView = (TextView) view.findViewById(R.id.ufh_title_tv);
                ufhTimeAndNameView = (TextView) view.findViewById(R.id.ufh_time_and_name_tv);
                otherServiceView = view.findViewById(R.id.other_service_layout);
                otherServiceTitleView = (TextView) view.findViewById(R.id.other_service_title_tv);
                otherServiceInfoView = (TextView) view.findViewById(R.id.other_service_time_hospital_fee_tv);
                consultationView = view.findViewById(R.id.consultation_layout);
                consultationTitleView = (TextView) view.findViewById(R.id.consultation_title_tv);
                consultationInfoView = (TextView) view.findViewById(R.id.consultation_name_department_fee_tv);
                visitTemplateView = view.findViewById(R.id.visit_template_view);
                visitTemplateNameView = (TextView) view.findViewById(R.id.visit_template_name_tv);
                mdtView = view.findViewById(R.id.mdt_view);
                mdtContentView = (TextView) view.findViewById(R.id.mdt_content_tv);
                remView = view.findViewById(R.id.recommend_goods_view);
                remPicImg = (ImageView) view.findViewById(R.id.rem_pic_img);
                remTitleView = (TextView) view.findViewById(R.id.rem_title_tv);
                remDescView = (TextView) view.findViewById(R.id.rem_desc_tv);
                couponView = (ImageView) view.findViewById(R.id.coupon_icon);
                servicePhoneView = view.findViewById(R.id.service_phone_view);
                servicePhoneDescView = (TextView) view.findViewById(R.id.service_phone_desc_tv);
                serviceVideoView = view.findViewById(R.id.service_video_view);
                serviceVideoDescView = (TextView) view.findViewById(R.id.service_video_desc_tv);
                view.setTag(this);
            }
        }
	}

	/**
	 * Non-interactive row for date separators, system texts, DJM notices, returned gifts and
	 * transfers.
	 */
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

		/**
		 * Hides all sections, then shows one by type. TXT rows are the date separators built by
		 * fillingMessages; DJM also loads the doctor's avatar from its data JSON; gifts show text
		 * only when returned.
		 */
		@Override
		public void prepareView(View cellView) {
			super.prepareView(cellView);
			final Message message = getData();

			ViewHolder h;
			if(cellView.getTag() != null && cellView.getTag() instanceof ViewHolder) {
				h = (ViewHolder)cellView.getTag();
			} else {
				h = new ViewHolder(cellView);
			}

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
				try{
					// A parse error leaves url and name empty, so the placeholder is drawn from an
					// empty name.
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
					// A tag or a note gives the inner transfer layout a 35dp minimum height and a
					// shaded background.
					if(StringUtil.isNotBlank(message.getTransferMessage().getTagShow()) || StringUtil.isNotBlank(message.getTransferMessage().getNoteMessage())) {
						h.transferInnerLayout.setMinimumHeight(DisplayUtil.dip2px(35.0F));
						h.transferInnerLayout.setBackgroundColor(ResUtil.getResources().getColor(R.color.background_dee0df));
					}
				}
			}
		}
	}

	/**
	 * Fetches an article by pk for the patient; on 404 the server's message is shown, other
	 * failures use the agent's default handling.
	 */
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
				if (404 == statusCode) {
					ToastUtil.showLong(getActivity(), errorMsgToUser);
				}
			}
		});
	}

	/**
	 * Opens the article screen with the article and the doctor pk.
	 */
	private void goToArticleDetailActivity(Article article) {
		Intent i = new Intent(getActivity(), ArticleDetailActivity.class);
		i.putExtra("ARTICLE", article);
		i.putExtra("DOCTOR_ID", mDoctorId);
		startActivity(i);
	}

	/**
	 * Shows a centered menu with copy, which puts the text on the clipboard as a plain-text clip,
	 * and cancel, which only shows a toast.
	 */
	public void showMenu(final TextView textView) {
		final CenterMenuDialog menuDialog = new CenterMenuDialog(getActivity());
		Menu copyMenu = new Menu.Builder().setCaption("复制").setMenuCommand(new MenuCommand() {

			@Override
			public void onClick() {
				ClipboardManager myClipboard;
				ClipData myClip;
				myClipboard = (ClipboardManager) KeyboardHideManager
						.getSystemService(Context.CLIPBOARD_SERVICE);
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

	/**
	 * Reloads through getNewMessages when an update event arrives.
	 */
	public void onEvent(UpdateConversationDetailEvent event) {
		getNewMessages();
	};

	/**
	 * A disease event marks the medical-record tip seen, posts the patient summary, fetching the
	 * patient first when its timestamp is 0, and posts each disease picture as a medical record.
	 * When the fetch is needed the pictures go out before the summary text. Other events post the
	 * chosen images as normal pictures.
	 */
	public void onEvent(SendMessagesEvent event) {
		if (event.isDisease()) {
			// 在这里插入一条send_tips
			Preference.putInBucket("tips_send_your_medical_history_2_dcotor",
					String.valueOf(mDoctorId));
			showTips();
			if (0 == Patient.currentPatient().getTs()) {
				getPatientDetail(event.getDiseaseName(), event.getDiseaseDate());
			} else {
				postText(event.getDiseaseName(), event.getDiseaseDate());
			}

			for (String key : event.getDiseasePics()) {
				sendPicMessage(key, true);
			}
		} else {

			for (String key : event.getChoiceImages()) {
				sendPicMessage(key);
			}
		}

	};

	/**
	 * Handles the emoji view: delete removes one emoji or character when there is text, face
	 * inserts the emoji, and send only logs an event.
	 */
	public void onEvent(FaceViewEvent event) {
		// 点击删除表情
		if (event.getType().equals("delete_type")) {
			String content = mPostEditText.getText().toString();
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
			MobclickAgent.onEvent(myHandler.activity, "Chat_Message_Sent");
			return;
		}
	};


	/**
	 * Redraws the gift cells and balance when the gift amount changes elsewhere.
	 */
	public void onEvent(UpdateGiftAmountEvent event) {
		initSendGiftView();
	};

	/**
	 * After a flash gift sent elsewhere: marks the gift tip seen for this doctor, updates the
	 * balance, may show the success dialog, adds the gift row locally and fetches new messages.
	 */
	public void onEvent(SendFlashGiftEvent event){
	    if(!Preference.hasValueInBucket("tips_send_gift_2_dcotor",
                String.valueOf(mDoctorId))){
            Preference.putInBucket("tips_send_gift_2_dcotor",
                    String.valueOf(mDoctorId));
        }
	    mGiftAmountTv.setText(String.valueOf(Patient
                .getGiftAmount()));
	    showDialogWhenFastGiftSendSuccess();
	    saveFlashGiftToLocalDB(event.getAmount(), event.getJson());	    
        getNewMessages();
	}

}
