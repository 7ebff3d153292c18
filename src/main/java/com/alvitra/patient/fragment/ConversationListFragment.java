/*
 * Shows the patient's message list: a banner pager in the list header, then a fixed duty-room row
 * and a fixed system-notice row, then conversations read page by page from the local database.
 * Pages pass through the session entry CONVERSATION_LIST. LoadConversationListTask stores a page
 * there, then refreshData or bindMoreData turns it into rows in mItems and sets the entry back to
 * null. Each resume reloads the list and starts a chain of requests: followers, then group rooms,
 * then new messages, then the latest duty-room message. Each step moves on after success or
 * failure, and the last one reloads the list. A Handler advances the banner every five seconds
 * while the fragment is resumed.
 */
package com.alvitra.patient.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvitra.patient.MyApplication;
import com.alvitra.patient.R;
import com.alvitra.patient.activity.ConversationDetailActivity;
import com.alvitra.patient.activity.DutyRoomActivity;
import com.alvitra.patient.activity.GroupChatActivity;
import com.alvitra.patient.activity.MyNoticeActivity;
import com.alvitra.patient.app.BaseFragment;
import com.alvitra.patient.config.Preference;
import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.domain.event.GetNewNoticeEvent;
import com.alvitra.patient.domain.event.GetNewNoticeRefreshEvent;
import com.alvitra.patient.domain.event.UpdateBadgeDotEvent;
import com.alvitra.patient.domain.event.UpdateConversationListEvent;
import com.alvitra.patient.greenDao.Conversation;
import com.alvitra.patient.greenDao.Doctor;
import com.alvitra.patient.greenDao.GroupRoom;
import com.alvitra.patient.greenDao.Message;
import com.alvitra.patient.greenDao.Message.UserType;
import com.alvitra.patient.greenDao.repository.ConversationRepository;
import com.alvitra.patient.greenDao.repository.DoctorRepository;
import com.alvitra.patient.greenDao.repository.GroupRoomRepository;
import com.alvitra.patient.greenDao.repository.KKHHttpRepository;
import com.alvitra.patient.http.FollowersIOAgent;
import com.alvitra.patient.http.GroupRoomsIOAgent;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.http.KKHVolleyClient;
import com.alvitra.patient.http.MessageIOAgent;
import com.alvitra.patient.model.Banner;
import com.alvitra.patient.model.Notice;
import com.alvitra.patient.model.NoticeModel;
import com.alvitra.patient.ui.RoundedImageView;
import com.alvitra.patient.utility.BitmapUtil;
import com.alvitra.patient.utility.DateTimeUtil;
import com.alvitra.patient.utility.ImageManager;
import com.alvitra.patient.utility.ResUtil;
import com.alvitra.patient.utility.StringUtil;
import com.alvitra.patient.utility.SystemServiceUtil;
import com.alvitra.patient.utility.ThemeUtil;
import com.alvitra.patient.utility.json.GsonUtils;
import com.alvitra.patient.view.DropDownListView;
import com.alvitra.patient.widget.GenericListAdapter;
import com.alvitra.patient.widget.GenericListItem;
import com.alvitra.patient.widget.IGenericListItem;
import com.alvitra.patient.widget.SimpleListItemCollection;
import com.umeng.analytics.MobclickAgent;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class ConversationListFragment extends BaseFragment implements MenuItem.OnMenuItemClickListener {

    public static final String DOCTOR_PK = "DOCTOR_PK";

    /**
     * Bundle key under which setConversationBundle stores the chat id for the chat activities.
     */
    public static final String CHAT_ID = "CHAT_ID";
    public static final String CALL_ID = "CALL_ID";

    public static final String CONVERSATION_LIST = "CONVERSATION_LIST";
    public static final String CONVERSATION_PK = "CONVERSATION_PK";

    /**
     * Page size for database reads. bindMoreData treats a page shorter than this as the last one.
     */
    public static final int PAGE_SIZE_CACHE_CONVERSATION_LIST = 20;

    private RelativeLayout emptyLayout;
    private DropDownListView conversationListView;

    ViewPager mPager;
    CirclePageIndicator mIndicator;
    /**
     * Chat id given to the duty-room row built by getDutyroomConversation and getDutyroomItem.
     */
    private static final String DUTYROOM_CHAT_ID = "dur_01";
    /**
     * Chat id given to the notice row returned by getNoticeItem.
     */
    private static final String SYSTEM_PATIENT_NOTICE = "not";

    /**
     * What value of android.os.Message for mSwitchPagerHandler, and the auto-advance delay in
     * milliseconds.
     */
    private final int SWITCH_PROMOTION_START = 1;
    private final int SWITCH_PROMOTION_DELAYED_TIME = 5000;

    /**
     * Load types for LoadConversationListTask. They decide the limit and offset of the query and
     * what is bound once it finishes.
     */
    private final int CACHE_DATA = 0;
    private final int REFRESH_DATA = 1;
    private final int LOAD_MORE_DATA = 2;

    /**
     * Chat id built from the doctor user type and the service PK. prepareView compares it to show
     * a fixed avatar for that conversation.
     */
    String mCustomerChatId = Message.combinationChatId(UserType.doc.name(), MyApplication.getInstance().getKKHServicePK());

    /**
     * False until the first bindMoreData attaches mAdapter. After that, binds only call
     * notifyDataSetChanged.
     */
    boolean isSetAdapter;
    /**
     * Set from the start: a notice refresh can come before any list was shown.
     */
    Conversation mNoticeItem = new Conversation();
    /**
     * Last duty-room state from getDutyroomItem. It stays null until that reply arrives or
     * getDutyroomConversation creates an empty one.
     */
    Conversation mDutyroomItem;
    /**
     * Rows in display order. After refreshData, index 0 is the duty room, 1 is the notices, and
     * conversations follow. The offset in LoadConversationListTask depends on this order.
     */
    SimpleListItemCollection<ConversationItem> mItems = new SimpleListItemCollection<ConversationItem>();
    GenericListAdapter mAdapter = new GenericListAdapter(mItems);
    /**
     * Set by onCreateContextMenu for the row pressed and read by onMenuItemClick when a menu entry
     * is chosen.
     */
    Conversation mCurrentConversation;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_conversation, null);
        ThemeUtil.applyTheme(v);
        initViews(v);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        MyApplication.getInstance().CURRENT_FRAGMENT_NAME = CONVERSATION_LIST;
        // Shows database contents at once; the network chain started next reloads the list again
        // when it ends.
        loadData(REFRESH_DATA);
        getDoctorAndMessage();
        // Restarts banner auto-advance, which onPause removed. A duplicate from handleBanner is
        // harmless because handleMessage first removes pending copies.
        mSwitchPagerHandler.sendEmptyMessageDelayed(SWITCH_PROMOTION_START, SWITCH_PROMOTION_DELAYED_TIME);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the banner timer so it does not keep posting while the fragment is not in front.
        mSwitchPagerHandler.removeMessages(SWITCH_PROMOTION_START);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the app-wide marker that onResume set to CONVERSATION_LIST.
        MyApplication.getInstance().CURRENT_FRAGMENT_NAME = "";
    }

    private void initViews(View view) {
        conversationListView = (DropDownListView) view.findViewById(R.id.conversation_listview);
        emptyLayout = (RelativeLayout) view.findViewById(R.id.empty);
        // The banner header is added to the list, so it takes list position 0 and shifts every row
        // of mItems by one.
        View header = SystemServiceUtil.getLayoutInflater().inflate(R.layout.header_4_conversation_list, null);
        mPager = (ViewPager) header.findViewById(R.id.pager);
        mIndicator = (CirclePageIndicator) header.findViewById(R.id.container);
        conversationListView.addHeaderView(header);
        handleBanner();

        TextView tv = (TextView) view.findViewById(R.id.title);
        tv.setText(R.string.messages);

        // An unbound page still in the session is bound first. Only when the entry is null is the
        // next page read from the database.
        conversationListView.setOnBottomListener(v -> {
            if (app.session.get(CONVERSATION_LIST) != null)
                bindMoreData();

            else loadData(LOAD_MORE_DATA);
        });

        // Position 0 is the banner header, 1 the duty room, 2 the system notices
        conversationListView.setOnItemClickListener((parent, v, position, id) -> {
            if (position == 1) {
                MobclickAgent.onEvent(getActivity(), "Chat_DutyOffice_Click");
                Intent intent = new Intent(getActivity(), DutyRoomActivity.class);
                startActivity(intent);

            } else if (position == 2) {
                Intent intent = new Intent(getActivity(), MyNoticeActivity.class);
                startActivity(intent);

            } else {
                // List positions are one ahead of mItems because of the header. For example,
                // position 3 maps to mItems index 2, the first cached conversation.
                Conversation conversation = mItems.getItem(position - 1).getData();
                // Chat ids of doctor type open the one-to-one detail screen. Every other type
                // reaching this branch opens the group chat screen.
                if (UserType.doc.name().equals(Message.getTypeByUserName(conversation.getChatId()))) {
                    Intent i = new Intent(mContext, ConversationDetailActivity.class);
                    i.putExtras(setConversationBundle(conversation.getChatId()));
                    startActivity(i);

                } else {
                    MobclickAgent.onEvent(myHandler.getActivity(), "Group_Chat_Click");
                    Intent i = new Intent(mContext, GroupChatActivity.class);
                    i.putExtras(setConversationBundle(conversation.getChatId()));
                    startActivity(i);
                }
            }
        });
        // Long presses then reach onCreateContextMenu with an AdapterContextMenuInfo for the
        // pressed row.
        registerForContextMenu(conversationListView);
    }

    ArrayList<Banner> mBanners;
    int mBannerSize = 0;

    private void handleBanner() {
        // mBannerSize is cached here because BannerAdapter.getCount returns it. Both must describe
        // the same list.
        mBanners = Patient.currentPatient().getMessageBanners();
        mBannerSize = mBanners.size();

        // With no banners the pager and indicator are hidden, but the adapter is still set and the
        // timer still started.
        if (mBannerSize > 0) {
            mPager.setVisibility(View.VISIBLE);
            mIndicator.setVisibility(View.VISIBLE);

        } else {
            mPager.setVisibility(View.GONE);
            mIndicator.setVisibility(View.GONE);
        }

        FragmentStatePagerAdapter adapter = new BannerAdapter(getChildFragmentManager());
        mPager.setAdapter(adapter);
        mIndicator.setViewPager(mPager);
        mSwitchPagerHandler.sendEmptyMessageDelayed(SWITCH_PROMOTION_START, SWITCH_PROMOTION_DELAYED_TIME);
    }

    /**
     * Makes each banner page as a new BannerFragment. The picture, link, type and name of the
     * banner at that position are passed as arguments.
     */
    private class BannerAdapter extends FragmentStatePagerAdapter {
        public BannerAdapter(FragmentManager childFragmentManager) {
            super(childFragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            final Fragment fragment = new BannerFragment();
            Bundle args = new Bundle();
            args.putString("picUrl", mBanners.get(position).getPicUrl());
            args.putString("url", mBanners.get(position).getUrl());
            args.putString("type",mBanners.get(position).getType());
            args.putString("title", mBanners.get(position).getName());
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            return mBannerSize;
        }
    }


    /**
     * The bundle holds only the chat id; the opened activity reads it under CHAT_ID.
     */
    public static Bundle setConversationBundle(String chatId) {

        Bundle args = new Bundle();
        args.putString(CHAT_ID, chatId);

        return args;
    }

    /**
     * Drives banner auto-advance. Each SWITCH_PROMOTION_START message moves to the next page and
     * posts the next message, so the loop runs until onPause removes it.
     */
    Handler mSwitchPagerHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {

            // Drops pending copies first, so that when handleBanner and onResume both posted, only
            // one timer stays queued.
            mSwitchPagerHandler.removeMessages(SWITCH_PROMOTION_START);
            super.handleMessage(msg);

            int currentPosition = mPager.getCurrentItem();

            switch (msg.what) {
                case SWITCH_PROMOTION_START:

                    if (mBanners != null) {

                        // Wraps from the last page to the first. With 3 banners, page 2 goes to 0
                        // and page 1 goes to 2.
                        int nextPosition = currentPosition == ((mBannerSize - 1)) ? 0 : (currentPosition + 1);

                        // Catches positions past the end. With no banners, page 0 gives next 1,
                        // which is greater than -1, so it becomes 0.
                        if (nextPosition > mBannerSize - 1) {
                            nextPosition = 0;
                        }

                        if (mIndicator != null && mPager != null) {
                            mIndicator.setCurrentItem(nextPosition);
                            // The next tick is posted only inside this branch. When mBanners is
                            // null, the loop ends here.
                            mSwitchPagerHandler.sendEmptyMessageDelayed(SWITCH_PROMOTION_START, SWITCH_PROMOTION_DELAYED_TIME);
                        }
                    }

                    break;

                default:
                    break;

            }

        }
    };

    /**
     * Returns a new row built from mNoticeItem, first refreshed from the stored list of received
     * notices. Each refresh therefore gets its own object, separate from mNoticeItem.
     */
    private Conversation getNoticeItem() {
        if (mNoticeItem == null) {
            mNoticeItem = new Conversation();
        }

        // Raw cast of a stored object. A missing entry gives null, which skips the update below.
        ArrayList<Notice> receiveNotice = (ArrayList) Preference.getObject("system_notice_list_receive");

        if (receiveNotice != null && receiveNotice.size() > 0) {
            int length = receiveNotice.size();
            mNoticeItem.setName("\u7cfb\u7edf\u901a\u77e5");

            if (length > 0) {
                // The last element of the stored list gives the preview text and time.
                mNoticeItem.setMessageText(receiveNotice.get(length - 1).getTitle());
                mNoticeItem.setMessageTs(receiveNotice.get(length - 1).getTs());

            }

            // The badge is updated only when stored notices exist. Otherwise the count last set by
            // getSystemNotice or GetNewNoticeRefreshEvent is kept.
            int numNotice = KKHHttpRepository.getSystemNoticeNum();
            mNoticeItem.setBadgeNum(numNotice);
        }

        Conversation item = new Conversation();
        item.setName("\u7cfb\u7edf\u901a\u77e5");
        item.setMessageText(mNoticeItem.getMessageText());
        item.setMessageTs(mNoticeItem.getMessageTs());
        item.setChatId(SYSTEM_PATIENT_NOTICE);
        item.setBadgeNum(mNoticeItem.getBadgeNum());
        // Posts a badge event with false for the same first argument that getDutyroomConversation
        // uses.
        eventBus.post(new UpdateBadgeDotEvent(3, false));
        return item;
    }

    /**
     * Only the has-new flag comes from mDutyroomItem. The name and text come from fixed string
     * resources, not from the latest message.
     */
    private Conversation getDutyroomConversation() {
        if (mDutyroomItem == null) {
            mDutyroomItem = new Conversation();
        }
        Conversation item = new Conversation();
        item.setName(ResUtil.getStringRes(R.string.dutyroom));
        item.setMessageText(ResUtil.getStringRes(R.string.dutyroom_doctor_reply_fast));
        item.setHasNewMessage(mDutyroomItem.getHasNewMessage());
        item.setChatId(DUTYROOM_CHAT_ID);
        // Posts the duty-room new-message flag as a badge event.
        if (item.getHasNewMessage()) {
            eventBus.post(new UpdateBadgeDotEvent(3, true));
        } else {
            eventBus.post(new UpdateBadgeDotEvent(3, false));
        }
        return item;
    }


    private void refreshData() {
        List<Conversation> conversationList = (List<Conversation>) app.session.get(CONVERSATION_LIST);
        // A null result returns before mItems is cleared, so the rows on screen and the
        // empty layout stay as they were.
        if (conversationList == null) {
            return;
        }

        // Rebuilds from scratch: the two fixed rows go in first, then bindMoreData appends the
        // page held in the session.
        mItems.clear();

        //Added dutyroom item
        mItems.addItem(new ConversationItem(getDutyroomConversation()));
        //added notice item
        mItems.addItem(new ConversationItem(getNoticeItem()));

        bindMoreData();
        // Re-posts the duty-room flag, because getNoticeItem posted false after
        // getDutyroomConversation posted the real value.
        eventBus.post(new UpdateBadgeDotEvent(3, mDutyroomItem.getHasNewMessage()));
    }


    // Appends the cached page of conversations to the list
    private void bindMoreData() {

        List<Conversation> conversationList = (List<Conversation>) app.session.get(CONVERSATION_LIST);
        if (conversationList == null) {
            conversationListView.onBottomComplete();
            return;
        }

        // Less than a full page means there is nothing more to load
        if (conversationList.size() < PAGE_SIZE_CACHE_CONVERSATION_LIST) {
            conversationListView.setOnBottomStyle(false);
        } else {
            conversationListView.setOnBottomStyle(true);
        }

        for (Conversation conversation : conversationList) {
            mItems.addItem(new ConversationItem(conversation));
        }

        // refreshData adds the two fixed rows first, so a refresh does not reach the empty branch.
        // Only a bind on an empty mItems with no results can show it.
        if (mItems.isEmpty()) {
            setEmptyLayout();
        } else {
            emptyLayout.setVisibility(View.GONE);
        }

        if (isSetAdapter) {
            mAdapter.notifyDataSetChanged();

        } else {
            conversationListView.setAdapter(mAdapter);
            isSetAdapter = true;
        }

        // Clearing the entry keeps the same page from being appended twice. It also makes the next
        // bottom scroll read the following page from the database.
        app.session.put(CONVERSATION_LIST, null);
        conversationListView.onBottomComplete();
    }

    /**
     * The database read runs off the main thread. The result is kept in the task, and
     * onPostExecute places it in the session entry CONVERSATION_LIST and binds it on the main
     * thread.
     */
    private class LoadConversationListTask extends AsyncTask<Void, Void, Void> {
        /**
         * Each task runs on its own new cached pool, not on the default AsyncTask executor.
         */
        ExecutorService FULL_TASK_EXECUTOR = Executors.newCachedThreadPool();

        int loadDataType;
        int limit;
        int offset;
        /**
         * Holds the rows from doInBackground until onPostExecute runs on the main thread.
         */
        List<Conversation> result;

        public LoadConversationListTask(int loadDataType) {
            this.loadDataType = loadDataType;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (REFRESH_DATA == loadDataType) {
                // A refresh reloads from the start. The limit is one less than the current row
                // count, so 22 rows give limit 21 and offset 0.
                limit = mItems.count() - 1;
                offset = 0;
            } else if (LOAD_MORE_DATA == loadDataType || loadDataType == CACHE_DATA) {
                // The offset is the number of conversations shown, without the two fixed rows. For
                // example, 22 rows give offset 20, and an empty list starts at 0. CACHE_DATA only
                // fills the session and binds nothing when it finishes.
                limit = PAGE_SIZE_CACHE_CONVERSATION_LIST;
                offset = mItems.count() == 0 ? 0 : (mItems.count() - 2);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            result = ConversationRepository.getConversationList(limit, offset);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Stored before dispatching, because refreshData and bindMoreData read the page from
            // the session, not from result.
            app.session.put(CONVERSATION_LIST, result);

            // CACHE_DATA stops here. Its page stays in the session until a bottom scroll binds it
            // through bindMoreData.
            if (REFRESH_DATA == loadDataType) {
                refreshData();
            } else if (LOAD_MORE_DATA == loadDataType) {
                bindMoreData();
            }
        }

        /**
         * Called by loadData to start the task on FULL_TASK_EXECUTOR.
         */
        public void run() {
            executeOnExecutor(FULL_TASK_EXECUTOR);
        }
    }

    /**
     * Each call makes a new task, so several loads can run at the same time, and each binds its
     * result when it finishes.
     */
    private void loadData(int loadDataType) {
        LoadConversationListTask task = new LoadConversationListTask(loadDataType);
        task.run();
    }

    /**
     * One row of the list. prepareView fills a reused or new view from the Conversation it holds.
     */
    class ConversationItem extends GenericListItem<Conversation> implements IGenericListItem {
        static final int LAYOUT = R.layout.item_conversation_list;

        public ConversationItem(Conversation conversation) {
            super(conversation, LAYOUT, true);
        }

        @Override
        public boolean isInteractive() {
            return true;
        }

        @Override
        public void prepareView(View view) {

            super.prepareView(view);
            Conversation conversation = getData();

            ViewHolder holder;
            // Reuses the ViewHolder stored in the view tag. A new ViewHolder stores itself there
            // in its constructor.
            if (view.getTag() != null && view.getTag() instanceof ViewHolder) {
                holder = (ViewHolder) view.getTag();
            } else {
                holder = new ViewHolder(view);
            }

            RoundedImageView imageView = (RoundedImageView) view.findViewById(R.id.doctor_pic);

            // Every optional view is hidden first, because a recycled view may still show badges
            // or signs from another row.
            holder.badgeDot.setVisibility(View.GONE);
            holder.badgeNum.setVisibility(View.GONE);
            holder.groupSign.setVisibility(View.GONE);
            holder.noDisturb.setVisibility(View.GONE);
            holder.department.setVisibility(View.GONE);

            // A blank name means the details were never loaded. A placeholder doctor or room
            // record is saved before the request, so later binds find the record and do not
            // request it again.
            if (StringUtil.isBlank(conversation.getName())) {
                if (UserType.doc.name().equals(Message.getTypeByUserName(conversation.getChatId()))) {
                    long doctorId = Message.getPkByUserName(conversation.getChatId());
                    Doctor doctor = DoctorRepository.getDoctorForId(doctorId);
                    if (doctor == null) {
                        doctor = new Doctor(doctorId);
                        DoctorRepository.insertOrUpdate(doctor);
                        getDoctorDetail(doctorId, conversation);

                    }
                } else if (UserType.grp.name().equals(Message.getTypeByUserName(conversation.getChatId()))) {
                    long roomId = Message.getPkByUserName(conversation.getChatId());
                    GroupRoom groupRoom = GroupRoomRepository.getGroupRoomForId(roomId);
                    if (groupRoom == null) {
                        groupRoom = new GroupRoom(roomId);
                        GroupRoomRepository.insertOrUpdate(groupRoom);
                        getGroupRoomDetail(roomId, conversation);
                    }
                }
            }

            // A time of 0 means there is no message, so the date view is hidden.
            if (0 == conversation.getMessageTs()) {
                holder.date.setVisibility(View.GONE);
            } else {
                holder.date.setVisibility(View.VISIBLE);
                holder.date.setText(DateTimeUtil.convertTimeForConversationList(conversation.getMessageTs()));
            }

            if (conversation.getIsTop()) {
                holder.outLayout.setBackgroundColor(ResUtil.getResources().getColor(R.color.background_top));
            } else {
                holder.outLayout.setBackgroundColor(ResUtil.getResources().getColor(R.color.background_main));
            }

            // The service account's conversation shows a fixed string name instead of its stored
            // name.
            holder.name.setText(Message.getPkByUserName(conversation.getChatId()) == MyApplication.getInstance().getKKHServicePK() ? ResUtil.getStringRes(R.string.qpgmm) : conversation.getName());
            holder.msg.setText(conversation.getMessageText());

            // Which branch is used depends on the user type read from the chat id. Duty-room rows
            // show only a dot and never a number.
            if (UserType.dur.name().equals(Message.getTypeByUserName(conversation.getChatId()))) {
                imageView.setImageResourceWithoutRound(R.drawable.duty_office);
                if (conversation.getHasNewMessage()) {
                    holder.badgeDot.setVisibility(View.VISIBLE);
                }
            } else if (UserType.not.name().equals(Message.getTypeByUserName(conversation.getChatId()))) {
                imageView.setImageResourceWithoutRound(R.drawable.sys_info);
                int count = conversation.getBadgeNum();
                // With do-not-disturb on, any unread count shows only a dot. Otherwise counts
                // above 99 show "99+": 150 gives "99+" and 5 gives "5".
                if (conversation.getIsNoDisturb()) {
                    if (count > 0) {
                        holder.badgeDot.setVisibility(View.VISIBLE);
                    }
                } else if (count > 99) {
                    holder.badgeNum.setText("99+");
                    holder.badgeNum.setVisibility(View.VISIBLE);
                } else if (count > 0) {
                    holder.badgeNum.setText(count + "");
                    holder.badgeNum.setVisibility(View.VISIBLE);
                }


            } else if (UserType.grp.name().equals(Message.getTypeByUserName(conversation.getChatId()))) {
                holder.groupSign.setVisibility(View.VISIBLE);
                imageView.setImageResource(R.drawable.msg_group);
                // The group picture is loaded into groupSign, with a circular image built from the
                // name passed along.
                ImageManager.imageLoader(conversation.getHeaderPicUrl(), holder.groupSign, BitmapUtil.createCircularImageByName(conversation.getName(), imageView));
                int count = conversation.getBadgeNum();
                if (conversation.getIsNoDisturb()) {
                    if (count > 0) {
                        holder.badgeDot.setVisibility(View.VISIBLE);
                    }
                } else if (count > 99) {
                    holder.badgeNum.setText("99+");
                    holder.badgeNum.setVisibility(View.VISIBLE);
                } else if (count > 0) {
                    holder.badgeNum.setText(count + "");
                    holder.badgeNum.setVisibility(View.VISIBLE);
                }

                if (conversation.getIsNoDisturb()) {
                    holder.noDisturb.setVisibility(View.VISIBLE);
                }

            } else {
                // The customer-service chat gets a fixed drawable. Other conversations load their
                // header picture, with a name-based circular image passed along.
                if (mCustomerChatId.equals(conversation.getChatId())) {
                    imageView.setImageResource(R.drawable.apple_mm);
                } else {
                    ImageManager.imageLoader(conversation.getHeaderPicUrl(), imageView, BitmapUtil.createCircularImageByName(conversation.getName(), imageView));
                }
                // This branch has no do-not-disturb check, so a positive count always shows as a
                // number.
                int count = conversation.getBadgeNum();
                if (count > 99) {
                    holder.badgeNum.setText("99+");
                    holder.badgeNum.setVisibility(View.VISIBLE);
                } else if (count > 0) {
                    holder.badgeNum.setText(count + "");
                    holder.badgeNum.setVisibility(View.VISIBLE);
                }

                if (StringUtil.isNotBlank(conversation.getDepartment())) {
                    holder.department.setVisibility(View.VISIBLE);
                    holder.department.setText(conversation.getDepartment());
                }
            }

        }

        /**
         * Caches the row's child views so they are looked up once per inflated view.
         */
        class ViewHolder {
            View outLayout;
            TextView badgeNum;
            TextView name;
            TextView department;
            TextView date;
            TextView msg;
            ImageView badgeDot;
            ImageView groupSign;
            ImageView noDisturb;

            ViewHolder(View view) {
                outLayout = view.findViewById(R.id.out_layout);
                badgeNum = (TextView) view.findViewById(R.id.badge_num);
                name = (TextView) view.findViewById(R.id.name);
                department = (TextView) view.findViewById(R.id.department);
                date = (TextView) view.findViewById(R.id.date);
                msg = (TextView) view.findViewById(R.id.msg);
                badgeDot = (ImageView) view.findViewById(R.id.main_badge_dot);
                groupSign = (ImageView) view.findViewById(R.id.group_sign);
                noDisturb = (ImageView) view.findViewById(R.id.no_disturb);
                view.setTag(this);
            }

        }
    }


    /**
     * Fetches a doctor's details for this patient and saves them. The row is updated only if
     * mItems.indexOf still finds the conversation; a refresh that replaced the rows makes it
     * return -1.
     */
    private void getDoctorDetail(long doctorId, Conversation conversation) {
        final String doctorFormat = "doctorsforpatient/%d/";
        KKHVolleyClient.newConnection(String.format(doctorFormat, doctorId)).addParameter("patient_pk", Patient.getPK()).doGet(
                new KKHIOAgent() {
                    @Override
                    public void success(JSONObject json) {

                        Doctor doctor = new Doctor(json.optJSONObject("doctor"));
                        DoctorRepository.insertOrUpdate(doctor);
                        int position = mItems.indexOf(conversation);
                        if (-1 != position) {
                            conversation.setName(doctor.getName());
                            conversation.setDepartment(doctor.getDepartment());
                            conversation.setHeaderPicUrl(doctor.getPicUrl());
                            // After the name is set, the next prepareView skips the blank-name
                            // fetch and shows the doctor's name, department and picture.
                            mItems.getItem(position).setData(conversation);
                            mAdapter.notifyDataSetChanged();
                        }

                    }
                }
        );
    }

    /**
     * Works like getDoctorDetail, but for a group room. It fills only the name and picture.
     */
    private void getGroupRoomDetail(long roomId, Conversation conversation) {
        String url = String.format("" + "group_chat/rooms/%d/", roomId);
        KKHVolleyClient.newConnection(url).doGet(
                new KKHIOAgent() {
                    @Override
                    public void success(JSONObject json) {

                        GroupRoom groupRoom = new GroupRoom(json);
                        GroupRoomRepository.insertOrUpdate(groupRoom);
                        int position = mItems.indexOf(conversation);
                        if (-1 != position) {
                            conversation.setName(groupRoom.getName());
                            conversation.setHeaderPicUrl(groupRoom.getPicUrl());
                            mItems.getItem(position).setData(conversation);
                            mAdapter.notifyDataSetChanged();
                        }

                    }
                }
        );
    }


    private void setEmptyLayout() {
        emptyLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Item ids 1 and 2 match the ones added in onCreateContextMenu.
        switch (item.getItemId()) {

            case 1:
                // Flips the pinned state in the database. Nothing here reloads mItems, so the
                // change shows after the next refresh.
                if (mCurrentConversation.getIsTop()) {
                    ConversationRepository.setTop(false, mCurrentConversation.getChatId());

                } else {
                    ConversationRepository.setTop(true, mCurrentConversation.getChatId());
                }
                break;
            case 2:
                MobclickAgent.onEvent(getActivity(), "Chat_List_Delete");
                deleteMessageByChatId(mCurrentConversation.getChatId());
                break;

        }
        // Returning false lets the menu's normal handling go on after this listener.
        return false;
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int position = info.position;

        // Positions 0 (banner) and 1 (duty room) get no menu. From 2 onward the row is mItems
        // index position - 1, so position 2 is the notice row.
        if (position > 1) {
            mCurrentConversation = mItems.getItem(position - 1).getData();

            MenuItem item;
            if (mCurrentConversation.getIsTop()) {
                item = menu.add(Menu.NONE, 1, 1, R.string.unstick);
                item.setOnMenuItemClickListener(this);
            } else {
                item = menu.add(Menu.NONE, 1, 1, R.string.stick);
                item.setOnMenuItemClickListener(this);
            }
            item = menu.add(Menu.NONE, 2, 2, R.string.delete);
            item.setOnMenuItemClickListener(this);
        }

    }

    /**
     * The messages request runs first. Only on success are the local messages for chatId deleted
     * and the list reloaded.
     */
    private void deleteMessageByChatId(final String chatId) {
        MessageIOAgent agent = new MessageIOAgent(new KKHIOAgent() {
            @Override
            public void success(JSONObject json) {
                ConversationRepository.deleteMessagesWithChatId(chatId);
                loadData(REFRESH_DATA);
            }
        });
        agent.get();
    }



    /**
     * First step of the chain that onResume starts. Success and failure both go on to group rooms,
     * so one failed request does not stop the chain.
     */
    private void getDoctorAndMessage() {
        FollowersIOAgent agent = new FollowersIOAgent(new KKHIOAgent() {
            @Override
            public void success(JSONObject json) {
                getGroupChatRooms();
            }

            @Override
            public void failure(boolean tryAgain, int errorCode, String errorText, JSONObject jsonObject) {
                super.failure(tryAgain, errorCode, errorText, jsonObject);
                getGroupChatRooms();
            }
        });
        agent.get();
    }

    /**
     * Second step: after the group-room request, success or failure goes on to new messages.
     */
    private void getGroupChatRooms() {
        GroupRoomsIOAgent agent = new GroupRoomsIOAgent(new KKHIOAgent() {
            @Override
            public void success(JSONObject json) {
                getNewMessages();
            }

            @Override
            public void failure(boolean tryAgain, int errorCode, String errorText, JSONObject jsonObject) {
                super.failure(tryAgain, errorCode, errorText, jsonObject);
                getNewMessages();
            }
        });
        agent.get();
    }

    /**
     * Third step, also used by UpdateConversationListEvent: either outcome goes on to the
     * duty-room request.
     */
    private void getNewMessages() {
        MessageIOAgent agent = new MessageIOAgent(new KKHIOAgent() {
            @Override
            public void success(JSONObject json) {
                getDutyroomItem();
            }

            @Override
            public void failure(boolean tryAgain, int errorCode, String errorText, JSONObject jsonObject) {
                super.failure(tryAgain, errorCode, errorText, jsonObject);
                getDutyroomItem();
            }
        });
        agent.get();

    }

    /**
     * Requests notices after the stored time and compares the server's now_ts with that stored
     * time. The result updates mNoticeItem only and does not rebuild the list.
     */
    private void getSystemNotice() {

        String afterTs = Preference.getString("last_notice_ts");

        final String url = String.format("patients/%d/notice/", Patient.getPK());
        KKHVolleyClient.newConnection(url).addParameter("platform", "android").addParameter("afterts", afterTs).doGet(
                new KKHIOAgent() {

                    @Override
                    public void success(JSONObject json) {
                        NoticeModel noticeModel = GsonUtils.parseObject(json.toString(), NoticeModel.class);
                        long serverTime = noticeModel.getNow_ts();
                        // afterTs must hold a number. Long.valueOf throws NumberFormatException for
                        // null or non-numeric text.
                        long nativeTime = Long.valueOf(afterTs);

                        // When the server time is earlier than the stored time, the badge is reset
                        // to 0 and the last notice in the response becomes the preview.
                        if (serverTime < nativeTime) {

                            mNoticeItem.setName("\u7cfb\u7edf\u901a\u77e5");
                            mNoticeItem.setBadgeNum(0);
                            List<Notice> list = noticeModel.getNotice_list();
                            int length = list.size();

                            if (length > 0) {
                                mNoticeItem.setMessageText(list.get(length - 1).getTitle());
                                mNoticeItem.setMessageTs(list.get(length - 1).getTs());
                            }

                        } else {
                            List<Notice> mList = noticeModel.getNotice_list();

                            // A new object replaces the old one, so the preview text and time are
                            // lost when the response is empty.
                            mNoticeItem = new Conversation();
                            if (mList == null || mList.size() <= 0) {

                                mNoticeItem.setName("\u7cfb\u7edf\u901a\u77e5");
                                @SuppressWarnings("unchecked") List<Notice> nList = (List<Notice>) Preference.getObject("system_notice_list");
                                if (nList != null && nList.size() > 0) {
                                    // Notices with status 2 are counted. A stored list with
                                    // statuses 2, 1, 2 gives a badge of 2.
                                    int unreadCount = 0;
                                    for (Notice notice :
                                            nList) {
                                        if (notice.getStatus() == 2)
                                            unreadCount++;
                                    }
                                    mNoticeItem.setBadgeNum(unreadCount);
                                } else {
                                    mNoticeItem.setBadgeNum(0);

                                }

                            } else {
                                int num = 0;
                                @SuppressWarnings("unchecked") List<Notice> nList = (List<Notice>) Preference.getObject("system_notice_list");
                                if (nList != null && nList.size() > 0) {
                                    for (Notice notice :
                                            nList) {
                                        if (notice.getStatus() == 2)
                                            num++;
                                    }
                                    mNoticeItem.setName("\u7cfb\u7edf\u901a\u77e5");
                                    int length = mList.size();

                                    if (length > 0) {
                                        mNoticeItem.setMessageText(mList.get(length - 1).getTitle());
                                        mNoticeItem.setMessageTs(mList.get(length - 1).getTs());
                                    }
                                    mNoticeItem.setBadgeNum(num);
                                } else {

                                    // With no stored list, the response becomes the stored list
                                    // and the badge starts at 0.
                                    Preference.saveObject("system_notice_list", mList);
                                    mNoticeItem.setName("\u7cfb\u7edf\u901a\u77e5");
                                    mNoticeItem.setBadgeNum(0);

                                }

                            }


                        }


                    }

                    @Override
                    public void failure(boolean tryAgain, int errorCode, String errorText, JSONObject jsonObject) {
                        super.failure(tryAgain, errorCode, errorText, jsonObject);
                    }
                }
        );
    }

    /**
     * Last step of the chain. It rebuilds mDutyroomItem from the latest duty-room message and then
     * reloads the list.
     */
    private void getDutyroomItem() {
        final String url = String.format("patients/%d/duty_office/messages/latest/", Patient.getPK());
        KKHVolleyClient.newConnection(url).doGet(new KKHIOAgent() {
            @Override
            public void success(JSONObject json) {
                mDutyroomItem = new Conversation();
                if (json != null) {
                    mDutyroomItem.setName(ResUtil.getStringRes(R.string.dutyroom_msg));
                    // The opt getters give defaults when a key is missing: an empty string, 0 for
                    // the time, and false for has_new.
                    mDutyroomItem.setMessageText(json.optString("text"));
                    mDutyroomItem.setMessageTs(json.optLong("ts"));
                    mDutyroomItem.setHasNewMessage(json.optBoolean("has_new"));
                    mDutyroomItem.setChatId(DUTYROOM_CHAT_ID);
                } else {
                    mDutyroomItem.setName(ResUtil.getStringRes(R.string.dutyroom_msg));
                    mDutyroomItem.setHasNewMessage(false);
                    mDutyroomItem.setChatId(DUTYROOM_CHAT_ID);
                }
                loadData(REFRESH_DATA);
            }

            @Override
            public void failure(boolean tryAgain, int errorCode, String errorText, JSONObject jsonObject) {
                super.failure(tryAgain, errorCode, errorText, jsonObject);
                // On failure mDutyroomItem keeps its earlier state, and the list is still
                // reloaded.
                loadData(REFRESH_DATA);
            }
        }
        );

    }




    /**
     * With isGetMessage set, the chain runs from getNewMessages and ends in a reload. Otherwise
     * only the database is reread.
     */
    public void onEvent(UpdateConversationListEvent e) {
        if (e.isGetMessage()) {
            getNewMessages();
        } else {
            loadData(REFRESH_DATA);
        }
    }

    public void onEvent(GetNewNoticeEvent e) {
        // Asks the repository for notices newer than the stored last time.
        long afterTs = Preference.getLongLastTime("last_notice_ts");
        KKHHttpRepository.getSystemNotice2(afterTs);
    }

    public void onEvent(GetNewNoticeRefreshEvent e) {
        @SuppressWarnings("unchecked") List<Notice> list = (List<Notice>) Preference.getObject("system_notice_list");
        // The badge is the size of the whole stored list, not the status-2 count used in
        // getSystemNotice. refreshData then copies it into the notice row.
        mNoticeItem.setBadgeNum(list.size());
        refreshData();
    }
}
