/*
 * A payment-channel picker shown at the bottom of the screen. onCreate reads PACKAGE_PK from the
 * arguments. Each channel click posts a GetPingppPaymentTypeEvent with that key and the channel
 * code alipay, wx or upacp, then cancels the dialog. The cancel button and touches on out_layout
 * close it without posting anything.
 */
package com.alvitra.patient.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import com.alvitra.patient.R;
import com.alvitra.patient.domain.event.GetPingppPaymentTypeEvent;
import com.alvitra.patient.utility.CommonUtils;
import com.alvitra.patient.utility.SystemServiceUtil;

import de.greenrobot.event.EventBus;

public class PingppDialogFragment extends BaseDialogFragment implements View.OnClickListener {
    Dialog dialog;
    int packagePk;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment must be created with arguments; if PACKAGE_PK is absent, getInt returns 0.
        packagePk = getArguments().getInt("PACKAGE_PK");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialog = new Dialog(getActivity(), R.style.Dialog_NoPadding);
        Window window = dialog.getWindow();
        // A transparent window background and bottom gravity let the layout, including out_layout,
        // fill the view behind the picker.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setGravity(Gravity.BOTTOM);
        View v = SystemServiceUtil.getLayoutInflater().inflate(R.layout.dialog_pingpp, null);
        v.findViewById(R.id.alipay_show).setOnClickListener(this);
        v.findViewById(R.id.wechat_show).setOnClickListener(this);
        v.findViewById(R.id.upmp_show).setOnClickListener(this);
        v.findViewById(R.id.cancel).setOnClickListener(this);
        // Any touch event on out_layout cancels at once and is consumed.
        v.findViewById(R.id.out_layout).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                dialog.cancel();
                return true;
            }
        });
        dialog.setContentView(v);
        return dialog;
    }

    @Override
    public void onClick(View v) {
        // Clicks that CommonUtils flags as too fast are ignored, so a double tap cannot post two
        // events.
        if (!CommonUtils.isFastDoubleClick()) {
            EventBus eventBus = EventBus.getDefault();
            switch (v.getId()) {
                case R.id.cancel:
                    dialog.cancel();
                    break;
                case R.id.alipay_show:
                    // The event is posted before the dialog closes, so subscribers receive it even
                    // though the dialog is closing.
                    eventBus.post(new GetPingppPaymentTypeEvent(packagePk, "alipay"));
                    dialog.cancel();
                    break;
                case R.id.wechat_show:
                    eventBus.post(new GetPingppPaymentTypeEvent(packagePk, "wx"));
                    dialog.cancel();
                    break;
                case R.id.upmp_show:
                    eventBus.post(new GetPingppPaymentTypeEvent(packagePk, "upacp"));
                    dialog.cancel();
                    break;
                default:
                    break;
            }
        }
    }
}
