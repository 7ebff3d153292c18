/*
 * Hosts the five-tab home screen: it highlights a tab chosen by an intent extra, adds that tab's
 * fragment to R.id.main, and lets MenuManager swap fragments when a footer tab is tapped. onCreate
 * binds the views, then initData starts the push service and fires three network requests, then
 * starts location updates (after a runtime permission prompt on newer API levels). Tab icons and
 * the message count are updated by onEvent handlers that EventBus delivers by event type. The
 * first location callback stops updates and stores the coordinates and city in Preference. Back
 * needs two presses within two seconds to terminate the app.
 */
package com.alvitra.patient.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.anthonycr.grant.PermissionsManager;
import com.anthonycr.grant.PermissionsResultAction;
import com.igexin.sdk.PushManager;
import com.alvitra.patient.MyApplication;
import com.alvitra.patient.R;
import com.alvitra.patient.activity.mall.MallHomeFragment;
import com.alvitra.patient.config.Preference;
import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.domain.event.SettingRedDot4MyCardEvent;
import com.alvitra.patient.domain.event.StartAnimationEvent;
import com.alvitra.patient.domain.event.UpdateBadgeDotEvent;
import com.alvitra.patient.domain.event.UpdateGiftAmountEvent;
import com.alvitra.patient.domain.event.UpdateLocationTextEvent;
import com.alvitra.patient.fragment.ConversationListFragment;
import com.alvitra.patient.fragment.MyProfileFragment;
import com.alvitra.patient.fragment.SearchDoctorFragment;
import com.alvitra.patient.fragment.ServiceFragment;
import com.alvitra.patient.greenDao.repository.ConversationRepository;
import com.alvitra.patient.greenDao.repository.KKHHttpRepository;
import com.alvitra.patient.http.FollowersIOAgent;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.http.KKHVolleyClient;
import com.alvitra.patient.http.MessageIOAgent;
import com.alvitra.patient.menu.MenuManager;
import com.alvitra.patient.receiver.GeTuiPushService;
import com.alvitra.patient.utility.StringUtil;
import com.alvitra.patient.utility.SystemServiceUtil;
import com.alvitra.patient.utility.ToastUtil;
import com.tencent.map.geolocation.TencentLocation;
import com.tencent.map.geolocation.TencentLocationListener;
import com.tencent.map.geolocation.TencentLocationManager;
import com.tencent.map.geolocation.TencentLocationRequest;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements TencentLocationListener {

	/**
	 * Tab positions 0 to 4 match layout0..layout4, btn0..btn4 and label0..label4, and they are the
	 * case values used by menuSelected, showBadgeDot and hideBadgeDot.
	 */
	public final static String TAG_CURRENT_TAB_ID = "TAG_CURRENT_TAB_ID";
	public final static int TAG_SERVICE_POSITION = 0;
	public final static int TAG_DOCTOR_POSITION = 1;
	public final static int TAG_COMMODITY_POSITION = 2;
	public final static int TAG_MESSAGE_POSITION = 3;
	public final static int TAG_PROFILE_POSITION = 4;

	ImageView btn0;
	ImageView btn1;
	ImageView btn2;
	ImageView btn3;
	ImageView btn4;

	LinearLayout layout0;
	LinearLayout layout1;
	LinearLayout layout2;
	LinearLayout layout3;
	LinearLayout layout4;
	TextView label0;
	TextView label1;
	TextView label2;
	TextView label3;
	TextView label4;
	private ImageView mBadgeDot2;
	TextView mBadgeNum3; // 消息
	/**
	 * initMenuSelected overwrites this with the intent extra, which defaults to 0, so the service
	 * tab is what actually shows when no extra is given.
	 */
	int currentTab = TAG_DOCTOR_POSITION;
	View mFooterLayout;
	private MenuManager menuManager;
	private Fragment mContent;

	/**
	 * Set by the first back press and cleared two seconds later by mResetExitingHandler; a second
	 * press while it is true terminates the app.
	 */
	boolean mIsExiting = false; // define is app exiting

	/**
	 * Any message resets the exit flag; onBackPressed sends an empty message delayed by 2000 ms,
	 * which gives a two-second window for the second press.
	 */
	Handler mResetExitingHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			mIsExiting = false;
		};
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().addActivity(this);
		setContentView(R.layout.activity_main);
		Preference.setFlag("PREFERENCE_IS_SHOW_DIALOG");
		// initViews must run first: initMenuSelected, called from initData, uses the btn and label
		// fields through menuSelected.
		initViews();
		initData(savedInstanceState);
		// On newer API levels, location updates start only after ACCESS_FINE_LOCATION is granted;
		// a denial leaves mLocationManager null and shows a toast.
		if (SystemServiceUtil.isGreaterThanTLevelM()) {
			PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(MainActivity.this, new String[] {android.Manifest.permission.ACCESS_FINE_LOCATION }, new PermissionsResultAction() {
				@Override
				public void onGranted() {
					mLocationManager = TencentLocationManager.getInstance(MainActivity.this);
					// The 500 ms interval matters little, because onLocationChanged removes
					// updates on its first callback, so in effect one fix is taken.
					mLocationManager.requestLocationUpdates(
							TencentLocationRequest.create()
									.setRequestLevel(3) // 省市区名称
									.setInterval(500)
									.setAllowDirection(true), MainActivity.this);
				}

				@Override
				public void onDenied(String permission) {
					// message_denied is used as a format string with the denied permission name
					// filled in.
					String message = String.format(Locale.getDefault(), getString(R.string.message_denied), permission);
					ToastUtil.showShort(MainActivity.this, message);
				}
			});
		} else {
			// Older API levels grant permissions at install, so updates start at once with the
			// same request settings.
			mLocationManager = TencentLocationManager.getInstance(MainActivity.this);
			mLocationManager.requestLocationUpdates(
					TencentLocationRequest.create()
							.setRequestLevel(3) // 省市区名称
							.setInterval(500)
							.setAllowDirection(true), MainActivity.this);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes getIntent return the new intent. A missing extra gives 0, but only the
		// message and commodity positions switch tabs here; other values only update currentTab
		// and the session entry.
		setIntent(intent);
		currentTab = getIntent().getIntExtra(TAG_CURRENT_TAB_ID, 0);
		MyApplication.getInstance().session.put(TAG_CURRENT_TAB_ID, currentTab);
		if (TAG_MESSAGE_POSITION == currentTab) {
			menuSelected(TAG_MESSAGE_POSITION);
			menuManager.show(MenuManager.MenuType.MESSAGE);
		} else if (TAG_COMMODITY_POSITION == currentTab) {
			menuSelected(TAG_COMMODITY_POSITION);
			menuManager.show(MenuManager.MenuType.COMMODITY_MALL);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the current tab and the fragment in R.id.main in the state bundle; on recreation,
		// initData rebuilds the selection from the intent extra.
		outState.putInt("currentTab", currentTab);
		Fragment mainFragment = getSupportFragmentManager().findFragmentById(R.id.main);
		if (mainFragment != null) {
			getSupportFragmentManager().putFragment(outState, "main", mainFragment);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Null when location permission was denied, because the manager is only obtained once
		// updates are requested.
		if (mLocationManager != null) {
			mLocationManager.removeUpdates(MainActivity.this);
		}
	}

	private void initViews() {
		mFooterLayout = findViewById(R.id.footer);
		layout0 = (LinearLayout) findViewById(R.id.layout0);
		layout1 = (LinearLayout) findViewById(R.id.layout1);
		layout2 = (LinearLayout) findViewById(R.id.layout2);
		layout3 = (LinearLayout) findViewById(R.id.layout3);
		layout4 = (LinearLayout) findViewById(R.id.layout4);
		btn0 = (ImageView) findViewById(R.id.image0);
		btn1 = (ImageView) findViewById(R.id.image1);
		btn2 = (ImageView) findViewById(R.id.image2);
		btn3 = (ImageView) findViewById(R.id.image3);
		btn4 = (ImageView) findViewById(R.id.image4);
		label0 = (TextView) findViewById(R.id.label0);
		label1 = (TextView) findViewById(R.id.label1);
		label2 = (TextView) findViewById(R.id.label2);
		label3 = (TextView) findViewById(R.id.label3);
		label4 = (TextView) findViewById(R.id.label4);
		mBadgeDot2 = (ImageView) findViewById(R.id.badge_dot2);
		mBadgeNum3 = (TextView) findViewById(R.id.badge_num3);

		menuManager = new MenuManager(this);
		label0.setText("服务");
		label1.setText(R.string.find_doctor);
		label2.setText(R.string.commodity_mall);
		label3.setText(R.string.messages);
		label4.setText(R.string.me);

		// Each tab listener returns early when its icon is already selected, so tapping the active
		// tab neither re-shows its fragment nor logs another analytics event.
		layout0.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (btn0.isSelected()) {
					return;
				}
				menuSelected(0);
				menuManager.show(MenuManager.MenuType.SERVICE);
				MobclickAgent.onEvent(myHandler.getActivity(), "Service");
			}
		});
		layout1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (btn1.isSelected()) {
					return;
				}
				menuSelected(1);
				menuManager.show(MenuManager.MenuType.FIND_DOCTORS);
				MobclickAgent.onEvent(myHandler.getActivity(), "Search_Doctor");
			}
		});
		layout2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (btn2.isSelected()) {
					return;
				}
				menuSelected(2);
				menuManager.show(MenuManager.MenuType.COMMODITY_MALL);
				MobclickAgent.onEvent(myHandler.getActivity(), "Shop");
			}
		});
		layout3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (btn3.isSelected()) {
					return;
				}
				menuSelected(3);
				menuManager.show(MenuManager.MenuType.MESSAGE);
				MobclickAgent.onEvent(myHandler.getActivity(), "Chat");
			}
		});
		layout4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (btn4.isSelected()) {
					return;
				}
				menuSelected(4);
				menuManager.show(MenuManager.MenuType.PROFILE);
				MobclickAgent.onEvent(myHandler.getActivity(), "Profile");
			}
		});

		// Detects the soft keyboard from the root layout's bottom edge. With a 1920 px screen the
		// threshold is 480: a bottom of 1200 gives 1680 < 1920, so the footer is hidden; a bottom
		// of 1800 gives 2280, so it is shown. A bottom of 0, before layout, also shows it.
		findViewById(R.id.whole_layout).addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			public void onLayoutChange(View v, int left, int top, int right, final int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				WindowManager windowManager = MainActivity.this.getWindowManager();
				Display display = windowManager.getDefaultDisplay();
				// 获取屏幕高度
				int screenHeight = display.getHeight();
				// 阀值设置为屏幕高度的1/4
				int keyHight = screenHeight / 4;

				if (bottom != 0 && (bottom + keyHight < screenHeight)) {
					// 判断footer是否显示
					if (mFooterLayout.getVisibility() == View.VISIBLE)
					{
						//隐藏
						mFooterLayout.setVisibility(View.GONE);
						// After 100 ms the footer is set to GONE again, so it ends hidden even if
						// a layout pass in between made it visible.
						myHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								//延迟后再次隐藏footer
								mFooterLayout.setVisibility(View.INVISIBLE);
								mFooterLayout.setVisibility(View.GONE);
							}
						}, 100);
					}
				}
				else //显示
					mFooterLayout.setVisibility(View.VISIBLE);

			}
		});
	}

	/**
	 * The push service and the three requests start on every creation, restored or not. On
	 * restore, menuManager.deleteAll clears the fragments before a fresh one is added for the
	 * intent's tab.
	 */
	private void initData(Bundle savedInstanceState) {
		PushManager.getInstance().initialize(this.getApplicationContext(), GeTuiPushService.class);
		getMessages();
		getGiftSummary();
		getPatientDetail();

		if (savedInstanceState == null) {
			initMenuSelected();
		} else {
			menuManager.deleteAll();
			initMenuSelected();
		}
	}

	/**
	 * 根据Intent中的Tab ID选中菜单并添加对应的Fragment
	 */
	private void initMenuSelected() {
		// An extra outside 0 to 4 matches no branch, so no tab is highlighted and no fragment is
		// added.
		currentTab = getIntent().getIntExtra(TAG_CURRENT_TAB_ID, 0);
		MyApplication.getInstance().session.put(TAG_CURRENT_TAB_ID, currentTab);
		if (currentTab == 0) {
			menuSelected(0);
			// mContent is null on each new activity instance, so one fragment is added per
			// instance; later tab switches go through MenuManager, not this field.
			if (mContent == null) {
				mContent = new ServiceFragment();
				getSupportFragmentManager().beginTransaction().add(R.id.main, mContent, MenuManager.MenuType.SERVICE.getTitle()).commit();
			}
		} else if (TAG_DOCTOR_POSITION == currentTab) {
			menuSelected(1);
			if (mContent == null) {
				mContent = new SearchDoctorFragment();
				getSupportFragmentManager().beginTransaction().add(R.id.main, mContent, MenuManager.MenuType.FIND_DOCTORS.getTitle()).commit();
			}
		} else if (TAG_COMMODITY_POSITION == currentTab) {
			menuSelected(TAG_COMMODITY_POSITION);
			if (mContent == null) {
				mContent = new MallHomeFragment();
				getSupportFragmentManager().beginTransaction().add(R.id.main, mContent, MenuManager.MenuType.COMMODITY_MALL.getTitle()).commit();
			}
		} else if (TAG_MESSAGE_POSITION == currentTab) {
			menuSelected(TAG_MESSAGE_POSITION);
			if (mContent == null) {
				mContent = new ConversationListFragment();
				getSupportFragmentManager().beginTransaction().add(R.id.main, mContent, MenuManager.MenuType.MESSAGE.getTitle()).commit();
			}
		} else if (4 == currentTab) {
			menuSelected(TAG_PROFILE_POSITION);
			if (mContent == null) {
				mContent = new MyProfileFragment();
				getSupportFragmentManager().beginTransaction().add(R.id.main, mContent, MenuManager.MenuType.PROFILE.getTitle()).commit();
			}
		}
	}

	private void getMessages() {
		// Success and failure both post the same event, so the message badge is recomputed from
		// local repositories whether or not the request worked; the response body is not read
		// here.
		MessageIOAgent messageIOAgent = new MessageIOAgent(new KKHIOAgent() {
			@Override
			public void success(JSONObject actualData) {
				eventBus.post(new UpdateBadgeDotEvent(TAG_MESSAGE_POSITION, false));
			}

			@Override
			public void failure(boolean requestTimeOut, int statusCode, String errorMsgToUser, JSONObject errorMsg) {
				super.failure(requestTimeOut, statusCode, errorMsgToUser, errorMsg);
				eventBus.post(new UpdateBadgeDotEvent(TAG_MESSAGE_POSITION, false));
			}

		});
		messageIOAgent.get();
	}

	private void getGiftSummary() {
		// Builds the path from the patient primary key, for example a key of 42 gives
		// "patients/42/gifts/summary/".
		String stringFormat = String.format("patients/%d/gifts/summary/", Patient.getPK());
		KKHVolleyClient.newConnection(stringFormat).doGet(new KKHIOAgent() {
			@Override
			public void success(JSONObject actualData) {
				// Only the first element of account_gifts is used. A missing or empty array leaves
				// the gift amount and the preference unchanged and posts no event; a missing key
				// inside the element reads as 0 through optInt.
				JSONArray jsonArray = actualData.optJSONArray("account_gifts");
				if(jsonArray != null && jsonArray.length() > 0){
					JSONObject giftSummaryJSON = jsonArray.optJSONObject(0);
					Patient currentPatient = Patient.currentPatient();
					currentPatient.setGiftAmount(giftSummaryJSON.optInt("account_amount"));
					Preference.putInt("TAG_RETURNED_GIFT_AMOUNT",giftSummaryJSON.optInt("returned_amount"));
					EventBus eventBus = EventBus.getDefault();
					eventBus.post(new UpdateGiftAmountEvent());
				}
			}
		});
	}

	private void getPatientDetail() {
		String stringFormat = String.format("patients/%d/", Patient.getPK());
		KKHVolleyClient.newConnection(stringFormat).doGet(new KKHIOAgent() {
			@Override
			public void success(JSONObject actualData) {
				// Loads the whole response into the shared current Patient object; failures fall
				// to the default KKHIOAgent handling.
				Patient currentPatient = Patient.currentPatient();
				currentPatient.set(actualData);
			}
		});
	}

	private void getDoctorList() {
		// The success handler ignores the followers response.
		FollowersIOAgent followersIOAgent = new FollowersIOAgent(new KKHIOAgent() {
			@Override
			public void success(JSONObject actualData) {
			}
		});
		followersIOAgent.get();
	}

	/**
	 * Clears all five selected states, then selects one tab, resets its icon to the plain drawable
	 * without the badge dot, and colours only its label. An unknown type leaves every tab
	 * deselected and the label colours unchanged.
	 */
	public void menuSelected(int type) {
		btn0.setSelected(false);
		btn1.setSelected(false);
		btn2.setSelected(false);
		btn3.setSelected(false);
		btn4.setSelected(false);
		switch (type) {
		case 0:
			btn0.setImageResource(R.drawable.tab_services);
			btn0.setSelected(true);
			label0.setTextColor(getResources().getColor(R.color.tab_colors_hl));
			label1.setTextColor(getResources().getColor(R.color.text_gray));
			label2.setTextColor(getResources().getColor(R.color.text_gray));
			label3.setTextColor(getResources().getColor(R.color.text_gray));
			label4.setTextColor(getResources().getColor(R.color.text_gray));
			break;
		case 1:
			btn1.setImageResource(R.drawable.tab_find_doctors);
			btn1.setSelected(true);
			label0.setTextColor(getResources().getColor(R.color.text_gray));
			label1.setTextColor(getResources().getColor(R.color.tab_colors_hl));
			label2.setTextColor(getResources().getColor(R.color.text_gray));
			label3.setTextColor(getResources().getColor(R.color.text_gray));
			label4.setTextColor(getResources().getColor(R.color.text_gray));
			break;
		case 2:
			btn2.setImageResource(R.drawable.tab_commodity);
			btn2.setSelected(true);
			label0.setTextColor(getResources().getColor(R.color.text_gray));
			label1.setTextColor(getResources().getColor(R.color.text_gray));
			label2.setTextColor(getResources().getColor(R.color.tab_colors_hl));
			label3.setTextColor(getResources().getColor(R.color.text_gray));
			label4.setTextColor(getResources().getColor(R.color.text_gray));
			break;
		case 3:
			btn3.setImageResource(R.drawable.tab_msg);
			btn3.setSelected(true);
			label0.setTextColor(getResources().getColor(R.color.text_gray));
			label1.setTextColor(getResources().getColor(R.color.text_gray));
			label2.setTextColor(getResources().getColor(R.color.text_gray));
			label3.setTextColor(getResources().getColor(R.color.tab_colors_hl));
			label4.setTextColor(getResources().getColor(R.color.text_gray));
			break;
		case 4:
			btn4.setImageResource(R.drawable.tab_me);
			btn4.setSelected(true);
			label0.setTextColor(getResources().getColor(R.color.text_gray));
			label1.setTextColor(getResources().getColor(R.color.text_gray));
			label2.setTextColor(getResources().getColor(R.color.text_gray));
			label3.setTextColor(getResources().getColor(R.color.text_gray));
			label4.setTextColor(getResources().getColor(R.color.tab_colors_hl));
			break;
		}
	}

	/**
	 * Position 2, the commodity tab, has no badge drawable here, so a dot request for it does
	 * nothing.
	 */
	private void showBadgeDot(int tabId) {
		if (tabId == 0) {
			btn0.setImageResource(R.drawable.tab_services_with_badge_dot);
		} else if (TAG_DOCTOR_POSITION == tabId) {
			btn1.setImageResource(R.drawable.tab_find_doctors_with_badge_dot);
		} else if (TAG_MESSAGE_POSITION == tabId) {
			btn3.setImageResource(R.drawable.tab_msg_with_badge_dot);
		} else if (4 == tabId) {
			btn4.setImageResource(R.drawable.tab_me_with_badge_dot);
		}
	}
	
	/**
	 * Mirrors showBadgeDot and restores the plain icons; position 2 is ignored here as well.
	 */
	private void hideBadgeDot(int tabId) {
		if (tabId == 0) {
			btn0.setImageResource(R.drawable.tab_services);
		} else if (TAG_DOCTOR_POSITION == tabId) {
			btn1.setImageResource(R.drawable.tab_find_doctors);
		} else if (TAG_MESSAGE_POSITION == tabId) {
			btn3.setImageResource(R.drawable.tab_msg);
		} else if (4 == tabId) {
			btn4.setImageResource(R.drawable.tab_me);
		}
	}

	/**
	 * 是否显示红色Badge Dot或未读消息数目
	 * @param event
     */
	public void onEvent(UpdateBadgeDotEvent event) {
		// The message tab is handled on its own. The count with argument true decides only the
		// fallback red dot, while the count with argument false plus the system notice count gives
		// the number shown. Example: 5 and 2 show "7". If the true-count is 3 but the total is 0,
		// the number is hidden and the dot image is shown.
		if (TAG_MESSAGE_POSITION == event.getTabId()) {
			boolean isShowRedDot = true;
			long allUnreadMessageCount = ConversationRepository.getAllUnreadMessageCount(true);
			if (allUnreadMessageCount == 0) {
				isShowRedDot = false;
			}
			allUnreadMessageCount = ConversationRepository.getAllUnreadMessageCount(false);
			int systemNoticeNum = KKHHttpRepository.getSystemNoticeNum();
			allUnreadMessageCount += systemNoticeNum;
			if(allUnreadMessageCount > 0){
				showBadgeNum(allUnreadMessageCount);
			}else{
				mBadgeNum3.setVisibility(View.INVISIBLE);
				// The dot shows when the repository reports unread items or when the event itself
				// asks for it; when a number is shown, the icon image is left as it is.
				if(isShowRedDot || event.isShowRedDot() ){
					btn3.setImageResource(R.drawable.tab_msg_with_badge_dot);
				}else{
					btn3.setImageResource(R.drawable.tab_msg);
				}
			}
		} else if (event.isShowRedDot()) {
			// Other tabs follow the event's flag directly.
			showBadgeDot(event.getTabId());
		} else {
			hideBadgeDot(event.getTabId());
		}
	}

	public void onEvent(StartAnimationEvent event) {
		// Overlays a new wrap-content ImageView on the content area, shows the event's image and
		// plays the gift_disappear animation on it.
		ImageView imageView = new ImageView(getApplicationContext());
		addContentView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		imageView.setImageResource(event.getImage());
		// 加载The XML file
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.gift_disappear);
		// 启动动画
        imageView.startAnimation(animation);
	}

	/**
	 * 根据未读消息数目显示红色Badge Num
	 * 
	 * @param unReadMsgCount 未读消息数目
	 */
	private void showBadgeNum(long unReadMsgCount) {
		// Counts above 99 show "99+" (150 becomes "99+", 7 stays "7"); zero or negative hides the
		// badge.
		if (null != mBadgeNum3) {
			String num;
			if (unReadMsgCount > 99) {
				num = "99+";
			} else if (unReadMsgCount > 0) {
				num = unReadMsgCount + "";
			} else {
				mBadgeNum3.setVisibility(View.INVISIBLE);
				return;
			}
			mBadgeNum3.setText(num);
			mBadgeNum3.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onBackPressed() {
		// A second press inside the two-second window terminates the app through MyApplication.
		if (mIsExiting) {
			MyApplication.getInstance().onTerminate();
		} else if(getFragmentManager().getBackStackEntryCount() == 0){
			// 如果点了后退键直接提示即将退出
			if( ! mIsExiting ){
				mIsExiting = true;
				Toast.makeText(getApplicationContext(), R.string.exit_tip, Toast.LENGTH_SHORT).show();
				mResetExitingHandler.sendEmptyMessageDelayed(0, 2000);			
			}
		}else{
			getFragmentManager().popBackStack();
		}
	}

	@Override
	public void onLocationChanged(TencentLocation tencentLocation, int error, String reason) {
		// Updates are removed before the result is checked, so each request is handled once,
		// whether it succeeds or fails.
		mLocationManager.removeUpdates(this);
		// The code treats error 0 as a valid fix; any other value clears the stored coordinates to
		// empty strings.
		if (error == 0) {
			Preference.putString("tag_latitude", String.valueOf(tencentLocation.getLatitude()));
			Preference.putString("tag_longitude", String.valueOf(tencentLocation.getLongitude()));
			// A blank province skips the city update. The location text event is posted only when
			// the user has no selected city, so a manual choice is not replaced by the detected
			// one.
			if (StringUtil.isNotBlank(tencentLocation.getProvince())) {
				String locationCity = StringUtil.formatProvince(tencentLocation.getProvince());
				Preference.putString("tag_current_location_city", locationCity);
				String currentSelectCity = Preference.getString("tag_current_select_city");
				if (StringUtil.isBlank(currentSelectCity)) {
					EventBus.getDefault().post(new UpdateLocationTextEvent(locationCity));
				}
			}
		} else {
			Preference.putString("tag_latitude", "");
			Preference.putString("tag_longitude", "");
		}
	}

	/**
	 * Stays null until location updates are requested in onCreate; onDestroy and onLocationChanged
	 * use it.
	 */
	TencentLocationManager mLocationManager;

	/**
	 * Status changes from the location service are ignored.
	 */
	@Override
	public void onStatusUpdate(String name, int status, String desc) {
	}

	/**
	 * 设置"我"Tab的红点
	 * @param event
     */
	public void onEvent(SettingRedDot4MyCardEvent event) {
		// Toggles the profile tab's dot through the same helpers; note that menuSelected on that
		// tab also resets the icon to the plain drawable.
		if (event.isShowRedDot()) {
			showBadgeDot(TAG_PROFILE_POSITION);	
		} else {
			hideBadgeDot(TAG_PROFILE_POSITION);	
		}
	}
}
