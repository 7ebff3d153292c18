/*
 * Shows one article in the inherited web view and adds a share button to the host activity's
 * action bar. onCreate builds the page address from the article and the patient's key.
 * onActivityCreated then sets up the bar buttons before bindData registers the JavaScript bridge,
 * so mRightView is already assigned when page script calls back. The page can send share settings
 * through return_jsonstr and reveal the button through need_share, and both change views on the
 * handler's thread. The share button builds a Share from the article, using the doctor's picture
 * or a bundled image when the article has none.
 */
package com.alvitra.patient.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;

import com.alvitra.patient.MyApplication;
import com.alvitra.patient.R;
import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.domain.event.UpdateDoctorArticlesEvent;
import com.alvitra.patient.greenDao.Doctor;
import com.alvitra.patient.greenDao.ObjectTs;
import com.alvitra.patient.greenDao.repository.DoctorRepository;
import com.alvitra.patient.greenDao.repository.ObjectTsRepository;
import com.alvitra.patient.log.LogWrapper;
import com.alvitra.patient.manager.ShareSDKManager;
import com.alvitra.patient.model.Article;
import com.alvitra.patient.model.JsBridgeShare;
import com.alvitra.patient.model.Share;
import com.alvitra.patient.model.SharedLog;
import com.alvitra.patient.utility.DateTimeUtil;
import com.alvitra.patient.utility.ResUtil;
import com.alvitra.patient.utility.StringUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ArticleDetailFragment extends
		WebViewWithProgressBarFragment {

	/**
	 * Methods exposed to page script as "js_bridge". Bridge calls do not arrive on the UI thread,
	 * so each one posts its view changes to myHandler.
	 */
	public class JsInterface {
		@JavascriptInterface
		public void return_jsonstr(String return_str) {
			try {
				JSONObject jsonObject = new JSONObject(return_str);
				jsBridgeShare = new JsBridgeShare(jsonObject);
				myHandler.post(new Runnable() {

					@Override
					public void run() {
						if (jsBridgeShare.isHideButton()) {
							mRightView.setVisibility(View.INVISIBLE);
						}
						if (StringUtil.isNotBlank(jsBridgeShare
								.getArticleTitle())) {
							// A callback can still run after the fragment has left its activity,
							// so the title is set only while the activity exists.
							if (getActivity() != null) {
								
								getActivity().setTitle(
										jsBridgeShare.getArticleTitle());
							}
						}
					}
				});

			} catch (Exception e) {
				LogWrapper.getInstance().e(LogWrapper.getTraceInfo(), e);
			}
		}

		@JavascriptInterface
		public void need_share() {
			// Shows the share button. If the page sent a non-blank right-item title earlier, that
			// title replaces the default label.
			myHandler.post(new Runnable() {

				@Override
				public void run() {
					if (jsBridgeShare != null) {
						if (StringUtil.isNotBlank(jsBridgeShare
								.getRightItemTitle())) {
							mRightView.setText(jsBridgeShare
									.getRightItemTitle());
						}
					}
					mRightView.setVisibility(View.VISIBLE);
				}
			});
		}
	}

	Article article;
	Doctor doctor;
	TextView mRightView = null;
	long mDoctorId;
	/**
	 * Starts as an empty instance so it is never null. return_jsonstr replaces it on each valid
	 * message.
	 */
	JsBridgeShare jsBridgeShare = new JsBridgeShare();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		article = getArguments().getParcelable("ARTICLE");
		// Sets the inherited url. For a patient key of 42 the address becomes
		// "<articleUrl>?uid=42&utype=PAT".
		url = article.getArticleUrl() + "?uid=" + Patient.getPK()
				+ "&utype=PAT";
		// Defaults to 0 when the caller passed no doctor id.
		mDoctorId = getArguments().getLong("DOCTOR_ID", 0);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initActionBar();
		bindData();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The right view belongs to the activity, so it is hidden here rather than left showing
		// after this fragment is gone. The event is then posted to the event bus so subscribers
		// can reload the doctor's article list.
		mRightView.setVisibility(View.INVISIBLE);
		eventBus.post(new UpdateDoctorArticlesEvent());
	}

	/**
	 * Saves the current time for this article's key under type ART. It updates the row returned by
	 * the repository lookup and writes it back through insertOrUpdate.
	 */
	private void setArticleTs() {
		HashMap<String, Object> articleParams = new HashMap<String, Object>();
		articleParams.put("pk", article.getPK());
		ObjectTs objTs = ObjectTsRepository.getObjectByTsAndType(
				article.getPK(),
				ObjectTsRepository.ObjectType.ART.name());
		objTs.setPk(article.getPK());
		objTs.setType(ObjectTsRepository.ObjectType.ART.name());
		objTs.setTs(DateTimeUtil.getNowTS());
		ObjectTsRepository.insertOrUpdate(objTs);
	}

	private void bindData() {
		if (doctor == null) {
			// Loads the doctor from the local store only when it is not already set. showShare
			// applies the same lazy lookup.
			doctor = DoctorRepository.getDoctorForId(mDoctorId);
		}
		setArticleTs();
		mWebView.addJavascriptInterface(new JsInterface(), "js_bridge");
	}

	private void initActionBar() {
		getActivity().setTitle("文章");
		ImageView mLeftView = (ImageView) getActivity().findViewById(R.id.left);
		mLeftView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				goBackOrFinish();
			}
		});
		mRightView = (TextView) getActivity().findViewById(R.id.right);
		mRightView.setVisibility(View.VISIBLE);
		Drawable drawableRight = ResUtil.getDrawable(R.drawable.post_share_w);
		drawableRight.setBounds(0, 0, drawableRight.getMinimumWidth(),
				drawableRight.getMinimumHeight());
		mRightView.setText("转发");
		mRightView.setCompoundDrawablePadding(6);
		mRightView.setCompoundDrawables(drawableRight, null, null, null);
		mRightView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Map<String, String> event = new HashMap<String, String>();
				event.put("article_id", String.valueOf(article.getPK()));
				MobclickAgent.onEvent(getActivity(),
						"Doctor_Detail_History_Article_Share", event);
				showShare();
			}
		});
	}

	/**
	 * Steps back through the web view's history first and closes the activity only when there is
	 * no earlier page.
	 */
	private void goBackOrFinish() {
		if (mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			getActivity().finish();
		}
	}

	private void showShare() {
		ShareSDKManager manager = new ShareSDKManager();
		Share share = new Share();

		Platform weibo = ShareSDK.getPlatform(SinaWeibo.NAME);
		// Hides the Weibo option in the share menu when that client is not valid on the device.
		if (!weibo.isClientValid()) {
			manager.addHiddenPlatform(SinaWeibo.NAME);
		}
		share.setTitle(article.getTitle());
		// The share_art_url format takes the base URL, the port and the article key, in that
		// order. The same string is used again for setUrl.
		share.setTitleUrl(String.format(ResUtil.getStringRes(R.string.share_art_url), 
				MyApplication.getInstance().baseUrl,
				MyApplication.getInstance().urlPort, article.getPK()));
		share.setText(article.getSummary());
		// Picks the share image in this order: the article's first picture, then the doctor's
		// picture URL, then the bundled wechat_invite bitmap when the doctor's URL is blank.
		if (!article.getPics().isEmpty()) {
			share.setImageUrl(article.getPics().get(0));
		} else {
			if (doctor == null) {
				doctor = DoctorRepository.getDoctorForId(mDoctorId);
			}
			if (StringUtil.isBlank(doctor.getPicUrl())) {
				Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
						R.drawable.wechat_invite);
				share.setBitmap(bitmap);
			} else {
				share.setImageUrl(doctor.getPicUrl());
			}
		}
		share.setUrl(String.format(ResUtil.getStringRes(R.string.share_art_url), 
				MyApplication.getInstance().baseUrl,
				MyApplication.getInstance().urlPort, article.getPK()));

		// The log records the shared object as an article with this article's key and travels with
		// the Share to the manager.
		SharedLog shareLog = new SharedLog();
		shareLog.setSharedType(SharedLog.SharedType.article.name());
		shareLog.setSharedTypeId(article.getPK());
		share.setSharedLog(shareLog);

		manager.show(share);

	}

}
