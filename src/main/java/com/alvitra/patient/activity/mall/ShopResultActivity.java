/*
 * Shows the outcome of a mall payment by picking a success or failure panel from the integer extra
 * passed to startActivity. onCreate reads the extra, wires the action bar and views, then switches
 * panels. The failure path schedules a jump to the order list three seconds later. The buttons and
 * the back key route onward to the order list or the main screen, and the order-list routes post
 * ShopOrderSuccessEvent on the event bus so that screens listening for it can close.
 */
package com.alvitra.patient.activity.mall;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sharesdk.sina.weibo.SinaWeibo;

import com.alvitra.patient.MyApplication;
import com.alvitra.patient.R;
import com.alvitra.patient.activity.BaseActivity;
import com.alvitra.patient.activity.MainActivity;
import com.alvitra.patient.activity.mall.order.UserOrderTotalActivity;
import com.alvitra.patient.domain.event.mall.ShopOrderSuccessEvent;
import com.alvitra.patient.domain.event.mall.ShopToMallClassEvent;
import com.alvitra.patient.manager.ActionBarFactory;
import com.alvitra.patient.manager.ShareSDKManager;
import com.alvitra.patient.model.Share;
import com.alvitra.patient.model.SharedLog;
import com.alvitra.patient.utility.ImageManager;
import com.alvitra.patient.utility.StringUtil;

public class ShopResultActivity extends BaseActivity implements View.OnClickListener {

	private LinearLayout mLinearSuccess;
	private LinearLayout mLinearFailure;
	private TextView mTxtTitle;

	private ImageView mImgBack, mImgCart;
	private Button mButOrder,mButShare;
	private TextView mTxtAgain;
	/**
	 * Defaults to failure (0) until checkParam overwrites it from the intent.
	 */
	private  int mFromType = 0;
	public static final int FROM_TYPE_PAY_FAILURE = 0;
	public static final int FROM_TYPE_PAY_SUCCESS = 1;
	
	/**
	 * Callers pass FROM_TYPE_PAY_SUCCESS or FROM_TYPE_PAY_FAILURE, and checkParam reads it back
	 * under the same "paytype" key.
	 */
	public static void startActivity(Context context,int fromtype) {
		Intent intent = new Intent(context,ShopResultActivity.class);
		intent.putExtra("paytype", fromtype);
		context.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_4_mall_shopresult);
		MyApplication.getInstance().addActivity(this);

		// checkParam must run before ShowViewWithType, and initActionBar must run before it too,
		// because the panel methods write into mTxtTitle.
		checkParam();
		initActionBar();

		initView();

