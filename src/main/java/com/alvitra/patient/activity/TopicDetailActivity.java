/*
 * Shows one forum topic, with its body split into text and picture blocks, above its comment list,
 * and lets the patient post a reply that may quote an existing comment. onCreate reads the topic
 * and optional comment keys from the intent, then loads the topic. When that load succeeds it
 * renders the body and only then requests the comments, so the first comment load always finds the
 * topic bound. Posting a reply reloads the comments and scrolls to the end of the list. Vertical
 * touch gestures flip a floating button between scroll-to-top and scroll-to-bottom, and the button
 * hides itself two seconds after the finger lifts.
 */
package com.alvitra.patient.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.sharesdk.sina.weibo.SinaWeibo;

import com.alvitra.patient.R;
import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.http.KKHVolleyClient;
import com.alvitra.patient.manager.ActionBarFactory;
import com.alvitra.patient.manager.KeyboardHideManager;
import com.alvitra.patient.manager.ShareSDKManager;
import com.alvitra.patient.model.Markdown;
import com.alvitra.patient.model.Share;
import com.alvitra.patient.model.SharedLog;
import com.alvitra.patient.model.TopicComment;
import com.alvitra.patient.model.TopicDetail;
import com.alvitra.patient.utility.DateTimeUtil;
import com.alvitra.patient.utility.ImageManager;
import com.alvitra.patient.utility.ResUtil;
import com.alvitra.patient.utility.StringUtil;
import com.alvitra.patient.utility.ToastUtil;
import com.alvitra.patient.widget.ComplexListItemCollection;
import com.alvitra.patient.widget.GenericListAdapter;
import com.alvitra.patient.widget.GenericListItem;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class TopicDetailActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Intent extra keys. A missing topic pk reads as 0. A comment pk of 0 means there is no
     * comment to jump to after the list loads.
     */
    public static final String ARG_TOPIC_PK = "arg_topic_pk";
    public static final String ARG_COMMENT_PK = "arg_comment_pk";

    /**
     * Server error codes that mark the topic as deleted. 4001 shows the admin-deleted message and
     * 4002 the plain deleted message. When posting a comment, only 4001 gets its own toast.
     */
    private static final int ERROR_CODE_DELETED_MY_TOPIC = 4001;
    private static final int ERROR_CODE_DELETED_COMMENTED = 4002;
    /**
     * The two values mScrollBtnStatus can take; they decide which way the floating button scrolls.
     */
    private static final int SCROLL_2_BOTTOM = 1;
    private static final int SCROLL_2_TOP = 2;
    /**
     * The `what` of the delayed message that hides the floating scroll button.
     */
    private static final int MESSAGE_HIDE_BTN = 100;

    // variable
    long mTopicPk = 0;
    /**
     * Comment to scroll to after the first comment load. It is reset to 0 once used, so later
     * reloads do not jump back to it.
     */
    long mCommentPk = 0;
    /**
     * Pk of the comment being quoted, or 0 for a plain reply. It is sent only while the quote bar
     * is visible.
     */
    long mCurrentQuotePk = 0;
    /**
     * Index of the target comment within the loaded list, or -1 if it has not been found.
     */
    int mCommentPosition = -1;
    /**
     * The button starts in scroll-to-bottom mode until a downward swipe is seen.
     */
    int mScrollBtnStatus = SCROLL_2_BOTTOM;

    // TopicDetail
    TopicDetail mTopicDetail;
    // action bar
    TextView mRightView;

    // view
    ScrollView mScrollView;
    ListView mReplyListView;
    ViewGroup mContentLayout;
    TextView mCreatorNameView;
    TextView mTopicTitleView;
    TextView mTimeView;
    ImageView mCreatorPicImg;
    TextView mReplyCountView;
    View mEmptyReplyLayout;
    EditText mReplyEditView;
    TextView mSendBtn;
    View mFromOrganizationLayout;
    View mBackgroudPanel;
    TextView mFromOrganizationView;
    View mWholeLayout;
    View mTopicLayout;
    TextView mDeletedLayout;
    TextView mScrollTopOrBottomBtn;
    View mLocation4ScrollLayout;
    View mQuoteLayout;
    TextView mQuoteContentView;
    ImageView mQuotePicImg;
    View mBottomLayout;

    /**
     * Body blocks parsed from the topic content, in order. They drive both the body views and the
     * share text.
     */
    ArrayList<Markdown> mDataList = new ArrayList<Markdown>();

    /**
     * mAdapter wraps mItems, so refilling mItems and resetting the adapter is how the comment rows
     * get replaced.
     */
    ComplexListItemCollection<GenericListItem> mItems = new ComplexListItemCollection<GenericListItem>();
    GenericListAdapter mAdapter = new GenericListAdapter(mItems);

    /**
     * Where the current gesture started; it is compared with the lift point in dispatchTouchEvent.
     */
    Point mDownPoint;

    /**
     * Created as a field of the activity, so it runs on the UI thread and can change views when
     * the hide message arrives.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MESSAGE_HIDE_BTN) {
                changeBtnState(mScrollTopOrBottomBtn, false);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_4_topic_detail);
        initActionBar();
        initViews();
        initData();
        getPatientTopicDetail();
    }

    @Override
    public void onResume() {
        super.onResume();
        KeyboardHideManager.registerKeyboardHideEvent(this, 2);
    }

    /**
     * Every touch passes through here before the children see it, so gestures are tracked even
     * when the ScrollView consumes them. A lift more than 5 px below the press (press y=300, lift
     * y=400, diff +100) switches the button to scroll-to-top. A lift more than 5 px above the
     * press (diff -100) switches it to scroll-to-bottom. Smaller moves keep the current mode. The
     * event is still passed on to super.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownPoint = new Point((int) ev.getX(), (int) ev.getY());
                // Cancels a pending hide so the button stays visible while the finger is down.
                mHandler.removeMessages(MESSAGE_HIDE_BTN);
                changeBtnState(mScrollTopOrBottomBtn, true);
                break;
            case MotionEvent.ACTION_UP:
                Point upPoint = new Point((int) ev.getX(), (int) ev.getY());
                if (mDownPoint != null) {
                    if (upPoint.y - mDownPoint.y > 5) {
                        mScrollBtnStatus = SCROLL_2_TOP;
                        mScrollTopOrBottomBtn.setText(R.string.top);
                        Drawable drawable = ResUtil.getDrawable(R.drawable.scroll_2_top_icon);
                        // The top icon is drawn above the label, and the bottom icon below it.
                        mScrollTopOrBottomBtn.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
                    } else if (upPoint.y - mDownPoint.y < -5) {
                        mScrollBtnStatus = SCROLL_2_BOTTOM;
                        mScrollTopOrBottomBtn.setText(R.string.bottom);
                        Drawable drawable = ResUtil.getDrawable(R.drawable.scroll_2_bottom_icon);
                        mScrollTopOrBottomBtn.setCompoundDrawablesWithIntrinsicBounds(null, null, null, drawable);
                    }
                }
                // Each lift schedules a hide 2000 ms later; the next press cancels it.
                mHandler.sendEmptyMessageDelayed(MESSAGE_HIDE_BTN, 2000);
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Back sits on the left and share on the right. Both are routed to onClick by their view ids.
     */
    private void initActionBar() {
        ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
        TextView titleView = (TextView) findViewById(R.id.title);
        mRightView = (TextView) findViewById(R.id.right);
        titleView.setText(R.string.topic_detail);
        mRightView.setText(R.string.tag_share);
        findViewById(R.id.left).setOnClickListener(this);
        mRightView.setOnClickListener(this);
    }

    private void initViews() {
        mTopicTitleView = (TextView) findViewById(R.id.title_tv);
        mCreatorPicImg = (ImageView) findViewById(R.id.creator_pic_img);
        mCreatorNameView = (TextView) findViewById(R.id.creator_name_tv);
        mTimeView = (TextView) findViewById(R.id.time_tv);
        mContentLayout = (ViewGroup) findViewById(R.id.content_layout);
        mReplyListView = (ListView) findViewById(R.id.reply_list);
        mEmptyReplyLayout = findViewById(R.id.empty_reply_layout);
        mBackgroudPanel = findViewById(R.id.background_layout);
        mReplyEditView = (EditText) findViewById(R.id.reply_et);
        mSendBtn = (TextView) findViewById(R.id.send_btn);
        mQuoteLayout = findViewById(R.id.quote_layout);
        mQuoteContentView = (TextView) findViewById(R.id.quote_content_tv);
        mQuotePicImg = (ImageView) findViewById(R.id.replyer_pic_img);
        mReplyCountView = (TextView) findViewById(R.id.reply_count_tv);
        mFromOrganizationLayout = findViewById(R.id.from_organization_layout);
        mFromOrganizationView = (TextView) findViewById(R.id.from_organization_tv);
        mScrollView = (ScrollView) findViewById(R.id.scroll_view);
        mScrollTopOrBottomBtn = (TextView) findViewById(R.id.scroll_top_or_bottom_btn);
        mLocation4ScrollLayout = findViewById(R.id.location_4_scroll_layout);
        mWholeLayout = findViewById(R.id.whole_layout);
        mTopicLayout = findViewById(R.id.topic_layout);
        mDeletedLayout = (TextView) findViewById(R.id.deleted_layout);
        mBottomLayout = findViewById(R.id.bottom_layout);

        // Starting state: no quote, send disabled until text is typed, no keyboard backdrop, no
        // empty-list notice and no scroll button.
        mQuoteLayout.setVisibility(View.GONE);
        mSendBtn.setEnabled(false);
        mBackgroudPanel.setVisibility(View.GONE);
        mEmptyReplyLayout.setVisibility(View.GONE);
        mScrollTopOrBottomBtn.setVisibility(View.GONE);

        mSendBtn.setOnClickListener(this);
        mScrollTopOrBottomBtn.setOnClickListener(this);
        mFromOrganizationLayout.setOnClickListener(this);
        mBackgroudPanel.setOnClickListener(this);

        // Detects the soft keyboard from changes in this layout's bottom edge, using a third of
        // the display height as the threshold. With a display height of 1800, diff is 600. A
        // bottom shrinking by more than 600 counts as the keyboard opening and shows the
        // tap-to-dismiss backdrop. A bottom growing by more than 600 counts as the keyboard
        // closing, which drops the quote state and restores the plain reply hint. The zero checks
        // skip the first layout pass.
        mWholeLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right,
                                       int bottom, int oldLeft, int oldTop, int oldRight,
                                       int oldBottom) {
                int diff = getWindowManager().getDefaultDisplay().getHeight() / 3;
                if (oldBottom != 0 && bottom != 0 && (oldBottom - bottom > diff)) {
                    mBackgroudPanel.setVisibility(View.VISIBLE);
                } else if (oldBottom != 0 && bottom != 0 && (bottom - oldBottom > diff)) {
                    mBackgroudPanel.setVisibility(View.GONE);
                    mQuoteLayout.setVisibility(View.GONE);

                    // 改变底部布局为底部文字回复
                    mBottomLayout.setVisibility(View.GONE);
                    mBottomLayout.setVisibility(View.VISIBLE);
                    mReplyEditView.setHint(R.string.reply_topic);
                    mCurrentQuotePk = 0;
                }
            }
        });

        // Tapping a row starts a quoted reply to that comment, the same as the row's comment
        // button.
        mReplyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                MobclickAgent.onEvent(myHandler.getActivity(), "Forum_Topic_Reply_Reply");
                GenericListItem item = mItems.getItem(position);
                final TopicComment comment = (TopicComment) item.getData();
                if (comment != null) {
                    onCommentBtnClicked(comment);
                }
            }
        });

        // Send is enabled and turned green only while StringUtil.isNotBlank accepts the text;
        // otherwise it is grayed and disabled.
        mReplyEditView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (StringUtil.isNotBlank(charSequence)) {
                    mSendBtn.setTextColor(ResUtil.getResources().getColor(R.color.apple_green));
                    mSendBtn.setEnabled(true);
                } else {
                    mSendBtn.setTextColor(ResUtil.getResources().getColor(R.color.text_gray_ac));
                    mSendBtn.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        mReplyEditView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MobclickAgent.onEvent(myHandler.getActivity(), "Forum_Topic_Reply");
                mReplyEditView.requestFocus();
                KeyboardHideManager.showKeyboard(mReplyEditView);
            }
        });
    }

    private void initData() {
        // Both extras default to 0 when absent.
        mTopicPk = getIntent().getLongExtra(ARG_TOPIC_PK, 0);
        mCommentPk = getIntent().getLongExtra(ARG_COMMENT_PK, 0);
    }

    /**
     * Requires mTopicDetail to be set. The content is parsed before getViews because getViews
     * renders from mDataList. The source-group link is shown only when the patient has not joined
     * that group.
     */
    private void bindData() {
        parseMarkdownContent(mTopicDetail.getContent());
        getViews();

        mTopicTitleView.setText(mTopicDetail.getTitle());
        if (mTopicDetail.isJoined()) {
            mFromOrganizationLayout.setVisibility(View.GONE);
        } else {
            mFromOrganizationLayout.setVisibility(View.VISIBLE);
            mFromOrganizationView.setText(String.format(ResUtil.getStringRes(R.string.from_group), mTopicDetail.getGroupName()));
        }
        mReplyCountView.setText(String.format(ResUtil.getStringRes(R.string.reply_count), mTopicDetail.getCommentNum()));
        ImageManager.imageLoader(mTopicDetail.getCreatorPicImg(), mCreatorPicImg, R.drawable.ic_headpic_pat_default);
        mCreatorNameView.setText(mTopicDetail.getCreatorName());
        mTimeView.setText(DateTimeUtil.convertTimeForArticle(mTopicDetail.getCreateTs()));
    }

    /**
     * Removes the old body views first, so each call renders mDataList from scratch.
     */
    private void getViews() {
        mContentLayout.removeAllViews();
        if (mDataList != null && mDataList.size() > 0) {
            for (int i = 0; i < mDataList.size(); i++) {
                Markdown markdown = mDataList.get(i);
                addView(markdown);
            }
        }
    }

    /**
     * Each block inflates a row that holds both a text view and an image view, and only the one
     * matching the block type is shown. The block is kept as the view's tag. A type that is
     * neither TEXT nor PICTURE adds an empty row.
     */
    private void addView(Markdown markdown) {
        View item = LayoutInflater.from(this).inflate(R.layout.item_4_postdetail_markdown, null);
        TextView textLayout = (TextView) item.findViewById(R.id.text_layout);
        ImageView imageLayout = (ImageView) item.findViewById(R.id.image_layout);
        textLayout.setVisibility(View.GONE);
        imageLayout.setVisibility(View.GONE);
        if (Markdown.MarkdownType.TEXT == markdown.getType()) {
            textLayout.setVisibility(View.VISIBLE);
            textLayout.setText(markdown.getContent());
            textLayout.setTag(markdown);
        } else if (Markdown.MarkdownType.PICTURE == markdown.getType()) {
            imageLayout.setVisibility(View.VISIBLE);
            ImageManager.imageLoader(markdown.getContent(), imageLayout);
            imageLayout.setTag(markdown);
        }
        mContentLayout.addView(item);
    }

    /**
     * Splits the content at markdown image tags of the fixed form ![label](path), where group 1
     * captures the path up to the first ')'. For example, "Hi ![..](a.png) there" gives TEXT "Hi
     * ", then PICTURE "a.png", then TEXT " there". Blank text between tags is dropped, so
     * back-to-back images make no empty text rows. Results are appended to mDataList without
     * clearing it.
     */
    private void parseMarkdownContent(String content) {
        String regex = "!\\[图片\\]\\(([^\\)]*)\\)"; // regex to markdown image path
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(content);
        int startIndex = 0;
        while (m.find()) {
            String subStr = content.substring(startIndex, m.start());
            if (StringUtil.isNotBlank(subStr)) {
                mDataList.add(new Markdown(subStr, Markdown.MarkdownType.TEXT));
            }
            // The next text segment starts right after this image tag.
            startIndex = m.end();
            String picturePath = m.group(1);
            mDataList.add(new Markdown(picturePath, Markdown.MarkdownType.PICTURE));
        }

        // Text after the last image, or the whole content when no tag matched.
        String subStr = content.substring(startIndex);
        if (StringUtil.isNotBlank(subStr)) {
            mDataList.add(new Markdown(subStr, Markdown.MarkdownType.TEXT));
        }
    }

    /**
     * Showing animates only when the button is not already visible, so repeated presses do not
     * restart the fade-in. Hiding always animates. Both are skipped when myHandler.activity is
     * null.
     */
    private void changeBtnState(TextView btn, boolean appeared) {
        if (appeared) {
            if (btn.getVisibility() != View.VISIBLE && myHandler.activity != null) {
                Animation tAnimation = AnimationUtils.loadAnimation(myHandler.activity, R.anim.appeared_500);
                btn.setAnimation(tAnimation);
                mScrollTopOrBottomBtn.setVisibility(View.VISIBLE);
            }
        } else {
            if (myHandler.activity != null) {
                Animation tAnimation = AnimationUtils.loadAnimation(myHandler.activity, R.anim.disappeared_500);
                btn.setAnimation(tAnimation);
                mScrollTopOrBottomBtn.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The list sits inside a ScrollView, so it is given a fixed height equal to the sum of its
     * measured rows plus the dividers, and the page then scrolls as one. For example, 3 rows of
     * 120 px with a 2 px divider give 360 + 2*2 = 364. Rows are measured at up to the list's width
     * with an unspecified height. The adapter must be set before this is called.
     */
    private void setListViewHeight(ListView listView) {
        if (listView == null || listView.getAdapter() == null || listView.getAdapter().getCount() == 0) return;
        int totalHeight = 0;
        ListAdapter adapter = listView.getAdapter();
        final int hWidthMeasureSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);

        if (adapter == null || adapter.getCount() <= 0) return;
        final int len = adapter.getCount();
        for (int i = 0; i < len; i++) {
            // Builds a fresh view for each row, without a convertView. The layout params are set
            // so measure() has params to work with.
            View listItem = adapter.getView(i, null, listView);
            listItem.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
            listItem.measure(hWidthMeasureSpec, 0);
            totalHeight += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + listView.getDividerHeight() * (listView.getCount() - 1);
        listView.setLayoutParams(params);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.left:
                finish();
                break;
            case R.id.right:
                MobclickAgent.onEvent(myHandler.getActivity(), "Forum_Topic_Share_Click");
                showShare();
                break;
            case R.id.from_organization_layout:
                MobclickAgent.onEvent(myHandler.getActivity(), "Forum_Topic_From_Circle_Click");
                Intent intent = new Intent(TopicDetailActivity.this, OrganizationDetailActivity.class);
                // Opens the group the topic came from, identified by its pk.
                intent.putExtra("arg_organization_pk", mTopicDetail.getGroupPk());
                startActivity(intent);
                break;
            case R.id.background_layout:
                KeyboardHideManager.hideSoftInput(this);
                break;
            case R.id.scroll_top_or_bottom_btn:
                if (mScrollBtnStatus == SCROLL_2_TOP) {
                    MobclickAgent.onEvent(myHandler.getActivity(), "Forum_Topic_Top");
                    mScrollView.scrollTo(0, 0);
                } else if (mScrollBtnStatus == SCROLL_2_BOTTOM) {
                    MobclickAgent.onEvent(myHandler.getActivity(), "Forum_Topic_Bottom");
                    // The bottom target is the list's bottom edge plus the marker layout's Y
                    // offset.
                    mScrollView.scrollTo(0, mReplyListView.getBottom() + (int) mLocation4ScrollLayout.getY());
                }
                break;
            case R.id.send_btn:
                // Hides the keyboard before sending. The post reads the text from the input
                // itself.
                KeyboardHideManager.hideSoftInput(this);
                postPatientAddTopicComment();
                break;
        }
    }

    /**
     * One comment row. isInteractive returns false for it, and taps are handled by the list's item
     * click listener and the row's comment button.
     */
    class CommentItem extends GenericListItem<TopicComment> {

        static final int LAYOUT = R.layout.item_4_topic_comment;

        public CommentItem(TopicComment item) {
            super(item, LAYOUT, false);
        }

        @Override
        public boolean isInteractive() {
            return false;
        }

        @Override
        public void prepareView(View view) {
            super.prepareView(view);
            final TopicComment comment = getData();
            ViewHolder holder;
            // Reuses the holder stored in the view's tag. The ViewHolder constructor stores itself
            // there on first use.
            if (view.getTag() != null && view.getTag() instanceof ViewHolder) {
                holder = (ViewHolder) view.getTag();
            } else {
                holder = new ViewHolder(view);
            }
            ImageManager.imageLoader(comment.getCreatorPicUrl(), holder.creatorPicImg, R.drawable.ic_headpic_pat_default);
            holder.nameView.setText(comment.getCreatorName());
            holder.timeView.setText(DateTimeUtil.convertTsToHowMuchTimeAgoShort(comment.getCreateTs()));
            // The quote line shows the quoted author's name, cut to 5 characters, then ':' and the
            // quoted text, with the name highlighted.
            if (comment.getQuote() != null) {
                holder.quoteView.setVisibility(View.VISIBLE);
                StringUtil.highLight(holder.quoteView,
                        StringUtil.maxLengthWithEllipsis(comment.getQuote().getCreatorName(), 5) + ":" + comment.getQuote().getContent(),
                        StringUtil.maxLengthWithEllipsis(comment.getQuote().getCreatorName(), 5));
            } else {
                holder.quoteView.setVisibility(View.GONE);
            }
            holder.contentView.setText(comment.getContent());

            // The listener is set again on every bind, so a reused row always quotes the comment
            // it currently shows.
            holder.commentBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onCommentBtnClicked(comment);
                }
            });
        }

        class ViewHolder {
            ImageView creatorPicImg;
            TextView nameView;
            TextView timeView;
            TextView quoteView;
            TextView contentView;
            View commentBtn;

            public ViewHolder(View view) {
                creatorPicImg = (ImageView) view.findViewById(R.id.creator_pic_img);
                nameView = (TextView) view.findViewById(R.id.name_tv);
                timeView = (TextView) view.findViewById(R.id.time_tv);
                quoteView = (TextView) view.findViewById(R.id.quote_tv);
                contentView = (TextView) view.findViewById(R.id.content_tv);
                commentBtn = view.findViewById(R.id.comment_btn);
                view.setTag(this);
            }
        }
    }

    /**
     * 获取患者论坛详情
     */
    private void getPatientTopicDetail() {
        // Loads the topic for this patient behind a loading indicator. On success it builds
        // mTopicDetail, renders it, then loads the comments without scrolling to the end.
        KKHVolleyClient.newConnection(String.format("organizations/topics/%d/", mTopicPk)).addParameter("patient_pk", Patient.getPK()).doGet(new KKHIOAgent(this, KKHIOAgent.TITLE_LOADING) {
            @Override
            public void success(JSONObject json) {
                mTopicDetail = new TopicDetail(json);
                bindData();
                // 获取Topic留言列表
                getPatientTopicComments(false);
            }

            @Override
            public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                // For either deleted code, the topic body is swapped for the deleted message and
                // the share button is grayed and made unclickable.
                if (ERROR_CODE_DELETED_MY_TOPIC == errorCode || ERROR_CODE_DELETED_COMMENTED == errorCode) {
                    mDeletedLayout.setVisibility(View.VISIBLE);
                    if (ERROR_CODE_DELETED_MY_TOPIC == errorCode) {
                        mDeletedLayout.setText(R.string.this_topic_has_been_deleted_by_admin);
                    } else {
                        mDeletedLayout.setText(R.string.this_topic_has_been_deleted);
                    }
                    mTopicLayout.setVisibility(View.GONE);
                    mRightView.setTextColor(ResUtil.getResources().getColor(R.color.text_gray));
                    mRightView.setClickable(false);
                }
            }

        });
    }

    /**
     * 获取患者论坛留言
     */
    private void getPatientTopicComments(final boolean flash2Last) {
        // Reloads all comments. It sets the reply count from meta.result_amount, rebuilds the
        // rows, resizes the list, and may then scroll to a target comment or to the end. The
        // scrolls wait 200 ms so they run after the list's new height has been laid out.
        KKHVolleyClient.newConnection(String.format("organizations/topics/%d/comments/", mTopicPk)).doGet(new KKHIOAgent() {
            @Override
            public void success(JSONObject json) {
                // 数据获取
                JSONObject meta = json.optJSONObject("meta");
                mTopicDetail.setCommentNum(meta.optInt("result_amount"));
                mReplyCountView.setText(String.format(ResUtil.getStringRes(R.string.reply_count), mTopicDetail.getCommentNum()));
                JSONArray array = json.optJSONArray("objects");
                // Cleared on every load, so a reload replaces the rows instead of adding to them.
                mItems.clear();
                if (array != null && array.length() > 0) {
                    // 有留言
                    mEmptyReplyLayout.setVisibility(View.GONE);
                    mReplyListView.setVisibility(View.VISIBLE);
                    for (int i = 0; i < array.length(); i++) {
                        TopicComment comment = new TopicComment(array.optJSONObject(i));
                        // Records where the comment from the intent sits; if the pk appeared
                        // twice, the last match would win.
                        if (mCommentPk != 0 && comment.getPk() == mCommentPk) {
                            mCommentPosition = i;
                        }
                        // 添加到ListView
                        mItems.addItem(new CommentItem(comment));
                    }
                } else {
                    // 暂无留言
                    mEmptyReplyLayout.setVisibility(View.VISIBLE);
                    mReplyListView.setVisibility(View.GONE);
                }
                // The adapter is set again after each refill and must come before
                // setListViewHeight, which reads it.
                mReplyListView.setAdapter(mAdapter);
                setListViewHeight(mReplyListView);
                if (mCommentPk != 0 && mCommentPosition != -1) {
                    // Cleared so that a later reload, such as the one after posting, scrolls to
                    // the end instead.
                    mCommentPk = 0; // clean data
                    myHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Relies on the list being laid out at full height, so the row at
                            // mCommentPosition exists as a child. The target is the row's Y within
                            // the list plus the list's top plus the marker's Y.
                            mScrollView.scrollTo(0, (int) (mReplyListView.getChildAt(mCommentPosition).getY() + mLocation4ScrollLayout.getY() + mReplyListView.getTop()));
                        }
                    }, 200);
                } else if (flash2Last) {
                    myHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mScrollView.scrollTo(0, mReplyListView.getBottom() + (int) mLocation4ScrollLayout.getY());
                        }
                    }, 200);
                }
            }
        });
    }

    /**
     * 发表新评论
     */
    private void postPatientAddTopicComment() {
        // Sends creator_pk and content, plus quote_pk only while the quote bar is visible and a
        // quote pk is set.
        KKHVolleyClient client = KKHVolleyClient.newConnection(String.format("organizations/topics/%d/comments/add/", mTopicPk));
        client.addParameter("creator_pk", Patient.getPK());
        client.addParameter("content", mReplyEditView.getText().toString());
        if (mQuoteLayout.getVisibility() == View.VISIBLE && mCurrentQuotePk != 0) {
            client.addParameter("quote_pk", mCurrentQuotePk);
        }
        // The quote bar, input and quote pk are reset as soon as the request is built, before the
        // response arrives.
        mQuoteLayout.setVisibility(View.GONE);
        mReplyEditView.setText("");
        mCurrentQuotePk = 0;

        client.doPost(new KKHIOAgent() {
            @Override
            public void success(JSONObject json) {
                // 刷新列表，并滚到最底部
                getPatientTopicComments(true);
                ToastUtil.showShort(TopicDetailActivity.this, R.string.comment_success);
            }

            @Override
            public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                // Code 4001 shows the server's message in a centered toast; every other failure
                // shows the generic failure text.
                if (ERROR_CODE_DELETED_MY_TOPIC == errorCode) {
                    ToastUtil.showMidShortView(TopicDetailActivity.this, R.drawable.noti_rectooshort, errorMsgToUser);
                } else {
                    ToastUtil.showShort(TopicDetailActivity.this, R.string.comment_failed);
                }
            }
        });
    }

    /**
     * Joins the TEXT blocks in order with no separator and skips pictures. "Hi " and " there"
     * become "Hi  there".
     */
    private String getShareContent() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < mDataList.size(); i++) {
            Markdown markdown = mDataList.get(i);
            if (markdown.getType() == Markdown.MarkdownType.TEXT) {
                sb.append(markdown.getContent());
            }
        }
        return sb.toString();
    }

    /**
     * 分享
     */
    private void showShare() {
        // Does nothing until the topic has loaded.
        if (mTopicDetail == null) {
            return;
        }
        ShareSDKManager shareSDKManager = new ShareSDKManager();
        // Sina Weibo is hidden from the share panel.
        shareSDKManager.addHiddenPlatform(SinaWeibo.NAME);
        Share share = new Share();
        share.setTitle(mTopicDetail.getTitle());
        share.setTitleUrl(mTopicDetail.getShareUrl());
        share.setText(getShareContent());
        // Uses the topic's share picture when one is set, otherwise the bundled placeholder
        // bitmap.
        if (StringUtil.isNotBlank(mTopicDetail.getSharePicUrl())) {
            share.setImageUrl(mTopicDetail.getSharePicUrl());
        } else {
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.article_nopic);
            share.setBitmap(bitmap);
        }
        share.setUrl(mTopicDetail.getShareUrl());
        // Logs the share as type forum_topic together with the topic pk.
        SharedLog sharedLog = new SharedLog();
        sharedLog.setSharedType(SharedLog.SharedType.forum_topic.name());
        sharedLog.setSharedTypeId(mTopicDetail.getPk());
        share.setSharedLog(sharedLog);
        shareSDKManager.show(share);
    }

    /**
     * Enters quote mode: it focuses the input, opens the keyboard, shows the quoted author's
     * avatar and "name:content" in the quote bar, and addresses the hint to the author, with the
     * name cut to 5 characters. The keyboard-close listener or a post clears this state again.
     */
    private void onCommentBtnClicked(TopicComment comment) {
        mReplyEditView.requestFocus();
        KeyboardHideManager.showKeyboard(mReplyEditView);
        mQuoteLayout.setVisibility(View.VISIBLE);
        mCurrentQuotePk = comment.getPk();
        mReplyEditView.setHint(String.format(ResUtil.getStringRes(R.string.reply_someone), StringUtil.maxLengthWithEllipsis(comment.getCreatorName(), 5)));
        ImageManager.imageLoader(comment.getCreatorPicUrl(), mQuotePicImg, R.drawable.ic_headpic_pat_default);
        mQuoteContentView.setText(StringUtil.maxLengthWithEllipsis(comment.getCreatorName(), 5) + ":" + comment.getContent());
    }
}
