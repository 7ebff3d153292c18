// Stand-in for the app's server: the patient's account (verification code, login, account status,
// push token, logout, profile, regions, head picture). Not the real server.
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Calendar;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

final class PatientEndpoints {
    private static final Random RANDOM = new Random();

    static void register() {
        // LoginMobileActivity.postAddUser (and LoginActivity's AddUserTask): issues a 4-digit code
        // to the mobile, as the SMS would; AddPatientResponse reads patient.pk and isnewuser.
        StandInServer.post("patients/add/", (req, store) -> {
            String mobile = sendCode(store, req.param("phone_num"));
            JsonObject patient = store.findBy("patients", "mobile", mobile);
            JsonObject p = new JsonObject();
            p.addProperty("pk", patient == null ? 0 : Store.num(patient, "pk"));
            p.addProperty("isnewuser", patient == null);
            JsonObject answer = new JsonObject();
            answer.add("patient", p);
            return answer;
        });

        // LoginMobileActivity.verifyPassword and LoginActivity.verifyPassword (URLRepository.LOGIN):
        // pwd is the code issued to phone_num, used once, or the patient's stored password. The
        // first login by code makes the patient. Patient.login reads pk, mobile, kkid, user_token.
        StandInServer.post("patients/verpwd/", (req, store) -> {
            String mobile = req.param("phone_num");
            String pwd = req.param("pwd");
            JsonObject patient = store.findBy("patients", "mobile", mobile);
            String code = store.codes.get(mobile);
            boolean isNew = false;
            if (!pwd.isEmpty() && pwd.equals(code)) {
                store.codes.remove(mobile);
                if (patient == null) {
                    patient = new JsonObject();
                    patient.addProperty("mobile", mobile);
                    insertPatient(store, patient);
                    isNew = true;
                }
            } else if (patient == null || pwd.isEmpty() || !pwd.equals(Store.str(patient, "password"))) {
                if (patient == null && code == null) {
                    throw new StandInServer.Failure(404, "no patient and no code for " + mobile, "该手机号尚未注册，请先获取验证码");
                }
                throw new StandInServer.Failure(401, "wrong code or password for " + mobile, "验证码或密码错误");
            }
            return loginAnswer(store, patient, isNew);
        });

        // LoginWeChatActivity.postThirdPartyLogin: the patient that has the WeChat union id, else a
        // new patient with its WeChat name and picture; answered as a login is.
        StandInServer.post("patients/thirdpartylogin/", (req, store) -> {
            JsonObject patient = store.findBy("patients", "weixin_union_id", thirdPartyId(req));
            if (patient != null) {
                return loginAnswer(store, patient, false);
            }
            patient = new JsonObject();
            patient.addProperty("name", req.param("thirdparty_name").trim());
            patient.addProperty("pic_url", req.param("thirdparty_header_pic"));
            bindThirdParty(patient, req);
            insertPatient(store, patient);
            return loginAnswer(store, patient, true);
        });

        // SplashScreenActivity/LoginMobileActivity.postPatientStatus: records the client and
        // answers account_status, which Patient.openApp reads.
        StandInServer.post("patients/%d/accountstatus/", (req, store) -> {
            JsonObject patient = patient(store, req.group(0));
            for (String key : new String[]{"app_version", "device_type", "device_id", "os", "os_version", "channel"}) {
                if (req.has(key)) {
                    patient.addProperty(key, req.param(key));
                }
            }
            long now = Store.nowTs();
            patient.addProperty("last_open_ts", now);
            long seen = req.param("announcement_ts").matches("\\d+") ? Long.parseLong(req.param("announcement_ts")) : 0;
            JsonArray announcements = new JsonArray();
            for (JsonObject a : store.table("announcements")) {
                if (Store.num(a, "ts") > seen) {
                    announcements.add(a);
                }
            }
            long lastNoticeTs = 0;
            for (JsonObject n : store.table("notices")) {
                lastNoticeTs = Math.max(lastNoticeTs, Store.num(n, "ts"));
            }
            JsonObject s = new JsonObject();
            s.addProperty("mobile", Store.str(patient, "mobile"));
            s.addProperty("name", Store.str(patient, "name"));
            s.addProperty("profile_missing", !infoComplete(patient));
            s.addProperty("has_friendship", !store.filter("followings", "patient_pk", Store.num(patient, "pk")).isEmpty());
            s.addProperty("reg_office_enabled", store.settings.has("reg_office_enabled") && store.settings.get("reg_office_enabled").getAsBoolean());
            s.addProperty("now_ts", now);
            s.addProperty("weixin_union_id", Store.str(patient, "weixin_union_id"));
            s.add("account_gifts", amount("account_amount", Store.num(patient, "gift_amount")));
            s.add("returned_gifts", amount("returned_amount", Store.num(patient, "returned_gift_amount")));
            s.add("announcements", announcements);
            s.add("banner", Store.array(store.table("banners")));
            s.addProperty("last_notice_ts", lastNoticeTs);
            s.addProperty("debug_level", Store.num(patient, "debug_level"));
            JsonObject answer = new JsonObject();
            answer.add("account_status", s);
            return answer;
        });

        // LoginMobileActivity/LoginActivity.postPatientTokenAndStatus: the push client of the patient.
        StandInServer.post("patients/%d/updatetoken/", (req, store) -> {
            JsonObject patient = patient(store, req.group(0));
            for (String key : new String[]{"token", "push_user_id", "push_channel_id", "push_method", "push_client_id"}) {
                if (req.has(key)) {
                    patient.addProperty(key, req.param(key));
                }
            }
            return new JsonObject();
        });

        // MyApplication.postLogout: the login's token and the push client end.
        StandInServer.post("patients/%d/logout/", (req, store) -> {
            JsonObject patient = patient(store, req.group(0));
            patient.remove("user_token");
            patient.remove("push_client_id");
            return new JsonObject();
        });

        // URLRepository.PATIENT_DETAIL: Patient.set reads "patient".
        StandInServer.get("patients/%d/", (req, store) -> detail(store, patient(store, req.group(0))));

        // PatientProfileActivity / PatientProfileOnlyNameActivity.postPatientDetail: only the
        // fields sent change; gender is M or F, shown back as 男 or 女.
        StandInServer.post("patients/%d/update/", (req, store) -> {
            JsonObject patient = patient(store, req.group(0));
            if (req.has("gender")) {
                String gender = req.param("gender");
                if (!gender.equals("M") && !gender.equals("F")) {
                    throw new StandInServer.Failure(400, "bad gender: " + gender, "性别不正确");
                }
                patient.addProperty("sex", gender.equals("M") ? "男" : "女");
            }
            if (req.has("yearofbirth")) {
                int year = Integer.parseInt(req.param("yearofbirth"));
                if (year < 1900 || year > Calendar.getInstance().get(Calendar.YEAR)) {
                    throw new StandInServer.Failure(400, "bad yearofbirth: " + year, "出生年份不正确");
                }
                patient.addProperty("yearofbirth", year);
            }
            if (req.has("region_pk")) {
                long regionPk = Long.parseLong(req.param("region_pk"));
                if (store.find("regions", regionPk) == null) {
                    throw new StandInServer.Failure(400, "no region " + regionPk, "地区不存在");
                }
                patient.addProperty("region_pk", regionPk);
            }
            if (req.has("name")) {
                if (req.param("name").trim().isEmpty()) {
                    throw new StandInServer.Failure(400, "blank name", "姓名不能为空");
                }
                patient.addProperty("name", req.param("name").trim());
            }
            patient.addProperty("ts", Store.nowTs());
            return detail(store, patient);
        });

        // PatientProfileActivity.getRegions: Region.pullAll reads regions[].pk and name.
        StandInServer.get("patientregions/", (req, store) -> {
            JsonObject answer = new JsonObject();
            answer.add("regions", Store.array(store.table("regions")));
            return answer;
        });

        // PatientProfileActivity.uploadPatientPic: the picture of the multipart body becomes the
        // patient's pic_url, served by this server.
        StandInServer.post("patients/%d/uploadheaderpic/", (req, store) -> {
            JsonObject patient = patient(store, req.group(0));
            if (req.files.isEmpty()) {
                throw new StandInServer.Failure(400, "no picture in the request", "没有图片");
            }
            Map.Entry<String, byte[]> file = req.files.entrySet().iterator().next();
            String path = Store.MEDIA + "patients/" + Store.num(patient, "pk") + "/head_" + System.currentTimeMillis() + ".jpg";
            store.media.put(path, file.getValue());
            patient.addProperty("pic_url", StandInServer.BASE_URL + path);
            JsonObject answer = detail(store, patient);
            answer.addProperty("pic_url", StandInServer.BASE_URL + path);
            return answer;
        });

        // LoginThirdPartyRegisterActivity.thirdPartyAskForPassword: a code to the mobile that the
        // logged-in patient wants to bind, as the SMS would bring it.
        StandInServer.post("patients/%d/thirdparty_genpwd/", (req, store) -> {
            patient(store, req.group(0));
            sendCode(store, req.param("phone_num"));
            return new JsonObject();
        });

        // LoginThirdPartyRegisterActivity.thirdPartyVerifyPassword: with the code of a mobile that
        // no other patient has, the mobile becomes the patient's (migrate "none", and "patient" as
        // Patient.login reads it). A mobile of another account asks first (migrate "true" when
        // this patient has data to bring along, else "false"); data_migration then binds it.
        StandInServer.post("patients/%d/thirdparty_verpwd/", (req, store) -> {
            JsonObject patient = patient(store, req.group(0));
            String mobile = req.param("phone_number");
            checkCode(store, mobile, req.param("password"));
            JsonObject owner = store.findBy("patients", "mobile", mobile);
            JsonObject data = new JsonObject();
            JsonObject answer = new JsonObject();
            if (owner == null || owner == patient) {
                store.codes.remove(mobile);
                patient.addProperty("mobile", mobile);
                data.addProperty("result", "绑定成功");
                data.addProperty("migrate", "none");
                answer.add("patient", loginJson(store, patient));
            } else {
                boolean hasData = Store.num(patient, "gift_amount") > 0;
                for (String table : store.tables.keySet()) {
                    hasData |= !store.filter(table, "patient_pk", Store.num(patient, "pk")).isEmpty();
                }
                data.addProperty("result", hasData ? "该手机号已注册，绑定后当前账号的数据将并入该手机号的账号，是否绑定？"
                        : "该手机号已注册，是否绑定到该手机号的账号？");
                data.addProperty("migrate", String.valueOf(hasData));
            }
            answer.addProperty("status", 200);
            answer.addProperty("msg", "");
            answer.add("data", data);
            return answer;
        });

        // LoginThirdPartyRegisterActivity.postDataMigration: the patient's third-party account joins
        // the account of the mobile; with migrate "true" its apples and rows go along. Answers the
        // mobile's patient as Patient.login reads it.
        StandInServer.post("patients/%d/data_migration/", (req, store) -> {
            JsonObject patient = patient(store, req.group(0));
            String mobile = req.param("phone_number");
            checkCode(store, mobile, req.param("password"));
            JsonObject owner = store.findBy("patients", "mobile", mobile);
            if (owner == null || owner == patient) {
                throw new StandInServer.Failure(400, "no other account has " + mobile, "该手机号没有可合并的账号");
            }
            store.codes.remove(mobile);
            long from = Store.num(patient, "pk");
            if ("true".equals(req.param("migrate"))) {
                owner.addProperty("gift_amount", Store.num(owner, "gift_amount") + Store.num(patient, "gift_amount"));
                patient.addProperty("gift_amount", 0);
                for (String table : store.tables.keySet()) {
                    for (JsonObject row : store.filter(table, "patient_pk", from)) {
                        row.addProperty("patient_pk", Store.num(owner, "pk"));
                    }
                }
            }
            if (patient.has("weixin_union_id")) {
                owner.add("weixin_union_id", patient.remove("weixin_union_id"));
            }
            patient.addProperty("merged_into", Store.num(owner, "pk"));
            patient.remove("user_token");
            JsonObject answer = new JsonObject();
            answer.addProperty("status", 200);
            answer.addProperty("msg", "");
            answer.add("patient", loginJson(store, owner));
            return answer;
        });

        // SettingsFragment.bindWechat: the WeChat union id becomes the patient's; one bound to
        // another account is refused with 400050 (that account has a mobile) or 400040 (it was
        // registered by WeChat alone), which compete_thirdparty then overrides.
        StandInServer.post("patients/%d/bind_thirdparty/", (req, store) -> {
            JsonObject patient = patient(store, req.group(0));
            JsonObject other = store.findBy("patients", "weixin_union_id", thirdPartyId(req));
            if (other != null && other != patient) {
                boolean hasMobile = !Store.str(other, "mobile").isEmpty();
                throw new StandInServer.Failure(400, hasMobile ? 400050 : 400040, "union id bound to patient " + Store.num(other, "pk"),
                        hasMobile ? "该微信已绑定其他账号" : "该微信已注册过账号");
            }
            bindThirdParty(patient, req);
            return new JsonObject();
        });

        // SettingsFragment.grabWechat: the WeChat union id leaves the other account for this one.
        StandInServer.post("patients/%d/compete_thirdparty/", (req, store) -> {
            JsonObject patient = patient(store, req.group(0));
            JsonObject other = store.findBy("patients", "weixin_union_id", thirdPartyId(req));
            if (other != null) {
                other.remove("weixin_union_id");
            }
            bindThirdParty(patient, req);
            return new JsonObject();
        });

        // LoginWeChatActivity / SettingsFragment.getWxUserInfo: the WeChat user that an
        // authorization code stands for. No WeChat authorizes anyone here, so only codes the
        // table "wx_authorizations" holds are known.
        StandInServer.get("wxlogin/wxuserinfo/", (req, store) -> {
            JsonObject user = store.findBy("wx_authorizations", "code", req.param("code"));
            if (user == null) {
                throw new StandInServer.Failure(400, "unknown code: " + req.param("code"), "微信授权失败");
            }
            JsonObject answer = new JsonObject();
            answer.add("wx_user_info", user);
            return answer;
        });
    }

