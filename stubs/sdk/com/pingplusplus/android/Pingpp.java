// Stand-in for the Ping++ payment SDK (no registry serves it). Own code written from the app's
// callers, a billing stand-in: createPayment opens PaymentActivity for a result on request code
// REQUEST_CODE_PAYMENT (1010, the code the app's onActivityResult checks), and the payment comes
// back unpaid ("cancel") unless a test has called setResultForTests.
package com.pingplusplus.android;

import android.app.Activity;
import android.content.Intent;

public class Pingpp {

    private static final int REQUEST_CODE_PAYMENT = 1010;

    static volatile String resultForTests;

    /** For tests only: the pay_result the next payments report ("success", "fail"...); null resets. */
    public static void setResultForTests(String payResult) {
        resultForTests = payResult;
    }

    public static void createPayment(Activity activity, String charge) {
        activity.startActivityForResult(intent(activity, charge), REQUEST_CODE_PAYMENT);
    }

    public static void createPayment(android.support.v4.app.Fragment fragment, String charge) {
        fragment.startActivityForResult(intent(fragment.getActivity(), charge), REQUEST_CODE_PAYMENT);
    }

    private static Intent intent(Activity activity, String charge) {
        return new Intent(activity, PaymentActivity.class).putExtra(PaymentActivity.EXTRA_CHARGE, charge);
    }
}
