/*
 * Shows the pictures of one doctor's conversation one at a time, starting at the picture whose URL
 * the intent names. The user can step through them with buttons or horizontal swipes and save the
 * current one to the device gallery. The list comes from MessageRepository, and every selection
 * change updates mInitalSelectedIndex, the counter, the date and currentUrlString together.
 * Navigation wraps around at both ends. Swipes are read only while the image is not zoomed in and
 * no multi-finger gesture is in progress.
 */
package com.alvitra.patient.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alvitra.patient.MyApplication;
import com.alvitra.patient.R;
import com.alvitra.patient.greenDao.Message;
import com.alvitra.patient.greenDao.repository.MessageRepository;
import com.alvitra.patient.manager.ActionBarFactory;
import com.alvitra.patient.model.Pic;
import com.alvitra.patient.utility.BitmapUtil;
import com.alvitra.patient.utility.DateTimeUtil;
import com.alvitra.patient.utility.ImageManager;
import com.alvitra.patient.utility.MLog;
import com.alvitra.patient.utility.SystemServiceUtil;
import com.alvitra.patient.utility.ThemeUtil;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.util.List;

public class ConversationPicGalleryActivity extends BaseActivity implements View.OnTouchListener, View.OnClickListener {
    TextView mSelection;
    ImageViewTouch mImageSwitcher;
    TextView mDate;
    String mPic;

    long mDoctorPk;
    long mTs;
    String mDoctorName;

    List<Pic> pics;
    int mInitalSelectedIndex = 0;
    boolean isMinZoom;
    boolean isScaling = false;
    int mDownX, mUpX;

    String currentUrlString;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.getInstance().addActivity(this);
        setContentView(R.layout.conversation_pics_gallery);
        ThemeUtil.applyTheme(SystemServiceUtil.getLayoutInflater().inflate(R.layout.conversation_pics_gallery, null));

        // mPic picks the starting picture, and mTs gives the date shown before a picture is
        // matched; both numeric extras default to 0.
        mPic = getIntent().getStringExtra("pic");
        mDoctorPk = getIntent().getLongExtra("doctor_pk", 0);
        mDoctorName = getIntent().getStringExtra("doctor_name");
        mTs = getIntent().getLongExtra("ts", 0);

        initActionBar();
        initView();
        initData();
    }

    private void initActionBar() {
        ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
        TextView mTitleTextView = (TextView) findViewById(R.id.title);
        ImageView mLeftView = (ImageView) findViewById(R.id.left);
        TextView mRightView = (TextView) findViewById(R.id.right);

        mTitleTextView.setText(mDoctorName);
        mLeftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mRightView.setVisibility(View.VISIBLE);
        mRightView.setText("下载");
        mRightView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Loads the shown picture by currentUrlString synchronously; a null bitmap reports
                // failure and nothing is saved.
                Bitmap bitmap = ImageManager.loadImageSync(currentUrlString);
                if (bitmap != null) {
                    BitmapUtil.saveImageToGallery(getApplicationContext(), bitmap);
                    Toast.makeText(getApplicationContext(), "下载图片成功", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getApplicationContext(), "下载图片失败", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void initView() {
        mImageSwitcher = (ImageViewTouch) findViewById(R.id.imageswitch);
        mSelection = (TextView) findViewById(R.id.selection);
        mDate = (TextView) findViewById(R.id.date);

        findViewById(R.id.previous).setOnClickListener(this);
        findViewById(R.id.next).setOnClickListener(this);
    }

    private void initData() {
        // Pictures are looked up by the doctor pk combined through Message.combinationDoctorType,
        // the same form ConversationDetailActivity stores as its chat id.
        pics = MessageRepository.getMessagePics(Message.combinationDoctorType(mDoctorPk));

        // This date from the intent's ts is replaced by the picture's own ts once
        // setInitialSelectedIndex finds a match.
        mDate.setText(DateTimeUtil.convertTimeForAlbumZoom(mTs));
        mImageSwitcher.setOnTouchListener(this);
        // If no URL equals mPic, nothing is selected: the index stays 0, and the image, counter
        // and currentUrlString stay unset.
        setInitialSelectedIndex(mPic);
    }

    /**
     * Returns true only when a swipe changed the picture, which consumes the event; every other
     * event returns false so the view can still zoom and pan.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        /** 检测是否是放大状态 */
        if (mImageSwitcher.getScale() > 1.2)
            isMinZoom = false;
        else
            isMinZoom = true;

        /** 检测是否在缩放 */
        if (event.getPointerCount() >= 2) {
            /** 两个及以上手指，就一定有缩放 */
            isScaling = true;
        } else {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                mDownX = (int) event.getX();
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                MLog.d(String.format("Point Count: %d", event.getPointerCount()));
                if (!isScaling) {
                    if (isMinZoom) {
                        mUpX = (int) event.getX();
                        // A swipe needs more than 100 px of horizontal travel. For example, down
                        // at x=300 and up at x=450 gives 150, a rightward swipe, which goes to the
                        // previous picture and wraps from index 0 to the last.
                        if (mUpX - mDownX > 100) {
                            if (mInitalSelectedIndex == 0)
                                setInitialSelectedIndex(pics.size() - 1);
                            else
                                setInitialSelectedIndex(mInitalSelectedIndex - 1);
                            return true;
                        } else if (mDownX - mUpX > 100) {
                            if (mInitalSelectedIndex == pics.size() - 1)
                                setInitialSelectedIndex(0);
                            else
                                setInitialSelectedIndex(mInitalSelectedIndex + 1);
                            return true;
                        }
                    }
                } else {
                    isScaling = false;
                }
            }
        }
        return false;
    }

    /**
     * i must lie within 0..pics.size()-1, or pics.get throws. The counter is 1-based, so index 2
     * of 5 shows "3 / 5". currentUrlString is set here so that the download button saves the
     * picture on screen.
     */
    public void setInitialSelectedIndex(int i) {
        mInitalSelectedIndex = i;
        mSelection.setText(i + 1 + " / " + pics.size());
        mDate.setText(DateTimeUtil.convertTimeForAlbumZoom(pics.get(i).getTs()));
        currentUrlString = pics.get(i).getPicUrl();
        ImageManager.imageLoader(pics.get(i).getPicUrl(), mImageSwitcher);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.previous:
                // Uses the same wrap-around as the swipes; with a single picture, both buttons
                // reselect index 0.
                if (mInitalSelectedIndex == 0)
                    setInitialSelectedIndex(pics.size() - 1);
                else
                    setInitialSelectedIndex(mInitalSelectedIndex - 1);
                break;
            case R.id.next:
                if (mInitalSelectedIndex == pics.size() - 1)
                    setInitialSelectedIndex(0);
                else
                    setInitialSelectedIndex(mInitalSelectedIndex + 1);
                break;
        }
    }

    /**
     * Searches the URLs in order, so with duplicate URLs the first match wins; a null pic matches
     * nothing.
     */
    public void setInitialSelectedIndex(String pic) {
        for (int i = 0; i < pics.size(); i++) {
            if (pic != null && pic.equals(pics.get(i).getPicUrl())) {
                setInitialSelectedIndex(i);
                break;
            }
        }
    }
    
    @Override
    public void onBackPressed() {
        // Back pops a fragment back-stack entry when there is one; otherwise it falls through to
        // the default behaviour, which closes the gallery.
        if (getFragmentManager().getBackStackEntryCount() == 0) {
            super.onBackPressed();
        } else {
            getFragmentManager().popBackStack();
        }
    }
}
