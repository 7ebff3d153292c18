/*
 * Asks the user to turn on location. The open button calls the location helper, then requests
 * provinces/v2/ with the coordinates stored in Preference. If the response's meta object holds a
 * non-blank current_location, that value is saved to Preference and posted as
 * UpdateLocationTextEvent on EventBus. The close button only cancels the dialog.
 */
package com.alvitra.patient.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.alvitra.patient.R;
import com.alvitra.patient.config.Preference;
import com.alvitra.patient.domain.event.UpdateLocationTextEvent;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.http.KKHVolleyClient;
import com.alvitra.patient.utility.StringUtil;
import com.alvitra.patient.utility.SystemServiceUtil;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;

public class OpenLocationDialogFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Kept as a field so onClick can cancel the same dialog that onCreateDialog built.
     */
    Dialog dialog;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialog = new Dialog(getActivity(), R.style.Dialog);
        LayoutInflater inflater = SystemServiceUtil.getLayoutInflater();
        View v = inflater.inflate(R.layout.dialog_open_location, null);
        v.findViewById(R.id.open_btn).setOnClickListener(this);
        v.findViewById(R.id.close_btn).setOnClickListener(this);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(v);
        return dialog;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.open_btn:
                SystemServiceUtil.getCurrentLocation(getActivity());
                // The request reads tag_longitude and tag_latitude at this moment, so it sends
                // whatever those preferences hold right after the helper returns.
                getCurrentLocation();
                // Cancelled right after the request is queued; the callback never touches the
                // dialog, so the response can still be handled after the dialog closes.
                dialog.cancel();
                break;
            case R.id.close_btn:
                dialog.cancel();
                break;

        }
    }

    private void getCurrentLocation() {
        KKHVolleyClient.newConnection("provinces/v2/")
                .addParameter("lng", Preference.getString("tag_longitude"))
                .addParameter("lat", Preference.getString("tag_latitude"))
                .doGet(new KKHIOAgent() {
                    @Override
                    public void success(JSONObject json) {
                        String current_location = json.optJSONObject("meta").optString("current_location");
                        // A blank value leaves the stored city unchanged and posts no event.
                        if (StringUtil.isNotBlank(current_location)){
                            Preference.putString("tag_current_location_city", current_location);
                            EventBus.getDefault().post(new UpdateLocationTextEvent(current_location));
                        }
                    }
                });
    }
}
