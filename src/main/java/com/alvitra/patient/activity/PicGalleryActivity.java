/*
 * Shows one picture at a time, full screen and zoomable, from the list of picture addresses passed
 * in the starting intent, opening on the one named by TAG_PIC. onCreate wraps each address in an
 * Album, builds the back-button action bar, wires the views and then selects the starting picture.
 * Every later change of picture goes through setInitialSelectedIndex(int), which updates the date,
 * the loaded image, currentUrlString and the "n/m" title together. onTouch turns horizontal swipes
 * at low zoom into wrap-around paging and a plain tap into closing the screen, while a long press
 * opens a context menu whose single item saves the current picture to the gallery.
 */
package com.alvitra.patient.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvitra.patient.MyApplication;
import com.alvitra.patient.R;
import com.alvitra.patient.manager.ActionBarFactory;
import com.alvitra.patient.model.Album;
import com.alvitra.patient.utility.BitmapUtil;
import com.alvitra.patient.utility.DateTimeUtil;
import com.alvitra.patient.utility.ImageManager;
import com.alvitra.patient.utility.MLog;
import com.alvitra.patient.utility.ResUtil;
import com.alvitra.patient.utility.ToastUtil;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.util.ArrayList;
import java.util.List;

public class PicGalleryActivity extends BaseActivity implements View.OnTouchListener,
        MenuItem.OnMenuItemClickListener {
	/**
	 * Zoomable view showing the current picture; its scale decides in onTouch whether a drag pages
	 * or pans.
	 */
	ImageViewTouch mImageSwitcher;
	/**
	 * Address of the picture on screen, read when the save menu item is clicked.
	 */
	String currentUrlString;
    long mTs;
    String mPic;
	ImageView mPicsBtn;
	ArrayList<String> mPics;
	TextView mDateText;
    TextView mTitleTextView;
	int mDownX;
    /**
     * Position in pics of the picture on screen; swipe paging moves relative to it and wraps at
     * both ends.
     */
    int mInitalSelectedIndex = 0;
	int mUpX;
	boolean isMinZoom;
    boolean isScaling = false;
    /**
     * Set just before finishing on a tap, so a long press arriving afterwards no longer opens the
     * context menu.
     */
    boolean mIsFinish;
    /**
     * True from building the context menu until its save item is clicked; while set, a plain
     * release does not close the activity.
     */
    boolean mLongTouch;

    /**
     * Albums built from mPics in the same order; stays null when the intent carries no TAG_PICS
     * list.
     */
    List<Album> pics;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        MyApplication.getInstance().addActivity(this);
		setContentView(R.layout.frag_conversation_zoom_pic);
        mPic = getIntent().getStringExtra("TAG_PIC");
        // 0 is the fallback when TAG_TS is absent, and initData treats 0 as having no timestamp.
        mTs= getIntent().getLongExtra("TAG_TS", 0l);
        mPics = getIntent().getStringArrayListExtra("TAG_PICS");
        if(mPics!=null){
        	 pics = new ArrayList<Album>();
        	for(String pic:mPics){
        		 Album album = new Album(pic);
        		 pics.add(album);
        	}
        }
        // The action bar comes first so mTitleTextView exists when the starting picture sets the
        // title, and the views before initData because selection writes to them.
        initActionBar();
        initView();
        initData();
	}
    private void initActionBar(){
        ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
        mTitleTextView = (TextView) findViewById(R.id.title);
        ImageView mLeftView = (ImageView) findViewById(R.id.left);
        mLeftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Also mirrors the title into the custom action bar's text view; before initActionBar has run,
     * only the activity title changes.
     */
    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        if (mTitleTextView != null) {
            mTitleTextView.setText(title);
        }
    }

    @Override
    public void setTitle(int titleId) {
        super.setTitle(titleId);
        if (mTitleTextView != null) {
            mTitleTextView.setText(titleId);
        }
    }

    private void initView() {
        mImageSwitcher = (ImageViewTouch)findViewById(R.id.imageswitch);
        mPicsBtn= (ImageView)findViewById(R.id.pics_btn);
        mDateText=(TextView)findViewById(R.id.date);
        mImageSwitcher.setOnTouchListener(this);
        // The context menu is registered on each long press, and skipped once a tap has started
        // finishing the activity.
        mImageSwitcher.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (!mIsFinish) {
                    PicGalleryActivity.this.registerForContextMenu(mImageSwitcher);
                    PicGalleryActivity.this.openContextMenu(view);
                }
                return false;
            }
        });
        mPicsBtn.setVisibility(View.GONE);
        mImageSwitcher.setBackgroundColor(ResUtil.getResources().getColor(R.color.background_main));
        mDateText.setTextColor(ResUtil.getResources().getColor(R.color.text_gray));
	}
	
	private void initData(){
		// Shows the intent's timestamp first; selecting the picture may then replace it with that
		// album's own non-zero timestamp.
		if (0 != mTs) {
			mDateText.setText(DateTimeUtil.convertTimeForAlbumZoom(mTs));
		}
		setInitialSelectedIndex(mPic);
	}
	/**
	 * Makes pics[index] current by setting the date (only for a non-zero timestamp), loading the
	 * image, storing the save address and setting the title; for example, index 2 in a list of 5
	 * gives "3/5张". index must lie within pics.
	 */
	@SuppressWarnings("deprecation")
	public void setInitialSelectedIndex(int index) {
		mInitalSelectedIndex = index;
        if (0 != pics.get(index).getTs()) {
        	mDateText.setText(DateTimeUtil.convertTimeForAlbumZoom(pics.get(index).getTs()));
		}
        currentUrlString = pics.get(index).getPic();
		ImageManager.imageLoader(pics.get(index).getPic(), mImageSwitcher);
		setTitle(String.format("%d/%d张", index + 1, pics.size()));
	}
	
	/**
	 * Selects the first picture whose address equals pic; when pic is null or has no match,
	 * nothing is loaded and the index keeps its previous value.
	 */
	public void setInitialSelectedIndex(String pic) {
		for (int i = 0; i < pics.size(); i++) {
			  if (pic!=null&&pic.equals(pics.get(i).getPic())) {
				setInitialSelectedIndex(i);
                break;
			}
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// A scale of 1.2 or less counts as minimum zoom, where a horizontal drag pages instead of
		// panning the enlarged image.
		if (mImageSwitcher.getScale() > 1.2) {
			isMinZoom = false;
		} else {
			isMinZoom = true;
		}
        // Any event with two or more pointers marks a pinch, so the release ending it only clears
        // the flag instead of paging or closing.
        if (event.getPointerCount() >= 2) {
            isScaling = true;
        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mDownX = (int) event.getX();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            MLog.d(String.format("Point Count: %d", event.getPointerCount()));
            if (isScaling) {
                isScaling = false;
            } else {
                if (isMinZoom) {
                    mUpX = (int) event.getX();
                    // A rightward drag of more than 100 pixels goes back one picture, e.g. down at
                    // x=40 and up at x=180 gives 140; from index 0 it wraps to the last.
                    if (mUpX - mDownX > 100) {
                        int index =0;
                        if(mInitalSelectedIndex==0){
                            index= pics.size()-1;
                        }else {
                            index=mInitalSelectedIndex-1;
                        }
                        setInitialSelectedIndex(index);
                        return true;
                    }
                    // A leftward drag of more than 100 pixels moves forward, wrapping from the
                    // last index to 0.
                    if (mDownX - mUpX > 100) {
                    	 int index =0;
                         if(mInitalSelectedIndex==pics.size()-1){
                             index= 0;
                         }else {
                             index=mInitalSelectedIndex+1;
                         }
                        setInitialSelectedIndex(index);
                        return true;
                    }
                    // A release that was neither a pinch nor a swipe closes the screen, unless the
                    // context menu is in use.
                    if (!mLongTouch) {
                        unregisterForContextMenu(mImageSwitcher);
                        mIsFinish = true;
                        finish();
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Item id 1 is the id onMenuItemClick handles.
        MenuItem item = menu.add(Menu.NONE, 1, 1, R.string.save_pic);
        item.setOnMenuItemClickListener(this);
        mLongTouch = true;
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case 1:
                // Loads synchronously on the calling thread; a null bitmap means the picture could
                // not be obtained, and a toast is shown instead.
                Bitmap bitmap = ImageManager.loadImageSync(currentUrlString);
                if (bitmap != null) {
                    BitmapUtil.saveImageToGallery(getApplicationContext(), bitmap);
                } else {
                    ToastUtil.showShort(getApplicationContext(), R.string.loading_pic_fail);
                }
                mLongTouch = false;
                break;
        }
        return false;
    }
     /**
      * Pops a fragment back-stack entry when there is one; otherwise the default back behaviour
      * applies.
      */
     @Override
     public void onBackPressed() {
         if (getFragmentManager().getBackStackEntryCount() == 0) {
             super.onBackPressed();
         } else {
             getFragmentManager().popBackStack();
         }
     }
}
