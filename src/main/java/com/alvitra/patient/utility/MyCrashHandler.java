/*
 * Catches any exception that no thread handled, tells the user, reports it and then kills the
 * process. instance() builds the one shared handler and init() registers it as the default for all
 * threads. From then on uncaughtException hands the throwable to handleException, which starts a
 * helper thread that shows a toast, posts the stack trace to the server and appends it to
 * crash_log.txt. Meanwhile the crashing thread waits three seconds and terminates the app.
 * sendClientLogs and postClientLogs share one reused log item and one ObjectMapper.
 */
package com.alvitra.patient.utility;

import android.os.Looper;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.alvitra.patient.MyApplication;
import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.http.KKHVolleyClient;
import com.alvitra.patient.log.ClientLog;
import com.alvitra.patient.log.LogWrapper;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class MyCrashHandler implements Thread.UncaughtExceptionHandler {

	/**
	 * Lazily created by instance(); uncaughtException shuts the process down only when this is
	 * set.
	 */
	private static MyCrashHandler crashHandler;
	String stackMsg;
	private ObjectMapper objectMapper = new ObjectMapper();
	/**
	 * One item reused for every report; sendClientLogs overwrites all of its fields each time
	 * rather than building a new one.
	 */
	private ClientLog.LogBodyItem item = new ClientLog.LogBodyItem();

	private MyCrashHandler() {
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// A null throwable makes handleException return false, so nothing is reported and the
		// process is not killed here.
		if (handleException(ex) && crashHandler != null) {
			try {
				// Gives the helper thread about three seconds to toast, send and write before the
				// process dies; the wait is fixed and not tied to that thread finishing.
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				LogWrapper.getInstance().e(e);
			}
			MyApplication.getInstance().onTerminate();
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(1);
		}
	}

	private boolean handleException(final Throwable ex) {
		if (ex == null) {
			return false;
		}
		new Thread() {
			@Override
			public void run() {
				// Prepares a Looper for this thread, and loop() at the end runs it, so messages
				// posted to this thread keep being handled until the process is killed.
				Looper.prepare();
				ToastUtil.showShort("程序出现异常，即将退出～");
				try {
					sendClientLogs(ex);
					stackMsg = StringUtil.getStackMsg(ex);

					// Opened in append mode, so each crash adds a date-stamped separator line and
					// the full stack trace to the same file.
					FileOutputStream tmpFos = FileUtil.openFileOutputStream("crash_log.txt", true);
					PrintStream printStream = new PrintStream(tmpFos);
					String cutLine = "========================" + new Date() + "========================";
					printStream.write(cutLine.getBytes());
					ex.printStackTrace(printStream);
					printStream.flush();
					printStream.close();
					tmpFos.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				Looper.loop();
			}
		}.start();
		return true;
	}

	public void init() {
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	public static MyCrashHandler instance() {
		if (crashHandler == null) {
			crashHandler = new MyCrashHandler();
		}
		return crashHandler;
	}

	/**
	 * Sends the crash as a single error-level entry, with the frame list as err, empty location
	 * and message, the current timestamp and the patient key.
	 */
	private void sendClientLogs(Throwable ex) {
		List<ClientLog.LogBodyItem> logBodyItems = new ArrayList<ClientLog.LogBodyItem>();
		item.loglvl = "error";
		item.err = StringUtil.getStackMsg(ex);
		item.location = "";
		item.msg = "";
		item.ts = DateTimeUtil.getNowTS();
		item.userId = Patient.getPK();
		logBodyItems.add(item);
		postClientLogs(logBodyItems);
	}

	private void postClientLogs(List<ClientLog.LogBodyItem> logBodyItems) {
		ClientLog clientLog = new ClientLog();
		clientLog.os_ver = MyApplication.getInstance().osVersion;
		clientLog.device = MyApplication.getInstance().deviceid;
		clientLog.app_ver = MyApplication.getInstance().version;
		clientLog.logs = logBodyItems;
		// If serialization fails, log stays empty and the post still goes out with that empty
		// value.
		String log = "";
		try {
			log = objectMapper.writeValueAsString(clientLog);
		} catch (JsonProcessingException e) {
			e.printStackTrace();
		}
		// The success callback is empty, so the result of the post is never used.
		KKHVolleyClient.newConnection("applog/pat/android/").addParameter("log", log).doPost(new KKHIOAgent() {
			@Override
			public void success(JSONObject json) {
			}
		});
	}
}
