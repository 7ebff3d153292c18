/*
 * Shows the patient's hot forum topics in a pull-to-refresh list, with an action bar holding a
 * badge dot and a popup menu that leads to the message, replied-topic and created-topic screens.
 * getPatientRecommendPosts is the one loader used by the first load, pull refresh, load more and
 * UpdateMutualHelpFragmentEvent. The callers differ only in the mode handed to KKHIOAgent and in
 * how they reset mPageNum and mUpdateTs beforehand. Each successful response also stores the
 * unread count in the message-button BadgeDot, then rebinds the action-bar dot, which posts an
 * event so the main activity refreshes its own dot. Topic rows are TopicItem entries in mItems,
 * shown through mAdapter.
 */
package com.alvitra.patient.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alvitra.patient.R;
import com.alvitra.patient.activity.OrganizationRelatedTemplateActivity;
import com.alvitra.patient.activity.OrganizationsActivity;
import com.alvitra.patient.activity.TopicDetailActivity;
import com.alvitra.patient.app.BaseFragment;
import com.alvitra.patient.config.BadgeDotHelper;
import com.alvitra.patient.config.Preference;
import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.domain.event.UpdateMainActivityBadgeDotEvent;
import com.alvitra.patient.domain.event.UpdateMutualHelpBadgeDotEvent;
import com.alvitra.patient.domain.event.UpdateMutualHelpFragmentEvent;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.http.KKHVolleyClient;
import com.alvitra.patient.model.BadgeDot;
import com.alvitra.patient.model.Topic;
import com.alvitra.patient.ui.PullToRefreshListView;
import com.alvitra.patient.ui.XListViewFooter;
import com.alvitra.patient.ui.XListViewHeader;
import com.alvitra.patient.utility.DateTimeUtil;
import com.alvitra.patient.utility.DisplayUtil;
import com.alvitra.patient.utility.ImageManager;
import com.alvitra.patient.widget.ComplexListItemCollection;
import com.alvitra.patient.widget.GenericListAdapter;
import com.alvitra.patient.widget.GenericListItem;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONArray;
import org.json.JSONObject;

