// Stand-in for the app's server: the mall's cart on the shop/ host (add, change, delete, select,
// add several) and the cart as ShoppingCartActivity reads it. Not the real server.
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The table "carts" holds one row per line of a user's cart: kkid (the user), product_kkid,
 * id_product_attribute (the product's combination, 0 when it has none), num and selected. Every
 * change answers the whole cart.
 */
final class ShopCartEndpoints {

    static void register() {
        // MallCommodityDetailActivity (p_attribute: {group: attribute} of the chosen values) and
        // ShoppingCartActivity (id_product_attribute of the line): adds p_quantity pieces, or takes
        // them off when it is negative; a line that reaches 0 is removed.
        StandInServer.post("shop/cart/addcartproduct", (req, store) -> {
            JsonObject user = ShopEndpoints.user(req, store);
            JsonObject p = ShopEndpoints.product(store, req.param("p_kkid"));
            long combination = req.has("id_product_attribute") ? DoctorEndpoints.number(req, "id_product_attribute")
                    : combination(p, req.param("p_attribute"));
            add(store, user, p, combination, DoctorEndpoints.number(req, "p_quantity"),
                    req.has("p_selected") ? DoctorEndpoints.number(req, "p_selected") : 1);
            return cart(store, user);
        });

        // ShopGuessLikeActivity (productinfo: [{p_kkid, p_quantity, p_selected, p_attribute}]) and
        // the order lists' 再来一单 (o_kkid: every product of that order, in its quantities).
        StandInServer.post("shop/cart/addmultiproduct", (req, store) -> {
            JsonObject user = ShopEndpoints.user(req, store);
            if (req.has("o_kkid")) {
                JsonObject order = ShopOrderEndpoints.order(store, user, "kkid", req.param("o_kkid"));
                for (JsonElement e : order.getAsJsonArray("order_product_list")) {
                    JsonObject line = e.getAsJsonObject();
                    JsonObject p = ShopEndpoints.product(store, Store.str(line, "product_kkid"));
                    if (Store.num(p, "active") == 1) {
                        add(store, user, p, Store.num(line, "id_product_attribute"), Store.num(line, "product_quantity"), 1);
                    }
                }
            } else {
                for (JsonElement e : JsonParser.parseString(req.param("productinfo")).getAsJsonArray()) {
                    JsonObject item = e.getAsJsonObject();
                    JsonObject p = ShopEndpoints.product(store, Store.str(item, "p_kkid"));
                    String attribute = item.has("p_attribute") ? item.get("p_attribute").toString() : "";
                    add(store, user, p, combination(p, attribute), Store.num(item, "p_quantity"), Store.num(item, "p_selected"));
                }
            }
            return cart(store, user);
        });

        // ShoppingCartActivity: removes the line of product p_kkid (its id) and combination
        // p_attribute.
        StandInServer.post("shop/cart/delcartproduct", (req, store) -> {
            JsonObject user = ShopEndpoints.user(req, store);
            JsonObject line = line(store, user, ShopEndpoints.product(store, req.param("p_kkid")),
                    DoctorEndpoints.number(req, "p_attribute"));
            if (line == null) {
                throw new StandInServer.Failure(404, "no such cart line", "购物车中没有该商品");
            }
            store.table("carts").remove(line);
            return cart(store, user);
        });

        // ShoppingCartActivity: action "select" ticks one line (id_product, id_product_attribute),
        // "selectall" every line, as p_selected says.
        StandInServer.post("shop/cart/select", (req, store) -> {
            JsonObject user = ShopEndpoints.user(req, store);
            long selected = DoctorEndpoints.number(req, "p_selected");
            if ("selectall".equals(req.param("action"))) {
                for (JsonObject line : lines(store, user)) {
                    line.addProperty("selected", selected);
                }
            } else {
                JsonObject line = line(store, user, ShopEndpoints.product(store, req.param("id_product")),
                        DoctorEndpoints.number(req, "id_product_attribute"));
                if (line == null) {
                    throw new StandInServer.Failure(404, "no such cart line", "购物车中没有该商品");
                }
                line.addProperty("selected", selected);
            }
            return cart(store, user);
        });
    }

    /** The user's cart as ProductCartModel: its lines, the totals of the selected ones, the postage rule. */
    static JsonObject cart(Store store, JsonObject user) {
        JsonArray list = new JsonArray();
        double total = 0;
        double totalOrg = 0;
        long num = 0;
        for (JsonObject line : lines(store, user)) {
            JsonObject p = ShopEndpoints.product(store, Store.str(line, "product_kkid"));
            long quantity = Store.num(line, "num");
            JsonObject o = new JsonObject();
            o.addProperty("id_cart", Store.num(user, "pk"));
            o.addProperty("id_product", Store.num(p, "pk"));
            o.addProperty("id_product_attribute", Store.num(line, "id_product_attribute"));
            o.addProperty("quantity", quantity);
            o.addProperty("selected", Store.num(line, "selected"));
            o.addProperty("date_add", Store.str(line, "date_add"));
            o.addProperty("item_total_price", money(ShopEndpoints.price(p, "price") * quantity));
            o.addProperty("item_total_org_price", money(ShopEndpoints.price(p, "wholesale_price") * quantity));
            JsonArray attributes = attributes(p, Store.num(line, "id_product_attribute"));
            StringBuilder names = new StringBuilder();
            for (JsonElement a : attributes) {
                names.append(names.length() > 0 ? " " : "").append(Store.str(a.getAsJsonObject(), "attribute_name"));
            }
            o.addProperty("product_attribute_string", names.toString());
            o.add("product_attribute", attributes);
            o.add("p_info", ShopEndpoints.pInfo(p));
            list.add(o);
            num += quantity;
            if (Store.num(line, "selected") == 1 && Store.num(p, "active") == 1) {
                total += ShopEndpoints.price(p, "price") * quantity;
                totalOrg += ShopEndpoints.price(p, "wholesale_price") * quantity;
            }
        }
        JsonObject postage = new JsonObject();
        postage.add("exempt_num", store.settings.getAsJsonObject("shop_postage").get("exempt_num"));
        postage.addProperty("status", 1);
        JsonObject data = new JsonObject();
        data.addProperty("id_cart", Store.num(user, "pk"));
        data.addProperty("id_customer", Store.num(user, "pk"));
        data.add("product_list", list);
        data.addProperty("total_price", money(total));
        data.addProperty("total_org_price", money(totalOrg));
        data.addProperty("total_num", num);
        data.add("postage", postage);
        return ShopEndpoints.ok(data);
    }

    static List<JsonObject> lines(Store store, JsonObject user) {
        List<JsonObject> lines = new ArrayList<>();
        for (JsonObject line : store.table("carts")) {
            if (Store.str(line, "kkid").equals(Store.str(user, "kkid"))) {
                lines.add(line);
            }
        }
        return lines;
    }

    static double money(double amount) {
        return Math.round(amount * 100) / 100.0;
    }

    /** Adds quantity (or takes it off, when negative) to the user's line of the product and combination. */
    static void add(Store store, JsonObject user, JsonObject p, long combination, long quantity, long selected) {
        if (Store.num(p, "active") != 1) {
            throw new StandInServer.Failure(400, "product not on sale: " + Store.str(p, "kkid"), "商品已下架");
        }
        JsonObject line = line(store, user, p, combination);
        if (line == null) {
            if (quantity <= 0) {
                throw new StandInServer.Failure(400, "no line to take " + quantity + " off", "购物车中没有该商品");
            }
            line = new JsonObject();
            line.addProperty("kkid", Store.str(user, "kkid"));
            line.addProperty("product_kkid", Store.str(p, "kkid"));
            line.addProperty("id_product_attribute", combination);
            line.addProperty("num", 0);
            line.addProperty("date_add", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            store.insert("carts", line);
        }
        long num = Store.num(line, "num") + quantity;
        if (num <= 0) {
            store.table("carts").remove(line);
        } else {
            line.addProperty("num", num);
            line.addProperty("selected", selected);
        }
    }

    private static JsonObject line(Store store, JsonObject user, JsonObject p, long combination) {
        for (JsonObject line : lines(store, user)) {
            if (Store.str(line, "product_kkid").equals(Store.str(p, "kkid")) && Store.num(line, "id_product_attribute") == combination) {
                return line;
            }
        }
        return null;
    }

    /**
     * The combination of the product that the chosen attributes ({group: attribute}) name; with
     * none chosen, its first (default) one; 0 for a product without combinations.
     */
    private static long combination(JsonObject p, String chosen) {
        if (!p.has("combinations")) {
            return 0;
        }
        JsonArray combinations = p.getAsJsonArray("combinations");
        Set<Long> ids = new HashSet<>();
        if (!chosen.trim().isEmpty()) {
            for (Map.Entry<String, JsonElement> e : JsonParser.parseString(chosen).getAsJsonObject().entrySet()) {
                ids.add(e.getValue().getAsLong());
            }
        }
        if (ids.isEmpty()) {
            return Store.num(combinations.get(0).getAsJsonObject(), "id_product_attribute");
        }
        for (JsonElement c : combinations) {
            Set<Long> of = new HashSet<>();
            for (JsonElement a : c.getAsJsonObject().getAsJsonArray("attributes")) {
                of.add(a.getAsLong());
            }
            if (of.equals(ids)) {
                return Store.num(c.getAsJsonObject(), "id_product_attribute");
            }
        }
        throw new StandInServer.Failure(400, "no combination of " + Store.str(p, "kkid") + " for " + chosen, "请选择商品属性");
    }

    /** The attribute values (ProductAttribute) of a combination of the product. */
    static JsonArray attributes(JsonObject p, long combination) {
        JsonArray found = new JsonArray();
        if (!p.has("combinations")) {
            return found;
        }
        for (JsonElement c : p.getAsJsonArray("combinations")) {
            if (Store.num(c.getAsJsonObject(), "id_product_attribute") != combination) {
                continue;
            }
            for (JsonElement id : c.getAsJsonObject().getAsJsonArray("attributes")) {
                for (Map.Entry<String, JsonElement> row : p.getAsJsonObject("attribute1").entrySet()) {
                    for (JsonElement a : row.getValue().getAsJsonArray()) {
                        if (Store.num(a.getAsJsonObject(), "id_attribute") == id.getAsLong()) {
                            JsonObject o = a.getAsJsonObject().deepCopy();
                            o.addProperty("id_product_attribute", combination);
                            found.add(o);
                        }
                    }
                }
            }
        }
        return found;
    }

    private ShopCartEndpoints() {
    }
}
