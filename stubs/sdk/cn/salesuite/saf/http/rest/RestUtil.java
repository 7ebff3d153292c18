// Stand-in for the SAF framework's RestUtil (no registry serves SAF). Own code written from the
// app's callers: maps a JSON body onto the given class by field names (with gson).
package cn.salesuite.saf.http.rest;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;

public class RestUtil {

    public static <T> T parseAs(Class<T> type, String json) throws IOException {
        try {
            return new Gson().fromJson(json, type);
        } catch (JsonParseException e) {
            throw new IOException(e);
        }
    }
}
