/*
 * Builds intents for system apps and starts the app's own photo chooser. None of these checks that
 * an app can handle the intent.
 */
package com.alvitra.patient.utility;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.alvitra.patient.activity.PhotoChooseActivity;

/**
 * Intents for the dialer, the camera, the system photo picker and the app's photo chooser.
 */
public class IntentUtil {

	/** Opens the dialer with the number filled in; the user places the call. */
	public static Intent createIntentPhoneCall(String phoneNum) {
		// ACTION_DIAL only fills in the dialer, so it needs no call permission.
		return new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNum));
	}

	/** The caller puts the output URI into MediaStore.EXTRA_OUTPUT. */
	public static Intent createIntentCamera() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// These flags let the camera write into a content URI such as the one from
		// FileUtil.getUriFromFile, which is what the output must be on N and above.
		intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		return intent;
	}

	/** The result's data is a MediaStore image URI. */
	public static Intent createIntentPhotoPicker() {
		return new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
	}

	/** The chooser posts the chosen pictures as a SendMessagesEvent. */
	public static void goToChoosePicsActivity(Activity activity) {
		// Started with startActivity, not for a result, so nothing comes back through
		// onActivityResult.
		activity.startActivity(new Intent(activity, PhotoChooseActivity.class));
	}
}
