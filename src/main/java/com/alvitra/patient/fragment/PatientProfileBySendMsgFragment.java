/*
 * Lets the patient fill in a basic profile (avatar, name, birth year, sex and region) and save it
 * to the server. onActivityCreated either uses the current Patient as it is or fetches it first,
 * and then initViews fills every field and wires the listeners. The Save button is enabled only
 * while all four text and spinner fields hold a real choice, and saving posts the update and
 * finishes the activity. The avatar flow goes from a context menu to the camera or the gallery,
 * then to onActivityResult, which compresses the image and calls uploadPatientPic. The pending
 * camera file's URI and path survive recreation through the saved instance state.
 */
package com.alvitra.patient.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import cn.salesuite.saf.utils.DateHelper;
import cn.salesuite.saf.utils.JodaUtils;

import com.anthonycr.grant.PermissionsManager;
import com.anthonycr.grant.PermissionsResultAction;
import com.alvitra.patient.MyApplication;
import com.alvitra.patient.R;
import com.alvitra.patient.dialog.LoadingDialogFragment;
import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.http.KKHVolleyClient;
import com.alvitra.patient.model.Region;
import com.alvitra.patient.model.UploadFile;
import com.alvitra.patient.ui.RoundedImageView;
import com.alvitra.patient.utility.BitmapUtil;
import com.alvitra.patient.utility.FileUtil;
import com.alvitra.patient.utility.ImageManager;
import com.alvitra.patient.utility.IntentUtil;
import com.alvitra.patient.utility.MyHandlerManager;
import com.alvitra.patient.utility.StringUtil;
import com.alvitra.patient.utility.SystemServiceUtil;
import com.alvitra.patient.utility.ThemeUtil;
import com.alvitra.patient.utility.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Implements OnMenuItemClickListener so the two avatar context-menu items created in
 * onCreateContextMenu call back into onMenuItemClick.
 */
public class PatientProfileBySendMsgFragment extends BaseFragment implements MenuItem.OnMenuItemClickListener {
    /**
     * Request codes for startActivityForResult, so that onActivityResult can tell a camera capture
     * from a gallery pick.
     */
    public static final int TAKE_PHOTO_REQUEST = 100;
    public static final int PICK_PHOTO_REQUEST = 101;
    RoundedImageView patientPicView;
    EditText nameView;
    View mYearOfBirthView;
    View mSexView;
    View mRegionView;
    Spinner mBirthSpinner;
    Spinner mSexSpinner;
    Spinner mRegionSpinner;
    /**
     * Year strings backing mBirthSpinner: a placeholder at index 0, then the current year, then
     * the earlier years in descending order.
     */
    private List<String> birthList;
    private ArrayAdapter<String> birthAdapter;
    private ArrayAdapter sexAdapter;

