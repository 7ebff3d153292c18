/*
 * Reacts to SMS provider change notifications by reading the newest inbox body and filling the
 * code field. It does not register itself, so it acts only while registered on a ContentResolver.
 */
package com.alvitra.patient.utility;

import android.app.Activity;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.widget.EditText;

/**
 * Watches the SMS provider while a verification code is awaited. When a message arrives, the
 * four-digit code in the newest inbox message is put into the code field.
 */
public class SmsContent extends ContentObserver {
	private final Activity activity;
	private final EditText codeEdit;

	public SmsContent(Activity activity, Handler handler, EditText codeEdit) {
		// onChange runs on this handler's thread and touches codeEdit, so the handler should
		// belong to the main looper.
		super(handler);
		this.activity = activity;
		this.codeEdit = codeEdit;
	}

	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);
		Cursor cursor = null;
		try {
			// Needs READ_SMS; without it the query throws and the catch below only logs.
			cursor = activity.getContentResolver().query(Uri.parse("content://sms/inbox"),
					new String[]{"body"}, null, null, "date desc");
			// Only the newest message is read; if it holds no code, the field keeps its text.
			if (cursor != null && cursor.moveToFirst()) {
				String code = StringUtil.getDynamicPassword(cursor.getString(cursor.getColumnIndex("body")));
				if (StringUtil.isNotBlank(code)) {
					codeEdit.setText(code);
					// Puts the cursor after the code.
					codeEdit.setSelection(code.length());
				}
			}
		} catch (Exception e) {
			MLog.e(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
}