		ShowViewWithType(mFromType);
	}

	private void checkParam() {
		// A missing extra yields 0, so a launch without it shows the failure panel.
		mFromType = getIntent().getIntExtra("paytype", 0);
	}
	
	private void initActionBar() {
		ActionBarFactory.setActionBar(this, R.layout.actionbar_main_mall_back_title_gray);
		mTxtTitle = (TextView) findViewById(R.id.title_mall_center_text);

		mImgBack = (ImageView) findViewById(R.id.title_mall_left_back);
		mImgCart = (ImageView) findViewById(R.id.title_mall_right_cart);
		// The back arrow is hidden, so the user leaves through onBackPressed or the panel buttons
		// rather than through this listener.
		mImgBack.setVisibility(View.GONE);
		mImgBack.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void initView() {
		mLinearSuccess = (LinearLayout) findViewById(R.id.linear_zhifu_success);
		mLinearFailure = (LinearLayout) findViewById(R.id.linear_zhifu_failure);
		mButOrder = (Button) findViewById(R.id.finish_btn_order);
		mButShare = (Button) findViewById(R.id.finish_btn_share);
		mTxtAgain = (TextView) findViewById(R.id.exchange_result_content);
		mButOrder.setOnClickListener(this);
		mButShare.setOnClickListener(this);
		mTxtAgain.setOnClickListener(this);
	}

	private void ShowViewWithType(int mFromType) {

		// Any value other than 0 or 1 matches no case, which leaves both panels as the layout
		// declares them and the title unset.
		switch (mFromType){
		case FROM_TYPE_PAY_FAILURE:
			showViewFailure();
			break;
		case FROM_TYPE_PAY_SUCCESS:
			showViewSuccess();
			break;
		
		}
	}
	private void showViewSuccess(){
		mLinearSuccess.setVisibility(View.VISIBLE);
		mLinearFailure.setVisibility(View.GONE);
		mTxtTitle.setText("支付成功");
		
	}
	private void showViewFailure(){
		mLinearSuccess.setVisibility(View.GONE);
		mLinearFailure.setVisibility(View.VISIBLE);
		mTxtTitle.setText("支付失败");
		// After 3000 ms the screen opens the order list on Tab_0, closes itself and posts
		// ShopOrderSuccessEvent. ShopSimilarListActivity.onEvent finishes on that event, so the
		// similar-products screen closes too.
		myHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				UserOrderTotalActivity.startActivity(ShopResultActivity.this, UserOrderTotalActivity.Tab_0);
                finish();
				eventBus.post(new ShopOrderSuccessEvent());

			}
		}, 3000);
	}
	@Override
	public void onBackPressed() {
		// super.onBackPressed finishes this screen, and MainActivity is then started with tab id
		// 2, so the user lands on that tab instead of on whatever screen lies below.
		super.onBackPressed();
		Intent intent = new Intent(ShopResultActivity.this, MainActivity.class);
		intent.putExtra("TAG_CURRENT_TAB_ID", 2);
		ShopResultActivity.this.startActivity(intent);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		// Opens the order list on Tab_1, whereas the failure text and the delayed failure path
		// both use Tab_0.
		case R.id.finish_btn_order:
			UserOrderTotalActivity.startActivity(this, UserOrderTotalActivity.Tab_1);
            finish();
			eventBus.post(new ShopOrderSuccessEvent());
			
			break;
		case R.id.finish_btn_share:
			// Unlike the other two targets, this one keeps the screen open (no finish) and posts
			// ShopToMallClassEvent(1) instead of ShopOrderSuccessEvent.
			Intent intent = new Intent(ShopResultActivity.this, MainActivity.class);
			intent.putExtra("TAG_CURRENT_TAB_ID", 2);
			ShopResultActivity.this.startActivity(intent);
			eventBus.post(new ShopToMallClassEvent(1));
			break;
		case R.id.exchange_result_content:
			UserOrderTotalActivity.startActivity(this, UserOrderTotalActivity.Tab_0);
            finish();
			eventBus.post(new ShopOrderSuccessEvent());
			
			break;
		default:
			break;
		}
	}
	
	private void showCommodityShare() {
		ShareSDKManager shareSDKManager = new ShareSDKManager();
		Share share = new Share();
		shareSDKManager.addHiddenPlatform(SinaWeibo.NAME);
        share.setTitle("订单：");
        share. setTitleUrl("http://www.baidu.com/");
       share. setUrl("http://www.baidu.com/");
       share. setText("订单信息");
		String imageUrl = "https://img.cdn.example/b2e6eab696b94da294d83a42accaf8c5/750xUNLIMIT.jpg";
		if (StringUtil.isNotBlank(imageUrl)) {
			Bitmap imageBitmap = ImageManager.loadImageSync(imageUrl);
			if (imageBitmap == null) {
				share.setImageUrl(imageUrl);
			} else {
				share.setBitmap(imageBitmap);
			}
		} else {
			
			Bitmap imageBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.wechat_invite);
			share.setBitmap(imageBitmap);
		}
		SharedLog sharedLog = new SharedLog();

		share.setSharedLog(sharedLog);
		shareSDKManager.show(share);
	}
}
