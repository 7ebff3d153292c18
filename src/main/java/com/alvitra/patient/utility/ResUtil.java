/*
 * Looks up app resources by name or id through the application instance. Name lookups read the
 * public static fields of the generated R classes by reflection, or ask Resources.getIdentifier
 * for strings, and report a missing name as 0. The getters then treat 0 as absent and return 0 or
 * an empty string without calling into Resources. The format helpers pass that result straight to
 * String.format.
 */
package com.alvitra.patient.utility;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.alvitra.patient.MyApplication;
import com.alvitra.patient.R;

import java.lang.reflect.Field;

public class ResUtil {
	/**
	 * Any failure, such as an unknown name, is swallowed and leaves result at 0.
	 */
	public static int getIdResId(String id) {
		Class<R.id> cls = R.id.class;
		int result = 0;
		try {
			Field f = cls.getField(id);
			result = f.getInt(null);
		} catch (Exception e) {
		}
		return result;
	}

	public static int getLayoutResId(String id) {
		Class<R.layout> cls = R.layout.class;
		int result = 0;
		try {
			Field f = cls.getField(id);
			result = f.getInt(null);
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Inflated with a null parent, so the root view gets no layout parameters from any container.
	 */
	public static View getLayoutRes(int rid) {
		return SystemServiceUtil.getLayoutInflater().inflate(rid, null);
	}

	public static Resources getResources() {
		return MyApplication.getInstance().getResources();
	}

	public static String getPackageName() {
		return MyApplication.getInstance().getPackageName();
	}

	public static int getStringResId(String id) {
		// getIdentifier returns 0 when this package has no string of that name.
		return getResources().getIdentifier(id, "string", getPackageName());
	}

	public static Integer getIntegerRes(int rid) {
		Integer get = 0;
		if (0 != rid)
			get = MyApplication.getInstance().getResources().getInteger(rid);
		return get;
	}

	public static String getStringRes(String id) {
		return getStringRes(getStringResId(id));
	}

	/**
	 * A 0 id, such as an unknown name gives above, yields an empty string instead of a resource
	 * lookup.
	 */
	public static String getStringRes(int rid) {
		String get = "";
		if (0 != rid)
			get = MyApplication.getInstance().getString(rid);
		return get;
	}

	/**
	 * If format is 0 the pattern is empty, so the result is an empty string whatever val is.
	 */
	public static String getStringRes(int format, int val) {
		return String.format(getStringRes(format), val);
	}

	public static String getStringRes(int format, long val) {
		return String.format(getStringRes(format), val);
	}

	public static String getStringRes(int format, String val) {
		return String.format(getStringRes(format), val);
	}

	public static String[] getStringArray(int rid) {
		return getResources().getStringArray(rid);
	}

	/**
	 * Searches the app's drawables first and falls back to the platform's; a null id returns 0,
	 * and a name found in neither is printed and returns 0.
	 */
	public static int getDrawableResId(String id) {
		Class<R.drawable> drawableClass = R.drawable.class;
		Class<android.R.drawable> androidDrawableClass = android.R.drawable.class;
		int result = 0;
		try {
			Field field = null;
			if (id != null) {
				try {
					field = drawableClass.getField(id);
				} catch (NoSuchFieldException e) {
					try {
						field = androidDrawableClass.getField(id);
					} catch (NoSuchFieldException e2) {
						throw e2;
					}
				}
				if (field != null)
					result = field.getInt(null);
				result = field.getInt(null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public static Drawable getDrawable(int id) {
		return MyApplication.getInstance().getResources().getDrawable(id);
	}

	public static float getDimenRes(int idDimen) {
		Resources res = MyApplication.getInstance().getResources();
		return res.getDimension(idDimen);
	}
}
