/*
 * Runs the app-upgrade screen: it takes the download URL, release notes, target version and force
 * flag from the intent, shows them, and builds an UpdateAPK for the URL, passing this activity.
 * Outcomes arrive as integer codes, either through resultCode or from local checks, and
 * showUpgradeDialog turns each code into a dialog that cannot be cancelled. Its buttons either
 * exit, retry through initData or checkVersion, or go on with loadingNext. loadingNext sends a
 * known patient through the account-status request to the main screen and anyone else to a login
 * screen. The static UpdateAPK.isClose and isUpdate flags are reset whenever the user abandons the
 * upgrade.
 */
package com.alvitra.patient.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.alvitra.patient.MyApplication;
import com.alvitra.patient.R;
import com.alvitra.patient.config.Preference;
import com.alvitra.patient.dialog.KKHAlertDialogFragment;
import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.http.KKHVolleyClient;
import com.alvitra.patient.model.PauseData;
import com.alvitra.patient.model.UpdateInfo;
import com.alvitra.patient.utility.MLog;
import com.alvitra.patient.utility.MyHandlerManager;
import com.alvitra.patient.utility.ResUtil;
import com.alvitra.patient.utility.StringUtil;
import com.alvitra.patient.utility.SystemServiceUtil;
import com.alvitra.patient.utility.ThemeUtil;
import com.alvitra.patient.utility.ToastUtil;
import com.alvitra.patient.utility.UpdateAPK;
import com.alvitra.patient.wxapi.WXManager;

import org.json.JSONObject;

public class UpgradeActivity extends BaseActivity implements UpdateAPK.UpgradeCodeListener {

	View mLayoutView;
	TextView titleText;
	TextView whatsNewText;
	Button mCancelButton;

	/**
	 * Built from the intent extras in onCreate, with the force flag defaulting to false. Every
	 * dialog reads its version, notes and force flag from this field.
	 */
	UpdateInfo updateInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		MyApplication.getInstance().addActivity(this);

		setContentView(R.layout.activity_upgrade);

		mLayoutView = findViewById(R.id.layout);
		mCancelButton = (Button) findViewById(R.id.cancel_download);
		whatsNewText = (TextView) findViewById(R.id.whats_new);
		titleText = (TextView) findViewById(R.id.download_title);
		ThemeUtil.applyTheme(mLayoutView);

		updateInfo = new UpdateInfo();
		updateInfo.setDownloadUrl(getIntent().getStringExtra("url"));
		updateInfo.setWhatsNew(getIntent().getStringExtra("whatsNew"));
		updateInfo.setLatestVersion(getIntent().getStringExtra("latestVersion"));
		updateInfo.setForceUpgrade(getIntent().getBooleanExtra("forceUpgrade", false));

