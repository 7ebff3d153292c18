/*
 * Shows one discussion organization: a header with its picture, member and topic counts and
 * description, and a paged list of its topics. The organization key comes from the launching
 * intent; initRequest starts the detail request and the first topic page request, and the
 * UpdateOrganizationDetailEvent handler reruns it. The detail response fills mOrganization, which
 * drives the join or exit button and the create-topic check, while topic pages append TopicItem
 * rows to mItems, with mPageNum tracking the last page received. Joining or leaving posts events
 * so other screens can refresh their organization data.
 */
package com.alvitra.patient.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvitra.patient.R;
import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.domain.event.UpdateMutualHelpFragmentEvent;
import com.alvitra.patient.domain.event.UpdateOrganizationDetailEvent;
import com.alvitra.patient.domain.event.UpdateOrganizationsEvent;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.http.KKHVolleyClient;
import com.alvitra.patient.manager.ActionBarFactory;
import com.alvitra.patient.model.Organization;
import com.alvitra.patient.model.Topic;
import com.alvitra.patient.ui.PullToRefreshListView;
import com.alvitra.patient.ui.XListViewFooter;
import com.alvitra.patient.ui.XListViewHeader;
import com.alvitra.patient.utility.DateTimeUtil;
import com.alvitra.patient.utility.ImageManager;
import com.alvitra.patient.utility.ResUtil;
import com.alvitra.patient.utility.ToastUtil;
import com.alvitra.patient.widget.ComplexListItemCollection;
import com.alvitra.patient.widget.GenericListAdapter;
import com.alvitra.patient.widget.GenericListItem;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrganizationDetailActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Number of topics asked for per page request.
     */
    private static final int PAGE_SIZE = 10;
    /**
     * Intent extra key for the organization key, read here and also passed on to
     * EditTopicActivity.
     */
    public static final String ARG_ORGANIZATION_PK = "arg_organization_pk";

    PullToRefreshListView mListView;
    View mHeaderLayout;
    View mEmptyLayout;
    View mCreateTopicBtn;
    TextView mRightView;

    TextView mTitleView;
    ImageView mOrganizationPicImg;
    TextView mMemberNumTv;
    TextView mTopicNumTv;
    TextView mDescTv;

    /**
     * Null until the detail request succeeds; the click handlers check it before acting.
     */
    Organization mOrganization;
    long mOrganizationPk;
    /**
     * Last page number reported by the server; 0 means nothing has loaded yet, and each request
     * asks for mPageNum + 1.
     */
    int mPageNum = 0;
    /**
     * Backing list for mAdapter; the adapter is attached to the list view only when a first page
     * arrives.
     */
    ComplexListItemCollection<GenericListItem> mItems = new ComplexListItemCollection<>();
    GenericListAdapter mAdapter = new GenericListAdapter(mItems);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_4_organization_detail);
        initActionBar();
        initViews();
        initData();
        // initViews and initData must run before initRequest, because the request URLs use
        // mOrganizationPk and the callbacks write to the views.
        initRequest();
    }

    private void initActionBar() {
        ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
        mTitleView = (TextView) findViewById(R.id.title);
        mRightView = (TextView) findViewById(R.id.right);
        mRightView.setOnClickListener(this);
        findViewById(R.id.left).setOnClickListener(this);
    }

    private void initViews() {
        mListView = (PullToRefreshListView) findViewById(R.id.list);
        XListViewHeader xHeader = new XListViewHeader(this);
        XListViewFooter xFooter = new XListViewFooter(this);
        mListView.setHeaderView(xHeader);
        mListView.setFooterView(xFooter);
        mCreateTopicBtn = findViewById(R.id.create_topic_btn);
        mEmptyLayout = findViewById(R.id.empty_layout);
        mEmptyLayout.setVisibility(View.GONE);
        // The organization header is inflated without a parent and added as a list header, so it
        // scrolls with the topics.
        mHeaderLayout = getLayoutInflater().inflate(R.layout.header_4_activity_organization_detail, null);
        mOrganizationPicImg = (ImageView) mHeaderLayout.findViewById(R.id.organization_pic_img);
        mMemberNumTv = (TextView) mHeaderLayout.findViewById(R.id.member_num_tv);
        mTopicNumTv = (TextView) mHeaderLayout.findViewById(R.id.topic_num_tv);
        mDescTv = (TextView) mHeaderLayout.findViewById(R.id.desc_tv);
        mListView.addHeaderView(mHeaderLayout);
        // Both pull gestures start disabled; load-more is turned on or off per page from the
        // server's has_next_page flag.
        mListView.setPullLoadEnable(false);
        mListView.setPullRefreshEnable(false);
        mCreateTopicBtn.setOnClickListener(this);
        mListView.setXListViewListener(new PullToRefreshListView.IXListViewListener() {
            // Pull-to-refresh is disabled above, so this callback has no work.
            @Override
            public void onRefresh() {

            }

            @Override
            public void onLoadMore() {
                getOrganizationTopics();
            }
        });
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MobclickAgent.onEvent(myHandler.getActivity(), "Forum_Circle_Topic_Select");
                // the first two positions are the list's header views
                if (position != 0 && position != 1) {
                    Topic topic = (Topic) mItems.getItem(position - 2).getData();
                    Intent intent = new Intent(OrganizationDetailActivity.this, TopicDetailActivity.class);
                    intent.putExtra("arg_topic_pk", topic.getPk());
                    startActivity(intent);
                }
            }
        });
    }

    private void initData() {
        // A missing extra leaves the key at 0, which is then used as is in the request URLs.
        mOrganizationPk = getIntent().getLongExtra(ARG_ORGANIZATION_PK, 0);
    }

    private void initRequest() {
        // Resetting to 0 makes the next topic response clear the old items and attach the adapter
        // again.
        mPageNum = 0;
        getOrganizationDetail();
        getOrganizationTopics();
    }

    private void bindData() {
        // Without a loaded organization the header is hidden and the title and button keep their
        // previous text.
        if (mOrganization == null) {
            mHeaderLayout.setVisibility(View.GONE);
        } else {
            mTitleView.setText(mOrganization.getName());
            // The right button reads exit in gray when joined and join in green otherwise; the
            // join and quit success handlers set the same pairs.
            if (mOrganization.isJoined()) {
                mRightView.setText(R.string.exit);
                mRightView.setTextColor(ResUtil.getResources().getColor(R.color.text_gray));
            } else {
                mRightView.setText(R.string.join_in);
                mRightView.setTextColor(ResUtil.getResources().getColor(R.color.apple_green));
            }
            mHeaderLayout.setVisibility(View.VISIBLE);
            ImageManager.imageLoader(mOrganization.getPicUrl(), mOrganizationPicImg, R.drawable.apple_head_with_green_back);
            mMemberNumTv.setText(String.format(ResUtil.getStringRes(R.string.member_num), mOrganization.getMemberNum()));
            mTopicNumTv.setText(String.format(ResUtil.getStringRes(R.string.post_num), mOrganization.getPostNum()));
            mDescTv.setText(mOrganization.getDesc());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left:
                finish();
                break;
            case R.id.right:
                // Clicks before the detail has loaded are ignored, since the join state is not
                // known yet.
                if (mOrganization == null) {
                    break;
                }
                if (mOrganization.isJoined()) {
                    MobclickAgent.onEvent(myHandler.getActivity(), "Forum_Circle_Add");
                    postQuitOrganization();
                } else {
                    MobclickAgent.onEvent(myHandler.getActivity(), "Forum_Circle_Exit");
                    postJoinOrganization();
                }
                break;
            case R.id.create_topic_btn:
                MobclickAgent.onEvent(myHandler.getActivity(), "Forum_Circle_Topic_Post");
                if (mOrganization == null) {
                    break;
                }
                // A muted member gets a toast and stays on this screen instead of opening the
                // topic editor.
                if (mOrganization.isBlocked()) {
                    ToastUtil.showMidShortView(this, R.drawable.noti_rectooshort, ResUtil.getStringRes(R.string.you_have_been_muted));
                    return;
                }
                Intent intent = new Intent(this, EditTopicActivity.class);
                intent.putExtra(ARG_ORGANIZATION_PK, mOrganizationPk);
                startActivity(intent);
                break;
        }
    }

    private void getOrganizationDetail() {
        KKHVolleyClient.newConnection(String.format("organizations/%d/", mOrganizationPk))
                .addParameter("patient_pk", Patient.getPK())
                .doGet(new KKHIOAgent(this, KKHIOAgent.CENTER_LOADING) {
                    @Override
                    public void success(JSONObject json) {
                        // Each successful response replaces the organization object and rebinds
                        // the header.
                        mOrganization = new Organization(json);
                        bindData();
                    }

                    @Override
                    public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                        super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                    }
                });
    }

    private void getOrganizationTopics() {
        KKHVolleyClient.newConnection(String.format("organizations/%d/topics/", mOrganizationPk))
                .addParameter("page_size", PAGE_SIZE)
                .addParameter("page_num", mPageNum + 1)
                .doGet(new KKHIOAgent() {

                    @Override
                    public void success(JSONObject json) {
                        // The response must contain a meta object, since its fields are read
                        // without a null check.
                        JSONObject meta = json.optJSONObject("meta");
                        boolean hasNextPage = meta.optBoolean("has_next_page");
                        if (hasNextPage) {
                            mListView.setPullLoadEnable(true);
                        } else {
                            mListView.setPullLoadEnable(false);
                        }
                        // Page 0 means a fresh load, so old items are dropped before the new ones
                        // are added.
                        if (mPageNum == 0) {
                            mItems.clear();
                        }
                        JSONArray array = json.optJSONArray("objects");
                        // An empty or absent objects array shows the empty layout on whatever page
                        // it arrives; any rows hide it.
                        if (array != null && array.length() > 0) {
                            mEmptyLayout.setVisibility(View.GONE);
                            for (int i = 0; i < array.length(); i++) {
                                mItems.addItem(new TopicItem(new Topic(array.optJSONObject(i))));
                            }
                        } else {
                            mEmptyLayout.setVisibility(View.VISIBLE);
                        }
                        // setAdapter on the first page rebuilds the list, while later pages only
                        // notify the adapter so the rows already shown are updated in place.
                        if (mPageNum == 0) {
                            mListView.setAdapter(mAdapter);
                        } else {
                            mAdapter.notifyDataSetChanged();
                        }
                        // The page counter follows the server's page_num rather than being
                        // incremented here; a missing value gives 0, so the next load asks for
                        // page 1 and clears the list.
                        mPageNum = meta.optInt("page_num");
                    }

                    @Override
                    public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                        super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                    }
                });
    }

    private void postJoinOrganization() {
        KKHVolleyClient.newConnection(String.format("organizations/%d/join/", mOrganizationPk))
                .addParameter("patient_pk", Patient.getPK())
                .doPost(new KKHIOAgent() {
                    @Override
                    public void success(JSONObject json) {
                        ToastUtil.showShort(OrganizationDetailActivity.this, ResUtil.getStringRes(R.string.join_in_organization_successful));
                        mRightView.setText(R.string.exit);
                        mRightView.setTextColor(ResUtil.getResources().getColor(R.color.text_gray));
                        // The local flag is updated so the next click on the button calls quit
                        // rather than join.
                        mOrganization.setJoined(true);
                        // Both events tell other screens the membership changed; this screen
                        // updates its own button directly instead of reloading.
                        eventBus.post(new UpdateOrganizationsEvent());
                        eventBus.post(new UpdateMutualHelpFragmentEvent(true));
                    }

                    @Override
                    public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                        super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                    }
                });
    }

    private void postQuitOrganization() {
        KKHVolleyClient.newConnection(String.format("organizations/%d/quit/", mOrganizationPk))
                .addParameter("patient_pk", Patient.getPK())
                .doPost(new KKHIOAgent() {
                    @Override
                    public void success(JSONObject json) {
                        ToastUtil.showShort(OrganizationDetailActivity.this, ResUtil.getStringRes(R.string.quit_organization_successful));
                        mRightView.setText(R.string.join_in);
                        mRightView.setTextColor(ResUtil.getResources().getColor(R.color.apple_green));
                        mOrganization.setJoined(false);
                        eventBus.post(new UpdateOrganizationsEvent());
                        eventBus.post(new UpdateMutualHelpFragmentEvent(true));
                    }
                });
    }

    /**
     * List row for one topic, showing its title, how long ago it was updated and its comment
     * count.
     */
    static class TopicItem extends GenericListItem<Topic> {
        final static int LAYOUT = R.layout.item_4_organization_detail_topic;

        public TopicItem(Topic post) {
            super(post, R.layout.item_4_organization_detail_topic, false);
        }

        @Override
        public boolean isInteractive() {
            return false;
        }

        @Override
        public void prepareView(View view) {
            super.prepareView(view);

            Topic topic = getData();
            ViewHolder holder;
            // Rows reuse a ViewHolder stored in the view's tag; a new one is built, and tags the
            // view itself, only when the tag is absent or of another type.
            if (view.getTag() != null && view.getTag() instanceof ViewHolder) {
                holder = (ViewHolder) view.getTag();
            } else {
                holder = new ViewHolder(view);
            }
            holder.titleView.setText(topic.getTitle());
            holder.timeView.setText(DateTimeUtil.convertTsToHowMuchTimeAgo(topic.getUpdateTs()));
            // The count is joined to an empty string so setText receives text; TextView.setText
            // with a plain int would treat it as a resource id.
            holder.commentNumView.setText("" + topic.getCommentNum());
        }

        class ViewHolder {

            TextView titleView;
            TextView timeView;
            TextView commentNumView;

            public ViewHolder(View view) {
                titleView = (TextView) view.findViewById(R.id.title_tv);
                timeView = (TextView) view.findViewById(R.id.time_tv);
                commentNumView = (TextView) view.findViewById(R.id.comment_num_tv);
                view.setTag(this);
            }
        }
    }

    public void onEvent(UpdateOrganizationDetailEvent event) {
        // Any detail update event reloads the header and restarts the topic list from its first
        // page.
        initRequest();
    }
}
