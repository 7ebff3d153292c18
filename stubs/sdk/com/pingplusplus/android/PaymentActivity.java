// Stand-in for the Ping++ payment screen (no registry serves Ping++). Own code, a billing
// stand-in: no payment channel is reachable, so it finishes at once with RESULT_OK and
// pay_result "cancel" (not paid), or with what a test set through Pingpp.setResultForTests.
package com.pingplusplus.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PaymentActivity extends Activity {

    static final String EXTRA_CHARGE = "com.pingplusplus.android.charge";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String result = Pingpp.resultForTests == null ? "cancel" : Pingpp.resultForTests;
        Intent data = new Intent();
        data.putExtra("pay_result", result);
        data.putExtra("error_msg", "cancel".equals(result) ? "user_cancelled" : "");
        data.putExtra("extra_msg", "");
        setResult(RESULT_OK, data);
        finish();
    }
}