public class MutualHelpFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Requested page_size for each topic page.
     */
    private static final int PAGE_SIZE = 10;
    /**
     * Upper bound on the number shown in the popup's unread badge; larger counts display as this
     * value.
     */
    private static final int MAX_UNREAD_MESSAGE_COUNT = 99;

    /**
     * Backing list for mAdapter: cleared when page 1 arrives and appended to for later pages, with
     * entry i here shown at list position i + 1.
     */
    ComplexListItemCollection<GenericListItem> mItems = new ComplexListItemCollection<GenericListItem>();
    GenericListAdapter mAdapter = new GenericListAdapter(mItems);

    View mLoadingLayout;
    View mDataLayout;
    PullToRefreshListView mListView;
    View mGuideLayout;
    View mBadgeDot;
    View mNoResultLayout;
    PopupWindow mPopupWindow;

    /**
     * Last unread reminder count from the server's meta, copied into the message-button BadgeDot.
     */
    int mUnreadMessageNum = 0;
    /**
     * Page number last returned by the server as meta page_num, 0 before any load or after a
     * reset; the next request asks for mPageNum + 1.
     */
    int mPageNum = 0;
    /**
     * Server update_ts from the last response; it is sent back only with a first-page request and
     * is reset to 0 by pull refresh or a forced event refresh so that it is omitted.
     */
    long mUpdateTs = 0L;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_4_mutual_help, null);
        initViews(view);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Initial load of the first page, since mPageNum starts at 0.
        getPatientRecommendPosts(4);
    }

    private void initActionBar(View view) {
        TextView titleVIew = (TextView) view.findViewById(R.id.title);
        TextView leftView = (TextView) view.findViewById(R.id.left);
        View moreBtn = view.findViewById(R.id.more_btn);
        mBadgeDot = view.findViewById(R.id.main_badge_dot);
        titleVIew.setText(R.string.mutual_help);
        leftView.setText(R.string.more_groups);

        leftView.setVisibility(View.VISIBLE);
        titleVIew.setVisibility(View.VISIBLE);
        moreBtn.setVisibility(View.VISIBLE);
        leftView.setVisibility(View.VISIBLE);

        leftView.setOnClickListener(this);
        moreBtn.setOnClickListener(this);
    }

    private void initViews(View view) {
        initActionBar(view);
        mLoadingLayout = view.findViewById(R.id.loading_layout);
        mDataLayout = view.findViewById(R.id.data_layout);
        mListView = (PullToRefreshListView) view.findViewById(R.id.list);
        mGuideLayout = view.findViewById(R.id.guide_layout);
        mNoResultLayout = view.findViewById(R.id.no_result_layout);

        XListViewFooter footer = new XListViewFooter(getActivity());
        XListViewHeader header = new XListViewHeader(getActivity());
        mListView.setHeaderView(header);
        mListView.setFooterView(footer);
        mListView.setPullLoadEnable(false);
        mListView.setPullRefreshEnable(true);

        // The guide overlay appears once: the flag is stored at the moment it is first shown, so
        // later views skip it even if the user never taps it.
        if (!Preference.isFlag("tag_show_forum_guide")) {
            Preference.setFlag("tag_show_forum_guide");
            mGuideLayout.setVisibility(View.VISIBLE);
            view.findViewById(R.id.guide_view).setOnClickListener(this);
            view.findViewById(R.id.guide_click_dispear_layout).setOnClickListener(this);
        }

        mListView.setXListViewListener(new PullToRefreshListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                // Resetting both fields makes the request ask for page 1 without update_ts, so the
                // success handler replaces mItems with a fresh first page.
                mPageNum = 0;
                mUpdateTs = 0L;
                getPatientRecommendPosts(2);
            }

            @Override
            public void onLoadMore() {
                // Requests page mPageNum + 1; for example, after page 1 has loaded this sends
                // page_num=2, and update_ts is omitted because mPageNum is no longer 0.
                getPatientRecommendPosts(1);
            }
        });

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is not a topic row, so it is ignored, and other positions are shifted
                // down by one to index mItems.
                if (position != 0) {
                    Topic topic = (Topic) mItems.getItem(position - 1).getData();
                    Intent intent = new Intent(getActivity(), TopicDetailActivity.class);
                    intent.putExtra("arg_topic_pk", topic.getPk());
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Shows or hides the action-bar dot from the stored BadgeDot, then posts an event so the main
     * activity can refresh its own badge.
     */
    private void bindBadgeDot() {
        BadgeDot badgeDot = BadgeDotHelper.getBadgeDot("badge_dot_4_mutual_help_actionbar_right");
        if (badgeDot.isShowDot()) {
            mBadgeDot.setVisibility(View.VISIBLE);
        } else {
            mBadgeDot.setVisibility(View.GONE);
        }
        eventBus.post(new UpdateMainActivityBadgeDotEvent());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left:
                MobclickAgent.onEvent(getActivity(), "Forum_More_Circle_Click");
                Intent intent = new Intent(getActivity(), OrganizationsActivity.class);
                startActivity(intent);
                break;
            case R.id.more_btn:
                MobclickAgent.onEvent(getActivity(), "Forum_More_Click");
                showPopupWindow(v);
                break;
            // Tapping the guide overlay hides it and opens the organizations list, the same screen
            // the left action-bar button opens.
            case R.id.guide_click_dispear_layout:
                mGuideLayout.setVisibility(View.GONE);
                Intent intent1 = new Intent(getActivity(), OrganizationsActivity.class);
                startActivity(intent1);
                break;
            case R.id.message_btn:
                MobclickAgent.onEvent(getActivity(), "Forum_More_Message");
                Intent intent2 = new Intent(getActivity(), OrganizationRelatedTemplateActivity.class);
                intent2.putExtra("arg_type", "post_message_type");
                startActivity(intent2);
                // A popup button can only be tapped while the popup is showing, so this call
                // dismisses it rather than opening a new one.
                showPopupWindow(v);
                break;
            case R.id.my_cared_topics_btn:
                MobclickAgent.onEvent(getActivity(), "Forum_More_My_Reply_Topic");
                Intent intent3 = new Intent(getActivity(), OrganizationRelatedTemplateActivity.class);
                intent3.putExtra("arg_type", "commented_post_type");
                startActivity(intent3);
                showPopupWindow(v);
                break;
            case R.id.my_create_topics_btn:
                MobclickAgent.onEvent(getActivity(), "Forum_More_My_Topic");
                Intent intent4 = new Intent(getActivity(), OrganizationRelatedTemplateActivity.class);
                intent4.putExtra("arg_type", "created_post_type");
                startActivity(intent4);
                showPopupWindow(v);
            default:
                break;
        }
    }

    /**
     * Toggles the menu: a showing popup is dismissed and dropped; otherwise a new one is inflated
     * with fresh listeners, and its unread count is read again from BadgeDotHelper each time it
     * opens.
     */
    private void showPopupWindow(View view) {
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
            mPopupWindow = null;
        } else {
            View contentView = LayoutInflater.from(mContext).inflate(R.layout.popup_4_mutual_help_fragment, null);

            View messageBtn = contentView.findViewById(R.id.message_btn);
            View myCaredPostsBtn = contentView.findViewById(R.id.my_cared_topics_btn);
            View myPostsBtn = contentView.findViewById(R.id.my_create_topics_btn);

            TextView badgeNumView = (TextView) contentView.findViewById(R.id.badge_num_tv);
            BadgeDot badgeDot = BadgeDotHelper.getBadgeDot("badge_dot_4_mutual_help_message_btn");
            if (badgeDot.getBadgeNum() > 0) {
                // Caps the label, e.g. 150 unread shows as 99 while 7 shows as 7.
                badgeNumView.setText(String.valueOf((badgeDot.getBadgeNum() > MAX_UNREAD_MESSAGE_COUNT) ? MAX_UNREAD_MESSAGE_COUNT : badgeDot.getBadgeNum()));
                badgeNumView.setVisibility(View.VISIBLE);
            } else {
                badgeNumView.setVisibility(View.GONE);
            }

            messageBtn.setOnClickListener(this);
            myCaredPostsBtn.setOnClickListener(this);
            myPostsBtn.setOnClickListener(this);
            // Created focusable (last argument true); together with outside-touchable and a
            // background drawable, a tap outside the window dismisses it.
            mPopupWindow = new PopupWindow(
                    contentView,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    true);
            mPopupWindow.setTouchable(true);
            mPopupWindow.setOutsideTouchable(true);
            mPopupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.popup_4_group));

            // Anchored below the tapped view, shifted 60dp left and 5dp down.
            mPopupWindow.showAsDropDown(
                    view,
                    -DisplayUtil.dip2px(60f),
                    DisplayUtil.dip2px(5f));
            // The dim is applied after showAsDropDown because only then does the content view have
            // the popup container as its parent, whose window layout params are changed here to
            // dim the window behind to 30%.
            View container = (View) mPopupWindow.getContentView().getParent();
            WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
            WindowManager.LayoutParams p = (WindowManager.LayoutParams) container.getLayoutParams();
            p.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            p.dimAmount = 0.3f;
            wm.updateViewLayout(container, p);
        }
    }

    /**
     * Loads page mPageNum + 1 of hot topics for the current patient, and mode is only passed on to
     * KKHIOAgent; callers set mPageNum and mUpdateTs first to choose between reloading page 1 and
     * appending.
     */
    private void getPatientRecommendPosts(int mode) {
        KKHVolleyClient client = KKHVolleyClient.newConnection(String.format("patients/%d/topics/hot/", Patient.getPK()));
        client.addParameter("page_num", mPageNum + 1);
        client.addParameter("page_size", PAGE_SIZE);
        // update_ts goes only with a first-page request after an earlier load, which is the case
        // for UpdateMutualHelpFragmentEvent without a forced refresh.
        if ((0L != mUpdateTs) && (0 == mPageNum)) {
            client.addParameter("update_ts", mUpdateTs);
        }
        client.doGet(new KKHIOAgent(getActivity(), mode) {
            @Override
            public void success(JSONObject json) {
                mListView.stopRefresh();
                JSONObject meta = json.optJSONObject("meta");
                // optInt yields 0 when the key is absent, which hides the message dot below.
                mUnreadMessageNum = meta.optInt("unread_reminder_num");
                BadgeDot badgeDot = BadgeDotHelper.getBadgeDot("badge_dot_4_mutual_help_message_btn");
                badgeDot.setBadgeNum(mUnreadMessageNum);
                if (badgeDot.getBadgeNum() > 0) {
                    badgeDot.setShowDot(true);
                } else {
                    badgeDot.setShowDot(false);
                }
                // update BadgeDot of MutualHelpMessageBtn
                BadgeDotHelper.updateBadgeDot(badgeDot);

                // update BadgeDot of action bar
                bindBadgeDot();

                // The server's page_num replaces the local counter, so the next load-more asks for
                // the page after the one actually returned.
                mUpdateTs = meta.optLong("update_ts");
                boolean isOrganizationTopicEmpty = meta.optBoolean("is_organization_topic_empty");
                mPageNum = meta.optInt("page_num");
                // The empty-organization notice is only decided on a first page; later pages leave
                // it as it is.
                if (1 == mPageNum) {
                    mNoResultLayout.setVisibility(isOrganizationTopicEmpty ? View.VISIBLE : View.GONE);
                }
                boolean hasNextPage = meta.optBoolean("has_next_page");
                JSONArray array = json.optJSONArray("objects");
                // An empty or missing objects array changes neither the list content nor the
                // load-more setting.
                if (array != null && array.length() > 0) {
                    if (hasNextPage) {
                        mListView.setPullLoadEnable(true);
                    } else {
                        mListView.setPullLoadEnable(false);
                    }
                    // Page 1 replaces the list content; later pages append to it.
                    if (1 == mPageNum) {
                        mItems.clear();
                    }
                    for (int i = 0; i < array.length(); i++) {
                        mItems.addItem(new TopicItem(new Topic(array.optJSONObject(i))));
                    }
                    // On page 1 the adapter is set again after the content is replaced; later
                    // pages only need a change notification.
                    if (1 == mPageNum) {
                        mListView.setAdapter(mAdapter);
                    } else {
                        mAdapter.notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                // On failure both load-more and a pull refresh are stopped.
                mListView.stopRefresh();
                mListView.stopLoadMore();
            }
        });
    }

    /**
     * Event-bus handler that re-reads the stored action-bar dot without a network call.
     */
    public void onEvent(UpdateMutualHelpBadgeDotEvent event){
        bindBadgeDot();
    }

    /**
     * Reloads page 1; a forced refresh also clears mUpdateTs so the request drops update_ts,
     * otherwise the last update_ts is sent along.
     */
    public void onEvent(UpdateMutualHelpFragmentEvent event){
        // 刷新帖子的时候，先刷新message，再刷新列表
        mPageNum = 0;
        if (event.isNeedRefresh()){
            mUpdateTs = 0L;
        }
        getPatientRecommendPosts(1);
    }

    /**
     * List row for one topic; isInteractive returns false here, and taps are handled by the list's
     * own item listener.
     */
    static class TopicItem extends GenericListItem<Topic> {
        static final int LAYOUT = R.layout.item_4_forum_topic;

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

            ViewHolder holder;
            // A recycled row carries its ViewHolder as its tag; a new row gets one, whose
            // constructor stores itself as the tag so later binds skip the lookups.
            if ((view.getTag() != null) && (view.getTag() instanceof ViewHolder)) {
                holder = (ViewHolder) view.getTag();
            } else {
                holder = new ViewHolder(view);
            }
            // Loads the group picture, with a fallback drawable.
            ImageManager.imageLoader(topic.getGroupPicUrl(), holder.organizationPicImg, R.drawable.apple_head_with_green_back);
            holder.organizationNameView.setText(topic.getGroupName());
            holder.titleView.setText(topic.getTitle());
            // Concatenation with an empty string turns the comment count into text for setText.
            holder.commentNumView.setText(""+topic.getCommentNum());
            holder.timeView.setText(DateTimeUtil.convertTsToHowMuchTimeAgo(topic.getUpdateTs()));
        }

        class ViewHolder {
            ImageView organizationPicImg;
            TextView organizationNameView;
            TextView titleView;
            TextView timeView;
            TextView commentNumView;

            public ViewHolder(View view) {
                organizationPicImg = (ImageView) view.findViewById(R.id.organization_pic_img);
                organizationNameView = (TextView) view.findViewById(R.id.organization_name_tv);
                titleView = (TextView) view.findViewById(R.id.title_tv);
                timeView = (TextView) view.findViewById(R.id.time_tv);
                commentNumView = (TextView) view.findViewById(R.id.comment_num_tv);
                view.setTag(this);
            }
        }

    }
}
