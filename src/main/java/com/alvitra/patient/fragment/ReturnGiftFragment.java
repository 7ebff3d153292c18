/*
 * Shows a gift-returned panel with the returned amount, its gift image and a button that closes
 * it. The amount comes from the RETURNED_GIFT_AMOUNT argument in onCreate and drives both the
 * badge text and, through Gift.getImage, the image. Tapping the button records the image's screen
 * position in location and pops the fragment; onDestroy then posts a StartAnimationEvent with that
 * position and image.
 */
package com.alvitra.patient.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvitra.patient.R;
import com.alvitra.patient.domain.event.StartAnimationEvent;
import com.alvitra.patient.model.Gift;
import com.alvitra.patient.utility.DisplayUtil;
import com.alvitra.patient.utility.ThemeUtil;

@SuppressLint("NewApi")
public class ReturnGiftFragment extends BaseFragment{
	public static final String RETURNED_GIFT_AMOUNT = "RETURNED_GIFT_AMOUNT";

	int returnedAmount;
	TextView mBadgeNumTV;
	Button mBtn;
	ImageView mImageView;
	int image;
	/**
	 * Screen x and y of mImageView, filled when the button is clicked.
	 */
	final int[] location = new int[2];
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		returnedAmount = getArguments().getInt(RETURNED_GIFT_AMOUNT);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_returned_gift, null);
		// Consumes every touch on the outer layout so that touches do not reach the views beneath
		// the panel.
		view.findViewById(R.id.out_layout).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		mBadgeNumTV = (TextView) view.findViewById(R.id.badge_num);
		mBtn = (Button) view.findViewById(R.id.button);
		mImageView = (ImageView) view.findViewById(R.id.image);
		ThemeUtil.applyTheme(view);
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Non-negative amounts below 10 have a single digit; they get a fixed 30 dp width and a
		// circle background.
		if (returnedAmount < 10) {
			ViewGroup.LayoutParams layoutParams = mBadgeNumTV.getLayoutParams();
			layoutParams.width = DisplayUtil.dip2px(30);
			mBadgeNumTV.setLayoutParams(layoutParams);
			mBadgeNumTV.setBackgroundResource(R.drawable.background_panel_circle);
		}
		
		image = Gift.getImage(returnedAmount);

		mBadgeNumTV.setText("+" + returnedAmount);
		mImageView.setImageResource(image);

		mBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This must run before popBackStack, since onDestroy reads location; if the
				// fragment is destroyed without a tap, location stays 0,0.
				mImageView.getLocationOnScreen(location);
				getFragmentManager().popBackStack();
			}
		});
	}
	
	@Override
	public void onDestroy() {
		eventBus.post(new StartAnimationEvent(location[0], location[1], image));
		super.onDestroy();
	}
}
