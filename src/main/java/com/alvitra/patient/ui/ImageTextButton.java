/*
 * Builds a clickable horizontal row with an icon followed by a label, configured from the XML
 * attributes image, text, textColor and textSize, which are read with no namespace. When an
 * attribute is absent, the button has no image, empty text, white text, or the xlarge font
 * dimension.
 */
package com.alvitra.patient.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvitra.patient.R;

// ---use a LinearLayout to emulate a button---
public class ImageTextButton extends LinearLayout {

	private ImageView mButtonImage;
	private TextView mButtonText;

	public ImageTextButton(Context context, AttributeSet attr) {
		super(context, attr);
		init(context, attr);
	}

	private void init(Context context, AttributeSet attrs) {
		this.mButtonImage = new ImageView(context);
		this.mButtonText = new TextView(context);
		// ---set the icon image
		int imageResouceId = attrs.getAttributeResourceValue(null, "image", 0);

		// getAttributeResourceValue returns the default 0 when the attribute is absent or is not a
		// resource reference, so a value above 0 means one was given.
		if (imageResouceId > 0) {
			mButtonImage.setImageResource(imageResouceId);
		}
		mButtonImage.setPadding(0, 0, 0, 0);

		// ---set the text---
		int textResouceId = attrs.getAttributeResourceValue(null, "text", 0);

		if (textResouceId > 0) {
			mButtonText.setText(textResouceId);
		} else {
			mButtonText.setText("");
		}

		// ---set the text color---
		int textColorResouceId = attrs.getAttributeResourceValue(null,
				"textColor", 0);

		if (textColorResouceId > 0) {
			mButtonText.setTextColor(context.getResources().getColor(
					textColorResouceId));
		} else {
			mButtonText.setTextColor(Color.WHITE);
		}
		
		// ---set the text size---
		String textSizeStr = attrs.getAttributeValue(null, "textSize");

		if (textSizeStr != null) {
			// The value must be an integer, optionally ending in "sp": "16sp" gives 16, while
			// "14.5" or "16dp" throws NumberFormatException.
			int textSize = Integer.parseInt(textSizeStr.replace("sp", ""));
			mButtonText.setTextSize(textSize);
		} else {
			// getDimension returns pixels, and dividing by density turns them back into a
			// unit-free number for setTextSize; for example, 36 px at density 2 gives 18.
			mButtonText.setTextSize((this.getResources().getDimension(
					R.dimen.font_size_xlarge) / this.getResources()
					.getDisplayMetrics().density));
		}
		
		// The cast applies to density before the multiplication, so density 1.5 gives 1 * 3 = 3 px
		// of bottom padding, not 4.
		mButtonText.setPadding(0, 0, 0, (int) this.getResources().getDisplayMetrics().density * 3);
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// The 5 px left margin is in raw pixels and separates the text from the icon.
		llp.setMargins(5, 0, 0, 0);
		mButtonText.setLayoutParams(llp);

		// These calls make the whole layout take clicks and focus like a button.
		setClickable(true);
		setFocusable(true);
		setOrientation(LinearLayout.HORIZONTAL);
		setGravity(Gravity.CENTER);
		addView(mButtonImage);
		addView(mButtonText);
	}
}
