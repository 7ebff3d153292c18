// Stand-in for the app's server: the duty office (值班室), where a doctor on duty answers the
// questions that patients ask for themselves or a family member. Not the real server.
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Tables: duty_specialties {pk, name}; family_members {pk, patient_pk, call_name, sex M/F, age,
 * month, is_selected}; duty_questions {pk, patient_pk, member_pk, specialty_pk, description,
 * doctor_pk (0 until a doctor answers), status WAT/ANS/RTD, ts, rating, review};
 * duty_office_messages {pk, patient_pk, question_pk, type TXT/GFT, from_type PAT/DOC/SYS,
 * from_id, text, data, ts, read}. The setting duty_office holds the hours the office is open.
 */
final class DutyOfficeEndpoints {
    private static final TimeZone CHINA = TimeZone.getTimeZone("GMT+8");

    static void register() {
        // DutyroomFragment.getDutyroomStatus: today's (or the next) hours, open now, new answers.
        StandInServer.get("patients/%d/duty_office/status/", (req, store) -> {
            JsonObject patient = PatientEndpoints.patient(store, req.group(0));
            JsonObject hours = store.settings.getAsJsonObject("duty_office");
            // the hours are China's, as the app shows them (GMT+8)
            Calendar start = Calendar.getInstance(CHINA), end = Calendar.getInstance(CHINA);
            long now = start.getTimeInMillis();
            at(start, (int) Store.num(hours, "start_hour"));
            at(end, (int) Store.num(hours, "end_hour"));
            if (now >= end.getTimeInMillis()) {
                start.add(Calendar.DATE, 1);
                end.add(Calendar.DATE, 1);
            }
            boolean unread = false;
            for (JsonObject m : store.filter("duty_office_messages", "patient_pk", Store.num(patient, "pk"))) {
                unread |= unread(m);
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("start_ts", start.getTimeInMillis() / 1000);
            answer.addProperty("end_ts", end.getTimeInMillis() / 1000);
            answer.addProperty("is_open", now >= start.getTimeInMillis() && now < end.getTimeInMillis());
            answer.addProperty("has_new_message", unread);
            return answer;
        });

        // DutyroomFragment.getDutyroomNews: the latest questions that doctors on duty answered.
        StandInServer.get("duty_office/news/", (req, store) -> {
            List<JsonObject> answered = new ArrayList<>();
            for (JsonObject q : store.table("duty_questions")) {
                if (Store.num(q, "doctor_pk") != 0) {
                    answered.add(q);
                }
            }
            answered.sort((a, b) -> Long.compare(Store.num(b, "ts"), Store.num(a, "ts")));
            JsonArray objects = new JsonArray();
            for (JsonObject q : answered.subList(0, Math.min(5, answered.size()))) {
                JsonObject doctor = DoctorEndpoints.doctor(store, Store.num(q, "doctor_pk"));
                JsonObject news = new JsonObject();
                news.addProperty("header_pic", Store.str(doctor, "doctor_pic_url"));
                news.addProperty("content", String.format("%s医生解答了一位患者的%s问题", Store.str(doctor, "doctor_name"), specialty(store, q)));
                objects.add(news);
            }
            JsonObject answer = new JsonObject();
            answer.add("objects", objects);
            return answer;
        });

        // DutyroomSpecialtyFragment: the departments a question can go to.
        StandInServer.get("duty_office/specialties/", (req, store) -> {
            JsonObject answer = new JsonObject();
            answer.add("objects", Store.array(store.table("duty_specialties")));
            return answer;
        });

        // DutyroomFamilyMembersFragment: the people the patient asks for.
        StandInServer.get("patients/%d/family_members/", (req, store) -> {
            JsonObject patient = PatientEndpoints.patient(store, req.group(0));
            JsonObject answer = new JsonObject();
            answer.add("objects", Store.array(store.filter("family_members", "patient_pk", Store.num(patient, "pk"))));
            return answer;
        });

        // DutyroomFamilyMembersFragment (自己), DutyroomFamilyMembersAddFragment: a new member; pk.
        StandInServer.post("patients/%s/family_members/create/", (req, store) -> {
            JsonObject patient = PatientEndpoints.patient(store, Long.parseLong(req.groups.get(0)));
            JsonObject member = new JsonObject();
            member.addProperty("patient_pk", Store.num(patient, "pk"));
            fill(store, member, req);
            store.insert("family_members", member);
            JsonObject answer = new JsonObject();
            answer.addProperty("pk", Store.num(member, "pk"));
            return answer;
        });

        // DutyroomFamilyMembersAddFragment: changes a member's name, sex and age.
        StandInServer.post("patients/%d/family_members/%d/edit/", (req, store) -> {
            fill(store, member(store, req.group(0), req.group(1)), req);
            return new JsonObject();
        });

        // DutyroomFamilyMembersEditFragment: removes a member.
        StandInServer.post("patients/%d/family_members/%d/delete/", (req, store) -> {
            store.table("family_members").remove(member(store, req.group(0), req.group(1)));
            return new JsonObject();
        });

        // DutyroomFamilyMembersFragment.createQuestion: a question of a member for a department,
        // waiting for a doctor on duty; pk.
        StandInServer.post("patients/%s/duty_office/questions/create/", (req, store) -> {
            JsonObject patient = PatientEndpoints.patient(store, Long.parseLong(req.groups.get(0)));
            if (req.param("description").trim().isEmpty()) {
                throw new StandInServer.Failure(400, "blank description", "请描述您的问题");
            }
            JsonObject specialty = store.find("duty_specialties", DoctorEndpoints.number(req, "specialty_pk"));
            if (specialty == null) {
                throw new StandInServer.Failure(400, "no specialty " + req.param("specialty_pk"), "请选择科室");
            }
            JsonObject member = member(store, Store.num(patient, "pk"), DoctorEndpoints.number(req, "member_pk"));
            JsonObject q = new JsonObject();
            q.addProperty("patient_pk", Store.num(patient, "pk"));
            q.addProperty("member_pk", Store.num(member, "pk"));
            q.addProperty("specialty_pk", Store.num(specialty, "pk"));
            q.addProperty("description", req.param("description").trim());
            q.addProperty("doctor_pk", 0);
            q.addProperty("status", "WAT");
            q.addProperty("ts", Store.nowTs());
            store.insert("duty_questions", q);
            message(store, q, "TXT", "PAT", Store.num(patient, "pk"), Store.str(q, "description"), "");
            message(store, q, "TXT", "SYS", 0, String.format("%s的问题已提交给%s值班医生，医生接诊后将在这里回复。",
                    Store.str(member, "call_name"), Store.str(specialty, "name")), "");
            JsonObject answer = new JsonObject();
            answer.addProperty("pk", Store.num(q, "pk"));
            return answer;
        });

        // DutyroomHistoryQuestionFragment: the patient's questions, the latest first.
        StandInServer.get("patients/%d/duty_office/questions/history/", (req, store) -> {
            JsonObject patient = PatientEndpoints.patient(store, req.group(0));
            List<JsonObject> questions = store.filter("duty_questions", "patient_pk", Store.num(patient, "pk"));
            questions.sort((a, b) -> Long.compare(Store.num(b, "pk"), Store.num(a, "pk")));
            JsonArray objects = new JsonArray();
            for (JsonObject q : questions) {
                JsonObject o = new JsonObject();
                o.addProperty("pk", Store.num(q, "pk"));
                o.addProperty("status", Store.str(q, "status"));
                o.addProperty("status_desc", "WAT".equals(Store.str(q, "status")) ? "等待医生接诊" : "RTD".equals(Store.str(q, "status")) ? "已评价" : "医生已回复");
                long doctor = Store.num(q, "doctor_pk");
                o.addProperty("doctor_name", doctor == 0 ? "" : Store.str(DoctorEndpoints.doctor(store, doctor), "doctor_name"));
                o.addProperty("specialty", specialty(store, q));
                o.addProperty("description", Store.str(q, "description"));
                o.addProperty("ts", Store.num(q, "ts"));
                boolean unread = false;
                for (JsonObject m : store.filter("duty_office_messages", "question_pk", Store.num(q, "pk"))) {
                    unread |= unread(m);
                }
                o.addProperty("has_new", unread);
                objects.add(o);
            }
            JsonObject answer = new JsonObject();
            answer.add("objects", objects);
            return answer;
        });

        // DutyroomConversationActivity: the messages of a question, oldest first.
        StandInServer.get("patients/%d/duty_office/questions/%d/messages/", (req, store) -> {
            JsonObject q = question(store, req.group(1));
            if (Store.num(q, "patient_pk") != Store.num(PatientEndpoints.patient(store, req.group(0)), "pk")) {
                throw new StandInServer.Failure(404, "not the patient's question", "问题不存在");
            }
            JsonObject answer = new JsonObject();
            answer.add("objects", Store.array(store.filter("duty_office_messages", "question_pk", Store.num(q, "pk"))));
            return answer;
        });

        // KKHHttpRepository: the question's messages reached the app; ack/read: the patient read them.
        StandInServer.post("duty_office/questions/%d/messages/ack/", (req, store) -> {
            question(store, req.group(0));
            return new JsonObject();
        });
        StandInServer.post("duty_office/questions/%d/messages/ack/read/", (req, store) -> {
            for (JsonObject m : store.filter("duty_office_messages", "question_pk", Store.num(question(store, req.group(0)), "pk"))) {
                m.addProperty("read", true);
            }
            return new JsonObject();
        });

        // DutyroomConversationActivity.postText: the patient writes more to the question.
        StandInServer.post("duty_office/questions/%d/messages/addtext/", (req, store) -> {
            JsonObject q = question(store, req.group(0));
            if (req.param("text").trim().isEmpty()) {
                throw new StandInServer.Failure(400, "blank text", "消息不能为空");
            }
            return message(store, q, "TXT", "PAT", Store.num(q, "patient_pk"), req.param("text"), "");
        });

        // SendGiftsToDoctorActivity (after a good rating): apples to the doctor who answered;
        // errorCode 4001 when the patient has too few.
        StandInServer.post("duty_office/questions/%d/messages/addgift/", (req, store) -> {
            JsonObject q = question(store, req.group(0));
            if (Store.num(q, "doctor_pk") == 0) {
                throw new StandInServer.Failure(400, "no doctor answered question " + Store.num(q, "pk"), "还没有医生接诊");
            }
            JsonObject patient = PatientEndpoints.patient(store, Store.num(q, "patient_pk"));
            long amount = DoctorEndpoints.number(req, "amount");
            if (amount <= 0 || Store.num(patient, "gift_amount") < amount) {
                throw new StandInServer.Failure(400, 4001, "not enough gifts for " + amount, "苹果不足，请先购买苹果");
            }
            MessageEndpoints.pay(patient, amount);
            JsonObject data = new JsonObject();
            data.addProperty("gift_amount", amount);
            data.addProperty("gift_transaction_status", "SNT");
            return message(store, q, "GFT", "PAT", Store.num(patient, "pk"), "[礼物]", data.toString());
        });

        // DutyroomRateFragment.postRateAdd: the patient rates the doctor's answer (5 good, 1 bad).
        StandInServer.post("duty_office/questions/%d/review/create/", (req, store) -> {
            JsonObject q = question(store, req.group(0));
            if (Store.num(q, "doctor_pk") == 0) {
                throw new StandInServer.Failure(400, "no doctor answered question " + Store.num(q, "pk"), "医生回复后才能评价");
            }
            q.addProperty("rating", Double.parseDouble(req.param("rating")));
            q.addProperty("review", req.param("review"));
            q.addProperty("status", "RTD");
            return new JsonObject();
        });
    }

    private static void at(Calendar c, int hour) {
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
    }

    /** A doctor's message that the patient has not read. */
    private static boolean unread(JsonObject m) {
        return "DOC".equals(Store.str(m, "from_type")) && !(m.has("read") && m.get("read").getAsBoolean());
    }

    private static String specialty(Store store, JsonObject q) {
        JsonObject s = store.find("duty_specialties", Store.num(q, "specialty_pk"));
        return s == null ? "" : Store.str(s, "name");
    }

    private static JsonObject question(Store store, long pk) {
        return store.row("duty_questions", pk, "问题不存在");
    }

    private static JsonObject member(Store store, long patientPk, long pk) {
        JsonObject m = store.find("family_members", pk);
        if (m == null || Store.num(m, "patient_pk") != patientPk) {
            throw new StandInServer.Failure(400, "no member " + pk + " of patient " + patientPk, "请选择为谁提问");
        }
        return m;
    }

    /** Sets the member's fields from the form; a selected member is the only one selected. */
    private static void fill(Store store, JsonObject member, Request req) {
        if (req.param("call_name").trim().isEmpty() || !req.param("sex").matches("[MF]")) {
            throw new StandInServer.Failure(400, "call_name and sex M/F are needed", "请填写称呼和性别");
        }
        member.addProperty("call_name", req.param("call_name").trim());
        member.addProperty("sex", req.param("sex"));
        member.addProperty("age", DoctorEndpoints.number(req, "age"));
        member.addProperty("month", DoctorEndpoints.number(req, "month"));
        if ("1".equals(req.param("is_selected"))) {
            for (JsonObject m : store.filter("family_members", "patient_pk", Store.num(member, "patient_pk"))) {
                m.addProperty("is_selected", false);
            }
            member.addProperty("is_selected", true);
        } else if (!member.has("is_selected")) {
            member.addProperty("is_selected", false);
        }
    }

    /** Adds a message to the question; a doctor's first answer takes the question. */
    static JsonObject message(Store store, JsonObject q, String type, String fromType, long fromId, String text, String data) {
        JsonObject m = new JsonObject();
        m.addProperty("patient_pk", Store.num(q, "patient_pk"));
        m.addProperty("question_pk", Store.num(q, "pk"));
        m.addProperty("type", type);
        m.addProperty("from_type", fromType);
        m.addProperty("from_id", fromId);
        m.addProperty("text", text);
        m.addProperty("data", data);
        m.addProperty("ts", Store.nowTs());
        m.addProperty("read", !"DOC".equals(fromType));
        store.insert("duty_office_messages", m);
        if ("DOC".equals(fromType) && Store.num(q, "doctor_pk") == 0) {
            q.addProperty("doctor_pk", fromId);
            q.addProperty("status", "ANS");
        }
        return m;
    }

    private DutyOfficeEndpoints() {
    }
}
