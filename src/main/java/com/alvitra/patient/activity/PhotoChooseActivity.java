/*
 * Lets the user pick photos from local folders, up to a cap, browse them by folder, preview them
 * and send them. Startup reads the source type and cap from the intent, builds albums from the
 * scanned image folders, and fills a photo grid and a folder list through two generic adapters.
 * Each grid cell toggles a PhotoLocal's checked flag and keeps mChoseCount, mChoseImages and the
 * send button in step. PhotoDetailActivity reports its own changes back through bus events.
 * Sending compresses the chosen files, posts their names on the event bus as one of two event
 * types, and then closes the screen.
 */
package com.alvitra.patient.activity;

import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvitra.patient.R;
import com.alvitra.patient.dialog.KKHAlertDialogFragment;
import com.alvitra.patient.domain.event.CancelPhoto4EditTopicEvent;
import com.alvitra.patient.domain.event.PhotoSelectChangeEvent;
import com.alvitra.patient.domain.event.PostPhotosInDetailEvent;
import com.alvitra.patient.domain.event.SendMessagesEvent;
import com.alvitra.patient.domain.event.ServicePhoneAndVideoUploadPicEvent;
import com.alvitra.patient.domain.event.UpdatePhotoChooseActivityEvent;
import com.alvitra.patient.manager.ActionBarFactory;
import com.alvitra.patient.model.FileTraversal;
import com.alvitra.patient.model.PhotoAlbum;
import com.alvitra.patient.model.PhotoLocal;
import com.alvitra.patient.utility.BitmapUtil;
import com.alvitra.patient.utility.ImageFileUtil;
import com.alvitra.patient.utility.ImageManager;
import com.alvitra.patient.utility.MyHandlerManager;
import com.alvitra.patient.utility.ResUtil;
import com.alvitra.patient.utility.StringUtil;
import com.alvitra.patient.view.ExpandableHeightGridView;
import com.alvitra.patient.widget.GenericListAdapter;
import com.alvitra.patient.widget.GenericListItem;
import com.alvitra.patient.widget.SimpleListItemCollection;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

