/*
 * Lets a patient attach up to three medical-record pictures and a last-treatment time before a
 * consultation message is sent. Attached pictures live as saved file names in mDiseasePics, and
 * refreshPic rebuilds the grid from that list, adding an "EOF" add cell while fewer than three
 * exist. Tapping or long-pressing a cell records its position and kind, then the context menu
 * offers delete, camera or gallery. The chosen action starts an activity whose result
 * onActivityResult scales, saves under a fresh name and inserts into or replaces in the list. The
 * action-bar right button tags the disease on the server, posts SendMessagesEvent and finishes the
 * activity.
 */
package com.alvitra.patient.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.anthonycr.grant.PermissionsManager;
import com.anthonycr.grant.PermissionsResultAction;
import com.alvitra.patient.R;
import com.alvitra.patient.domain.ChooseTreatTimeEvent;
import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.domain.event.SendMessagesEvent;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.http.KKHVolleyClient;
import com.alvitra.patient.utility.BitmapUtil;
import com.alvitra.patient.utility.DateTimeUtil;
import com.alvitra.patient.utility.FileUtil;
import com.alvitra.patient.utility.ImageManager;
import com.alvitra.patient.utility.IntentUtil;
import com.alvitra.patient.utility.ResUtil;
import com.alvitra.patient.utility.StringUtil;
import com.alvitra.patient.utility.SystemServiceUtil;
import com.alvitra.patient.utility.ThemeUtil;
import com.alvitra.patient.utility.ToastUtil;
import com.alvitra.patient.view.ExpandableHeightGridView;
import com.alvitra.patient.widget.ComplexListItemCollection;
import com.alvitra.patient.widget.GenericListAdapter;
import com.alvitra.patient.widget.GenericListItem;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Implements OnMenuItemClickListener so each item built in onCreateContextMenu sends its click to
 * onMenuItemClick on this fragment.
 */
public class MedicalUploadPicFragment extends BaseFragment implements android.view.MenuItem.OnMenuItemClickListener
{
    /**
     * Request codes passed to startActivityForResult and switched on in onActivityResult to tell a
     * camera capture from a gallery pick.
     */
    final static int TAKE_PHOTO_REQUEST = 100;
    final static int PICK_PHOTO_REQUEST = 101;

    /**
     * Pattern for saved picture names: %d takes mConversationPk and %s a timestamp from
     * DateTimeUtil, so each save gets a name built from the current time.
     */
    static final String TMP_FILE_PATH_SEED = "message_%d_%s.jpg";
    /**
     * Holds the scaled bitmap between decoding and saving in onActivityResult.
     */
    Bitmap mTempBitmap;
    /**
     * Absolute path of the temp file handed to the camera; kept in the instance state so the
     * capture can still be found after the fragment is recreated.
     */
    String mTempFilePath;
    int mConversationPk;
    TextView mPicNumTxt;
    TextView mRight;
    TextView mChosenTimeView;
    ExpandableHeightGridView mGridView;
    /**
     * File names of the attached pictures in grid order; the add cell is offered only while fewer
     * than three exist.
     */
    ArrayList<String> mDiseasePics = new ArrayList<String>();

    /**
     * Grid cells backing mAdapter: one PicItem per picture plus the "EOF" add cell, refilled by
     * refreshPic.
     */
    ComplexListItemCollection<GenericListItem> mItems = new ComplexListItemCollection<GenericListItem>();
    GenericListAdapter mAdapter = new GenericListAdapter(mItems);

    long doctorId;
    String diseaseName;
    /**
     * URI given to the camera as EXTRA_OUTPUT; while it is null, onActivityResult looks for the
     * photo in FileUtil.getDir() instead.
     */
    Uri mTempFileUri;
    /**
     * Last treatment time delivered by ChooseTreatTimeEvent; copied into the date field in
     * onActivityCreated.
     */
    String chosenTime;
    View mLastTreatTime;

