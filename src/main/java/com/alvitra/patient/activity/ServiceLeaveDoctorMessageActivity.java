/*
 * Lets a patient write a message to a doctor, attach photos and then go on to
 * ServicePaymentActivity. The photo grid is backed by mItems and holds picked photos followed by
 * an "ADD" tile that opens PhotoChooseActivity. onEvent receives the chosen images, inserts them
 * before that tile and uploads each one at once. The next-step button sends the message text. For
 * SERVICE_TYPE_CALL it updates the existing call's reason. For any other type it creates a video
 * call from the reason and the uploaded photo pks, and for video it waits until mPendingUploads
 * reaches zero.
 */
package com.alvitra.patient.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.anthonycr.grant.PermissionsManager;
import com.anthonycr.grant.PermissionsResultAction;
import com.alvitra.patient.R;
import com.alvitra.patient.dialog.KKHAlertDialogFragment;
import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.domain.event.ServicePhoneAndVideoUploadPicEvent;
import com.alvitra.patient.greenDao.Doctor;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.http.KKHVolleyClient;
import com.alvitra.patient.manager.ActionBarFactory;
import com.alvitra.patient.model.Photo;
import com.alvitra.patient.model.UploadFile;
import com.alvitra.patient.utility.DateTimeUtil;
import com.alvitra.patient.utility.DisplayUtil;
import com.alvitra.patient.utility.FileUtil;
import com.alvitra.patient.utility.ImageManager;
import com.alvitra.patient.utility.MyHandlerManager;
import com.alvitra.patient.utility.ResUtil;
import com.alvitra.patient.utility.StringUtil;
import com.alvitra.patient.utility.SystemServiceUtil;
import com.alvitra.patient.utility.ToastUtil;
import com.alvitra.patient.widget.ComplexListItemCollection;
import com.alvitra.patient.widget.GenericListAdapter;
import com.alvitra.patient.widget.GenericListItem;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceLeaveDoctorMessageActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Grid contents in display order: photo items, then the "ADD" tile unless onEvent removed it
     * because the grid was full.
     */
    ComplexListItemCollection<GenericListItem> mItems = new ComplexListItemCollection<>();
    GenericListAdapter mAdapter = new GenericListAdapter(mItems);
    GridView mGridView;
    EditText mDescView;
    String mServiceType;
    long mDoctorPk;
    long mServicePk;
    Doctor doctor;
    long mCallPk;
    Button mNextStepBtn;
    /**
     * Counts video-branch uploads still in flight; call-branch uploads are never counted, so it
     * stays zero for SERVICE_TYPE_CALL.
     */
    int mPendingUploads;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_4_service_leave_doctor_message);
        initData();
        initActionBar();
        initViews();
    }

    /**
     * Missing long extras fall back to 0, and a missing string or parcelable leaves the field
     * null.
     */
    private void initData() {
        mServiceType = getIntent().getStringExtra("arg_service_type");
        mDoctorPk = getIntent().getLongExtra("arg_service_doctor_pk", 0);
        mServicePk = getIntent().getLongExtra("service_pk", 0);
        doctor = getIntent().getParcelableExtra("DOCTOR");
        mCallPk = getIntent().getLongExtra("call_pk", 0);
    }

    private void initActionBar() {
        ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
        TextView title = (TextView) findViewById(R.id.title);
        title.setText("给医生留言");
        findViewById(R.id.left).setOnClickListener(this);
    }

    private void initViews() {
        mDescView = (EditText) findViewById(R.id.desc_et);
        mGridView = (GridView) findViewById(R.id.photo_grid_view);
        mNextStepBtn = (Button) findViewById(R.id.next_step_btn);
        mNextStepBtn.setOnClickListener(this);
        // The grid starts with a single item built from an empty Photo, which the click listener
        // and prepareView treat as the add tile when its type is "ADD".
        mItems.addItem(new PhotoItem(new Photo()));
        mGridView.setAdapter(mAdapter);
        getGridViewHeight(mGridView);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the "ADD" tile responds to taps; photo items react only through their
                // delete button.
                Photo photo = (Photo) mItems.getItem(position).getData();
                if ("ADD".equals(photo.getType())) {
                    if (SystemServiceUtil.isGreaterThanTLevelM()) {
                        PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(ServiceLeaveDoctorMessageActivity.this,
                                new String[]{"android.permission.READ_EXTERNAL_STORAGE"},
                                new PermissionsResultAction() {
                                    @Override
                                    public void onGranted() {
                                        // The chooser limit is 9 minus the current item count, add
                                        // tile included. With two photos plus the tile (count 3),
                                        // up to 6 more can be picked.
                                        if (mItems.count() < 9) {
                                            Intent intent = new Intent(ServiceLeaveDoctorMessageActivity.this, PhotoChooseActivity.class);
                                            intent.putExtra("arg_source_type", "ource_type_leave_doctor_message");
                                            intent.putExtra("arg_max_photo_count", 9 - mItems.count());
                                            startActivity(intent);
                                        }
                                    }

                                    @Override
                                    public void onDenied(String permission) {
                                        // The denied permission name is passed into the
                                        // message_denied format string before it is shown as a
                                        // toast.
                                        String message = String.format(Locale.getDefault(), ServiceLeaveDoctorMessageActivity.this.getString(R.string.message_denied), permission);
                                        ToastUtil.showShort(ServiceLeaveDoctorMessageActivity.this, message);
                                    }
                                });
                    } else {
                        if (mItems.count() < 9) {
                            Intent intent = new Intent(ServiceLeaveDoctorMessageActivity.this, PhotoChooseActivity.class);
                            intent.putExtra("arg_source_type", "ource_type_leave_doctor_message");
                            intent.putExtra("arg_max_photo_count", 9 - mItems.count());
                            startActivity(intent);
                        }
                    }
                }
            }
        });
    }

    /**
     * Sizes the grid so it shows all rows without scrolling. It assumes four columns and that each
     * row is as tall as its first item. It measures items 0, 4, 8, and so on, and adds 20dp per
     * row.
     */
    public void getGridViewHeight(GridView gridView) {
        ListAdapter adapter = gridView.getAdapter();
        if (adapter == null) {
            return;
        }
        ViewGroup.LayoutParams params = gridView.getLayoutParams();
        int w = View.MeasureSpec.makeMeasureSpec(gridView.getWidth(), View.MeasureSpec.AT_MOST);
        int height = 0;
        if (adapter.getCount() > 0) {
            // Measure one item per row of four, plus the spacing between rows
            for (int i = 0; i < adapter.getCount(); i=i+4) {
                // A fresh view is built for each measured item, so recycled views and their tags
                // are not affected.
                View temp = adapter.getView(i, null, gridView);
                temp.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                temp.measure(w, View.MeasureSpec.UNSPECIFIED);
                height += temp.getMeasuredHeight();
                height += DisplayUtil.dip2px(20);
            }
            // The spacing added after the last row is taken back off. Six items give rows at i=0
            // and i=4, so the height is the two rows plus 20dp, with the tail spacing removed.
            height -= DisplayUtil.dip2px(20);
        }
        // With no items the height is set to 0.
        params.height = height;
        gridView.setLayoutParams(params);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left:
                finish();
                break;
            case R.id.next_step_btn:
                // Video requests send the photo pks from getPhotos, so they must wait until every
                // upload response has set a pk. Call requests send no photo list and skip this
                // wait.
                if (mPendingUploads > 0 && !"SERVICE_TYPE_CALL".equals(mServiceType)) {
                    ToastUtil.showShort(this, "图片上传中，请稍候");
                    break;
                }
                // Disabled until the request's success or failure callback re-enables it, which
                // prevents duplicate submissions.
                mNextStepBtn.setEnabled(false);
                if (mServiceType.equals("SERVICE_TYPE_CALL")) {
                    postAddServicePhone();
                } else {
                    postAddServiceVideo();
                }
                break;
        }
    }

    /**
     * Collects server pks of items whose type is "PHOTO", leaving out the add tile, and returns an
     * empty array when there are none.
     */
    private JSONArray getPhotos() {
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < mItems.count(); i++) {
            Photo photo = (Photo) mItems.getItem(i).getData();
            if ("PHOTO".equals(photo.getType())) {
                jsonArray.put(photo.getPk());
            }
        }
        return jsonArray;
    }

    private void showAlertDialog(String errorMsg) {
        KKHAlertDialogFragment alert = new KKHAlertDialogFragment();
        alert.setMessage(errorMsg);
        alert.setPositiveButtonText(ResUtil.getStringRes(R.string.i_know));
        MyHandlerManager.showDialog(myHandler, alert);
    }

    /**
     * One grid cell. It draws either the add icon or a photo thumbnail with a delete button,
     * depending on the Photo's type.
     */
    public class PhotoItem extends GenericListItem<Photo> {
        static final int LAYOUT = R.layout.item_4_grid_photo;

        public PhotoItem(Photo photo) {
            super(photo, LAYOUT, true);
        }

        @Override
        public boolean isInteractive() {
            return true;
        }

        @Override
        public void prepareView(View v) {
            super.prepareView(v);
            final Photo photo = getData();
            final ViewHolder holder;
            // Reuses the ViewHolder stored in the view's tag when the view is recycled. Otherwise
            // the new holder tags the view itself in its constructor.
            if (v.getTag() != null && v.getTag() instanceof ViewHolder) {
                holder = (ViewHolder) v.getTag();
            } else {
                holder = new ViewHolder(v);
            }
            if ("ADD".equals(photo.getType())) {
                holder.image.setVisibility(View.GONE);
                holder.addImage.setVisibility(View.VISIBLE);
                holder.addImage.setImageResource(R.drawable.add_icon);
                holder.deleteBtn.setVisibility(View.GONE);
            } else {
                holder.image.setVisibility(View.VISIBLE);
                holder.addImage.setVisibility(View.GONE);
                ImageManager.imageLoader(photo.getLocalPath(), holder.image);
                holder.deleteBtn.setVisibility(View.VISIBLE);
            }
            // Re-bound on every prepareView because a recycled view may belong to a different
            // photo. The listener captures this item's photo.
            holder.deleteBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The server delete is sent without waiting, and the item leaves the grid
                    // straight away.
                    postDeleteConsultationPhoto(photo);
                    mItems.removeItem(PhotoItem.this);
                    // If the last remaining item is a photo, the add tile had been removed when
                    // the grid filled, so a new one is appended to restore it.
                    Photo pho = (Photo) mItems.getItem(mItems.count() - 1).getData();
                    if ("PHOTO".equals(pho.getType())) {
                        mItems.addItem(new PhotoItem(new Photo()));
                    }
                    mAdapter.notifyDataSetChanged();
                    getGridViewHeight(mGridView);
                }
            });
        }

        class ViewHolder {
            ImageView image;
            ImageView addImage;
            ImageView deleteBtn;

            public ViewHolder(View v) {
                image = (ImageView) v.findViewById(R.id.image);
                addImage = (ImageView) v.findViewById(R.id.add_image);
                deleteBtn = (ImageView) v.findViewById(R.id.delete_btn);
                v.setTag(this);
            }
        }
    }

    /**
     * Fire-and-forget delete: it uses whatever pk the Photo holds, always on the calls path, and
     * ignores the response body.
     */
    private void postDeleteConsultationPhoto(Photo photo) {
        String REST = String.format("calls/pictures/%d/delete/", photo.getPk());
        KKHVolleyClient.newConnection(REST).doPost(new KKHIOAgent() {

            @Override
            public void success(JSONObject jsonObject) {
            }
        });
    }

    /**
     * Photos with a blank local path are not uploaded. Call uploads attach to the existing call;
     * video uploads attach to the patient. Each response writes the server pk back onto the Photo,
     * which the delete button and pic_list send.
     */
    private void postUploadServicePhoto(final Photo photo) {
        if (!StringUtil.isBlank(photo.getLocalPath())) {
            UploadFile uploadFile = new UploadFile(photo.getLocalPath());
            uploadFile.setFileName(FileUtil.createFileName(photo.getLocalPath()));
            if ("SERVICE_TYPE_CALL".equals(mServiceType)) {
                String REST = String.format("calls/%s/uploadpic/", mCallPk);
                KKHVolleyClient.newConnection(REST)
                        .doUploadFile(new KKHIOAgent() {
                            @Override
                            public void success(JSONObject jsonObject) {
                                JSONObject pic = jsonObject.optJSONObject("pic");
                                photo.setPk(pic.optLong("pk"));
                            }
                        }, uploadFile);
            } else {
                String REST = String.format("patients/%d/video_call/upload_pic/", Patient.getPK());
                // Incremented before the request starts so the next-step check sees it
                // immediately. Each of the two callbacks decrements it once.
                mPendingUploads++;
                KKHVolleyClient.newConnection(REST)
                        .doUploadFile(new KKHIOAgent() {
                            @Override
                            public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                                super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                                // Decremented on failure too, so a failed upload does not block
                                // the next step. That photo keeps its previous pk.
                                mPendingUploads--;
                            }

                            @Override
                            public void success(JSONObject jsonObject) {
                                mPendingUploads--;
                                JSONObject pic = jsonObject.optJSONObject("pic");
                                if (pic != null) {
                                    long pk = pic.optLong("pk");
                                    photo.setPk(pk);
                                }
                            }
                        }, uploadFile);
            }
        }
    }

    /**
     * Saves the message text as the reason on the existing call mCallPk. On success it opens
     * payment with mCallPk as the order pk and the doctor's phone gift amount as the sum to pay.
     */
    private void postAddServicePhone() {
        String REST = String.format("calls/%s/updatereason/", mCallPk);
        KKHVolleyClient.newConnection(REST)
                .addParameter("reason", mDescView.getText().toString())
                .doPost(new KKHIOAgent() {
                    @Override
                    public void success(JSONObject jsonObject) {
                        mNextStepBtn.setEnabled(true);
                        Intent i = new Intent(ServiceLeaveDoctorMessageActivity.this, ServicePaymentActivity.class);
                        i.putExtra("arg_service_type", mServiceType);
                        // The amount comes from the Doctor passed in the launching intent, not
                        // from the server response.
                        i.putExtra("arg_service_money_need_pay", doctor.getPhoneGiftAmount());
                        i.putExtra("arg_service_doctor_pk", mDoctorPk);
                        i.putExtra("DOCTOR", doctor);
                        i.putExtra("order_pk", mCallPk);
                        startActivity(i);
                    }

                    @Override
                    public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                        super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                        mNextStepBtn.setEnabled(true);
                    }
                });
    }

    /**
     * Creates a video call order with the doctor, the patient, the message text and the JSON array
     * of uploaded photo pks, sent as a string.
     */
    private void postAddServiceVideo() {
        String REST = String.format("patients/%d/video_call/add/", Patient.getPK());
        KKHVolleyClient.newConnection(REST)
                .addParameter("doctor_pk", mDoctorPk)
                .addParameter("patient_pk", Patient.getPK())
                .addParameter("reason", mDescView.getText().toString())
                .addParameter("pic_list", getPhotos().toString())
                .doPost(new KKHIOAgent() {
                    @Override
                    public void success(JSONObject jsonObject) {
                        mNextStepBtn.setEnabled(true);
                        // The order pk and amount come from the response, and optLong or optInt
                        // give 0 when either key is absent.
                        long orderPk = jsonObject.optLong("pk");
                        int feeAmount = jsonObject.optInt("amount");
                        Intent i = new Intent(ServiceLeaveDoctorMessageActivity.this, ServicePaymentActivity.class);
                        i.putExtra("arg_service_type", mServiceType);
                        i.putExtra("arg_service_money_need_pay", feeAmount);
                        i.putExtra("DOCTOR", doctor);
                        i.putExtra("arg_service_doctor_pk", mDoctorPk);
                        i.putExtra("order_pk", orderPk);
                        startActivity(i);
                    }

                    @Override
                    public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                        super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                        mNextStepBtn.setEnabled(true);
                    }
                });
    }

    /**
     * Receives the images chosen in PhotoChooseActivity. The `mItems.count() > 0` guard means
     * nothing is inserted into an empty list.
     */
    public void onEvent(ServicePhoneAndVideoUploadPicEvent servicePhoneAndVideoUploadPicEvent) {
        if (mItems.count() > 0) {
            int count = mItems.count();
            // New photos go in front of the trailing "add" item
            for (int i = 0; i < servicePhoneAndVideoUploadPicEvent.getChoiceImages().size(); i++) {
                Photo photo = new Photo(servicePhoneAndVideoUploadPicEvent.getChoiceImages().get(i));
                // Insertion starts at the index of the add tile. With one photo plus the tile
                // (count 2), three new photos land at indexes 1, 2 and 3, and the tile moves to
                // index 4.
                mItems.addItem(count - 1 + i, new PhotoItem(photo));
                // Each photo starts uploading as soon as it is added, in parallel with the others.
                postUploadServicePhoto(photo);
            }
        }
        // Nine items means eight photos plus the tile, since the chooser limit keeps photos at
        // eight or fewer. Removing index 8 drops the trailing add tile, so no further photos can
        // be added until one is deleted.
        if (mItems.count() > 8) {
            mItems.removeItem(8);
            mAdapter.notifyDataSetChanged();
            getGridViewHeight(mGridView);
        } else {
            mAdapter.notifyDataSetChanged();
            getGridViewHeight(mGridView);
            // After 200 ms the current timestamp is written as the last item's local path and the
            // grid is refreshed. The last item is normally the add tile, which prepareView still
            // draws as the add icon because its type decides the layout.
            myHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Photo p = (Photo) mItems.getItem(mItems.count() - 1).getData();
                    p.setLocalPath(String.valueOf(DateTimeUtil.getNowTS()));
                    mAdapter.notifyDataSetChanged();
                }
            }, 200);
        }
    }
}
