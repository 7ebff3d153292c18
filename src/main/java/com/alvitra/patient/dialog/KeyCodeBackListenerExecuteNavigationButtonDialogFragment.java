/*
 * Builds the parent's dialog, then turns off closing on an outside touch and adds a key listener
 * that handles back itself.
 */
package com.alvitra.patient.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;

/**
 * Alert on which the back key does what the negative button does; a touch outside does nothing.
 */
public class KeyCodeBackListenerExecuteNavigationButtonDialogFragment extends KKHAlertDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface d, int keyCode, KeyEvent event) {
                if (keyCode != KeyEvent.KEYCODE_BACK) {
                    return false;
                }
                // Both key down and key up are consumed, but only the up runs the negative
                // listener and dismisses, so one press acts once. Because the key listener sees
                // back first, this happens even after setSupportCancel(false).
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (mNegativeButton != null) {
                        mNegativeButton.onClick(d, DialogInterface.BUTTON_NEGATIVE);
                    }
                    dismiss();
                }
                return true;
            }
        });
        return dialog;
    }
}
