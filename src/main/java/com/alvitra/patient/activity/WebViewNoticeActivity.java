/*
 * Shows a system notice in the web view inherited from BaseWebViewActivity and lets the user share
 * it. The notice comes from the intent's NOTICE_OBJECT extra. onCreate reads it before the action
 * bar is set up and the link is loaded, so initData and showShare both depend on that extra. Back
 * and share taps arrive through onClick, which drops fast repeated taps.
 */
package com.alvitra.patient.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.sharesdk.sina.weibo.SinaWeibo;

import com.alvitra.patient.R;
import com.alvitra.patient.manager.ActionBarFactory;
import com.alvitra.patient.manager.ShareSDKManager;
import com.alvitra.patient.model.Notice;
import com.alvitra.patient.model.Share;
import com.alvitra.patient.utility.CommonUtils;
import com.alvitra.patient.utility.ImageManager;
import com.alvitra.patient.utility.StringUtil;
import com.umeng.analytics.MobclickAgent;

public class WebViewNoticeActivity extends BaseWebViewActivity {
	Notice mNotice;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mNotice = (Notice) getIntent().getSerializableExtra(
				"NOTICE_OBJECT");

		initActionBar();
		initData();

	}

	private void initActionBar() {
		ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
		((TextView) findViewById(R.id.title)).setText("系统通知");

		TextView mRightView = (TextView) findViewById(R.id.right);
		mRightView.setText(R.string.share);
		mRightView.setOnClickListener(this);

		findViewById(R.id.left).setOnClickListener(this);
	}

	private void initData() {

		mWebView.loadUrl(mNotice.getLink_url());

	}

	@Override
	public void onClick(View v) {
		// isFastDoubleClick filters out rapid repeat taps, so a double tap does not run the action
		// twice.
		if (!CommonUtils.isFastDoubleClick()) {
			switch (v.getId()) {
			case R.id.left:
				finish();
				break;
			case R.id.right:
				showShare();
				break;
			}
		}
	}

	private void showShare() {
		// Logs an analytics event, then fills the share with the notice title, detail and link,
		// hiding Sina Weibo from the platform list.
		MobclickAgent.onEvent(myHandler.getActivity(), "My_Notice_Web_Share");
		ShareSDKManager shareSDKManager = new ShareSDKManager();
		Share share = new Share();
		shareSDKManager.addHiddenPlatform(SinaWeibo.NAME);
		share.setTitle(mNotice.getTitle());
		share.setTitleUrl(mNotice.getLink_url());
		share.setText(mNotice.getDetail());
		
		// Prefer the share picture, then the cover picture, then a default image
		if(StringUtil.isNotBlank(mNotice.getShare_pic_url())) {
			// The image is loaded synchronously here. If that returns null, the URL is handed to
			// the share instead of a bitmap.
			Bitmap bitmap = ImageManager.loadImageSync(mNotice.getShare_pic_url());
			if(bitmap == null) {
				share.setImageUrl(mNotice.getShare_pic_url());
			} else {
				share.setBitmap(bitmap);
			}
		} else if(StringUtil.isNotBlank(mNotice.getCover_pic_url())) {
			Bitmap bitmap = ImageManager.loadImageSync(mNotice.getCover_pic_url());
			if(bitmap == null) {
				share.setImageUrl(mNotice.getCover_pic_url());
			} else {
				share.setBitmap(bitmap);
			}
		} else {
			// The bundled default picture is used only when both the share and the cover picture
			// URLs are blank.
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.article_nopic);
			share.setBitmap(bitmap);
		}
		share.setUrl(mNotice.getLink_url());
		shareSDKManager.show(share);
	}
}
