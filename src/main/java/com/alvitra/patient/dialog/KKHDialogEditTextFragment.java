/*
 * Builds a one-field text-input dialog. The title, hint, starting text, button labels and
 * listeners are set through setters before the dialog is shown, because onCreateDialog reads those
 * fields once when it builds the views. Each edit is copied into textEdit, so getTextEdit returns
 * the latest input. The positive button is enabled, with green text, only while that text is not
 * blank. The negative button appears when setSupportNegativeBtn(true) was called or a negative
 * listener was set.
 */
package com.alvitra.patient.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alvitra.patient.R;
import com.alvitra.patient.utility.ResUtil;
import com.alvitra.patient.utility.StringUtil;
import com.alvitra.patient.utility.SystemServiceUtil;

public class KKHDialogEditTextFragment extends DialogFragment{
    /**
     * title and hintText hold resource ids, and they reach the int overloads of setText and
     * setHint.
     */
    private int title;
    private int hintText;
    /**
     * Holds the prefilled text until the dialog is built, then every keystroke overwrites it in
     * onTextChanged; setBtnGrey and getTextEdit both read it.
     */
    private String textEdit;
    private DialogInterface.OnClickListener positiveBtnListener;
    private DialogInterface.OnClickListener negativeBtnListener;
    private String negativeBtnText;
    private String positiveBtnText;
    private boolean isSupportNegativeBtn;
    /**
     * Both buttons are assigned only in onCreateDialog, so setBtnGrey and setBtnGreen must not run
     * before the dialog is built.
     */
    Button mNegativeBtn;
    Button mPositiveBtn;
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = new Dialog(getActivity(), R.style.Dialog);
        LayoutInflater inflater = SystemServiceUtil.getLayoutInflater();
        View v = inflater.inflate(R.layout.dialog_edit_text, null);
        mPositiveBtn = (Button) v.findViewById(R.id.positive_btn);
        mNegativeBtn = (Button) v.findViewById(R.id.negative_btn);

        mPositiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs before the dialog closes, so inside it getTextEdit still
                // returns what the user typed.
                positiveBtnListener.onClick(dialog, Dialog.BUTTON_POSITIVE);
                dialog.cancel();
                dialog.dismiss();
            }
        });

        TextView tv
                = (TextView) v.findViewById(R.id.title_show);
        if (StringUtil.isNotBlank(title)){
            tv.setText(title);
        }
        EditText edit = (EditText) v.findViewById(R.id.text_edit);
        // delay show key board
        SystemServiceUtil.showKeyBoardDelayed(edit, 200);
        if (StringUtil.isNotBlank(hintText)){
            edit.setHint(hintText);
        }
        if (StringUtil.isNotBlank(textEdit)){
            edit.setText(textEdit);
            // Puts the cursor after the prefilled text, for example at index 3 for "abc".
            edit.setSelection(textEdit.length());
        }
        // Sets the starting button state from the prefilled text: blank text leaves the positive
        // button disabled and gray.
        this.setBtnGrey();
        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The field is updated before the button state changes, so it always matches the
                // visible text.
                textEdit = s.toString();
                if(StringUtil.isNotBlank(s)){
                    setBtnGreen();
                }else {
                    setBtnGrey();
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Shows the divider and a button that only closes the dialog.
        if(isSupportNegativeBtn){
            mNegativeBtn.setVisibility(View.VISIBLE);
            v.findViewById(R.id.vertical_line).setVisibility(View.VISIBLE);
            mNegativeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                    dialog.dismiss();
                }
            });
        }
        // Runs after the block above, so when both options are set, this click handler replaces
        // the plain close handler.
        if(negativeBtnListener != null){
            mNegativeBtn.setVisibility(View.VISIBLE);
            v.findViewById(R.id.vertical_line).setVisibility(View.VISIBLE);
            mNegativeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    negativeBtnListener.onClick(dialog, Dialog.BUTTON_NEGATIVE);
                    dialog.cancel();
                    dialog.dismiss();
                }
            });
        }

        // Falls back to the string resources sure and cancel when no label was given.
        if(StringUtil.isNotBlank(positiveBtnText)){
            mPositiveBtn.setText(positiveBtnText);
        }else {
            mPositiveBtn.setText(R.string.sure);
        }

        if(StringUtil.isNotBlank(negativeBtnText)){
            mNegativeBtn.setText(negativeBtnText);
        }else {
            mNegativeBtn.setText(R.string.cancel);
        }

        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(v);
        return dialog;
    }

    /**
     * Despite its name, this re-checks textEdit and picks either state; for example, "hi" enables
     * the button and turns its text green.
     */
    private void setBtnGrey() {
        boolean isBlank = StringUtil.isBlank(textEdit);
        if(isBlank){
            mPositiveBtn.setEnabled(false);
            mPositiveBtn.setTextColor(ResUtil.getResources().getColor(R.color.text_gray));
        }else {
            mPositiveBtn.setEnabled(true);
            mPositiveBtn.setTextColor(ResUtil.getResources().getColor(R.color.apple_green));
        }

    }

    /**
     * Enables unconditionally; the caller has already checked that the text is not blank.
     */
    private void setBtnGreen() {
        mPositiveBtn.setEnabled(true);
        mPositiveBtn.setTextColor(ResUtil.getResources().getColor(R.color.apple_green));
    }

    public void setPositiveBtnListener(DialogInterface.OnClickListener positiveBtnListener) {
        this.positiveBtnListener = positiveBtnListener;
    }
    public void setTitle(int title){
        this.title = title;
    }
    public void setHintText(int text){
        this.hintText = text;
    }
    public void setNegativeBtnListener(DialogInterface.OnClickListener onClickListener) {
        negativeBtnListener = onClickListener;
    }

    public void setPositiveBtnText(String text){
        this.positiveBtnText = text;
    }
    public void setNegativeBtnText(String text){this.negativeBtnText = text;}
    public void setSupportNegativeBtn(boolean isSupport){
        this.isSupportNegativeBtn = isSupport;
    }
    /**
     * Affects the field only if called before the dialog is created; afterwards it just changes
     * what getTextEdit returns.
     */
    public void setTextEdit(String edit){
        this.textEdit = edit;
    }
    public String getTextEdit(){
        return this.textEdit;
    }
}
