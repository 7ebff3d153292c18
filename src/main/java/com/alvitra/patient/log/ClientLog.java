/*
 * Device and app version fields wrapping a list of log entries, each with time, user, message,
 * location, error and level.
 */
package com.alvitra.patient.log;

import java.io.Serializable;
import java.util.List;

public class ClientLog implements Serializable{
	public String os_ver;
	public String device;
	public String app_ver;
	public List<LogBodyItem> logs;
	public static class LogBodyItem implements Serializable{
		public long ts;
		public long userId;
		public String msg;
		public String location;
		public String err;
		public String loglvl;
	}
}
