/*
 * Turns navigation requests into messages on a PauseHandler, which then performs them. All of them
 * share one message type, and arg1 carries the action: 800 pops the fragment back stack, 700 opens
 * an activity, 702 finishes one, 600 shows a dialog and 500 swaps a fragment. A PauseData travels
 * as the payload, and a non-zero delay on it postpones the message by that many milliseconds.
 * Every method does nothing when the handler is null.
 */
package com.alvitra.patient.utility;

import android.app.DialogFragment;
import android.app.Fragment;
import android.os.Bundle;

import com.alvitra.patient.model.PauseData;
import com.alvitra.patient.widget.PauseHandler;

public class MyHandlerManager {

	public static void fragmentPopBackStack(PauseHandler pauseHandler) {
		PauseData pauseData = new PauseData();
		fragmentPopBackStack(pauseHandler, pauseData);
	}

	public static void fragmentPopBackStack(PauseHandler pauseHandler, PauseData pauseData) {
		if (pauseHandler != null) {
			// Zero delay posts at once; any other value goes through sendMessageDelayed, so a
			// delay of 300 arrives about 300 ms later.
			if (0l == pauseData.getDelay()) {
				pauseHandler.sendMessage(pauseHandler.obtainMessage(4276803, 800, 0, pauseData));
			} else {
				pauseHandler.sendMessageDelayed(pauseHandler.obtainMessage(4276803, 800, 0, pauseData), pauseData.getDelay());
			}

		}
	}

	public static void gotoActivity(PauseHandler pauseHandler, PauseData pauseData) {
		if (pauseHandler != null) {
			if (0l == pauseData.getDelay()) {
				pauseHandler.sendMessage(pauseHandler.obtainMessage(4276803, 700, 0, pauseData));
			} else {
				pauseHandler.sendMessageDelayed(pauseHandler.obtainMessage(4276803, 700, 0, pauseData), pauseData.getDelay());
			}

		}
	}

	/**
	 * Wraps a bare activity class in a new PauseData, so the request takes the 700 path with that
	 * object's initial delay.
	 */
	public static void gotoActivity(PauseHandler pauseHandler, Class className) {
		if (pauseHandler != null) {
			PauseData pauseData = new PauseData();
			pauseData.setClassName(className);
			gotoActivity(pauseHandler, pauseData);
		}
	}

	/**
	 * Opens a screen that the handler picks by code (704 a conversation, 705 a doctor) from the bundle.
	 */
	public static void gotoActivity(PauseHandler pauseHandler, int code, Bundle bundle) {
		if (pauseHandler != null) {
			pauseHandler.sendMessage(pauseHandler.obtainMessage(4276803, code, 0, bundle));
		}
	}

	public static void finishActivity(PauseHandler pauseHandler) {
		PauseData pauseData = new PauseData();
		MyHandlerManager.finishActivity(pauseHandler, pauseData);
	}

	public static void finishActivity(PauseHandler pauseHandler, PauseData pauseData) {
		if (pauseHandler != null) {
			if (0l == pauseData.getDelay()) {
				pauseHandler.sendMessage(pauseHandler.obtainMessage(4276803, 702, 0, pauseData));
			} else {
				pauseHandler.sendMessageDelayed(pauseHandler.obtainMessage(4276803, 702, 0, pauseData), pauseData.getDelay());
			}
		}
	}

	public static void finishActivityReturnResult(PauseHandler pauseHandler) {
		PauseData pauseData = new PauseData();
		// Posts the same 702 finish message; only the returnResult flag on the payload differs.
		pauseData.setReturnResult(true);
		MyHandlerManager.finishActivity(pauseHandler, pauseData);
	}

	public static void showDialog(PauseHandler pauseHandler, DialogFragment dialogFragment) {
		if (pauseHandler != null) {
			// Dialogs set arg2 to 1 and are always posted without delay.
			pauseHandler.sendMessage(pauseHandler.obtainMessage(4276803, 600, 1, dialogFragment));
		}
	}

	public static void gotoFragment(PauseHandler pauseHandler, int contentRes, Fragment fragment) {
		if (pauseHandler != null) {
			// arg2 carries contentRes for the handler to use with this fragment.
			pauseHandler.sendMessage(pauseHandler.obtainMessage(4276803, 500, contentRes, fragment));
		}

	}

}
