/*
 * Lets the signed-in patient view and edit their profile (avatar, name, phone, birth year, gender,
 * region) and submit it to the server. onCreate either builds the screen at once from the cached
 * current patient, or first fetches the patient record and builds it in the success callback.
 * initViews wires every widget, fills the spinners and starts the region request. The avatar goes
 * from the context menu through camera or gallery intents into onActivityResult, which compresses
 * the image and hands it to uploadPatientPic. The save button sends the chosen values through
 * postPatientDetail, and mFromType, read from the launching intent, changes the button label, the
 * save validation and what back navigation does.
 */
package com.alvitra.patient.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import cn.salesuite.saf.utils.DateHelper;
import cn.salesuite.saf.utils.JodaUtils;
import cn.salesuite.saf.utils.SAFUtil;

import com.anthonycr.grant.PermissionsManager;
import com.anthonycr.grant.PermissionsResultAction;
import com.alvitra.patient.MyApplication;
import com.alvitra.patient.R;
import com.alvitra.patient.activity.mall.ShopAddressListActivity;
import com.alvitra.patient.dialog.LoadingDialogFragment;
import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.domain.event.UpdateSettingEvent;
import com.alvitra.patient.domain.event.bindphone.BindMobilePhoneEvent;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.http.KKHVolleyClient;
import com.alvitra.patient.manager.ActionBarFactory;
import com.alvitra.patient.manager.KKHNotificationManager;
import com.alvitra.patient.model.Region;
import com.alvitra.patient.model.UploadFile;
import com.alvitra.patient.ui.RoundedImageView;
import com.alvitra.patient.utility.BitmapUtil;
import com.alvitra.patient.utility.FileUtil;
import com.alvitra.patient.utility.ImageManager;
import com.alvitra.patient.utility.IntentUtil;
import com.alvitra.patient.utility.MyHandlerManager;
import com.alvitra.patient.utility.ResUtil;
import com.alvitra.patient.utility.StringUtil;
import com.alvitra.patient.utility.SystemServiceUtil;
import com.alvitra.patient.utility.ThemeUtil;
import com.alvitra.patient.utility.ToastUtil;
import com.alvitra.patient.wxapi.WXManager;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Implements OnMenuItemClickListener so the two avatar context-menu items created in
 * onCreateContextMenu are routed to onMenuItemClick.
 */
