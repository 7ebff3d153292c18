/*
 * Lets a patient fill in the medical record for one consultation order and attach up to eight
 * photos. The grid always ends with an add tile while there is room; picking images inserts them
 * before that tile and uploads each at once. Each successful upload writes the server's photo id
 * into its Photo. Save stays disabled until age, disease and description are all non-blank. Saving
 * first re-uploads any photo that still has no id and only posts the record, with the ids of
 * PHOTO-type items, once every photo has one.
 */
package com.alvitra.patient.activity;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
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
import com.alvitra.patient.dialog.SaveDiseaseRecordSuccessDialogFragment;
import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.domain.event.SendMessagesEvent;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.http.KKHVolleyClient;
import com.alvitra.patient.manager.ActionBarFactory;
import com.alvitra.patient.manager.KeyboardHideManager;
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

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class CompleteMedicalRecordActivity extends BaseActivity
  implements View.OnClickListener
{
  private static final String MALE = "M";
  private static final String FEMALE = "F";
  public static final String ARG_ORDER_PK = "arg_order_pk";

  /**
   * The sex code sent with the record; the two sex tabs switch it between "M" and "F".
   */
  String mSex = "M";
  EditText mAgeEdit;
  EditText mDiseaseEdit;
  EditText mDescEdit;
  TextView mMaleView;
  TextView mFemaleView;
  Button mSaveBtn;
  GridView mGridView;
  /**
   * The order the record and photos belong to; it stays 0 if the launching intent carries no order
   * extra, and it is formatted into every request path.
   */
  long mOrderPk = 0L;

  /**
   * The grid's backing list, shared by the adapter, the click handlers, upload and save. Photo
   * tiles come first and the add tile, when present, is last.
   */
  ComplexListItemCollection<GenericListItem> mItems = new ComplexListItemCollection();
  GenericListAdapter mAdapter = new GenericListAdapter(this.mItems);

  /**
   * The data is read before the views are built, so the order id is set before any upload can be
   * started from the grid.
   */
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_4_complete_medical_record);
    initData();
    initActionBar();
    initViews();
  }

  public void onResume() {
    super.onResume();
    KeyboardHideManager.registerKeyboardHideEvent(this, 2);
  }

  private void initData() {
    // The literal key has the same value as ARG_ORDER_PK.
    mOrderPk = getIntent().getLongExtra("arg_order_pk", 0L);
  }

  private void initActionBar()
  {
    ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
    ((TextView)findViewById(R.id.title)).setText("病历资料");
    findViewById(R.id.left).setOnClickListener(this);
  }

  private void initViews()
  {
    this.mGridView = ((GridView)findViewById(R.id.photo_grid_view));
    this.mMaleView = ((TextView)findViewById(R.id.male_tv));
    this.mFemaleView = ((TextView)findViewById(R.id.female_tv));
    this.mAgeEdit = ((EditText)findViewById(R.id.age_et));
    this.mDiseaseEdit = ((EditText)findViewById(R.id.disease_et));
    this.mDescEdit = ((EditText)findViewById(R.id.desc_et));
    this.mSaveBtn = ((Button)findViewById(R.id.save_btn));
    // Save starts disabled; the three text watchers below are the only code that enables it, apart
    // from the save flow itself.
    this.mSaveBtn.setEnabled(false);

    // The grid starts with a single tile built from a no-argument Photo, which the grid code
    // treats as the add tile because its type is "ADD".
    this.mItems.addItem(new PhotoItem(new Photo()));

    this.mGridView.setAdapter(this.mAdapter);
    // The grid height is computed by hand after the adapter is set and again after every change to
    // the items.
    getGridViewHeight(this.mGridView);
    this.mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Photo photo = (Photo)CompleteMedicalRecordActivity.this.mItems.getItem(position).getData();
        // Only the add tile reacts to a tap; tapping a photo tile does nothing here.
        if ("ADD".equals(photo.getType()))
          if (SystemServiceUtil.isGreaterThanTLevelM()) {
            PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(
             CompleteMedicalRecordActivity.this, new String[]{"android.permission.READ_EXTERNAL_STORAGE"}, 
            new PermissionsResultAction()
            {
              public void onGranted() {
                if (CompleteMedicalRecordActivity.this.mItems.count() < 9) {
                  Intent intent = new Intent(CompleteMedicalRecordActivity.this, PhotoChooseActivity.class);
                  // The count includes the add tile, so with three photos plus the tile (count 4)
                  // the chooser is allowed 9 - 4 = 5 more images.
                  intent.putExtra("arg_max_photo_count", 9 - CompleteMedicalRecordActivity.this.mItems.count());
                  CompleteMedicalRecordActivity.this.startActivity(intent);
                }
              }

              public void onDenied(String permission)
              {
                // The denied permission name is inserted into the localized message.
                String message = String.format(Locale.getDefault(), CompleteMedicalRecordActivity.this.getString(R.string.message_denied), new Object[] { permission });
                ToastUtil.showShort(CompleteMedicalRecordActivity.this, message);
              }
            });
          }
          else if (CompleteMedicalRecordActivity.this.mItems.count() < 9)
          {
            Intent intent = new Intent(CompleteMedicalRecordActivity.this, PhotoChooseActivity.class);
            intent.putExtra("arg_max_photo_count", 9 - CompleteMedicalRecordActivity.this.mItems.count());
            CompleteMedicalRecordActivity.this.startActivity(intent);
          }
      }
    });
    // Each of the three watchers checks its own new text plus the other two fields, so Save is
    // enabled only when all three are non-blank and is disabled again as soon as any one becomes
    // blank.
    mAgeEdit.addTextChangedListener(new TextWatcher() {
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        if ((StringUtil.isNotBlank(s)) && 
          (StringUtil.isNotBlank(mDiseaseEdit.getText())) && 
          (StringUtil.isNotBlank(mDescEdit.getText())))
          mSaveBtn.setEnabled(true);
        else
          mSaveBtn.setEnabled(false);
      }

      public void beforeTextChanged(CharSequence s, int start, int count, int after)
      {
      }

      public void afterTextChanged(Editable s)
      {
      }
    });
    mDiseaseEdit.addTextChangedListener(new TextWatcher() {
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        if ((StringUtil.isNotBlank(s)) && 
          (StringUtil.isNotBlank(mAgeEdit.getText())) && 
          (StringUtil.isNotBlank(mDescEdit.getText())))
          mSaveBtn.setEnabled(true);
        else
          mSaveBtn.setEnabled(false);
      }

      public void beforeTextChanged(CharSequence s, int start, int count, int after)
      {
      }

      public void afterTextChanged(Editable s)
      {
      }
    });
    mDescEdit.addTextChangedListener(new TextWatcher() {
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        if ((StringUtil.isNotBlank(s)) && 
          (StringUtil.isNotBlank(mDiseaseEdit.getText())) && 
          (StringUtil.isNotBlank(mAgeEdit.getText())))
          mSaveBtn.setEnabled(true);
        else
          mSaveBtn.setEnabled(false);
      }

      public void beforeTextChanged(CharSequence s, int start, int count, int after)
      {
      }

      public void afterTextChanged(Editable s)
      {
      }
    });
    this.mMaleView.setOnClickListener(this);
    this.mFemaleView.setOnClickListener(this);
    this.mSaveBtn.setOnClickListener(this);
  }

  public void onClick(View v)
  {
    switch (v.getId()) {
    case R.id.left:
      finish();
      break;
    case R.id.male_tv:
      // Selecting a sex updates mSex and swaps the highlight between the two tabs.
      this.mSex = "M";
      this.mMaleView.setBackgroundResource(R.drawable.background_panel_green_left_corners);
      this.mMaleView.setTextColor(ResUtil.getResources().getColor(R.color.white));
      this.mFemaleView.setTextColor(ResUtil.getResources().getColor(R.color.apple_green));
      this.mFemaleView.setBackgroundColor(ResUtil.getResources().getColor(R.color.transparent));
      break;
    case R.id.female_tv:
      this.mSex = "F";
      this.mFemaleView.setBackgroundResource(R.drawable.background_panel_green_right_corners);
      this.mFemaleView.setTextColor(ResUtil.getResources().getColor(R.color.white));
      this.mMaleView.setTextColor(ResUtil.getResources().getColor(R.color.apple_green));
      this.mMaleView.setBackgroundColor(ResUtil.getResources().getColor(R.color.transparent));
      break;
    case R.id.save_btn:
      // Save is disabled before checking, so it cannot be pressed twice while a request is
      // pending. It is re-enabled right away if photos are still uploading, and later by the
      // failure callback. After a successful save it stays disabled.
      this.mSaveBtn.setEnabled(false);
      if (checkPhotos())
        postSaveMedicalRecord();
      else
        this.mSaveBtn.setEnabled(true);
      break;
    default:
      break;
    }
  }

  // Sizes the grid to fit its rows, measuring the first item of each row of four.
  public void getGridViewHeight(GridView gridView)
  {
    ListAdapter listAdapter = gridView.getAdapter();
    if (listAdapter == null)
      return;

    ViewGroup.LayoutParams params = gridView.getLayoutParams();
    // The item width is capped at the grid width. Height is measured with mode 0
    // (UNSPECIFIED) so items report their natural height.
    int desiredWidth = View.MeasureSpec.makeMeasureSpec(gridView.getWidth(), View.MeasureSpec.AT_MOST);

    int totalHeight = 0;
    if (listAdapter.getCount() > 0) {
      // Stepping by four visits the first item of each row; for example, five items give i = 0 and
      // 4, which is two rows.
      for (int i = 0; i < listAdapter.getCount(); i += 4) {
        View listItem = listAdapter.getView(i, null, gridView);
        listItem.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        listItem.measure(desiredWidth, 0);
        totalHeight += listItem.getMeasuredHeight();

        // 20dp of spacing is added after every row and the last one is taken off below. Two rows
        // of height h therefore give 2h + 20dp; an empty adapter gives a height of 0.
        totalHeight += DisplayUtil.dip2px(20.0F);
      }
      totalHeight -= DisplayUtil.dip2px(20.0F);
    }
    params.height = totalHeight;
    gridView.setLayoutParams(params);
  }

  /**
   * Collects the server ids of PHOTO-type items, skipping the add tile, for the save request's
   * photo list.
   */
  private JSONArray getPhotos()
  {
    JSONArray array = new JSONArray();
    for (int i = 0; i < this.mItems.count(); i++) {
      Photo photo = (Photo)this.mItems.getItem(i).getData();
      if ("PHOTO".equals(photo.getType())) {
        array.put(photo.getPk());
      }
    }
    return array;
  }

  private void showAlertDialog(String errorMsg) {
    KKHAlertDialogFragment alert = new KKHAlertDialogFragment();
    alert.setMessage(errorMsg);
    alert.setPositiveButtonText(ResUtil.getStringRes(R.string.i_know));
    MyHandlerManager.showDialog(this.myHandler, alert);
  }

  /**
   * Returns true only when every non-add photo already has a non-zero id. Otherwise it tells the
   * user that uploads are in progress, starts the uploads again and returns false, so the user
   * must press Save again.
   */
  private boolean checkPhotos()
  {
    boolean canSave = true;
    final ArrayList photos = new ArrayList();
    for (int i = 0; i < this.mItems.count(); i++) {
      Photo p = (Photo)this.mItems.getItem(i).getData();
      // The empty branch skips the add tile and photos that already have an id; only photos still
      // at id 0 are collected.
      if (("ADD".equals(p.getType())) || (p.getPk() != 0L));
      else {
        photos.add(p);
      }
    }
    if (photos.size() > 0) {
      showAlertDialog(ResUtil.getStringRes(R.string.backend_uploading_photos));
      for (int i = 0; i < photos.size(); i++) {
        Photo photo = (Photo)photos.get(i);
        postUploadConsultationPhoto(photo);
      }
      canSave = false;
    }

    return canSave;
  }

  private void postSaveMedicalRecord()
  {
    // The request sends the patient, the sex, the three text fields and the id array, to a path
    // built from the order id.
    KKHVolleyClient.newConnection(String.format("wap/expert_consultation/orders/%d/edit_medical_record/", new Object[] { Long.valueOf(this.mOrderPk) }))
      .addParameter("patient_pk", Patient.getPK())
      .addParameter("sex", this.mSex)
      .addParameter("age", this.mAgeEdit.getText())
      .addParameter("disease", this.mDiseaseEdit.getText())
      .addParameter("intro", this.mDescEdit.getText())
      .addParameter("photo_id_list", getPhotos())
      .doPost(new KKHIOAgent()
    {
      public void success(JSONObject json) {
        // On success a confirmation dialog is shown through the handler.
        DialogFragment dialogFragment = new SaveDiseaseRecordSuccessDialogFragment();
        MyHandlerManager.showDialog(CompleteMedicalRecordActivity.this.myHandler, dialogFragment);
      }

      public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject)
      {
        super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
        // After the default failure handling, Save is re-enabled so the user can retry.
        CompleteMedicalRecordActivity.this.mSaveBtn.setEnabled(true);
      }
    });
  }

  /**
   * Asks the server to delete one photo by its id; the success callback does nothing.
   */
  private void postDeleteConsultationPhoto(Photo photo) {
    KKHVolleyClient.newConnection(String.format("wap/expert_consultation/orders/%d/delete_medical_photo/", new Object[] { Long.valueOf(this.mOrderPk) }))
      .addParameter("patient_pk", Patient.getPK())
      .addParameter("photo_id", photo.getPk())
      .doPost(new KKHIOAgent() {
      public void success(JSONObject json) {
      }
    });
  }

  private void postUploadConsultationPhoto(final Photo photo) {
    // The upload reads the file at the photo's local path and names it from that path.
    UploadFile file = new UploadFile(photo.getLocalPath());
    file.setFileName(FileUtil.createFileName(photo.getLocalPath()));
    KKHVolleyClient.newConnection(String.format(
      "expert_consultation/orders/%d/upload_medical_photo/", new Object[] { Long.valueOf(this.mOrderPk) }))
      .doUploadFile(new KKHIOAgent() {
      public void success(JSONObject json) {
        // optLong returns 0 when "photo_id" is absent, which leaves the photo counted as not
        // uploaded by checkPhotos.
        long pk = json.optLong("photo_id");
        photo.setPk(pk);
      }
    }
    , file);
  }

  /**
   * Receives the images chosen in the picker, inserts them into the grid and starts one upload per
   * image.
   */
  public void onEvent(SendMessagesEvent event)
  {
    if (this.mItems.count() > 0) {
      int count = this.mItems.count();
      for (int i = 0; i < event.getChoiceImages().size(); i++) {
        Photo photo = new Photo(event.getChoiceImages().get(i));
        // Insertion starts at count - 1, so new photos go before the trailing add tile. With two
        // photos plus the tile (count 3), two new images land at indexes 2 and 3 and the tile
        // moves to index 4.
        this.mItems.addItem(count - 1 + i, new PhotoItem(photo));
        postUploadConsultationPhoto(photo);
      }
    }
    // A ninth item means eight photos plus the add tile. Index 8 is then the tile, so it is
    // removed and no more photos can be added; for example, eight chosen from an empty grid gives
    // 9 items and drops the tile.
    if (this.mItems.count() > 8) {
      this.mItems.removeItem(8);
      this.mAdapter.notifyDataSetChanged();
      getGridViewHeight(this.mGridView);
    } else {
      this.mAdapter.notifyDataSetChanged();
      getGridViewHeight(this.mGridView);

      // After 200 ms the last item's local path is set to the current timestamp and the grid is
      // redrawn.
      this.myHandler.postDelayed(new Runnable()
      {
        public void run() {
          Photo p = (Photo)CompleteMedicalRecordActivity.this.mItems.getItem(CompleteMedicalRecordActivity.this.mItems.count() - 1).getData();
          p.setLocalPath(String.valueOf(DateTimeUtil.getNowTS()));
          CompleteMedicalRecordActivity.this.mAdapter.notifyDataSetChanged();
        }
      }
      , 200L);
    }
  }

  /**
   * One grid tile, either a photo with a delete button or the add tile, bound to a Photo.
   */
  public class PhotoItem extends GenericListItem<Photo>
  {
    static final int LAYOUT = R.layout.item_4_grid_photo;

    public PhotoItem(Photo photo) {
      super(photo, R.layout.item_4_grid_photo, true);
    }

    public boolean isInteractive()
    {
      return true;
    }

    /**
     * Binds the tile's view, reusing the ViewHolder kept in the view's tag when there is one.
     */
    public void prepareView(View view)
    {
      super.prepareView(view);
      final Photo photo = getData();
      ViewHolder holder;
      if ((view.getTag() != null) && ((view.getTag() instanceof ViewHolder))) {
        holder = (ViewHolder)view.getTag();
      }
      else {
        holder = new ViewHolder(view);
      }

      if ("ADD".equals(photo.getType())) {
        holder.image.setVisibility(View.GONE);
        holder.addImage.setVisibility(View.VISIBLE);
        holder.addImage.setImageResource(R.drawable.add_icon);
        holder.deleteBtn.setVisibility(View.GONE);
      }
      else {
        holder.image.setVisibility(View.VISIBLE);
        holder.addImage.setVisibility(View.GONE);
        ImageManager.imageLoader(photo.getLocalPath(), holder.image);
        holder.deleteBtn.setVisibility(View.VISIBLE);
      }
      // The delete listener is set again on every bind, so a recycled view always acts on the
      // photo it currently shows.
      holder.deleteBtn.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          CompleteMedicalRecordActivity.this.postDeleteConsultationPhoto(photo);
          // The delete request is sent first, then the tile is removed from the list locally,
          // without waiting for the server's reply.
          mItems.removeItem(CompleteMedicalRecordActivity.PhotoItem.this);
          // If the last item is now a photo, the add tile had been dropped at the cap, so a new
          // one is appended. Deleting one of eight photos leaves seven photos followed by a fresh
          // add tile.
          if ("PHOTO".equals(((Photo)mItems.getItem(mItems.count() - 1).getData()).getType())) {
            mItems.addItem(new CompleteMedicalRecordActivity.PhotoItem(new Photo()));
          }
          CompleteMedicalRecordActivity.this.mAdapter.notifyDataSetChanged();
          CompleteMedicalRecordActivity.this.getGridViewHeight(CompleteMedicalRecordActivity.this.mGridView);
        }
      });
    }

    /**
     * Caches the three image views of a tile and stores itself in the view's tag, so prepareView
     * can reuse it.
     */
    class ViewHolder {
      ImageView image;
      ImageView addImage;
      ImageView deleteBtn;

      public ViewHolder(View view) {
        this.image = ((ImageView)view.findViewById(R.id.image));
        this.addImage = ((ImageView)view.findViewById(R.id.add_image));
        this.deleteBtn = ((ImageView)view.findViewById(R.id.delete_btn));
        view.setTag(this);
      }
    }
  }
}
