// Stand-in for the app's server: appointments (a doctor's clinic times, booking, the detail) and the
// UFH appointment (its clinic times, the purchase that answers a Ping++ charge). Not the real server.
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

/**
 * Tables: "schedules" (a doctor's weekly clinic times: weekday 1-7, timeslot, category, avail_num)
 * and "ufh_clinictimes" (weekday, hour, avail_num, address) give the bookable dates of the next
 * two weeks; "appointments" holds each booking as the app reads it (appointment_date, timeslot_desc,
 * weekday_desc, status, status_desc, patient_name, gift_amount, is_ufh_appointment, work_ts...).
 * A booking also leaves its card (APT) in the conversation.
 */
final class AppointEndpoints {
    static final String[] WEEKDAYS = {"", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六", "星期日"};
    static final int DAYS_AHEAD = 14;

    static void register() {
        // AppointTimeFragment.getAppointTime: each date of the next two weeks on which the doctor
        // holds a clinic, with the places left.
        StandInServer.get("doctors/%d/appointmentsforpatients/", (req, store) -> {
            JsonObject doctor = DoctorEndpoints.doctor(store, req.group(0));
            JsonArray list = new JsonArray();
            if (enabled(doctor, "APT")) {
                for (LocalDate day : nextDays()) {
                    for (JsonObject s : store.filter("schedules", "doctor_pk", Store.num(doctor, "pk"))) {
                        if (Store.num(s, "weekday") == day.getDayOfWeek().getValue()) {
                            JsonObject o = new JsonObject();
                            o.addProperty("clinictime_pk", Store.num(s, "pk"));
                            o.addProperty("avail_num", Store.num(s, "avail_num") - booked(store, "schedules", s, day).size());
                            o.add("appointment_date", date(day));
                            o.addProperty("weekday_desc", WEEKDAYS[day.getDayOfWeek().getValue()]);
                            o.addProperty("category_desc", Store.str(s, "category"));
                            o.addProperty("timeslot_desc", Store.str(s, "timeslot"));
                            o.addProperty("place_hospital_name", Store.str(DoctorEndpoints.hospital(store, doctor), "name"));
                            list.add(o);
                        }
                    }
                }
            }
            JsonObject answer = new JsonObject();
            answer.add("appointment_list", list);
            return answer;
        });

        // AppointTimeFragment.addAppointment: books clinic time pk on date for the patient of the
        // path; a priced appointment answers its appointment_fee and waits for payment.
        StandInServer.post("appointments/%d/add/", (req, store) -> {
            JsonObject patient = PatientEndpoints.patient(store, req.group(0));
            JsonObject schedule = store.find("schedules", DoctorEndpoints.number(req, "pk"));
            if (schedule == null) {
                throw new StandInServer.Failure(404, "no clinic time " + req.param("pk"), "该出诊时间不存在");
            }
            JsonObject doctor = DoctorEndpoints.doctor(store, Store.num(schedule, "doctor_pk"));
            LocalDate day = day(req.param("date"));
            if (day.getDayOfWeek().getValue() != Store.num(schedule, "weekday") || !nextDays().contains(day)) {
                throw new StandInServer.Failure(400, "no clinic on " + day, "该日期不可预约");
            }
            List<JsonObject> booked = booked(store, "schedules", schedule, day);
            for (JsonObject a : booked) {
                if (Store.num(a, "patient_pk") == Store.num(patient, "pk")) {
                    throw new StandInServer.Failure(400, "booked already", "您已预约该时间，请勿重复预约");
                }
            }
            if (booked.size() >= Store.num(schedule, "avail_num")) {
                throw new StandInServer.Failure(400, "full", "该时间已约满，请选择其他时间");
            }
            long fee = Store.num(doctor.getAsJsonObject("service_dict").getAsJsonObject("APT"), "gift_amount");
            JsonObject a = new JsonObject();
            a.addProperty("patient_pk", Store.num(patient, "pk"));
            a.addProperty("doctor_pk", Store.num(doctor, "pk"));
            a.addProperty("clinictime_pk", Store.num(schedule, "pk"));
            a.add("appointment_date", date(day));
            a.addProperty("weekday_desc", WEEKDAYS[day.getDayOfWeek().getValue()]);
            a.addProperty("timeslot_desc", Store.str(schedule, "timeslot"));
            a.addProperty("category_desc", Store.str(schedule, "category"));
            a.addProperty("patient_name", req.param("patient_name"));
            a.addProperty("gift_amount", fee);
            a.addProperty("paid", fee == 0);
            a.addProperty("status", "NEW");
            a.addProperty("status_desc", fee > 0 ? "待支付" : "等待医生确认");
            a.addProperty("hospital_address", Store.str(DoctorEndpoints.hospital(store, doctor), "name"));
            a.addProperty("is_ufh_appointment", false);
            a.addProperty("ts", Store.nowTs());
            store.insert("appointments", a);
            JsonObject data = appointCard(a);
            data.addProperty("service_type", "NML");
            JsonObject appointment = new JsonObject();
            appointment.addProperty("pk", Store.num(a, "pk"));
            appointment.addProperty("appointment_fee", fee > 0 ? String.valueOf(fee) : "");
            JsonObject answer = new JsonObject();
            answer.add("appointment", appointment);
            answer.add("message", card(store, patient, doctor, "APT", "[预约]", data));
            return answer;
        });

        // AppointDetailFragment, AppointPayFragment: one appointment as the patient sees it, with
        // the places left and how many booked the same time before it.
        StandInServer.get("appointments/%d/", (req, store) -> {
            JsonObject a = store.find("appointments", req.group(0));
            if (a == null) {
                throw new StandInServer.Failure(404, "no appointment " + req.group(0), "预约不存在");
            }
            JsonObject detail = a.deepCopy();
            if (!a.get("is_ufh_appointment").getAsBoolean()) {
                JsonObject schedule = store.find("schedules", Store.num(a, "clinictime_pk"));
                List<JsonObject> booked = booked(store, "schedules", schedule, day(a.get("appointment_date").toString()));
                detail.addProperty("avail_num", Store.num(schedule, "avail_num") - booked.size());
                detail.addProperty("wait_num", booked.indexOf(a));
            }
            JsonObject answer = new JsonObject();
            answer.add("appointment_detail", detail);
            return answer;
        });

        // UFHAppointmentTimeActivity: the doctor's UFH clinic hours of the next two weeks that
        // still have places, as a pk (the clinic time) and the hour's ts.
        StandInServer.get("doctors/%d/services/UFH/clinictime/forpatient/", (req, store) -> {
            JsonObject doctor = DoctorEndpoints.doctor(store, req.group(0));
            JsonArray objects = new JsonArray();
            for (LocalDate day : nextDays()) {
                for (JsonObject t : store.filter("ufh_clinictimes", "doctor_pk", Store.num(doctor, "pk"))) {
                    if (enabled(doctor, "UFH") && Store.num(t, "weekday") == day.getDayOfWeek().getValue()
                            && booked(store, "ufh_clinictimes", t, day).size() < Store.num(t, "avail_num")) {
                        JsonObject o = new JsonObject();
                        o.addProperty("pk", Store.num(t, "pk"));
                        o.addProperty("ts", ts(day, t));
                        objects.add(o);
                    }
                }
            }
            JsonObject answer = new JsonObject();
            answer.add("objects", objects);
            return answer;
        });

        // UFHAppointmentPaymentActivity.postPaymentPingppCharge (the app sends doctor 0; the clinic
        // time names the doctor): books the hour, unpaid, and answers the Ping++ charge to pay it.
        StandInServer.post("doctors/%d/services/UFH/purchase/", (req, store) -> {
            JsonObject patient = PatientEndpoints.patient(store, DoctorEndpoints.number(req, "patient_pk"));
            JsonObject time = store.find("ufh_clinictimes", DoctorEndpoints.number(req, "clinictime_pk"));
            if (time == null) {
                throw new StandInServer.Failure(404, "no UFH clinic time " + req.param("clinictime_pk"), "该预约时间不存在");
            }
            if (req.param("real_name").trim().isEmpty() || !req.param("phone_num").matches("1\\d{10}")) {
                throw new StandInServer.Failure(400, "name or phone", "请填写姓名和正确的手机号");
            }
            if (!req.param("channel").matches("wx|alipay")) {
                throw new StandInServer.Failure(400, "channel " + req.param("channel"), "不支持的支付方式");
            }
            JsonObject doctor = DoctorEndpoints.doctor(store, Store.num(time, "doctor_pk"));
            LocalDate day = day(req.param("date"));
            if (day.getDayOfWeek().getValue() != Store.num(time, "weekday") || !nextDays().contains(day)
                    || booked(store, "ufh_clinictimes", time, day).size() >= Store.num(time, "avail_num")) {
                throw new StandInServer.Failure(400, "not bookable: " + day, "该时间已约满，请选择其他时间");
            }
            long fee = Store.num(doctor.getAsJsonObject("service_dict").getAsJsonObject("UFH"), "fee");
            JsonObject a = new JsonObject();
            a.addProperty("patient_pk", Store.num(patient, "pk"));
            a.addProperty("doctor_pk", Store.num(doctor, "pk"));
            a.addProperty("clinictime_pk", Store.num(time, "pk"));
            a.add("appointment_date", date(day));
            a.addProperty("weekday_desc", WEEKDAYS[day.getDayOfWeek().getValue()]);
            a.addProperty("timeslot_desc", Store.num(time, "hour") + ":00");
            a.addProperty("patient_name", req.param("real_name"));
            a.addProperty("phone_num", req.param("phone_num"));
            a.addProperty("fee", fee);
            a.addProperty("paid", false);
            a.addProperty("status", "NEW");
            a.addProperty("status_desc", "待支付");
            a.addProperty("is_ufh_appointment", true);
            a.addProperty("work_ts", ts(day, time));
            a.addProperty("ufh_address", Store.str(time, "address"));
            a.addProperty("ts", Store.nowTs());
            store.insert("appointments", a);
            JsonObject charge = new JsonObject();
            charge.addProperty("id", "ch_ufh_" + Store.num(a, "pk"));
            charge.addProperty("object", "charge");
            charge.addProperty("channel", req.param("channel"));
            charge.addProperty("order_no", String.valueOf(Store.num(a, "pk")));
            charge.addProperty("amount", fee);
            charge.addProperty("currency", "cny");
            charge.addProperty("subject", "和睦家预约加号");
            charge.addProperty("body", Store.str(doctor, "doctor_name") + " " + Store.num(time, "hour") + ":00 " + day);
            charge.addProperty("paid", false);
            a.addProperty("charge_id", Store.str(charge, "id"));
            return charge;
        });
    }

    private static boolean enabled(JsonObject doctor, String service) {
        JsonObject s = doctor.getAsJsonObject("service_dict").getAsJsonObject(service);
        return s != null && s.get("enable").getAsBoolean();
    }

    /** Tomorrow and the days after it, DAYS_AHEAD in all. */
    private static List<LocalDate> nextDays() {
        List<LocalDate> days = new ArrayList<>();
        LocalDate today = LocalDate.now();
        for (int i = 1; i <= DAYS_AHEAD; i++) {
            days.add(today.plusDays(i));
        }
        return days;
    }

    /** The appointments of a clinic time (of table schedules or ufh_clinictimes) on a day, in booking order. */
    private static List<JsonObject> booked(Store store, String table, JsonObject time, LocalDate day) {
        boolean ufh = "ufh_clinictimes".equals(table);
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject a : store.filter("appointments", "clinictime_pk", Store.num(time, "pk"))) {
            if (a.get("is_ufh_appointment").getAsBoolean() == ufh && date(day).equals(a.get("appointment_date"))) {
                rows.add(a);
            }
        }
        return rows;
    }

