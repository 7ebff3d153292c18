/*
 * Fills one reusable OnekeyShare panel from a Share model and shows it, in three variants: a plain
 * panel, a panel with an optional extra group button, and a WeChat mini-program panel. Each
 * variant copies text, links and an image onto the panel, then installs a content-customize
 * callback that runs for the chosen platform just before sending. By default that callback
 * rewrites the Sina Weibo text, then fills the Share's SharedLog with the final title, url and
 * platform name and logs it. Each show call sets mShare first, and the callbacks read it later, so
 * it holds the last Share shown.
 */
package com.alvitra.patient.manager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.alvitra.patient.MyApplication;
import com.alvitra.patient.R;
import com.alvitra.patient.model.Share;
import com.alvitra.patient.model.SharedLog;
import com.alvitra.patient.utility.ImageManager;
import com.alvitra.patient.utility.MLog;
import com.alvitra.patient.utility.StringUtil;
import com.mob.MobSDK;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.util.HashMap;

public class ShareSDKManager {
	/**
	 * Created once per manager and reused by every show method, so each of them sets the same
	 * fields on it again.
	 */
	private OnekeyShare oks;
	private Share mShare;

	public ShareSDKManager() {
		// Every new manager repeats the MobSDK init with the application context and key before
		// building its panel.
		MobSDK.init(MyApplication.getInstance(), MyApplication.getInstance().shareSDKKey);
		oks = new OnekeyShare();
	}

	/**
	 * 显示分享框
	 *
	 * @param share 分享内容
	 */
	public void show(Share share) {
		mShare = share;
		oks.setTitle(share.getTitle());
		oks.setTitleUrl(share.getTitleUrl());
		oks.setText(share.getText());
		if (StringUtil.isNotBlank(share.getImageUrl())) {
			// Blocks the calling thread until the image loader returns a bitmap decoded at
			// 100x100, or null.
			Bitmap bitmap = ImageManager.loadImageSync(share.getImageUrl(), new ImageSize(100,100));
			//如果图片还未加载出来 则直接加载URL
			if (bitmap == null) {
				oks.setImageUrl(share.getImageUrl());
			} else {
				//设置分享的本地位图，当已经有bitmap对象时调用此方法，防止重复加载图片
				oks.setViewToShare(bitmap);
			}
		} else {
			//如果没有图片 传递设置的Logo图标
			oks.setViewToShare(share.getBitmap());
		}
		oks.setUrl(share.getUrl());
		oks.setComment(share.getComment());
		oks.setSite(share.getSite());
		// A blank site URL falls back to the share URL; e.g. a Share with a blank siteUrl and url
		// U gets U as its site URL.
		if (StringUtil.isBlank(share.getSiteUrl())) {
			oks.setSiteUrl(share.getUrl());
		} else {
			oks.setSiteUrl(share.getSiteUrl());
		}
		//回调信息，可以在这里获取分享平台信息并记录分享日志
		if (share.getShareContentCustomizeCallback()!= null) {
			oks.setShareContentCustomizeCallback(share.getShareContentCustomizeCallback());
		} else {
			oks.setShareContentCustomizeCallback(
					(platform, paramsToShare) -> {
						// The Weibo rewrite runs first, so the log reads title and url after it;
						// on Weibo the logged url is the cleared one.
						new ShareContentCustomizeDemo().onShare(platform, paramsToShare);
						if (share.getSharedLog() != null) {
							SharedLog sharedLog = share.getSharedLog();
							sharedLog.setTitle(paramsToShare.getTitle());
							sharedLog.setUrl(paramsToShare.getUrl());
							sharedLog.setSharedPlatform(platform.getName());
							sharedLog.sharedLog();
						}
					});
		}
		//显示分享
		oks.show(MyApplication.getInstance());
	}