public class PatientProfileActivity extends BaseActivity implements
		MenuItem.OnMenuItemClickListener {
	/**
	 * Request codes passed with the camera and gallery intents and matched again in
	 * onActivityResult; the phone registration screen uses a separate code, 1000.
	 */
	public static final int TAKE_PHOTO_REQUEST = 100;
	public static final int PICK_PHOTO_REQUEST = 101;

	/**
	 * The spinner and view fields below are assigned only in initViews, so they stay null until
	 * the patient data is available and initViews has run.
	 */
	private Spinner mBirthSpinner;
	private Spinner mSexSpinner;
	private Spinner mRegionSpinner;

	private LinearLayout avatarlayout;

	private RoundedImageView patientPicView;

	private EditText nameView;

	private TextView tipsView;

	private TextView mPhoneNumShow;

	private View mPhoneNumLayout;

	/**
	 * Camera output target; set when the camera intent is launched and saved across instance-state
	 * restore so the result can still be found after the activity is recreated.
	 */
	private Uri mTempFileUri;

	private TextView mRightView;

	private LinearLayout mRegionLayout;

	private LinearLayout mAddressLayout;

	private LinearLayout mSexLayout;

	private LinearLayout mYearOfBirthLayout;

	private ArrayAdapter<String> birthAdapter;

	private List<String> birthList;

	private ArrayAdapter sexAdapter;

	/**
	 * Gender labels compared against the patient's stored sex and the gender spinner's selected
	 * text; the first entry is sent as "M", anything else as "F".
	 */
	String[] genderArr = new String[] { "男", "女" };

	/**
	 * Set from the "from_type" extra; FROM_TYPE_NO_BIND switches to stricter save validation and a
	 * logout path on back, while any other value behaves as FROM_TYPE_BIND.
	 */
	public int mFromType;

	public static final int FROM_TYPE_BIND = 0;
	public static final int FROM_TYPE_NO_BIND = 1;

	/**
	 * Absolute path of the temp file created for a camera shot; on Android N and later
	 * onActivityResult reads and deletes this path instead of the URI's path.
	 */
	String mTempFilePath;

	/**
	 * Spinners report a selection when first laid out or when the selection is set in code; these
	 * flags let each listener skip the analytics event for that first callback, so only later
	 * selections are counted.
	 */
	boolean isFirstBirthSelect = true;

	boolean isFirstSexSelect = true;

	boolean isFirstRegionSelect = true;

	/**
	 * Starts this screen with fromType stored as the "from_type" extra that checkParam reads back.
	 */
	public static void startActivity(Context context, int fromType) {
		Intent intent = new Intent(context, PatientProfileActivity.class);
		intent.putExtra("from_type", fromType);
		context.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frag_patient_profile_by_send_msg);
		checkParam();
		// Restores the temp file location so a camera result delivered to a recreated activity can
		// still be located.
		if (savedInstanceState != null) {
			mTempFileUri = savedInstanceState.getParcelable("mTempFileUri");
			mTempFilePath = savedInstanceState.getString("mTempFilePath");
		}
		// A nonzero ts on the cached patient is taken to mean its details are already loaded;
		// otherwise the record is fetched first and initViews runs from the success callback.
		if (0 != Patient.currentPatient().getTs()) {
			initViews();
		} else {
			getPatientDetail();
		}
	}

	private void checkParam() {
		// A missing extra defaults to FROM_TYPE_BIND.
		mFromType = getIntent().getIntExtra("from_type", FROM_TYPE_BIND);
	}

	private void getPatientDetail() {
		// GET on the current patient's record; the JSON replaces the cached patient fields before
		// the views read them.
		KKHVolleyClient.newConnection(
				String.format("patients/%d/", Patient.getPK())).doGet(
				new KKHIOAgent(this, KKHIOAgent.TITLE_LOADING) {

					@Override
					public void success(JSONObject json) {
						Patient patient = Patient.currentPatient();
						patient.set(json);
						initViews();
					}
				});
	}

	/**
	 * Sets up the back/title bar and the right-hand button; it reads tipsView, so it must run
	 * after initViews has found that view.
	 */
	private void initActionBar() {
		ActionBarFactory.setActionBar(this, R.layout.actionbar_back);
		((TextView) findViewById(R.id.title))
				.setText(R.string.patient_profile);
		mRightView = (TextView) findViewById(R.id.right);
		mRightView.setText(R.string.save);
		if (mFromType == FROM_TYPE_NO_BIND) {
			tipsView.setText(R.string.complete_basic_information_tips_new);
			mRightView.setText(R.string.submit);
		} else {
			tipsView.setText(R.string.instruction);
			mRightView.setText(R.string.save);
		}
		mRightView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 用户按下确定键+1
				MobclickAgent.onEvent(getApplicationContext(),
						"Patient_Info_Save");
				String phoneNum = mPhoneNumShow.getText().toString().trim();
				String userName = nameView.getText().toString().trim();

				// In FROM_TYPE_NO_BIND mode nothing is posted unless both the shown phone number
				// and the trimmed name are non-blank; in other modes the post always goes ahead.
				if (mFromType != FROM_TYPE_NO_BIND
						|| (!StringUtil.isBlank(phoneNum) && !StringUtil
								.isBlank(userName))) {
					SAFUtil.hideSoftInputFromWindow(PatientProfileActivity.this, nameView);
					postPatientDetail();
				}

			}
		});

		ImageView leftView = (ImageView) findViewById(R.id.left);
		leftView.setVisibility(View.VISIBLE);
		leftView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				leftBack();
			}
		});
	}

	/**
	 * Back handling shared by the left arrow and onBackPressed. In bind mode it just finishes. In
	 * no-bind mode, a stored mobile number plus a non-empty phone field sends the user to
	 * MainActivity; otherwise notifications are cleared, the session is logged off and the user is
	 * sent to the WeChat login if that app is installed and supported, or to the mobile login.
	 */
	private void leftBack() {
		if (mFromType == FROM_TYPE_NO_BIND) {

			if (StringUtil.isNotBlank(Patient.getMobile())
					&& mPhoneNumShow.getText().length() > 0) {

				MyHandlerManager.gotoActivity(myHandler, MainActivity.class);

			} else {
				// 如果从第三方过来需完善资料
				KKHNotificationManager.getInstance().cancelAll();

				MyApplication.getInstance().logoff();
				Intent intent = new Intent();
				if (WXManager.isWXAppInstalledAndSupported()) {
					intent.setClass(PatientProfileActivity.this,
							LoginWeChatActivity.class);
				} else {
					intent.setClass(PatientProfileActivity.this,
							LoginMobileActivity.class);
				}
				startActivity(intent);
				finish();
			}
		} else {
			finish();
		}
	}

	private void initViews() {
		tipsView = (TextView) findViewById(R.id.tip_show);
		mPhoneNumShow = (TextView) findViewById(R.id.phone_num);
		mPhoneNumLayout = findViewById(R.id.phone_num_layout);
		patientPicView = (RoundedImageView) findViewById(R.id.patient_pic);
		nameView = (EditText) findViewById(R.id.name);
		mBirthSpinner = (Spinner) findViewById(R.id.birth);
		mSexSpinner = (Spinner) findViewById(R.id.sex);
		mRegionSpinner = (Spinner) findViewById(R.id.region);
		avatarlayout = (LinearLayout) findViewById(R.id.avatar_layout);

		mYearOfBirthLayout = (LinearLayout) findViewById(R.id.year_of_birth_layout);
		mSexLayout = (LinearLayout) findViewById(R.id.sex_layout);
		mRegionLayout = (LinearLayout) findViewById(R.id.region_layout);
		mAddressLayout = (LinearLayout) findViewById(R.id.address_layout);
		// initActionBar needs tipsView, found above, so this call has to come after it.
		initActionBar();

		mPhoneNumLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 用户在键盘内输入手机号码码
				MobclickAgent.onEvent(PatientProfileActivity.this,
						"Patient_Info_PhoneNum_Input");
				// With a stored mobile number the bind screen opens without a result; without one
				// the register screen opens with request code 1000, whose result reruns
				// setPhoneNum in onActivityResult. Both mode branches below launch the same screen
				// with the same extra.
				if (StringUtil.isNotBlank(Patient.getMobile())) {
					Intent intent = new Intent(getApplicationContext(),
							LoginThirdPartyBindActivity.class);
					intent.putExtra("from_type", mFromType);
					startActivity(intent);
				} else {
					if (mFromType == FROM_TYPE_NO_BIND) {
						Intent intent = new Intent(getApplicationContext(),
								LoginThirdPartyRegisterActivity.class);
						intent.putExtra("from_type", mFromType);
						startActivityForResult(intent, 1000);
					} else {
						// from_type == FROM_TYPE_BIND 从个人信息页面点击手机号得事件
						Intent intent = new Intent(getApplicationContext(),
								LoginThirdPartyRegisterActivity.class);
						intent.putExtra("from_type", mFromType);
						startActivityForResult(intent, 1000);
					}
				}

			}
		});
		setPhoneNum();
		Patient patient = Patient.currentPatient();

		ImageManager.imageLoader(patient.getPicUrl(), patientPicView,
				R.drawable.ic_headpic_pat_default);

		nameView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 用户在键盘内输入姓名
				MobclickAgent.onEvent(getApplicationContext(),
						"Patient_Info_Name_Input");
			}
		});

		SystemServiceUtil.hideKeyBoardWhenEditActionDone(nameView);
		// Keeps the save button disabled while the name is blank, so an empty name cannot be
		// submitted from this button.
		nameView.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (StringUtil.isBlank(s)) {
					mRightView.setEnabled(false);
				} else {
					mRightView.setEnabled(true);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		mYearOfBirthLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(getApplicationContext(),
						"Patient_Info_YearOfBirth_Input");
				mBirthSpinner.performClick();
			}
		});
		mSexLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(getApplicationContext(),
						"Patient_Info_Gender_Input");
				mSexSpinner.performClick();
			}
		});
		mRegionLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(getApplicationContext(),
						"Patient_Info_Province_Input");
				mRegionSpinner.performClick();
			}
		});

		mAddressLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ShopAddressListActivity.startActivity(PatientProfileActivity.this, false);
			}
		});

		// The avatar row's click opens its context menu explicitly, so the photo choices appear on
		// a tap and not only on a long press.
		registerForContextMenu(avatarlayout);
		avatarlayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(getApplicationContext(),
						"Patient_Info_Header_Input");
				openContextMenu(v);
			}
		});

		// Name prefill: the stored patient name wins, then the WeChat name held by the
		// application; the cursor is placed at the end of the text.
		if (StringUtil.isNotBlank(patient.getName())) {
			nameView.setText(patient.getName());
			nameView.setSelection(patient.getName().length());
		} else {
			if (StringUtil.isNotBlank(MyApplication.getInstance().wxName)) {
				nameView.setText(MyApplication.getInstance().wxName);
				nameView.setSelection(MyApplication.getInstance().wxName
						.length());
			}
		}

		// Birth-year list: index 0 is the unknown placeholder and index 1 the current year Y.
		// count is 1920 - Y - 1, so the loop runs i = -1 down to 1920 - Y and adds years Y-1 down
		// to 1920, giving Y - 1920 + 2 entries in all; each year is formatted with four digits
		// from the current date shifted by i years.
		String curYear = JodaUtils.getCurrentYear();
		int year = Integer.parseInt(curYear);
		Date now = new Date();

		birthList = new ArrayList<>();

		birthList.add("未知");
		birthList.add(curYear);

		// 客户端年限到1920年
		int count = 1920 - year - 1;
		for (int i = -1; i > count; i--) {
			Date date = JodaUtils.addYear(now, i);
			birthList.add(DateHelper.format(date, "yyyy"));
		}
		birthAdapter = new ArrayAdapter<>(this,
				android.R.layout.simple_spinner_item,
				birthList.toArray(new String[birthList.size()]));
		birthAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		mBirthSpinner.setAdapter(birthAdapter);

		// A stored year of 0, or one outside the listed range, leaves the spinner on index 0, the
		// placeholder, which postPatientDetail does not send.
		if (patient.getYearofbirth() != 0) {
			String yearStr = String.valueOf(patient.getYearofbirth());
			if (birthList.contains(yearStr)) {
				int positionIndex = birthList.indexOf(yearStr);
				mBirthSpinner.setSelection(positionIndex);
			}
		}

		mBirthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			// view can be null when no item view exists; the styling and the analytics event are
			// applied only when it is present.
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// 说明有选择的变化 用户在出生年份下拉框进行了真正的选择动作
				if (view != null) {
					if (!isFirstBirthSelect)
						MobclickAgent.onEvent(getApplicationContext(),
								"Patient_Info_YearOfBirth_Input_Select");
					isFirstBirthSelect = false;
					TextView v = (TextView) view;
					// set text-color
					v.setTextColor(getResources().getColor(R.color.text_gray));
					// set text-size
					v.setTextSize(18);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		sexAdapter = ArrayAdapter.createFromResource(this,
				R.array.sex_array, android.R.layout.simple_spinner_item);
		sexAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		mSexSpinner.setAdapter(sexAdapter);

		// Position 1 is chosen for the first gender label and position 2 for the second, leaving
		// position 0 as the unset state. With no stored sex, the WeChat sex code "M" or "F" is
		// used, and any other value leaves position 0.
		if (StringUtil.isNotBlank(patient.getSex())) {
			if (patient.getSex().equals(genderArr[0])) {
				mSexSpinner.setSelection(1);
			} else if (patient.getSex().equals(genderArr[1])) {
				mSexSpinner.setSelection(2);
			}
		} else {
			if ("M".equals(MyApplication.getInstance().wxSex)) {
				mSexSpinner.setSelection(1);
			} else if ("F".equals(MyApplication.getInstance().wxSex)) {
				mSexSpinner.setSelection(2);
			}
		}

		mSexSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				if (!isFirstSexSelect)
					MobclickAgent.onEvent(getApplicationContext(),
							"Patient_Info_Gender_Input_Select");
				isFirstSexSelect = false;
				TextView v = (TextView) view;
				// set text-color
				if (view != null) {
					v.setTextColor(getResources().getColor(R.color.text_gray));
					// set text-size
					v.setTextSize(18);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		// The region spinner is filled asynchronously; the listener below is attached before the
		// data arrives, so its first callback comes from the selection made in getRegions.
		getRegions();
		mRegionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				if (!isFirstRegionSelect)
					MobclickAgent.onEvent(getApplicationContext(),
							"Patient_Info_Province_Input_Select");
				isFirstRegionSelect = false;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		ThemeUtil.applyTheme(findViewById(R.id.outerlayout));
	}

	/**
	 * Shows the stored mobile number masked as its first three characters, four asterisks and the
	 * characters at indices 7 to 10, e.g. "12345678901" becomes "123****8901"; it needs at least
	 * 11 characters. With no stored number the field text is left unchanged. Both branches make
	 * the navigation view visible.
	 */
	private void setPhoneNum() {
		if (StringUtil.isNotBlank(Patient.getMobile())) {
			findViewById(R.id.navigation).setVisibility(View.VISIBLE);
			mPhoneNumShow.setText(String.format("%s****%s", Patient
					.getMobile().substring(0, 3), Patient.getMobile()
					.substring(7, 11)));
		} else {
			findViewById(R.id.navigation).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Region.pullAll parses the list and returns a map of preferred positions: "position" is used
	 * when nonzero, otherwise "wxPosition" selects the initial region.
	 */
	private void getRegions() {
		KKHVolleyClient.newConnection("patientregions/").doGet(
				new KKHIOAgent(getFragmentManager(),
						LoadingDialogFragment.class) {

					@Override
					public void success(JSONObject json) {
						Region region = new Region();
						Map<String, Integer> positionMap = region.pullAll(json);
						bindSpinner(region.getList(), mRegionSpinner);
						if (positionMap.get("position") != 0) {
							mRegionSpinner.setSelection(positionMap
									.get("position"));
						} else {
							mRegionSpinner.setSelection(positionMap
									.get("wxPosition"));
						}
					}
				});
	}

	/**
	 * Builds an adapter over the given items and attaches it to the spinner. The closed spinner
	 * view is themed, padded and set to 18-size gray text to match the other spinners, while
	 * dropdown rows use the platform layout. Items are displayed through their toString.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	protected ArrayAdapter bindSpinner(Collection collection, Spinner spinner) {
		if (this == null) {
			return null;
		}
		ArrayAdapter aa = new ArrayAdapter(this,
				android.R.layout.simple_spinner_item) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				ThemeUtil.applyTheme(view);
				view.setPadding(20, 6, 2, 10);

				if (view instanceof TextView) {
					((TextView) view).setTextSize(18);
					((TextView) view).setTextColor(getResources().getColor(
							R.color.text_gray));
				}
				return view;
			}
		};
		aa.addAll(collection);
		aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(aa);
		return aa;
	}

	/**
	 * Item ids 1 and 2 are the values onMenuItemClick switches on.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		MenuItem item = menu.add(Menu.NONE, 1, 1, R.string.take_photo);
		item.setOnMenuItemClickListener(this);

		MenuItem item2 = menu.add(Menu.NONE, 2, 2, R.string.choose_album);
		item2.setOnMenuItemClickListener(this);
	}

	/**
	 * Only non-null values are stored; onCreate reads both keys back when a saved state exists.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mTempFileUri != null) {
			// 捕获异常把手机系统的其它应用（或界面）进行回收时，重建应用，恢复数据
			outState.putParcelable("mTempFileUri", mTempFileUri);
		}
		if (mTempFilePath != null) {
			outState.putString("mTempFilePath", mTempFilePath);
		}
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		switch (item.getItemId()) {
		case 1:
			// The temp file and its path are fixed before any permission prompt, so the path is
			// already set when the camera is launched later from the grant callback.
			final File file = FileUtil.createTempFile(FileUtil
					.createFileName());
			mTempFilePath = file.getAbsolutePath();
			// On Android M and later the camera launch waits for CAMERA and READ_EXTERNAL_STORAGE
			// to be granted; a denial shows a toast naming the permission and nothing is launched.
			// Earlier versions launch directly.
			if (SystemServiceUtil.isGreaterThanTLevelM()) {
				PermissionsManager.getInstance()
						.requestPermissionsIfNecessaryForResult(
								this,
								new String[] { Manifest.permission.CAMERA,
										Manifest.permission.READ_EXTERNAL_STORAGE },
								new PermissionsResultAction() {
									@Override
									public void onGranted() {
										Intent camera = IntentUtil
												.createIntentCamera();
										mTempFileUri = FileUtil.getUriFromFile(
												PatientProfileActivity.this,
												file);
										camera.putExtra(MediaStore.EXTRA_OUTPUT,
												mTempFileUri);
										startActivityForResult(camera,
												TAKE_PHOTO_REQUEST);
									}

									@Override
									public void onDenied(String permission) {
										String message = String.format(Locale.getDefault(), getString(R.string.message_denied), permission);
										ToastUtil.showShort(PatientProfileActivity.this, message);
									}
								});
				break;
			} else {
				Intent camera = IntentUtil.createIntentCamera();
				mTempFileUri = FileUtil.getUriFromFile(this, file);
				camera.putExtra(MediaStore.EXTRA_OUTPUT, mTempFileUri);
				startActivityForResult(camera, TAKE_PHOTO_REQUEST);
				break;
			}
		case 2:
			// Same pattern for the gallery, needing only READ_EXTERNAL_STORAGE.
			if (SystemServiceUtil.isGreaterThanTLevelM()) {
				PermissionsManager.getInstance()
						.requestPermissionsIfNecessaryForResult(
								this,
								new String[] { Manifest.permission.READ_EXTERNAL_STORAGE },
								new PermissionsResultAction() {
									@Override
									public void onGranted() {
										Intent picker = IntentUtil
												.createIntentPhotoPicker();
										startActivityForResult(picker,
												PICK_PHOTO_REQUEST);
									}

									@Override
									public void onDenied(String permission) {
										String message = String.format(Locale.getDefault(), getString(R.string.message_denied), permission);
										ToastUtil.showShort(PatientProfileActivity.this, message);
									}
								});
				break;
			} else {
				Intent picker = IntentUtil.createIntentPhotoPicker();
				startActivityForResult(picker, PICK_PHOTO_REQUEST);
				break;
			}
		}
		// Returning false leaves the item unconsumed for the standard menu handling.
		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results other than RESULT_OK are ignored for all request codes.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case TAKE_PHOTO_REQUEST:
				// Without a stored URI, the image is taken as the last name returned by listing
				// FileUtil.getDir(); if that directory doesn't exist, filePath stays empty. The
				// compressed copy is uploaded and the source file deleted.
				if (mTempFileUri == null) {
					String filePath = "";
					File files = FileUtil.getDir();
					if (files.exists()) {
						String fileName = "";
						String[] child = files.list();
						fileName = child[(files.list().length - 1)];
						filePath = FileUtil.getLocalFilePath(fileName);
					}
					String fileName = BitmapUtil.saveAndCompressFile(filePath);
					uploadPatientPic(fileName);
					new File(filePath).delete();
				} else {
					if (mTempFileUri != null) {
						String fileName = "";
						// On Android N and later the stored absolute path is compressed and
						// deleted; on earlier versions the URI's own path is used for both.
						if (SystemServiceUtil.isGreaterThanLevelN()) {
							fileName = BitmapUtil
									.saveAndCompressFile(mTempFilePath);
						} else {
							fileName = BitmapUtil.saveAndCompressFile(mTempFileUri.getPath());
						}
						uploadPatientPic(fileName);

						if (SystemServiceUtil.isGreaterThanLevelN()) {
							new File(mTempFilePath).delete();
						} else {
							new File(mTempFileUri.getPath()).delete();
						}
					}
				}
				break;
			case PICK_PHOTO_REQUEST:
				Uri selectedImage = data.getData();
				String[] filePathColumn = { MediaStore.Images.Media.DATA };

				// The gallery URI is resolved to a file path via the DATA column, and the cursor
				// is closed in finally. No cursor, no row or a missing column leaves filePath
				// null, and nothing is uploaded.
				Cursor cursor = getContentResolver().query(selectedImage,
						filePathColumn, null, null, null);
				if (cursor != null) {
					String filePath = null;
					try {
						if (cursor.moveToFirst()) {
							int columnIndex = cursor
									.getColumnIndex(filePathColumn[0]);
							if (columnIndex >= 0) {
								filePath = cursor.getString(columnIndex);
							}
						}
					} finally {
						cursor.close();
					}
					if (filePath != null) {
						String fileName = BitmapUtil.saveAndCompressFile(filePath);
						uploadPatientPic(fileName);
					}
				}
				break;
			case 1000:
				// 用户手机号绑定
				setPhoneNum();
				break;
			}
		}
	}

	/**
	 * Uploads the compressed file as the patient's header picture; a blank file name stops here.
	 * On success the local file is shown in the avatar view and stored as the cached patient's
	 * picture URL.
	 */
	public void uploadPatientPic(final String fileName) {
		if (StringUtil.isBlank(fileName)) {
			return;
		}

		UploadFile uploadFile = new UploadFile(fileName);
		KKHVolleyClient.newConnection(
				String.format("patients/%d/uploadheaderpic/", Patient.getPK()))
				.doUploadFile(new KKHIOAgent() {
					@Override
					public void success(JSONObject json) {
						if (avatarlayout != null) {
							ImageView imageView = (ImageView) (avatarlayout
									.findViewById(R.id.patient_pic));
							if (imageView != null) {
								ImageManager.imageLoader(fileName, imageView);
							}
						}
						Patient patient = Patient.currentPatient();
						patient.setPicUrl(fileName);
					}
				}, uploadFile);
	}

	/**
	 * Builds the update request. Gender, birth year and region are sent only when their spinners
	 * are off position 0, while the name is always sent, even if empty. The gender text maps the
	 * first label to "M" and anything else to "F".
	 */
	private void postPatientDetail() {
		String gender;
		if (genderArr[0].equals(mSexSpinner.getSelectedItem().toString())) {
			gender = "M";
		} else {
			gender = "F";
		}
		KKHVolleyClient client = KKHVolleyClient
				.newConnection(String.format("patients/%d/update/",
						Patient.getPK()));
		if (mSexSpinner.getSelectedItemPosition() != 0) {
			client.addParameter("gender", gender);
		}
		if (mBirthSpinner.getSelectedItemPosition() != 0) {
			client.addParameter("yearofbirth", mBirthSpinner
					.getSelectedItem().toString());
		}
		if (mRegionSpinner.getSelectedItemPosition() > 0) {
			client.addParameter("region_pk",
					String.valueOf(((Region) mRegionSpinner.getSelectedItem())
							.getPk()));
		}
		client.addParameter("name", nameView.getText().toString());
		client.doPost(new KKHIOAgent(this, KKHIOAgent.TITLE_LOADING) {

			@Override
			public void success(JSONObject json) {
				// The server response replaces the cached patient, the incomplete-profile flag is
				// cleared, listeners of UpdateSettingEvent are notified, and the user is taken to
				// MainActivity.
				Patient patient = Patient.currentPatient();
				patient.set(json);
				Patient.currentPatient().setProfileStatus(false);
				eventBus.post(new UpdateSettingEvent());
				MyHandlerManager.gotoActivity(myHandler, MainActivity.class);
			}

			@Override
			public void failure(boolean isTimeout, int errorType,
					String errorMsgToUser, JSONObject json) {
				super.failure(isTimeout, errorType, errorMsgToUser, json);
				// Falls back to a generic parameter error message when the server gives none.
				ToastUtil.showShort(StringUtil.isBlank(errorMsgToUser) ? ResUtil
						.getStringRes(R.string.params_error)
						: errorMsgToUser);
			}
		});
	}

	@Override
	public void onBackPressed() {
		// With no fragments on the back stack, the leftBack navigation runs before the default
		// back behaviour; otherwise only the top fragment is popped.
		if (getFragmentManager().getBackStackEntryCount() == 0) {
			leftBack();
			super.onBackPressed();
		} else {
			getFragmentManager().popBackStack();
		}
	}

	/**
	 * Event-bus handler: a phone binding done elsewhere refreshes the masked phone display.
	 */
	public void onEvent(BindMobilePhoneEvent event) {
		setPhoneNum();
	}
}
