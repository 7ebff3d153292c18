// Stand-in for the app's server: a doctor's paid services (phone calls, video calls, custom
// services) bought with apples, money payments (Ping++ charges, prepay records), the surgery's
// expert consultation orders, the medical records a patient keeps for a doctor, and the
// patient's to-do list. Not the real server.
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class ServiceEndpoints {
    /** The status texts of calls, video calls and custom service records, by status code. */
    private static final Map<String, String> STATUS_DESC = new java.util.HashMap<>();
    /** Finished to-dos: called, verified, no show, cancelled, declined, completed, refunded. */
    private static final List<String> DONE = Arrays.asList("PTC", "VRF", "NSH", "CAN", "DCL", "COM", "CMP", "REF", "FIN");
    /** The app's code for "too few apples" (ServicePaymentActivity, PayServiceFragment). */
    static final int TOO_FEW_APPLES = 4001;

    static {
        STATUS_DESC.put("NEW", "待支付");
        STATUS_DESC.put("UPD", "待支付");
        STATUS_DESC.put("PAD", "已支付，等待医生联系");
        STATUS_DESC.put("APV", "医生已确认");
        STATUS_DESC.put("PTC", "已通话");
        STATUS_DESC.put("REV", "等待医生确认");
        STATUS_DESC.put("DCL", "医生已拒绝");
    }

    static void register() {
        // ServiceIntroActivity, PhoneBookingFragment...: a call of the patient with the doctor,
        // unpaid, at the doctor's phone price (PHN gift_amount per fee_unit minutes).
        StandInServer.post("calls/add/", (req, store) -> {
            JsonObject patient = PatientEndpoints.patient(store, DoctorEndpoints.number(req, "patient_pk"));
            JsonObject doctor = DoctorEndpoints.doctor(store, DoctorEndpoints.number(req, "doctor_pk"));
            JsonObject phn = service(doctor, "PHN");
            JsonObject call = new JsonObject();
            call.addProperty("patient_pk", Store.num(patient, "pk"));
            call.addProperty("doctor_pk", Store.num(doctor, "pk"));
            call.addProperty("status", "NEW");
            call.addProperty("symptom", "");
            call.addProperty("gift_amount", Store.num(phn, "gift_amount"));
            call.addProperty("phone_fee_unit", Store.num(phn, "fee_unit"));
            call.addProperty("ts", Store.nowTs());
            call.add("attach_pics", new JsonArray());
            store.insert("calls", call);
            JsonObject pk = new JsonObject();
            pk.addProperty("pk", Store.num(call, "pk"));
            JsonObject answer = new JsonObject();
            answer.add("call_pk", pk);
            return answer;
        });

        // CallDetailFragment: the call as Call reads it.
        StandInServer.get("calls/%s/", (req, store) -> {
            JsonObject call = store.row("calls", req.group(0), "通话不存在");
            JsonObject doctor = DoctorEndpoints.doctor(store, Store.num(call, "doctor_pk"));
            JsonObject o = call.deepCopy();
            o.addProperty("status_desc", statusDesc(call));
            o.addProperty("timedesc", "PAD".equals(Store.str(call, "status")) ? "医生将在24小时内来电" : "");
            o.addProperty("duration", Store.num(call, "phone_fee_unit"));
            o.addProperty("phone_fee", Store.num(call, "gift_amount"));
            o.addProperty("doctor_name", Store.str(doctor, "doctor_name"));
            o.addProperty("doctor_pic_url", Store.str(doctor, "doctor_pic_url"));
            o.addProperty("department", Store.str(DoctorEndpoints.department(store, doctor), "name"));
            JsonObject answer = new JsonObject();
            answer.add("call", o);
            return answer;
        });

        // ReasonFragment, ServiceLeaveDoctorMessageActivity: what the patient tells the doctor.
        StandInServer.post("calls/%s/updatereason/", (req, store) -> {
            store.row("calls", req.group(0), "通话不存在").addProperty("symptom", req.param("reason"));
            return new JsonObject();
        });

        // UploadPicFragment, ServiceLeaveDoctorMessageActivity: a picture for the call.
        StandInServer.post("calls/%s/uploadpic/", (req, store) -> {
            JsonObject call = store.row("calls", req.group(0), "通话不存在");
            JsonObject pic = picture(req, store, "calls/" + Store.num(call, "pk"), "call_pk", Store.num(call, "pk"));
            call.getAsJsonArray("attach_pics").add(pic);
            return picAnswer(pic);
        });

        // ServiceLeaveDoctorMessageActivity: a picture taken off before the message is sent.
        StandInServer.post("calls/pictures/%d/delete/", (req, store) -> {
            JsonObject pic = store.find("pictures", req.group(0));
            if (pic != null) {
                store.table("pictures").remove(pic);
                JsonObject call = store.find("calls", Store.num(pic, "call_pk"));
                if (call != null) {
                    call.getAsJsonArray("attach_pics").remove(pic);
                }
            }
            return new JsonObject();
        });

        // ServiceLeaveDoctorMessageActivity: a picture for a video call not yet asked for.
        StandInServer.post("patients/%d/video_call/upload_pic/", (req, store) -> {
            JsonObject patient = PatientEndpoints.patient(store, req.group(0));
            return picAnswer(picture(req, store, "video_calls/" + Store.num(patient, "pk"), "patient_pk", Store.num(patient, "pk")));
        });

        // ServiceLeaveDoctorMessageActivity: a video call request with the reason and the
        // pictures of pic_list, unpaid at the doctor's video price; answers pk and amount.
        StandInServer.post("patients/%d/video_call/add/", (req, store) -> {
            JsonObject patient = PatientEndpoints.patient(store, req.group(0));
            JsonObject doctor = DoctorEndpoints.doctor(store, DoctorEndpoints.number(req, "doctor_pk"));
            JsonObject call = new JsonObject();
            call.addProperty("patient_pk", Store.num(patient, "pk"));
            call.addProperty("doctor_pk", Store.num(doctor, "pk"));
            call.addProperty("status", "NEW");
            call.addProperty("reason", req.param("reason"));
            call.addProperty("amount", Store.num(service(doctor, "VDO"), "gift_amount"));
            call.addProperty("ts", Store.nowTs());
            JsonArray pics = new JsonArray();
            if (!req.param("pic_list").isEmpty()) {
                for (JsonElement pk : JsonParser.parseString(req.param("pic_list")).getAsJsonArray()) {
                    JsonObject pic = store.find("pictures", pk.getAsLong());
                    if (pic != null && Store.num(pic, "patient_pk") == Store.num(patient, "pk")) {
                        pics.add(pic);
                    }
                }
            }
            call.add("attach_pics", pics);
            store.insert("video_calls", call);
            JsonObject answer = new JsonObject();
            answer.addProperty("pk", Store.num(call, "pk"));
            answer.addProperty("amount", Store.num(call, "amount"));
            return answer;
        });

        // ServicePaymentActivity, PayServiceFragment: pays a call (PHN), a video call (VDO), a
        // custom service record (CSR) or an appointment (APT) of the patient with apples, kept in
        // the apple records; too few apples answer 4001.
        StandInServer.post("patients/%d/buy_service/", (req, store) -> {
            JsonObject patient = PatientEndpoints.patient(store, req.group(0));
            String type = req.param("source_type");
            String table = "PHN".equals(type) ? "calls" : "VDO".equals(type) ? "video_calls" : "CSR".equals(type) ? "custom_service_records"
                    : "APT".equals(type) ? "appointments" : null;
            if (table == null) {
                throw new StandInServer.Failure(400, "unknown source_type " + type, "参数错误");
            }
            JsonObject source = store.row(table, DoctorEndpoints.number(req, "source_pk"), "服务不存在");
            if (Store.num(source, "patient_pk") != Store.num(patient, "pk")) {
                throw new StandInServer.Failure(403, "not the patient's service", "服务不存在");
            }
            if ("PAD".equals(Store.str(source, "status"))) {
                throw new StandInServer.Failure(400, "already paid", "该服务已支付");
            }
            long price = Store.num(source, "VDO".equals(type) ? "amount" : "gift_amount");
            long apples = Store.num(patient, "gift_amount");
            if (apples < price) {
                throw new StandInServer.Failure(400, TOO_FEW_APPLES, "too few apples", "您的苹果不足" + price + "个，请先购买苹果");
            }
            MessageEndpoints.pay(patient, price);
            source.addProperty("status", "PAD");
            source.addProperty("paid_ts", Store.nowTs());
            JsonObject record = new JsonObject();
            record.addProperty("patient_pk", Store.num(patient, "pk"));
            record.addProperty("title", "PHN".equals(type) ? "电话咨询" : "VDO".equals(type) ? "视频问诊"
                    : "APT".equals(type) ? "专家预约" : Store.str(source, "service_name"));
            record.addProperty("remark", Store.str(DoctorEndpoints.doctor(store, Store.num(source, "doctor_pk")), "doctor_name"));
            record.addProperty("amount", price);
            record.addProperty("is_expenditure", true);
            record.addProperty("ts", Store.nowTs());
            store.insert("gift_records", record);
            return new JsonObject();
        });

        // ServiceDescriptionFragment, PayServiceCustomDetailActivity: applies for a doctor's custom
        // service; a priced one waits for payment (UPD), a free one for the doctor (REV). The
        // application's card goes into the conversation with the doctor.
        StandInServer.post("patients/%d/custom_services/%d/apply/", (req, store) -> {
            JsonObject patient = PatientEndpoints.patient(store, req.group(0));
            long servicePk = req.group(1);
            for (JsonObject doctor : store.table("doctors")) {
                if (!doctor.has("custom_services")) {
                    continue;
                }
                for (JsonElement e : doctor.getAsJsonArray("custom_services")) {
                    JsonObject cs = e.getAsJsonObject();
                    if (Store.num(cs, "pk") != servicePk) {
                        continue;
                    }
                    if (!cs.get("enable").getAsBoolean()) {
                        throw new StandInServer.Failure(400, "service disabled", "医生暂未开通该服务");
                    }
                    JsonObject record = new JsonObject();
                    record.addProperty("patient_pk", Store.num(patient, "pk"));
                    record.addProperty("doctor_pk", Store.num(doctor, "pk"));
                    record.addProperty("custom_service_pk", servicePk);
                    record.addProperty("service_name", Store.str(cs, "name"));
                    record.addProperty("condition", Store.str(cs, "condition"));
                    record.addProperty("gift_amount", Store.num(cs, "gift_amount"));
                    record.addProperty("patient_message", req.param("patient_message"));
                    record.addProperty("status", Store.num(cs, "gift_amount") > 0 ? "UPD" : "REV");
                    record.addProperty("ts", Store.nowTs());
                    store.insert("custom_service_records", record);
                    JsonObject r = new JsonObject();
                    r.addProperty("pk", Store.num(record, "pk"));
                    r.addProperty("patient_fee", Store.num(record, "gift_amount"));
                    JsonObject answer = new JsonObject();
                    answer.add("custom_service_record", r);
                    answer.add("message", serviceCard(store, patient, record));
                    return answer;
                }
            }
            throw new StandInServer.Failure(404, "no custom service " + servicePk, "服务不存在");
        });

        // PayServiceCustomDetailActivity: a custom service record as CustomService reads it.
        StandInServer.get("custom_service_records/%d/", (req, store) -> {
            JsonObject record = store.row("custom_service_records", req.group(0), "服务不存在");
            JsonObject doctor = DoctorEndpoints.doctor(store, Store.num(record, "doctor_pk"));
            JsonObject o = new JsonObject();
            o.addProperty("pk", Store.num(record, "pk"));
            o.addProperty("custom_service_record_pk", Store.num(record, "pk"));
            o.addProperty("name", Store.str(record, "service_name"));
            o.addProperty("service_name", Store.str(record, "service_name"));
            o.addProperty("enable", true);
            o.addProperty("condition", Store.str(record, "condition"));
            o.addProperty("gift_amount", Store.num(record, "gift_amount"));
            o.addProperty("patient_message", Store.str(record, "patient_message"));
            o.addProperty("status", Store.str(record, "status"));
            o.addProperty("status_desc", statusDesc(record));
            o.addProperty("doctor_pk", Store.num(doctor, "pk"));
            o.addProperty("doctor_header_pic", Store.str(doctor, "doctor_pic_url"));
            o.addProperty("doctor_name", Store.str(doctor, "doctor_name"));
            o.addProperty("department_name", Store.str(DoctorEndpoints.department(store, doctor), "name"));
            return o;
        });

        // BuyServiceActivity: a Ping++ charge for an apple package (gift_sale_packages by
        // package_id, package_price in fen). It stays unpaid until a payment channel confirms it.
        StandInServer.post("payments/get_pingpp_charge/", (req, store) -> {
            JsonObject patient = PatientEndpoints.patient(store, DoctorEndpoints.number(req, "patient_pk"));
            JsonObject pack = store.findBy("gift_sale_packages", "package_id", req.param("package_pk"));
            if (pack == null) {
                throw new StandInServer.Failure(404, "no package " + req.param("package_pk"), "没有这个苹果套餐");
            }
            return charge(store, patient, "GFT", Store.num(pack, "package_id"), Store.num(pack, "package_price"), req.param("channel"));
        });

        // AliPayFragment, PayOtherFragment: the prepay record of a payment the app starts.
        StandInServer.post("genprepay/", (req, store) -> {
            JsonObject payment = new JsonObject();
            payment.addProperty("source_id", req.param("source_id"));
            payment.addProperty("source_type", req.param("source_type"));
            payment.addProperty("payment_method", req.param("payment_method"));
            payment.addProperty("status", "unpaid");
            payment.addProperty("ts", Store.nowTs());
            store.insert("payments", payment);
            payment.addProperty("out_trade_no", "prepay_" + Store.num(payment, "pk"));
            return payment;
        });

        // BuyGiftsActivity, the pay fragments: the app reports a payment its screen saw succeed;
        // the report is kept, and nothing counts as paid until the channel confirms it.
        StandInServer.post("frontpaysuccess/", (req, store) -> {
            JsonObject report = new JsonObject();
            report.addProperty("source_id", req.param("source_id"));
            report.addProperty("source_type", req.param("source_type"));
            report.addProperty("payment_method", req.param("payment_method"));
            report.addProperty("ts", Store.nowTs());
            store.insert("front_pay_reports", report);
            return new JsonObject();
        });

        // SurgeryActivity: the deposit of a surgery application, in fen (a data request).
        StandInServer.get("wap/expert_consultation/deposit/", (req, store) -> {
            JsonObject answer = new JsonObject();
            answer.addProperty("deposit", store.settings.get("expert_consultation_deposit").getAsLong());
            return answer;
        });

        // SurgeryActivity: the doctor a 6-digit referral code belongs to.
        StandInServer.get("wap/referral_code/", (req, store) -> {
            JsonObject code = store.findBy("referral_codes", "code", req.param("referral_code"));
            JsonObject answer = new JsonObject();
            answer.addProperty("is_valid", code != null);
            answer.addProperty("name", code == null ? "" : Store.str(DoctorEndpoints.doctor(store, Store.num(code, "doctor_pk")), "doctor_name"));
            return answer;
        });

        // ConsultationPaymentActivity: the patient's surgery application (SUB, waiting for the
        // deposit; one while unpaid) and the Ping++ charge of its deposit; qpg_order_id is the order.
        StandInServer.post("wap/expert_consultation/submit/", (req, store) -> {
            JsonObject patient = PatientEndpoints.patient(store, DoctorEndpoints.number(req, "patient_pk"));
            if (req.param("user_name").trim().isEmpty() || !req.param("phone_num").matches("1\\d{10}")) {
                throw new StandInServer.Failure(400, "name and mobile needed", "请填写姓名和正确的手机号");
            }
            // an application not yet paid is the same order when the patient pays again
            JsonObject order = null;
            for (JsonObject o : store.filter("expert_consultation_orders", "patient_pk", Store.num(patient, "pk"))) {
                if ("SUB".equals(Store.str(o, "status"))) {
                    order = o;
                }
            }
            if (order == null) {
                order = new JsonObject();
                order.addProperty("patient_pk", Store.num(patient, "pk"));
                order.addProperty("status", "SUB");
                order.addProperty("ts", Store.nowTs());
                order.add("photo_ids", new JsonArray());
                store.insert("expert_consultation_orders", order);
            }
            for (String key : new String[]{"user_name", "phone_num", "remark", "referral_code"}) {
                order.addProperty(key, req.param(key));
            }
            JsonObject code = store.findBy("referral_codes", "code", req.param("referral_code"));
            order.addProperty("doctor_pk", code == null ? 0 : Store.num(code, "doctor_pk"));
            order.addProperty("deposit", store.settings.get("expert_consultation_deposit").getAsLong());
            JsonObject charge = charge(store, patient, "EXC", Store.num(order, "pk"), Store.num(order, "deposit"), req.param("channel"));
            charge.addProperty("qpg_order_id", Store.num(order, "pk"));
            return charge;
        });

        // CompleteMedicalRecordActivity: a photo for the order's medical record.
        StandInServer.post("expert_consultation/orders/%d/upload_medical_photo/", (req, store) -> {
            JsonObject order = store.row("expert_consultation_orders", req.group(0), "订单不存在");
            JsonObject pic = picture(req, store, "expert_consultation/" + Store.num(order, "pk"), "order_pk", Store.num(order, "pk"));
            JsonObject answer = new JsonObject();
            answer.addProperty("photo_id", Store.num(pic, "pk"));
            answer.addProperty("url", Store.str(pic, "url"));
            return answer;
        });

        // CompleteMedicalRecordActivity: the medical record of the order (sex, age, disease,
        // intro and the photos of photo_id_list).
        StandInServer.post("wap/expert_consultation/orders/%d/edit_medical_record/", (req, store) -> {
            JsonObject order = patientsOrder(req, store);
            for (String key : new String[]{"sex", "age", "disease", "intro"}) {
                order.addProperty(key, req.param(key));
            }
            JsonArray ids = new JsonArray();
            if (!req.param("photo_id_list").isEmpty()) {
                for (JsonElement id : JsonParser.parseString(req.param("photo_id_list")).getAsJsonArray()) {
                    JsonObject pic = store.find("pictures", id.getAsLong());
                    if (pic != null && Store.num(pic, "order_pk") == Store.num(order, "pk")) {
                        ids.add(id.getAsLong());
                    }
                }
            }
            order.add("photo_ids", ids);
            return new JsonObject();
        });

        // CompleteMedicalRecordActivity: a photo taken off the record.
        StandInServer.post("wap/expert_consultation/orders/%d/delete_medical_photo/", (req, store) -> {
            JsonObject order = patientsOrder(req, store);
            JsonObject pic = store.find("pictures", DoctorEndpoints.number(req, "photo_id"));
            if (pic != null && Store.num(pic, "order_pk") == Store.num(order, "pk")) {
                store.table("pictures").remove(pic);
                order.getAsJsonArray("photo_ids").remove(new com.google.gson.JsonPrimitive(Store.num(pic, "pk")));
            }
            return new JsonObject();
        });

        // MyServicesActivity: the patient's surgery applications, newest first, with their pages.
        StandInServer.get("patients/%d/services/", (req, store) -> {
            JsonObject patient = PatientEndpoints.patient(store, req.group(0));
            JsonArray objects = new JsonArray();
            for (JsonObject order : store.filter("expert_consultation_orders", "patient_pk", Store.num(patient, "pk"))) {
                JsonObject o = new JsonObject();
                o.addProperty("pk", Store.num(order, "pk"));
                o.addProperty("service_name", "手术申请");
                o.addProperty("status", Store.str(order, "status"));
                o.addProperty("url", StandInServer.BASE_URL + "wap/expert_consultation/orders/" + Store.num(order, "pk") + "/");
                o.addProperty("ts", Store.num(order, "ts"));
                JsonObject doctor = store.find("doctors", Store.num(order, "doctor_pk"));
                o.addProperty("doctor_name", doctor == null ? Store.str(order, "user_name") : Store.str(doctor, "doctor_name"));
                o.addProperty("hospital_name", doctor == null ? "" : Store.str(DoctorEndpoints.hospital(store, doctor), "name"));
                o.addProperty("department_name", doctor == null ? "" : Store.str(DoctorEndpoints.department(store, doctor), "name"));
                objects.add(o);
            }
            JsonObject answer = new JsonObject();
            answer.add("objects", objects);
            return answer;
        });

        // DiseaseChooseFragment: the diseases whose name holds the keyword.
        StandInServer.get("diseases/search/", (req, store) -> {
            String keyword = req.param("keyword").trim();
            JsonArray objects = new JsonArray();
            for (JsonObject d : store.table("diseases")) {
                if (!keyword.isEmpty() && Store.str(d, "name").contains(keyword)) {
                    objects.add(d);
                }
            }
            JsonObject answer = new JsonObject();
            answer.add("objects", objects);
            return answer;
        });

        // DiseaseChooseFragment: the diseases and tags the doctor's patients were given, by name.
        StandInServer.get("doctors/%d/followers/diseases_tags/", (req, store) -> {
            long doctorPk = Store.num(DoctorEndpoints.doctor(store, req.group(0)), "pk");
            Set<String> names = new LinkedHashSet<>();
            for (String table : new String[]{"follower_diseases", "follower_tags"}) {
                for (JsonObject r : store.filter(table, "doctor_pk", doctorPk)) {
                    names.add(Store.str(r, "name"));
                }
            }
            JsonArray objects = new JsonArray();
            for (String name : names) {
                JsonObject o = new JsonObject();
                o.addProperty("name", name);
                objects.add(o);
            }
            JsonObject answer = new JsonObject();
            answer.add("objects", objects);
            return answer;
        });

        // MedicalRecordsFragment: the disease of the patient under the doctor (a known one by id).
        StandInServer.post("doctors/%d/followers/%d/doctordiseases/add/", (req, store) -> {
            JsonObject disease = store.find("diseases", DoctorEndpoints.number(req, "id"));
            return follower(req, store, "follower_diseases", disease == null ? req.param("name") : Store.str(disease, "name"));
        });

        // MedicalUploadPicFragment: a tag of the patient under the doctor.
        StandInServer.post("doctors/%d/followers/%d/tags/add/", (req, store) -> follower(req, store, "follower_tags", req.param("name")));

        // The to-do lists (MyTaskFragment, CallListFragment, AppointListFragment...): the
        // patient's calls (PHN), appointments (APT), drug orders (ORD) and custom services (OTH),
        // unfinished ones, or finished ones with completed=1; service_count counts them all.
        StandInServer.get("patients/%d/todos/", (req, store) -> {
            long patientPk = Store.num(PatientEndpoints.patient(store, req.group(0)), "pk");
            boolean completed = "1".equals(req.param("completed"));
            JsonArray todos = new JsonArray();
            JsonArray appointments = new JsonArray();
            JsonObject count = new JsonObject();
            String[][] kinds = {{"calls", "PHN"}, {"appointments", "APT"}, {"orders", "ORD"}, {"custom_service_records", "OTH"}};
            for (String[] kind : kinds) {
                List<JsonObject> rows = store.filter(kind[0], "patient_pk", patientPk);
                count.addProperty(kind[1], rows.size());
                for (JsonObject r : rows) {
                    JsonObject todo = todo(store, r, kind[1]);
                    if ("APT".equals(kind[1])) {
                        appointments.add(todo);
                    }
                    if (DONE.contains(Store.str(r, "status")) == completed) {
                        todos.add(todo);
                    }
                }
            }
            JsonObject answer = new JsonObject();
            answer.add("todo_list", todos);
            answer.add("appointment_list", appointments);
            answer.add("service_count", count);
            return answer;
        });
    }

    /** The application's card (OTH) in the patient's conversation with the doctor, as the app has it. */
    private static JsonObject serviceCard(Store store, JsonObject patient, JsonObject record) {
        JsonObject card = new JsonObject();
        card.addProperty("custom_service_record_pk", Store.num(record, "pk"));
        card.addProperty("service_name", Store.str(record, "service_name"));
        card.addProperty("status", Store.str(record, "status"));
        card.addProperty("status_desc", statusDesc(record));
        card.addProperty("patient_name", Store.str(patient, "name"));
        card.addProperty("patient_message", Store.str(record, "patient_message"));
        JsonObject m = new JsonObject();
        m.addProperty("type", "OTH");
        m.addProperty("from_user", MessageEndpoints.user(patient));
        m.addProperty("to_user", "doc_" + Store.num(record, "doctor_pk"));
        m.addProperty("actual_sender", MessageEndpoints.user(patient));
        m.addProperty("text", "[服务申请] " + Store.str(record, "service_name"));
        m.addProperty("data", card.toString());
        return MessageEndpoints.deliver(store, m);
    }

    /** One to-do as Task reads it, from a row of calls, appointments, orders or custom services. */
    private static JsonObject todo(Store store, JsonObject r, String type) {
        JsonObject o = new JsonObject();
        o.addProperty("todo_type", type);
        o.addProperty("pk", Store.num(r, "pk"));
        o.addProperty("status", Store.str(r, "status"));
        o.addProperty("status_desc", r.has("status_desc") ? Store.str(r, "status_desc") : statusDesc(r));
        o.addProperty("ts", Store.num(r, "ts"));
        JsonObject doctor = store.find("doctors", Store.num(r, "doctor_pk"));
        o.addProperty("doctor_name", doctor == null ? "" : Store.str(doctor, "doctor_name"));
        o.addProperty("department", doctor == null ? "" : Store.str(DoctorEndpoints.department(store, doctor), "name"));
        for (String key : new String[]{"is_ufh_appointment", "work_ts", "timeslot_desc", "category_desc", "weekday_desc", "orderlines"}) {
            if (r.has(key)) {
                o.add(key, r.get(key));
            }
        }
        if ("ORD".equals(type) && !o.has("orderlines")) {
            o.add("orderlines", new JsonArray());
        } else if ("APT".equals(type)) {
            o.add("appointment_date", appointmentDate(r));
        } else if ("OTH".equals(type)) {
            o.addProperty("service_name", Store.str(r, "service_name"));
        }
        return o;
    }

    /** The row's appointment_date, else its "date" (yyyy-MM-dd), else the day of its ts. */
    private static JsonObject appointmentDate(JsonObject r) {
        if (r.has("appointment_date") && r.get("appointment_date").isJsonObject()) {
            return r.getAsJsonObject("appointment_date");
        }
        JsonObject date = new JsonObject();
        String[] ymd = Store.str(r, "date").split("-");
        if (ymd.length == 3) {
            date.addProperty("year", Integer.parseInt(ymd[0]));
            date.addProperty("month", Integer.parseInt(ymd[1]));
            date.addProperty("day", Integer.parseInt(ymd[2]));
        } else {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(Store.num(r, "ts") * 1000);
            date.addProperty("year", c.get(Calendar.YEAR));
            date.addProperty("month", c.get(Calendar.MONTH) + 1);
            date.addProperty("day", c.get(Calendar.DAY_OF_MONTH));
        }
        return date;
    }

    private static String statusDesc(JsonObject r) {
        String desc = STATUS_DESC.get(Store.str(r, "status"));
        return desc == null ? "" : desc;
    }

    /** The doctor's service of the code in service_dict (an empty one when absent). */
    private static JsonObject service(JsonObject doctor, String code) {
        JsonObject s = doctor.getAsJsonObject("service_dict").getAsJsonObject(code);
        if (s == null || !s.has("enable") || !s.get("enable").getAsBoolean()) {
            throw new StandInServer.Failure(400, code + " not enabled", "医生暂未开通该服务");
        }
        return s;
    }

    private static JsonObject patientsOrder(Request req, Store store) {
        JsonObject order = store.row("expert_consultation_orders", req.group(0), "订单不存在");
        if (Store.num(order, "patient_pk") != DoctorEndpoints.number(req, "patient_pk")) {
            throw new StandInServer.Failure(403, "not the patient's order", "订单不存在");
        }
        return order;
    }

    /** Keeps the uploaded file under media/ and a row of "pictures" owned by key = value. */
    private static JsonObject picture(Request req, Store store, String folder, String key, long value) {
        if (req.files.isEmpty() || req.files.values().iterator().next().length == 0) {
            throw new StandInServer.Failure(400, "no file", "请选择图片");
        }
        JsonObject pic = new JsonObject();
        pic.addProperty(key, value);
        store.insert("pictures", pic);
        String path = Store.MEDIA + folder + "/pic_" + Store.num(pic, "pk") + ".jpg";
        store.media.put(path, req.files.values().iterator().next());
        pic.addProperty("url", StandInServer.BASE_URL + path);
        return pic;
    }

    private static JsonObject picAnswer(JsonObject pic) {
        JsonObject o = new JsonObject();
        o.addProperty("pk", Store.num(pic, "pk"));
        o.addProperty("url", Store.str(pic, "url"));
        JsonObject answer = new JsonObject();
        answer.add("pic", o);
        return answer;
    }

    /** A Ping++ charge row for what the patient pays, unpaid; the answer is the charge. */
    private static JsonObject charge(Store store, JsonObject patient, String sourceType, long sourcePk, long amount, String channel) {
        if (!"wx".equals(channel) && !"alipay".equals(channel)) {
            throw new StandInServer.Failure(400, "unknown channel " + channel, "请选择支付方式");
        }
        // The charge is only inserted here as a local row, with `id` set to `ch_` plus its row key
        // and `paid` false; no request goes to Ping++, where a real charge is created by Ping++'s
        // own service and given its id there.
        JsonObject charge = new JsonObject();
        charge.addProperty("object", "charge");
        charge.addProperty("patient_pk", Store.num(patient, "pk"));
        charge.addProperty("source_type", sourceType);
        charge.addProperty("source_pk", sourcePk);
        charge.addProperty("amount", amount);
        charge.addProperty("currency", "cny");
        charge.addProperty("channel", channel);
        charge.addProperty("paid", false);
        charge.addProperty("created", Store.nowTs());
        store.insert("charges", charge);
        charge.addProperty("id", "ch_" + Store.num(charge, "pk"));
        charge.addProperty("order_no", sourceType + "_" + sourcePk);
        return charge.deepCopy();
    }

    /** A disease or tag of the patient of the path under the doctor of the path, once per name. */
    private static JsonObject follower(Request req, Store store, String table, String name) {
        long doctorPk = Store.num(DoctorEndpoints.doctor(store, req.group(0)), "pk");
        long patientPk = Store.num(PatientEndpoints.patient(store, req.group(1)), "pk");
        if (name.trim().isEmpty()) {
            throw new StandInServer.Failure(400, "no name", "请填写疾病名称");
        }
        for (JsonObject r : store.filter(table, "doctor_pk", doctorPk)) {
            if (Store.num(r, "patient_pk") == patientPk && name.equals(Store.str(r, "name"))) {
                return new JsonObject();
            }
        }
        JsonObject r = new JsonObject();
        r.addProperty("doctor_pk", doctorPk);
        r.addProperty("patient_pk", patientPk);
        r.addProperty("name", name);
        r.addProperty("ts", Store.nowTs());
        store.insert(table, r);
        return new JsonObject();
    }

    private ServiceEndpoints() {
    }
}