    /** Issues a 4-digit code to the mobile, as the SMS would, for checkCode; returns the mobile. */
    private static String sendCode(Store store, String mobile) {
        if (!mobile.matches("1\\d{10}")) {
            throw new StandInServer.Failure(400, "bad phone_num: " + mobile, "手机号码格式不正确");
        }
        String code = String.format("%04d", RANDOM.nextInt(10000));
        store.codes.put(mobile, code);
        StandInServer.log("verification code for " + mobile + ": " + code);
        return mobile;
    }

    private static void checkCode(Store store, String mobile, String code) {
        if (code.isEmpty() || !code.equals(store.codes.get(mobile))) {
            throw new StandInServer.Failure(401, "wrong code for " + mobile, "验证码错误");
        }
    }

    private static String thirdPartyId(Request req) {
        if (!"wx".equals(req.param("thirdparty_type")) || req.param("thirdparty_id").isEmpty()) {
            throw new StandInServer.Failure(400, "bad third party: " + req.param("thirdparty_type") + " " + req.param("thirdparty_id"), "参数错误");
        }
        return req.param("thirdparty_id");
    }

    private static void bindThirdParty(JsonObject patient, Request req) {
        patient.addProperty("weixin_union_id", thirdPartyId(req));
        patient.addProperty("weixin_name", req.param("thirdparty_name"));
        patient.addProperty("weixin_header_pic", req.param("thirdparty_header_pic"));
    }

