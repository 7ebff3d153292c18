// Stand-in for the app's server: the mall's delivery addresses, postage, orders (create from the
// cart, pay, list, buy again), the shipment tracking and recharges. Not the real server.
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Tables: "shop_addresses" (id_address is the pk, u_kkid the user), "shop_orders" (id_order is
 * the pk; current_state 1 unpaid, 2 paid and not yet received, 4 complete, 5 cancelled; each line
 * of order_product_list keeps its product_kkid, combination, quantity and prices), "shop_logistics"
 * (the tracking of a shipment number) and "recharges" (paid 1 once the payment came in). The
 * payment channels wx and alipay answer a Ping++ charge that the billing stand-in leaves unpaid;
 * qpg pays from the user's shop balance.
 */
final class ShopOrderEndpoints {

    static void register() {
        // ShoppingOrderDetailActivity, ShopAddressListActivity: the user's addresses (AddressBean).
        StandInServer.post("shop/v2/order/listaddress/", (req, store) -> {
            JsonArray list = new JsonArray();
            for (JsonObject a : addresses(store, ShopEndpoints.user(req, store))) {
                list.add(address(a));
            }
            return ShopEndpoints.ok(list);
        });

        // ShopAddressSelectActivity: a new address; is_default 1 makes it the only default.
        StandInServer.post("shop/v2/order/createaddress/", (req, store) -> {
            JsonObject user = ShopEndpoints.user(req, store);
            JsonObject a = new JsonObject();
            a.addProperty("u_kkid", Store.str(user, "kkid"));
            store.insert("shop_addresses", a);
            return ShopEndpoints.ok(address(edit(store, user, a, req)));
        });

        // ShopAddressSelectActivity: changes the address id_address.
        StandInServer.post("shop/v2/order/addressedit/", (req, store) -> {
            JsonObject user = ShopEndpoints.user(req, store);
            return ShopEndpoints.ok(address(edit(store, user, ownAddress(store, user, req), req)));
        });

        // ShopAddressSelectActivity.postDefaultAddress: makes id_address the default.
        StandInServer.post("shop/v2/order/setdefaultaddress", (req, store) -> {
            JsonObject user = ShopEndpoints.user(req, store);
            JsonObject a = ownAddress(store, user, req);
            makeDefault(store, user, a);
            return ShopEndpoints.ok(address(a));
        });

        // ShopAddressListActivity: deletes the address id_address.
        StandInServer.post("shop/v2/order/deleteaddress/", (req, store) -> {
            JsonObject user = ShopEndpoints.user(req, store);
            store.table("shop_addresses").remove(ownAddress(store, user, req));
            return ShopEndpoints.ok(new JsonObject());
        });

        // ShoppingOrderDetailActivity: the postage of an order of goods worth money (PostageBean).
        StandInServer.post("shop/v2/postage/exemptinfo", (req, store) -> {
            JsonObject rule = store.settings.getAsJsonObject("shop_postage");
            JsonObject data = new JsonObject();
            data.addProperty("id", 1);
            data.addProperty("is_free_shipping", Double.parseDouble(req.param("money")) >= rule.get("exempt_num").getAsDouble() ? 1 : 0);
            data.add("postage", rule.get("postage"));
            return ShopEndpoints.ok(data);
        });

        // ShoppingOrderDetailActivity, ShopAddressListActivity: an unpaid order of the selected
        // cart lines, sent to id_address; the lines leave the cart (OrderCreateModel).
        StandInServer.post("shop/v2/order/create/", (req, store) -> {
            JsonObject user = ShopEndpoints.user(req, store);
            JsonObject address = ownAddress(store, user, req);
            JsonArray lines = new JsonArray();
            double products = 0;
            for (JsonObject line : ShopCartEndpoints.lines(store, user)) {
                JsonObject p = ShopEndpoints.product(store, Store.str(line, "product_kkid"));
                if (Store.num(line, "selected") != 1 || Store.num(p, "active") != 1) {
                    continue;
                }
                JsonObject o = new JsonObject();
                o.add("product_kkid", p.get("kkid"));
                o.add("id_product_attribute", line.get("id_product_attribute"));
                o.add("product_name", p.get("name"));
                o.add("product_quantity", line.get("num"));
                o.add("price", p.get("price"));
                o.addProperty("original_wholesale_price", ShopCartEndpoints.money(ShopEndpoints.price(p, "wholesale_price") * Store.num(line, "num")));
                lines.add(o);
                products += ShopEndpoints.price(p, "price") * Store.num(line, "num");
                store.table("carts").remove(line);
            }
            if (lines.size() == 0) {
                throw new StandInServer.Failure(400, "no selected cart line", "请选择要购买的商品");
            }
            JsonObject rule = store.settings.getAsJsonObject("shop_postage");
            double carrier = products >= rule.get("exempt_num").getAsDouble() ? 0 : rule.get("postage").getAsDouble();
            String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            JsonObject order = new JsonObject();
            order.addProperty("u_kkid", Store.str(user, "kkid"));
            order.addProperty("id_address_delivery", Store.num(address, "pk"));
            order.add("address_delivery", address(address));
            order.addProperty("current_state", 1);
            order.addProperty("payment", "");
            order.addProperty("total_products", ShopCartEndpoints.money(products));
            order.addProperty("carrier_fee", carrier);
            order.addProperty("total_paid", ShopCartEndpoints.money(products + carrier));
            order.addProperty("total_paid_real", ShopCartEndpoints.money(products + carrier));
            order.addProperty("c_kkid", "");
            order.addProperty("c_value", 0);
            order.addProperty("remark", "");
            order.addProperty("shipping_number", "");
            order.addProperty("date_add", now);
            order.add("order_product_list", lines);
            store.insert("shop_orders", order);
            order.addProperty("kkid", String.format("O%06d", Store.num(order, "pk")));
            order.addProperty("reference", "SO" + now.substring(0, 10).replace("-", "") + String.format("%06d", Store.num(order, "pk")));
            JsonObject data = new JsonObject();
            JsonObject shown = order(store, order);
            data.add("order", shown);
            data.add("order_detail_list", shown.get("order_product_list"));
            return ShopEndpoints.ok(data);
        });

        // ShoppingOrderDetailActivity, OrderUnpaidFragment3: action "pay" pays the unpaid order
        // o_kkid with coupon c_kkid and the remark: channel qpg from the shop balance (data stays
        // empty), wx and alipay through a Ping++ charge (data.order.pay).
        StandInServer.post("shop/v2/order/view/", (req, store) -> {
            JsonObject user = ShopEndpoints.user(req, store);
            JsonObject order = order(store, user, "kkid", req.param("o_kkid"));
            if (!"pay".equals(req.param("action"))) {
                return ShopEndpoints.ok(order(store, order));
            }
            if (Store.num(order, "current_state") != 1) {
                throw new StandInServer.Failure(400, "order " + Store.str(order, "kkid") + " is not unpaid", "该订单无需支付");
            }
            if (!req.param("c_kkid").isEmpty()) {
                useCoupon(store, user, order, req.param("c_kkid"));
            }
            if (req.has("remark")) {
                order.addProperty("remark", req.param("remark"));
            }
            String channel = req.param("payment_channel");
            order.addProperty("payment", channel);
            if ("qpg".equals(channel)) {
                double balance = user.has("shop_balance") ? user.get("shop_balance").getAsDouble() : 0;
                double due = order.get("total_paid_real").getAsDouble();
                if (balance < due) {
                    throw new StandInServer.Failure(400, "balance " + balance + " < " + due, "余额不足");
                }
                user.addProperty("shop_balance", ShopCartEndpoints.money(balance - due));
                order.addProperty("current_state", 2);
                return ShopEndpoints.ok(new JsonObject());
            }
            JsonObject shown = order(store, order);
            shown.add("pay", charge(channel, Store.str(order, "kkid"), order.get("total_paid_real").getAsDouble()));
            JsonObject data = new JsonObject();
            data.add("order", shown);
            return ShopEndpoints.ok(data);
        });

        // The order lists of UserOrderTotalActivity: the user's orders in current_state, newest
        // first, ten a page; data is the list (OrderDetailBean).
        StandInServer.post("shop/v2/order/list/", (req, store) -> {
            JsonObject user = ShopEndpoints.user(req, store);
            long state = DoctorEndpoints.number(req, "current_state");
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject o : store.table("shop_orders")) {
                if (Store.str(o, "u_kkid").equals(Store.str(user, "kkid")) && Store.num(o, "current_state") == state) {
                    found.add(0, o);
                }
            }
            long page = Math.max(1, DoctorEndpoints.number(req, "page"));
            JsonArray list = new JsonArray();
            for (int i = (int) (page - 1) * 10; i < found.size() && i < page * 10; i++) {
                list.add(order(store, found.get(i)));
            }
            return ShopEndpoints.ok(list);
        });

