/*
 * Static wrappers over Android services and Build facts; most take the application context from
 * MyApplication, so they need no Activity. initSystemParams is the one that writes shared state.
 * It copies version, device and channel facts into MyApplication fields and the screen size into
 * Constant, so it must run before those fields are read. getCurrentLocation writes the last
 * position into Preference instead.
 */
package com.alvitra.patient.utility;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.alvitra.patient.MyApplication;
import com.alvitra.patient.config.Constant;
import com.alvitra.patient.config.Preference;

import java.util.List;

/**
 * Access to system services and device facts: inflater, keyboard, network, versions, screen size,
 * last known location.
 */
public class SystemServiceUtil {

	public static LayoutInflater getLayoutInflater() {
		// Inflating from the application context uses the application theme, not an activity's.
		return LayoutInflater.from(MyApplication.getInstance());
	}

	public static InputMethodManager getInputMethodManager() {
		return (InputMethodManager) MyApplication.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	public static void hideKeyBoard(IBinder token) {
		getInputMethodManager().hideSoftInputFromWindow(token, 0);
	}

	public static void showKeyBoardDelayed(final EditText edit, long delay) {
		// The delay lets the view be attached and its window gain focus first. showSoftInput has
		// no effect for a view without focus, hence requestFocus just before it.
		edit.postDelayed(new Runnable() {
			@Override
			public void run() {
				edit.requestFocus();
				getInputMethodManager().showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);
			}
		}, delay);
	}

	/**
	 * The keyboard closes when the IME's done action is pressed; the action is not consumed.
	 */
	public static void hideKeyBoardWhenEditActionDone(final EditText edit) {
		// Replaces any earlier editor action listener on edit.
		edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					hideKeyBoard(edit.getWindowToken());
				}
				// false lets the IME's default handling of the action go on.
				return false;
			}
		});
	}

	/** Runtime permissions apply from M on. */
	public static boolean isGreaterThanTLevelM() {
		// >= means M itself counts.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	}

	/** File URIs must go through a content provider from N on. */
	public static boolean isGreaterThanLevelN() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
	}

	public static int getSysVersion() {
		return Build.VERSION.SDK_INT;
	}

	public static boolean checkNetworkStatus(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null manager counts as no network. Connected means a link is up, not that a server can
		// be reached; reading this needs ACCESS_NETWORK_STATE.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static PackageInfo getPackageInfo(Context context) {
		try {
			// Looks up the app's own package, so null comes only if the package manager does not
			// know that name.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			MLog.e(e);
			return null;
		}
	}

	public static String getVersion() {
		return getPackageInfo(MyApplication.getInstance()).versionName;
	}

	/**
	 * The distribution channel, from the application's UMENG_CHANNEL meta-data; "" when unset.
	 */
	public static String getChannelCode() {
		try {
			MyApplication app = MyApplication.getInstance();
			ApplicationInfo ai = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA);
			if (ai.metaData != null && ai.metaData.get("UMENG_CHANNEL") != null) {
				// String.valueOf also covers meta-data that Android parsed as a number, so an
				// integer 100 gives "100".
				return String.valueOf(ai.metaData.get("UMENG_CHANNEL"));
			}
		} catch (PackageManager.NameNotFoundException e) {
			MLog.e(e);
		}
		return "";
	}

	/**
	 * Fills the device and version facts that requests and logs send.
	 */
	public static void initSystemParams() {
		MyApplication app = MyApplication.getInstance();
		PackageInfo info = getPackageInfo(app);
		// versionName and versionCode come from the installed package; the other fields come from
		// Build and Settings.
		app.version = info.versionName;
		app.setVersionCode(info.versionCode);
		app.mobileType = Build.MODEL;
		app.osVersion = Build.VERSION.RELEASE;
		app.deviceid = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
		app.channelCode = getChannelCode();
		// Called last, so Constant.width and Constant.height are set along with the rest.
		getHWD();
	}

	/** Stores the screen size in pixels in Constant.width and Constant.height. */
	public static void getHWD() {
		DisplayMetrics dm = MyApplication.getInstance().getResources().getDisplayMetrics();
		// A snapshot: a later rotation leaves Constant unchanged until this runs again, unlike
		// getWidth, which reads the size on each call.
		Constant.width = dm.widthPixels;
		Constant.height = dm.heightPixels;
	}

	/** Screen width in pixels. */
	public static int getWidth() {
		return MyApplication.getInstance().getResources().getDisplayMetrics().widthPixels;
	}

	/**
	 * True when a running service has this class name or runs in a process of this name.
	 */
	public static boolean isServiceRun(Context context, String name) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE asks for every running service; from Android O on, the list holds only
		// this app's own services.
		List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
		if (services != null) {
			for (ActivityManager.RunningServiceInfo service : services) {
				// name is compared with both the full class name and the process name, so either
				// form finds the service.
				if (name.equals(service.service.getClassName()) || name.equals(service.process)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Stores the newest last known position of the network and GPS providers under tag_longitude
	 * and tag_latitude. Without location permission or a fix, the stored values stay as they are.
	 */
	public static void getCurrentLocation(Activity activity) {
		LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		Location best = null;
		try {
			// Network is asked before GPS, so with equal fix times the network fix is kept,
			// because the test below is strictly greater.
			for (String provider : new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
				Location location = lm.getLastKnownLocation(provider);
				// The newer fix wins: a network fix at time 1000 and a GPS fix at 2000 keep the
				// GPS one.
				if (location != null && (best == null || location.getTime() > best.getTime())) {
					best = location;
				}
			}
		} catch (SecurityException | IllegalArgumentException e) {
			// SecurityException comes without location permission and IllegalArgumentException for
			// an unknown provider; a fix found before the exception is still stored below.
			MLog.e(e);
		}
		if (best != null) {
			// Stored as decimal strings from String.valueOf(double), under separate keys; only
			// last known fixes are read, and no new fix is requested.
			Preference.putString("tag_longitude", String.valueOf(best.getLongitude()));
			Preference.putString("tag_latitude", String.valueOf(best.getLatitude()));
		}
	}
}
