/*
 * Starts PicGalleryActivity for one message picture, passing the URL both alone and as a one-item
 * list, together with the picture's timestamp.
 */
package com.alvitra.patient.utility;

import android.app.Activity;
import android.content.Intent;

import com.alvitra.patient.activity.PicGalleryActivity;
import com.alvitra.patient.model.Pic;

import org.json.JSONObject;

import java.util.ArrayList;

public class ImageUtil {

	/**
	 * Opens the message's picture full screen in the picture gallery. The picture's own URL is
	 * used, else the "pic" of the message data. showLeft (received or sent) does not change the
	 * view.
	 */
	public static void showBiggerImage(Activity activity, boolean showLeft, JSONObject data, Pic pic) {
		// optString gives "" when data has no "pic", and the blank check below then stops.
		String url = pic != null && StringUtil.isNotBlank(pic.getPicUrl()) ? pic.getPicUrl() : data.optString("pic");
		if (StringUtil.isBlank(url)) {
			return;
		}
		ArrayList<String> pics = new ArrayList<String>();
		pics.add(url);
		Intent intent = new Intent(activity, PicGalleryActivity.class);
		// The extra keys are plain strings, so they must match what the receiving activity reads.
		intent.putExtra("TAG_PIC", url);
		intent.putStringArrayListExtra("TAG_PICS", pics);
		// 0 is sent when there is no Pic.
		intent.putExtra("TAG_TS", pic != null ? pic.getTs() : 0L);
		activity.startActivity(intent);
	}
}
