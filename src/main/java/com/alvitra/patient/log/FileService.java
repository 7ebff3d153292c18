/*
 * Saves log entries to one serialized file, reads them back, and uploads them as JSON. The
 * constructor fixes the directory once. persistLogs overwrites logs.txt there, and readLogs
 * deserializes it, accepting only the expected classes. sendClientLogs reads the file, posts it in
 * pages of at most 20 through postClientLogs, then deletes it.
 */
package com.alvitra.patient.log;

import android.content.Context;
import android.os.Environment;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.alvitra.patient.MyApplication;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.http.KKHVolleyClient;
import com.alvitra.patient.log.ClientLog.LogBodyItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public class FileService {
	
	private Context mContext;
	private File logDir;
	
	/**
	 * Built when the class is first initialized, so MyApplication.getInstance() must already
	 * return the application by then.
	 */
	private final static String root = "/Android/data/" + MyApplication.getInstance().getPackageName() + "/files";
	
	public FileService(Context mContext) {
		super();
		this.mContext = mContext;
        // Uses the app's folder on external storage when it is mounted, otherwise the internal
        // cache directory.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
        	logDir = new File(android.os.Environment.getExternalStorageDirectory(), String.format("%s%s", root, "/logs"));
        } else {
        	logDir = mContext.getCacheDir();
        }
        if (!logDir.exists()) {
        	boolean status = logDir.mkdirs();
        	// If the external folder cannot be created, fall back to the cache directory, creating
        	// it if absent.
        	if (!status) {
        		logDir = mContext.getCacheDir();
        		if (!logDir.exists()) {
        			logDir.mkdirs();
        		}
        	}
        }
	}

	public void persistLogs(LinkedList<LogBodyItem> content) {
    	FileOutputStream fos = null;
    	ObjectOutputStream oos = null;
		try {
			File saveFile = new File(logDir, "logs.txt");
			// Opening without append replaces any earlier logs.txt, so the file holds only the
			// latest list passed in.
			fos = new FileOutputStream(saveFile);
			oos = new ObjectOutputStream(fos);
			oos.writeObject(content);
		} catch (FileNotFoundException e) {
			
		} catch (IOException e) {
			
		} finally {
			if (oos != null) {
				try {
					oos.close();
		    	} catch (IOException e1) {}
			}
			if (fos != null) {
				try {
					fos.close();
		    	} catch (IOException e1) {}
		    }
		}
	}
	
    @SuppressWarnings("unchecked")
	public LinkedList<LogBodyItem> readLogs() {
    	LinkedList<LogBodyItem> readLogBodyItems = null;
    	FileInputStream fis = null;
    	ObjectInputStream ois = null;
    	File saveFile = new File(logDir, "logs.txt");
    	// A missing file gives null rather than an empty list; sendClientLogs skips posting in
    	// both cases.
    	if (!saveFile.exists()) {
    		return null;
    	}
    	try {
			fis = new FileInputStream(saveFile);
			ois = new ObjectInputStream(fis) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					String name = desc.getName();
					if (!LinkedList.class.getName().equals(name)
							&& !LogBodyItem.class.getName().equals(name)
							&& !String.class.getName().equals(name)) {
						throw new InvalidClassException(name, "Unexpected class in log file");
					}
					return super.resolveClass(desc);
				}

				@Override
				protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
					throw new InvalidClassException("Unexpected proxy class in log file");
				}
			};
			// The result is also null if the stream is corrupt or a listed class cannot be loaded,
			// since each catch only prints the trace.
			readLogBodyItems = (LinkedList<LogBodyItem>) ois.readObject();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (ois != null) {
				try {
					ois.close();
				} catch (IOException e) {}
			}
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {}
			}
		}
    	return readLogBodyItems;
    }
    
    public boolean deleteLog() {
    	File saveFile = new File(logDir, "logs.txt");
    	return saveFile.delete();
    }
    
	public void sendClientLogs() {
		try {
			LinkedList<LogBodyItem> readLogBodyItems = readLogs();
			if (readLogBodyItems != null && readLogBodyItems.size() > 0) {
				if (readLogBodyItems.size() <= 20) {
					postClientLogs(readLogBodyItems);
				} else {
					int length = readLogBodyItems.size();
					// Example: 45 saved entries give pageCount 3 (45/20 is 2, remainder 5, so plus
					// one); the pages cover indexes 0–19, 20–39 and 40–44, with the last page
					// running to length.
					int pageCount = length % 20 == 0 ? length / 20 : (length / 20 + 1);
					for (int i = 0; i < pageCount; i++) {
						List<LogBodyItem> temp = null;
						if (i == pageCount-1) {
							// subList returns views into the read list; each view is serialized
							// inside postClientLogs before the next page is taken.
							temp = readLogBodyItems.subList(i * 20, length);
						} else {
							temp = readLogBodyItems.subList(i * 20, (i + 1) * 20);
						}
						postClientLogs(temp);
					}
					deleteLog();
				}
			}
		} finally {
			// The finally block removes logs.txt on every exit, including when readLogs returns
			// null or a post throws.
			deleteLog();
		}
	}
	
	private void postClientLogs(List<LogBodyItem> readLogBodyItems) {
		ClientLog mClientLog = new ClientLog();
		mClientLog.os_ver = MyApplication.getInstance().osVersion;
		mClientLog.device = MyApplication.getInstance().deviceid;
		mClientLog.app_ver = MyApplication.getInstance().version;
		mClientLog.logs = readLogBodyItems;
		// If Jackson fails, logContent stays empty and that empty value is still posted.
		String logContent = "";
		try {
			ObjectMapper objectMapper = new ObjectMapper();
			logContent = objectMapper.writeValueAsString(mClientLog);
		} catch (JsonProcessingException e) {
			e.printStackTrace();
		}
		// At VERBOSE_LEVEL this also adds the JSON itself as a new entry in LogWrapper's in-memory
		// list.
		LogWrapper.getInstance().v(logContent);
		KKHVolleyClient
		.newConnection("applog/pat/android/")
		.addParameter("log", logContent)
		.doPost(new KKHIOAgent() {
			@Override
			public void success(JSONObject body) {
				LogWrapper.getInstance().d("post app log success");
			}
		});
	}
}
