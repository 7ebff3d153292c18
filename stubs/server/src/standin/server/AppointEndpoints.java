// Stand-in for the app's server: appointments (a doctor's clinic times, booking, the detail), the
// UFH appointment (its clinic times, the purchase that answers a Ping++ charge), a doctor's drugs,
// drug search and drug orders, and the patient's delivery addresses. Not the real server.
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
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
 * weekday_desc, status, patient_name, gift_amount, is_ufh_appointment, work_ts...), its status NEW
 * (to pay), PAD (paid: buy_service), REV (free, for the doctor to confirm), APV or DCL;
 * "drugs", "doctor_drugs" (common or not), "orders" (with their orderlines and the address copied
 * in) and "addresses". A booking or an order also leaves its card (APT, ORD) in the conversation.
 */
final class AppointEndpoints {
    /**
     * Index 0 is left blank so that DayOfWeek.getValue(), which runs from 1 for Monday to 7 for
     * Sunday, indexes the name directly; the schedules' weekday column uses the same 1-7
     * numbering.
     */
    static final String[] WEEKDAYS = {"", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六", "星期日"};
    /**
     * Both booking kinds offer this many days, counted by nextDays(). With 14, a weekly clinic
     * time appears twice in every list.
     */
    static final int DAYS_AHEAD = 14;

    /**
     * Each handler gets the parsed request and the shared store, and returns the JSON answer.
     * Throwing StandInServer.Failure ends the handler with the status and the two messages it
     * carries.
     */
    static void register() {
        // AppointTimeFragment.getAppointTime: each date of the next two weeks on which the doctor
        // holds a clinic, with the places left.
        StandInServer.get("doctors/%d/appointmentsforpatients/", (req, store) -> {
            JsonObject doctor = DoctorEndpoints.doctor(store, req.group(0));
            JsonArray list = new JsonArray();
            // If the doctor has no APT service, or it is not enabled, the answer is an empty
            // appointment_list rather than an error.
            if (enabled(doctor, "APT")) {
                for (LocalDate day : nextDays()) {
                    // Every schedule of the doctor is tested against each of the 14 days, so a
                    // doctor with a Monday and a Thursday slot yields four entries.
                    for (JsonObject s : store.filter("schedules", "doctor_pk", Store.num(doctor, "pk"))) {
                        if (Store.num(s, "weekday") == day.getDayOfWeek().getValue()) {
                            JsonObject o = new JsonObject();
                            o.addProperty("clinictime_pk", Store.num(s, "pk"));
                            // Places left are the schedule's capacity minus that date's bookings:
                            // avail_num 5 with 2 bookings gives 3. The entry is still listed when
                            // this reaches 0.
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
            // The clinic time comes from the "pk" parameter, not the path, which names the
            // patient; the schedule's own doctor_pk then picks the doctor.
            JsonObject schedule = store.row("schedules", DoctorEndpoints.number(req, "pk"), "该出诊时间不存在");
            JsonObject doctor = DoctorEndpoints.doctor(store, Store.num(schedule, "doctor_pk"));
            LocalDate day = day(req.param("date"));
            // The date must fall on the schedule's weekday and within tomorrow to 14 days ahead,
            // so today and past dates are refused.
            if (day.getDayOfWeek().getValue() != Store.num(schedule, "weekday") || !nextDays().contains(day)) {
                throw new StandInServer.Failure(400, "no clinic on " + day, "该日期不可预约");
            }
            List<JsonObject> booked = booked(store, "schedules", schedule, day);
            // The duplicate check runs before the capacity check, so a patient already booked on a
            // full slot gets the "booked already" message.
            for (JsonObject a : booked) {
                if (Store.num(a, "patient_pk") == Store.num(patient, "pk")) {
                    throw new StandInServer.Failure(400, "booked already", "您已预约该时间，请勿重复预约");
                }
            }
            if (booked.size() >= Store.num(schedule, "avail_num")) {
                throw new StandInServer.Failure(400, "full", "该时间已约满，请选择其他时间");
            }
            // The fee is the gift_amount of the doctor's APT service. A fee of 0 makes the booking
            // REV (straight to the doctor), and anything above 0 makes it NEW (waiting for
            // payment).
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
            a.addProperty("service_name", "专家预约");
            a.addProperty("gift_amount", fee);
            a.addProperty("status", fee > 0 ? "NEW" : "REV");
            a.addProperty("hospital_address", Store.str(DoctorEndpoints.hospital(store, doctor), "name"));
            a.addProperty("is_ufh_appointment", false);
            a.addProperty("ts", Store.nowTs());
            // insert gives the row its pk, which the card data and the answer below read back.
            store.insert("appointments", a);
            JsonObject data = appointCard(a);
            data.addProperty("service_type", "NML");
            JsonObject appointment = new JsonObject();
            appointment.addProperty("pk", Store.num(a, "pk"));
            // A free appointment answers an empty appointment_fee instead of "0".
            appointment.addProperty("appointment_fee", fee > 0 ? String.valueOf(fee) : "");
            JsonObject answer = new JsonObject();
            answer.add("appointment", appointment);
            // Besides the answer, the booking leaves an APT card from the patient in the doctor's
            // conversation.
            answer.add("message", card(store, patient, doctor, "APT", "[预约]", data));
            return answer;
        });

        // AppointDetailFragment, AppointPayFragment: one appointment as the patient sees it, with
        // the places left and how many booked the same time before it.
        StandInServer.get("appointments/%d/", (req, store) -> {
            JsonObject a = store.row("appointments", req.group(0), "预约不存在");
            // The copy keeps status_desc, avail_num and wait_num out of the stored row.
            JsonObject detail = a.deepCopy();
            detail.addProperty("status_desc", statusDesc(a));
            // Only ordinary bookings get places and a queue position. UFH rows belong to
            // ufh_clinictimes, whose pks are not those of schedules.
            if (!a.get("is_ufh_appointment").getAsBoolean()) {
                JsonObject schedule = store.find("schedules", Store.num(a, "clinictime_pk"));
                // appointment_date is stored as a {year, month, day} object; toString() turns it
                // back into the JSON text that day() parses.
                List<JsonObject> booked = booked(store, "schedules", schedule, day(a.get("appointment_date").toString()));
                detail.addProperty("avail_num", Store.num(schedule, "avail_num") - booked.size());
                // wait_num is the booking's index among that date's bookings of the same clinic
                // time: 0 for the first booker, 2 for the third.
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
                    // An hour is offered only while its bookings for that date stay below
                    // avail_num; a full hour just disappears. Without an enabled UFH service
                    // nothing is listed.
                    if (enabled(doctor, "UFH") && Store.num(t, "weekday") == day.getDayOfWeek().getValue()
                            && booked(store, "ufh_clinictimes", t, day).size() < Store.num(t, "avail_num")) {
                        JsonObject o = new JsonObject();
                        o.addProperty("pk", Store.num(t, "pk"));
                        // ts is the epoch second of that hour on that day, in the server's default
                        // time zone.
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
            // The patient comes from the patient_pk parameter, and the doctor in the path is never
            // read.
            JsonObject patient = PatientEndpoints.patient(store, DoctorEndpoints.number(req, "patient_pk"));
            JsonObject time = store.row("ufh_clinictimes", DoctorEndpoints.number(req, "clinictime_pk"), "该预约时间不存在");
            // The phone must be exactly 11 digits starting with 1, such as 13800000000. A blank or
            // all-space real_name is refused.
            if (req.param("real_name").trim().isEmpty() || !req.param("phone_num").matches("1\\d{10}")) {
                throw new StandInServer.Failure(400, "name or phone", "请填写姓名和正确的手机号");
            }
            // matches() tests the whole string, so only "wx" or "alipay" pass; "wxpay" fails.
            if (!req.param("channel").matches("wx|alipay")) {
                throw new StandInServer.Failure(400, "channel " + req.param("channel"), "不支持的支付方式");
            }
            JsonObject doctor = DoctorEndpoints.doctor(store, Store.num(time, "doctor_pk"));
            LocalDate day = day(req.param("date"));
            // The date, weekday and capacity checks share one error, so a wrong weekday also reads
            // as "full". Unlike the ordinary booking, there is no per-patient duplicate check
            // here.
            if (day.getDayOfWeek().getValue() != Store.num(time, "weekday") || !nextDays().contains(day)
                    || booked(store, "ufh_clinictimes", time, day).size() >= Store.num(time, "avail_num")) {
                throw new StandInServer.Failure(400, "not bookable: " + day, "该时间已约满，请选择其他时间");
            }
            // The UFH price is the service's "fee" field, not gift_amount as with APT bookings,
            // and the charge amount below repeats it unchanged.
            long fee = Store.num(doctor.getAsJsonObject("service_dict").getAsJsonObject("UFH"), "fee");
            JsonObject a = new JsonObject();
            a.addProperty("patient_pk", Store.num(patient, "pk"));
            a.addProperty("doctor_pk", Store.num(doctor, "pk"));
            a.addProperty("clinictime_pk", Store.num(time, "pk"));
            a.add("appointment_date", date(day));
            a.addProperty("weekday_desc", WEEKDAYS[day.getDayOfWeek().getValue()]);
            // The hour becomes the slot text, so hour 9 gives "9:00".
            a.addProperty("timeslot_desc", Store.num(time, "hour") + ":00");
            a.addProperty("patient_name", req.param("real_name"));
            a.addProperty("phone_num", req.param("phone_num"));
            a.addProperty("fee", fee);
            // UFH bookings always start as NEW (unpaid). Nothing in this handler marks them paid,
            // and the charge below carries paid false.
            a.addProperty("status", "NEW");
            a.addProperty("is_ufh_appointment", true);
            a.addProperty("work_ts", ts(day, time));
            a.addProperty("ufh_address", Store.str(time, "address"));
            a.addProperty("ts", Store.nowTs());
            store.insert("appointments", a);
            JsonObject charge = new JsonObject();
            // The charge id and order_no both derive from the new booking's pk: pk 12 gives
            // "ch_ufh_12" and "12".
            charge.addProperty("id", "ch_ufh_" + Store.num(a, "pk"));
            charge.addProperty("object", "charge");
            charge.addProperty("channel", req.param("channel"));
            charge.addProperty("order_no", String.valueOf(Store.num(a, "pk")));
            charge.addProperty("amount", fee);
            charge.addProperty("currency", "cny");
            charge.addProperty("subject", "和睦家预约加号");
            charge.addProperty("body", Store.str(doctor, "doctor_name") + " " + Store.num(time, "hour") + ":00 " + day);
            charge.addProperty("paid", false);
            // The booking is tagged with its charge id after the insert, on the same object that
            // insert received.
            a.addProperty("charge_id", Store.str(charge, "id"));
            return charge;
        });

        // DrugListActivity.getDoctorDrugs: the doctor's common drugs, then the others the doctor lists.
        StandInServer.get("doctors/%d/drugs/display/", (req, store) -> {
            JsonObject doctor = DoctorEndpoints.doctor(store, req.group(0));
            JsonObject answer = new JsonObject();
            // A doctor_drugs row falls into exactly one list by its common flag.
            answer.add("commons", doctorDrugs(store, doctor, true));
            answer.add("displays", doctorDrugs(store, doctor, false));
            return answer;
        });

        // DrugListFragment.getCommonDrugs: the doctor's common drugs.
        StandInServer.get("doctors/%d/common_drugs/", (req, store) -> {
            JsonObject answer = new JsonObject();
            answer.add("drug_list", doctorDrugs(store, DoctorEndpoints.doctor(store, req.group(0)), true));
            return answer;
        });

        // DrugListActivity/DrugListFragment.getDrugsList: the drugs whose name holds every word of q.
        StandInServer.get("drugs/search/", (req, store) -> {
            JsonArray list = new JsonArray();
            String q = req.param("q").trim();
            for (JsonObject d : store.table("drugs")) {
                // all starts false when q is blank, so an empty search returns no drugs rather
                // than every drug.
                boolean all = !q.isEmpty();
                // Every whitespace-separated word must appear, case-insensitively, in item_name:
                // "vit c" matches "Vitamin C" but not "Vitamin B".
                for (String word : q.split("\\s+")) {
                    all &= Store.str(d, "item_name").toLowerCase().contains(word.toLowerCase());
                }
                if (all) {
                    list.add(drugRow(d));
                }
            }
            JsonObject answer = new JsonObject();
            answer.add("drug_list", list);
            return answer;
        });

        // DrugDetailActivity.getDrugDetail: one drug, its unit_price in fen.
        StandInServer.get("drugs/%d/", (req, store) -> {
            JsonObject d = drug(store, req.group(0));
            JsonObject drug = drugRow(d);
            // The detail adds the full pics array and the unit price to the list fields of
            // drugRow.
            drug.add("pics", d.get("pics"));
            drug.addProperty("unit_price", Store.num(d, "unit_price"));
            drug.addProperty("item_desc", Store.str(d, "item_desc"));
            drug.addProperty("item_type", Store.str(d, "item_type"));
            JsonObject answer = new JsonObject();
            answer.add("drug", drug);
            return answer;
        });

        // AddressListActivity.addOrder: the drugs of items, to the patient's address address_pk,
        // priced from the drugs; the order's card goes to the doctor's conversation.
        StandInServer.post("orders/add/", (req, store) -> {
            JsonObject patient = PatientEndpoints.patient(store, DoctorEndpoints.number(req, "patient_pk"));
            JsonObject doctor = DoctorEndpoints.doctor(store, DoctorEndpoints.number(req, "doctor_pk"));
            // Unlike the patient and doctor lookups, a missing address is handled here, so it
            // gives a 400 rather than whatever store.row does.
            JsonObject address = store.find("addresses", DoctorEndpoints.number(req, "address_pk"));
            // An address of another patient is refused the same way as a missing one.
            if (address == null || Store.num(address, "patient_pk") != Store.num(patient, "pk")) {
                throw new StandInServer.Failure(400, "no address " + req.param("address_pk"), "请选择收货地址");
            }
            if (req.param("patient_name").trim().isEmpty()) {
                throw new StandInServer.Failure(400, "no patient name", "请填写患者真实姓名");
            }
            JsonArray lines = new JsonArray();
            long total = 0;
            // items is JSON text holding an array of {item_pk, quantity}. quantity is read as a
            // string and parsed, so 2 and "2" both work; a missing quantity counts as 0 and is
            // refused.
            for (JsonElement e : JsonParser.parseString(req.param("items")).getAsJsonArray()) {
                JsonObject item = e.getAsJsonObject();
                JsonObject d = drug(store, item.get("item_pk").getAsLong());
                long quantity = item.has("quantity") ? Long.parseLong(item.get("quantity").getAsString()) : 0;
                if (quantity < 1) {
                    throw new StandInServer.Failure(400, "quantity " + quantity, "请填写药品数量");
                }
                JsonObject line = drugRow(d);
                line.addProperty("item_desc", Store.str(d, "item_desc"));
                line.addProperty("quantity", quantity);
                lines.add(line);
                // The total is the sum of quantity times unit_price, e.g. 2 × 1500 + 1 × 800 =
                // 3800.
                total += quantity * Store.num(d, "unit_price");
            }
            // An empty items array is refused here, before lines.get(0) below would need a first
            // line.
            if (lines.size() == 0) {
                throw new StandInServer.Failure(400, "no items", "请选择药品");
            }
            JsonObject o = new JsonObject();
            o.addProperty("patient_pk", Store.num(patient, "pk"));
            o.addProperty("doctor_pk", Store.num(doctor, "pk"));
            o.addProperty("doctor_name", Store.str(doctor, "doctor_name"));
            o.addProperty("patient_name", req.param("patient_name"));
            // The recipient fields are copied into the order, so deleting the address later leaves
            // the order readable.
            for (String key : new String[]{"recipient_name", "recipient_mobile", "address"}) {
                o.addProperty(key, Store.str(address, key));
            }
            o.addProperty("total_amount", total);
            o.add("orderlines", lines);
            o.addProperty("status", "NEW");
            o.addProperty("status_desc", "等待医生确认");
            o.addProperty("support_phone", Store.str(store.settings, "support_phone"));
            o.addProperty("ts", Store.nowTs());
            store.insert("orders", o);
            JsonObject data = new JsonObject();
            data.addProperty("order_pk", Store.num(o, "pk"));
            data.addProperty("status", "NEW");
            data.addProperty("status_desc", Store.str(o, "status_desc"));
            // The card's picture is the first line's drug picture, or "" when that drug has none.
            data.addProperty("order_pic_url", Store.str(lines.get(0).getAsJsonObject(), "pic"));
            data.add("orderlines", lines);
            JsonObject answer = new JsonObject();
            answer.add("order", o);
            answer.add("message", card(store, patient, doctor, "ORD", "[药品订单]", data));
            return answer;
        });

        // OrderDetailFragment.getOrderDetail: the order, with its lines and address.
        StandInServer.get("orders/%d/", (req, store) -> {
            JsonObject o = store.row("orders", req.group(0), "订单不存在");
            JsonObject answer = new JsonObject();
            answer.add("order", o);
            return answer;
        });

        // AddressListActivity.getPatientAddresses: the patient's delivery addresses.
        StandInServer.get("patients/%d/addresses/", (req, store) -> {
            JsonArray list = new JsonArray();
            // Resolving the patient first makes an unknown patient fail as patient() does, instead
            // of returning an empty list.
            for (JsonObject a : store.filter("addresses", "patient_pk", Store.num(PatientEndpoints.patient(store, req.group(0)), "pk"))) {
                list.add(a);
            }
            JsonObject answer = new JsonObject();
            answer.add("address_list", list);
            return answer;
        });

        // AddressDetailActivity.postAddressAdd: a new address of the patient.
        StandInServer.post("patients/%d/addresses/add/", (req, store) -> {
            JsonObject patient = PatientEndpoints.patient(store, req.group(0));
            // The mobile number is matched as sent, untrimmed, while the stored name, mobile and
            // address are trimmed.
            if (req.param("recipient_name").trim().isEmpty() || req.param("address").trim().isEmpty()
                    || !req.param("recipient_mobile").matches("1\\d{10}")) {
                throw new StandInServer.Failure(400, "incomplete address", "请填写收货人、正确的手机号和地址");
            }
            JsonObject a = new JsonObject();
            a.addProperty("patient_pk", Store.num(patient, "pk"));
            for (String key : new String[]{"recipient_name", "recipient_mobile", "address"}) {
                a.addProperty(key, req.param(key).trim());
            }
            store.insert("addresses", a);
            JsonObject answer = new JsonObject();
            answer.add("address", a);
            return answer;
        });

        // AddressListActivity.postPatientAddressDelete: the address is removed; orders keep their copy.
        StandInServer.post("addresses/%d/delete/", (req, store) -> {
            JsonObject a = store.row("addresses", req.group(0), "地址不存在");
            // The row is taken out of the list that table() returns, so later lookups no longer
            // find it.
            store.table("addresses").remove(a);
            return new JsonObject();
        });
    }

    /**
     * The shop of ShoppingFragment and CommodityFragment2 (nothing in the app opens them): the
     * commodities of table "qpg_commodities" by department and disease ("qpg_departments"), the
     * recommended ones as banners, favourites ("qpg_favorites") and the cart ("qpg_carts"). A
     * commodity's own page is the server's web page under wap/qpgshop/.
     */
    static void registerShop() {
        // ShoppingFragment.getPatientShoppingOptions: "all" (pk 0), then each department with its diseases.
        StandInServer.get("patients/%d/shop/options/", (req, store) -> {
            // The patient is only resolved, which checks the path's pk; the options are the same
            // for every patient.
            PatientEndpoints.patient(store, req.group(0));
            JsonArray objects = new JsonArray();
            JsonObject all = new JsonObject();
            // The synthetic "all departments" entry has pk 0, the value that the shop listing
            // below treats as no filter.
            all.addProperty("pk", 0);
            all.addProperty("name", "全部科室");
            all.add("diseases", new JsonArray());
            objects.add(all);
            for (JsonObject d : store.table("qpg_departments")) {
                objects.add(d);
            }
            JsonObject answer = new JsonObject();
            answer.add("objects", objects);
            return answer;
        });

        // ShoppingFragment.getPatientShoppingSpecials: page next_page (10 a page) of the commodities
        // of department_pk (0 or absent: all) and disease_pk (0: all), each as a special that opens
        // its page; meta names the department chosen.
        StandInServer.get("patients/%d/shop/", (req, store) -> {
            long patientPk = Store.num(PatientEndpoints.patient(store, req.group(0)), "pk");
            long department = DoctorEndpoints.number(req, "department_pk");
            long disease = DoctorEndpoints.number(req, "disease_pk");
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject c : store.table("qpg_commodities")) {
                // A 0 for department or disease disables that filter, so 0 and 0 list every
                // commodity. Unlike the qpgshop listing, is_enable is not checked.
                if ((department == 0 || Store.num(c, "department_pk") == department) && (disease == 0 || Store.num(c, "disease_pk") == disease)) {
                    found.add(c);
                }
            }
            // Pages are 1-based and clamped to at least 1. With 23 matches, page 2 holds items
            // 10-19 and has_next_page is true (23 > 20); page 3 holds 20-22 and has_next_page is
            // false.
            int page = (int) Math.max(1, DoctorEndpoints.number(req, "next_page"));
            JsonArray objects = new JsonArray();
            for (JsonObject c : found.subList(Math.min(found.size(), (page - 1) * 10), Math.min(found.size(), page * 10))) {
                objects.add(special(c, patientPk));
            }
            // When no department row has that pk, as for 0, meta reports department 0 with an
            // empty name.
            JsonObject d = store.find("qpg_departments", department);
            JsonObject meta = new JsonObject();
            meta.addProperty("current_page", page);
            meta.addProperty("has_next_page", found.size() > page * 10);
            meta.addProperty("department_pk", d == null ? 0 : department);
            meta.addProperty("department_name", d == null ? "" : Store.str(d, "name"));
            JsonObject answer = new JsonObject();
            answer.add("meta", meta);
            answer.add("objects", objects);
            return answer;
        });

        // CommodityFragment2.getQPGShopBannerCommodity: the recommended commodities as banners.
        StandInServer.get("qpgshop/activity/", (req, store) -> {
            // This listing reads patient_id without resolving the patient; the pk only goes into
            // each banner's url.
            long patientPk = DoctorEndpoints.number(req, "patient_id");
            JsonArray objects = new JsonArray();
            for (JsonObject c : store.table("qpg_commodities")) {
                if (c.get("is_recommend").getAsBoolean()) {
                    objects.add(special(c, patientPk));
                }
            }
            JsonObject answer = new JsonObject();
            answer.add("objects", objects);
            return answer;
        });

        // CommodityFragment2.getQPGShopCommodities: page page_num of page_size enabled commodities,
        // only the user's favourites when only_favorite is 1.
        StandInServer.get("qpgshop/commodities/", (req, store) -> {
            long user = DoctorEndpoints.number(req, "user_pk");
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject c : store.table("qpg_commodities")) {
                // Favourites are matched by the user_pk parameter against the favourite rows'
                // patient_pk.
                JsonObject favorite = favorite(store, user, Store.num(c, "pk"));
                if (c.get("is_enable").getAsBoolean() && (DoctorEndpoints.number(req, "only_favorite") == 0 || favorite != null)) {
                    // The copy carries is_favorite and favorite_ts without writing them into the
                    // stored commodity.
                    JsonObject o = c.deepCopy();
                    o.addProperty("is_favorite", favorite != null);
                    o.addProperty("favorite_ts", favorite == null ? 0 : Store.num(favorite, "ts"));
                    found.add(o);
                }
            }
            int page = (int) Math.max(1, DoctorEndpoints.number(req, "page_num"));
            // Both page and size are clamped to at least 1. Page 2 of size 5 slices items 5-9, and
            // has_next_page holds when more than 10 match.
            int size = (int) Math.max(1, DoctorEndpoints.number(req, "page_size"));
            JsonObject meta = new JsonObject();
            meta.addProperty("page_num", page);
            meta.addProperty("has_next_page", found.size() > page * size);
            JsonObject answer = new JsonObject();
            answer.add("meta", meta);
            answer.add("objects", Store.array(found.subList(Math.min(found.size(), (page - 1) * size), Math.min(found.size(), page * size))));
            return answer;
        });

        // CommodityFragment2/MallHomeFragment.getQPGShopCart: the patient's cart, its pieces and amount.
        StandInServer.get("qpgshop/cart/%d/", (req, store) -> {
            long patientPk = Store.num(PatientEndpoints.patient(store, req.group(0)), "pk");
            JsonArray list = new JsonArray();
            long amount = 0;
            int pieces = 0;
            for (JsonObject line : store.filter("qpg_carts", "patient_pk", patientPk)) {
                // The cart line's commodity_pk is looked up again here, and its current amount
                // prices the line.
                JsonObject c = store.find("qpg_commodities", Store.num(line, "commodity_pk"));
                JsonObject o = new JsonObject();
                o.addProperty("id", Store.num(line, "pk"));
                o.addProperty("item_id", Store.num(c, "pk"));
                o.addProperty("name", Store.str(c, "name"));
                o.addProperty("quantity", Store.num(line, "quantity"));
                o.addProperty("amount", Store.num(c, "amount"));
                o.addProperty("original_amount", Store.num(c, "original_amount"));
                o.addProperty("is_enable", c.get("is_enable").getAsBoolean());
                list.add(o);
                // amount sums price times quantity, and pieces sums quantities: lines of 2 × 3000
                // and 1 × 500 give amount 6500 and 3 pieces. Disabled commodities still count.
                amount += Store.num(c, "amount") * Store.num(line, "quantity");
                pieces += Store.num(line, "quantity");
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("amount", amount);
            answer.addProperty("commodity_num", pieces);
            answer.addProperty("cart_url", "wap/qpgshop/cart/" + patientPk + "/");
            answer.add("commodity_list", list);
            return answer;
        });
    }

    /**
     * Builds a banner from a commodity: its first carousel picture, or "" if none, and a link to
     * the commodity's web page that carries the patient's pk.
     */
    private static JsonObject special(JsonObject c, long patientPk) {
        JsonObject o = new JsonObject();
        o.addProperty("title", Store.str(c, "title"));
        o.addProperty("type", "COMMODITY");
        JsonArray pics = c.getAsJsonArray("carousel_pic_urls");
        o.addProperty("pic_url", pics.size() > 0 ? pics.get(0).getAsString() : "");
        o.addProperty("url", StandInServer.BASE_URL + "wap/qpgshop/commoditys/" + Store.num(c, "pk") + "/?patient_id=" + patientPk);
        return o;
    }

    /**
     * Returns the user's first favourite row for that commodity, or null when there is none.
     */
    private static JsonObject favorite(Store store, long user, long commodity) {
        for (JsonObject f : store.filter("qpg_favorites", "patient_pk", user)) {
            if (Store.num(f, "commodity_pk") == commodity) {
                return f;
            }
        }
        return null;
    }

    /**
     * False when the service is absent from service_dict or its enable flag is false.
     */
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
        // Both clinic-time tables store their pk in the same clinictime_pk column. The UFH flag
        // keeps schedule 3 and UFH time 3 from counting each other's bookings.
        boolean ufh = "ufh_clinictimes".equals(table);
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject a : store.filter("appointments", "clinictime_pk", Store.num(time, "pk"))) {
            // JsonObject equality compares contents, so a freshly built date object matches the
            // stored one field by field.
            if (a.get("is_ufh_appointment").getAsBoolean() == ufh && date(day).equals(a.get("appointment_date"))) {
                rows.add(a);
            }
        }
        return rows;
    }

    /**
     * Builds the date in the {year, month, day} object form that appointments store and the app
     * reads.
     */
    private static JsonObject date(LocalDate day) {
        JsonObject o = new JsonObject();
        o.addProperty("year", day.getYear());
        o.addProperty("month", day.getMonthValue());
        o.addProperty("day", day.getDayOfMonth());
        return o;
    }

    /** The {"year", "month", "day"} object that the app sends as text. */
    private static LocalDate day(String json) {
        // Any failure becomes a 400: bad JSON, a non-object value, a missing field, or an
        // impossible date such as month 13, which makes LocalDate.of throw.
        try {
            JsonObject o = JsonParser.parseString(json).getAsJsonObject();
            return LocalDate.of(o.get("year").getAsInt(), o.get("month").getAsInt(), o.get("day").getAsInt());
        } catch (RuntimeException e) {
            throw new StandInServer.Failure(400, "bad date " + json, "日期错误");
        }
    }

    /**
     * Combines the day with the clinic time's hour, at minute 0, and returns epoch seconds in the
     * server's default zone.
     */
    private static long ts(LocalDate day, JsonObject time) {
        return day.atTime((int) Store.num(time, "hour"), 0).atZone(ZoneId.systemDefault()).toEpochSecond();
    }

    private static String statusDesc(JsonObject a) {
        switch (Store.str(a, "status")) {
            case "NEW":
                return "待支付";
            case "PAD":
                return "已支付，等待医生确认";
            case "REV":
                return "等待医生确认";
            case "APV":
                return "医生已确认";
            // Every status other than the four above, DCL included, reads as refused by the
            // doctor.
            default:
                return "医生已拒绝";
        }
    }

    /** The appointment card's data, as Appoint and the conversation's APT row read it. */
    private static JsonObject appointCard(JsonObject a) {
        // Copies five booking fields unchanged, adds the pk under appointment_pk, and adds the
        // status text.
        JsonObject data = new JsonObject();
        data.addProperty("appointment_pk", Store.num(a, "pk"));
        for (String key : new String[]{"appointment_date", "timeslot_desc", "weekday_desc", "status", "patient_name"}) {
            data.add(key, a.get(key));
        }
        data.addProperty("status_desc", statusDesc(a));
        return data;
    }

    /** A card message of the patient to the doctor, stored in the conversation; the app has it from the answer. */
    private static JsonObject card(Store store, JsonObject patient, JsonObject doctor, String type, String text, JsonObject data) {
        // Builds the card message: from_user and actual_sender both name the patient, to_user is
        // "doc_" plus the doctor's pk (doctor 4 gives "doc_4"), and data is kept as JSON text
        // rather than an object.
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
        // mpk is set after the insert because it is built from the pk that insert assigns, e.g.
        // "msg_15".
        m.addProperty("mpk", "msg_" + Store.num(m, "pk"));
        return m;
    }

    /**
     * Fetches one drug by pk through store.row, shared by the detail, order and doctor-drug
     * lookups.
     */
    private static JsonObject drug(Store store, long pk) {
        return store.row("drugs", pk, "药品不存在");
    }

    /** A drug as the lists read it: item_pk, item_name, pic (its first picture), item_type. */
    private static JsonObject drugRow(JsonObject d) {
        JsonObject o = new JsonObject();
        o.addProperty("item_pk", Store.num(d, "pk"));
        o.addProperty("item_name", Store.str(d, "item_name"));
        JsonArray pics = d.getAsJsonArray("pics");
        o.addProperty("pic", pics != null && pics.size() > 0 ? pics.get(0).getAsString() : "");
        o.addProperty("item_type", Store.str(d, "item_type"));
        return o;
    }

    /**
     * Walks the doctor's doctor_drugs rows in stored order, keeps those whose common flag equals
     * the argument, and turns each named drug into its list form.
     */
    private static JsonArray doctorDrugs(Store store, JsonObject doctor, boolean common) {
        JsonArray list = new JsonArray();
        for (JsonObject dd : store.filter("doctor_drugs", "doctor_pk", Store.num(doctor, "pk"))) {
            if (dd.get("common").getAsBoolean() == common) {
                list.add(drugRow(drug(store, Store.num(dd, "drug_pk"))));
            }
        }
        return list;
    }
}
