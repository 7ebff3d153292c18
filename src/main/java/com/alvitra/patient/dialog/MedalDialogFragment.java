/*
 * Shows a medal image, name and description that the caller sets through setters before showing
 * the dialog. The dialog closes only through the dismiss_img view, because touches outside it are
 * ignored.
 */
package com.alvitra.patient.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvitra.patient.R;
import com.alvitra.patient.utility.SystemServiceUtil;

public class MedalDialogFragment extends DialogFragment {

    private String medalDesc;
    /**
     * A drawable resource id, passed straight to setImageResource.
     */
    private int medalImageId;
    private String medalName;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = new Dialog(getActivity(), R.style.Dialog);
        LayoutInflater inflater = SystemServiceUtil.getLayoutInflater();
        View v = inflater.inflate(R.layout.dialog_medal, null);

        ImageView medalImage = (ImageView) v.findViewById(R.id.medal_img);
        TextView medalName_show = (TextView) v.findViewById(R.id.medal_name_show);
        TextView medalDesc_show = (TextView) v.findViewById(R.id.medal_desc_show);
        // The fields are read only here, so setters called after the dialog is built have no
        // visible effect.
        medalImage.setImageResource(medalImageId);
        medalName_show.setText(medalName);
        medalDesc_show.setText(medalDesc);

        View dismiss_img = v.findViewById(R.id.dismiss_img);
        dismiss_img.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // cancel runs before dismiss, so any cancel listener attached to the dialog fires
                // as well.
                dialog.cancel();
                dialog.dismiss();
            }
        });

        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(v);
        return dialog;
    }


    public void setMedalImageId(int medalImageId) {
        this.medalImageId = medalImageId;
    }

    public void setMedalName(String medalName) {
        this.medalName = medalName;
    }

    public void setMedalDesc(String medalDesc) {
        this.medalDesc = medalDesc;
    }
}
