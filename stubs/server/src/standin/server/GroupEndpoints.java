// Stand-in for the app's server: the doctors' patient groups (group chat rooms, their members, the
// patient's settings in a room, joining and leaving, the room's messages and their history) and
// what is shared into them. Not the real server.
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Tables: "group_rooms" {pk, name, pic_url, doctor_pk, enable}; "group_members" {pk, room_pk,
 * user_id "doc_2"/"pat_1", nickname, pic_url, status JIN (in the room) or EXT (left), join_ts,
 * is_top, top_ts, is_no_disturb, ts (last change)}; "group_messages" {pk, room_pk, member_pk, type,
 * text, data, ts}, the room's log, whose mpk is "grs_<pk>". A message said in a room reaches each
 * other patient in it as a row of "messages" from "grp_<room>" to "pat_<pk>" (actual_sender
 * "grm_<member>"), which patients/%d/messages/v2/ hands to that patient's app.
 */
final class GroupEndpoints {

    static void register() {
        // GroupRoomsIOAgent (ConversationListFragment): the rooms the patient is or was a member
        // of, changed after ts, each with the patient's settings; meta.ts is the server's time.
        StandInServer.get("patients/%d/group_chat_rooms/", (req, store) -> {
            String user = MessageEndpoints.user(PatientEndpoints.patient(store, req.group(0)));
            long after = DoctorEndpoints.number(req, "ts");
            JsonArray objects = new JsonArray();
            for (JsonObject m : store.table("group_members")) {
                if (user.equals(Store.str(m, "user_id")) && Store.num(m, "ts") > after) {
                    objects.add(roomJson(store, room(store, Store.num(m, "room_pk")), user));
                }
            }
            JsonObject answer = new JsonObject();
            answer.add("objects", objects);
            answer.add("meta", meta("ts", Store.nowTs()));
            return answer;
        });

        // GroupChatActivity, ConversationListFragment: the room, with the settings of user_pk.
        StandInServer.get("group_chat/rooms/%d/", (req, store) ->
                roomJson(store, room(store, req.group(0)), userOf(req)));

        // GroupChatActivity.getRoomMembers: the members changed after ts; meta.ts.
        StandInServer.get("group_chat/rooms/%d/members/", (req, store) -> {
            long roomPk = Store.num(room(store, req.group(0)), "pk");
            long after = DoctorEndpoints.number(req, "ts");
            JsonArray objects = new JsonArray();
            for (JsonObject m : store.filter("group_members", "room_pk", roomPk)) {
                if (Store.num(m, "ts") > after) {
                    objects.add(memberJson(m));
                }
            }
            JsonObject answer = new JsonObject();
            answer.add("objects", objects);
            answer.add("meta", meta("ts", Store.nowTs()));
            return answer;
        });

        // GroupChatActivity.getMember: one member a message names.
        StandInServer.get("group_chat/members/%d/", (req, store) -> memberJson(member(store, req.group(0))));

        // GroupChatActivity.getHistoryMessages: the room's page before before_mpk ("" the latest),
        // oldest first, of limit messages (20 when not sent); meta.earliest_mpk, has_next_page.
        StandInServer.get("group_chat/rooms/%d/history_messages/", (req, store) -> {
            long roomPk = Store.num(room(store, req.group(0)), "pk");
            String before = req.param("before_mpk");
            long beforePk = before.matches("grs_\\d+") ? Long.parseLong(before.substring(4)) : 0;
            int limit = (int) (req.has("limit") ? DoctorEndpoints.number(req, "limit") : 20);
            List<JsonObject> older = new ArrayList<>();
            for (JsonObject m : store.filter("group_messages", "room_pk", roomPk)) {
                if (beforePk == 0 || Store.num(m, "pk") < beforePk) {
                    older.add(m);
                }
            }
            older.sort((a, b) -> Long.compare(Store.num(a, "pk"), Store.num(b, "pk")));
            List<JsonObject> page = older.subList(Math.max(0, older.size() - limit), older.size());
            JsonArray objects = new JsonArray();
            for (JsonObject m : page) {
                objects.add(messageJson(m));
            }
            JsonObject meta = meta("has_next_page", older.size() > page.size());
            meta.addProperty("earliest_mpk", page.isEmpty() ? "" : "grs_" + Store.num(page.get(0), "pk"));
            JsonObject answer = new JsonObject();
            answer.add("objects", objects);
            answer.add("meta", meta);
            return answer;
        });

        // GroupExchangeActivity.postJoinGroupChat: user_pk joins (again); answers the settings.
        StandInServer.post("group_chat/rooms/%d/join/", (req, store) -> {
            JsonObject room = room(store, req.group(0));
            JsonObject patient = PatientEndpoints.patient(store, DoctorEndpoints.number(req, "user_pk"));
            if (!room.get("enable").getAsBoolean()) {
                throw new StandInServer.Failure(403, "room " + Store.num(room, "pk") + " is closed", "该群已关闭");
            }
            JsonObject m = memberOf(store, Store.num(room, "pk"), MessageEndpoints.user(patient));
            if (m == null) {
                m = new JsonObject();
                m.addProperty("room_pk", Store.num(room, "pk"));
                m.addProperty("user_id", MessageEndpoints.user(patient));
                m.addProperty("nickname", Store.str(patient, "name"));
                m.addProperty("pic_url", Store.str(patient, "pic_url"));
                store.insert("group_members", m);
            }
            if (!"JIN".equals(Store.str(m, "status"))) {
                m.addProperty("status", "JIN");
                m.addProperty("join_ts", Store.nowTs());
            }
            m.addProperty("ts", Store.nowTs());
            return settings(m);
        });

        // GroupRoomDetailFragment.exitGroupRoom: user_pk leaves the room.
        StandInServer.post("group_chat/rooms/%d/exit/", (req, store) -> {
            JsonObject m = ownMember(store, req);
            m.addProperty("status", "EXT");
            m.addProperty("ts", Store.nowTs());
            return settings(m);
        });

        // GroupNicknameFragment, GroupRoomDetailFragment: user_pk's nickname, is_top, is_no_disturb
        // (1 or 0), each only when sent.
        StandInServer.post("group_chat/rooms/%d/settings/update/", (req, store) -> {
            JsonObject m = ownMember(store, req);
            if (req.has("nickname")) {
                if (req.param("nickname").trim().isEmpty()) {
                    throw new StandInServer.Failure(400, "blank nickname", "群昵称不能为空");
                }
                m.addProperty("nickname", req.param("nickname").trim());
            }
            if (req.has("is_top")) {
                m.addProperty("is_top", "1".equals(req.param("is_top")));
                m.addProperty("top_ts", Store.nowTs());
            }
            if (req.has("is_no_disturb")) {
                m.addProperty("is_no_disturb", "1".equals(req.param("is_no_disturb")));
            }
            m.addProperty("ts", Store.nowTs());
            return settings(m);
        });

        // GroupListActivity.postGroupUser (chat host): the doctor's group, as EmChatGroup reads it.
        StandInServer.post("chat/doctor/view/", (req, store) -> {
            loggedIn(req, store);
            JsonObject room = doctorRoom(store, DoctorEndpoints.number(req, "doctor_id"));
            if (room == null) {
                throw new StandInServer.Failure(404, "doctor " + req.param("doctor_id") + " has no group", "医生还没有患者群");
            }
            JsonObject answer = new JsonObject();
            answer.add("chat_group", meta("group_id", "grp_" + Store.num(room, "pk")));
            return answer;
        });

        // GroupListActivity.postGroupSendMsg (chat host): text_message is said in every room the
        // patient is in; codeMsg "success".
        StandInServer.post("chat/message/groupsendcharm/", (req, store) -> {
            String user = MessageEndpoints.user(loggedIn(req, store));
            if (req.param("text_message").trim().isEmpty()) {
                throw new StandInServer.Failure(400, "blank text_message", "消息不能为空");
            }
            for (JsonObject m : store.table("group_members")) {
                if (user.equals(Store.str(m, "user_id")) && "JIN".equals(Store.str(m, "status"))) {
                    say(store, m, "TXT", req.param("text_message"), "");
                }
            }
            return meta("codeMsg", "success");
        });

        // GroupListActivity.shareGroupUser: the patient shares commodity_id into the group of
        // doctor_id; answers status 200, or the reason it could not.
        StandInServer.post("qpgshop/share_commodity/", (req, store) -> {
            JsonObject patient = loggedIn(req, store);
            JsonObject room = doctorRoom(store, DoctorEndpoints.number(req, "doctor_id"));
            JsonObject m = room == null ? null : memberOf(store, Store.num(room, "pk"), MessageEndpoints.user(patient));
            JsonObject answer = new JsonObject();
            if (m == null || !"JIN".equals(Store.str(m, "status")) || req.param("commodity_id").isEmpty()) {
                answer.addProperty("status", 404);
                answer.addProperty("msg", "不在该医生的患者群");
                return answer;
            }
            JsonObject data = new JsonObject();
            data.addProperty("commodity_id", req.param("commodity_id"));
            say(store, m, "TXT", "分享了商品 " + req.param("commodity_id"), data.toString());
            answer.addProperty("status", 200);
            answer.addProperty("msg", "");
            return answer;
        });
    }