	/**
	 * 显示定制化分享框，可额外显示患者群按钮
	 *
	 * @param share 分享内容
	 */
	public void showDefine(Share share, boolean isShowGroup, ShareListener shareListener) {
		// Same content and default logging as show. When isShowGroup is true, it also adds a panel
		// button whose click goes to shareListener.OnClickDefinePlant; the listener is used only
		// in that case.
		mShare = share;
		oks.setTitle(share.getTitle());
		oks.setTitleUrl(share.getTitleUrl());
		oks.setText(share.getText());
		if (StringUtil.isNotBlank(share.getImageUrl())) {
			Bitmap bitmap = ImageManager.loadImageSync(share.getImageUrl(), new ImageSize(100,100));
			if (bitmap == null) {
				oks.setImageUrl(share.getImageUrl());
			} else {
				oks.setViewToShare(bitmap);
			}
		} else {
			oks.setViewToShare(share.getBitmap());
		}
		oks.setUrl(share.getUrl());
		oks.setComment(share.getComment());
		oks.setSite(share.getSite());
		if (StringUtil.isBlank(share.getSiteUrl())) {
			oks.setSiteUrl(share.getUrl());
		} else {
			oks.setSiteUrl(share.getSiteUrl());
		}
		if (share.getShareContentCustomizeCallback()!= null) {
			oks.setShareContentCustomizeCallback(share.getShareContentCustomizeCallback());
		} else {
			oks.setShareContentCustomizeCallback(
					(platform, paramsToShare) -> {
						new ShareContentCustomizeDemo().onShare(platform, paramsToShare);
						if (share.getSharedLog() != null) {
							SharedLog sharedLog = share.getSharedLog();
							sharedLog.setTitle(paramsToShare.getTitle());
							sharedLog.setUrl(paramsToShare.getUrl());
							sharedLog.setSharedPlatform(platform.getName());
							sharedLog.sharedLog();
						}
					});
		}

		if (isShowGroup) {
			//定制化分享界面按钮
			Bitmap enableLogo = BitmapFactory.decodeResource(MyApplication.getInstance().getResources(), R.drawable.ssdk_share_group);
			String label = "患者群";
			View.OnClickListener listener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					shareListener.OnClickDefinePlant();
				}
			};
			oks.setCustomerLogo(enableLogo, label, listener);
		}
		oks.show(MyApplication.getInstance());
	}

	/**
	 * 显示微信小程序分享界面
	 * @param share 分享内容
	 * @param mpPath 微信小程序的Path地址
	 * @param shareListener 分享回调接口
	 */

	public void showMinProgram(Share share, String mpPath, ShareListener shareListener){
		// shareListener is called unconditionally in the callbacks below, so it must be non-null
		// here.
		mShare = share;
		// Title, text and url start blank on the panel; the callback below restores the Share's
		// values for WeChat and rebuilds the text for Weibo, and other platforms keep the blanks.
		oks.setTitle("");
		oks.setTitleUrl(share.getTitleUrl());
		oks.setText("");
		if (StringUtil.isNotBlank(share.getImageUrlMomnet())) {
			Bitmap bitmap = ImageManager.loadImageSync(share.getImageUrlMomnet(), new ImageSize(100,100));
			//如果图片还未加载出来 则直接加载URL
			if (bitmap == null) {
				oks.setImageUrl(share.getImageUrlMomnet());
			} else {
				//设置分享的本地位图，当已经有bitmap对象时调用此方法，防止重复加载图片
				oks.setViewToShare(bitmap);
			}
		} else {
			//如果没有图片 传递设置的Logo图标
			oks.setViewToShare(share.getBitmap());
		}
		oks.setUrl("");

		oks.setComment(share.getComment());
		oks.setSite(share.getSite());
		if (StringUtil.isBlank(share.getSiteUrl())) {
			oks.setSiteUrl(share.getUrl());
		} else {
			oks.setSiteUrl(share.getSiteUrl());
		}
		// This default only logs, because the outer callback below already does the Weibo rewrite
		// before calling it.
		final ShareContentCustomizeCallback firstCallback;
		if (share.getShareContentCustomizeCallback() != null) {
			firstCallback = share.getShareContentCustomizeCallback();
		} else {
			firstCallback = (platform, paramsToShare) -> {
				if (share.getSharedLog() != null) {
					SharedLog sharedLog = share.getSharedLog();
					sharedLog.setTitle(paramsToShare.getTitle());
					sharedLog.setUrl(paramsToShare.getUrl());
					sharedLog.setSharedPlatform(platform.getName());
					sharedLog.sharedLog();
				}
			};
		}

		// *************分享到小程序设置参数*************
		// 这里设置 向微信好友分享 小程序的参数
		HashMap<String, Object> wechat = new HashMap<>();

		// 小程序的Path地址
		wechat.put("path", mpPath);
		// 跳转的小程序的原始id
		wechat.put("userName", MyApplication.getInstance().appIdMinProgram);
		// Registers the mini-program path and id with ShareSDK for the Wechat platform before the
		// panel is shown.
		ShareSDK.setPlatformDevInfo(Wechat.NAME, wechat);
		// Per-platform adjustments run first, then firstCallback logs the adjusted params, then
		// the listener receives the platform name.
		oks.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {
			@Override
			public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
				if (SinaWeibo.NAME.equals(platform.getName())) {  //判断是否是新浪微博
					if (mShare != null) {
						String text = mShare.getTitle() + mShare.getUsp() + "@示例账号 " + mShare.getUrl();
						paramsToShare.setText(text);
						paramsToShare.setUrl(null);
					}
				} else if (Wechat.NAME.equals(platform.getName())){  //判断是否是微信
					if (mShare != null) {
						//设置微信小程序的分享类型
						paramsToShare.setShareType(11);
						paramsToShare.setTitle(share.getTitle());
						paramsToShare.setTitleUrl(share.getTitleUrl());
						paramsToShare.setText(share.getText());
						paramsToShare.setUrl(share.getUrl());
						// The image URL is set only when non-blank.
						if (StringUtil.isNotBlank(share.getImageUrl())){
							paramsToShare.setImageUrl(share.getImageUrl());
						}
					}
				} else if (WechatMoments.NAME.equals(platform.getName())){

				}
				firstCallback.onShare(platform, paramsToShare);
				shareListener.OnSharePlantform(platform.getName());
			}
		});

		// Only success reaches the listener; errors and cancels do nothing.
		oks.setCallback(new PlatformActionListener() {
			@Override
			public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
				shareListener.onSuccesss();
			}

			@Override
			public void onError(Platform platform, int i, Throwable throwable) {
			}

			@Override
			public void onCancel(Platform platform, int i) {

			}
		});
		oks.show(MyApplication.getInstance());

	}


    /**
     * Call this before a show method so the panel it displays leaves the named platform out.
     */
    public void addHiddenPlatform(String name){
        oks.addHiddenPlatform(name);
    }


	/**
	 * Callbacks for showDefine (group button click) and showMinProgram (platform chosen, then
	 * success).
	 */
	public interface ShareListener{
	    //点击定制化分享界面按钮
		void OnClickDefinePlant();
		//点击小程序分享界面 分享平台之后的回调
		void OnSharePlantform(String name);
		//小程序分享成功回调
		void onSuccesss();
	}

	// 分享结果回调
	private class oneKeyCallBack implements PlatformActionListener {
		@Override
		public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {

		}

		@Override
		public void onError(Platform platform, int i, Throwable throwable) {
			// 在这个方法填写出错时的处理代码
			MLog.e(throwable.getMessage());

		}

		@Override
		public void onCancel(Platform platform, int i) {
			// 填写用户取消操作时的执行的代码

		}
	}

	//分享回调 分享到新浪微博时定制分享文本
	public class ShareContentCustomizeDemo implements ShareContentCustomizeCallback {
		/**
		 * On Sina Weibo the text becomes title, usp, a fixed handle and url, and the separate url
		 * is cleared; other platforms pass through unchanged. It reads the outer mShare, so it
		 * uses the last Share shown.
		 */
		@Override
		public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
			if (SinaWeibo.NAME.equals(platform.getName())) {  //判断是否是新浪微博
				if (mShare != null) {
					String text = mShare.getTitle() + mShare.getUsp() + "@示例账号 " + mShare.getUrl();
					paramsToShare.setText(text);
					paramsToShare.setUrl(null);
				}
			}
		}
	}

}
