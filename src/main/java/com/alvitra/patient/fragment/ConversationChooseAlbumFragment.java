/*
 * Lists the photo folders found by the picker grid so the user can switch folder; each folder
 * becomes a row showing its first image, its name and its photo count. The folder list arrives in
 * the arguments and the grid is reached as the target fragment. Tapping a row tells the grid to
 * load that folder by position, then pops this list off the back stack. When the list is destroyed
 * it hides the grid's folder-list container again.
 */
package com.alvitra.patient.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvitra.patient.R;
import com.alvitra.patient.model.FileTraversal;
import com.alvitra.patient.utility.ImageFileUtil;
import com.alvitra.patient.utility.ImageManager;
import com.alvitra.patient.utility.ThemeUtil;
import com.alvitra.patient.widget.GenericListAdapter;
import com.alvitra.patient.widget.GenericListItem;
import com.alvitra.patient.widget.SimpleListItemCollection;

import java.util.HashMap;
import java.util.List;

public class ConversationChooseAlbumFragment extends
		BaseListFragment{


	ConversationChoosePicsFragment fragment;
	List<FileTraversal> localList;
	ImageFileUtil util;
	SimpleListItemCollection<GenericListItem> mItems = new SimpleListItemCollection<GenericListItem>();
	GenericListAdapter mAdapter = new GenericListAdapter(mItems);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The "list" key must match the one ConversationChoosePicsFragment puts into the arguments
		// bundle. The grid is its target fragment, which the fragment manager gives back after a
		// recreation too; a parcelled copy of it would have no views.
		fragment = (ConversationChoosePicsFragment) getTargetFragment();
		localList = getArguments().getParcelableArrayList("list");
		util = new ImageFileUtil(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_list, null);
		ThemeUtil.applyTheme(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Cleared first because onActivityCreated can run again for the same fragment instance,
		// while the item collection is a field that outlives the view.
		mItems.clear();
		if(localList != null){
			for (int i=0; i < localList.size(); i++) {
				HashMap<String, String> data = new HashMap<String, String>();
				// Row values are kept as strings; a folder of 12 images shows 12 followed by the
				// photo-count suffix.
				data.put("filecount", localList.get(i).getFileContent().size()+"张");
				data.put("imgpath", localList.get(i).getFileContent().get(0) == null ? null : localList.get(i).getFileContent().get(0));
				data.put("filename", localList.get(i).getFilename());
				mItems.addItem(new ListItem(data));
			}
		}
		setListAdapter(mAdapter);
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Rows are added in localList order, and the grid indexes its own copy of the same list,
		// so the clicked position selects the matching folder there.
		fragment.setFileList(position);
		getFragmentManager().popBackStack();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Runs on a back-stack pop as well as after a row click, so the container is hidden
		// however the list goes away.
		fragment.mFolderListView.setVisibility(View.GONE);
	}

	class ListItem extends GenericListItem<HashMap<String, String>> {

		static final int LAYOUT =R.layout.img_folder_adapter;

		public ListItem(HashMap<String, String> data) {
			super(data, LAYOUT, false);
		}

		@Override
		public boolean isInteractive() {
			return false;
		}

		@Override
		public void prepareView(View view) {
			super.prepareView(view);
			ImageView filePhoto = (ImageView)view.findViewById(R.id.filephoto_imgview);
			TextView fileName = (TextView)view.findViewById(R.id.filename_textview);
			TextView fileCount = (TextView)view.findViewById(R.id.filecount_textview);

			// The folder's first image path serves as its thumbnail.
			ImageManager.imageLoader(getData().get("imgpath"), filePhoto, true);
			fileName.setText(getData().get("filename"));
			fileCount.setText(getData().get("filecount"));
		}
	}
}
