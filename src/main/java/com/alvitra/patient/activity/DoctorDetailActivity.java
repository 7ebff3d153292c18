/*
 * Shows one doctor's profile page, identified by the long DOCTOR_ID intent extra. initView reads
 * that id, binds the action bar and content views, and asks the presenter for the doctor's
 * details. The presenter then calls back into the handle* methods, which fill the header, reviews,
 * recommended doctors and a paged grid of services. Follow, unfollow and the event handlers update
 * the shared mDoctor in place, save it through DoctorRepository, and call handleDoctorDetail again
 * to redraw the page. Most click paths read mDoctor, which is only set once the first detail
 * callback has run.
 */
package com.alvitra.patient.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvitra.patient.MyApplication;
import com.alvitra.patient.R;
import com.alvitra.patient.base.BActivity;
import com.alvitra.patient.dialog.KKHAlertDialogFragment;
import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.domain.event.GetFollowingsEvent;
import com.alvitra.patient.domain.event.UpdateDoctorArticlesEvent;
import com.alvitra.patient.domain.event.UpdateDoctorDetailEvent;
import com.alvitra.patient.domain.event.UpdateDutyroomConversationStateEvent;
import com.alvitra.patient.domain.event.UpdateGroupRoomUserSettingsStatusEvent;
import com.alvitra.patient.fragment.ConversationListFragment;
import com.alvitra.patient.fragment.DoctorServiceFragment;
import com.alvitra.patient.fragment.RecommendDoctorFragment;
import com.alvitra.patient.greenDao.Doctor;
import com.alvitra.patient.greenDao.GroupRoom;
import com.alvitra.patient.greenDao.Message;
import com.alvitra.patient.greenDao.repository.DoctorRepository;
import com.alvitra.patient.greenDao.repository.GroupRoomRepository;
import com.alvitra.patient.manager.ActionBarFactory;
import com.alvitra.patient.model.CustomService;
import com.alvitra.patient.model.PauseData;
import com.alvitra.patient.model.PayService;
import com.alvitra.patient.model.Rate;
import com.alvitra.patient.model.RecommendDoctor;
import com.alvitra.patient.model.ServiceNew;
import com.alvitra.patient.ui.contract.DoctorDetailContract;
import com.alvitra.patient.ui.model.DoctorDetailModel;
import com.alvitra.patient.ui.presenter.DoctorDetailPresenter;
import com.alvitra.patient.utility.DisplayUtil;
import com.alvitra.patient.utility.ImageManager;
import com.alvitra.patient.utility.MyHandlerManager;
import com.alvitra.patient.utility.ResUtil;
import com.alvitra.patient.utility.StringUtil;
import com.alvitra.patient.utility.ToastUtil;
import com.umeng.analytics.MobclickAgent;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the presenter's view for the doctor page and as the single click listener for every
 * clickable view it binds; all taps are sorted by view id in onClick.
 */