        // The order lists' buy again by id_order (o_kkid): with ensure 0 and a product no longer on
        // sale, is_expired 1 and those products; else the products on sale go into the cart.
        StandInServer.post("shop/v2/order/another", (req, store) -> {
            JsonObject user = ShopEndpoints.user(req, store);
            JsonObject order = order(store, user, "pk", req.param("o_kkid"));
            JsonArray expired = new JsonArray();
            for (JsonElement e : order.getAsJsonArray("order_product_list")) {
                JsonObject p = ShopEndpoints.product(store, Store.str(e.getAsJsonObject(), "product_kkid"));
                if (Store.num(p, "active") != 1) {
                    expired.add(ShopEndpoints.listItem(p));
                }
            }
            JsonObject data = order(store, order);
            if (expired.size() > 0 && DoctorEndpoints.number(req, "ensure") == 0) {
                data.addProperty("is_expired", 1);
                data.add("expired_product_list", expired);
                return ShopEndpoints.ok(data);
            }
            for (JsonElement e : order.getAsJsonArray("order_product_list")) {
                JsonObject line = e.getAsJsonObject();
                JsonObject p = ShopEndpoints.product(store, Store.str(line, "product_kkid"));
                if (Store.num(p, "active") == 1) {
                    ShopCartEndpoints.add(store, user, p, Store.num(line, "id_product_attribute"), Store.num(line, "product_quantity"), 1);
                }
            }
            data.addProperty("is_expired", 0);
            return ShopEndpoints.ok(data);
        });

