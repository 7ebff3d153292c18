/*
 * Shows the device's local images as a checkable grid, one folder at a time, and sends the checked
 * ones. On start it takes over the activity's action bar, loads the folder list and shows the
 * first folder. Tapping the folder name opens or closes ConversationChooseAlbumFragment, which
 * calls setFileList to switch folders. Checked paths are kept in choiceImages, with choiceCount
 * tracking their number, and the send button's label and enabled state follow that count. Sending
 * compresses each checked file and posts the saved names on the event bus, while the back button
 * posts a cancel event instead.
 */
package com.alvitra.patient.fragment;

import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvitra.patient.R;
import com.alvitra.patient.dialog.KKHAlertDialogFragment;
import com.alvitra.patient.domain.event.CancelPhoto4EditTopicEvent;
import com.alvitra.patient.domain.event.SendMessagesEvent;
import com.alvitra.patient.model.FileTraversal;
import com.alvitra.patient.utility.BitmapUtil;
import com.alvitra.patient.utility.ImageFileUtil;
import com.alvitra.patient.utility.ImageManager;
import com.alvitra.patient.utility.MyHandlerManager;
import com.alvitra.patient.utility.ResUtil;
import com.alvitra.patient.utility.StringUtil;
import com.alvitra.patient.utility.ThemeUtil;
import com.alvitra.patient.view.ExpandableHeightGridView;
import com.alvitra.patient.widget.GenericListAdapter;
import com.alvitra.patient.widget.GenericListItem;
import com.alvitra.patient.widget.SimpleListItemCollection;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Image picker grid for a conversation. Its Parcelable form (just localList) is no longer passed
 * on: ConversationChooseAlbumFragment gets the grid as its target fragment.
 */
public class ConversationChoosePicsFragment extends BaseFragment implements Parcelable {
	private static final int SIZE = 200;
	ExpandableHeightGridView mGridView;
	TextView mFolderName;
	View mFolderListView;
	TextView mRightView;
	ImageFileUtil util;
	/**
	 * Kept equal to the size of choiceImages by the item click handler, which changes both
	 * together.
	 */
	int choiceCount = 0;
	/**
	 * Paths stay checked across folder switches because the set is keyed by path and setFileList
	 * does not clear it.
	 */
	Set<String> choiceImages = new HashSet<String>();
	FileTraversal fileTraversal;
	List<FileTraversal> localList;
	SimpleListItemCollection<GenericListItem> mItems = new SimpleListItemCollection<GenericListItem>();
	GenericListAdapter mAdapter = new GenericListAdapter(mItems);

	public ConversationChoosePicsFragment() {
	}