    /**
     * Grid position of the cell last tapped or long-pressed; onMenuItemClick and onActivityResult
     * use it as the index to delete or replace.
     */
    int currentPosition;
    /**
     * True when that cell is a real picture rather than the "EOF" add cell; it decides which menu
     * items exist and what their ids mean.
     */
    boolean hasDeleteView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // DOCTOR_ID defaults to 0 when absent; it goes into the tag request path in addTag.
        doctorId = getArguments().getLong("DOCTOR_ID", 0);
        diseaseName = getArguments().getString("DISEASE_NAME");
        // Restores the pending camera file and the selected cell, so a result that arrives after
        // recreation still reaches the right file and cell; the restored list replaces the initial
        // empty one.
        if (savedInstanceState != null) {
            mTempFileUri = (Uri) savedInstanceState.getParcelable("mTempFileUri");
            mTempFilePath = savedInstanceState.getString("mTempFilePath");
            mDiseasePics = savedInstanceState.getStringArrayList("mDiseasePics");
            currentPosition = savedInstanceState.getInt("currentPosition");
            hasDeleteView = savedInstanceState.getBoolean("hasDeleteView");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The URI is written only when set, so a restored null still means no camera URI was
        // assigned.
        if (mTempFileUri != null) {
            outState.putParcelable("mTempFileUri", mTempFileUri);
        }
        outState.putString("mTempFilePath", mTempFilePath);
        outState.putStringArrayList("mDiseasePics", mDiseasePics);
        outState.putInt("currentPosition", currentPosition);
        outState.putBoolean("hasDeleteView", hasDeleteView);
    }