    private static JsonObject date(LocalDate day) {
        JsonObject o = new JsonObject();
        o.addProperty("year", day.getYear());
        o.addProperty("month", day.getMonthValue());
        o.addProperty("day", day.getDayOfMonth());
        return o;
    }

    /** The {"year", "month", "day"} object that the app sends as text. */
    private static LocalDate day(String json) {
        try {
            JsonObject o = JsonParser.parseString(json).getAsJsonObject();
            return LocalDate.of(o.get("year").getAsInt(), o.get("month").getAsInt(), o.get("day").getAsInt());
        } catch (RuntimeException e) {
            throw new StandInServer.Failure(400, "bad date " + json, "日期错误");
        }
    }

    private static long ts(LocalDate day, JsonObject time) {
        return day.atTime((int) Store.num(time, "hour"), 0).atZone(ZoneId.systemDefault()).toEpochSecond();
    }

    /** The appointment card's data, as Appoint and the conversation's APT row read it. */
    private static JsonObject appointCard(JsonObject a) {
        JsonObject data = new JsonObject();
        data.addProperty("appointment_pk", Store.num(a, "pk"));
        for (String key : new String[]{"appointment_date", "timeslot_desc", "weekday_desc", "status", "status_desc", "patient_name"}) {
            data.add(key, a.get(key));
        }
        return data;
    }

    /** A card message of the patient to the doctor, stored in the conversation; the app has it from the answer. */
    private static JsonObject card(Store store, JsonObject patient, JsonObject doctor, String type, String text, JsonObject data) {
        JsonObject m = new JsonObject();
        m.addProperty("type", type);
        m.addProperty("from_user", MessageEndpoints.user(patient));
        m.addProperty("to_user", "doc_" + Store.num(doctor, "pk"));
        m.addProperty("actual_sender", MessageEndpoints.user(patient));
        m.addProperty("text", text);
        m.addProperty("data", data.toString());
        m.addProperty("ts", Store.nowTs());
        m.addProperty("delivered", true);
        store.insert("messages", m);
        m.addProperty("mpk", "msg_" + Store.num(m, "pk"));
        return m;
    }
}
