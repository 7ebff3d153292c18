// Stand-in for the app's server: what the app's start calls (version check, first-time-open status,
// client logs, system notices, last week's messages). Not the real server.
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

final class AppEndpoints {

    static void register() {
        // SplashScreenActivity.getCheckUpdate: reads update_info; a blank download_url means
        // the installed version is current.
        StandInServer.get("apps/green_patient/android/checkupdate/", (req, store) -> {
            JsonObject latest = store.settings.getAsJsonObject("update_info");
            JsonObject info = new JsonObject();
            info.addProperty("latest_version", Store.str(latest, "latest_version"));
            info.addProperty("whats_new", Store.str(latest, "whats_new"));
            boolean newer = compareVersions(Store.str(latest, "latest_version"), req.param("installed_version")) > 0;
            info.addProperty("download_url", newer ? Store.str(latest, "download_url") : "");
            info.addProperty("force_upgrade", newer && latest.get("force_upgrade").getAsBoolean());
            JsonObject answer = new JsonObject();
            answer.add("update_info", info);
            return answer;
        });

        // SplashScreenActivity.postFirstTimeOpenAppStatus: one record per device's first start.
        StandInServer.post("applog/first_open/", (req, store) -> {
            JsonObject row = new JsonObject();
            for (String key : new String[]{"app_type", "app_version", "device_type", "device_id", "os", "os_version", "channel"}) {
                row.addProperty(key, req.param(key));
            }
            row.addProperty("ts", Store.nowTs());
            store.insert("first_opens", row);
            return new JsonObject();
        });

        // log.FileService.postClientLogs: "log" is ClientLog as JSON (os_ver, device, app_ver, logs).
        StandInServer.post("applog/pat/android/", (req, store) -> {
            if (req.param("log").isEmpty()) {
                throw new StandInServer.Failure(400, "log is empty", "");
            }
            JsonObject row = new JsonObject();
            row.addProperty("log", req.param("log"));
            row.addProperty("ts", Store.nowTs());
            store.insert("client_logs", row);
            StandInServer.log("client log: " + req.param("log"));
            return new JsonObject();
        });

        // KKHHttpRepository.getSystemNotice2: the notices after "afterts", and the server's now_ts.
        StandInServer.get("patients/%d/notice/", (req, store) -> {
            PatientEndpoints.patient(store, req.group(0));
            long after = req.has("afterts") ? Long.parseLong(req.param("afterts")) : 0;
            List<JsonObject> notices = new ArrayList<>();
            for (JsonObject n : store.table("notices")) {
                if (Store.num(n, "ts") > after) {
                    notices.add(n);
                }
            }
            JsonObject answer = new JsonObject();
            answer.add("notice_list", Store.array(notices));
            answer.addProperty("now_ts", Store.nowTs());
            return answer;
        });

        // LoginMobileActivity.getLastWeekMessages: "objects" are the messages of the past 7 days
        // from or to the user, whose message name is type_pk in lower case ("pat_7").
        StandInServer.get("messages/last_week/", (req, store) -> {
            String user = req.param("user_type").toLowerCase() + "_" + Long.parseLong(req.param("user_pk"));
            long since = Store.nowTs() - 7 * 24 * 3600;
            JsonArray objects = new JsonArray();
            for (JsonObject m : store.table("messages")) {
                boolean mine = user.equals(Store.str(m, "from_user")) || user.equals(Store.str(m, "to_user"));
                if (mine && Store.num(m, "ts") >= since) {
                    objects.add(m);
                }
            }
            JsonObject answer = new JsonObject();
            answer.add("objects", objects);
            return answer;
        });
    }

    /** Dotted versions compared part by part as numbers: "7.10" is after "7.9". */
    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? parse(x[i]) : 0, q = i < y.length ? parse(y[i]) : 0;
            if (p != q) {
                return p < q ? -1 : 1;
            }
        }
        return 0;
    }

    private static int parse(String part) {
        String digits = part.replaceAll("\\D.*", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    private AppEndpoints() {
    }
}
