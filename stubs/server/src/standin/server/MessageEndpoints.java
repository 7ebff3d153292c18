// Stand-in for the app's server: the patient's conversations with doctors (new messages and their
// acknowledgement, a conversation's history, sending, the message charge), the gift summary and
// the rows the message list asks for on open. Not the real server.
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A message row is {pk, mpk "msg_pk", type, from_user, to_user, actual_sender, text, data, ts,
 * delivered}; users are named "pat_1", "doc_2" as the app names them. "delivered" tells whether
 * the patient's app has the message: new messages are those it has not, until it acknowledges them.
 */
final class MessageEndpoints {

    static void register() {
        // MessageIOAgent.get (MainActivity, ConversationListFragment, ConversationDetailFragment):
        // the patient's messages the app does not have yet, oldest first, as "objects".
        StandInServer.get("patients/%d/messages/v2/", (req, store) -> {
            String user = user(PatientEndpoints.patient(store, req.group(0)));
            JsonArray objects = new JsonArray();
            for (JsonObject m : store.table("messages")) {
                if (involves(m, user) && !(m.has("delivered") && m.get("delivered").getAsBoolean())) {
                    objects.add(m);
                }
            }
            JsonObject answer = new JsonObject();
            answer.add("objects", objects);
            return answer;
        });

        // KKHHttpRepository.ackMessage: the app has every message of the patient up to mpk.
        StandInServer.post("patients/%d/ack_messages/", (req, store) -> {
            String user = user(PatientEndpoints.patient(store, req.group(0)));
            long upTo = pkOf(req.param("mpk"));
            for (JsonObject m : store.table("messages")) {
                if (involves(m, user) && Store.num(m, "pk") <= upTo) {
                    m.addProperty("delivered", true);
                }
            }
            return new JsonObject();
        });

        // MessageIOAgent.getHistoryByPk (ConversationDetailFragment.loadMessageHistory): the
        // page_size messages between the patient and the doctor before before_pk (0: the latest),
        // oldest first; meta.has_next_page when older ones remain.
        StandInServer.get("messages/from_users/%d/to_users/%d/history/", (req, store) -> {
            String patient = user(PatientEndpoints.patient(store, req.group(0)));
            String doctor = "doc_" + Store.num(doctor(store, req.group(1)), "pk");
            long before = DoctorEndpoints.number(req, "before_pk");
            int pageSize = (int) (req.has("page_size") ? DoctorEndpoints.number(req, "page_size") : 20);
            List<JsonObject> older = new ArrayList<>();
            for (JsonObject m : store.table("messages")) {
                if (involves(m, patient) && involves(m, doctor) && (before == 0 || Store.num(m, "pk") < before)) {
                    older.add(m);
                }
            }
            older.sort((a, b) -> Long.compare(Store.num(a, "pk"), Store.num(b, "pk")));
            JsonObject meta = new JsonObject();
            meta.addProperty("has_next_page", older.size() > pageSize);
            JsonObject answer = new JsonObject();
            answer.add("meta", meta);
            answer.add("objects", Store.array(older.subList(Math.max(0, older.size() - pageSize), older.size())));
            return answer;
        });

        // ConversationDetailFragment.postSendMessage: a text (charged as the check says), a gift or
        // a picture (multipart) to to_user; answers the new mpk and ts, and the check for the next one.
        StandInServer.post("patients/%d/add_message/", (req, store) -> {
            if (req.param("to_user").startsWith("grp_")) {
                return GroupEndpoints.send(req, store);
            }
            return send(req, store, false);
        });

        // ConversationDetailFragment.postSendMessage of a medical record (MedicalRecordsActivity's
        // text and pictures): sent as add_message sends, never charged.
        StandInServer.post("patients/%d/send_medical_record/", (req, store) -> send(req, store, true));

        // MySettingsActivity (MessageIOAgent.getAllHistoryMsg): all the patient's messages after pk "after".
        StandInServer.get("patients/%d/messages/", (req, store) -> {
            String user = user(PatientEndpoints.patient(store, req.group(0)));
            long after = DoctorEndpoints.number(req, "after");
            JsonArray objects = new JsonArray();
            for (JsonObject m : store.table("messages")) {
                if (involves(m, user) && Store.num(m, "pk") > after) {
                    objects.add(m);
                }
            }
            JsonObject answer = new JsonObject();
            answer.add("objects", objects);
            return answer;
        });

        // MessageServer.notifyMessageDelivered and Message.notifyMessageRead: the messages of
        // id_list ("[12, 15]") reached the app, or were read there.
        StandInServer.post("messages/ack/", (req, store) -> mark(store, req.param("id_list"), "delivered"));
        StandInServer.post("messages/ack/read/", (req, store) -> mark(store, req.param("id_list"), "read"));

        // DownloadBitmapTask, DownLoadVoiceTask: a fresh address for a picture or voice file whose
        // address no longer loads; the stand-in's own files keep theirs.
        StandInServer.post("refreshpicurl/", (req, store) -> {
            String url = req.param("url");
            int media = url.indexOf(Store.MEDIA);
            String path = media < 0 ? "" : url.substring(media).replaceAll("\\?.*", "");
            if (!store.media.containsKey(path)) {
                throw new StandInServer.Failure(404, "no such file: " + url, "图片不存在");
            }
            JsonObject fresh = new JsonObject();
            fresh.addProperty("url", StandInServer.BASE_URL + path);
            JsonObject answer = new JsonObject();
            answer.add("url", fresh);
            return answer;
        });

        // ConversationDetailFragment.getArticleDetail (an article card): the article, read once more by uid.
        StandInServer.get("articles/%d/", (req, store) -> {
            JsonObject article = store.row("articles", req.group(0), "文章已删除");
            article.addProperty("browse_count", Store.num(article, "browse_count") + 1);
            if (Store.str(article, "article_url").isEmpty()) {
                article.addProperty("article_url", StandInServer.BASE_URL + "wap/articles/" + req.group(0) + "/");
            }
            JsonObject answer = new JsonObject();
            answer.add("article", article);
            return answer;
        });

        // FastAppleActivity, FasterMessagePaymentActivity: the flash gifts (amount and fee, in
        // apples, or in yuan for a paid urgent message).
        StandInServer.get("patients/%d/gifts/flash_gifts/", (req, store) -> {
            PatientEndpoints.patient(store, req.group(0));
            JsonObject answer = new JsonObject();
            answer.add("objects", Store.array(store.table("flash_gifts")));
            return answer;
        });

        // FastAppleActivity.sendFlashGifts: pays amount and fee in apples and gives the doctor a
        // flash gift (FGT) at once; 4001 when the apples are too few.
        StandInServer.post("patients/%d/gifts/send_flash_gift/", (req, store) -> {
            JsonObject patient = PatientEndpoints.patient(store, req.group(0));
            JsonObject doctor = doctor(store, DoctorEndpoints.number(req, "doctor_pk"));
            JsonObject gift = store.find("flash_gifts", DoctorEndpoints.number(req, "flash_gift_pk"));
            if (gift == null) {
                throw new StandInServer.Failure(400, "no flash gift " + req.param("flash_gift_pk"), "该闪电苹果已下架");
            }
            long cost = Store.num(gift, "amount") + Store.num(gift, "fee");
            if (Store.num(patient, "gift_amount") < cost) {
                throw new StandInServer.Failure(400, 4001, "not enough gifts for " + cost, "苹果不足");
            }
            pay(patient, cost);
            JsonObject data = new JsonObject();
            data.addProperty("gift_amount", Store.num(gift, "amount"));
            data.addProperty("gift_transaction_status", "SNT");
            data.addProperty("gift_expired_ts", Store.nowTs() + 15 * 60);
            JsonObject m = new JsonObject();
            m.addProperty("type", "FGT");
            m.addProperty("from_user", user(patient));
            m.addProperty("to_user", "doc_" + Store.num(doctor, "pk"));
            m.addProperty("actual_sender", user(patient));
            m.addProperty("text", "[礼物]");
            m.addProperty("data", data.toString());
            deliver(store, m);
            JsonObject answer = new JsonObject();
            answer.addProperty("mpk", Store.str(m, "mpk"));
            answer.addProperty("ts", Store.num(m, "ts"));
            answer.addProperty("gift_expired_ts", Store.num(data, "gift_expired_ts"));
            return answer;
        });

        // FasterMessagePaymentActivity.postPaymentPingppCharge: an unpaid urgent message order
        // for the doctor, at the first flash gift's amount and fee in yuan, and its Ping++ charge.
        StandInServer.post("patients/%d/messages/send_urgent_msg/", (req, store) -> {
            JsonObject patient = PatientEndpoints.patient(store, req.group(0));
            JsonObject doctor = doctor(store, DoctorEndpoints.number(req, "doctor_pk"));
            if (!req.param("channel").matches("wx|alipay")) {
                throw new StandInServer.Failure(400, "no channel " + req.param("channel"), "请选择支付方式");
            }
            List<JsonObject> gifts = store.table("flash_gifts");
            long yuan = gifts.isEmpty() ? 0 : Store.num(gifts.get(0), "amount") + Store.num(gifts.get(0), "fee");
            JsonObject order = new JsonObject();
            order.addProperty("patient_pk", Store.num(patient, "pk"));
            order.addProperty("doctor_pk", Store.num(doctor, "pk"));
            order.addProperty("channel", req.param("channel"));
            order.addProperty("amount", yuan);
            order.addProperty("paid", false);
            order.addProperty("ts", Store.nowTs());
            store.insert("urgent_messages", order);
            JsonObject charge = new JsonObject();
            charge.addProperty("id", "ch_urgent_" + Store.num(order, "pk"));
            charge.addProperty("object", "charge");
            charge.addProperty("order_no", "urgent_" + Store.num(order, "pk"));
            charge.addProperty("channel", req.param("channel"));
            charge.addProperty("amount", yuan * 100);
            charge.addProperty("currency", "cny");
            charge.addProperty("subject", "加快回复");
            charge.addProperty("paid", false);
            return charge;
        });

        // ConversationDetailFragment.checkMessageCharge: status_code and need_amount of the next text.
        StandInServer.post("doctors/%d/message_charge/check/", (req, store) -> {
            JsonObject doctor = doctor(store, req.group(0));
            JsonObject answer = new JsonObject();
            answer.addProperty("status_code", chargeStatus(store, PatientEndpoints.patient(store, DoctorEndpoints.number(req, "patient_pk")), doctor));
            answer.addProperty("need_amount", msgAmount(doctor));
            return answer;
        });

        // ConversationDetailFragment.postMessageChargeAgree: the patient agrees to the current price.
        StandInServer.post("doctors/%d/message_charge/agree/", (req, store) -> {
            JsonObject doctor = doctor(store, req.group(0));
            JsonObject patient = PatientEndpoints.patient(store, DoctorEndpoints.number(req, "patient_pk"));
            JsonObject row = agreement(store, patient, doctor);
            if (row == null) {
                row = new JsonObject();
                row.addProperty("patient_pk", Store.num(patient, "pk"));
                row.addProperty("doctor_pk", Store.num(doctor, "pk"));
                store.insert("message_charge_agreements", row);
            }
            row.addProperty("amount", msgAmount(doctor));
            return new JsonObject();
        });

        // ConversationDetailFragment.getGiftSenderQuantity: how many patients sent the doctor gifts.
        StandInServer.get("doctors/%d/gift_sent_user/count/", (req, store) -> {
            String doctor = "doc_" + Store.num(doctor(store, req.group(0)), "pk");
            Set<String> senders = new HashSet<>();
            for (JsonObject m : store.table("messages")) {
                if (doctor.equals(Store.str(m, "to_user")) && Store.str(m, "type").matches("GFT|FGT")) {
                    senders.add(Store.str(m, "from_user"));
                }
            }
            JsonObject count = new JsonObject();
            count.addProperty("gift_id", 1);
            count.addProperty("from_user_count", senders.size());
            JsonArray objects = new JsonArray();
            objects.add(count);
            JsonObject answer = new JsonObject();
            answer.add("objects", objects);
            return answer;
        });

        // DoctorDetailModel.postAddConversation: opens (once) the patient's conversation with the doctor.
        StandInServer.post("conversations/add/", (req, store) -> {
            JsonObject patient = PatientEndpoints.patient(store, DoctorEndpoints.number(req, "patient_pk"));
            JsonObject doctor = doctor(store, DoctorEndpoints.number(req, "doctor_pk"));
            JsonObject row = null;
            for (JsonObject c : store.filter("conversations", "patient_pk", Store.num(patient, "pk"))) {
                if (Store.num(c, "doctor_pk") == Store.num(doctor, "pk")) {
                    row = c;
                }
            }
            if (row == null) {
                row = new JsonObject();
                row.addProperty("patient_pk", Store.num(patient, "pk"));
                row.addProperty("doctor_pk", Store.num(doctor, "pk"));
                row.addProperty("ts", Store.nowTs());
                store.insert("conversations", row);
            }
            return row;
        });

        // ConversationListFragment.getDutyroomItem: the duty office's latest message to the
        // patient (text, ts, has_new); blank when there is none.
        StandInServer.get("patients/%d/duty_office/messages/latest/", (req, store) -> {
            JsonObject latest = new JsonObject();
            for (JsonObject m : store.filter("duty_office_messages", "patient_pk", Store.num(PatientEndpoints.patient(store, req.group(0)), "pk"))) {
                if (Store.num(m, "ts") >= Store.num(latest, "ts")) {
                    latest = m;
                }
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("text", Store.str(latest, "text"));
            answer.addProperty("ts", Store.num(latest, "ts"));
            answer.addProperty("has_new", latest.has("read") && !latest.get("read").getAsBoolean());
            return answer;
        });

        // MainActivity.getGiftSummary, KKHHttpRepository.getGiftSummary: the patient's gifts ("apples").
        StandInServer.get("patients/%d/gifts/summary/", (req, store) -> {
            JsonObject patient = PatientEndpoints.patient(store, req.group(0));
            JsonObject gifts = new JsonObject();
            gifts.addProperty("account_amount", Store.num(patient, "gift_amount"));
            gifts.addProperty("returned_amount", Store.num(patient, "returned_gift_amount"));
            JsonArray list = new JsonArray();
            list.add(gifts);
            JsonObject answer = new JsonObject();
            answer.add("account_gifts", list);
            return answer;
        });
    }

    private static JsonObject send(Request req, Store store, boolean medicalRecord) {
        JsonObject patient = PatientEndpoints.patient(store, req.group(0));
        JsonObject doctor = doctor(store, doctorPk(req.param("to_user")));
        JsonObject m = new JsonObject();
        m.addProperty("type", req.param("type"));
        m.addProperty("from_user", user(patient));
        m.addProperty("to_user", req.param("to_user"));
        m.addProperty("actual_sender", user(patient));
        int amount = msgAmount(doctor);
        JsonObject answer = new JsonObject();
        if ("TXT".equals(req.param("type"))) {
            if (req.param("text").trim().isEmpty()) {
                throw new StandInServer.Failure(400, "blank text", "消息不能为空");
            }
            int status = medicalRecord ? 101 : chargeStatus(store, patient, doctor);
            if (status == 500) {
                throw new StandInServer.Failure(403, "MSG is off for doctor " + Store.num(doctor, "pk"), "医生未开启图文咨询服务");
            } else if (status == 400 || status == 401) {
                throw new StandInServer.Failure(403, "the charge is not agreed: " + status, "请先同意图文咨询收费");
            } else if (status == 402) {
                throw new StandInServer.Failure(403, "not enough gifts", "苹果不足");
            }
            int charged = status == 102 ? amount : 0;
            pay(patient, charged);
            m.addProperty("text", req.param("text"));
            m.addProperty("data", charged > 0 ? "{\"charge_amount\":" + charged + "}" : "");
        } else if ("GFT".equals(req.param("type"))) {
            // a gift waits for the doctor's answer until it expires, two days on
            int gift = (int) DoctorEndpoints.number(req, "amount");
            if (gift <= 0 || Store.num(patient, "gift_amount") < gift) {
                throw new StandInServer.Failure(403, "not enough gifts for " + gift, "苹果不足");
            }
            pay(patient, gift);
            JsonObject data = new JsonObject();
            data.addProperty("gift_amount", gift);
            data.addProperty("gift_transaction_status", "PEG");
            data.addProperty("gift_expired_ts", Store.nowTs() + 2 * 24 * 3600);
            m.addProperty("text", "[礼物]");
            m.addProperty("data", data.toString());
            answer.addProperty("gift_expired_ts", Store.num(data, "gift_expired_ts"));
        } else if ("PIC".equals(req.param("type")) && !req.files.isEmpty()) {
            Map.Entry<String, byte[]> file = req.files.entrySet().iterator().next();
            String path = Store.MEDIA + "messages/" + Store.num(patient, "pk") + "/pic_" + System.currentTimeMillis() + ".jpg";
            store.media.put(path, file.getValue());
            JsonObject pic = new JsonObject();
            pic.addProperty("pic", StandInServer.BASE_URL + path);
            pic.addProperty("pic_thumbnail", StandInServer.BASE_URL + path);
            m.addProperty("text", "[图片]");
            m.addProperty("data", pic.toString());
        } else {
            throw new StandInServer.Failure(400, "cannot send type " + req.param("type"), "暂不支持该消息");
        }
        m.addProperty("medical_record", medicalRecord);
        JsonObject row = deliver(store, m);
        answer.addProperty("mpk", Store.str(row, "mpk"));
        answer.addProperty("ts", Store.num(row, "ts"));
        answer.addProperty("next_status_code", chargeStatus(store, patient, doctor));
        answer.addProperty("next_need_amount", amount);
        return answer;
    }

    /** Sets flag on the messages whose pk id_list ("[12, 15]") names. */
    private static JsonObject mark(Store store, String idList, String flag) {
        for (String id : idList.replaceAll("[\\[\\] ]", "").split(",")) {
            JsonObject m = id.isEmpty() ? null : store.find("messages", Long.parseLong(id));
            if (m != null) {
                m.addProperty(flag, true);
            }
        }
        return new JsonObject();
    }

    /** Stores a message that the patient's app already has (it sent it), with its mpk and ts. */
    static JsonObject deliver(Store store, JsonObject m) {
        m.addProperty("ts", Store.nowTs());
        m.addProperty("delivered", true);
        store.insert("messages", m);
        m.addProperty("mpk", "msg_" + Store.num(m, "pk"));
        return m;
    }

    /** Takes gifts ("apples") from the patient's account. */
    static void pay(JsonObject patient, long gifts) {
        patient.addProperty("gift_amount", Store.num(patient, "gift_amount") - gifts);
    }

    /**
     * ConversationDetailFragment's codes: 500 the doctor's message service is off, 101 free, 401
     * not agreed to the price, 400 the price changed since the agreement, 402 too few gifts, 102
     * charged and payable.
     */
    static int chargeStatus(Store store, JsonObject patient, JsonObject doctor) {
        JsonObject msg = doctor.getAsJsonObject("service_dict").getAsJsonObject("MSG");
        if (msg == null || !msg.get("enable").getAsBoolean()) {
            return 500;
        }
        int amount = msgAmount(doctor);
        if (amount == 0) {
            return 101;
        }
        JsonObject agreed = agreement(store, patient, doctor);
        if (agreed == null) {
            return 401;
        }
        if (Store.num(agreed, "amount") != amount) {
            return 400;
        }
        return Store.num(patient, "gift_amount") < amount ? 402 : 102;
    }

    private static int msgAmount(JsonObject doctor) {
        JsonObject msg = doctor.getAsJsonObject("service_dict").getAsJsonObject("MSG");
        return msg == null ? 0 : (int) Store.num(msg, "gift_amount");
    }

    private static JsonObject agreement(Store store, JsonObject patient, JsonObject doctor) {
        for (JsonObject a : store.filter("message_charge_agreements", "patient_pk", Store.num(patient, "pk"))) {
            if (Store.num(a, "doctor_pk") == Store.num(doctor, "pk")) {
                return a;
            }
        }
        return null;
    }

    /** A doctor, or the app's customer service (res/values/config.xml kkh_service_pk), which no search lists. */
    static JsonObject doctor(Store store, long pk) {
        JsonObject service = store.find("service_accounts", pk);
        return service != null ? service : DoctorEndpoints.doctor(store, pk);
    }

    static String user(JsonObject patient) {
        return "pat_" + Store.num(patient, "pk");
    }

    private static boolean involves(JsonObject m, String user) {
        return user.equals(Store.str(m, "from_user")) || user.equals(Store.str(m, "to_user"));
    }

    /** The number of "msg_12"; 0 for anything else. */
    private static long pkOf(String mpk) {
        return mpk.matches("[a-z]+_\\d+") ? Long.parseLong(mpk.substring(mpk.indexOf('_') + 1)) : 0;
    }

    /** The doctor of "doc_2"; only doctors are written to here. */
    private static long doctorPk(String user) {
        if (!user.matches("doc_\\d+")) {
            throw new StandInServer.Failure(400, "not a doctor: " + user, "收信人不正确");
        }
        return Long.parseLong(user.substring(4));
    }

    private MessageEndpoints() {
    }
}