		initView();
		initData();
	}

	private void initView() {
		// The version string fills the format placeholder of download_title.
		titleText.setText(String.format(ResUtil.getStringRes(R.string.download_title), updateInfo.getLatestVersion()));
		whatsNewText.setText(updateInfo.getWhatsNew());

		mCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				backToSplash();
			}
		});
	}

	/**
	 * Runs on first show and again from the retry and update-now buttons, building a new UpdateAPK
	 * for the same URL each time. With 10485760 bytes or less free it shows code 3, the
	 * not-enough-space dialog. With more space it only checks that the URL is not blank.
	 */
	private void initData() {
		UpdateAPK updateAPK = new UpdateAPK(UpgradeActivity.this, mLayoutView, updateInfo.getDownloadUrl());
		// Requires more than 10 MB of free storage for the download
		if (updateAPK.getSDSize() > 10 * 1024 * 1024) {
			if (StringUtil.isBlank(updateInfo.getDownloadUrl())) {
				Toast.makeText(UpgradeActivity.this, "升级网址错误", Toast.LENGTH_SHORT).show();
			}
		} else {
			showUpgradeDialog(3);
		}
	}

	/**
	 * Marks the upgrade as closed and not in progress in UpdateAPK's static flags before
	 * finishing, so the cancel button and the back key leave the same state.
	 */
	private void backToSplash() {
		UpdateAPK.isClose = true;
		UpdateAPK.isUpdate = false;
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is routed to backToSplash, and returning true marks the key as handled.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			backToSplash();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void loadingNext() {
		// A PK of 0 means no stored patient. A negative PK goes to postPatientStatus, whose own
		// greater-than-zero check then does nothing.
		if (Patient.getPK() != 0) {
			postPatientStatus();
		} else {
			gotoLoginActivity();
		}
	}

	private void gotoLoginActivity() {
		// Picks LoginWeChatActivity when WXManager reports support, otherwise LoginMobileActivity.
		if (WXManager.isWXAppInstalledAndSupported()) {
			gotoActivity(LoginWeChatActivity.class);
		} else {
			gotoActivity(LoginMobileActivity.class);
		}
	}

	/**
	 * Navigation goes through MyHandlerManager with a PauseData holding the target class, a delay
	 * of 300 and the finish flag set to true.
	 */
	private void gotoActivity(Class<?> className) {
		PauseData pauseData = new PauseData();
		pauseData.setClassName(className);
		pauseData.setDelay(300);
		pauseData.setFinish(true);
		MyHandlerManager.gotoActivity(myHandler, pauseData);
	}

	private void postPatientStatus() {
		if (Patient.getPK() > 0) {
			// Sends the installed app and device details, plus the stored announcement timestamp,
			// to the patient's accountstatus endpoint. On success the reply goes to
			// Patient.openApp before the move to MainActivity.
			KKHVolleyClient.newConnection(String.format("patients/%d/accountstatus/", Patient.getPK()))
					.addParameter("app_version", app.version).addParameter("device_type", app.mobileType)
					.addParameter("device_id", app.deviceid).addParameter("os", "android")
					.addParameter("os_version", app.osVersion).addParameter("channel", app.channelCode)
					.addParameter("announcement_ts", Patient.getAnnouncementsTs()).doPost(new KKHIOAgent() {
						@Override
						public void success(JSONObject json) {
							MLog.i("patients accountstatus %s updated successfully.");
							Patient.currentPatient().openApp(json);
							gotoActivity(MainActivity.class);
						}

						@Override
						public void failure(boolean isTimeout, int errorCode, String errorMsgToUser,
								JSONObject jsonObject) {
							super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
							// After three consecutive failures, drop the stored account and log in again
							if (Preference.getInt("account_status_failed", 0) >= 3) {
								Patient.forgetPK();
								Preference.putInt("account_status_failed", 0);
								gotoLoginActivity();
							} else {
								Preference.putInt("account_status_failed",
										Preference.getInt("account_status_failed", 0) + 1);
								ToastUtil.showLong(getApplicationContext(), R.string.toast_account_failed);
								PauseData pauseData = new PauseData();
								pauseData.setDelay(5000);
								MyHandlerManager.finishActivity(myHandler, pauseData);
							}
						}
					});
		}
	}

	// 1: new version, 2: network error, 3: not enough space,
	// 4: download failed, 5: broken apk, 6: service error
	public void showUpgradeDialog(int id) {
		// Codes outside 1 to 6 show nothing. resultCode forwards codes unchanged, so UpdateAPK's
		// codes must follow this numbering.
		switch (id) {
		case 1:
			showNewVersionDialog();
			break;
		case 2:
			showNetworkErrorDialog();
			break;
		case 3:
			showSpaceNotEnough();
			break;
		case 4:
			showNetworkProblemDialog();
			break;
		case 5:
			showApkErrorDialog();
			break;
		case 6:
			showServiceErrorDialog();
			break;
		default:
			break;
		}
	}

	/**
	 * Exit finishes the screen. Retry reruns checkVersion, which brings this same dialog back
	 * while there is still no network.
	 */
	private void showNetworkErrorDialog() {
		KKHAlertDialogFragment networkError = new KKHAlertDialogFragment();
		networkError.setTitle(ResUtil.getStringRes(R.string.app_name));
		networkError.setMessage(ResUtil.getStringRes(R.string.network_error_message));
		networkError.setPositiveButtonText(ResUtil.getStringRes(R.string.exit));
		networkError.setNegativeButtonText(ResUtil.getStringRes(R.string.retry));
		networkError.setPositiveButton(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				UpgradeActivity.this.finish();
			}
		});
		networkError.setNegativeButton(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				checkVersion();
			}
		});
		networkError.setSupportCancel(false);
		MyHandlerManager.showDialog(myHandler, networkError);
	}

	/**
	 * Same choices as the network error dialog; retry repeats the whole update check.
	 */
	private void showServiceErrorDialog() {
		KKHAlertDialogFragment serviceError = new KKHAlertDialogFragment();
		serviceError.setTitle(ResUtil.getStringRes(R.string.app_name));
		serviceError.setMessage(ResUtil.getStringRes(R.string.service_error_message));
		serviceError.setPositiveButtonText(ResUtil.getStringRes(R.string.exit));
		serviceError.setNegativeButtonText(ResUtil.getStringRes(R.string.retry));
		serviceError.setPositiveButton(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				UpgradeActivity.this.finish();
			}
		});
		serviceError.setNegativeButton(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				checkVersion();
			}
		});
		serviceError.setSupportCancel(false);
		MyHandlerManager.showDialog(myHandler, serviceError);
	}

	private void showSpaceNotEnough() {
		KKHAlertDialogFragment spaceNotEnough = new KKHAlertDialogFragment();
		spaceNotEnough.setTitle(ResUtil.getStringRes(R.string.app_name));
		spaceNotEnough.setMessage(ResUtil.getStringRes(R.string.space_not_enough));
		spaceNotEnough.setNegativeButtonText(ResUtil.getStringRes(R.string.i_know));
		spaceNotEnough.setNegativeButton(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// When the upgrade is forced, acknowledging only closes the screen; otherwise the
				// app goes on to login or the main screen.
				if (updateInfo.isForceUpgrade()) {
					UpgradeActivity.this.finish();
				} else {
					loadingNext();
				}
			}
		});
		spaceNotEnough.setSupportCancel(false);
		MyHandlerManager.showDialog(myHandler, spaceNotEnough);
	}

	private void showNetworkProblemDialog() {
		KKHAlertDialogFragment networkProblem = new KKHAlertDialogFragment();
		networkProblem.setTitle(ResUtil.getStringRes(R.string.app_name));
		networkProblem.setMessage(ResUtil.getStringRes(R.string.network_problem_message));
		// The label and the action of this button both depend on the force flag: exit when forced,
		// skip otherwise.
		networkProblem.setPositiveButtonText(updateInfo.isForceUpgrade() ? ResUtil.getStringRes(R.string.exit_app)
				: ResUtil.getStringRes(R.string.skip_upgrade));
		networkProblem.setNegativeButtonText(ResUtil.getStringRes(R.string.retry_update));
		networkProblem.setPositiveButton(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (updateInfo.isForceUpgrade()) {
					finish();
				} else {
					loadingNext();
				}
				// The flags are reset after either choice, including the forced exit.
				UpdateAPK.isClose = true;
				UpdateAPK.isUpdate = false;
			}
		});
		networkProblem.setNegativeButton(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// With the network up, retry goes straight back to initData. Without it, the flow
				// goes through checkVersion, which then shows the network error dialog.
				if (SystemServiceUtil.checkNetworkStatus(UpgradeActivity.this.getApplicationContext())) {
					initData();
				} else {
					checkVersion();
				}
			}
		});
		networkProblem.setSupportCancel(false);
		MyHandlerManager.showDialog(myHandler, networkProblem);
	}

	private void checkVersion() {
		if (SystemServiceUtil.checkNetworkStatus(getApplicationContext())) {
			// Any exception thrown while building or sending the check request becomes the service
			// error dialog, code 6.
			try {
				getCheckUpdate();
			} catch (Exception e) {
				showUpgradeDialog(6);
				MLog.e(e);
			}
		} else {
			showUpgradeDialog(2);
		}
	}

	private void getCheckUpdate() {
		KKHVolleyClient.newConnection("apps/green_patient/android/checkupdate/")
				.addParameter("installed_version", SystemServiceUtil.getVersion()).doGet(new KKHIOAgent() {
					@Override
					public void success(JSONObject json) {
						// The reply is parsed into a local UpdateInfo; the dialogs keep reading
						// the field built from the intent. A blank download URL counts as no
						// update, and the flow carries on.
						UpdateInfo updateInfo = new UpdateInfo(json.optJSONObject("update_info"));
						if (StringUtil.isBlank(updateInfo.getDownloadUrl())) {
							loadingNext();
						} else {
							updateApp();
						}
					}

					@Override
					public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
						super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
						// A failed check while the network is up is treated as no update; only a
						// lost connection shows the network error dialog, code 2.
						if (SystemServiceUtil.checkNetworkStatus(getApplicationContext())) {
							loadingNext();
						} else {
							showUpgradeDialog(2);
						}
					}
				});
	}

	private void updateApp() {
		try {
			// While UpdateAPK.isUpdate is false, the user is asked first with the new-version
			// dialog; otherwise initData runs again at once.
			if (!UpdateAPK.isUpdate) {
				showUpgradeDialog(1);
			} else {
				initData();
			}
		} catch (NumberFormatException e) {
			MLog.i("Server version code is not correct.");
		}
	}

	private void showApkErrorDialog() {
		KKHAlertDialogFragment apkError = new KKHAlertDialogFragment();
		apkError.setTitle(ResUtil.getStringRes(R.string.app_name));
		apkError.setMessage(ResUtil.getStringRes(R.string.apk_error_message));
		apkError.setPositiveButtonText(ResUtil.getStringRes(R.string.exit_app));
		// For a forced upgrade, both the skip label and its listener are passed as null, so only
		// the exit action is set.
		apkError.setNegativeButtonText(updateInfo.isForceUpgrade() ? null : ResUtil
				.getStringRes(R.string.skip_upgrade));
		apkError.setPositiveButton(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				UpgradeActivity.this.finish();
			}
		});
		apkError.setNegativeButton(updateInfo.isForceUpgrade() ? null : new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				UpdateAPK.isClose = true;
				UpdateAPK.isUpdate = false;
				loadingNext();
			}
		});
		apkError.setSupportCancel(false);
		MyHandlerManager.showDialog(myHandler, apkError);
	}

	private void showNewVersionDialog() {
		KKHAlertDialogFragment newVersion = new KKHAlertDialogFragment();
		// The latest version fills the placeholder in new_version_title.
		newVersion.setTitle(String.format(ResUtil.getStringRes(R.string.new_version_title),
				updateInfo.getLatestVersion()));
		newVersion.setMessage(updateInfo.getWhatsNew());
		newVersion.setPositiveButtonText(ResUtil.getStringRes(R.string.update_now));
		newVersion.setNegativeButtonText(updateInfo.isForceUpgrade() ? ResUtil.getStringRes(R.string.exit_app)
				: ResUtil.getStringRes(R.string.cancel));
		newVersion.setPositiveButton(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Update now reruns initData, which repeats the space check with a new UpdateAPK.
				initData();
			}
		});
		newVersion.setNegativeButton(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (updateInfo.isForceUpgrade()) {
					UpgradeActivity.this.finish();
				} else {
					UpdateAPK.isClose = true;
					UpdateAPK.isUpdate = false;
					loadingNext();
				}
			}
		});
		newVersion.setSupportCancel(false);
		MyHandlerManager.showDialog(myHandler, newVersion);
	}

	@Override
	public void resultCode(int resultCode) {
		showUpgradeDialog(resultCode);
	}

	@Override
	public void onBackPressed() {
		// While a fragment is on the back stack, back pops it instead of leaving the screen.
		if (getFragmentManager().getBackStackEntryCount() == 0) {
			super.onBackPressed();
		} else {
			getFragmentManager().popBackStack();
		}
	}
}