public class PhotoChooseActivity extends BaseActivity implements
		View.OnClickListener {
	/**
	 * Cap used when the intent carries no ARG_MAX_PHOTO_COUNT.
	 */
	private static final int MAX_CHOOSE_PHOTOS = 6;
	public static final String ARG_SOURCE_TYPE = "arg_source_type";
	/**
	 * Value of ARG_SOURCE_TYPE that makes postPhotos send ServicePhoneAndVideoUploadPicEvent
	 * instead of SendMessagesEvent.
	 */
	public static final String SOURCE_TYPE_LEAVE_DOCTOR_MESSAGE = "ource_type_leave_doctor_message";
	public static final String ARG_MAX_PHOTO_COUNT = "arg_max_photo_count";

	ExpandableHeightGridView mGridView;

	TextView mTitleView;
	TextView mRightView;
	TextView mFolderNameView;
	View mArrowIcon;

	View mFolderListLayout;
	ListView mFolderListView;

	View mPreviewBtn;

	/**
	 * Number of checked photos. It changes together with mChoseImages and is the loop bound when
	 * sending, so the two must stay in step.
	 */
	int mChoseCount = 0;
	
	int mMaxPhotoCount;

	/**
	 * Chosen photos in selection order, with at most one entry per path.
	 */
	ArrayList<PhotoLocal> mChoseImages = new ArrayList<PhotoLocal>();
	/**
	 * Every photo from every scanned folder after the first. The same PhotoLocal objects also sit
	 * in the album lists, so a checked flag set in one view shows in all of them.
	 */
	ArrayList<PhotoLocal> mAllImages = new ArrayList<PhotoLocal>();
	/**
	 * Index 0 is the combined album; later entries follow the scanned folder order, one per row of
	 * the folder list.
	 */
	ArrayList<PhotoAlbum> mAlbumList = new ArrayList<PhotoAlbum>();

	String mSourceType;

	SimpleListItemCollection<GenericListItem> mPhotoItems = new SimpleListItemCollection<GenericListItem>();
	GenericListAdapter mPhotoAdapter = new GenericListAdapter(mPhotoItems);

	SimpleListItemCollection<GenericListItem> mFolderItems = new SimpleListItemCollection<GenericListItem>();
	GenericListAdapter mFolderAdapter = new GenericListAdapter(mFolderItems);

	ImageFileUtil mFileUtil;

	ArrayList<FileTraversal> mLocalList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_4_picture_choose);
		// Order matters: initData must set the cap and source first, and initImageLoader needs the
		// views found by initActionBar and initViews.
		initData();
		initActionBar();
		initViews();
		initImageLoader();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops adapters, lists and listeners so nothing keeps the finished screen's views and
		// data reachable.
		mGridView.setAdapter(null);
		mGridView = null;
		mPhotoAdapter = null;
		mFileUtil = null;
		mFolderAdapter = null;
		if (mLocalList != null) {
			mLocalList.clear();
		}
		mLocalList = null;
		mFolderItems.clear();
		mFolderItems = null;
		mPhotoItems.clear();
		mFolderItems = null;
		mAllImages.clear();
		mAllImages = null;
		mAlbumList.clear();
		mAlbumList = null;
		mChoseImages.clear();
		mChoseImages = null;
		mFolderNameView.setOnClickListener(null);
		mFolderListLayout.setOnClickListener(null);
		mPreviewBtn.setOnClickListener(null);
		findViewById(R.id.left).setOnClickListener(null);
		mRightView.setOnClickListener(null);
		mFolderListView.setOnItemClickListener(null);
	}

	private void initData() {
		this.mSourceType = getIntent().getStringExtra(ARG_SOURCE_TYPE);
		// Falls back to MAX_CHOOSE_PHOTOS, so an intent without the extra gets a cap of six.
		mMaxPhotoCount = getIntent().getIntExtra(ARG_MAX_PHOTO_COUNT, MAX_CHOOSE_PHOTOS);
	}

	private void initActionBar() {
		ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
		mTitleView = (TextView) findViewById(R.id.title);
		mRightView = (TextView) findViewById(R.id.right);
		mArrowIcon = findViewById(R.id.arrow_icon);
		mTitleView.setText(R.string.all_photos);
		mRightView.setText(R.string.send);
		mRightView.setVisibility(View.VISIBLE);
		// Stays disabled until at least one photo is checked.
		mRightView.setEnabled(false);

		findViewById(R.id.left).setOnClickListener(this);
		mRightView.setOnClickListener(this);
	}

	private void initViews() {
		mGridView = (ExpandableHeightGridView) findViewById(R.id.grid_view);
		mFolderNameView = (TextView) findViewById(R.id.folder_name_tv);
		mFolderListLayout = findViewById(R.id.folder_list_layout);
		mFolderListView = (ListView) findViewById(R.id.folder_list);
		mPreviewBtn = findViewById(R.id.preview_btn);

		mFolderNameView.setOnClickListener(this);
		mFolderListLayout.setOnClickListener(this);
		mPreviewBtn.setOnClickListener(this);
		mFolderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				mFolderListLayout.setVisibility(View.GONE);
				// A 1 ms animation, so the arrow effectively snaps back from 180 to 0 degrees when
				// the list closes.
				ObjectAnimator.ofFloat(mArrowIcon, "rotation", 180, 0)
						.setDuration(1).start();
				// Folder rows were built in mAlbumList order, so the clicked position indexes the
				// same album.
				PhotoAlbum album = mAlbumList.get(position);
				mTitleView.setText(album.getName());
				mFolderNameView.setText(album.getName());
				// Swaps the grid to this album's photos; checked flags survive because the
				// PhotoLocal objects are shared.
				mPhotoItems.clear();
				for (PhotoLocal photo : album.getPhotos()) {
					mPhotoItems.addItem(new PhotoItem(photo));
				}
				mPhotoAdapter.notifyDataSetChanged();
			}
		});
	}

	private void initImageLoader() {
		mFileUtil = new ImageFileUtil(this);
		// Treats entry 0 of the scan as the all-photos album and builds every other album from its
		// own paths.
		mLocalList = mFileUtil.LocalImgFileList();
		mFolderItems.clear();
		mPhotoItems.clear();
		mAllImages.clear();
		mAlbumList.clear();
		if (mLocalList != null && mLocalList.size() > 0) {
			for (int i = 0; i < mLocalList.size(); i++) {
				FileTraversal traversal = mLocalList.get(i);
				// The cover is the first path and the size is the path count, so each scanned
				// entry needs at least one path.
				PhotoAlbum album = new PhotoAlbum(traversal.getFilename(),
						traversal.getFileContent().get(0), traversal
								.getFileContent().size());

				// Entry 0 gets no photos here; they are filled in after the loop from mAllImages.
				// Example: folders [all, A with 2, B with 3] give mAllImages five photos, and
				// album 0 and the first grid both show those five.
				if (i != 0) {
					ArrayList<PhotoLocal> photos = new ArrayList<PhotoLocal>();
					for (String path : traversal.getFileContent()) {
						PhotoLocal photo = new PhotoLocal(path, false);
						photos.add(photo);
						mAllImages.add(photo);
					}
					album.setPhotos(photos);
				}
				mAlbumList.add(album);
				mFolderItems.addItem(new FolderItem(album));
			}

			PhotoAlbum album = mAlbumList.get(0);
			ArrayList<PhotoLocal> photos = new ArrayList<PhotoLocal>();
			for (PhotoLocal photo : mAllImages) {
				photos.add(photo);
				mPhotoItems.addItem(new PhotoItem(photo));
			}
			album.setPhotos(photos);
		} else {//no photo or no permission
			// Both adapters are still set below, so the grid and folder list simply show empty.
			mFolderNameView.setText(R.string.no_photo_or_no_permission);
		}
		mFolderListView.setAdapter(mFolderAdapter);
		mGridView.setAdapter(mPhotoAdapter);
	}

	/**
	 * Shows a one-button notice the user cannot cancel; the button only logs an analytics event.
	 */
	private void showAlertDialog(String errorMsg) {
		KKHAlertDialogFragment alert = new KKHAlertDialogFragment();
		alert.setMessage(errorMsg);
		alert.setPositiveButtonText(ResUtil.getStringRes(R.string.i_know2));
		alert.setPositiveButton(new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				MobclickAgent.onEvent(myHandler.getActivity(), "Forum_Topic_Post_Photo_Limit_Alert");
			}
		});
		alert.setSupportCancel(false);
		MyHandlerManager.showDialog(myHandler, alert);
	}

	/**
	 * Adds by path. An unknown path is appended; a known one has its entry replaced in place, so
	 * the order is kept. Example: [a, b, c] plus a new object with b's path gives [a, b', c].
	 */
	private void addChooseImage(PhotoLocal image) {
		boolean isImageExist = false;
		PhotoLocal chosenImage = null;

		if (mChoseImages.size() > 0) {
			for (PhotoLocal choseImg : mChoseImages) {
				if (choseImg.getPath().equals(image.getPath())) {
					isImageExist = true;
					chosenImage = choseImg;
					break;
				}
			}
		}

		if (!isImageExist) {
			mChoseImages.add(image);
		} else {
			if (chosenImage != null) {
				int pos = mChoseImages.indexOf(chosenImage);
				mChoseImages.remove(chosenImage);
				mChoseImages.add(pos, image);
			}
		}
	}

	/**
	 * Removes the entry whose path matches, whichever object holds it; no match leaves the list
	 * unchanged.
	 */
	private void removeChooseImage(PhotoLocal image) {
		boolean isImageExist = false;
		PhotoLocal chosenImage = null;

		if (mChoseImages.size() > 0) {
			for (PhotoLocal choseImg : mChoseImages) {
				if (choseImg.getPath().equals(image.getPath())) {
					isImageExist = true;
					chosenImage = choseImg;
					break;
				}
			}
		}

		if (isImageExist) {
			mChoseImages.remove(chosenImage);
		}
	}

	/**
	 * Grid cell for one photo: the tick icon toggles selection, and the rest of the cell opens the
	 * full-screen viewer.
	 */
	class PhotoItem extends GenericListItem<PhotoLocal> {
		static final int LAYOUT = R.layout.item_4_album_photo;

		public PhotoItem(PhotoLocal photo) {
			super(photo, LAYOUT, false);
		}

		@Override
		public boolean isInteractive() {
			return false;
		}

		@Override
		public void prepareView(View view) {
			super.prepareView(view);
			final PhotoLocal photo = getData();
			ViewHolder holder;
			// Reuses the holder cached in the view's tag, and builds one when the recycled view
			// has none.
			if (view.getTag() == null
					|| !(view.getTag() instanceof ViewHolder)) {
				holder = new ViewHolder(view);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			ImageManager.imageLoader(photo.getPath(), holder.photoView, true);

			final ViewHolder holderRef = holder;

			// Listeners are set on every bind because a recycled view may have shown another
			// photo.
			holder.statusView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (photo.isChecked()) {
						mChoseCount--;
						photo.setChecked(false);
						holderRef.statusView
								.setImageResource(R.drawable.tick_unselected_icon);
						removeChooseImage(photo);
					} else {
						MobclickAgent.onEvent(myHandler.getActivity(), "Forum_Topic_Post_Photo_Select");
						// At the cap, the tap only shows the limit dialog and returns, leaving
						// state unchanged. With a cap of 6 and 6 chosen, a seventh tap shows the
						// message formatted with 6.
						if (mChoseCount >= mMaxPhotoCount) {
							showAlertDialog(String.format(
									ResUtil.getStringRes(R.string.no_more_than_six_photos), mMaxPhotoCount));
							return;
						}
						mChoseCount++;
						photo.setChecked(true);
						holderRef.statusView
								.setImageResource(R.drawable.tick_selected_icon);
						addChooseImage(photo);
					}

					// Keeps the send button in step with the count: disabled with a plain label at
					// zero, otherwise labelled with the count.
					if (mChoseCount == 0) {
						mRightView.setEnabled(false);
						mRightView.setText(R.string.send);
					} else {
						mRightView.setEnabled(true);
						mRightView
								.setText(String
										.format(ResUtil
												.getStringRes(R.string.send_how_many_photos),
												mChoseCount));
					}

				}
			});

			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(PhotoChooseActivity.this,
							PhotoDetailActivity.class);
					intent.putExtra(ARG_MAX_PHOTO_COUNT, mMaxPhotoCount);
					// Passes the full photo list and this photo's index in it, so the viewer pages
					// through every photo whichever album is shown.
					intent.putParcelableArrayListExtra("photos", mAllImages);
					intent.putExtra("position", mAllImages.indexOf(photo));
					intent.putExtra("checked_num", mChoseCount);
					startActivity(intent);
				}
			});

			// Reset on each bind so a recycled view never shows another photo's tick.
			if (photo.isChecked()) {
				holder.statusView
						.setImageResource(R.drawable.tick_selected_icon);
			} else {
				holder.statusView
						.setImageResource(R.drawable.tick_unselected_icon);
			}
		}

		class ViewHolder {
			ImageView photoView;
			ImageView statusView;

			public ViewHolder(View view) {
				photoView = (ImageView) view.findViewById(R.id.photo_img);
				statusView = (ImageView) view.findViewById(R.id.status_icon);
				view.setTag(this);
			}
		}

	}

	/**
	 * Row in the folder list showing an album's cover, name and photo count.
	 */
	class FolderItem extends GenericListItem<PhotoAlbum> {
		static final int LAYOUT = R.layout.item_4_photo_album;

		public FolderItem(PhotoAlbum album) {
			super(album, LAYOUT, false);
		}

		class ViewHolder {
			ImageView headerPicImg;
			TextView nameView;
			TextView photoCountView;

			public ViewHolder(View view) {
				headerPicImg = (ImageView) view.findViewById(R.id.header_pic_img);
				nameView = (TextView) view.findViewById(R.id.album_name_tv);
				photoCountView = (TextView) view
						.findViewById(R.id.album_photo_count_tv);
				view.setTag(this);
			}
		}

		@Override
		public boolean isInteractive() {
			return false;
		}

		@Override
		public void prepareView(View view) {
			super.prepareView(view);
			PhotoAlbum album = getData();
			ViewHolder holder;
			if (view.getTag() == null
					|| !(view.getTag() instanceof ViewHolder)) {
				holder = new ViewHolder(view);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			// The cover comes from the album's image path, which initImageLoader sets from the
			// folder's first file.
			ImageManager.imageLoader(album.getImagePath(),
					holder.headerPicImg, true);
			holder.nameView.setText(album.getName());
			holder.photoCountView.setText(String.format(
					ResUtil.getStringRes(R.string.how_many_zhang), album.getSize()));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left:
			MobclickAgent.onEvent(myHandler.getActivity(), "Forum_Topic_Post_Photo_Cancel");
			eventBus.post(new CancelPhoto4EditTopicEvent());
			finish();
			break;
		case R.id.right:
			// Disabled before sending so a second tap cannot post the photos twice.
			mRightView.setEnabled(false);
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("number", String.valueOf(mChoseCount));
			MobclickAgent.onEvent(myHandler.getActivity(), "Forum_Topic_Post_Photo_Finish", map);
			postPhotos();
			break;
		case R.id.folder_name_tv:
			// Toggles the folder list and turns the arrow to match.
			if (mFolderListLayout.getVisibility() == View.VISIBLE) {
				mFolderListLayout.setVisibility(View.GONE);
				ObjectAnimator.ofFloat(mArrowIcon, "rotation", 180, 0)
						.setDuration(1).start();
			} else {
				mFolderListLayout.setVisibility(View.VISIBLE);
				ObjectAnimator.ofFloat(mArrowIcon, "rotation", 0, 180)
						.setDuration(1).start();
			}

			break;
		case R.id.preview_btn:
			// Preview opens the viewer on the chosen photos only, starting at the first; with none
			// chosen the tap does nothing.
			if (mChoseCount > 0) {
				MobclickAgent.onEvent(myHandler.getActivity(), "Forum_Topic_Post_Photo_Preview_Select");
				Intent intent = new Intent(this, PhotoDetailActivity.class);
				intent.putParcelableArrayListExtra("photos", mChoseImages);
				intent.putExtra("position", 0);
				intent.putExtra("preview_mode", true);
				intent.putExtra("checked_num", mChoseCount);
				intent.putExtra(ARG_MAX_PHOTO_COUNT, mMaxPhotoCount);

				startActivity(intent);
			}
			break;
		case R.id.folder_list_layout:
			// Tapping the area around the list closes it without changing the album.
			mFolderListLayout.setVisibility(View.GONE);
			ObjectAnimator.ofFloat(mArrowIcon, "rotation", 180, 0)
					.setDuration(1).start();
			break;
		}
	}

	/**
	 * Compresses the first mChoseCount chosen paths and collects the returned file names. Blank
	 * names are skipped, so the list can be shorter than the count. The result event depends on
	 * mSourceType, and the screen closes either way, even with an empty list.
	 */
	private void postPhotos() {
		ArrayList<String> uploadedImgs = new ArrayList<String>();
		if (mChoseCount > 0) {
			for (int i = 0; i < mChoseCount; i++) {
				String imgPath = mChoseImages.get(i).getPath();
				String fileName = BitmapUtil.saveAndCompressFile(imgPath);
				if (!StringUtil.isBlank(fileName)) {
					uploadedImgs.add(fileName);
				}
			}
		}

		if (SOURCE_TYPE_LEAVE_DOCTOR_MESSAGE.equals(mSourceType)) {
			eventBus.post(new ServicePhoneAndVideoUploadPicEvent(uploadedImgs));
		} else {
			eventBus.post(new SendMessagesEvent(uploadedImgs));
		}
		finish();
	}

	public void onEvent(UpdatePhotoChooseActivityEvent event) {
		// Redraws the grid so ticks changed in the viewer show up.
		mPhotoAdapter.notifyDataSetChanged();
	}

	public void onEvent(PostPhotosInDetailEvent event) {
		// The viewer asked to send: refresh, then send as the send button would, but without its
		// analytics event.
		mPhotoAdapter.notifyDataSetChanged();
		postPhotos();
	}

	public void onEvent(PhotoSelectChangeEvent event) {
		// Mirrors a selection change reported by path. A check looks the path up in mAllImages, an
		// uncheck looks it up in mChoseImages; the last match wins, and an unknown path changes
		// nothing. The count and button then follow the same rules as a tap in the grid.
		PhotoLocal photo = null;
		if (event.isChecked()) {
			for (PhotoLocal p : mAllImages) {
				if (p.getPath().equals(event.getPath())) {
					photo = p;
				}
			}
			if (photo != null) {
				photo.setChecked(true);
				addChooseImage(photo);
				mChoseCount++;
			}
		} else {
			for (PhotoLocal p : mChoseImages) {
				if (p.getPath().equals(event.getPath())) {
					photo = p;
				}
			}
			if (photo != null) {
				photo.setChecked(false);
				removeChooseImage(photo);
				mChoseCount--;
			}
		}

		if (mChoseCount == 0) {
			mRightView.setEnabled(false);
			mRightView.setText(R.string.send);
		} else {
			mRightView.setEnabled(true);
			mRightView.setText(String.format(
					ResUtil.getStringRes(R.string.send_how_many_photos), mChoseCount));
		}
	}

}
