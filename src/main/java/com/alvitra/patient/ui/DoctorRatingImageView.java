/*
 * Draws a rating as a horizontal row of five images: setRatingNum clears the row, then adds one
 * filled image per rating point and empty images for the remaining slots.
 */
package com.alvitra.patient.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alvitra.patient.R;

import java.util.ArrayList;
import java.util.List;

public class DoctorRatingImageView extends LinearLayout {

	private Context context;
	private List<ImageView> imageViews = new ArrayList<ImageView>(5);
	
	public DoctorRatingImageView(Context context) {
		super(context);
		this.context = context;
	}

	public DoctorRatingImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public void setRatingNum(int rating) {
		this.removeAllViews();
		this.setOrientation(LinearLayout.HORIZONTAL);
	    // Every image shares these params, and their equal weights split any spare width evenly.
	    LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 85.0F);
	    params.rightMargin = 0;
	    
	    for (int i = 0; i < rating ; i++) {
			imageViews.add(new ImageView(context));
			imageViews.get(i).setImageResource(R.drawable.rating_filled);
			addView(imageViews.get(i), params);
		}
	    
	    // For example, rating 3 adds filled images at indexes 0 to 2, then 5 - 3 = 2 empty ones at
	    // indexes 3 and 4.
	    for (int i = 0; i < 5 - rating ; i++) {
			imageViews.add(new ImageView(context));
			imageViews.get(rating+i).setImageResource(R.drawable.rating_empty);
			addView(imageViews.get(rating+i), params);
		}
	}

}