    /**
     * Only element 0 is read, in postPatientDetail: a sex selection equal to it is sent as "M",
     * and any other selection is sent as "F".
     */
    String[] genderArr = {"男", "女"};
    /**
     * The Spinner fires onItemSelected when an adapter or selection is set in code. These flags
     * skip the analytics event for that first callback so only later selections are logged.
     */
    boolean isFirstBirthSelect = true;
    boolean isFirstSexSelect = true;
    boolean isFirstRegionSelect = true;
    LinearLayout avatarLayout;
    Button saveBtn;
    /**
     * Set only when the camera is launched. onActivityResult reads it to find the captured file,
     * and onSaveInstanceState persists it.
     */
    private Uri mTempFileUri;
    /**
     * Absolute path of the temp file, assigned as soon as the Take Photo item is chosen, before
     * any permission prompt.
     */
    String mTempFilePath;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frag_patient_profile_by_send_msg, null);
        ThemeUtil.applyTheme(rootView);
        if (savedInstanceState != null) {
            // The camera app may run while this fragment is destroyed. The output URI and path are
            // restored here so TAKE_PHOTO_REQUEST can still locate the capture.
            mTempFileUri = savedInstanceState.getParcelable("mTempFileUri");
            mTempFilePath = savedInstanceState.getString("mTempFilePath");
        }
        patientPicView = (RoundedImageView) rootView.findViewById(R.id.patient_pic);
        nameView = (EditText) rootView.findViewById(R.id.name);
        mYearOfBirthView = rootView.findViewById(R.id.year_of_birth_layout);
        mSexView = rootView.findViewById(R.id.sex_layout);
        mRegionView = rootView.findViewById(R.id.region_layout);
        mBirthSpinner = (Spinner) rootView.findViewById(R.id.birth);
        mSexSpinner = (Spinner) rootView.findViewById(R.id.sex);
        mRegionSpinner = (Spinner) rootView.findViewById(R.id.region);
        avatarLayout = (LinearLayout) rootView.findViewById(R.id.avatar_layout);
        saveBtn = (Button) rootView.findViewById(R.id.save_btn);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initActionBar();
        // A nonzero ts is taken to mean the current Patient already holds loaded data. Otherwise
        // the details are fetched, and initViews runs from the response, so either path calls
        // initViews once.
        if (0 != Patient.currentPatient().getTs()) {
            initViews();
        } else {
            getPatientDetail();
        }
    }

    private void getPatientDetail() {
        // GETs the patient's record under a LoadingDialogFragment, copies the JSON into
        // Patient.currentPatient() and only then builds the views from it.
        KKHVolleyClient.newConnection(String.format("patients/%d/", Patient.getPK()))
                .doGet(
                new KKHIOAgent(getFragmentManager(), LoadingDialogFragment.class) {
                    @Override
                    public void success(JSONObject json) {
                        Patient patient = Patient.currentPatient();
                        patient.set(json);
                        initViews();
                    }
                });
    }

    private void initActionBar() {
        getActivity().setTitle(R.string.complete_basic_information);

        // The back arrow is looked up in the activity's view tree, not in this fragment's root,
        // and it closes the whole activity.
        ImageView mLeftView = (ImageView) getActivity().findViewById(R.id.left);
        mLeftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        });
    }

    /**
     * Fills each field from the current Patient and falls back to the MyApplication wx* values
     * when a patient value is blank. It then installs the listeners that keep the Save button in
     * sync, and finally sets the button's initial state.
     */
    private void initViews() {
        Patient patient = Patient.currentPatient();

        // Avatar priority is the patient's picUrl, then MyApplication's wxPicUrl, then the default
        // drawable. Each load also uses that drawable as its placeholder.
        if (StringUtil.isNotBlank(patient.getPicUrl())) {
            ImageManager.imageLoader(patient.getPicUrl(), patientPicView, R.drawable.ic_headpic_pat_default);
        } else if (StringUtil.isNotBlank((MyApplication.getInstance().wxPicUrl))) {
            ImageManager.imageLoader(MyApplication.getInstance().wxPicUrl, patientPicView, R.drawable.ic_headpic_pat_default);
        } else {
            patientPicView.setImageResource(R.drawable.ic_headpic_pat_default);
        }

        nameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(getActivity(), "Patient_Info_Name_Input_Select");
            }
        });
        nameView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Save rule used by every listener: non-empty name, sex and birth positions not 0,
                // and region position above 0. Region uses <= 0 because its adapter arrives
                // asynchronously, and until then getSelectedItemPosition returns INVALID_POSITION
                // (-1).
                if (s.length() == 0 || mSexSpinner.getSelectedItemPosition() == 0 ||
                        mBirthSpinner.getSelectedItemPosition() == 0 || mRegionSpinner.getSelectedItemPosition() <= 0)
                    saveBtn.setEnabled(false);
                else
                    saveBtn.setEnabled(true);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Registration is required for openContextMenu below to show the menu that
        // onCreateContextMenu builds for this view.
        registerForContextMenu(avatarLayout);
        avatarLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(getActivity(), "Patient_Info_Header_Input_Select");
                getActivity().openContextMenu(v);
            }
        });
        // An existing name gets the cursor placed after its last character. Otherwise the name is
        // prefilled from wxName, which may itself be empty.
        if (StringUtil.isNotBlank(patient.getName())) {
            nameView.setText(patient.getName());
            nameView.setSelection(patient.getName().length());
        } else {
            nameView.setText(MyApplication.getInstance().wxName);
        }

        // year is reused below to turn the patient's birth year into a spinner index.
        String curYear = JodaUtils.getCurrentYear();
        int year = Integer.parseInt(curYear);
        Date now = new Date();
        // init birth list
        birthList = new ArrayList<>();
        birthList.add("未知");
        // 包括本年
        birthList.add(curYear);
        // With current year Y, count is 1919 - Y and i runs from -1 down to 1920 - Y, so the years
        // added after Y go down to 1920. For example, if Y were 2000, i would run from -1 to -80,
        // adding 1999 through 1920 and giving a list of 83 entries.
        for (int i = -1, count = (1919 - year); i > count; i--) {
            Date date = JodaUtils.addYear(now, i);
            String year_ = DateHelper.format(date, "yyyy");
            birthList.add(year_);
        }
        // Tapping the whole row opens the spinner's dropdown, so the label area is clickable as
        // well as the spinner itself.
        mYearOfBirthView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBirthSpinner.performClick();
            }
        });
        mSexView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSexSpinner.performClick();
            }
        });
        mRegionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mRegionSpinner.performClick();
            }
        });
        birthAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item,
                birthList.toArray(new String[birthList.size()]));
        birthAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mBirthSpinner.setAdapter(birthAdapter);
        if (patient.getYearofbirth() != 0) {
            // Index 1 holds the current year, so the birth year's index is (year - birth year) +
            // 1. For example, a patient born 30 years before the current year gets index 31.
            int position = year - patient.getYearofbirth();
            mBirthSpinner.setSelection(position + 1);
        }
        mBirthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {
                // A null view means no row view was bound for this selection, so both the styling
                // and the first-select flag wait for a callback that has one.
                if (view != null) {
                    if (!isFirstBirthSelect) {
                        MobclickAgent.onEvent(getActivity(), "Patient_Info_YearOfBirth_Input_Select");
                    }
                    isFirstBirthSelect = false;
                    TextView v = (TextView) view;
                    // Restyles the closed spinner's row view on each selection so it matches the
                    // region spinner's look from bindSpinner.
                    v.setTextColor(getResources().getColor(R.color.text_gray));
                    v.setTextSize(18);
                    if (StringUtil.isBlank(nameView.getText()) || mSexSpinner.getSelectedItemPosition() == 0
                            || position == 0 || mRegionSpinner.getSelectedItemPosition() <= 0)
                        saveBtn.setEnabled(false);
                    else
                        saveBtn.setEnabled(true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Positions 1 and 2 of sex_array are the ones selected for the two sexes, and position 0
        // is treated as "not chosen" by the save rule.
        sexAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.sex_array, android.R.layout.simple_spinner_item);
        sexAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSexSpinner.setAdapter(sexAdapter);

        //init sex
        if (StringUtil.isNotBlank(patient.getSex())) {
            // The stored Chinese values map to positions 1 and 2. The wxSex fallback uses the
            // codes "M" and "F" instead. Any other value leaves the default selection.
            if (patient.getSex().equals("男"))
                mSexSpinner.setSelection(1);
            else if (patient.getSex().equals("女"))
                mSexSpinner.setSelection(2);
        } else {
            if ("M".equals(MyApplication.getInstance().wxSex))
                mSexSpinner.setSelection(1);
            else if ("F".equals(MyApplication.getInstance().wxSex))
                mSexSpinner.setSelection(2);
        }
        mSexSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {
                // Unlike the birth listener, this one clears its first-select flag even when view
                // is null. Only the styling and the save rule are skipped then.
                TextView v = (TextView) view;
                if (!isFirstSexSelect) {
                    MobclickAgent.onEvent(getActivity(), "Patient_Info_Gender_Input_Select");
                }
                isFirstSexSelect = false;

                if (view != null) {
                    v.setTextColor(getResources().getColor(R.color.text_gray));
                    v.setTextSize(18);
                    if (StringUtil.isBlank(nameView.getText()) || position == 0
                            || mBirthSpinner.getSelectedItemPosition() == 0 || mRegionSpinner.getSelectedItemPosition() <= 0)
                        saveBtn.setEnabled(false);
                    else
                        saveBtn.setEnabled(true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The request completes after initViews returns, so the region listener below is already
        // installed when the response sets the adapter and selection. isFirstRegionSelect keeps
        // that programmatic selection out of the analytics.
        getRegions();
        mRegionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {
                if (!isFirstRegionSelect) {
                    MobclickAgent.onEvent(getActivity(), "Patient_Info_Province_Input_Select");
                }
                isFirstRegionSelect = false;

                // This listener has no null-view check, because it only reads positions and does
                // not touch the row view.
                if (StringUtil.isBlank(nameView.getText()) || mSexSpinner.getSelectedItemPosition() == 0 ||
                        mBirthSpinner.getSelectedItemPosition() == 0 || position == 0)
                    saveBtn.setEnabled(false);
                else
                    saveBtn.setEnabled(true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(getActivity(), "Register_Save_Button");
                // The keyboard is hidden before posting so that it does not stay over the loading
                // dialog or the closing activity.
                SystemServiceUtil.getInputMethodManager().hideSoftInputFromWindow(nameView.getWindowToken(), 0);
                postPatientDetail();
            }
        });

        // The listeners fire only on later changes, so the button's state for the prefilled values
        // is computed once here.
        if (StringUtil.isBlank(nameView.getText()) || mSexSpinner.getSelectedItemPosition() == 0 ||
                mBirthSpinner.getSelectedItemPosition() == 0 || mRegionSpinner.getSelectedItemPosition() <= 0)
            saveBtn.setEnabled(false);
        else
            saveBtn.setEnabled(true);
    }

    /**
     * Sends name, gender code, birth-year string and region pk. It relies on the Save rule, which
     * guarantees a non-placeholder selection in each spinner. On success the response replaces the
     * current Patient's fields, the profile status is set to false, and the activity is finished
     * through myHandler.
     */
    private void postPatientDetail() {
        String gender;
        // Compares the displayed sex text with genderArr[0], so the sex_array entries must match
        // that string for "M" to be sent.
        if (genderArr[0].equals(mSexSpinner.getSelectedItem().toString())) {
            gender = "M";
        } else {
            gender = "F";
        }
        KKHVolleyClient.newConnection(String.format("patients/%d/update/", Patient.getPK()))
                .addParameter("name", nameView.getText().toString())
                .addParameter("gender", gender)
                .addParameter("yearofbirth", mBirthSpinner.getSelectedItem().toString())
                .addParameter("region_pk", String.valueOf(((Region) mRegionSpinner.getSelectedItem()).getPk()))
                .doPost(
                        new KKHIOAgent(getFragmentManager(), LoadingDialogFragment.class) {

                            @Override
                            public void success(JSONObject json) {

                                Patient patient = Patient.currentPatient();
                                patient.set(json);
                                Patient.currentPatient().setProfileStatus(false);
                                MyHandlerManager.finishActivity(myHandler);
                            }
                        });
    }

    /**
     * Loads the region list. Region.pullAll fills region.getList() and returns two indices.
     */
    private void getRegions() {
        KKHVolleyClient.newConnection("patientregions/").doGet(
                new KKHIOAgent(getFragmentManager(), LoadingDialogFragment.class) {

                    @Override
                    public void success(JSONObject json) {
                        Region region = new Region();
                        Map<String, Integer> positionMap = region.pullAll(json);
                        bindSpinner(region.getList(), mRegionSpinner);
                        // Selects the index under "position" when it is nonzero, and otherwise the
                        // index under "wxPosition". A zero "position" therefore means "no stored
                        // region" and falls through to the wx value.
                        if (positionMap.get("position") != 0) {
                            mRegionSpinner.setSelection(positionMap.get("position"));
                        } else {
                            mRegionSpinner.setSelection(positionMap.get("wxPosition"));
                        }

                    }

                });
    }

    /**
     * Binds any collection to the spinner, showing each item through its toString. It returns null
     * and leaves the spinner untouched when the fragment is no longer attached to an activity,
     * which can happen when a network response arrives late.
     */
    protected ArrayAdapter bindSpinner(Collection collection, Spinner spinner) {
        ArrayAdapter arrayAdapter = null;
        if (getActivity() != null) {
            arrayAdapter = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_item) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // Only the closed spinner view is restyled here, with theme, pixel padding,
                    // 18sp text and gray color. Dropdown rows keep the default dropdown layout set
                    // below.
                    View v = super.getView(position, convertView, parent);
                    ThemeUtil.applyTheme(v);
                    v.setPadding(20, 6, 2, 10);
                    if (v instanceof TextView) {
                        ((TextView) v).setTextSize(18);
                        ((TextView) v).setTextColor(getResources().getColor(R.color.text_gray));
                    }
                    return v;
                }
            };
            arrayAdapter.addAll(collection);
            arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(arrayAdapter);
        }
        return arrayAdapter;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Item ids 1 and 2 are the cases switched on in onMenuItemClick. The order arguments also
        // place Take Photo first.
        MenuItem takePhotoItem = menu.add(Menu.NONE, 1, 1, R.string.take_photo);
        takePhotoItem.setOnMenuItemClickListener(this);
        MenuItem pickPhotoItem = menu.add(Menu.NONE, 2, 2, R.string.choose_album);
        pickPhotoItem.setOnMenuItemClickListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored only when a capture is pending. onCreateView reads them back under the same keys.
        if (mTempFileUri != null) {
            outState.putParcelable("mTempFileUri", mTempFileUri);
            outState.putString("mTempFilePath", mTempFilePath);
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {

        // Returning false below leaves the item unconsumed, so the normal context-menu dispatch
        // still runs after this handler.
        switch (item.getItemId()) {
            case 1:
                // The temp file is created before any permission check, so it exists even if
                // permission is later denied and the camera never starts.
                final File file = FileUtil.createTempFile(FileUtil.createFileName());
                mTempFilePath = file.getAbsolutePath();
                // When SystemServiceUtil.isGreaterThanTLevelM() is true, CAMERA and
                // READ_EXTERNAL_STORAGE are requested at runtime before launching. A denial shows
                // message_denied with the denied permission's name.
                if (SystemServiceUtil.isGreaterThanTLevelM()) {
                    PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(getActivity(), new String[]{
                            Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE
                    }, new PermissionsResultAction() {
                        @Override
                        public void onGranted() {
                            Intent intentCamera = IntentUtil.createIntentCamera();
                            // The URI from FileUtil.getUriFromFile is passed as EXTRA_OUTPUT so
                            // the camera writes the full image into the temp file.
                            mTempFileUri = FileUtil.getUriFromFile(getActivity(), file);
                            intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, mTempFileUri);
                            startActivityForResult(intentCamera, TAKE_PHOTO_REQUEST);
                        }

                        @Override
                        public void onDenied(String permission) {
                            String msg = String.format(Locale.getDefault(), getString(R.string.message_denied), permission);
                            ToastUtil.showShort(getActivity(), msg);
                        }
                    });
                } else {
                    Intent intentCamera = IntentUtil.createIntentCamera();
                    mTempFileUri = FileUtil.getUriFromFile(getActivity(), file);
                    intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, mTempFileUri);
                    startActivityForResult(intentCamera, TAKE_PHOTO_REQUEST);
                }
                break;
            case 2:
                // Picking from the album needs only READ_EXTERNAL_STORAGE, on the same version
                // check as the camera branch.
                if (SystemServiceUtil.isGreaterThanTLevelM()) {
                    PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(getActivity(), new String[]{
                            Manifest.permission.READ_EXTERNAL_STORAGE
                    }, new PermissionsResultAction() {
                        @Override
                        public void onGranted() {
                            Intent intentPicker = IntentUtil.createIntentPhotoPicker();
                            startActivityForResult(intentPicker, PICK_PHOTO_REQUEST);
                        }

                        @Override
                        public void onDenied(String permission) {
                            String msg = String.format(Locale.getDefault(), getString(R.string.message_denied), permission);
                            ToastUtil.showShort(getActivity(), msg);
                        }
                    });
                } else {
                    Intent intentPicker = IntentUtil.createIntentPhotoPicker();
                    startActivityForResult(intentPicker, PICK_PHOTO_REQUEST);
                }
                break;
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored, so the temp file's path and URI stay set until
        // the next capture replaces them.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case TAKE_PHOTO_REQUEST:
                    // Without a saved URI, the capture is taken to be the last name returned by
                    // listing FileUtil.getDir(). That file is compressed, uploaded and then
                    // deleted.
                    if (null == mTempFileUri) {
                        String str = "";
                        File files = FileUtil.getDir();
                        if (files.exists()) {
                            String fileNames[] = files.list();
                            str = FileUtil.getLocalFilePath(fileNames[files.list().length - 1]);
                        }
                        String filePath = BitmapUtil.saveAndCompressFile(str);

                        uploadPatientPic(filePath);
                        File f = new File(str);
                        f.delete();
                    } else {
                        if (null != mTempFileUri) {
                            String tempFileName;
                            // When SystemServiceUtil.isGreaterThanLevelN() is true, the path saved
                            // at file creation is used. Otherwise the URI's own path is used as
                            // the file path. Both branches compress into a new file, upload it and
                            // delete the camera's original.
                            if (SystemServiceUtil.isGreaterThanLevelN()) {
                                tempFileName = mTempFilePath;
                                String filePath = BitmapUtil.saveAndCompressFile(tempFileName);
                                uploadPatientPic(filePath);
                                File f = new File(tempFileName);
                                f.delete();
                            } else {
                                tempFileName = mTempFileUri.getPath();
                                String filePath = BitmapUtil.saveAndCompressFile(tempFileName);
                                uploadPatientPic(filePath);
                                File f = new File(tempFileName);
                                f.delete();
                            }
                        }
                    }
                    break;
                case PICK_PHOTO_REQUEST:
                    Uri selectedImage = data.getData();
                    // The file path is read from the MediaStore DATA column. If the resolver
                    // returns no cursor, no row or no such column, the URI's own path is used.
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};
                    Cursor cursor = getActivity().getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                    String picturePath;
                    if (null != cursor) {
                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        picturePath = cursor.moveToFirst() && columnIndex >= 0
                                ? cursor.getString(columnIndex) : selectedImage.getPath();
                        cursor.close();
                    } else {
                        picturePath = selectedImage.getPath();
                    }
                    // The picked image is compressed into a new file and that file is uploaded.
                    // Unlike the camera flow, the source image is not deleted.
                    picturePath = BitmapUtil.saveAndCompressFile(picturePath);
                    uploadPatientPic(picturePath);
                    break;
            }
        }

    }

    /**
     * A blank file name, such as a failed compression result, makes this a no-op. On success the
     * local file is shown in the avatar view, and the current Patient's picUrl is set to that
     * local path, not to anything read from the response.
     */
    public void uploadPatientPic(final String fileName) {
        if (!StringUtil.isBlank(fileName)) {
            final UploadFile uploadFile = new UploadFile(fileName);
            KKHVolleyClient.newConnection(String.format("patients/%d/uploadheaderpic/", Patient.getPK()))
                    .doUploadFile(new KKHIOAgent(getFragmentManager(), LoadingDialogFragment.class) {

                        @Override
                        public void success(JSONObject json) {
                            // The callback may arrive after the views are gone, so the layout and
                            // the image view are both checked before loading.
                            if (null != avatarLayout) {
                                ImageView avatarIv = (ImageView) avatarLayout.findViewById(R.id.patient_pic);
                                if (null != avatarIv) {
                                    ImageManager.imageLoader(fileName, avatarIv);
                                }
                            }
                            Patient patient = Patient.currentPatient();
                            patient.setPicUrl(fileName);
                        }
                    }, uploadFile
                    );
        }


    }
}
