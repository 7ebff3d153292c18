/*
 * Receives WeChat SDK callbacks for a payment, shows the outcome, then closes itself after two
 * seconds. onCreate inflates the result views, creates the API object and passes it the launching
 * intent. onNewIntent does the same for later intents, so onResp runs on each delivery. onResp
 * stops the spinner, fills in the text and image for cancel, success or any other code, and starts
 * the countdown.
 */
package com.alvitra.patient.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.salesuite.saf.eventbus.EventBus;

import com.alvitra.patient.R;
import com.alvitra.patient.domain.event.UpdateAppointDetailEvent;
import com.alvitra.patient.domain.event.UpdateCallDetailEvent;
import com.alvitra.patient.domain.event.UpdateCallListEvent;
import com.alvitra.patient.util.EventBusManager;
import com.alvitra.patient.utility.SystemServiceUtil;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXPayEntryActivity extends Activity implements
		IWXAPIEventHandler {
	
	private static final String TAG = "MicroMsg.SDKSample.WXPayEntryActivity";
	
    private IWXAPI api;
    private TextView payStatusText;
    private ImageView payImage;
    private TextView payMessage;
    private ImageView payLoadSpinner;
	private EventBus eventBus;
    
    CountDownTimer mCountDownTimer;
	    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        View rootView = SystemServiceUtil.getLayoutInflater().inflate(R.layout.pay_result, null);
    	payStatusText = (TextView)rootView.findViewById(R.id.pay_status);
    	payImage = (ImageView)rootView.findViewById(R.id.pay_image);
    	payMessage = (TextView)rootView.findViewById(R.id.pay_message);
    	payLoadSpinner = (ImageView)rootView.findViewById(R.id.pay_load_spinner);
    	setContentView(rootView);
		eventBus = EventBusManager.getInstance();

    	api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
        // handleIntent dispatches the response carried by the intent to onReq or onResp on this
        // activity.
        api.handleIntent(getIntent(), this);
    }

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so later getIntent calls return the newest one.
		setIntent(intent);
        api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		// The spinner is cleared for every response, including ones that are not payments.
		payLoadSpinner.clearAnimation();
		payLoadSpinner.setVisibility(View.GONE);
		// 5 is the WeChat pay response type
		if (resp.getType() == 5) {
			switch (resp.errCode) {
			case BaseResp.ErrCode.ERR_USER_CANCEL:
				payStatusText.setText(R.string.pay_cancel_status_text);
				payImage.setImageDrawable(getResources().getDrawable(R.drawable.pay_cancelled));
				payMessage.setText(R.string.pay_cancel_message);
				break;
			case BaseResp.ErrCode.ERR_OK:
				payStatusText.setText(R.string.pay_success_status_text);
				payImage.setImageDrawable(getResources().getDrawable(R.drawable.pay_success));
				payMessage.setText(R.string.pay_success_message);
				// Tells subscribers of the shared bus to refresh call detail, call list and
				// appointment detail data; this is only done on success.
				eventBus.post(new UpdateCallDetailEvent());
				eventBus.post(new UpdateCallListEvent());
				eventBus.post(new UpdateAppointDetailEvent());
				break;
			// Any other error code is shown as a failure.
			default:
				payStatusText.setText(R.string.pay_fail_status_text);
				payImage.setImageDrawable(getResources().getDrawable(R.drawable.pay_load_error));
				payMessage.setText(R.string.pay_error);
				break;
			}
		}
		// Runs even when the type is not 5, so the screen always closes.
		launchCountdown();
	}

	private void launchCountdown() {
		// Counts 2000 ms in 1000 ms ticks; onTick does nothing, so the only effect is finish()
		// after about two seconds.
		mCountDownTimer = new CountDownTimer(2000, 1000) {
			
			@Override
			public void onTick(long millisUntilFinished) {
				
			}
			
			@Override
			public void onFinish() {
				finish();
			}
		};
		mCountDownTimer.start();
	}
}
