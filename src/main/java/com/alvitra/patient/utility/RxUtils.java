/*
 * A caller stores its Subscription in the public field; unsubscribe cancels whatever is there and
 * empties the slot.
 */
package com.alvitra.patient.utility;

import rx.Subscription;

/**
 * Holds the one shared request subscription, so a new request can drop the previous one.
 */
public class RxUtils {
	public static Subscription subscription;

	public static void unsubscribe() {
		if (subscription != null && !subscription.isUnsubscribed()) {
			subscription.unsubscribe();
		}
		// The slot is cleared in every case, so a second call does nothing.
		subscription = null;
	}
}
