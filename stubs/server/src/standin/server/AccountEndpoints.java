// Stand-in for the app's server: the patient's rewards (scores, steps, apples, redeem codes),
// feedback and share logs. Not the real server.
package standin.server;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

final class AccountEndpoints {

    static void register() {
        // MyAccountActivity / MyScoresActivity: the total of the patient's score records and the
        // packages that exchange points for apples.
        StandInServer.get("patients/%d/score/", (req, store) -> {
            JsonObject patient = PatientEndpoints.patient(store, req.group(0));
            JsonObject answer = new JsonObject();
            answer.addProperty("total_score", totalScore(store, patient));
            answer.add("score_exchange_packages", Store.array(store.table("score_exchange_packages")));
            return answer;
        });

        // MyScoresActivity.postScoresExchangeApples: spends "score" points on "gift_amount" apples
        // of a package; 400 when the points do not reach.
        StandInServer.post("patients/%d/score/exchange/", (req, store) -> {
            JsonObject patient = PatientEndpoints.patient(store, req.group(0));
            long score = Long.parseLong(req.param("score"));
            long apples = Long.parseLong(req.param("gift_amount"));
            JsonObject pack = null;
            for (JsonObject p : store.table("score_exchange_packages")) {
                if (Store.num(p, "score") == score && Store.num(p, "gift_amount") == apples) {
                    pack = p;
                }
            }
            if (pack == null) {
                throw new StandInServer.Failure(404, "no package of " + apples + " apples for " + score, "没有这个兑换项");
            }
            if (totalScore(store, patient) < score) {
                throw new StandInServer.Failure(400, "not enough score", "积分不够");
            }
            addScore(store, patient, "兑换" + apples + "个苹果", score, true);
            addApples(store, patient, "积分兑换", score + "积分兑换", apples);
            JsonObject answer = new JsonObject();
            answer.addProperty("total_score", totalScore(store, patient));
            return answer;
        });

        // ScoreDetailsActivity: the patient's score records, newest first, page_size of them
        // before before_pk (0: the newest); meta.before_pk is where the next page starts.
        StandInServer.get("patients/%d/score/details/", (req, store) ->
                page(store, "score_records", PatientEndpoints.patient(store, req.group(0)), req, "before_pk"));

        // MyStepActivity: how many points yesterday's steps (sent as "steps", for the day that
        // starts at generated_ts) bring, and whether that day was exchanged already.
        StandInServer.get("patients/%d/steps/exchangeable_score/", (req, store) -> {
            JsonObject patient = PatientEndpoints.patient(store, req.group(0));
            JsonObject answer = new JsonObject();
            answer.addProperty("has_exchanged", stepExchange(store, patient, Long.parseLong(req.param("generated_ts"))) != null);
            answer.addProperty("score", stepScore(store, Long.parseLong(req.param("steps"))));
            return answer;
        });

        // MyStepActivity.postScoreExchange: yesterday's "steps" become points, once a day.
        StandInServer.post("patients/%d/steps/exchange_score/", (req, store) -> {
            JsonObject patient = PatientEndpoints.patient(store, req.group(0));
            long steps = Long.parseLong(req.param("steps"));
            long day = yesterday();
            if (stepExchange(store, patient, day) != null) {
                throw new StandInServer.Failure(400, "steps of " + day + " exchanged already", "昨日步数已兑换");
            }
            long score = stepScore(store, steps);
            if (score <= 0) {
                throw new StandInServer.Failure(400, "too few steps: " + steps, "步数太少，不能兑换积分");
            }
            JsonObject row = new JsonObject();
            row.addProperty("patient_pk", Store.num(patient, "pk"));
            row.addProperty("generated_ts", day);
            row.addProperty("steps", steps);
            row.addProperty("score", score);
            store.insert("step_exchanges", row);
            addScore(store, patient, "步数兑换（" + steps + "步）", score, false);
            JsonObject answer = new JsonObject();
            answer.addProperty("score", score);
            answer.addProperty("total_score", totalScore(store, patient));
            return answer;
        });

        // BuyGiftsActivity: the apple packages on sale; prices in fen, origin_price only where
        // the package is reduced.
        StandInServer.get("patients/%d/giftsalepackages/", (req, store) -> {
            PatientEndpoints.patient(store, req.group(0));
            JsonObject answer = new JsonObject();
            answer.add("objects", Store.array(store.table("gift_sale_packages")));
            return answer;
        });

        // BuyGiftsActivity.postGenPrePay: an unpaid order for a package and the WeChat prepay
        // fields; the apples come only with a payment, which never arrives here.
        StandInServer.post("patients/%d/app_no_mch_purchase/gifts/", (req, store) -> {
            JsonObject patient = PatientEndpoints.patient(store, req.group(0));
            JsonObject pack = store.findBy("gift_sale_packages", "package_id", req.param("package_id"));
            if (pack == null) {
                throw new StandInServer.Failure(404, "no package " + req.param("package_id"), "没有这个苹果套餐");
            }
            JsonObject order = new JsonObject();
            order.addProperty("patient_pk", Store.num(patient, "pk"));
            order.addProperty("package_id", Store.num(pack, "package_id"));
            order.addProperty("amount", Store.num(pack, "amount"));
            order.addProperty("price", Store.num(pack, "package_price"));
            order.addProperty("out_trade_no", "GFT" + UUID.randomUUID().toString().replace("-", ""));
            order.addProperty("paid", false);
            order.addProperty("ts", Store.nowTs());
            store.insert("gift_orders", order);
            JsonObject answer = new JsonObject();
            answer.addProperty("out_trade_no", Store.str(order, "out_trade_no"));
            answer.addProperty("partnerid", "");
            answer.addProperty("prepayid", "prepay_" + Store.num(order, "pk"));
            answer.addProperty("noncestr", UUID.randomUUID().toString().replace("-", ""));
            answer.addProperty("timestamp", String.valueOf(Store.nowTs()));
            answer.addProperty("package", "Sign=WXPay");
            answer.addProperty("sign", "");
            return answer;
        });

        // MyAppleRecordHistoryFragment: the patient's apple records, newest first, before
        // before_pk; meta.next_pk is 0 on the last page.
        StandInServer.get("patients/%d/gifts/account/", (req, store) ->
                page(store, "gift_records", PatientEndpoints.patient(store, req.group(0)), req, "next_pk"));

        // RedeemFragment: a redeem code, used once, brings its apples.
        StandInServer.post("patients/%d/redeem/", (req, store) -> {
            JsonObject patient = PatientEndpoints.patient(store, req.group(0));
            JsonObject code = store.findBy("redeem_codes", "code", req.param("code").trim());
            if (code == null) {
                throw new StandInServer.Failure(404, "no redeem code " + req.param("code"), "兑换码不存在");
            }
            if (Store.num(code, "used_by") != 0) {
                throw new StandInServer.Failure(400, "redeem code used", "兑换码已使用");
            }
            code.addProperty("used_by", Store.num(patient, "pk"));
            addApples(store, patient, "兑换码", Store.str(code, "code"), Store.num(code, "gift_amount"));
            return new JsonObject();
        });

        // FeedBackFragment: keeps the feedback of a user.
        StandInServer.post("feedbacks/add/", (req, store) -> {
            if (req.param("feedback").trim().isEmpty()) {
                throw new StandInServer.Failure(400, "feedback is empty", "反馈内容不能为空");
            }
            JsonObject row = new JsonObject();
            row.addProperty("user_type", req.param("user_type"));
            row.addProperty("user_id", Long.parseLong(req.param("user_id")));
            row.addProperty("feedback", req.param("feedback"));
            row.addProperty("ts", Store.nowTs());
            store.insert("feedbacks", row);
            return new JsonObject();
        });

        // SharedLog.sharedLog: what was shared, by whom, where (the type is the path's %s).
        StandInServer.post("shared_log/%s/create/", (req, store) -> {
            JsonObject row = new JsonObject();
            row.addProperty("shared_type", req.groups.get(0));
            for (String key : req.params.keySet()) {
                row.addProperty(key, req.param(key));
            }
            store.insert("shared_logs", row);
            return new JsonObject();
        });
    }