    private static void insertPatient(Store store, JsonObject patient) {
        patient.addProperty("ts", Store.nowTs());
        store.insert("patients", patient);
        patient.addProperty("kkid", String.format("KK%08d", Store.num(patient, "pk")));
    }

    /** A login's answer: "patient" as Patient.login reads it, with isnewuser. */
    private static JsonObject loginAnswer(Store store, JsonObject patient, boolean isNew) {
        JsonObject p = loginJson(store, patient);
        p.addProperty("isnewuser", isNew);
        JsonObject answer = new JsonObject();
        answer.add("patient", p);
        return answer;
    }

    /** The patient as Patient.login reads it, with a new token. */
    private static JsonObject loginJson(Store store, JsonObject patient) {
        patient.addProperty("user_token", UUID.randomUUID().toString().replace("-", ""));
        JsonObject p = patientJson(store, patient);
        p.addProperty("kkid", Store.str(patient, "kkid"));
        p.addProperty("user_token", Store.str(patient, "user_token"));
        return p;
    }

    /** The patient of the path, or 404. */
    static JsonObject patient(Store store, long pk) {
        return store.row("patients", pk, "用户不存在");
    }

    private static JsonObject detail(Store store, JsonObject patient) {
        JsonObject answer = new JsonObject();
        answer.add("patient", patientJson(store, patient));
        return answer;
    }

