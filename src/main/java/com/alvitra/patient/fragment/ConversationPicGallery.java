/*
 * Shows one picture at a time from a list, with a position counter, a date, and a download action
 * that saves the shown picture to the device gallery. onCreate reads the pic URL, doctor name and
 * timestamp from the arguments, and onCreateView looks up the views. onActivityCreated fills the
 * header and selects the picture whose URL matches the argument. The previous and next buttons,
 * and a horizontal swipe when not zoomed in, move the selection with wrap-around. Every move goes
 * through setInitialSelectedIndex(int), and pics is read from onActivityCreated on, so it must be
 * non-null by then.
 */
package com.alvitra.patient.fragment;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alvitra.patient.R;
import com.alvitra.patient.model.Pic;
import com.alvitra.patient.utility.BitmapUtil;
import com.alvitra.patient.utility.DateTimeUtil;
import com.alvitra.patient.utility.ImageManager;
import com.alvitra.patient.utility.MLog;
import com.alvitra.patient.utility.ThemeUtil;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.util.List;

public class ConversationPicGallery extends Fragment implements View.OnTouchListener, View.OnClickListener {
    /**
     * URL of the picture now shown. setInitialSelectedIndex(int) sets it, and the download action
     * reads it.
     */
    String currentUrlString;
    ImageViewTouch mImageSwitcher;
    TextView mSelection;
    TextView mDate;
    TextView mTitleView;
    TextView mRightView;
    long mTs;
    /**
     * Position in pics of the picture now shown. It changes on every move, not only at start.
     */
    int mInitalSelectedIndex;
    List<Pic> pics;
    /**
     * True while the image scale is at most 1.2, which is the only state in which a swipe changes
     * pictures.
     */
    boolean isMinZoom;
    String mPic;
    String mDoctorName;
    int mDownX;
    int mUpX;
    /**
     * Set by any event with two or more pointers and cleared by the next lift, so the lift that
     * ends a pinch is not read as a swipe.
     */
    boolean isScaling;

    public ConversationPicGallery() {
        this.mInitalSelectedIndex = 0;
        this.isScaling = false;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.mPic = getArguments().getString("pic");
        this.mDoctorName = getArguments().getString("doctor_name");
        this.mTs = getArguments().getLong("ts");
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.conversation_pics_gallery, null);
        this.mImageSwitcher = (ImageViewTouch) view.findViewById(R.id.imageswitch);
        this.mSelection = (TextView) view.findViewById(R.id.selection);
        this.mDate = (TextView) view.findViewById(R.id.date);
        this.mTitleView = (TextView) view.findViewById(R.id.title);
        this.mRightView = (TextView) view.findViewById(R.id.right);
        view.findViewById(R.id.previous).setOnClickListener(this);
        view.findViewById(R.id.next).setOnClickListener(this);
        ThemeUtil.applyTheme(view);
        return view;
    }

    /**
     * Selects the first picture whose URL equals pic. A null pic or no match leaves the index at
     * its current value and loads nothing into the image view.
     */
    public void setInitialSelectedIndex(String pic) {
        for (int i = 0; i < this.pics.size(); i++) {
            if (pic != null && pic.equals(this.pics.get(i).getPicUrl())) {
                setInitialSelectedIndex(i);
                return;
            }
        }
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Shows the argument timestamp first. A match in setInitialSelectedIndex below overwrites
        // it with the picture's own timestamp.
        this.mDate.setText(DateTimeUtil.convertTimeForAlbumZoom(this.mTs));
        this.mTitleView.setText(this.mDoctorName);
        this.mRightView.setVisibility(View.VISIBLE);
        this.mRightView.setText("下载");
        this.mRightView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Loads the bitmap for currentUrlString synchronously within the click. If the
                // result is null, nothing is saved and the failure toast is shown.
                Bitmap bm = ImageManager.loadImageSync(currentUrlString);
                if (bm != null) {
                    BitmapUtil.saveImageToGallery(getActivity(), bm);
                    Toast.makeText(getActivity(), "下载图片成功", Toast.LENGTH_SHORT).show();
                    return;
                }
                Toast.makeText(getActivity(), "下载图片失败", Toast.LENGTH_SHORT).show();
            }
        });
        this.mImageSwitcher.setOnTouchListener(this);
        setInitialSelectedIndex(this.mPic);
    }

    public boolean onTouch(View v, MotionEvent event) {
        // The zoom state is re-read on every event: a scale of 1.5 blocks swiping, and 1.0 allows
        // it.
        if (this.mImageSwitcher.getScale() > 1.2d) {
            this.isMinZoom = false;
        } else {
            this.isMinZoom = true;
        }
        if (event.getPointerCount() >= 2) {
            this.isScaling = true;
        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            this.mDownX = (int) event.getX();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            MLog.d(String.format("Point Count: %d", Integer.valueOf(event.getPointerCount())));
            // The lift that ends a pinch only clears the flag, so it never changes pictures.
            if (this.isScaling) {
                this.isScaling = false;
            } else if (this.isMinZoom) {
                // a horizontal swipe of more than 100px switches to the previous or next picture
                this.mUpX = (int) event.getX();
                // Example: down at x=300 and up at x=450 gives 150 > 100, so the previous picture
                // is shown, and from index 0 of 5 pictures this wraps to index 4. A move of 100px
                // or less falls through and returns false.
                int index = this.mInitalSelectedIndex;
                if (this.mUpX - this.mDownX > 100) {
                    if (this.mInitalSelectedIndex == 0) {
                        index = this.pics.size() - 1;
                    } else {
                        index = this.mInitalSelectedIndex - 1;
                    }
                    setInitialSelectedIndex(index);
                    return true;
                } else if (this.mDownX - this.mUpX > 100) {
                    if (this.mInitalSelectedIndex == this.pics.size() - 1) {
                        index = 0;
                    } else {
                        index = this.mInitalSelectedIndex + 1;
                    }
                    setInitialSelectedIndex(index);
                    return true;
                }
            }
        }
        // Returning false lets the image view still handle the touch itself, for example its own
        // zoom and pan.
        return false;
    }

    /**
     * The single place where the selection moves: it updates the counter (index 2 of 5 shows "3 /
     * 5"), the date and currentUrlString, and starts the image load. index must lie in 0 to
     * pics.size() - 1 because pics.get(index) is called with it.
     */
    public void setInitialSelectedIndex(int index) {
        this.mInitalSelectedIndex = index;
        this.mSelection.setText((index + 1) + " / " + this.pics.size());
        this.mDate.setText(DateTimeUtil.convertTimeForAlbumZoom(this.pics.get(index).getTs()));
        this.currentUrlString = this.pics.get(index).getPicUrl();
        ImageManager.imageLoader(this.pics.get(index).getPicUrl(), this.mImageSwitcher, R.drawable.background_panel_corners);
    }

    public void onClick(View v) {
        int index;
        switch (v.getId()) {
            case R.id.previous:
                if (this.mInitalSelectedIndex == 0) {
                    index = this.pics.size() - 1;
                } else {
                    index = this.mInitalSelectedIndex - 1;
                }
                setInitialSelectedIndex(index);
                return;
            case R.id.next:
                if (this.mInitalSelectedIndex == this.pics.size() - 1) {
                    index = 0;
                } else {
                    index = this.mInitalSelectedIndex + 1;
                }
                setInitialSelectedIndex(index);
                return;
            default:
                return;
        }
    }
}
