// Stand-in for the app's server: its state, in memory, seeded at start from the plain JSON files
// that stubs/server/data/index.txt lists. Not the real server.
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Every seed file is one JSON object: each array in it is a table of rows (objects with a "pk"),
 * appended under its key; every other value is a setting. Tables: regions, hospitals, departments,
 * doctors, schedules, patients, followings, announcements, banners, notices, messages...
 */
public final class Store {
    static final String MEDIA = "media/";

    final Map<String, List<JsonObject>> tables = new HashMap<>();
    public final JsonObject settings = new JsonObject();
    /** The verification code last issued to each mobile, until a login uses it. */
    final Map<String, String> codes = new HashMap<>();
    /** Uploaded files, by the path they are served under. */
    final Map<String, byte[]> media = new HashMap<>();

    /**
     * Reads the seed from the class path (server-data/, where the build puts stubs/server/data),
     * else from stubs/server/data under the working folder.
     */
    static Store load() throws IOException {
        Store store = new Store();
        File dir = new File("stubs/server/data");
        boolean onClassPath = Store.class.getClassLoader().getResource("server-data/index.txt") != null;
        for (String name : read(open(onClassPath, dir, "index.txt")).split("\\s+")) {
            if (!name.isEmpty()) {
                store.seed(JsonParser.parseString(read(open(onClassPath, dir, name))).getAsJsonObject());
            }
        }
        return store;
    }

    private static InputStream open(boolean onClassPath, File dir, String name) throws IOException {
        if (onClassPath) {
            return Store.class.getClassLoader().getResourceAsStream("server-data/" + name);
        }
        return new FileInputStream(new File(dir, name));
    }

    private static String read(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            char[] buf = new char[4096];
            int n;
            while ((n = r.read(buf)) > 0) {
                sb.append(buf, 0, n);
            }
        }
        return sb.toString();
    }

    private void seed(JsonObject file) {
        for (Map.Entry<String, JsonElement> e : file.entrySet()) {
            if (e.getValue().isJsonArray()) {
                for (JsonElement row : e.getValue().getAsJsonArray()) {
                    table(e.getKey()).add(row.getAsJsonObject());
                }
            } else {
                settings.add(e.getKey(), e.getValue());
            }
        }
    }

    /** The rows of a table; an absent table is empty. */
    public List<JsonObject> table(String name) {
        List<JsonObject> rows = tables.get(name);
        if (rows == null) {
            rows = new ArrayList<>();
            tables.put(name, rows);
        }
        return rows;
    }

    public JsonObject find(String table, long pk) {
        return findBy(table, "pk", String.valueOf(pk));
    }

    /** The row of the table with the given pk, or 404 with the given text. */
    public JsonObject row(String table, long pk, String msgToUser) {
        JsonObject r = find(table, pk);
        if (r == null) {
            throw new StandInServer.Failure(404, "no " + table + " " + pk, msgToUser);
        }
        return r;
    }

    /** The first row whose value under key, as text, equals value; null when none. */
    public JsonObject findBy(String table, String key, String value) {
        for (JsonObject row : table(table)) {
            if (row.has(key) && !row.get(key).isJsonNull() && row.get(key).getAsString().equals(value)) {
                return row;
            }
        }
        return null;
    }

    public List<JsonObject> filter(String table, String key, long value) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject row : table(table)) {
            if (row.has(key) && row.get(key).getAsLong() == value) {
                rows.add(row);
            }
        }
        return rows;
    }

    /** Adds a row under the next free pk of its table. */
    public JsonObject insert(String table, JsonObject row) {
        long pk = 0;
        for (JsonObject r : table(table)) {
            pk = Math.max(pk, r.get("pk").getAsLong());
        }
        row.addProperty("pk", pk + 1);
        table(table).add(row);
        return row;
    }

    /** The code issued to a mobile and not yet used, or null. Tests read it as the SMS would. */
    public synchronized String codeFor(String mobile) {
        return codes.get(mobile);
    }

    static JsonArray array(List<JsonObject> rows) {
        JsonArray a = new JsonArray();
        for (JsonObject row : rows) {
            a.add(row);
        }
        return a;
    }

    static String str(JsonObject row, String key) {
        return row.has(key) && !row.get(key).isJsonNull() ? row.get(key).getAsString() : "";
    }

    static long num(JsonObject row, String key) {
        return row.has(key) && !row.get(key).isJsonNull() ? row.get(key).getAsLong() : 0;
    }

    static long nowTs() {
        return System.currentTimeMillis() / 1000;
    }
}
