/*
 * Lets the user pick photos from local image folders and send them into a conversation.
 * initActionBar takes over the activity's left, title and right views, then initImageLoader reads
 * the folder list and fills the grid from the first folder. Tapping the folder label opens
 * ImgFileListFragment in an overlay panel, and that fragment calls setFileList to switch folders.
 * Each grid cell toggles its path in choiceImages and updates the send button. The send button
 * writes a scaled copy of every chosen file, posts their names in a SendMessagesEvent and leaves
 * this screen.
 */
package com.alvitra.patient.fragment;

import android.app.Fragment;
import android.graphics.Bitmap;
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

import cn.salesuite.saf.eventbus.EventBus;

import com.alvitra.patient.R;
import com.alvitra.patient.domain.event.SendMessagesEvent;
import com.alvitra.patient.model.FileTraversal;
import com.alvitra.patient.util.EventBusManager;
import com.alvitra.patient.utility.BitmapUtil;
import com.alvitra.patient.utility.DataUtil;
import com.alvitra.patient.utility.DateTimeUtil;
import com.alvitra.patient.utility.ImageFileUtil;
import com.alvitra.patient.utility.ImageManager;
import com.alvitra.patient.utility.ThemeUtil;
import com.alvitra.patient.view.ExpandableHeightGridView;
import com.alvitra.patient.widget.ComplexListItemCollection;
import com.alvitra.patient.widget.GenericListAdapter;
import com.alvitra.patient.widget.GenericListItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ImgFileDetailFragment extends BaseFragment implements Parcelable {

    TextView mRightView;
    TextView mTitleView, mFolderName;
    View mFolderListView;

    ExpandableHeightGridView mGridView;
    ComplexListItemCollection<GenericListItem> mItems = new ComplexListItemCollection<GenericListItem>();
    GenericListAdapter mAdapter = new GenericListAdapter(mItems);
    ImageFileUtil util;
    FileTraversal fileTraversal;
    List<FileTraversal> localList;
    /**
     * Number of currently ticked cells. It is raised and lowered together with additions to and
     * removals from choiceImages, and it drives the send button's enabled state and label.
     */
    int choiceCount = 0;
    int mDoctorId, mConversationPk;
    /**
     * Chosen image paths. Because the set is keyed by path, picks survive switching folders and
     * are restored when grid cells are redrawn.
     */
    Set<String> choiceImages = new HashSet<String>();
    private final static int SIZE = 200;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resets the selection state so a recreated fragment starts with nothing chosen.
        choiceCount = 0;
        choiceImages = new HashSet<String>();
        mDoctorId = getArguments().getInt("DOCTOR_ID", 0);
        mConversationPk = getArguments().getInt("conversation_pk");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.photo_grally, null);
        mGridView = (ExpandableHeightGridView) view.findViewById(R.id.grid_view);
        mFolderName = (TextView) view.findViewById(R.id.folder_name);
        mFolderListView = view.findViewById(R.id.folder_list_view);
        ThemeUtil.applyTheme(view);
        return view;
    }

    @SuppressWarnings("static-access")
    private void initImageLoader() {
        util = new ImageFileUtil(getActivity());
        localList = util.LocalImgFileList();
        // With no folders, the grid is bound to an empty adapter and the label shows a message
        // suggesting taking a photo instead. The folder label click then does nothing, because it
        // also checks localList.
        if (!localList.isEmpty()) {
            fileTraversal = localList.get(0);
            mItems.clear();
            for(String imgPath : fileTraversal.getFileContent()){
                mItems.addItem(new ListItem(imgPath));
            }
        } else {
            mFolderName.setText("相册中没有照片，您可以选择拍照上传！");
        }
        mGridView.setAdapter(mAdapter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initActionBar must run first, since grid cell clicks later write to mRightView.
        initActionBar();
        initImageLoader();

        mFolderName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!localList.isEmpty()) {
                    // The panel's visibility doubles as the open/closed flag: hidden means open
                    // the folder list, shown means hide the panel and pop the list off the back
                    // stack.
                    if (mFolderListView.getVisibility() == View.GONE) {
                        mFolderListView.setVisibility(View.VISIBLE);
                        Fragment fragment = new ImgFileListFragment();
                        Bundle args = new Bundle();
                        // The cast on the next line requires LocalImgFileList to return an
                        // ArrayList.
                        args.putParcelableArrayList("list", (ArrayList<? extends Parcelable>) localList);
                        fragment.setArguments(args);
                        // This fragment is the list's target, so it can call setFileList on it,
                        // also after a recreation.
                        fragment.setTargetFragment(ImgFileDetailFragment.this, 0);
                        getFragmentManager().beginTransaction().replace(R.id.folder_list, fragment).addToBackStack(null).commit();
                    } else {
                        mFolderListView.setVisibility(View.GONE);
                        getFragmentManager().popBackStack();
                    }

                }


            }
        });

        // Swallow touches so they do not reach the grid beneath the folder list
        mFolderListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

    }

    private void initActionBar() {
        TextView mLeftView = (TextView) getActivity().findViewById(R.id.left);
        mTitleView = (TextView) getActivity().findViewById(R.id.title);
        mRightView = (TextView) getActivity().findViewById(R.id.right);

        mLeftView.setText(R.string.back);
        mLeftView.setVisibility(View.VISIBLE);
        mLeftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the folder panel and pops the top back-stack entry, which removes the
                // folder list when it is open.
                mFolderListView.setVisibility(View.GONE);
                getFragmentManager().popBackStack();
            }
        });

        mRightView.setText("发送");
        mRightView.setVisibility(View.VISIBLE);
        // Stays disabled until at least one image is ticked.
        mRightView.setEnabled(false);
        mRightView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<String> images = new ArrayList<String>();
                // Iterates the HashSet, so images are sent in set order rather than the order they
                // were picked. Each file is scaled, saved with quality 80 under a new name, and
                // that name is collected.
                for (String filePath : choiceImages) {
                    Bitmap bitmap = BitmapUtil.getScaledBitmap(filePath);
                    String fileName = createFileName();
                    BitmapUtil.saveBitmapToSD(bitmap, 80, fileName);
                    images.add(fileName);
                }
                EventBus eventBus = EventBusManager.getInstance();
                // Listeners registered on the shared event bus receive the saved file names. The
                // pop that follows leaves the picker.
                eventBus.post(new SendMessagesEvent(images));
                getFragmentManager().popBackStack();
            }
        });
    }

    private String createFileName() {
        // Combines the conversation pk with a timestamp and a number from
        // DataUtil.getRandomNegative(10000). Conversation 42, for example, yields a name of the
        // form message_42_<timestamp><number>.jpg, and the extra number lowers the chance that
        // images saved with the same timestamp share a name.
        return String.format("message_%d_%s.jpg", mConversationPk,
            DateTimeUtil.dataToString(DateTimeUtil.fullDateFormatNoConn, new Date()) + DataUtil.getRandomNegative(10000));

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }

    /**
     * Called by ImgFileListFragment with the tapped row's position, which equals the index in
     * localList because that fragment builds its rows from the same list in order. It replaces the
     * grid contents with the chosen folder's images and shows the folder name in both the title
     * and the folder label.
     */
    public void setFileList(int position){
        mFolderListView.setVisibility(View.GONE);
        fileTraversal = localList.get(position);
        mTitleView.setText(fileTraversal.getFilename());
        mFolderName.setText(fileTraversal.getFilename());
        mItems.clear();

        for(String imgPath : fileTraversal.getFileContent()){
            mItems.addItem(new ListItem(imgPath));
        }
        mGridView.setAdapter(mAdapter);
    }

    /**
     * Grid cell for one image path. isInteractive returns false, so taps are handled by the click
     * listener that prepareView sets on the cell view.
     */
    class ListItem extends GenericListItem<String> {
        static final int LAYOUT = R.layout.imgs_item;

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

            final ImageView imageView = (ImageView) view.findViewById(R.id.imageView1);
            final CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox1);

            ImageManager.imageLoader(getData(), imageView, true);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The checkbox state decides the direction: a ticked cell is unticked and its
                    // path removed, and an unticked cell is ticked and its path added.
                    if (checkBox.isChecked()) {
                        choiceCount--;
                        checkBox.setChecked(false);
                        choiceImages.remove(getData());
                    } else {
                        choiceCount++;
                        checkBox.setChecked(true);
                        choiceImages.add(getData());
                    }

                    // With three images picked, the button is enabled and its label includes the
                    // count 3. When the count falls back to zero, it returns to the plain,
                    // disabled label.
                    if (choiceCount == 0) {
                        mRightView.setEnabled(false);
                        mRightView.setText("发送");
                    } else {
                        mRightView.setEnabled(true);
                        mRightView.setText(String.format("发送(%d)张", choiceCount));
                    }

                }
            });

            // Cell views are reused for other paths, so the checkbox is reset from choiceImages
            // each time a cell is bound.
            if (choiceImages.contains(getData())) {
                checkBox.setChecked(true);
            } else {
                checkBox.setChecked(false);
            }

        }
    }
}
