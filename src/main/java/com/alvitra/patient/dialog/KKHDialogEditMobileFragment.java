/*
 * Shows a dialog with a text field for a mobile number. Its positive button stays disabled and
 * grey until the text matches an 11-digit mobile pattern. Callers set the title and hint resource
 * IDs, the button texts, the listeners and whether a plain cancel button appears. All setters must
 * be called before the dialog is created, because onCreateDialog reads these fields only once. The
 * positive button calls its listener and then closes the dialog.
 */
package com.alvitra.patient.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alvitra.patient.R;
import com.alvitra.patient.utility.ResUtil;
import com.alvitra.patient.utility.StringUtil;
import com.alvitra.patient.utility.SystemServiceUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class KKHDialogEditMobileFragment extends DialogFragment {
    private String positiveBtnText;
    private String negativeBtnText;
    /**
     * String resource ID for the title; it is 0 unless setTitle was called. hintText works the
     * same way.
     */
    private int title;
    private int hintText;
    private DialogInterface.OnClickListener positiveBtnListener;
    private DialogInterface.OnClickListener negativeBtnListener;
    Button mPositiveBtn;
    Button mNegativeBtn;


    private boolean isSupportNegativeBtn;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = new Dialog(getActivity(), R.style.Dialog);

        View contentView = SystemServiceUtil.getLayoutInflater().inflate(
                R.layout.dialog_edit_mobile, null);

        mPositiveBtn = (Button) contentView.findViewById(R.id.positive_btn);
        mNegativeBtn = (Button) contentView.findViewById(R.id.negative_btn);

        // The listener receives only the dialog and BUTTON_POSITIVE, not the entered text, and it
        // runs before the dialog closes.
        mPositiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                positiveBtnListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                dialog.cancel();
                dialog.dismiss();
            }
        });
        TextView title_show = (TextView) contentView.findViewById(R.id.title_show);
        if (StringUtil.isNotBlank(title)) {
            title_show.setText(title);
        }
        EditText editText = (EditText) contentView.findViewById(R.id.text_edit);
        if (StringUtil.isNotBlank(hintText)) {
            editText.setHint(hintText);
        }
        // Starts disabled, so an empty field cannot be confirmed; this call depends on
        // mPositiveBtn being assigned above.
        setBtnGrey();
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Requires a leading 1, then one of 3, 4, 5, 7 or 8, then exactly nine digits.
                // "13812345678" enables the button, while "1381234567" or "12812345678" keeps it
                // grey. The check runs on every change, so deleting a digit disables the button
                // again.
                Pattern patternMobile = Pattern.compile("^([1][3,4,5,7,8])([0-9]{9})$");
                Matcher matcherMobile = patternMobile.matcher(charSequence);
                if (matcherMobile.matches()) {
                    setBtnGreen();
                } else {
                    setBtnGrey();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        // Shows a plain cancel button that just closes the dialog without calling any listener.
        if (isSupportNegativeBtn) {
            mNegativeBtn.setVisibility(View.VISIBLE);
            contentView.findViewById(R.id.vertical_line).setVisibility(View.VISIBLE);
            mNegativeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                    dialog.dismiss();
                }
            });
        }
        // Runs after the block above, so when both options are set, this listener replaces the
        // plain-cancel one on the same button.
        if (negativeBtnListener != null) {
            mNegativeBtn.setVisibility(View.VISIBLE);
            contentView.findViewById(R.id.vertical_line).setVisibility(View.VISIBLE);
            mNegativeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    negativeBtnListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                    dialog.cancel();
                    dialog.dismiss();
                }
            });
        }
        // Blank or missing texts fall back to the sure and cancel string resources.
        if (StringUtil.isNotBlank(positiveBtnText)) {
            mPositiveBtn.setText(positiveBtnText);
        } else {
            mPositiveBtn.setText(R.string.sure);
        }
        if (StringUtil.isNotBlank(negativeBtnText)) {
            mNegativeBtn.setText(negativeBtnText);
        } else {
            mNegativeBtn.setText(R.string.cancel);
        }
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(contentView);
        return dialog;
    }

    private void setBtnGrey() {
        mPositiveBtn.setEnabled(false);
        mPositiveBtn.setTextColor(ResUtil.getResources().getColor(R.color.text_gray));
    }

    private void setBtnGreen() {
        mPositiveBtn.setEnabled(true);
        mPositiveBtn.setTextColor(ResUtil.getResources().getColor(R.color.apple_green));
    }

    public void setPositiveBtnListener(DialogInterface.OnClickListener positiveBtnListener) {
        this.positiveBtnListener = positiveBtnListener;
    }

    public void setTitle(int title) {
        this.title = title;
    }

    public void setHintText(int hintText) {
        this.hintText = hintText;
    }

    public void setNegativeBtnListener(DialogInterface.OnClickListener negativeBtnListener) {
        this.negativeBtnListener = negativeBtnListener;
    }

    public void setPositiveBtnText(String positiveBtnText) {
        this.positiveBtnText = positiveBtnText;
    }

    public void setNegativeBtnText(String negativeBtnText) {
        this.negativeBtnText = negativeBtnText;
    }

    public void setSupportNegativeBtn(boolean isSupportNegativeBtn) {
        this.isSupportNegativeBtn = isSupportNegativeBtn;
    }

}
