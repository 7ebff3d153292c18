/*
 * Singleton logger that forwards every call to Android's Log and also keeps recent entries in a
 * bounded in-memory list. Before filtering, each call lets MyApplication re-initialize LOG_LEVEL
 * once the expiry timestamp is reached. The entry is then kept only if LOG_LEVEL is at least the
 * call's level constant. getContent and setContent expose that list in the LinkedList form that
 * FileService's persistLogs and readLogs use.
 */
package com.alvitra.patient.log;

import android.util.Log;

import com.alvitra.patient.MyApplication;
import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.log.ClientLog.LogBodyItem;
import com.alvitra.patient.utility.DateTimeUtil;
import com.alvitra.patient.utility.StringUtil;

import java.util.LinkedList;

public class LogWrapper {
	
    public static final String TAG = "PAT";
    /**
     * Levels are compared numerically, not as bit flags: with LOG_LEVEL at INFO_LEVEL (4), error
     * (1), warning (2) and info (4) entries are kept, while debug (8) and verbose (16) only go to
     * Log.
     */
    public static final int ERROR_LEVEL = 1;
    public static final int WARNING_LEVEL = 2;
    public static final int INFO_LEVEL = 4;
    public static final int DEBUG_LEVEL = 8;
    public static final int VERBOSE_LEVEL = 16;
    public static final String ERROR_LEVEL_STRING = "error";
    public static final String WARNING_LEVEL_STRING = "warning";
    public static final String INFO_LEVEL_STRING = "info";
    public static final String DEBUG_LEVEL_STRING = "debug";
    public static final String VERBOSE_LEVEL_STRING = "verbose";
    
    private static LogWrapper instance = null;
    
    /**
     * Newest entry first, at most 200 entries.
     */
    private LinkedList<LogBodyItem> content = new LinkedList<LogBodyItem>();
    public int LOG_LEVEL = INFO_LEVEL;
    /**
     * Set to 60 * 60 units of DateTimeUtil.getNowTS past creation; once reached,
     * setLogLevelByExpiredTs triggers re-initialization.
     */
    public long LOG_EXPIRED_TS = DateTimeUtil.getNowTS() + 60 * 60;
    
    private LogWrapper() {
    }
    
    public static LogWrapper getInstance() {
        // Created lazily on the first getInstance call.
        if (instance == null) {
            instance = new LogWrapper();
        }
        return instance;
    }
    
    public LinkedList<LogBodyItem> getContent() {
        return content;
    }
    
    public void setContent(LinkedList<LogBodyItem> content) {
        // Null is replaced by an empty list so addToList can always add to it.
        if (content == null) {
            content = new LinkedList<LogBodyItem>();
        }
        this.content = content;
    }
    
    public void e(String tag, String msg) {
    	Log.e(tag, msg);
        setLogLevelByExpiredTs();
        if (LOG_LEVEL >= ERROR_LEVEL) {
            addToList(msg, "", tag, ERROR_LEVEL_STRING);
        }
    }
    
    public void e(String tag, Exception e) {
    	// Exception-only calls record an empty message and put the stack text from
    	// StringUtil.getStackMsg in err.
    	Log.e(tag, "", e);
        setLogLevelByExpiredTs();
        if (LOG_LEVEL >= ERROR_LEVEL) {
            addToList("", StringUtil.getStackMsg(e), tag, ERROR_LEVEL_STRING);
        }
    }
    
    public void e(Exception e) {
    	Log.e(TAG, "", e);
        setLogLevelByExpiredTs();
        if (LOG_LEVEL >= ERROR_LEVEL) {
            addToList("", StringUtil.getStackMsg(e), TAG, ERROR_LEVEL_STRING);
        }
    }
    
    public void e(String tag, String msg, Exception e) {
    	Log.e(tag,msg, e);
        setLogLevelByExpiredTs();
        if (LOG_LEVEL >= ERROR_LEVEL) {
            addToList(msg, StringUtil.getStackMsg(e), tag, ERROR_LEVEL_STRING);
        }
    }
    
    public void w(String tag, String msg) {
    	Log.w(tag, msg);
        setLogLevelByExpiredTs();
        if (LOG_LEVEL >= WARNING_LEVEL) {
            addToList(msg, "", tag, WARNING_LEVEL_STRING);
        }
    }
    
    public void w(String tag, String msg, Exception e) {
    	Log.w(tag,msg, e);
        setLogLevelByExpiredTs();
        if (LOG_LEVEL >= WARNING_LEVEL) {
            addToList(msg, StringUtil.getStackMsg(e), tag, WARNING_LEVEL_STRING);
        }
    }
    
    public void i(String tag, String msg) {
    	Log.i(tag,msg);
        setLogLevelByExpiredTs();
        if (LOG_LEVEL >= INFO_LEVEL) {
            addToList(msg, "", tag, INFO_LEVEL_STRING);
        }
    }
    
    public void d(String tag, String msg) {
    	Log.d(tag,msg);
        setLogLevelByExpiredTs();
        if (LOG_LEVEL >= DEBUG_LEVEL) {
            addToList(msg, "", tag, DEBUG_LEVEL_STRING);
        }
    }
    
    public void d(String msg) {
    	Log.d(TAG, msg);
        setLogLevelByExpiredTs();
        if (LOG_LEVEL >= DEBUG_LEVEL) {
        	addToList(msg, "", TAG, DEBUG_LEVEL_STRING);
        }
    }
    
    public void v(String tag, String msg) {
    	Log.v(tag, msg);
        setLogLevelByExpiredTs();
        if (LOG_LEVEL >= VERBOSE_LEVEL) {
            addToList(msg, "", tag, VERBOSE_LEVEL_STRING);
        }
    }
    
    public void v(String msg) {
    	Log.v(TAG, msg);
        setLogLevelByExpiredTs();
        if (LOG_LEVEL >= VERBOSE_LEVEL) {
            addToList(msg, "", TAG, VERBOSE_LEVEL_STRING);
        }
    }
    
    private void setLogLevelByExpiredTs() {
        // Runs before each level check, so a level changed by initLogLevel already applies to the
        // call that triggered it.
        if (LOG_EXPIRED_TS <= DateTimeUtil.getNowTS()) {
            MyApplication.getInstance().initLogLevel();
        }
    }
    
    private void addToList(String msg, String error, String location, String logLevel) {
    	LogBodyItem item = new LogBodyItem();
        // userId is taken from Patient.getPK() at logging time, not when the list is uploaded.
        item.userId = Patient.getPK();
        item.err = error;
        item.location = location;
        item.loglvl = logLevel;
        item.ts = DateTimeUtil.getNowTS();
        item.msg = msg;
        content.addFirst(item);
        // Example: adding the 201st entry pushes the size to 201, so the oldest entry at the tail
        // is dropped, keeping 200.
        if (content.size() > 200) {
            content.removeLast();
        }
    }
    
    public static String getTraceInfo(){  
        StringBuffer sb = new StringBuffer();  
        // Index 0 is getTraceInfo itself, so index 1 is its caller; the result names that caller's
        // class, method and line.
        StackTraceElement[] stacks = new Throwable().getStackTrace();  
        int temp = stacks.length;
        sb.append("class: ").append(stacks[1].getClassName())   
          .append("; method: ").append(stacks[1].getMethodName())   
          .append("; number: ").append(stacks[1].getLineNumber());     
        return sb.toString();  
    }
    
}