    @Override
    public void onPause() {
        super.onPause();
        Bundle savedInstanceState = new Bundle();
        onSaveInstanceState(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_upload_medical_records_pic, null);
        ThemeUtil.applyTheme(v);

        mChosenTimeView = (TextView) v.findViewById(R.id.date);
        mLastTreatTime = v.findViewById(R.id.case_last_time_layout);
        mPicNumTxt = (TextView) v.findViewById(R.id.pic_num);
        mGridView = (ExpandableHeightGridView) v.findViewById(R.id.gridview);

        mChosenTimeView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // More than one cell means at least one real picture, because with none the grid
                // holds only the "EOF" cell; e.g. a blank date and 0 pictures give count 1, so the
                // button reads skip.
                boolean isNotAllBlank = StringUtil.isNotBlank(s.toString()) || mItems.count() > 1;
                setRightView(isNotAllBlank);
            }
        });

        mLastTreatTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current date text goes in as CHOSEN_TIME, and the transaction joins the back
                // stack so popping returns here; the picked value comes back through onEvent.
                Fragment fragment = new LastTreatTimeChooseFragment();
                Bundle bundle = new Bundle();
                bundle.putString("CHOSEN_TIME", mChosenTimeView.getText().toString());
                fragment.setArguments(bundle);
                getFragmentManager().beginTransaction().replace(R.id.main, fragment).addToBackStack(null).commit();
            }
        });

        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // A tap does the same bookkeeping as a long press and then opens the context menu
                // itself, which works because the grid is registered for it in onActivityCreated.
                currentPosition = position;
                if ("EOF".equals(mItems.getItem(position).getData())) {
                    hasDeleteView = false;
                } else {
                    hasDeleteView = true;
                }
                getActivity().openContextMenu(view);
            }
        });

        mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
            {
                // These fields must be set before the menu opens, since onCreateContextMenu reads
                // hasDeleteView to build it.
                currentPosition = position;
                if ("EOF".equals(mItems.getItem(position).getData())) {
                    hasDeleteView = false;
                } else {
                    hasDeleteView = true;
                }
                return false; // false 可以弹出 menu
            }
        });

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initActionBar();
        // chosenTime is set by onEvent while the time picker is showing; this view is rebuilt on
        // return, so applying it here fills the field and fires the TextWatcher.
        mChosenTimeView.setText(chosenTime);
        refreshPic();
        // Registering lets a long press open the menu and lets openContextMenu in the tap handler
        // work for grid cells.
        registerForContextMenu(mGridView);
    }

    private void initActionBar() {
        ImageView mLeft = (ImageView) getActivity().findViewById(R.id.left);
        mRight = (TextView) getActivity().findViewById(R.id.right);

        getActivity().setTitle(R.string.fill_the_materials);

        mLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });

        // The button starts as a grey skip; setRightView turns it into a green submit once there
        // is a date or a picture, and both labels run the same click handler.
        mRight.setVisibility(View.VISIBLE);
        mRight.setText(R.string.skip);
        mRight.setTextColor(ResUtil.getResources().getColor(R.color.text_gray));
        mRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // addTag sends its request without waiting for the reply; the event with disease
                // name, date text and picture names is posted and the activity finished straight
                // after.
                addTag();
                eventBus.post(new SendMessagesEvent(diseaseName, mChosenTimeView.getText().toString(), mDiseasePics));
                getActivity().finish();
            }
        });
    }

    private void addTag() {
        // The success callback is empty, so the tag reply has no effect on this screen.
        KKHIOAgent handler = new KKHIOAgent() {
            @Override
            public void success(JSONObject json) {

            }
        };
        // Example: doctorId 12 and patient pk 34 give doctors/12/followers/34/tags/add/.
        String path = String.format("doctors/%d/followers/%d/tags/add/", doctorId, Patient.getPK());
        KKHVolleyClient.newConnection(path).addParameter("name", diseaseName).doPost(handler);
    }

    private void refreshPic() {
        // Shows the count out of three, e.g. 2 pictures give (2/3).
        mPicNumTxt.setText(String.format("影像资料 (%d/3) :", mDiseasePics.size()));
        mItems.clear();
        for (String pic : mDiseasePics) {
            mItems.addItem(new PicItem(pic));
        }
        // The add cell appears only below three pictures: 2 pictures give 3 cells (2 plus EOF), 3
        // pictures give 3 cells with no add cell, so appending is offered only while fewer than
        // three exist.
        if (mItems.count() < 3) {
            mItems.addItem(new PicItem("EOF"));
        }
        // Setting the adapter again makes the grid redraw from the refilled mItems.
        mGridView.setAdapter(mAdapter);

        // Same rule as the TextWatcher, applied here so a change to the pictures also updates the
        // button.
        boolean isNotAllBlank = StringUtil.isNotBlank(mChosenTimeView.getText().toString()) || mItems.count() > 1;
        setRightView(isNotAllBlank);
    }

    private void setRightView(boolean isNotAllBlank) {
        if (isNotAllBlank) {
            mRight.setText(R.string.submit);
            mRight.setTextColor(ResUtil.getResources().getColor(R.color.apple_green));
        } else {
            mRight.setText(R.string.skip);
            mRight.setTextColor(ResUtil.getResources().getColor(R.color.text_gray));
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Ids shift with the delete item: on a picture cell the menu is delete=1, take photo=2,
        // album=3; on the add cell it is take photo=1, album=2. onMenuItemClick reads each id
        // together with hasDeleteView for this reason.
        int i = 0;
        if (hasDeleteView) {
            MenuItem item1 = menu.add(0, i + 1, i + 1, R.string.delete);
            item1.setOnMenuItemClickListener(this);
            i = 1;
        }
        MenuItem item2 = menu.add(0, i + 1, i + 1, R.string.take_photo);
        item2.setOnMenuItemClickListener(this);

        MenuItem item3 = menu.add(0, i + 2, i + 2, R.string.choose_album);
        item3.setOnMenuItemClickListener(this);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item)
    {
        switch(item.getItemId()) {
        // Id 1 means delete on a picture cell and take photo on the add cell.
        case 1:
            if (hasDeleteView) {
                MobclickAgent.onEvent(getActivity(), "Chat_Fill_Consulation_Info_Pic_Upload_Delete");
                // Removing by currentPosition works as a list index because picture cells come
                // before the EOF cell.
                mDiseasePics.remove(currentPosition);
                refreshPic();
            } else {
                MobclickAgent.onEvent(getActivity(), "Chat_Fill_Consulation_Info_Pic_Upload_Add");
                // The temp file is created before any permission check, and its absolute path is
                // stored so onActivityResult can read the photo back.
                final String filePath = String.format(TMP_FILE_PATH_SEED, mConversationPk, DateTimeUtil.dataToString(DateTimeUtil.fullDateFormatNoConn, new Date()));
                final File file = createCapturedTempBitmap(filePath);
                mTempFilePath = file.getAbsolutePath();

                // On newer API levels camera and storage permissions are requested first and the
                // camera is launched only from onGranted; older levels launch it directly.
                if (SystemServiceUtil.isGreaterThanTLevelM()) {
                    String[] permissions = new String[]{"android.permission.CAMERA", "android.permission.READ_EXTERNAL_STORAGE"};
                    PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(getActivity(), permissions, new PermissionsResultAction() {
                        @Override
                        public void onGranted() {
                            Intent intent = IntentUtil.createIntentCamera();
                            // The output URI is stored so onActivityResult knows a file was
                            // assigned to the capture.
                            mTempFileUri = FileUtil.getUriFromFile(getActivity(), file);
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, mTempFileUri);
                            try {
                                startActivityForResult(intent, TAKE_PHOTO_REQUEST);
                            } catch (Exception e) {
                                // If no camera activity can be started, the stack trace is printed
                                // and the screen stays as it was.
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onDenied(String permission) {
                            // The denied permission name is inserted into the message_denied text.
                            String message = String.format(Locale.getDefault(), getString(R.string.message_denied), permission);
                            ToastUtil.showShort(getActivity(), message);
                        }
                    });
                } else {
                    Intent intent = IntentUtil.createIntentCamera();
                    mTempFileUri = FileUtil.getUriFromFile(getActivity(), file);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, mTempFileUri);
                    try {
                        startActivityForResult(intent, TAKE_PHOTO_REQUEST);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            break;
        // Id 2 means take photo on a picture cell, whose result then replaces that picture, and
        // choose album on the add cell.
        case 2:
            MobclickAgent.onEvent(getActivity(), "Chat_Fill_Consulation_Info_Pic_Upload_Add");
            if (hasDeleteView) {
                final String filePath = String.format(TMP_FILE_PATH_SEED, mConversationPk, DateTimeUtil.dataToString(DateTimeUtil.fullDateFormatNoConn, new Date()));
                final File file = createCapturedTempBitmap(filePath);
                mTempFilePath = file.getAbsolutePath();

                if (SystemServiceUtil.isGreaterThanTLevelM()) {
                    String[] permissions = new String[]{"android.permission.CAMERA", "android.permission.READ_EXTERNAL_STORAGE"};
                    PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(getActivity(), permissions, new PermissionsResultAction() {
                        @Override
                        public void onGranted() {
                            Intent intent = IntentUtil.createIntentCamera();
                            mTempFileUri = FileUtil.getUriFromFile(getActivity(), file);
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, mTempFileUri);
                            try {
                                startActivityForResult(intent, TAKE_PHOTO_REQUEST);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onDenied(String permission) {
                            String message = String.format(Locale.getDefault(), getString(R.string.message_denied), permission);
                            ToastUtil.showShort(getActivity(), message);
                        }
                    });
                } else {
                    Intent intent = IntentUtil.createIntentCamera();
                    mTempFileUri = FileUtil.getUriFromFile(getActivity(), file);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, mTempFileUri);
                    try {
                        startActivityForResult(intent, TAKE_PHOTO_REQUEST);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // The gallery path needs only read-storage permission.
                if (SystemServiceUtil.isGreaterThanTLevelM()) {
                    String[] permissions = new String[]{"android.permission.READ_EXTERNAL_STORAGE"};
                    PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(getActivity(), permissions, new PermissionsResultAction() {
                        @Override
                        public void onGranted() {
                            Intent intent = IntentUtil.createIntentPhotoPicker();
                            startActivityForResult(intent, PICK_PHOTO_REQUEST);
                        }

                        @Override
                        public void onDenied(String permission) {
                            String message = String.format(Locale.getDefault(), getString(R.string.message_denied), permission);
                            ToastUtil.showShort(getActivity(), message);
                        }
                    });
                } else {
                    Intent intent = IntentUtil.createIntentPhotoPicker();
                    startActivityForResult(intent, PICK_PHOTO_REQUEST);
                }
            }
            break;
        // Id 3 exists only on a picture cell and picks from the gallery; the result replaces that
        // cell's picture.
        case 3:
            MobclickAgent.onEvent(getActivity(), "Chat_Fill_Consulation_Info_Pic_Upload_Add");
            if (SystemServiceUtil.isGreaterThanTLevelM()) {
                String[] permissions = new String[]{"android.permission.READ_EXTERNAL_STORAGE"};
                PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(getActivity(), permissions, new PermissionsResultAction() {
                    @Override
                    public void onGranted() {
                        Intent intent = IntentUtil.createIntentPhotoPicker();
                        startActivityForResult(intent, PICK_PHOTO_REQUEST);
                    }

                    @Override
                    public void onDenied(String permission) {
                        String message = String.format(Locale.getDefault(), getString(R.string.message_denied), permission);
                        ToastUtil.showShort(getActivity(), message);
                    }
                });
            } else {
                Intent intent = IntentUtil.createIntentPhotoPicker();
                startActivityForResult(intent, PICK_PHOTO_REQUEST);
            }
            break;
        default:
            break;
        }
        return false;
    }

    /**
     * Creates through FileUtil the file that the camera is told to write into.
     */
    File createCapturedTempBitmap(String filePath) {
        return FileUtil.createTempFile(filePath);
    }

    /**
     * Builds a name from TMP_FILE_PATH_SEED and the current time, the same pattern used for the
     * camera temp file.
     */
    private String createFileName() {
        return String.format(TMP_FILE_PATH_SEED, mConversationPk, DateTimeUtil.dataToString(DateTimeUtil.fullDateFormatNoConn, new Date()));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results leave the picture list untouched.
        if (resultCode == Activity.RESULT_OK) {
            String fileName = "";
            switch (requestCode) {
            case TAKE_PHOTO_REQUEST: {
                // Without a recorded URI the photo is taken from the last name that
                // FileUtil.getDir().list() returns; it is scaled, saved under a new name, and the
                // source file deleted.
                if (mTempFileUri == null) {
                    String localFilePath = "";
                    File file = FileUtil.getDir();
                    if (file.exists()) {
                        String[] keys = file.list();
                        localFilePath = FileUtil.getLocalFilePath(keys[file.list().length - 1]);
                    }
                    mTempBitmap = BitmapUtil.getScaledBitmap(localFilePath);
                    fileName = createFileName();
                    BitmapUtil.saveBitmapToSD(mTempBitmap, 80, fileName);
                    File delete = new File(localFilePath);
                    delete.delete();
                }
                if (mTempFileUri != null) {
                    // On the N-or-later branch the capture is read and deleted through
                    // mTempFilePath, otherwise through the URI's path; either way the temp file is
                    // removed once the scaled copy is saved under fileName.
                    if (SystemServiceUtil.isGreaterThanLevelN()) {
                        mTempBitmap = BitmapUtil.getScaledBitmap(mTempFilePath);
                    } else {
                        mTempBitmap = BitmapUtil.getScaledBitmap(mTempFileUri.getPath());
                    }
                    fileName = createFileName();
                    BitmapUtil.saveBitmapToSD(mTempBitmap, 80, fileName);
                    if (SystemServiceUtil.isGreaterThanLevelN()) {
                        File delete = new File(mTempFilePath);
                        delete.delete();
                    } else {
                        File delete = new File(mTempFileUri.getPath());
                        delete.delete();
                    }
                }
                // Replacing builds a new list where index currentPosition gets fileName, e.g. [a,
                // b, c] with currentPosition 1 becomes [a, new, c]; from the add cell the name is
                // appended instead.
                if (hasDeleteView) {
                    // 替换图片
                    ArrayList<String> temp = new ArrayList<>();
                    for (int i = 0; i < mDiseasePics.size(); i++) {
                        if (i == currentPosition) {
                            temp.add(fileName);
                        } else {
                            temp.add(mDiseasePics.get(i));
                        }
                    }
                    mDiseasePics = temp;
                } else {
                    mDiseasePics.add(fileName);
                }
                refreshPic();
            }
                break;
            case PICK_PHOTO_REQUEST: {
                // Resolves the picked URI to a file path through the MediaStore DATA column; if
                // the cursor is null, has no row, or lacks that column, the URI's own path is
                // used.
                Uri selectedImage = data.getData();
                String[] filePathColumn = { MediaStore.Images.Media.DATA };
                String picturePath;
                Cursor cursor = getActivity().getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                if (cursor != null) {
                    try {
                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        picturePath = cursor.moveToFirst() && columnIndex >= 0 ? cursor.getString(columnIndex) : selectedImage.getPath();
                    } finally {
                        cursor.close();
                    }
                } else {
                    picturePath = selectedImage.getPath();
                }
                // Unlike the camera path, the picked original is kept; only a scaled copy under a
                // new name joins the list.
                mTempBitmap = BitmapUtil.getScaledBitmap(picturePath);
                fileName = createFileName();
                BitmapUtil.saveBitmapToSD(mTempBitmap, 80, fileName);

                // Same replace-or-append rule as the camera result, keyed on the cell that opened
                // the menu.
                if (hasDeleteView) {
                    // 替换图片
                    ArrayList<String> temp = new ArrayList<>();
                    for (int i = 0; i < mDiseasePics.size(); i++) {
                        if (i == currentPosition) {
                            temp.add(fileName);
                        } else {
                            temp.add(mDiseasePics.get(i));
                        }
                    }
                    mDiseasePics = temp;
                } else {
                    mDiseasePics.add(fileName);
                }
                refreshPic();
            }
                break;
            default:
                break;
            }
        }
    }

    /**
     * Event handler for the time picker's choice; it only stores the value, and onActivityCreated
     * shows it when this view is rebuilt.
     */
    public void onEvent(ChooseTreatTimeEvent event) {
        chosenTime = event.getTreatTime();
    }

    /**
     * Grid cell whose data is either a saved picture name or the "EOF" marker for the add button.
     */
    public class PicItem extends GenericListItem<String> {
        static final int LAYOUT = R.layout.cell_pic_item;

        public PicItem(String data) {
            super(data, LAYOUT, false);
        }

        @Override
        public boolean isInteractive() {
            return false;
        }

        @Override
        public void prepareView(View view) {
            super.prepareView(view);
            ImageView image = (ImageView) view.findViewById(R.id.image);
            // The EOF marker shows the upload icon; any other data is passed to ImageManager as
            // the image to load into the cell.
            if ("EOF".equals(getData())) {
                image.setImageResource(R.drawable.upload_pic);
            } else {
                ImageManager.imageLoader(getData(), image);
            }
        }
    }
}