public class DoctorDetailActivity extends BActivity<DoctorDetailPresenter, DoctorDetailModel> implements
        DoctorDetailContract.View, View.OnClickListener {

    /**
     * Request code for the name-entry screen opened before following a patient with no name;
     * onActivityResult retries the follow when that screen returns RESULT_OK.
     */
    public static final int REQUEST_CODE_FOLLOW = 100 ;
    /**
     * Request code for DoctorRateActivity; a RESULT_OK return reloads the doctor so new ratings
     * and counts show.
     */
    public static final int REQUEST_CODE_RATE = 101;
    /**
     * Extra keys sent to DoctorRateActivity with the doctor's follow and rated flags.
     */
    public static final String IS_FOLLOWING = "IS_FOLLOWING";
    public static final String IS_RATED = "IS_RATED";
    public static final String RATING = "RATING";

    View mGroupchatLayout;
    LinearLayout mCommentHolderView;
    TextView mCommentCountView, mSpecialtyView;
    TextView mAvrRateView, mArticleCountView;
    ImageView mDoctorPicImg, mDoctorMedalIcon;
    TextView mDoctorNameView, mDoctorLevelView, mHospitalView, mDepartmentView;

    View mArticleLayout, mCommentHolderOuterLayout;
    TextView mRightView;
    View mDoctorAvrRateView, mDoctorServiceLayout, mRecommendDoctorLayout;
    CirclePageIndicator mDoctorContainer, mServiceContainer;
    ViewPager mDoctorPager, mServicePager;
    View mCommentLayout, mDoctorLayout;

    /**
     * Doctor id from the intent, 0 when the extra is absent; every presenter request and child
     * screen uses it.
     */
    long mDoctorPk;
    /**
     * Latest parsed rating data, replaced on every handleDoctorRate call.
     */
    Rate mRate;

    /**
     * Null until the presenter first delivers details; follow, unfollow and the group-room event
     * then change this same object and save it.
     */
    Doctor mDoctor;
    /**
     * Condition text from the APT service entry, sent as the "condition" extra to both service
     * screens.
     */
    String mCondition;
    /**
     * Gift amount of the VDO service, attached only when the service type is "service_type_video".
     */
    int mVideoGiftAmount;
    /**
     * Fee of the UFH service, attached as arg_ufh_fee only for "service_type_ufh".
     */
    int mUfhAppointmentFee;
    /**
     * Set from the MSG service's enable flag and checked by the consult button before a
     * conversation is requested.
     */
    boolean isMsgServiceOpened;
    /**
     * Service list rebuilt by handleServices; each ServiceAdapter page gets this list in its
     * arguments along with its page position.
     */
    ArrayList<ServiceNew> mServices = new ArrayList<ServiceNew>();
    /**
     * Recommended doctors rebuilt by handleRecommendDoctors and handed to each DoctorAdapter page
     * the same way.
     */
    ArrayList<RecommendDoctor> mDoctors = new ArrayList<RecommendDoctor>();

    @Override
    public int getLayoutId() {
        return R.layout.activity_4_doctor_detail;
    }

    /**
     * The order matters: the id has to be read before the detail request, and the views have to be
     * bound first, because the presenter's callbacks write straight into them.
     */
    @Override
    public void initView() {
        initData();
        initActionBar();
        initViews();
        mPresenter.getDoctorDetail(this,mDoctorPk);
    }

    @Override
    public void initPresenter() {
        // Links the presenter to this view and the model, so the presenter's replies arrive at the
        // DoctorDetailContract.View methods below.
        mPresenter.setVM(this,mModel);
    }

    private void initData(){
        mDoctorPk = getIntent().getLongExtra("DOCTOR_ID", 0);
    }

    /**
     * The right action-bar text works as the follow toggle; its label and colour are set in
     * handleDoctorDetail once the follow state is known.
     */
    private void initActionBar() {
        ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
        TextView titleView = (TextView) findViewById(R.id.title);
        mRightView = (TextView) findViewById(R.id.right);
        mRightView.setTextSize(18);
        titleView.setText(R.string.doctor_homepage);
        mRightView.setOnClickListener(this);
        findViewById(R.id.left).setOnClickListener(this);
    }

    /**
     * Looks up every view the callbacks fill and registers six click targets, all routed through
     * onClick.
     */
    private void initViews() {
        mDoctorPicImg = (ImageView) findViewById(R.id.doctor_pic_img);
        mDoctorNameView = (TextView) findViewById(R.id.doctor_name_tv);
        mDoctorLevelView = (TextView) findViewById(R.id.doctor_level_tv);
        mHospitalView = (TextView) findViewById(R.id.hospital_tv);
        mDepartmentView = (TextView) findViewById(R.id.department_tv);
        mSpecialtyView = (TextView) findViewById(R.id.specialty_tv);
        mDoctorMedalIcon = (ImageView) findViewById(R.id.doctor_medal_icon);
        mGroupchatLayout = findViewById(R.id.groupchat_layout);
        mCommentCountView = (TextView) findViewById(R.id.comment_count_tv);
        mCommentHolderView = (LinearLayout) findViewById(R.id.comment_holder_layout);
        mAvrRateView = (TextView) findViewById(R.id.avr_rate_tv);
        mArticleCountView = (TextView) findViewById(R.id.article_count_tv);
        mServicePager = (ViewPager) findViewById(R.id.service_pager);
        mServiceContainer = (CirclePageIndicator) findViewById(R.id.service_container);
        mDoctorServiceLayout = findViewById(R.id.doctor_service_layout);
        mArticleLayout = findViewById(R.id.article_layout);
        mDoctorAvrRateView = findViewById(R.id.doctor_avr_rate_layout);
        mDoctorPager = (ViewPager) findViewById(R.id.doctor_pager);
        mDoctorContainer = (CirclePageIndicator) findViewById(R.id.doctor_container);
        mRecommendDoctorLayout = findViewById(R.id.recommend_doctor_layout);
        mCommentLayout = findViewById(R.id.comment_layout);
        mDoctorLayout = findViewById(R.id.doctor_layout);
        mCommentHolderOuterLayout = findViewById(R.id.comment_holder_outer_layout);

        findViewById(R.id.consult_btn).setOnClickListener(this);
        mGroupchatLayout.setOnClickListener(this);
        findViewById(R.id.comment_title_layout).setOnClickListener(this);
        mArticleLayout.setOnClickListener(this);
        findViewById(R.id.doctor_info_layout).setOnClickListener(this);
        mSpecialtyView.setOnClickListener(this);
    }

    @Override
    public void handleDoctorDetail(Doctor doctor) {
        mDoctor = doctor;
        // The comment and doctor sections are made visible here, once there is a doctor to show.
        mCommentLayout.setVisibility(View.VISIBLE);
        mDoctorLayout.setVisibility(View.VISIBLE);
        // The right label names the action a tap will take: "cancel follow" in grey while
        // following, "follow" in green otherwise.
        if (mDoctor.isFollowing()) {
            mRightView.setText(R.string.cancel_follow);
            mRightView.setTextColor(ResUtil.getResources().getColor(R.color.text_gray));
        } else {
            mRightView.setText(R.string.follow);
            mRightView.setTextColor(ResUtil.getResources().getColor(R.color.apple_green));
        }
        ImageManager.imageLoader(mDoctor.getPicUrl(), mDoctorPicImg, R.drawable.ic_headpic_dor_default);
        mDoctorNameView.setText(mDoctor.getName());
        mDoctorLevelView.setText(mDoctor.getTitle());
        mHospitalView.setText(mDoctor.getHospital());
        mDepartmentView.setText(mDoctor.getDepartment());
            // The specialty line is hidden when the feature text is blank, or when it trims down
            // to exactly the localized "nothing" string; otherwise it is put into the specialty
            // format.
            if (StringUtil.isBlank(mDoctor.getFeature()) ||
                    ResUtil.getStringRes(R.string.nothing).equals(mDoctor.getFeature().trim())) {
                mSpecialtyView.setVisibility(View.GONE);
            } else {
                mSpecialtyView.setVisibility(View.VISIBLE);
                mSpecialtyView.setText(String.format(ResUtil.getStringRes(R.string.specialty), mDoctor.getFeature()));
            }
        mDoctorMedalIcon.setImageResource(Doctor.getMedalLevelImageId(mDoctor.getMedalLevel(), true));
        // Group chat is offered only when the doctor has a group room and that room is enabled.
        // The groupchat branch of onClick reads the room without a null check, so this visibility
        // rule is what keeps that branch reachable only with a room present.
        if (mDoctor.getGroupRoom() != null && mDoctor.getGroupRoom().getEnable()) {
            mGroupchatLayout.setVisibility(View.VISIBLE);
        } else {
            mGroupchatLayout.setVisibility(View.GONE);
        }
        // With reviews, the count appears in the title (for example 12 gives the formatted
        // patient_evaluate_count string for 12); with zero, the plain title is used.
        if (mDoctor.getTotalReviewCount() > 0) {
            mCommentCountView.setText(ResUtil.getStringRes(R.string.patient_evaluate_count, mDoctor.getTotalReviewCount()));
        } else {
            mCommentCountView.setText(R.string.patient_evaluate);
        }
        if (mDoctor.getArticleCount() > 0) {
            mArticleCountView.setText(ResUtil.getStringRes(R.string.doctor_article_count, mDoctor.getArticleCount()));
            mArticleLayout.setVisibility(View.VISIBLE);
        } else {
            mArticleLayout.setVisibility(View.GONE);
        }
        handleServices();
    }

    /**
     * Turns the doctor's service dictionary and custom services into ServiceNew tiles. When the
     * dictionary is null nothing changes, and the previous list and pager stay as they were.
     */
    private void handleServices(){
        //  初始化服务
        if(mDoctor.getServiceDict() != null){
            JSONObject serviceDict = mDoctor.getServiceDict();
            // A key that is missing or not an object yields null, and a null entry is treated the
            // same as a disabled service.
            JSONObject msgObj = serviceDict.optJSONObject("MSG");
            JSONObject aptObj = serviceDict.optJSONObject("APT");
            JSONObject drgObj = serviceDict.optJSONObject("DRG");
            JSONObject phnObj = serviceDict.optJSONObject("PHN");
            JSONObject ufhObj = serviceDict.optJSONObject("UFH");
            JSONObject videoObj = serviceDict.optJSONObject("VDO");

            // MSG never becomes a tile; it only sets the flag the consult button checks.
            if(msgObj != null && msgObj.optBoolean("enable")){
                isMsgServiceOpened = true;
            }else{
                isMsgServiceOpened = false;
            }

            // Clearing first stops repeat redraws from adding duplicates. The order of the blocks
            // below sets the tile order: APT, UFH, PHN, VDO, DRG, then the enabled custom
            // services.
            mServices.clear();
            if(aptObj != null && aptObj.optBoolean("enable")){
                ServiceNew service = new ServiceNew(ServiceNew.ServiceType.APT);
                service.setName(ResUtil.getStringRes(R.string.expert_subscribe));
                mCondition = aptObj.optString("condition");
                int giftAmount = aptObj.optInt("gift_amount");
                // The gift amount is written back onto mDoctor so it goes along inside the DOCTOR
                // extra to the service screens.
                mDoctor.setAppointGiftAmount(giftAmount);
                // A positive gift shows as a counted price (5 gives the apple_count_d string for
                // 5); 0, or a missing value read as 0 by optInt, shows as free.
                String price = giftAmount > 0 ? ResUtil.getStringRes(R.string.apple_count_d, giftAmount) : ResUtil.getStringRes(R.string.free);
                service.setPrice(price);
                mServices.add(service);
            }
            if(ufhObj != null && ufhObj.optBoolean("enable")){
                ServiceNew service = new ServiceNew(ServiceNew.ServiceType.UFH);
                service.setName(ResUtil.getStringRes(R.string.ufh_appoint));
                mUfhAppointmentFee = ufhObj.optInt("fee");
                // The UFH tile has an empty price; its fee is kept separately and passed as
                // arg_ufh_fee.
                service.setPrice("");
                mServices.add(service);
            }
            if(phnObj != null && phnObj.optBoolean("enable")){
                ServiceNew service = new ServiceNew(ServiceNew.ServiceType.PHN);
                service.setName(ResUtil.getStringRes(R.string.phone_consult));
                // The phone price comes from the doctor's own phone gift field, not from the PHN
                // object, and it is shown per 10 minutes.
                int giftAmount = mDoctor.getPhoneGiftAmount();
                String price = giftAmount > 0 ? ResUtil.getStringRes(R.string.apple_count_d_per_10_min, giftAmount) : ResUtil.getStringRes(R.string.free);
                service.setPrice(price);
                mServices.add(service);
            }
            if(videoObj != null && videoObj.optBoolean("enable")){
                ServiceNew service = new ServiceNew(ServiceNew.ServiceType.VDO);
                service.setName(ResUtil.getStringRes(R.string.vedio_inquiry));
                mVideoGiftAmount = videoObj.optInt("gift_amount");
                int giftAmount = videoObj.optInt("gift_amount");
                // The video price is shown per 15 minutes, using the same gift value saved in
                // mVideoGiftAmount.
                String price = giftAmount > 0 ? ResUtil.getStringRes(R.string.apple_count_d_per_15_min, giftAmount) : ResUtil.getStringRes(R.string.free);
                service.setPrice(price);
                mServices.add(service);
            }
            if(drgObj != null && drgObj.optBoolean("enable")){
                ServiceNew service = new ServiceNew(ServiceNew.ServiceType.DRG);
                service.setName(ResUtil.getStringRes(R.string.service_dosage));
                String price = ResUtil.getStringRes(R.string.service_free);
                service.setPrice(price);
                mServices.add(service);
            }
            //  其他自定义服务
            if(mDoctor.getCustomServices() != null && mDoctor.getCustomServices().size() > 0){
                int len = mDoctor.getCustomServices().size();
                for(int i = 0; i < len; ++i){
                    CustomService cs = mDoctor.getCustomServices().get(i);
                    if(cs.isEnable()){
                        ServiceNew service = new ServiceNew(ServiceNew.ServiceType.OTH);
                        service.setName(cs.getName());
                        service.setPk(cs.getPk());
                        int giftAmount = cs.getGiftAmount();
                        String price = giftAmount > 0 ? ResUtil.getStringRes(R.string.apple_count_d, giftAmount)
                                : ResUtil.getStringRes(R.string.free);
                        service.setPrice(price);
                        mServices.add(service);
                    }
                }
            }
            if(mServices.size() > 0){
                mDoctorServiceLayout.setVisibility(View.VISIBLE);
                // The page indicator appears only when there is more than one page, which means
                // more than four services given the adapter's page count.
                if(mServices.size() > 4) {
                    mServiceContainer.setVisibility(View.VISIBLE);
                }else{
                    mServiceContainer.setVisibility(View.GONE);
                }
            }else{
                mDoctorServiceLayout.setVisibility(View.GONE);
            }
            // A new adapter is set on every rebuild, so the pages are recreated from the refreshed
            // mServices.
            mServicePager.setAdapter(new ServiceAdapter(getSupportFragmentManager()));
            mServiceContainer.setViewPager(mServicePager);
        }

    }

    @Override
    public void handleDoctorRate(JSONObject json) {
        mRate = new Rate(json);
        mCommentHolderView.removeAllViews();
        mAvrRateView.setText(String.valueOf(mRate.getAvgRating()));
        // The average is cut to an int for this test, so 4.6 shows the rating row while 0.7
        // becomes 0 and hides it.
        if (StringUtil.isNotBlank(mRate.getAvgRating()) && (int)mRate.getAvgRating() != 0) {
            mDoctorAvrRateView.setVisibility(View.VISIBLE);
        } else {
            mDoctorAvrRateView.setVisibility(View.GONE);
        }
        if (mRate.getRateList() != null && mRate.getRateList().size() > 0) {
            mCommentHolderOuterLayout.setVisibility(View.VISIBLE);
            int size = mRate.getRateList().size();
            // No more than the first three reviews are drawn; the full list is reached through the
            // comment title, which opens DoctorRateActivity.
            if (size > 3) {
                size = 3;
            }
            for (int i = 0; i < size; i++) {
                final Rate rate = mRate.getRateList().get(i);
                View view = getLayoutInflater().inflate(R.layout.item_4_rate_list, null);
                TextView nameView = (TextView) view.findViewById(R.id.name_tv);
                TextView rateView = (TextView) view.findViewById(R.id.rate_tv);
                final TextView contentView = (TextView) view.findViewById(R.id.content_tv);
                final View expandImg = view.findViewById(R.id.expand_img);
                // A review counts as expandable when DisplayUtil.getLines estimates more than
                // three lines. It then starts cut to three lines with an end ellipsis, and the
                // expand icon is shown.
                if (DisplayUtil.getLines(16, rate.getReview(), 30) > 3) {
                    rate.setExpandable(true);
                    expandImg.setVisibility(View.VISIBLE);
                } else {
                    rate.setExpandable(false);
                    expandImg.setVisibility(View.GONE);
                }
                if (StringUtil.isNotBlank(rate.getReview())) {
                    contentView.setVisibility(View.VISIBLE);
                    if (!rate.isExpandable()) {
                        contentView.setMaxLines(Integer.MAX_VALUE);
                    } else {
                        contentView.setMaxLines(3);
                        contentView.setEllipsize(TextUtils.TruncateAt.END);
                    }
                    contentView.setText(rate.getReview());
                } else {
                    contentView.setVisibility(View.GONE);
                }
                nameView.setText(rate.getName());
                rateView.setText(String.format("%.1f", rate.getRating()));
                contentView.setText(rate.getReview());
                // Each row's listener captures that row's own Rate and views. One tap lifts the
                // line limit and hides the icon, and the row cannot collapse again.
                expandImg.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        expandImg.setVisibility(View.GONE);
                        contentView.setMaxLines(Integer.MAX_VALUE);
                        rate.setExpandable(false);
                    }
                });
                mCommentHolderView.addView(view);
            }
        } else {
            mCommentHolderOuterLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void handleAddFollowerSuccess(JSONObject json) {
        ToastUtil.showMidShortView(getApplicationContext(), R.drawable.ovl_tick_success, R.string.doctor_follow_success);
        JSONObject groupChatRoom = json.optJSONObject("group_chat_room");
        if (groupChatRoom != null) {
            mDoctor.setGroupRoom(new GroupRoom(groupChatRoom));
            GroupRoomRepository.insertOrUpdate(mDoctor.getGroupRoom());
        }
        // The flag is set locally and saved, so the redraw flips the right label to "cancel
        // follow" without a new request.
        mDoctor.setIsFollowing(true);
        DoctorRepository.insertOrUpdate(mDoctor);
        handleDoctorDetail(mDoctor);
        eventBus.post(new GetFollowingsEvent());
        eventBus.post(new UpdateDutyroomConversationStateEvent(true));
    }

    @Override
    public void handleAddFollowerFailed() {
        ToastUtil.showShort(DoctorDetailActivity.this, R.string.doctor_follow_failed);
    }

    @Override
    public void handleRecommendDoctors(JSONObject json) {
        if (MyApplication.hasActivity(this)) {
            JSONArray array = json.optJSONArray("alikedoctor");
            // Cleared before parsing so a second reply does not add to the first one's entries.
            mDoctors.clear();
            if (array != null && array.length() > 0) {
                if (array.length() > 4) {
                    mDoctorContainer.setVisibility(View.VISIBLE);
                } else {
                    mDoctorContainer.setVisibility(View.GONE);
                }
                mRecommendDoctorLayout.setVisibility(View.VISIBLE);
                for (int i = 0; i < array.length(); i++) {
                    RecommendDoctor doctor = new RecommendDoctor(array.optJSONObject(i));
                    mDoctors.add(doctor);
                }
                mDoctorPager.setAdapter(new DoctorAdapter(getSupportFragmentManager()));
                mDoctorContainer.setViewPager(mDoctorPager);
            } else {
                mRecommendDoctorLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void handleAddConversition() {
        if (!mDoctor.isFollowing()) {
            mPresenter.postAddFollower(mDoctorPk);
        }
        PauseData pauseData = new PauseData();
        pauseData.setBundle(ConversationListFragment.setConversationBundle(Message.combinationDoctorType(mDoctorPk)));
        pauseData.setClassName(ConversationDetailActivity.class);
        MyHandlerManager.gotoActivity(myHandler, pauseData);
    }

    @Override
    public void handleCancelFollowDoctor() {
        ToastUtil.showMidShortView(getApplicationContext(), R.drawable.ovl_tick_success, R.string.canceled_following);
        mDoctor.setIsFollowing(false);
        DoctorRepository.insertOrUpdate(mDoctor);
        handleDoctorDetail(mDoctor);
        eventBus.post(new GetFollowingsEvent());
        eventBus.post(new UpdateDutyroomConversationStateEvent(true));
    }

    /*--------------------------------------------------------------------------------------------click-----------------------------------------------------------------------------------------------------------------*/
    @Override
    public void onClick(View v) {
        // A dialog object is made for every click, but only the follow-toggle and consult branches
        // ever show it.
        final KKHAlertDialogFragment alert = new KKHAlertDialogFragment();
        switch (v.getId()) {
            case R.id.left:
                finish();
                break;
            case R.id.right:
                MobclickAgent.onEvent(getApplicationContext(), "Doctor_Detail_Follow_Button");
                // Following requires the current patient to have a name. If the name is blank, the
                // name-entry screen opens, and the follow is sent from onActivityResult when that
                // screen returns RESULT_OK.
                if (!mDoctor.isFollowing()) {
                    Patient patient = Patient.currentPatient();
                    if (StringUtil.isBlank(patient.getName())) {
                        Intent intent = new Intent(getApplicationContext(), PatientProfileOnlyNameActivity.class);
                        startActivityForResult(intent, REQUEST_CODE_FOLLOW);
                    } else {
                        mPresenter.postAddFollower(mDoctorPk);
                    }
                } else {
                    // Unfollowing needs confirmation: the negative button only closes the dialog,
                    // and the positive button sends the cancel request, whose success comes back
                    // in handleCancelFollowDoctor.
                    MobclickAgent.onEvent(getApplicationContext(), "Doctor_Detail_Unfollow_Button");
                    alert.setMessage(R.string.tips_4_cancel_following);
                    alert.setNegativeButtonText(R.string.keep_following);
                    alert.setNegativeButton(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    });
                    alert.setPositiveButtonText(R.string.cancel_follow);
                    alert.setPositiveButton(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            MobclickAgent.onEvent(getApplicationContext(), "Doctor_Detail_Unfollow_Button_Confirm");
                            mPresenter.postCancelFollowDoctor(mDoctorPk);
                        }
                    });
                    alert.setSupportCancel(false);
                    getFragmentManager().beginTransaction().add(alert, "ALERT").commit();
                }
                break;
            case R.id.doctor_info_layout:
            case R.id.specialty_tv: {
                MobclickAgent.onEvent(this, "Doctor_Detail_Doctor_Info_Click");
                Intent intent = new Intent(this, DoctorCardActivity.class);
                Bundle mBundle = new Bundle();
                mBundle.putParcelable("doctor", mDoctor);
                intent.putExtras(mBundle);
                startActivity(intent);
                break;
            }
            case R.id.consult_btn:
                MobclickAgent.onEvent(getApplicationContext(), "Doctor_Detail_Message_Request_Button");
                // When messaging is closed, a notice is shown and the method returns before any
                // conversation request is made.
                if(!isMsgServiceOpened){
                    alert.setMessage(ResUtil.getStringRes(R.string.msg_service_closed_tips));
                    alert.setNegativeButtonText(ResUtil.getStringRes(R.string.i_know));
                    alert.setNegativeButton(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    MyHandlerManager.showDialog(myHandler, alert);
                    return;
                }
                mPresenter.postAddConversation(mDoctorPk);
                break;
            case R.id.comment_title_layout: {
                MobclickAgent.onEvent(this, "Doctor_Detail_Rate_Button");
                Intent intent = new Intent(this, DoctorRateActivity.class);
                intent.putExtra("DOCTOR_ID", mDoctorPk);
                // The follow and rated extras are added only once details have loaded; before
                // that, DoctorRateActivity gets just the id.
                if (mDoctor != null) {
                    intent.putExtra(IS_FOLLOWING, mDoctor.isFollowing());
                    intent.putExtra(IS_RATED, mDoctor.isRated());
                }
                startActivityForResult(intent, REQUEST_CODE_RATE);
                break;
            }
            case R.id.groupchat_layout:
                MobclickAgent.onEvent(this, "Doctor_Detail_Group_Chat_Enter");
                // Patients whose group status is JIN go straight into GroupChatActivity; everyone
                // else, including those with no user settings, goes to GroupExchangeActivity. Both
                // get the room's chat id.
                if (mDoctor.getGroupRoom().getGroupUserSettings() != null
                        && GroupRoom.GroupRoomStatus.JIN.name().equals(mDoctor.getGroupRoom().getGroupUserSettings().getStatus())) {
                    Intent intent = new Intent(this, GroupChatActivity.class);
                    intent.putExtra("CHAT_ID", mDoctor.getGroupRoom().getChatId());
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(this, GroupExchangeActivity.class);
                    intent.putExtra("CHAT_ID", mDoctor.getGroupRoom().getChatId());
                    startActivity(intent);
                }
                break;
            case R.id.article_layout:
                MobclickAgent.onEvent(this, "Doctor_Detail_History_Article");
                Intent intent = new Intent(this, ArticleActivity.class);
                intent.putExtra("DOCTOR_ID", mDoctorPk);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_FOLLOW:
                    mPresenter.postAddFollower(mDoctorPk);
                    break;
                case REQUEST_CODE_RATE:
                    mPresenter.getDoctorDetail(this, mDoctorPk);
                    break;
            }
        }
    }

    /**
     * Pages through mDoctors. Each page fragment gets the whole list plus its own position rather
     * than a slice of the list.
     */
    private class DoctorAdapter extends FragmentStatePagerAdapter {

        public DoctorAdapter(android.support.v4.app.FragmentManager childFragmentManager) {
            super(childFragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = new RecommendDoctorFragment();
            Bundle args = new Bundle();
            args.putInt("position", position);
            args.putParcelableArrayList("data", mDoctors);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            // Page count is the doctor count divided by four, rounded up: 0 gives 0 pages, 4 gives
            // 1, 5 gives 2, 9 gives 3.
            return (mDoctors.size() + 3) / 4;
        }
    }

    /**
     * Pages through mServices in the same way as DoctorAdapter: every page gets the full list and
     * its position.
     */
    private class ServiceAdapter extends FragmentStatePagerAdapter {

        public ServiceAdapter(android.support.v4.app.FragmentManager childFragmentManager) {
            super(childFragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = new DoctorServiceFragment();
            Bundle args = new Bundle();
            args.putInt("position", position);
            args.putParcelableArrayList("data", mServices);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            // Same rounded-up division: six services give (6+3)/4 = 2 pages, which matches the
            // indicator that appears above four.
            return (mServices.size() + 3) / 4;
        }
    }

    /**
     * Opens ServiceIntroActivity with the doctor, service type and APT condition. When a custom
     * service is given, a PayService with source type CSR built from it is attached as
     * PAY_SERVICE_OBJECT; mDoctor has to be loaded before this is called.
     */
    public void gotoVideoOrCallServiceActivity(String serviceType,CustomService cs){
        Intent intent = new Intent(DoctorDetailActivity.this, ServiceIntroActivity.class);
        intent.putExtra("DOCTOR", mDoctor);
        intent.putExtra("arg_service_doctor_pk", mDoctor.getId());
        intent.putExtra("SERVICE_TYPE", serviceType);
        intent.putExtra("condition", mCondition);
        if ("service_type_video".equals(serviceType)) {
            intent.putExtra("gift_amount", mVideoGiftAmount);
        }
        if(cs != null){
            PayService service = new PayService();
            service.setDoctorPk(mDoctorPk);
            service.setDoctorPic(mDoctor.getPicUrl());
            service.setDoctorName(mDoctor.getName());
            service.setDoctorDepartment(mDoctor.getDepartment());
            service.setSourceId(cs.getPk());
            service.setSourceType(PayService.PayServiceType.CSR.name());
            service.setSourceName(cs.getName());
            service.setCondition(cs.getCondition());
            service.setGiftAmount(cs.getGiftAmount());
            intent.putExtra("PAY_SERVICE_OBJECT", service);
        }
        startActivity(intent);
    }

    /**
     * Opens ServiceActivity with the same base extras. For a custom-service tile, it looks up the
     * CustomService whose pk equals the tile's pk and builds the PayService from it.
     */
    public void gotoServiceActivity(String serviceType,ServiceNew serviceNew){
        Intent intent = new Intent(DoctorDetailActivity.this, ServiceActivity.class);
        intent.putExtra("DOCTOR", mDoctor);
        intent.putExtra("arg_service_doctor_pk", mDoctor.getId());
        intent.putExtra("SERVICE_TYPE", serviceType);
        intent.putExtra("condition", mCondition);
        if ("service_type_ufh".equals(serviceType)) {
            intent.putExtra("arg_ufh_fee", mUfhAppointmentFee);
        }
        if(serviceNew != null){
            CustomService cs = new CustomService();
            // Every entry is checked, so if more than one has the same pk the last one wins. With
            // no match, the empty CustomService made above supplies the pay fields.
            for(CustomService cs1 : mDoctor.getCustomServices()){
                if(serviceNew.getPk() == cs1.getPk()){
                    cs = cs1;
                }
            }
            PayService service = new PayService();
            service.setDoctorPk(mDoctorPk);
            service.setDoctorPic(mDoctor.getPicUrl());
            service.setDoctorName(mDoctor.getName());
            service.setDoctorDepartment(mDoctor.getDepartment());
            service.setSourceId(cs.getPk());
            service.setSourceType(PayService.PayServiceType.CSR.name());
            service.setSourceName(cs.getName());
            service.setCondition(cs.getCondition());
            service.setGiftAmount(cs.getGiftAmount());
            intent.putExtra("PAY_SERVICE_OBJECT", service);
        }
        startActivity(intent);
    }

    /**
     * Doctor-detail and article events both reload the whole doctor from the presenter, so counts
     * such as articles and reviews are refreshed.
     */
    public void onEvent(UpdateDoctorDetailEvent event) {
        mPresenter.getDoctorDetail(this, mDoctorPk);
    }

    public void onEvent(UpdateDoctorArticlesEvent event) {
        mPresenter.getDoctorDetail(this, mDoctorPk);
    }

    /**
     * Marks the patient as joined (JIN) in the doctor's group room and as following, saves the
     * doctor, and redraws, so the next group-chat tap opens GroupChatActivity directly. It reads
     * the group room and its user settings without null checks.
     */
    public void onEvent(UpdateGroupRoomUserSettingsStatusEvent event) {
        mDoctor.getGroupRoom().getGroupUserSettings().setStatus(GroupRoom.GroupRoomStatus.JIN.name());
        mDoctor.setIsFollowing(true);
        DoctorRepository.insertOrUpdate(mDoctor);
        handleDoctorDetail(mDoctor);
    }
}