    /** The fields Patient.set reads; the password and token stay on the server. */
    static JsonObject patientJson(Store store, JsonObject patient) {
        JsonObject p = new JsonObject();
        p.addProperty("pk", Store.num(patient, "pk"));
        p.addProperty("mobile", Store.str(patient, "mobile"));
        p.addProperty("name", Store.str(patient, "name"));
        p.addProperty("sex", Store.str(patient, "sex"));
        long year = Store.num(patient, "yearofbirth");
        p.addProperty("yearofbirth", year);
        p.addProperty("age", year == 0 ? "" : (Calendar.getInstance().get(Calendar.YEAR) - year) + "岁");
        p.addProperty("pic_url", Store.str(patient, "pic_url"));
        JsonObject region = store.find("regions", Store.num(patient, "region_pk"));
        p.addProperty("region", region == null ? "" : Store.str(region, "name"));
        p.addProperty("ts", Store.num(patient, "ts"));
        p.add("account_gifts", amount("account_amount", Store.num(patient, "gift_amount")));
        p.addProperty("info_is_complete", infoComplete(patient));
        return p;
    }

    private static boolean infoComplete(JsonObject patient) {
        return !Store.str(patient, "name").isEmpty() && !Store.str(patient, "sex").isEmpty()
                && Store.num(patient, "yearofbirth") != 0 && Store.num(patient, "region_pk") != 0;
    }

    private static JsonArray amount(String key, long value) {
        JsonObject o = new JsonObject();
        o.addProperty(key, value);
        JsonArray a = new JsonArray();
        a.add(o);
        return a;
    }

    private PatientEndpoints() {
    }
}