    /** The points that a day's steps bring: one for each steps_per_score steps. */
    private static long stepScore(Store store, long steps) {
        return steps / store.settings.get("steps_per_score").getAsLong();
    }

    private static JsonObject stepExchange(Store store, JsonObject patient, long day) {
        for (JsonObject row : store.filter("step_exchanges", "patient_pk", Store.num(patient, "pk"))) {
            if (Store.num(row, "generated_ts") == day) {
                return row;
            }
        }
        return null;
    }

    /** The start of yesterday, in seconds, as MyStepActivity sends it. */
    private static long yesterday() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DATE, -1);
        return c.getTimeInMillis() / 1000;
    }

    static long totalScore(Store store, JsonObject patient) {
        long total = 0;
        for (JsonObject row : store.filter("score_records", "patient_pk", Store.num(patient, "pk"))) {
            total += row.get("is_expenditure").getAsBoolean() ? -Store.num(row, "score") : Store.num(row, "score");
        }
        return total;
    }

    private static void addScore(Store store, JsonObject patient, String title, long score, boolean spent) {
        JsonObject row = new JsonObject();
        row.addProperty("patient_pk", Store.num(patient, "pk"));
        row.addProperty("title", title);
        row.addProperty("score", score);
        row.addProperty("is_expenditure", spent);
        row.addProperty("ts", Store.nowTs());
        store.insert("score_records", row);
    }

    /** Apples into the patient's account, with their record. */
    static void addApples(Store store, JsonObject patient, String title, String remark, long amount) {
        patient.addProperty("gift_amount", Store.num(patient, "gift_amount") + amount);
        JsonObject row = new JsonObject();
        row.addProperty("patient_pk", Store.num(patient, "pk"));
        row.addProperty("title", title);
        row.addProperty("remark", remark);
        row.addProperty("amount", amount);
        row.addProperty("is_expenditure", false);
        row.addProperty("ts", Store.nowTs());
        store.insert("gift_records", row);
    }

    /** A page of the patient's rows of a table, newest first, before the pk "before_pk" (0: the newest). */
    private static JsonObject page(Store store, String table, JsonObject patient, Request req, String nextKey) {
        long before = req.has("before_pk") ? Long.parseLong(req.param("before_pk")) : 0;
        int size = req.has("page_size") ? Integer.parseInt(req.param("page_size")) : 20;
        List<JsonObject> rows = new ArrayList<>();
        List<JsonObject> mine = store.filter(table, "patient_pk", Store.num(patient, "pk"));
        mine.sort((a, b) -> Long.compare(Store.num(b, "pk"), Store.num(a, "pk")));
        for (JsonObject row : mine) {
            if (before == 0 || Store.num(row, "pk") < before) {
                rows.add(row);
            }
        }
        boolean more = rows.size() > size;
        rows = rows.subList(0, Math.min(size, rows.size()));
        JsonObject meta = new JsonObject();
        meta.addProperty("has_next_page", more);
        meta.addProperty(nextKey, more ? Store.num(rows.get(rows.size() - 1), "pk") : 0);
        JsonObject answer = new JsonObject();
        answer.add("meta", meta);
        answer.add("objects", Store.array(rows));
        return answer;
    }

    private AccountEndpoints() {
    }
}
