/*
 * Single callback that hands a decoded bitmap back together with the ImageView it belongs to.
 */
package com.alvitra.patient.widget;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Receives a picture that ImageFileUtil decoded off the main thread, with the view it is meant for.
 */
public interface IImgCallBack {
	void resultImgCall(ImageView imageView, Bitmap bitmap);
}
