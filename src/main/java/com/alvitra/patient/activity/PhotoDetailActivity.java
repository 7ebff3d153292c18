/*
 * Full-screen pager over photos passed in the intent: every photo, or only the chosen ones in
 * preview mode. It keeps its own checked count, seeded from the intent and updated from
 * PhotoSelectStatusChangeEvent, and shows a send button labelled with that count. Leaving posts an
 * event telling the chooser to refresh or to send, then closes.
 */
package com.alvitra.patient.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.alvitra.patient.R;
import com.alvitra.patient.domain.event.PhotoSelectStatusChangeEvent;
import com.alvitra.patient.domain.event.PostPhotosInDetailEvent;
import com.alvitra.patient.domain.event.UpdatePhotoChooseActivityEvent;
import com.alvitra.patient.fragment.PhotoItemFragment;
import com.alvitra.patient.model.PhotoLocal;
import com.alvitra.patient.utility.ResUtil;

import java.util.ArrayList;

public class PhotoDetailActivity extends BaseActivity implements View.OnClickListener{
	ViewPager mViewPager;
	TextView mCompleteBtn;
	
	int mCheckedCount = 0;
	int mMaxPhotoCount;
	
	ArrayList<PhotoLocal> mPhotos;
	
	private static final int MAX_CHOOSE_PHOTOS = 6;
	
	boolean mIsPreviewMode = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_4_photo_detail);
		// Views come first because initData sets the button and the pager adapter.
		initViews();
		initData();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mPhotos.clear();
		mPhotos = null;
		mViewPager = null;
	}
	
	private void initViews() {
		mViewPager = (ViewPager) findViewById(R.id.view_pager);
		mCompleteBtn = (TextView) findViewById(R.id.right_btn);
		mCompleteBtn.setOnClickListener(this);
		findViewById(R.id.left_btn).setOnClickListener(this);
	}
	
	private void initData() {
		mMaxPhotoCount = getIntent().getIntExtra(PhotoChooseActivity.ARG_MAX_PHOTO_COUNT, MAX_CHOOSE_PHOTOS);
		mPhotos = getIntent().getParcelableArrayListExtra("photos");
		// An absent or empty photo list closes the screen.
		if (mPhotos == null || mPhotos.size() == 0) {
			finish();
		}
		mIsPreviewMode = getIntent().getBooleanExtra("preview_mode", false);
		int position = getIntent().getIntExtra("position", 0);
		mCheckedCount = getIntent().getIntExtra("checked_num", 0);
		// The send button is hidden while nothing is checked.
		if (mCheckedCount == 0) {
			mCompleteBtn.setVisibility(View.GONE);
		} else {
			mCompleteBtn.setVisibility(View.VISIBLE);
			mCompleteBtn.setText(String.format(ResUtil.getStringRes(R.string.send_how_many_photos), mCheckedCount));
		}
		mViewPager.setAdapter(new PhotoFragmentPagerAdapter(getSupportFragmentManager()));
		mViewPager.setCurrentItem(position);
	}
	
	/**
	 * True while one more photo may be checked under the cap; with a cap of 6, five checked gives
	 * true and six gives false.
	 */
	public boolean notReachMax() {
		return mCheckedCount < mMaxPhotoCount;
	}
	
	public void onEvent(PhotoSelectStatusChangeEvent event) {
		// The event's position indexes mPhotos, the same order the pager uses.
		PhotoLocal photo = mPhotos.get(event.getPosition());
		if (event.isChecked()) {
			photo.setChecked(true);
			mCheckedCount++;
		} else {
			photo.setChecked(false);
			mCheckedCount--;
		}
		
		if (mCheckedCount == 0) {
			mCompleteBtn.setVisibility(View.GONE);
		} else {
			mCompleteBtn.setVisibility(View.VISIBLE);
			mCompleteBtn.setText(String.format(ResUtil.getStringRes(R.string.send_how_many_photos), mCheckedCount));
		}
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.left_btn:
			// Back tells the chooser to redraw its grid. Send tells it to post the selection, with
			// the button disabled first so it cannot fire twice.
			eventBus.post(new UpdatePhotoChooseActivityEvent());
			finish();
			break;
		case R.id.right_btn:
			mCompleteBtn.setEnabled(false);
			eventBus.post(new PostPhotosInDetailEvent());
			finish();
			break;
		}
	}

	class PhotoFragmentPagerAdapter extends FragmentPagerAdapter {
		public PhotoFragmentPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int i) {
			// Builds one fragment per photo, handing it the photo's index, the cap and this
			// activity.
			return new PhotoItemFragment(mPhotos.get(i), i, mMaxPhotoCount, PhotoDetailActivity.this);
		}

		@Override
		public int getCount() {
			return mPhotos.size();
		}
	}
}
