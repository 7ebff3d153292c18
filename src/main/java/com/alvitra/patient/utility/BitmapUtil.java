/*
 * Static helpers with no shared state. getScaledBitmap reads the picture's bounds, picks a sample
 * size, then decodes. saveAndCompressFile chains that with saveBitmapToSD to store a screen-sized
 * JPEG at quality 80 under a name from FileUtil. The view and avatar helpers draw into new
 * ARGB_8888 bitmaps.
 */
package com.alvitra.patient.utility;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alvitra.patient.MyApplication;
import com.alvitra.patient.R;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Decoding pictures at a size the screen needs, saving them into the app folder or the gallery,
 * drawing views and name avatars into bitmaps.
 */
public class BitmapUtil {

	/** Decoded no larger than the screen. */
	public static Bitmap getScaledBitmap(String filePath) {
		return getScaledBitmap(filePath, 0, 0);
	}

	public static Bitmap getScaledBitmap(String filePath, Point reqSize) {
		return getScaledBitmap(filePath, reqSize.x, reqSize.y);
	}

	/**
	 * Decodes with the smallest power-of-two sample that fits the picture in reqWidth x reqHeight;
	 * a size of 0 stands for the screen's. Null when the file does not decode.
	 */
	public static Bitmap getScaledBitmap(String filePath, int reqWidth, int reqHeight) {
		if (StringUtil.isBlank(filePath)) {
			return null;
		}
		// Either size at 0 or below replaces both with the screen's, so a given size is never
		// mixed with a missing one.
		if (reqWidth <= 0 || reqHeight <= 0) {
			reqWidth = MyApplication.getInstance().getResources().getDisplayMetrics().widthPixels;
			reqHeight = MyApplication.getInstance().getResources().getDisplayMetrics().heightPixels;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// With inJustDecodeBounds this only fills outWidth and outHeight and loads no pixels, so
		// the sample can be chosen first.
		BitmapFactory.decodeFile(filePath, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		int sample = 1;
		// A 4000 x 3000 picture on a 1080 x 1920 screen: at 2 it is 2000 wide, too wide; at 4 it
		// is 1000 x 750, which fits. So sample is 4.
		while (options.outWidth / sample > reqWidth || options.outHeight / sample > reqHeight) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		// The same options are reused with bounds-only turned off; this decode can still return
		// null.
		return BitmapFactory.decodeFile(filePath, options);
	}

	/** Writes bitmap as a JPEG of this quality to fileName in the app folder. */
	public static boolean saveBitmapToSD(Bitmap bitmap, int quality, String fileName) {
		if (bitmap == null) {
			return false;
		}
		try {
			// fileName is resolved by FileUtil.openFileOutputStream. An IOException from opening,
			// flushing or closing is logged and gives false.
			FileOutputStream out = FileUtil.openFileOutputStream(fileName, false);
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
			out.flush();
			out.close();
			return true;
		} catch (IOException e) {
			MLog.e(e);
			return false;
		}
	}

	/**
	 * Scales the picture at filePath to the screen and saves it under a new name in the app
	 * folder. Returns that name, or "" when the picture cannot be read or written.
	 */
	public static String saveAndCompressFile(String filePath) {
		Bitmap bitmap = getScaledBitmap(filePath);
		// When the picture does not decode, saveBitmapToSD refuses the null bitmap and nothing is
		// written.
		String fileName = FileUtil.createFileName(filePath);
		if (saveBitmapToSD(bitmap, 80, fileName)) {
			return fileName;
		}
		return "";
	}

	/** Adds bitmap to the system gallery. */
	public static void saveImageToGallery(Context context, Bitmap bitmap) {
		// The title is the current time; insertImage gives null when the insert fails, and
		// scanPhotos then skips it.
		String uri = MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap,
				DateTimeUtil.getCurrentTimeInMillisString(), "");
		scanPhotos(context, uri);
	}

	/** Asks the media scanner to pick up the picture at uri; a null uri does nothing. */
	public static void scanPhotos(Context context, String uri) {
		if (uri == null) {
			return;
		}
		context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse(uri)));
	}

	/**
	 * Draws view on white. A view that has not been laid out yet is measured at its natural size
	 * first. Null when it has no size.
	 */
	public static Bitmap convertViewToBitmap(View view) {
		if (view.getWidth() <= 0 || view.getHeight() <= 0) {
			// UNSPECIFIED lets the view take whatever size its content wants; a view that still
			// measures 0 gives null below.
			view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			// Laying out at that size gives getWidth and getHeight something to draw with.
			view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		}
		if (view.getWidth() <= 0 || view.getHeight() <= 0) {
			return null;
		}
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// Painted first, so transparent parts of the view come out white.
		canvas.drawColor(Color.WHITE);
		view.draw(canvas);
		return bitmap;
	}

	public static Bitmap convertAppointCartViewToBitmap(View view) {
		return convertViewToBitmap(view);
	}

	/**
	 * A round avatar in the view's size with the first character of name on it.
	 */
	public static Bitmap createCircularImageByName(String name, ImageView view) {
		int width = view.getWidth();
		int height = view.getHeight();
		ViewGroup.LayoutParams params = view.getLayoutParams();
		// Falls back from the laid-out size to fixed layout params, then to 48 dp; wrap_content
		// and match_parent params are negative and so skipped.
		if ((width <= 0 || height <= 0) && params != null && params.width > 0 && params.height > 0) {
			width = params.width;
			height = params.height;
		}
		if (width <= 0 || height <= 0) {
			width = height = DisplayUtil.dip2px(48);
		}
		return createCircularImageByName(name, width, height);
	}

	public static Bitmap createCircularImageByName(String name, int width, int height) {
		// Outside the circle the bitmap stays transparent; a non-square size gives a circle on the
		// shorter side.
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(ResUtil.getResources().getColor(R.color.apple_green));
		float radius = Math.min(width, height) / 2f;
		canvas.drawCircle(width / 2f, height / 2f, radius, paint);
		if (StringUtil.isNotBlank(name)) {
			// Takes one code point, so a character made of two chars is not split; trimming first
			// keeps leading spaces from giving a blank initial.
			String initial = name.trim().substring(0, name.trim().offsetByCodePoints(0, 1));
			paint.setColor(Color.WHITE);
			// The text size equals the radius, half the shorter side: 48 x 48 gives 24-pixel text.
			paint.setTextSize(radius);
			paint.setTextAlign(Paint.Align.CENTER);
			Paint.FontMetrics fm = paint.getFontMetrics();
			// Ascent is negative and descent positive, so subtracting their average moves the
			// baseline down until the text is centred vertically on the circle.
			canvas.drawText(initial, width / 2f, height / 2f - (fm.ascent + fm.descent) / 2f, paint);
		}
		return bitmap;
	}
}
