/*
 * Full-screen zoomable viewer for the pictures of one chat, opening on the picture named by
 * TAG_PIC. onCreate picks the picture list by the WHERE_DO_YOU_COME_FROM extra:
 * CONVERSATION_DETAIL and non-history GROUPCHAT read it from MessageRepository for CHAT_ID, while
 * history GROUPCHAT takes the list stored under "tag_picture_list" in the application session, or
 * an empty list. Every change of picture runs through setInitialSelectedIndex(int), which updates
 * the date, image and save address, and the "n/m" title only when mIsFromAlbum is set. Swipes at
 * low zoom page with wrap-around, a tap closes the screen and a long press offers saving the
 * current picture to the gallery.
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
import com.alvitra.patient.greenDao.repository.MessageRepository;
import com.alvitra.patient.manager.ActionBarFactory;
import com.alvitra.patient.model.Pic;
import com.alvitra.patient.utility.BitmapUtil;
import com.alvitra.patient.utility.DateTimeUtil;
import com.alvitra.patient.utility.ImageManager;
import com.alvitra.patient.utility.MLog;
import com.alvitra.patient.utility.ToastUtil;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.util.ArrayList;
import java.util.List;

public class PictureAlbumZoomActivity extends BaseActivity implements View.OnTouchListener,
        MenuItem.OnMenuItemClickListener {
    /**
     * Intent extra key whose value is the name() of a FromWhere constant, compared as a string in
     * onCreate.
     */
    public static final String WHERE_DO_YOU_COME_FROM = "where_do_you_come_from";
    public enum FromWhere{
        CONVERSATION_DETAIL,
        GROUPCHAT,
        DUTYROOM
    }
	ImageViewTouch mImageSwitcher;
	String currentUrlString;
    long mTs;
    String mPic;
    String mChatId;
	ImageView mPicsBtn;
	/**
	 * Pictures paged through, in the order the chosen source returns them.
	 */
	List<Pic> pics;
	TextView mDateText;
    public String mFromWhere;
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
     * Set just before finishing on a tap, so a later long press no longer opens the context menu.
     */
    boolean mIsFinish;
    /**
     * True from building the context menu until its save item is clicked; while set, a plain
     * release does not close the screen.
     */
    boolean mLongTouch;
    /**
     * GROUPCHAT only: take the list from the application session map rather than the repository.
     */
    boolean mIsInHistory;
    /**
     * Chooses the back-button action bar and the "n/m" title; when false, the action bar is hidden
     * and mTitleTextView stays null.
     */
    boolean mIsFromAlbum;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        MyApplication.getInstance().addActivity(this);
		setContentView(R.layout.frag_conversation_zoom_pic);

        mFromWhere = getIntent().getStringExtra(WHERE_DO_YOU_COME_FROM);

        if(FromWhere.CONVERSATION_DETAIL.name().equals(mFromWhere)){
            mPic = getIntent().getStringExtra("TAG_PIC");
            mTs= getIntent().getLongExtra("TAG_TS", 0l);
            mChatId = getIntent().getStringExtra("CHAT_ID");
            pics = MessageRepository.getMessagePics(mChatId);
        }else if(FromWhere.GROUPCHAT.name().equals(mFromWhere)){
            mPic = getIntent().getStringExtra("TAG_PIC");
            mTs= getIntent().getLongExtra("TAG_TS", 0l);
            mChatId = getIntent().getStringExtra("CHAT_ID");
            mIsInHistory = getIntent().getBooleanExtra("is_in_history", false);
            if(mIsInHistory){
                // The session value is cast unchecked to List<Pic>; a missing entry becomes an
                // empty list, on which selection and paging do nothing.
                if(MyApplication.getInstance().session.get("tag_picture_list")!=null) {
                    pics= (List<Pic>)MyApplication.getInstance().session.get("tag_picture_list");
                }else{
                    pics= new ArrayList<Pic>();
                }
            }else {
                pics = MessageRepository.getMessagePics(mChatId);
            }
        }


        // The action bar comes first so the title view exists before selection, and the views
        // before initData because selection writes to them.
        initActionBar();
        initView();
        initData();
	}
    private void initActionBar(){
        // Only this branch sets mTitleTextView, so with it false setTitle changes just the
        // activity title.
        if (mIsFromAlbum) {
            ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
            mTitleTextView = (TextView) findViewById(R.id.title);
            ImageView mLeftView = (ImageView) findViewById(R.id.left);
            mLeftView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        } else {
            getSupportActionBar().hide();
        }
    }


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
        // Fits the whole picture inside the view.
        mImageSwitcher.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
        mPicsBtn= (ImageView)findViewById(R.id.pics_btn);
        mDateText=(TextView)findViewById(R.id.date);
        mImageSwitcher.setOnTouchListener(this);
        mImageSwitcher.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // The context menu is registered on each long press, and skipped once a tap has
                // started finishing the activity.
                if (!mIsFinish) {
                    PictureAlbumZoomActivity.this.registerForContextMenu(mImageSwitcher);
                    PictureAlbumZoomActivity.this.openContextMenu(view);
                }
                return false;
            }
        });
        mPicsBtn.setVisibility(View.GONE);
	}
	
	private void initData(){
		setInitialSelectedIndex(mPic);
	}
	/**
	 * Makes pics[index] current: date, image load, save address and, for the album case, the
	 * title; for example, index 2 of 5 gives "3/5张". index must lie within pics.
	 */
	@SuppressWarnings("deprecation")
	public void setInitialSelectedIndex(int index) {
		mInitalSelectedIndex = index;
        // Unlike the other gallery, the picture's timestamp is written here with no check for 0.
        mDateText.setText(DateTimeUtil.convertTimeForAlbumZoom(pics.get(index).getTs()));
        currentUrlString = pics.get(index).getPicUrl();
		ImageManager.imageLoader(pics.get(index).getPicUrl(), mImageSwitcher);

		if (mIsFromAlbum) {
			setTitle(String.format("%d/%d张", index + 1, pics.size()));
		}
	}
	
	/**
	 * Selects the first picture whose URL equals pic; a null pic or no match loads nothing and
	 * leaves the date text empty.
	 */
	public void setInitialSelectedIndex(String pic) {
		for (int i = 0; i < pics.size(); i++) {
			  if (pic!=null&&pic.equals(pics.get(i).getPicUrl())) {
				setInitialSelectedIndex(i);
                break;
			}
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// A scale of 1.2 or less counts as minimum zoom, where a horizontal drag pages instead of
		// panning.
		if (mImageSwitcher.getScale() > 1.2) {
			isMinZoom = false;
		} else {
			isMinZoom = true;
		}
        // Two or more pointers mark a pinch, so the release ending it only clears the flag.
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
                    // A rightward drag of more than 100 pixels goes back one picture, wrapping
                    // from index 0 to the last.
                    if (mUpX - mDownX > 100) {
                        int index =0;
                        if(mInitalSelectedIndex==0){
                            index= pics.size()-1;
                        }else {
                            index=mInitalSelectedIndex-1;
                        }
                        // Guard for an empty list: mInitalSelectedIndex 0 gives index = 0 - 1 = -1
                        // above, and pics.get(-1) would throw.
                        if (!pics.isEmpty()) {
                            setInitialSelectedIndex(index);
                        }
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
                        // With an empty list, size-1 is -1, which never equals 0, so index becomes
                        // 1; the guard again avoids reading it.
                        if (!pics.isEmpty()) {
                            setInitialSelectedIndex(index);
                        }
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
        MenuItem item = menu.add(Menu.NONE, 1, 1, R.string.save_pic);
        item.setOnMenuItemClickListener(this);
        mLongTouch = true;
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case 1:
                // Loads synchronously on the calling thread; a null bitmap shows a failure toast
                // instead of saving.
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
