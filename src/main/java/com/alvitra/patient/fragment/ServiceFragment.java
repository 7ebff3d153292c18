/*
 * Builds a services tab: a set of entries that each open a service screen, plus an auto-advancing
 * banner pager filled from the current patient's service banners. onResume reloads the banners,
 * installs a new adapter and schedules the first page switch. The handler then moves one page
 * forward and reschedules itself every 5000 ms until onPause removes the pending message.
 * BannerAdapter reads mBanners and mBannerSize as they were set by the latest handleBanner call.
 */
package com.alvitra.patient.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alvitra.patient.MyApplication;
import com.alvitra.patient.R;
import com.alvitra.patient.activity.BaseWebViewForPayActivity;
import com.alvitra.patient.activity.DutyRoomActivity;
import com.alvitra.patient.activity.SearchServicesActivity;
import com.alvitra.patient.activity.SurgeryActivity;
import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.model.Banner;
import com.umeng.analytics.MobclickAgent;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

public class ServiceFragment extends com.alvitra.patient.app.BaseFragment implements View.OnClickListener {

    ViewPager mPager;
    CirclePageIndicator mIndicator;
    /**
     * Refreshed on every resume; the adapter and the handler both read them.
     */
    ArrayList<Banner> mBanners;
    View mPagerView;
    View mRegisterOfficeView;
    /**
     * What code for the page-switch message, and the delay between switches in milliseconds.
     */
    private final int SWITCH_PROMOTION_START = 1;
    private final int SWITCH_PROMOTION_DELAYED_TIME = 5000;
    int mBannerSize = 0;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_4_service, null);
        initActionBar(view);
        initViews(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading here picks up banner changes made while the tab was hidden and restarts the
        // auto-advance loop.
        handleBanner();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Without this the handler would keep advancing the pager and rescheduling itself while
        // the fragment is not visible.
        mSwitchPagerHandler.removeMessages(SWITCH_PROMOTION_START);
    }

    private void initActionBar(View view) {
        ((TextView)view.findViewById(R.id.title)).setText("服务");
    }

    private void initViews(View view) {
        mPager = (ViewPager) view.findViewById(R.id.pager);
        mIndicator = (CirclePageIndicator) view.findViewById(R.id.container);
        mPagerView = view.findViewById(R.id.pager_layout);
        mRegisterOfficeView = view.findViewById(R.id.service_guahao_layout);
        // The click listener is set below either way, but a GONE view receives no taps.
        if (Patient.currentPatient().isRegisterOfficeEnabled()) {
            mRegisterOfficeView.setVisibility(View.VISIBLE);
        } else {
            mRegisterOfficeView.setVisibility(View.GONE);
        }

        view.findViewById(R.id.service_phone_layout).setOnClickListener(this);
        view.findViewById(R.id.service_video_layout).setOnClickListener(this);
        view.findViewById(R.id.service_appt_layout).setOnClickListener(this);
        view.findViewById(R.id.service_surgery_layout).setOnClickListener(this);
        mRegisterOfficeView.setOnClickListener(this);
        view.findViewById(R.id.service_question_layout).setOnClickListener(this);
    }

    private void handleBanner() {
        mBanners = Patient.currentPatient().getServiceBanners();
        mBannerSize = mBanners.size();
        // With no banners the whole pager area is hidden, though an empty adapter is still
        // installed and the timer still scheduled.
        if (mBannerSize > 0) {
            mPagerView.setVisibility(View.VISIBLE);
            mPager.setVisibility(View.VISIBLE);
            mIndicator.setVisibility(View.VISIBLE);
        } else {
            mPagerView.setVisibility(View.GONE);
            mPager.setVisibility(View.GONE);
            mIndicator.setVisibility(View.GONE);
        }
        // A fresh adapter on each resume, backed by the child fragment manager because the banner
        // pages are nested fragments.
        BannerAdapter adapter = new BannerAdapter(getChildFragmentManager());
        mPager.setAdapter(adapter);
        mIndicator.setViewPager(mPager);
        mSwitchPagerHandler.sendEmptyMessageDelayed(SWITCH_PROMOTION_START, SWITCH_PROMOTION_DELAYED_TIME);
    }

    // Advances the banner pager to the next page and reschedules itself
    Handler mSwitchPagerHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Dropping any other queued switch keeps at most one pending message, so the pager
            // never advances twice per period.
            mSwitchPagerHandler.removeMessages(SWITCH_PROMOTION_START);
            int currentPosition = mPager.getCurrentItem();
            switch(msg.what) {
                case SWITCH_PROMOTION_START:
                    if (mBanners == null) return;
                    // Wraps to the first page: with 3 banners, position 2 goes to 0 and position 1
                    // goes to 2.
                    int nextPosition = currentPosition == mBannerSize - 1 ? 0 : currentPosition + 1;
                    // Also resets when the current position lies past the end, e.g. 2 banners and
                    // position 3 gives 4, which becomes 0.
                    if (nextPosition > mBannerSize - 1) nextPosition = 0;
                    if(mIndicator == null || mPager == null) return;
                    // The indicator was bound with setViewPager, so setting its item also moves
                    // the pager.
                    mIndicator.setCurrentItem(nextPosition);
                    mSwitchPagerHandler.sendEmptyMessageDelayed(SWITCH_PROMOTION_START, SWITCH_PROMOTION_DELAYED_TIME);
                    break;
            }
        }
    };

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Each entry logs an analytics event and opens its screen; the first three share
            // SearchServicesActivity and differ only in the arg_service_type string.
            case R.id.service_phone_layout:
                MobclickAgent.onEvent(getActivity(), "Service_Call_Select");
                Intent i = new Intent(getActivity(), SearchServicesActivity.class);
                i.putExtra("arg_service_type", "SERVICE_TYPE_CALL");
                startActivity(i);
                break;
            case R.id.service_video_layout:
                MobclickAgent.onEvent(getActivity(), "Service_Vedio_Select");
                i = new Intent(getActivity(), SearchServicesActivity.class);
                i.putExtra("arg_service_type", "service_type_video");
                startActivity(i);
                break;
            case R.id.service_appt_layout:
                MobclickAgent.onEvent(getActivity(), "Service_Appointment_Select");
                i = new Intent(getActivity(), SearchServicesActivity.class);
                i.putExtra("arg_service_type", "SERVICE_TYPE_APPOINT");
                startActivity(i);
                break;
            case R.id.service_surgery_layout:
                MobclickAgent.onEvent(getActivity(), "Service_Operation_Select");
                i = new Intent(getActivity(), SurgeryActivity.class);
                startActivity(i);
                break;
            case R.id.service_guahao_layout:
                i = new Intent(getActivity(), BaseWebViewForPayActivity.class);
                i.putExtra("WEB_VIEW_ACTION_BAR_TITLE", "挂号");
                // The page address is the app's host followed by a path containing the patient's
                // pk.
                i.putExtra("WEB_VIEW_URL", String.format(MyApplication.getInstance().urlhost + "wap/patients/%d/registration_office/", Patient.getPK()));
                startActivity(i);
                break;
            case R.id.service_question_layout:
                MobclickAgent.onEvent(getActivity(), "Service_DutyOffice_Select");
                i = new Intent(getActivity(), DutyRoomActivity.class);
                startActivity(i);
                break;
        }
    }

    /**
     * FragmentStatePagerAdapter drops off-screen page fragments and keeps only their saved state.
     */
    private class BannerAdapter extends FragmentStatePagerAdapter {

        public BannerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            // Each page is a new BannerFragment whose arguments carry that banner's picture, link,
            // type and name.
            Fragment fragment = new BannerFragment();
            Bundle bundle = new Bundle();
            bundle.putString("picUrl", mBanners.get(i).getPicUrl());
            bundle.putString("url", mBanners.get(i).getUrl());
            bundle.putString("type", mBanners.get(i).getType());
            bundle.putString("title", mBanners.get(i).getName());
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public int getCount() {
            // Uses the size captured in handleBanner, which matches mBanners for as long as this
            // adapter is installed.
            return mBannerSize;
        }

    }
}
