/*
 * Shows a call's attached pictures as a strip of thumbnails in a Gallery above one large
 * ImageView. The Call constructor fills the item list that backs the adapter. Selecting a gallery
 * item runs a DownloadBitmapTask that loads that picture's URL into the large image. Horizontal
 * swipes on the large image move the gallery selection by one and wrap around at both ends.
 * Touches with two or more pointers are treated as scaling and never count as swipes.
 */
package com.alvitra.patient.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Gallery;
import android.widget.ImageView;

import com.alvitra.patient.R;
import com.alvitra.patient.http.DownloadBitmapTask;
import com.alvitra.patient.model.Call;
import com.alvitra.patient.model.Pic;
import com.alvitra.patient.utility.MLog;
import com.alvitra.patient.widget.DownloadedImageItem;
import com.alvitra.patient.widget.GenericListAdapter;
import com.alvitra.patient.widget.SimpleListItemCollection;

public class CallDetailPicGallery extends Fragment implements OnTouchListener {

	/**
	 * This index is applied in onActivityCreated, or at once by setInitialSelectedIndex if the
	 * gallery already has its adapter.
	 */
	int mInitalSelectedIndex = 0;

	ImageView mImageSwitcher;
	Gallery mGallery;

	/**
	 * mDownX is recorded on ACTION_DOWN and mUpX on ACTION_UP. isScaling is set when a second
	 * pointer appears and is cleared by the next ACTION_UP.
	 */
	int mDownX, mUpX;
	boolean isScaling = false;

	SimpleListItemCollection<DownloadedImageItem> mItems = new SimpleListItemCollection<DownloadedImageItem>();
	GenericListAdapter mAdapter = new GenericListAdapter(mItems);

	/**
	 * This constructor leaves mItems empty, so the gallery shows nothing.
	 */
	public CallDetailPicGallery() {
	}

	/**
	 * Adds one item per attached URL, in order, so gallery position i shows attached picture i.
	 */
	public CallDetailPicGallery(Call call) {
		mItems.clear();
		for (String imageUrl : call.getAttachedPics()) {
			Pic pic = new Pic(imageUrl);
			mItems.addItem(new DownloadedImageItem(pic, R.layout.call_image_template));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.call_pics_gallery, null);

		mImageSwitcher = (ImageView) view.findViewById(R.id.imageswitch);
		mGallery = (Gallery) view.findViewById(R.id.gallery);

		return view;
	}

	public void setInitialSelectedIndex(int index) {
		mInitalSelectedIndex = index;
		// If the views are not created yet, the index is only stored, and onActivityCreated
		// applies it later.
		if (mGallery != null && mGallery.getAdapter() != null) {
			mGallery.setSelection(mInitalSelectedIndex);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mImageSwitcher.setOnTouchListener(this);

		mGallery.setAdapter(mAdapter);
		mGallery.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				DownloadBitmapTask task = new DownloadBitmapTask(mImageSwitcher,
						mItems.getItem(position).getData().getPicUrl(), R.drawable.background_panel);
				task.run();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

		});

		// The animated selection fires onItemSelected, which loads the first large image.
		mGallery.setSelection(mInitalSelectedIndex, true);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The event is not consumed, and the flag makes the following ACTION_UP skip the swipe
		// logic.
		if (event.getPointerCount() >= 2) {
			isScaling = true;
			return false;
		}
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			mDownX = (int) event.getX();

			// Returning true on ACTION_DOWN is what makes this listener receive the later
			// ACTION_UP.
			return true;
		}
		if (event.getAction() == MotionEvent.ACTION_UP) {
			MLog.d(String.format("Point Count: %d", event.getPointerCount()));
			if (isScaling) {
				isScaling = false;
				return false;
			}
			mUpX = (int) event.getX();
			int index = mGallery.getSelectedItemPosition();
			// Swipes need more than 100 px of travel. Example: down at x=300 and up at x=450 gives
			// 150, a right swipe, so the previous item is selected, and from position 0 that wraps
			// to getCount()-1. A left swipe from the last item wraps to 0. Travel of 100 or less
			// keeps the current index and re-selects it.
			if (mUpX - mDownX > 100) {
				if (mGallery.getSelectedItemPosition() == 0) {
					index = mGallery.getCount() - 1;
				} else {
					index = mGallery.getSelectedItemPosition() - 1;
				}
			} else if (mDownX - mUpX > 100) {
				if (mGallery.getSelectedItemPosition() == mGallery.getCount() - 1) {
					index = 0;
				} else {
					index = mGallery.getSelectedItemPosition() + 1;
				}
			}
			mGallery.setSelection(index, true);		
			return true;
		}

		return false;
	}

}
