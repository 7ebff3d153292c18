/*
 * Static JSON helpers that share one Gson instance. Each method catches any exception, prints its
 * stack trace and returns null, so callers must treat null as a failed conversion.
 */
package com.alvitra.patient.view.wheelview.utils;

import com.google.gson.Gson;

import java.lang.reflect.Type;

public class JsonUtil {

    private static Gson gson = new Gson();

    public static <T> T parseJson(String json, Class<T> classOfT) {
        T object = null;
        try {
            object = gson.fromJson(json, classOfT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * Takes a reflect Type so that generic targets such as parameterized lists can be parsed; the
     * result is cast unchecked to T.
     */
    public static <T> T parseJson(String json, Type type) {
        T object = null;
        try {
            object = gson.fromJson(json, type);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return object;
    }
    
    public static String toJson(Object object) {
        String json = null;
        try {
            json = gson.toJson(object);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }
}