	protected ConversationChoosePicsFragment(Parcel in) {
		localList = in.createTypedArrayList(FileTraversal.CREATOR);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reset so a newly created fragment starts with nothing checked.
		choiceCount = 0;
		choiceImages = new HashSet<String>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.photo_grally, null);
		mGridView = (ExpandableHeightGridView) view.findViewById(R.id.grid_view);
		mFolderName = (TextView) view.findViewById(R.id.folder_name);
		mFolderListView = view.findViewById(R.id.folder_list_view);
		ThemeUtil.applyTheme(view);
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Hides the send button that initActionBar made visible in the activity's own layout.
		mRightView.setVisibility(View.INVISIBLE);
	}

	private void initImageLoader() {
		util = new ImageFileUtil(getActivity());
		// Must be loaded before the folder-name click handler can run, since that handler reads
		// localList.
		localList = util.LocalImgFileList();
		if (!localList.isEmpty()) {
			fileTraversal = localList.get(0);
			mItems.clear();
			for (String imgPath : fileTraversal.getFileContent()) {
				mItems.addItem(new ListItem(imgPath));
			}
		} else {
			// An empty list leaves the grid with no items and puts the explanation in the
			// folder-name view. Folder switching is then blocked by the isEmpty check in its click
			// handler.
			mFolderName
					.setText("相册中没有照片或者读取存储卡权限被禁止，您可以选择拍照上传或者授权读取存储卡权限！");
		}
		mGridView.setAdapter(mAdapter);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initActionBar();
		initImageLoader();
		mFolderName.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!localList.isEmpty()) {
					// The container's visibility doubles as the open/closed state. GONE means no
					// list is showing, so one is pushed on the back stack; otherwise the pushed
					// list is popped.
					if (mFolderListView.getVisibility() == View.GONE) {
						mFolderListView.setVisibility(View.VISIBLE);
						Fragment fragment = new ConversationChooseAlbumFragment();
						Bundle bundle = new Bundle();
						bundle.putParcelableArrayList("list",(ArrayList<? extends Parcelable>) localList);
						fragment.setArguments(bundle);
						// The fragment manager gives this grid back to the list after a recreation.
						fragment.setTargetFragment(ConversationChoosePicsFragment.this, 0);
						getFragmentManager().beginTransaction().replace(R.id.folder_list, fragment).addToBackStack(null).commit();
					} else {
						mFolderListView.setVisibility(View.GONE);
						getFragmentManager().popBackStack();
					}
				}
			}
		});
		// Returning true consumes every touch on the container, so touches on it go no further.
		mFolderListView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

	}

	private void initActionBar() {
		// The title and both buttons belong to the activity's layout, so this runs from
		// onActivityCreated, after the activity's views exist.
		getActivity().setTitle("所有图片");
		ImageView mLeftView = (ImageView) getActivity().findViewById(R.id.left);
		mRightView = (TextView) getActivity().findViewById(R.id.right);
		mLeftView.setVisibility(View.VISIBLE);
		mLeftView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mFolderListView.setVisibility(View.GONE);
				getActivity().finish();
				eventBus.post(new CancelPhoto4EditTopicEvent());
			}
		});
		mRightView.setText("发送");
		mRightView.setVisibility(View.VISIBLE);
		// Starts disabled because nothing is checked yet.
		mRightView.setEnabled(false);
		mRightView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The activity finish is requested through the handler first, and compression and
				// the event post then run in this same click.
				MyHandlerManager.finishActivity(myHandler);
				List<String> images = new ArrayList<String>();
				for(String filePath : choiceImages) {
					String fileName = BitmapUtil.saveAndCompressFile(filePath);
					// Files whose compressed copy comes back with a blank name are left out, so
					// the event can carry fewer names than were checked.
					if(!StringUtil.isBlank(fileName)) {
						images.add(fileName);
					}
				}
				eventBus.post(new SendMessagesEvent(images));
			}
		});
	}

	/**
	 * Called by the folder list with a row position, which indexes localList, the same list that
	 * built the rows.
	 */
	public void setFileList(int position) {
		mFolderListView.setVisibility(View.GONE);
		fileTraversal = localList.get(position);
		getActivity().setTitle(fileTraversal.getFilename());
		mFolderName.setText(fileTraversal.getFilename());
		mItems.clear();
		for (String imgPath : fileTraversal.getFileContent()) {
			mItems.addItem(new ListItem(imgPath));
		}
		// Setting the adapter again makes the grid redraw with the new folder's items.
		mGridView.setAdapter(mAdapter);
	}

	private void showAlertDialog(String errorMsg) {
		KKHAlertDialogFragment alert = new KKHAlertDialogFragment();
		alert.setMessage(errorMsg);
		alert.setPositiveButtonText(ResUtil
				.getStringRes(R.string.i_know2));
		alert.setPositiveButton(new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialogInterface, int i) {

			}
		});
		alert.setSupportCancel(false);
		MyHandlerManager.showDialog(myHandler, alert);
	}

	class ListItem extends GenericListItem<String> {

		static final int LAYOUT =R.layout.imgs_item;

		public ListItem(String data) {
			super(data, LAYOUT, false);
		}

		@Override
		public boolean isInteractive() {
			return false;
		}

		@Override
		public void prepareView(View view) {
			super.prepareView(view);

			ImageView image = (ImageView)view.findViewById(R.id.imageView1);
			final CheckBox checkBox = (CheckBox)view.findViewById(R.id.checkBox1);
			ImageManager.imageLoader(getData(), image, true);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Reads the box rather than the set; the two agree because prepareView sets
					// the box from choiceImages each time.
					if (checkBox.isChecked()) {
						choiceCount--;
						checkBox.setChecked(false);
						choiceImages.remove(getData());
					} else {
						choiceCount++;
						checkBox.setChecked(true);
						choiceImages.add(getData());
					}
					if (choiceCount == 0) {
						mRightView.setEnabled(false);
						mRightView.setText("发送");
					} else {
						mRightView.setEnabled(true);
						// For example, three checked images give a label with 3 in it.
						mRightView.setText(String.format("发送(%d)张", choiceCount));
					}
				}
			});
			// Cells are prepared again when scrolled or rebuilt, so the box is set from the set
			// each time; otherwise a reused cell could show another image's tick.
			if (choiceImages.contains(getData())) {
				checkBox.setChecked(true);
			} else {
				checkBox.setChecked(false);
			}
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Writes only localList, the one field the Parcel constructor reads back, so the checked
		// images and other state are not kept in this form.
		dest.writeTypedList(localList);
	}

	public static final Creator<ConversationChoosePicsFragment> CREATOR = new Creator<ConversationChoosePicsFragment>() {
		@Override
		public ConversationChoosePicsFragment createFromParcel(Parcel source) {
			return new ConversationChoosePicsFragment(source);
		}

		@Override
		public ConversationChoosePicsFragment[] newArray(int size) {
			return new ConversationChoosePicsFragment[size];
		}
	};
}