    /**
     * ConversationDetailFragment/GroupChatActivity.postSendMessage to "grp_<room>": the patient
     * says a text or a picture in a room they are in; answers mpk and ts.
     */
    static JsonObject send(Request req, Store store) {
        JsonObject patient = PatientEndpoints.patient(store, req.group(0));
        JsonObject room = room(store, Long.parseLong(req.param("to_user").substring(4)));
        JsonObject m = memberOf(store, Store.num(room, "pk"), MessageEndpoints.user(patient));
        if (m == null || !"JIN".equals(Store.str(m, "status"))) {
            throw new StandInServer.Failure(403, "not in room " + Store.num(room, "pk"), "您已不在该群");
        }
        if (!room.get("enable").getAsBoolean()) {
            throw new StandInServer.Failure(403, "room " + Store.num(room, "pk") + " is closed", "该群已关闭");
        }
        JsonObject said;
        if ("TXT".equals(req.param("type")) && !req.param("text").trim().isEmpty()) {
            said = say(store, m, "TXT", req.param("text"), "");
        } else if ("PIC".equals(req.param("type")) && !req.files.isEmpty()) {
            String path = Store.MEDIA + "group_chat/" + Store.num(room, "pk") + "/pic_" + System.nanoTime() + ".jpg";
            store.media.put(path, req.files.values().iterator().next());
            JsonObject pic = new JsonObject();
            pic.addProperty("pic", StandInServer.BASE_URL + path);
            pic.addProperty("pic_thumbnail", StandInServer.BASE_URL + path);
            said = say(store, m, "PIC", "[图片]", pic.toString());
        } else {
            throw new StandInServer.Failure(400, "cannot send type " + req.param("type"), "消息不能为空");
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("mpk", "grs_" + Store.num(said, "pk"));
        answer.addProperty("ts", Store.num(said, "ts"));
        return answer;
    }

    /** DoctorEndpoints.doctorJson's group_chat_room: the doctor's room with the patient's settings, or null. */
    static JsonObject doctorRoomJson(Store store, long doctorPk, long patientPk) {
        JsonObject room = doctorRoom(store, doctorPk);
        return room == null ? null : roomJson(store, room, "pat_" + patientPk);
    }

    /** Logs a message of the member in the room and hands it to each other patient in it. */
    private static JsonObject say(Store store, JsonObject member, String type, String text, String data) {
        JsonObject g = new JsonObject();
        g.addProperty("room_pk", Store.num(member, "room_pk"));
        g.addProperty("member_pk", Store.num(member, "pk"));
        g.addProperty("type", type);
        g.addProperty("text", text);
        g.addProperty("data", data);
        g.addProperty("ts", Store.nowTs());
        store.insert("group_messages", g);
        for (JsonObject other : store.filter("group_members", "room_pk", Store.num(member, "room_pk"))) {
            if (other != member && Store.str(other, "user_id").startsWith("pat_") && "JIN".equals(Store.str(other, "status"))) {
                JsonObject copy = messageJson(g);
                copy.addProperty("to_user", Store.str(other, "user_id"));
                copy.addProperty("delivered", false);
                store.insert("messages", copy);
                copy.addProperty("mpk", "msg_" + Store.num(copy, "pk"));
            }
        }
        return g;
    }

    private static JsonObject messageJson(JsonObject g) {
        JsonObject o = new JsonObject();
        o.addProperty("mpk", "grs_" + Store.num(g, "pk"));
        o.addProperty("type", Store.str(g, "type"));
        o.addProperty("from_user", "grp_" + Store.num(g, "room_pk"));
        o.addProperty("to_user", "grp_" + Store.num(g, "room_pk"));
        o.addProperty("actual_sender", "grm_" + Store.num(g, "member_pk"));
        o.addProperty("text", Store.str(g, "text"));
        o.addProperty("data", Store.str(g, "data"));
        o.addProperty("ts", Store.num(g, "ts"));
        return o;
    }

    /** The room as GroupRoom reads it, with user_settings when user is or was a member. */
    private static JsonObject roomJson(Store store, JsonObject room, String user) {
        long pk = Store.num(room, "pk");
        JsonObject o = new JsonObject();
        o.addProperty("pk", pk);
        o.addProperty("name", Store.str(room, "name"));
        o.addProperty("pic_url", Store.str(room, "pic_url"));
        o.addProperty("doctor_pk", Store.num(room, "doctor_pk"));
        o.addProperty("enable", room.get("enable").getAsBoolean());
        int count = 0;
        for (JsonObject m : store.filter("group_members", "room_pk", pk)) {
            count += "JIN".equals(Store.str(m, "status")) ? 1 : 0;
        }
        o.addProperty("members_count", count);
        JsonObject doctor = memberOf(store, pk, "doc_" + Store.num(room, "doctor_pk"));
        o.addProperty("is_doctor_in", doctor != null && "JIN".equals(Store.str(doctor, "status")));
        JsonObject m = memberOf(store, pk, user);
        if (m != null) {
            o.add("user_settings", settings(m));
        }
        return o;
    }

    private static JsonObject memberJson(JsonObject m) {
        JsonObject o = new JsonObject();
        o.addProperty("pk", Store.num(m, "pk"));
        for (String key : new String[]{"user_id", "nickname", "pic_url", "status"}) {
            o.addProperty(key, Store.str(m, key));
        }
        o.addProperty("join_ts", Store.num(m, "join_ts"));
        return o;
    }

    /** The member's settings, as GroupUserSettings reads them. */
    private static JsonObject settings(JsonObject m) {
        JsonObject o = new JsonObject();
        o.addProperty("member_pk", Store.num(m, "pk"));
        o.addProperty("nickname", Store.str(m, "nickname"));
        o.addProperty("is_top", m.has("is_top") && m.get("is_top").getAsBoolean());
        o.addProperty("top_ts", Store.num(m, "top_ts"));
        o.addProperty("is_no_disturb", m.has("is_no_disturb") && m.get("is_no_disturb").getAsBoolean());
        o.addProperty("status", Store.str(m, "status"));
        o.addProperty("ts", Store.num(m, "ts"));
        return o;
    }

    private static JsonObject room(Store store, long pk) {
        return store.row("group_rooms", pk, "该群不存在");
    }

    private static JsonObject member(Store store, long pk) {
        return store.row("group_members", pk, "该群成员不存在");
    }

    private static JsonObject doctorRoom(Store store, long doctorPk) {
        List<JsonObject> rooms = store.filter("group_rooms", "doctor_pk", doctorPk);
        return rooms.isEmpty() ? null : rooms.get(0);
    }

    private static JsonObject memberOf(Store store, long roomPk, String user) {
        for (JsonObject m : store.filter("group_members", "room_pk", roomPk)) {
            if (user.equals(Store.str(m, "user_id"))) {
                return m;
            }
        }
        return null;
    }

    /** The member row of user_pk in the path's room, or 403. */
    private static JsonObject ownMember(Store store, Request req) {
        JsonObject room = room(store, req.group(0));
        JsonObject m = memberOf(store, Store.num(room, "pk"), userOf(req));
        if (m == null) {
            throw new StandInServer.Failure(403, "not in room " + Store.num(room, "pk"), "您不在该群");
        }
        return m;
    }

    /** The patient whose kkid and user_token the request carries, or 401. */
    private static JsonObject loggedIn(Request req, Store store) {
        JsonObject patient = store.findBy("patients", "kkid", req.param("kkid"));
        if (patient == null || req.param("user_token").isEmpty() || !req.param("user_token").equals(Store.str(patient, "user_token"))) {
            throw new StandInServer.Failure(401, "not logged in: kkid " + req.param("kkid"), "请先登录");
        }
        return patient;
    }

    /** "pat_<user_pk>" of a PAT request, else "". */
    private static String userOf(Request req) {
        return "PAT".equals(req.param("user_type")) ? "pat_" + DoctorEndpoints.number(req, "user_pk") : "";
    }

    private static JsonObject meta(String key, Object value) {
        JsonObject o = new JsonObject();
        if (value instanceof Boolean) {
            o.addProperty(key, (Boolean) value);
        } else if (value instanceof Number) {
            o.addProperty(key, (Number) value);
        } else {
            o.addProperty(key, String.valueOf(value));
        }
        return o;
    }

    private GroupEndpoints() {
    }
}
