/*
 * Shows a bitmap, either decoded from a resource or a circular image built from a name at a given
 * size, while keeping a link to a DownloadBitmapTask that callers can read back later.
 */
package com.alvitra.patient.view;

import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import com.alvitra.patient.http.DownloadBitmapTask;
import com.alvitra.patient.utility.BitmapUtil;
import com.alvitra.patient.utility.ResUtil;

import java.lang.ref.WeakReference;

public class DownloadedDrawable extends BitmapDrawable {
	/**
	 * A weak reference, so this drawable does not keep the task from being garbage collected.
	 */
	WeakReference<DownloadBitmapTask> mTaskReference;

	public DownloadedDrawable(int resId, DownloadBitmapTask abstractModelTask) {
		super(ResUtil.getResources(),
				BitmapFactory.decodeResource(ResUtil.getResources(), resId));
		mTaskReference = new WeakReference<DownloadBitmapTask>(abstractModelTask);
	}
	
	public DownloadedDrawable(String name, int width, int height, DownloadBitmapTask abstractModelTask) {
		super(ResUtil.getResources(), BitmapUtil.createCircularImageByName(name, width, height));
		mTaskReference = new WeakReference<DownloadBitmapTask>(abstractModelTask);
	}

	public DownloadBitmapTask getDownloadBitmapTask() {
		// Returns null once the task has been collected.
		return mTaskReference.get();
	}
}