        // OrderUnreceivefragment2 (on the logistics host): the tracking of shipment logis_num of
        // carrier logis_name (LogisticModel).
        StandInServer.post("logistics/info", (req, store) -> {
            for (JsonObject t : store.table("shop_logistics")) {
                if (Store.str(t, "logis_num").equals(req.param("logis_num")) && Store.str(t, "logis_name").equals(req.param("logis_name"))) {
                    JsonObject data = new JsonObject();
                    data.add("status", t.get("status"));
                    data.add("condition", t.get("condition"));
                    data.add("data", t.get("data"));
                    return ShopEndpoints.ok(data);
                }
            }
            throw new StandInServer.Failure(404, "no shipment " + req.param("logis_num"), "暂无物流信息");
        });

        // RechargeMemberMineActivity, MyProfileFragment: an unpaid recharge of one of the offers
        // (recharge_cash its amount_money) by channel (RechargeRecordBean).
        StandInServer.post("shop/recharge/create", (req, store) -> {
            JsonObject user = ShopEndpoints.user(req, store);
            JsonObject rule = store.findBy("recharge_rules", "amount_money", req.param("recharge_cash"));
            if (rule == null) {
                throw new StandInServer.Failure(400, "no recharge offer of " + req.param("recharge_cash"), "请选择充值金额");
            }
            JsonObject r = new JsonObject();
            r.addProperty("u_kkid", Store.str(user, "kkid"));
            r.addProperty("channel", req.param("channel"));
            r.add("recharge_cash", rule.get("amount_money"));
            r.add("re_cash", rule.get("re_cash"));
            r.addProperty("created_at", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            r.addProperty("paid", 0);
            store.insert("recharges", r);
            r.addProperty("kkid", String.format("R%06d", Store.num(r, "pk")));
            return ShopEndpoints.ok(r);
        });

        // RechargeMemberMineActivity, MyProfileFragment: action "pay" answers the Ping++ charge of
        // the user's unpaid recharge r_kkid (data.order.pay).
        StandInServer.post("shop/recharge/view", (req, store) -> {
            JsonObject user = ShopEndpoints.user(req, store);
            JsonObject r = store.findBy("recharges", "kkid", req.param("r_kkid"));
            if (r == null || !Store.str(r, "u_kkid").equals(Store.str(user, "kkid"))) {
                throw new StandInServer.Failure(404, "no recharge " + req.param("r_kkid"), "充值订单不存在");
            }
            if (Store.num(r, "paid") == 1) {
                throw new StandInServer.Failure(400, "recharge " + req.param("r_kkid") + " is paid", "该订单已支付");
            }
            JsonObject order = r.deepCopy();
            order.add("pay", charge(req.param("payment_channel"), Store.str(r, "kkid"), r.get("recharge_cash").getAsDouble()));
            JsonObject data = new JsonObject();
            data.add("order", order);
            return ShopEndpoints.ok(data);
        });

        // RechargeRecordListActivity: the user's paid recharges, newest first.
        StandInServer.post("shop/recharge/getlist", (req, store) -> {
            JsonObject user = ShopEndpoints.user(req, store);
            JsonArray list = new JsonArray();
            for (JsonObject r : store.table("recharges")) {
                if (Store.str(r, "u_kkid").equals(Store.str(user, "kkid")) && Store.num(r, "paid") == 1) {
                    list.add(r);
                }
            }
            JsonArray newest = new JsonArray();
            for (int i = list.size() - 1; i >= 0; i--) {
                newest.add(list.get(i));
            }
            return ShopEndpoints.ok(newest);
        });
    }

    /** The user's order whose key (kkid or pk) is value, or 404. */
    static JsonObject order(Store store, JsonObject user, String key, String value) {
        JsonObject order = store.findBy("shop_orders", key, value);
        if (order == null || !Store.str(order, "u_kkid").equals(Store.str(user, "kkid"))) {
            throw new StandInServer.Failure(404, "no order " + key + " " + value, "订单不存在");
        }
        return order;
    }

