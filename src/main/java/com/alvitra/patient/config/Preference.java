/*
 * Static helpers over Android SharedPreferences, most of them reaching the store through
 * MyApplication.getInstance(). Most helpers use the app's default preferences file. In that file,
 * numbers are stored as decimal strings, and older int or long entries are converted on first
 * read. Lists are kept as one comma-joined string and buckets as string sets. Serialized objects,
 * notice timestamps and guide booleans live in three separate named files, so clearing the default
 * file leaves them in place.
 */
package com.alvitra.patient.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.alvitra.patient.MyApplication;
import com.alvitra.patient.utility.MLog;
import com.alvitra.patient.utility.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class Preference {
	
	/**
	 * Names of the separate preference files used for serialized objects, notice timestamps and
	 * guide booleans; clearAllFlag does not touch any of them.
	 */
	public static final String SYSTEM_NOTICE_LIST = "system_notice_list";
	public static final String LAST_NOTICE_TIME = "last_notice_ts";
    public static final String NO_CLEAR_BOOLEAN = "no_clear_boolean";

	public static void putString(String key, String value) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(MyApplication.getInstance());
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(key, value);
		editor.apply();
	}

	/**
	 * Reads only when the key exists. A key holding a non-string value makes getString throw
	 * ClassCastException, which is logged and turns into defaultValue.
	 */
	public static String getString(String key, String defaultValue) {
	    String result = defaultValue;
		SharedPreferences settings = PreferenceManager
		        .getDefaultSharedPreferences(MyApplication.getInstance());
		try {
		    if(settings.contains(key)) {
		        result = settings.getString(key, defaultValue);
		    }
		} catch (Exception e) {
		    MLog.e(e);
		}
		
		return result;
	}
	
	public static String getString(String key) {
	    return getString(key, "");
	}
	
    @Deprecated
    private static void put(String key, String value) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(MyApplication.getInstance());
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        editor.apply();
    }

    @Deprecated
    private static String get(String key, String defaultValue) {
        String result = defaultValue;
        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(MyApplication.getInstance());
        try {
            if(settings.contains(key)) {
                result = settings.getString(key, defaultValue);
            }
        } catch (Exception e) {
            MLog.e(e);
        }
        
        return result;
    }

	public static void putInt(String key, int value) {
	    putString(key, String.valueOf(value));
	}

    /**
     * An int written under this key by older code is not a string, so getString yields blank and
     * the int overload of get reads it and rewrites it as a string. Example: a legacy int 5 is
     * returned as 5 and stored as "5", so the next call parses the string directly. A stored
     * string that is not a decimal int makes Integer.valueOf throw NumberFormatException.
     */
    public static int getInt(String key, int defaultValue) {
        int result;
        String temp = getString(key);
        if(StringUtil.isBlank(temp)) {
            result = get(key, defaultValue);
        } else {
            result = Integer.valueOf(temp);
        }
        
        return result;
    }
	
	public static int getInt(String key) {
	    return getInt(key, 0);
	}

    /**
     * Reads a legacy int entry and rewrites it through putInt, which stores the same key as a
     * string; a missing key returns defaultValue unchanged.
     */
    @Deprecated
    private static int get(String key, int defaultValue) {
        int result = defaultValue;
        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(MyApplication.getInstance());
        try {
            if(settings.contains(key)) {
                result = settings.getInt(key, defaultValue);
                settings.edit().remove(key);
                putInt(key, result);
            }
        } catch (Exception e) {
            MLog.e(e);
        }

        return result;
    }

    public static void putLong(String key, long value) {
        putString(key, String.valueOf(value));
    }

    /**
     * Same conversion path as getInt, using the long overload of get for entries stored as longs.
     */
    public static long getLong(String key, long defaultValue) {
        long result;
        String temp = getString(key);
        if(StringUtil.isBlank(temp)) {
            result = get(key, defaultValue);
        } else {
            result = Long.valueOf(temp);
        }
        
        return result;
    }
    
    public static long getLong(String key) {
        return getLong(key, 0);
    }

    @Deprecated
    private static long get(String key, long defaultValue) {
        long result = defaultValue;
        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(MyApplication.getInstance());
        try {
            if(settings.contains(key)) {
                result = settings.getLong(key, defaultValue);
                settings.edit().remove(key);
                putLong(key, result);
            }
        } catch (Exception e) {
            MLog.e(e);
        }

        return result;
    }

	/**
	 * Splits the stored comma-joined string and drops blank items, so "a,,b" gives [a, b]; a
	 * missing key gives an empty list.
	 */
	public static ArrayList<String> getList(String key) {
		 ArrayList<String> list = new ArrayList<String>();
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(MyApplication.getInstance());
		if (settings.contains(key)) {
			String history = settings.getString(key, "");
			String[] items =history.split(",");
			
			if (items != null && items.length > 0) {
				 for (int i = 0; i < items.length; i++) {
					String item = items[i];
					if (item.contains(",") || StringUtil.isBlank(item)) {
						continue;
					}
					list.add(item);
				}
			}
		}
		return list;
	}
	
	/**
	 * Keeps the list most-recent-first without duplicates: with "a,b,c" stored, adding b stores
	 * "b,a,c". Commas are stripped from the value because they are the separator.
	 */
	public static void putToList(String key, String value) {
		ArrayList<String> list = getList(key);
		value = value.replace(",", "");
		if (list.contains(value)) {
			list.remove(value);
		}
		list.add(0, value);
		StringBuilder builder = new StringBuilder();
		for(String item : list) {
			builder.append(item).append(",");
		}
		// Drops the trailing comma the loop leaves after the last item.
		String result = builder.toString().substring(0, builder.lastIndexOf(","));
		putString(key, result);
	}
	
	public static void putToList(String key, String value, int limit) {
		if (StringUtil.isBlank(value)) {
			return;
		}
		value = value.replace(",", "");
		ArrayList<String> list = getList(key);
		if (list.contains(value)) {
			list.remove(value);
		}
		// The duplicate is removed first, then the list is trimmed to limit-1 items so at most
		// limit remain after inserting. Example: limit 3 with [a, b, c, d] and value e stores
		// "e,a,b".
		if (list.size() > limit-1) {
			list.subList(limit-1, list.size()).clear();
		}
		list.add(0, value);
		StringBuilder builder = new StringBuilder();
		for(String item : list) {
			builder.append(item).append(",");
		}
		String result = builder.toString().substring(0, builder.lastIndexOf(","));
		putString(key, result);
	}
	
	/**
	 * Stores an empty string, which getList reads back as an empty list.
	 */
	public static void clearList(String key) {
		putString(key, "");
	}

    /**
     * Adds value to a string set and writes only when the value is new, so repeated calls with the
     * same value cost no write.
     */
    public static void putInBucket(String key, String value) {
        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(MyApplication.getInstance());

        Set<String> bucket = null;

        if (settings.contains(key)) {
            bucket = settings.getStringSet(key, null);
            if (bucket == null) {
                bucket = new HashSet<String>();
            }
        } else {
            bucket = new HashSet<String>();
        }

        if (!bucket.contains(value)) {
            // Copies the set because the instance returned by getStringSet must not be modified in
            // place.
            bucket = new HashSet<String>(bucket);
            bucket.add(value);
            SharedPreferences.Editor editor = settings.edit();
            editor.putStringSet(key, bucket);
            editor.apply();
        }
    }
    
    public static boolean hasValueInBucket(String key, String value) {
        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(MyApplication.getInstance());

        if (settings.contains(key)) {
            Set<String> bucket = settings.getStringSet(key, null);
            if (bucket != null && bucket.contains(value)) {
                return true;
            }
        }

        return false;
    }
    
    /**
     * Flags are stored as int 1 or 0; isFlag treats only 1 as set.
     */
    public static void setFlag(String flagName) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(MyApplication.getInstance());
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(flagName, 1);
        editor.apply();
    }

    public static void clearFlag(String flagName) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(MyApplication.getInstance());
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(flagName, 0);
        editor.apply();
    }

    /**
     * Clears every entry of the default preferences file, including strings, lists and buckets,
     * not just flags; the three named files are kept.
     */
    public static void clearAllFlag() {
        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(MyApplication.getInstance());
        SharedPreferences.Editor edit = settings.edit();
        edit.clear();
        edit.apply();
    }

    public static Boolean isFlag(String flagName) {
        Boolean result = false;
        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(MyApplication.getInstance());
        try {
            // A key holding a non-int value throws ClassCastException, which is logged and
            // reported as false.
            if (settings.contains(flagName) && settings.getInt(flagName, 0) == 1) {
                result = true;
            }
        } catch (Exception e) {
            MLog.e(e);
        }

        return result;
    }

	/**
	 * Serializes the object with Java serialization, Base64-encodes it and commits it
	 * synchronously into the SYSTEM_NOTICE_LIST file. The object graph must be Serializable;
	 * otherwise the IOException is swallowed and nothing is stored.
	 */
	public static void saveObject(String key, Object object){
		SharedPreferences sharedPreferences = MyApplication.getInstance().getSharedPreferences(SYSTEM_NOTICE_LIST,
				Context.MODE_PRIVATE);
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(object);

			String temp = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);

			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString(key, temp);
			editor.commit();

		} catch (IOException e) {
			e.toString();
		}
	}
	
	/**
	 * Any failure while decoding or deserializing, including a missing key, is swallowed and
	 * yields null, so callers must check for null before casting.
	 */
	public static Object getObject(String key){
		SharedPreferences sharedPreferences = MyApplication.getInstance().getSharedPreferences(SYSTEM_NOTICE_LIST,
				Context.MODE_PRIVATE);
		Object object = null;
		try {
			String temp = sharedPreferences.getString(key, "");
			ByteArrayInputStream baim = new ByteArrayInputStream(Base64.decode(temp, Base64.DEFAULT));
			ObjectInputStream ois = new ObjectInputStream(baim);
			object = ois.readObject();
		} catch (Exception e) {}


		return object;
	}

	/**
	 * Timestamps live in their own file, committed synchronously; getLongLastTime returns 0 for a
	 * key never set.
	 */
	public static void setLongLastTime(String key, long lastTime){
		SharedPreferences sharedPreferences = MyApplication.getInstance().getSharedPreferences(LAST_NOTICE_TIME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putLong(key, lastTime);
		editor.commit();
	}

	public static long getLongLastTime(String key){
		long lastTime = 0;
        SharedPreferences sharedPreferences = MyApplication.getInstance().getSharedPreferences(LAST_NOTICE_TIME,
				Context.MODE_PRIVATE);
		if(sharedPreferences.contains(key)){
			lastTime = sharedPreferences.getLong(key, 0);
		}
		return lastTime;
	}

    /**
     * Uses the given context instead of the application and commits synchronously. The file is
     * separate from the default one, so clearAllFlag leaves these booleans.
     */
    public static void setGuideShow(Context context, String key, boolean show){
        SharedPreferences mySharedPreferences= context.getSharedPreferences(NO_CLEAR_BOOLEAN,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mySharedPreferences.edit();
        editor.putBoolean(key, show);
        editor.commit();
    }

    public static boolean isGuideShow(Context context, String key){
        boolean show = false;
        SharedPreferences mySharedPreferences= context.getSharedPreferences(NO_CLEAR_BOOLEAN,
                Context.MODE_PRIVATE);
        if(mySharedPreferences.contains(key)){
            show = mySharedPreferences.getBoolean(key, false);
        }

        return show;
    }
}
