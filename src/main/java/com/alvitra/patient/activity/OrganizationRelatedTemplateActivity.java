/*
 * Shows one of three paged lists for the current patient, chosen by the string passed under
 * ARG_TYPE: reply messages, topics the patient commented on, or topics the patient created.
 * onCreate must read the type before building the action bar and views, because the title,
 * empty-state text, request URL and row class all switch on it; it then fetches the first page.
 * Each response adds rows to mItems behind mAdapter and stores the server's before_pk cursor in
 * mBeforePk, which the load-more callback reuses for the next page. Tapping a row opens the topic
 * detail screen, and tapping an unread message also acknowledges it on the server and lowers the
 * stored badge count.
 */
package com.alvitra.patient.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvitra.patient.R;
import com.alvitra.patient.config.BadgeDotHelper;
import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.domain.event.UpdateMainActivityBadgeDotEvent;
import com.alvitra.patient.domain.event.UpdateMutualHelpBadgeDotEvent;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.http.KKHVolleyClient;
import com.alvitra.patient.manager.ActionBarFactory;
import com.alvitra.patient.model.BadgeDot;
import com.alvitra.patient.model.Topic;
import com.alvitra.patient.model.TopicMessage;
import com.alvitra.patient.ui.PullToRefreshListView;
import com.alvitra.patient.ui.XListViewFooter;
import com.alvitra.patient.ui.XListViewHeader;
import com.alvitra.patient.utility.DateTimeUtil;
import com.alvitra.patient.utility.ImageManager;
import com.alvitra.patient.utility.ResUtil;
import com.alvitra.patient.utility.StringUtil;
import com.alvitra.patient.widget.ComplexListItemCollection;
import com.alvitra.patient.widget.GenericListAdapter;
import com.alvitra.patient.widget.GenericListItem;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrganizationRelatedTemplateActivity extends BaseActivity implements View.OnClickListener {
    public static final String ARG_TYPE = "arg_type";
    public static final String POST_MESSAGE_TYPE = "post_message_type";
    public static final String COMMENTED_POST_TYPE = "commented_post_type";
    public static final String CREATED_POST_TYPE = "created_post_type";

    /**
     * Set once from the intent in initData and compared against the three *_TYPE constants; the
     * switch statements fall back to the message title, empty text and URL for any other value.
     */
    String mType;

    private static final int PAGE_SIZE = 20;
    /**
     * Paging cursor sent as before_pk; 0 means the first page, which makes the success handler
     * clear the list and attach the adapter. After each response it holds the server's
     * meta.before_pk for the next request.
     */
    long mBeforePk = 0;

    PullToRefreshListView mListView;
    View mEmptyLayout;
    TextView mEmptyView;

    ComplexListItemCollection<GenericListItem> mItems = new ComplexListItemCollection<GenericListItem>();
    GenericListAdapter mAdapter = new GenericListAdapter(mItems);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_4_group_related_template);

        // initData must run first, because initActionBar and initViews both switch on mType.
        initData();
        initActionBar();
        initViews();

        // Loads the first page, since mBeforePk is still 0 here; the load-more callback passes a
        // different level for later pages.
        getSendRequest(4);
    }

    private void initActionBar() {
        ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
        TextView titleView = (TextView) findViewById(R.id.title);

        switch (mType) {
            case POST_MESSAGE_TYPE:
                titleView.setText(R.string.messages);
                break;
            case COMMENTED_POST_TYPE:
                titleView.setText(R.string.topic_i_replied);
                break;
            case CREATED_POST_TYPE:
                titleView.setText(R.string.topic_i_created);
                break;
            default:
                titleView.setText(R.string.messages);
                break;
        }

        findViewById(R.id.left).setOnClickListener(this);
    }

    private void initViews() {
        mListView = (PullToRefreshListView) findViewById(R.id.list);
        mEmptyLayout = findViewById(R.id.empty_layout);
        mEmptyView = (TextView) findViewById(R.id.empty_tv);
        mEmptyLayout.setVisibility(View.GONE);
        XListViewFooter xListViewFooter = new XListViewFooter(this);
        XListViewHeader xListViewHeader = new XListViewHeader(this);
        mListView.setHeaderView(xListViewHeader);
        mListView.setFooterView(xListViewFooter);
        // Both pull gestures start disabled; the request handler enables pull-to-load only when
        // the server reports another page, and pull-to-refresh is never enabled in this class.
        mListView.setPullLoadEnable(false);
        mListView.setPullRefreshEnable(false);

        switch (mType) {
            case POST_MESSAGE_TYPE:
                mEmptyView.setText(R.string.no_new_reply_message);
                break;
            case COMMENTED_POST_TYPE:
                mEmptyView.setText(R.string.you_have_not_replied_any_topic);
                break;
            case CREATED_POST_TYPE:
                mEmptyView.setText(R.string.join_organization_you_interest);
                break;
            default:
                mEmptyView.setText(R.string.no_new_reply_message);
                break;
        }

        mListView.setXListViewListener(new PullToRefreshListView.IXListViewListener() {
            @Override
            public void onRefresh() {

            }

            @Override
            public void onLoadMore() {
                // Fetches the next page using the cursor left in mBeforePk by the previous
                // response.
                getSendRequest(1);
            }
        });

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position 0 is the list header, so items are offset by one
                if (position != 0) {
                    // Message rows hold TopicMessage data and all other rows hold Topic data,
                    // matching the item classes getSendRequest adds for the same mType, so the
                    // casts below agree with the list contents.
                    if (POST_MESSAGE_TYPE.equals(mType)) {
                        MobclickAgent.onEvent(myHandler.getActivity(), "Forum_More_Message_Select");
                        TopicMessage topicMessage = (TopicMessage) mItems.getItem(position - 1).getData();
                        Intent intent = new Intent(OrganizationRelatedTemplateActivity.this, TopicDetailActivity.class);
                        intent.putExtra("arg_topic_pk", topicMessage.getTopicPk());
                        intent.putExtra("arg_comment_pk", topicMessage.getCommentPk());
                        startActivity(intent);

                        // Only an unread message is acknowledged: the flag is cleared on the model
                        // and the dot hidden in the tapped row right away, so a second tap does
                        // not post another acknowledgement and a later rebind of the row keeps the
                        // dot hidden.
                        if (topicMessage.isUnread()) {
                            topicMessage.setUnread(false);
                            view.findViewById(R.id.badge_dot_img).setVisibility(View.GONE);
                            postAckTopicComment(topicMessage);
                        }
                    } else {
                        if (CREATED_POST_TYPE.equals(mType)) {
                            MobclickAgent.onEvent(myHandler.getActivity(), "Forum_More_My_Topic_Select");
                        } else if (COMMENTED_POST_TYPE.equals(mType)) {
                            MobclickAgent.onEvent(myHandler.getActivity(), "Forum_More_My_Reply_Topic_Select");
                        }
                        Topic topic = (Topic) mItems.getItem(position - 1).getData();
                        Intent intent = new Intent(OrganizationRelatedTemplateActivity.this, TopicDetailActivity.class);
                        intent.putExtra("arg_topic_pk", topic.getPk());
                        startActivity(intent);
                    }
                }
            }
        });
    }

    private void initData() {
        mType = getIntent().getStringExtra(ARG_TYPE);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.left:
                finish();
                break;
        }
    }

    /**
     * Posts the acknowledgement for one message by its pk. On success it lowers the persisted
     * count of the mutual-help message badge by one without going below zero, hides the dot once
     * the count is 0, saves it and posts two events so other screens refresh their badges.
     * Example: a count of 1 becomes 0 and the dot is turned off; a count already at 0 stays 0 and
     * the dot is turned off.
     */
    private void postAckTopicComment(TopicMessage topicMessage) {
        KKHVolleyClient.newConnection(String.format("organizations/topics/reminder/%d/ack/", topicMessage.getPk())).
                doPost(new KKHIOAgent() {
                    @Override
                    public void success(JSONObject json) {
                        BadgeDot badgeDot = BadgeDotHelper.getBadgeDot("badge_dot_4_mutual_help_message_btn");
                        if (badgeDot.getBadgeNum() > 0) {
                            badgeDot.setBadgeNum(badgeDot.getBadgeNum() - 1);
                        }
                        if (badgeDot.getBadgeNum() == 0) {
                            badgeDot.setShowDot(false);
                        }
                        BadgeDotHelper.updateBadgeDot(badgeDot);

                        eventBus.post(new UpdateMutualHelpBadgeDotEvent());
                        eventBus.post(new UpdateMainActivityBadgeDotEvent());
                    }
                });
    }

    /**
     * Builds the list URL for mType with the patient pk and asks for PAGE_SIZE items older than
     * mBeforePk; level is handed to KKHIOAgent unchanged.
     */
    private void getSendRequest(final int level) {
        String url;

        switch (mType) {
            case POST_MESSAGE_TYPE:
                url = "patients/%d/topics/reminder/";
                break;
            case COMMENTED_POST_TYPE:
                url = "patients/%d/topics/related/";
                break;
            case CREATED_POST_TYPE:
                url = "patients/%d/topics/";
                break;
            default:
                url = "patients/%d/topics/reminder/";
                break;
        }

        KKHVolleyClient.newConnection(String.format(url, Patient.getPK())).addParameter("before_pk", mBeforePk).
                addParameter("page_size", PAGE_SIZE).
                doGet(new KKHIOAgent(this, level) {
                    @Override
                    public void success(JSONObject json) {
                        JSONObject meta = json.optJSONObject("meta");
                        boolean hasNextPage = meta.optBoolean("has_next_page");
                        // The load-more footer is enabled only while the server says there is a
                        // next page, so receiving the last page disables pull-to-load.
                        if (hasNextPage) {
                            mListView.setPullLoadEnable(true);
                        } else {
                            mListView.setPullLoadEnable(false);
                        }

                        // A cursor of 0 means this is the first page, so earlier rows are
                        // discarded before the new ones are added.
                        if (0 == mBeforePk) {
                            mItems.clear();
                        }

                        JSONArray array = json.optJSONArray("objects");
                        if (array != null && array.length() > 0) {
                            mEmptyLayout.setVisibility(View.GONE);

                            for (int i = 0; i < array.length(); ++i) {
                                // Each JSON object becomes a MessageItem for the message list and
                                // a TopicItem for any other type.
                                if (POST_MESSAGE_TYPE.equals(mType)) {
                                    mItems.addItem(new MessageItem(new TopicMessage(array.optJSONObject(i))));
                                } else {
                                    mItems.addItem(new TopicItem(new Topic(array.optJSONObject(i))));
                                }
                            }
                        } else {
                            mEmptyLayout.setVisibility(View.VISIBLE);
                        }

                        // The adapter is attached on the first page and only notified on later
                        // ones; this check reads mBeforePk before it is overwritten below.
                        if (0 == mBeforePk) {
                            mListView.setAdapter(mAdapter);
                        } else {
                            mAdapter.notifyDataSetChanged();
                        }

                        // Example: the first request sends before_pk 0 and the server returns
                        // meta.before_pk; the next load-more sends that value and its rows are
                        // appended. An absent before_pk reads as 0 through optLong, which makes
                        // the next response clear the list again.
                        mBeforePk = meta.optLong("before_pk");
                    }
                });
    }

    /**
     * Row for a Topic: shows the group's picture and name, the topic title, its comment count and
     * the relative time of its update timestamp.
     */
    static class TopicItem extends GenericListItem<Topic> {
        static final int LAYOUT = R.layout.item_4_forum_topic;

        /**
         * Caches the row's child views; the constructor stores itself as the view's tag so
         * prepareView can reuse it when the same view is bound again.
         */
        class ViewHolder {
            ImageView groupPicImg;
            TextView groupNameView;
            TextView titleView;
            TextView commentNumView;
            TextView timeView;

            public ViewHolder(View view) {
                groupPicImg = (ImageView) view.findViewById(R.id.organization_pic_img);
                groupNameView = (TextView) view.findViewById(R.id.organization_name_tv);
                titleView = (TextView) view.findViewById(R.id.title_tv);
                timeView = (TextView) view.findViewById(R.id.time_tv);
                commentNumView = (TextView) view.findViewById(R.id.comment_num_tv);

                view.setTag(this);
            }
        }

        public TopicItem(Topic topic) {
            super(topic, LAYOUT, false);
        }

        @Override
        public boolean isInteractive() {
            return false;
        }

        @Override
        public void prepareView(View view) {
            super.prepareView(view);

            Topic topic = getData();

            ViewHolder viewHolder;
            // A recycled view reuses its tagged holder; any view without a holder of this class
            // gets a new one, which tags itself.
            if (view.getTag() == null || !(view.getTag() instanceof ViewHolder)) {
                viewHolder = new ViewHolder(view);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            ImageManager.imageLoader(topic.getGroupPicUrl(), viewHolder.groupPicImg, R.drawable.apple_head_with_green_back);
            viewHolder.groupNameView.setText(topic.getGroupName());
            viewHolder.titleView.setText(topic.getTitle());
            // Concatenating with an empty string turns the count into a CharSequence, so
            // TextView.setText does not treat the int as a string resource id.
            viewHolder.commentNumView.setText("" + topic.getCommentNum());
            viewHolder.timeView.setText(DateTimeUtil.convertTsToHowMuchTimeAgo(topic.getUpdateTs()));
        }
    }

    /**
     * Row for a TopicMessage: the commenter's avatar, name and comment time, the reply text or a
     * deleted notice, and an unread dot.
     */
    static class MessageItem extends GenericListItem<TopicMessage> {
        static final int LAYOUT = R.layout.item_4_group_message;

        public MessageItem(TopicMessage topicMessage) {
            super(topicMessage, LAYOUT, false);
        }

        @Override
        public boolean isInteractive() {
            return false;
        }

        @Override
        public void prepareView(View view) {
            super.prepareView(view);

            TopicMessage topicMessage = getData();

            ViewHolder viewHolder;
            if (view.getTag() == null || !(view.getTag() instanceof ViewHolder)) {
                viewHolder = new ViewHolder(view);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            ImageManager.imageLoader(topicMessage.getCreatorPicUrl(), viewHolder.avatarPicImg, R.drawable.apple_head_with_green_back);
            viewHolder.nameTv.setText(topicMessage.getCreatorName());
            viewHolder.timeTv.setText(DateTimeUtil.convertTimeForArticle(topicMessage.getCommentTs()));
            // A deleted reply is shown in gray with a fixed notice; the color is set in both
            // branches because the same view may be reused for a row of the other kind.
            if (topicMessage.isDeleted()) {
                viewHolder.contentTv.setTextColor(ResUtil.getResources().getColor(R.color.text_gray));
                viewHolder.contentTv.setText(R.string.this_reply_has_been_deleted);
            } else {
                viewHolder.contentTv.setTextColor(ResUtil.getResources().getColor(R.color.text_black));
                // The sentence is formatted twice with the topic name cut to at most 11
                // characters, once with the comment content and once with an empty content, and
                // both strings go to highLightGray.
                StringUtil.highLightGray(
                        viewHolder.contentTv,
                        String.format(ResUtil.getStringRes(R.string.replied_you_in_which_topic),
                                StringUtil.maxLengthWithEllipsis(topicMessage.getTopicName(), 11),
                                topicMessage.getCommentContent()),
                        String.format(ResUtil.getStringRes(R.string.replied_you_in_which_topic),
                                StringUtil.maxLengthWithEllipsis(topicMessage.getTopicName(), 11),
                                "")
                );
            }

            // Dot visibility is set both ways, since a recycled view may still show the dot from a
            // previous message.
            if (topicMessage.isUnread()) {
                viewHolder.badgeDot.setVisibility(View.VISIBLE);
            } else {
                viewHolder.badgeDot.setVisibility(View.GONE);
            }
        }

        class ViewHolder {
            ImageView avatarPicImg;
            TextView nameTv;
            TextView timeTv;
            TextView contentTv;
            View badgeDot;

            public ViewHolder(View view) {
                avatarPicImg = (ImageView) view.findViewById(R.id.avatar_pic_img);
                nameTv = (TextView) view.findViewById(R.id.name_tv);
                timeTv = (TextView) view.findViewById(R.id.time_tv);
                contentTv = (TextView) view.findViewById(R.id.content_tv);
                badgeDot = view.findViewById(R.id.badge_dot_img);

                view.setTag(this);
            }
        }
    }
}