    /** An order as OrderDetailBean reads it: its lines with their products' facts (p_info). */
    private static JsonObject order(Store store, JsonObject order) {
        JsonObject o = order.deepCopy();
        o.addProperty("id_order", Store.num(order, "pk"));
        if (!o.has("address_delivery")) {
            JsonObject a = store.find("shop_addresses", Store.num(order, "id_address_delivery"));
            if (a != null) {
                o.add("address_delivery", address(a));
            }
        }
        JsonArray lines = new JsonArray();
        for (JsonElement e : order.getAsJsonArray("order_product_list")) {
            JsonObject line = e.getAsJsonObject().deepCopy();
            JsonObject info = ShopEndpoints.pInfo(ShopEndpoints.product(store, Store.str(line, "product_kkid")));
            info.add("price", line.get("price"));
            line.add("p_info", info);
            lines.add(line);
        }
        o.add("order_product_list", lines);
        return o;
    }

    /** Takes the user's usable coupon off the order, when the order's products reach its minimum. */
    private static void useCoupon(Store store, JsonObject user, JsonObject order, String couponKkid) {
        JsonObject c = store.findBy("coupons", "kkid", couponKkid);
        if (c == null || !Store.str(c, "u_kkid").equals(Store.str(user, "kkid")) || Store.num(c, "availability") != 1
                || Store.str(c, "expiry_date").compareTo(ShopEndpoints.today()) < 0) {
            throw new StandInServer.Failure(400, "coupon " + couponKkid + " cannot be used", "优惠券不可用");
        }
        if (order.get("total_products").getAsDouble() < Store.num(c, "min_use_price")) {
            throw new StandInServer.Failure(400, "order below " + Store.num(c, "min_use_price"), "订单金额未达到优惠券使用条件");
        }
        c.addProperty("availability", 0);
        c.addProperty("status", 1);
        order.addProperty("c_kkid", couponKkid);
        order.addProperty("c_value", Store.num(c, "coupon_value"));
        order.addProperty("total_paid_real", ShopCartEndpoints.money(order.get("total_paid").getAsDouble() - Store.num(c, "coupon_value")));
    }

    /** A Ping++ charge for amount yuan of order orderNo by channel, not paid. */
    private static JsonObject charge(String channel, String orderNo, double amount) {
        // Only id, object, channel, order_no, amount (in fen, yuan times 100, rounded), currency
        // and paid are filled, and paid is always false in this stub; a charge that Ping++ itself
        // returns also carries fields such as app, created, livemode and credential, and its
        // client SDK reads credential to open the wx or alipay payment.
        JsonObject charge = new JsonObject();
        charge.addProperty("id", "ch_" + orderNo + "_" + System.currentTimeMillis());
        charge.addProperty("object", "charge");
        charge.addProperty("channel", channel);
        charge.addProperty("order_no", orderNo);
        charge.addProperty("amount", Math.round(amount * 100));
        charge.addProperty("currency", "cny");
        charge.addProperty("paid", false);
        return charge;
    }

    private static List<JsonObject> addresses(Store store, JsonObject user) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject a : store.table("shop_addresses")) {
            if (Store.str(a, "u_kkid").equals(Store.str(user, "kkid"))) {
                found.add(a);
            }
        }
        return found;
    }

    private static JsonObject ownAddress(Store store, JsonObject user, Request req) {
        JsonObject a = store.find("shop_addresses", DoctorEndpoints.number(req, "id_address"));
        if (a == null || !Store.str(a, "u_kkid").equals(Store.str(user, "kkid"))) {
            throw new StandInServer.Failure(404, "no address " + req.param("id_address"), "请选择收货地址");
        }
        return a;
    }

    /** Writes the fields the request sends into the address. */
    private static JsonObject edit(Store store, JsonObject user, JsonObject a, Request req) {
        for (String key : new String[]{"firstname", "lastname", "address1", "address2", "phone_mobile"}) {
            if (req.has(key)) {
                a.addProperty(key, req.param(key));
            }
        }
        if (req.has("phone")) {
            a.addProperty("phone", DoctorEndpoints.number(req, "phone"));
        }
        if (DoctorEndpoints.number(req, "is_default") == 1) {
            makeDefault(store, user, a);
        } else {
            a.addProperty("is_default", 0);
        }
        return a;
    }

    private static void makeDefault(Store store, JsonObject user, JsonObject a) {
        for (JsonObject other : addresses(store, user)) {
            other.addProperty("is_default", other == a ? 1 : 0);
        }
    }

    /** An address as AddressBean reads it. */
    private static JsonObject address(JsonObject a) {
        JsonObject o = a.deepCopy();
        o.remove("u_kkid");
        o.addProperty("id_address", Store.num(a, "pk"));
        return o;
    }

    private ShopOrderEndpoints() {
    }
}
