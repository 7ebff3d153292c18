/*
 * Shows the pictures attached to a call in a grid, followed by one trailing "EOF" tile that opens
 * a context menu offering camera capture or gallery selection. The chosen image path is compressed
 * through BitmapUtil and uploaded to the call's uploadpic endpoint. On success, the returned URL
 * is appended to the attachment list and the grid is rebuilt. The camera's target file path and
 * URI are kept in fields and saved in the instance state, so they survive recreation while the
 * camera activity is in front. The call id and the initial attachments come from the fragment
 * arguments.
 */
package com.alvitra.patient.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.anthonycr.grant.PermissionsManager;
import com.anthonycr.grant.PermissionsResultAction;
import com.alvitra.patient.R;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.http.KKHVolleyClient;
import com.alvitra.patient.model.UploadFile;
import com.alvitra.patient.utility.BitmapUtil;
import com.alvitra.patient.utility.FileUtil;
import com.alvitra.patient.utility.ImageManager;
import com.alvitra.patient.utility.IntentUtil;
import com.alvitra.patient.utility.StringUtil;
import com.alvitra.patient.utility.SystemServiceUtil;
import com.alvitra.patient.utility.ThemeUtil;
import com.alvitra.patient.utility.ToastUtil;
import com.alvitra.patient.view.ExpandableHeightGridView;
import com.alvitra.patient.widget.ComplexListItemCollection;
import com.alvitra.patient.widget.GenericListAdapter;
import com.alvitra.patient.widget.GenericListItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class UploadPicFragment extends BaseFragment implements MenuItem.OnMenuItemClickListener {
	
	/**
	 * Request codes that onActivityResult switches on to tell camera results from gallery results.
	 */
	public final static int TAKE_PHOTO_REQUEST = 100;
	public final static int PICK_PHOTO_REQUEST = 101;
	
	/**
	 * The adapter wraps this collection; refreshPic refills it and sets the adapter on the grid
	 * again.
	 */
	ComplexListItemCollection<GenericListItem> mItem = new ComplexListItemCollection<GenericListItem>();
	GenericListAdapter mAdapter = new GenericListAdapter(mItem);
	
	private long callId;
	/**
	 * Attachment URLs in display order; new uploads are appended, so the grid follows upload
	 * order.
	 */
	private List<String> attachs;
	private ExpandableHeightGridView gridView;
	
	/**
	 * Content URI handed to the camera as its output target; if it is null when the result
	 * arrives, onActivityResult uses the directory-scan branch.
	 */
	private Uri mTempFileUri;
	/**
	 * Absolute path of the same temp file, read on Android N and later instead of the URI's path.
	 */
	String mTempFilePath;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Bundle.getLong yields 0 when call_id is absent.
		callId = getArguments().getLong("call_id");
		// May be null here; onActivityCreated replaces null with an empty list before anything
		// iterates it.
		attachs = (List<String>) getArguments().getSerializable("attach_pics");
		if (savedInstanceState != null) {
			mTempFileUri = (Uri) savedInstanceState.getParcelable("mTempFileUri");
			mTempFilePath = savedInstanceState.getString("mTempFilePath");
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Path and URI are saved together only once a URI exists, and onCreate restores both.
		if (mTempFileUri != null) {
			outState.putParcelable("mTempFileUri", mTempFileUri);
			outState.putString("mTempFilePath", mTempFilePath);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_upload_pic, null);
		gridView = (ExpandableHeightGridView) view.findViewById(R.id.gridview);
		ThemeUtil.applyTheme(view);
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Must come before refreshPic, which loops over attachs.
		if (attachs == null) attachs = new ArrayList<String>();
		initActionBar();
		refreshPic();
		
		// Long presses on picture tiles are consumed below, so this menu opens only from the EOF
		// tile, by long press or through the click handler.
		registerForContextMenu(gridView); //注册右键菜单    
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Only the trailing EOF tile responds to a tap; picture tiles ignore it.
				if ("EOF".equals(mItem.getItem(position).getData())) {
					getActivity().openContextMenu(view);
				}
			}
		});
		gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Positions below attachs.size() are picture tiles, and returning true consumes
				// the press so no context menu opens. With 2 pictures, positions 0 and 1 return
				// true and the EOF tile at 2 returns false.
				if (attachs.size() > position) {
					return true;
				}
				return false;
			}
		});
	}
	
	private void initActionBar() {
		ImageView mLeftView = (ImageView) getActivity().findViewById(R.id.left);
		mLeftView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				getFragmentManager().popBackStack();
			}
		});
		getActivity().setTitle(R.string.upload_picture);
	}
	
	private void refreshPic() {
		// Rebuilds from scratch each time: every URL in order, then the EOF marker, so the add
		// tile always sits last.
		mItem.clear();
		for (String url : attachs) {
			mItem.addItem(new PicItem(url));
		}
		mItem.addItem(new PicItem("EOF"));
		// Setting the adapter again makes the grid redraw from the refilled collection.
		gridView.setAdapter(mAdapter);
	}
	
	/**
	 * Grid cell holding either a picture URL or the literal "EOF" marker, which shows the upload
	 * drawable instead.
	 */
	public static class PicItem extends GenericListItem<String> {
		
		static final int LAYOUT = R.layout.cell_pic_item;

		public PicItem(String pic) {
			super(pic, LAYOUT, false);
		}
		
        @Override
		public boolean isInteractive() {
			return false;
		}
		
        @Override
        public void prepareView(View view) {
        	super.prepareView(view);
        	ImageView imageView = (ImageView) view.findViewById(R.id.image);
        	if ("EOF".equals(getData())) {
        		imageView.setImageResource(R.drawable.upload_pic);
        	} else {
        		// Any other value is treated as an image URL and handed to ImageManager.
        		ImageManager.imageLoader(getData(), imageView);
        	}
        }
	}
	
	@Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		// Item ids 1 and 2 are the cases switched on in onMenuItemClick, with this fragment as the
		// listener.
		MenuItem item = menu.add(Menu.NONE, 1, 1, R.string.take_photo);
        item.setOnMenuItemClickListener(this);
        item = menu.add(Menu.NONE, 2, 2, R.string.choose_album);
        item.setOnMenuItemClickListener(this);
    }

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		switch (item.getItemId()) {
			case 1: {
				// Create camera
                final File file = FileUtil.createTempFile(FileUtil.createFileName());
                mTempFilePath = file.getAbsolutePath();

				// On newer versions the camera and storage permissions are requested first and the
				// camera launches only from onGranted; older versions launch straight away.
				if(SystemServiceUtil.isGreaterThanTLevelM()){
					PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(getActivity(),
							new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE},
							new PermissionsResultAction(){
						@Override
						public void onGranted() {
							Intent takePhotoIntent = IntentUtil.createIntentCamera();
                            // The URI is assigned only when the camera actually launches.
                            mTempFileUri = FileUtil.getUriFromFile(getActivity(),file);
							takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, mTempFileUri);
							startActivityForResult(takePhotoIntent,TAKE_PHOTO_REQUEST);
						}

						@Override
						public void onDenied(String permission) {
							// Inserts the denied permission's name into the message_denied format
							// string.
							String message = String.format(Locale.getDefault(), getString(R.string.message_denied), permission);
							ToastUtil.showShort(getActivity(),message);
						}
					});
				}else{
					Intent takePhotoIntent = IntentUtil.createIntentCamera();
                    mTempFileUri = FileUtil.getUriFromFile(getActivity(),file);
					takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, mTempFileUri);
					startActivityForResult(takePhotoIntent, TAKE_PHOTO_REQUEST);
				}

			}
			break;

		case 2: {

			if (SystemServiceUtil.isGreaterThanTLevelM()){
				PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(getActivity(),
						new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
						new PermissionsResultAction() {
							@Override
							public void onGranted() {
								Intent choosePhotoIntent = IntentUtil.createIntentPhotoPicker();
								startActivityForResult(choosePhotoIntent, PICK_PHOTO_REQUEST);
							}

							@Override
							public void onDenied(String permission) {
								String message = String.format(Locale.getDefault(), getString(R.string.message_denied), permission);
								ToastUtil.showShort(getActivity(),message);
							}
						});
			}else{
				Intent choosePhotoIntent = IntentUtil.createIntentPhotoPicker();
				startActivityForResult(choosePhotoIntent, PICK_PHOTO_REQUEST);
			}
		}
			break;
		}
		// Returns false for both items, leaving the click unconsumed by this listener.
		return false;
	}
	
	private void uploadPic(String result) {
		// A blank path skips the upload entirely.
		if (!StringUtil.isBlank(result)) {
			UploadFile uploadFile = new UploadFile(result);
			// The call id is formatted into the endpoint, so call 42 posts to
			// "calls/42/uploadpic/".
			KKHVolleyClient.newConnection(String.format("calls/%s/uploadpic/", callId)).
					doUploadFile(new KKHIOAgent() {
						@Override
						public void success(JSONObject json) {
							ToastUtil.showMidShortView(getActivity(), R.drawable.ovl_tick_success, R.string.upload_pic_success);
							// Reads the stored URL from the pic object of the response, then
							// rebuilds the grid so the new tile appears just before EOF.
							String urlPath = json.optJSONObject("pic").optString("url");
							attachs.add(urlPath);
							refreshPic();
						}

						@Override
						public void failure(boolean isTimeout, int errorCode,
								String errorMsgToUser, JSONObject jsonObject) {
							// Base failure handling runs first, then a generic failure toast.
							super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
							ToastUtil.showShort(getActivity(), R.string.upload_pic_failed);
						}
					}, uploadFile);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Non-OK results are ignored, and the temp file is left in place.
		if (resultCode == Activity.RESULT_OK) {
			switch(requestCode) {
			case TAKE_PHOTO_REQUEST: {
				// No saved URI: fall back to the last file listed in the temp directory
				if (mTempFileUri == null) {
					String filePath = "";
					File file = FileUtil.getDir();
					if (file.exists()) {
						String[] fileNames = file.list();
						// Uses the name at the last index of the directory listing as the captured
						// photo.
						String fileName = fileNames[file.list().length-1];
						filePath = FileUtil.getLocalFilePath(fileName);
					}
					String result = BitmapUtil.saveAndCompressFile(filePath);
					uploadPic(result);

					// Deletes the raw capture; the upload was given the compressed copy named by
					// result.
					new File(filePath).delete();
				}else{
					if (mTempFileUri != null) {
						String result ;
						// On N and later the stored absolute path is read, otherwise the URI's
						// path; the same test picks which file is deleted afterwards.
						if (SystemServiceUtil.isGreaterThanLevelN()){
							result = BitmapUtil.saveAndCompressFile(mTempFilePath);
						}else{
							result = BitmapUtil.saveAndCompressFile(mTempFileUri.getPath());
						}
						uploadPic(result);
						if (SystemServiceUtil.isGreaterThanLevelN()) {
							new File(mTempFilePath).delete();
						}else {
							new File(mTempFileUri.getPath()).delete();
						}
					}
				}
				break;
			}
			case PICK_PHOTO_REQUEST:
				// Resolves the picked URI to a file path through the MediaStore DATA column. If
				// the query returns no cursor or no usable row, the URI's own path is used.
				Uri selectedImage = data.getData();
                String[] filePathColumn = {MediaStore.Images.Media.DATA};

                Cursor cursor = getActivity().getContentResolver()
                        .query(selectedImage, filePathColumn, null, null, null);
                String picturePath;
                if (cursor != null) {
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    // Both checks matter: moveToFirst is false on an empty cursor, and
                    // getColumnIndex returns -1 when DATA is absent.
                    picturePath = cursor.moveToFirst() && columnIndex >= 0
                            ? cursor.getString(columnIndex) : selectedImage.getPath();
                    // Closed on both outcomes, once the path string has been read.
                    cursor.close();
                } else {
                    picturePath = selectedImage.getPath();
                }
                // Unlike the camera branch, the picked source file is not deleted.
                String result = BitmapUtil.saveAndCompressFile(picturePath);
				uploadPic(result);
				break;
			default: 
				break;
			}
		}
	}
}
