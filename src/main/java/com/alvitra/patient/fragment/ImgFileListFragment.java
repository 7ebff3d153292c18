/*
 * Lists the local image folders as an overlay inside ImgFileDetailFragment and reports the tapped
 * folder back to it. onCreate reads that fragment from getTargetFragment and the folder list from
 * the "list" argument; the detail fragment sets both before committing this one. onActivityCreated
 * turns each folder into a row holding its image count, first image path and name. A row click
 * calls setFileList on the target with the row position and pops this fragment, while onDestroy
 * hides the target's panel whichever way this fragment goes away.
 */
package com.alvitra.patient.fragment;

import android.graphics.Bitmap;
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
import com.alvitra.patient.utility.ThemeUtil;
import com.alvitra.patient.widget.ComplexListItemCollection;
import com.alvitra.patient.widget.GenericListAdapter;
import com.alvitra.patient.widget.GenericListItem;
import com.alvitra.patient.widget.IImgCallBack;

import java.util.HashMap;
import java.util.List;

public class ImgFileListFragment  extends BaseListFragment {

    ComplexListItemCollection<GenericListItem> mItems = new ComplexListItemCollection<GenericListItem>();
    GenericListAdapter mAdapter = new GenericListAdapter(mItems);
    ImgFileDetailFragment fragment;
    ImageFileUtil util;
    List<FileTraversal> localList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Relies on ImgFileDetailFragment having called setTargetFragment on this fragment. The
        // row click and onDestroy both call through this reference.
        fragment = (ImgFileDetailFragment) getTargetFragment();
        localList = getArguments().getParcelableArrayList("list");
        util = new ImageFileUtil(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_list, null);
        ThemeUtil.applyTheme(view);
        return view;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mItems.clear();
        // Rows are added in list order, so a row's position matches the index that setFileList
        // uses.
        if (localList != null) {
            for (int i = 0; i < localList.size(); i++) {
                HashMap<String, String> map = new HashMap<String, String>();
                // The count label is the number of images plus a suffix, so a folder of 12 images
                // shows "12张".
                map.put("filecount", localList.get(i).getFileContent().size() + "张");
                // The folder's first image serves as its cover picture.
                String imgPath = localList.get(i).getFileContent().get(0) == null ? null : localList.get(i).getFileContent().get(0);
                map.put("imgpath", imgPath);
                map.put("filename", localList.get(i).getFilename());
                mItems.addItem(new ListItem(map));
            }
        }

        setListAdapter(mAdapter);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        fragment.setFileList(position);
        getFragmentManager().popBackStack();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Hides the overlay panel in the detail fragment when this fragment is destroyed, whether
        // by a row click, the folder label or Back.
        fragment.mFolderListView.setVisibility(View.GONE);
    }

    class ListItem extends GenericListItem<HashMap<String, String>> {
        static final int LAYOUT = R.layout.img_folder_adapter;

        /**
         * Allocates a new item with the specified data and layout resource
         * identifier.
         */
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
            ImageView filePhoto = (ImageView) view.findViewById(R.id.filephoto_imgview);
            final TextView fileName = (TextView) view.findViewById(R.id.filename_textview);
            TextView fileCount = (TextView) view.findViewById(R.id.filecount_textview);
            // The cover is loaded through imgExcute, whose callback puts the resulting bitmap into
            // the ImageView it is handed.
            util.imgExcute(filePhoto, new IImgCallBack() {
                @Override
                public void resultImgCall(ImageView imageView, Bitmap bitmap) {
                    imageView.setImageBitmap(bitmap);
                }
            }, getData().get("imgpath"));
            fileName.setText(getData().get("filename"));
            fileCount.setText(getData().get("filecount"));
        }
    }
}
