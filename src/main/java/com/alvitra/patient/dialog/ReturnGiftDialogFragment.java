/*
 * Shows a full-screen dialog that announces a returned gift amount as a "+" badge and an image
 * from Gift.getImage. onAttach keeps the activity, and onCreateDialog inflates the layout and
 * calls initData to fill the views and wire the button. Pressing the button animates a copy of the
 * image in the activity's content, dismisses the dialog, and may then open an announcement dialog
 * taken from the app session.
 */
package com.alvitra.patient.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvitra.patient.MyApplication;
import com.alvitra.patient.R;
import com.alvitra.patient.config.Preference;
import com.alvitra.patient.model.Gift;
import com.alvitra.patient.utility.DisplayUtil;
import com.alvitra.patient.utility.SystemServiceUtil;
import com.alvitra.patient.utility.ThemeUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReturnGiftDialogFragment extends DialogFragment {
	TextView mBadgeNumTV;
	Button mBtn;
	/**
	 * Must be set through setReturnedAmount before onCreateDialog runs, because initData reads it
	 * only once and later changes don't update the views.
	 */
	private int returnedAmount;
	ImageView mImageView;
	int image;
	/**
	 * Kept from onAttach because the click handler still needs it after the dialog is dismissed,
	 * to host the animated copy and the announcement fragment.
	 */
	Activity mActivity;
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
	}
	Dialog dialog;
	final int[] location = new int[2];

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		dialog = new Dialog(getActivity(), R.style.Dialog_Fullscreen);
		View layout = SystemServiceUtil.getLayoutInflater().inflate(R.layout.frag_returned_gift, null);
		ThemeUtil.applyTheme(layout);
		mBadgeNumTV  = (TextView)layout.findViewById(R.id.badge_num);
		mBtn  = (Button)layout.findViewById(R.id.button);
		mImageView = (ImageView)layout.findViewById(R.id.image);
		initData();
		dialog.setCanceledOnTouchOutside(false);
		dialog.setContentView(layout);
		return dialog;
	}
	
	private void initData() {
		// Single-digit amounts get a fixed 30dp width and a circle background, so +5 shows as a
		// round badge while +12 keeps the layout's own width.
		if(returnedAmount < 10) {
			ViewGroup.LayoutParams layoutParams = mBadgeNumTV.getLayoutParams();
			layoutParams.width = DisplayUtil.dip2px(30); 
			mBadgeNumTV.setLayoutParams(layoutParams);
			mBadgeNumTV.setBackgroundResource(R.drawable.background_panel_circle);
		}
		image = Gift.getImage(returnedAmount);
		mBadgeNumTV.setText("+" + returnedAmount);
		mImageView.setImageResource(image);
		mBtn.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mImageView.getLocationOnScreen(location);
						 ImageView view = new ImageView(mActivity);
						 // The copy goes into the activity's content rather than the dialog, so
						 // its animation stays visible after dialog.dismiss() below.
						 mActivity.addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
						 view.setImageResource(image);
						 // The copy starts over the image: its screen position less the content
						 // view's own.
						 int[] origin = new int[2];
						 mActivity.findViewById(android.R.id.content).getLocationOnScreen(origin);
						 // For example, an image at (100, 300) on screen with the content view at
						 // (0, 75) puts the copy at (100, 225).
						 view.setX(location[0] - origin[0]);
						 view.setY(location[1] - origin[1]);
			             // 加载动画
			             Animation mScaleAnimation= AnimationUtils.loadAnimation(mActivity, R.anim.gift_disappear);
			             view.startAnimation(mScaleAnimation);
			             dialog.dismiss();
			             showAnnouncements();
					}
				}
			);
	}

	private void showAnnouncements() {
		// Announcements appear only when this stored flag is set; otherwise nothing follows the
		// gift dialog.
		if (Preference.isFlag("PREFERENCE_IS_SHOW_DIALOG")) {
			JSONArray jsonAry = (JSONArray)MyApplication.getInstance().session.get("SESSION_ANNOUNCEMENTS");
			if( jsonAry == null || jsonAry.length() == 0){
				return;
			}
			// The session entry is cleared before the dialog is shown, so the list is consumed
			// once, and only its first object is displayed.
			MyApplication.getInstance().session.put("SESSION_ANNOUNCEMENTS", null);{
				JSONObject object = jsonAry.optJSONObject(0);
				AnnouncementsDialogFragment fragment = new AnnouncementsDialogFragment();
		 		fragment.setLinkUrl(object.optString("link_url"));
				fragment.setPicUrl(object.optString("pic_url"));
				fragment.setTitle(object.optString("title"));
				fragment.setMessage(object.optString("detail"));
				fragment.setClickEnable(object.optBoolean("click_enable"));
				fragment.setIsImage(object.optBoolean("full_screen"));
				// This goes through the activity's fragment manager because this dialog has
				// already been dismissed.
				android.app.FragmentTransaction fragmentTransaction = mActivity.getFragmentManager().beginTransaction();
				fragmentTransaction.add(fragment, "");
				fragmentTransaction.commit();
			}
		}
	}
	
	public int getReturnedAmount() {
		return returnedAmount;
	}

	public void setReturnedAmount(int returnedAmount) {
		this.returnedAmount = returnedAmount;
	}
}
