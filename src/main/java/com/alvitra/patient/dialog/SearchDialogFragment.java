/*
 * Shows a translucent loading dialog that can't be cancelled and whose image runs a frame
 * animation. onCreateDialog inflates the layout and keeps the image view, and onActivityCreated,
 * which runs after it, starts the animation. The image's drawable must therefore be an
 * AnimationDrawable, or the cast fails.
 */
package com.alvitra.patient.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.alvitra.patient.MyApplication;
import com.alvitra.patient.R;

public class SearchDialogFragment extends DialogFragment {
	ImageView mLoadingImage;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity(),R.style.TranslucentDialog);
		LayoutInflater inflater = (LayoutInflater) MyApplication.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		View init = inflater.inflate(R.layout.dialog_search, null);
		mLoadingImage = (ImageView)init.findViewById(R.id.loadingImage);
		dialog.setContentView(init);
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}
	
	@Override
	public boolean isCancelable() {
		return false;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setCancelable(false);
		AnimationDrawable frameAnimation =(AnimationDrawable)mLoadingImage.getDrawable();
        frameAnimation.start();
	}
}
