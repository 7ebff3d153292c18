/*
 * Hands out the bus from EventBus.getDefault, so every caller reaches it through this one method.
 */
package com.alvitra.patient.util;

import cn.salesuite.saf.eventbus.EventBus;

/**
 * The app's event bus: the default SAF bus, which carries greenrobot's events too.
 */
public class EventBusManager {

	public static EventBus getInstance() {
		return EventBus.getDefault();
	}
}
