/*
 * Enabled list item for a Pic that themes its view and then loads the picture's thumbnail URL into
 * the image view each time the view is prepared.
 */
package com.alvitra.patient.widget;

import android.view.View;
import android.widget.ImageView;

import com.alvitra.patient.R;
import com.alvitra.patient.model.Pic;
import com.alvitra.patient.utility.ImageManager;

public class DownloadedImageItem extends GenericListItem<Pic> {
	public DownloadedImageItem(Pic data, int resId) {
		super(data, resId, true);
	}

	@Override
	public void prepareView(View view) {
		super.prepareView(view);
		ImageView imageView = (ImageView)view.findViewById(R.id.image);
		ImageManager.imageLoader(getData().getPicThumbnailUrl(), imageView);
	}

	@Override
	public boolean isInteractive() {
		return true;
	}
}
