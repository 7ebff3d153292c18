/*
 * Shows one photo with a selection tick, as a page created for PhotoDetailActivity. The photo, its
 * position and the maximum count come from the constructor. When the framework re-creates the
 * fragment, they come instead from the arguments that the constructor also stores. Tapping the
 * tick flips the photo's checked flag, asking the activity's notReachMax before selecting. Each
 * change is reported on the event bus twice: once by position and once by path.
 */
package com.alvitra.patient.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alvitra.patient.R;
import com.alvitra.patient.activity.PhotoDetailActivity;
import com.alvitra.patient.dialog.KKHAlertDialogFragment;
import com.alvitra.patient.domain.event.PhotoSelectChangeEvent;
import com.alvitra.patient.domain.event.PhotoSelectStatusChangeEvent;
import com.alvitra.patient.model.PhotoLocal;
import com.alvitra.patient.utility.ImageManager;
import com.alvitra.patient.utility.MyHandlerManager;
import com.alvitra.patient.utility.ResUtil;

public class PhotoItemFragment extends com.alvitra.patient.app.BaseFragment implements View.OnClickListener {

    /**
     * Set by the constructor, or from getActivity() on re-creation, and cleared in onDetach.
     * onClick dereferences it when selecting.
     */
    PhotoDetailActivity activity;

    ImageView mPhotoImg;
    ImageView mSelectIcon;

    PhotoLocal mPhoto;

    /**
     * This photo's index, sent with PhotoSelectStatusChangeEvent.
     */
    int mPosition = 0;
    /**
     * Used only to fill in the limit message.
     */
    int mMaxPhotoCount;

    /**
     * The framework needs a public no-argument constructor to re-create a fragment. Instances
     * built this way take their values from the arguments in onCreateView.
     */
    public PhotoItemFragment() {
    }

    /**
     * The fields are set directly for immediate use and also copied into the arguments, so a
     * re-created instance can restore them. putParcelable requires the photo to be Parcelable.
     */
    public PhotoItemFragment(PhotoLocal photo, int position, int maxCount, PhotoDetailActivity activity) {
        mPhoto = photo;
        this.mPosition = position;
        this.mMaxPhotoCount = maxCount;
        this.activity = activity;
        Bundle args = new Bundle();
        args.putParcelable("photo", photo);
        args.putInt("position", position);
        args.putInt("max_count", maxCount);
        setArguments(args);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A null photo marks an instance built through the no-argument constructor.
        if (mPhoto == null) {
            // Re-created by the framework, after a rotation for example.
            mPhoto = getArguments().getParcelable("photo");
            mPosition = getArguments().getInt("position");
            mMaxPhotoCount = getArguments().getInt("max_count");
            activity = (PhotoDetailActivity) getActivity();
        }
        View view = inflater.inflate(R.layout.fragment_4_photo_item, null);
        initViews(view);
        bindData();
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        activity = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (activity != null) {
            activity = null;
        }
    }

    private void initViews(View view) {
        mPhotoImg = (ImageView) view.findViewById(R.id.photo_item_img);
        mSelectIcon = (ImageView) view.findViewById(R.id.select_icon);

        mSelectIcon.setOnClickListener(this);
    }

    private void bindData() {
        // The tick icon follows the photo's current checked flag, so a page that is bound again
        // shows a selection made earlier.
        ImageManager.imageLoader(mPhoto.getPath(), mPhotoImg, true);
        if (mPhoto.isChecked()) {
            mSelectIcon.setImageResource(R.drawable.tick_selected_big_icon);
        } else {
            mSelectIcon.setImageResource(R.drawable.tick_unselected_big_icon);
        }
    }

    private void showAlertDialog(String errorMsg) {
        KKHAlertDialogFragment alert = new KKHAlertDialogFragment();
        alert.setMessage(errorMsg);
        alert.setPositiveButtonText(ResUtil.getStringRes(R.string.i_know2));
        // The button listener has no action of its own.
        alert.setPositiveButton(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        alert.setSupportCancel(false);
        MyHandlerManager.showDialog(myHandler, alert);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.select_icon:
                // Deselecting is always allowed; only selecting is checked against the limit.
                if (mPhoto.isChecked()) {
                    mPhoto.setChecked(false);
                    mSelectIcon.setImageResource(R.drawable.tick_unselected_big_icon);
                    // Both events carry the new state; the first identifies the photo by position,
                    // the second by path.
                    eventBus.post(new PhotoSelectStatusChangeEvent(false, mPosition));
                    eventBus.post(new PhotoSelectChangeEvent(mPhoto.getPath(), false));
                } else {
                    if (activity.notReachMax()) {
                        mPhoto.setChecked(true);
                        mSelectIcon.setImageResource(R.drawable.tick_selected_big_icon);
                        eventBus.post(new PhotoSelectStatusChangeEvent(true, mPosition));
                        eventBus.post(new PhotoSelectChangeEvent(mPhoto.getPath(), true));
                    } else {
                        // At the limit, the flag and the icon stay unchanged and no events are
                        // posted. Only the alert appears, with mMaxPhotoCount formatted into its
                        // message.
                        showAlertDialog(String.format(ResUtil.getStringRes(R.string.no_more_than_six_photos), mMaxPhotoCount));
                    }
                }
                break;
        }
    }
}
