// Stand-in for the app's server: the mall's hosts (shop/, usercenter/, coupon/) as the mall tab
// and the "me" tab open them: weather, banners, recommended products, headlines, categories,
// products, search, the cart, the shop account, coupons and recharge offers. Not the real server.
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * These hosts answer {"status": 200, "msg": "", "data": ...}, the shape the mall's screens read;
 * a user's own data needs the kkid and user_token of a login, else 401.
 */
final class ShopEndpoints {

    static void register() {
        // MallRecommendNewFragment.postWeacherList: the seeded weather, dated today.
        StandInServer.post("shop/weather/list", (req, store) -> {
            JsonObject weather = store.settings.getAsJsonObject("weather").deepCopy();
            weather.addProperty("date", today());
            return ok(weather);
        });

        // MallRecommendNewFragment.postRecommendList (type 0) and postBannerList (type 1): the
        // banners of that type, as BannerBean reads them.
        StandInServer.post("shop/v2/apost/minbanner", ShopEndpoints::banners);
        StandInServer.post("shop/apost/minbanner", ShopEndpoints::banners);

        // MallRecommendNewFragment.postRecommendTotal: the products of each recommendation list
        // (RecommendModel: choiceness, public_praise, new_recommend, each with its header picture).
        StandInServer.post("shop/product/recommend", (req, store) -> {
            JsonObject data = store.settings.getAsJsonObject("shop_recommend").deepCopy();
            for (String section : new String[]{"choiceness", "public_praise", "new_recommend"}) {
                JsonArray list = new JsonArray();
                for (JsonObject p : store.table("shop_products")) {
                    if (p.getAsJsonArray("sections").contains(new JsonPrimitive(section))) {
                        JsonObject o = new JsonObject();
                        for (String key : new String[]{"kkid", "name", "price", "wholesale_price", "images"}) {
                            o.addProperty(key, Store.str(p, key));
                        }
                        list.add(o);
                    }
                }
                data.add(section, list);
            }
            return ok(data);
        });

        // MallRecommendNewFragment.postArticleList: ArticleModel (headline, subhead, headline_list).
        StandInServer.post("shop/article/list", (req, store) -> {
            JsonObject data = store.settings.getAsJsonObject("shop_headline").deepCopy();
            JsonArray list = new JsonArray();
            for (JsonObject a : store.table("shop_articles")) {
                JsonObject o = new JsonObject();
                o.addProperty("aid", Store.num(a, "pk"));
                o.addProperty("title", Store.str(a, "title"));
                o.addProperty("title_content", Store.str(a, "title_content"));
                o.addProperty("imgurl", Store.str(a, "imgurl"));
                list.add(o);
            }
            data.add("headline_list", list);
            return ok(data);
        });

        // MallCommodityAllFragment: the categories under id_parent (2 is the top).
        StandInServer.post("shop/v2/category/list", (req, store) -> {
            JsonArray list = new JsonArray();
            for (JsonObject c : store.filter("shop_categories", "id_parent", DoctorEndpoints.number(req, "id_parent"))) {
                JsonObject o = new JsonObject();
                o.addProperty("id_category", Store.num(c, "id_category"));
                o.addProperty("name", Store.str(c, "name"));
                o.addProperty("img_kkh_url", Store.str(c, "img_kkh_url"));
                list.add(o);
            }
            JsonObject data = new JsonObject();
            data.add("category_list", list);
            return ok(data);
        });

        // The cart (ProductCartModel): MallHomeFragment and MallCommodityDetailActivity read its
        // total_num for the badge, ShoppingCartActivity its lines, totals and postage.
        StandInServer.post("shop/cart/minview", (req, store) -> ShopCartEndpoints.cart(store, user(req, store)));

        // MyProfileFragment.postUsercenter: the shop account (RechargeUserInfoBean).
        StandInServer.post("usercenter/user/accountinfo", (req, store) -> {
            JsonObject patient = user(req, store);
            long today = 0;
            for (JsonObject r : store.table("recharges")) {
                if (Store.str(r, "u_kkid").equals(Store.str(patient, "kkid")) && Store.num(r, "paid") == 1
                        && Store.str(r, "created_at").startsWith(today())) {
                    today += Store.num(r, "recharge_cash");
                }
            }
            JsonObject data = new JsonObject();
            data.addProperty("amount", patient.has("shop_balance") ? patient.get("shop_balance").getAsDouble() : 0);
            data.addProperty("today_amount", today);
            data.addProperty("is_vip", Store.num(patient, "is_vip"));
            return ok(data);
        });

        // MyProfileFragment.postCouponList: the user's coupons that can still be used; with
        // order_total_price (ShoppingOrderDetailActivity, in cents) only those the order reaches.
        StandInServer.post("coupon/v2/coupon/list/", (req, store) -> {
            String kkid = Store.str(user(req, store), "kkid");
            double orderCents = req.has("order_total_price") ? Double.parseDouble(req.param("order_total_price")) : Double.MAX_VALUE;
            JsonArray list = new JsonArray();
            for (JsonObject c : store.table("coupons")) {
                if (kkid.equals(Store.str(c, "u_kkid")) && Store.num(c, "availability") == 1
                        && Store.num(c, "min_use_price") * 100 <= orderCents
                        && Store.str(c, "expiry_date").compareTo(today()) >= 0) {
                    list.add(c);
                }
            }
            JsonObject data = new JsonObject();
            data.add("coupon_list", list);
            return ok(data);
        });

        // MyProfileFragment.postRechargeRules: the recharge offers (RechargeRuleBean), data is the list.
        StandInServer.post("shop/recharge/getrules", (req, store) -> {
            user(req, store);
            return ok(Store.array(store.table("recharge_rules")));
        });

        // MallCommodityDetailActivity: a product (ProductDetailBean) by kkid, or by id as a banner
        // gives it.
        StandInServer.post("shop/v2/product/view/", (req, store) -> {
            JsonObject p = product(store, req.param("p_kkid"));
            JsonObject data = listItem(p);
            data.addProperty("description", Store.str(p, "description"));
            // its pictures: the cover (the add-to-cart popup shows the first)
            JsonObject picture = new JsonObject();
            picture.addProperty("id_image", Store.num(p, "pk"));
            picture.addProperty("id_product_kkh_url", Store.str(p, "cover_img"));
            picture.addProperty("width", 750);
            picture.addProperty("height", 750);
            JsonArray images = new JsonArray();
            images.add(picture);
            data.add("images", images);
            data.add("images_detail", new JsonArray());
            if (p.has("attribute1")) {
                data.add("attribute1", p.get("attribute1"));
            }
            data.add("share", share(p));
            return ok(data);
        });

        // MallCommodityDetailActivity.postProductShare: the product's share picture and mini
        // program page.
        StandInServer.post("shop/product/share", (req, store) -> ok(share(product(store, req.param("p_kkid")))));

        // MallCommodityClassListActivity: the products on sale in a category or its subcategories.
        StandInServer.post("shop/product/list", (req, store) -> {
            long category = DoctorEndpoints.number(req, "id_category");
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject p : onSale(store)) {
                long c = Store.num(p, "id_category");
                if (c == category || parent(store, c) == category) {
                    found.add(p);
                }
            }
            return productList(req, found);
        });

        // ShopGuessLikeActivity: what sells most, page by page.
        StandInServer.post("shop/product/guessyoulike", (req, store) -> productList(req, bySales(onSale(store))));

        // ShopSimilarListActivity: the other products of the cart line's top category.
        StandInServer.post("shop/product/similarlist", (req, store) -> {
            JsonObject of = product(store, req.param("id_product"));
            long top = parent(store, Store.num(of, "id_category"));
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject p : bySales(onSale(store))) {
                if (p != of && parent(store, Store.num(p, "id_category")) == top) {
                    found.add(p);
                }
            }
            return productList(req, found);
        });

        // MallSearchPageActivity: the hot words (SearchHotwordBean), each with its category.
        StandInServer.post("shop/search/wordlist", (req, store) -> {
            JsonArray list = new JsonArray();
            for (JsonObject w : store.table("shop_hotwords")) {
                JsonObject o = new JsonObject();
                o.addProperty("keyword", Store.str(w, "keyword"));
                o.addProperty("id_category", Store.num(w, "id_category"));
                list.add(o);
            }
            JsonObject data = new JsonObject();
            data.add("keyword_list", list);
            return ok(data);
        });

        // MallSearchPageActivity: the ten best sellers (SearchSalerankBean).
        StandInServer.post("shop/salerank/list", (req, store) -> {
            JsonArray list = new JsonArray();
            for (JsonObject p : bySales(onSale(store))) {
                if (list.size() < 10) {
                    JsonObject o = new JsonObject();
                    o.addProperty("kkid", Store.str(p, "kkid"));
                    o.addProperty("name", Store.str(p, "name"));
                    list.add(o);
                }
            }
            JsonObject data = new JsonObject();
            data.add("salerank_list", list);
            return ok(data);
        });

        // MallSearchPageActivity, MallSearchResultListActivity: the categories and the products on
        // sale whose names hold the keyword.
        StandInServer.post("shop/search/result", (req, store) -> {
            String keyword = req.param("keyword").trim();
            JsonArray products = new JsonArray();
            JsonArray categories = new JsonArray();
            if (!keyword.isEmpty()) {
                for (JsonObject p : bySales(onSale(store))) {
                    if (Store.str(p, "name").contains(keyword)) {
                        products.add(listItem(p));
                    }
                }
                for (JsonObject c : store.table("shop_categories")) {
                    if (Store.str(c, "name").contains(keyword)) {
                        JsonObject o = new JsonObject();
                        o.addProperty("id", Store.num(c, "id_category"));
                        o.addProperty("name", Store.str(c, "name"));
                        categories.add(o);
                    }
                }
            }
            JsonObject data = new JsonObject();
            data.add("product", list(products));
            data.add("category", list(categories));
            return ok(data);
        });
    }

    /** A product by its kkid or its id, or 404. */
    static JsonObject product(Store store, String kkidOrId) {
        JsonObject p = store.findBy("shop_products", "kkid", kkidOrId);
        if (p == null) {
            p = store.findBy("shop_products", "pk", kkidOrId);
        }
        if (p == null) {
            throw new StandInServer.Failure(404, "no product " + kkidOrId, "商品不存在");
        }
        return p;
    }

    /**
     * A product as the lists read it (SearchProductBean, ProductGuessBean) and the detail starts
     * from: id_product_kkh is its id.
     */
    static JsonObject listItem(JsonObject p) {
        JsonObject o = new JsonObject();
        o.addProperty("id_product", Store.num(p, "pk"));
        o.addProperty("id_product_kkh", Store.num(p, "pk"));
        for (String key : new String[]{"kkid", "name", "price", "wholesale_price", "jd_price", "tb_price", "guige", "cover_img"}) {
            o.add(key, p.get(key));
        }
        o.add("madein", p.get("madein"));
        o.addProperty("quantity", Store.num(p, "stock"));
        o.addProperty("short_msg", Store.str(p, "description"));
        o.addProperty("allowed_coupon", Store.num(p, "allowed_coupon"));
        return o;
    }

    /** The product facts of a cart or order line (ProductDetailBeanCart). */
    static JsonObject pInfo(JsonObject p) {
        JsonObject o = listItem(p);
        o.addProperty("active", Store.num(p, "active"));
        return o;
    }

    static double price(JsonObject p, String key) {
        return p.get(key).getAsDouble();
    }

    private static JsonObject share(JsonObject p) {
        JsonObject o = new JsonObject();
        o.addProperty("pub", StandInServer.BASE_URL + "shop/wap/product/" + Store.str(p, "kkid") + "/");
        o.addProperty("share_title", Store.str(p, "name"));
        o.addProperty("share_img", Store.str(p, "cover_img"));
        o.addProperty("mp_path", "pages/product/detail?kkid=" + Store.str(p, "kkid"));
        return o;
    }

    private static List<JsonObject> onSale(Store store) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject p : store.table("shop_products")) {
            if (Store.num(p, "active") == 1) {
                list.add(p);
            }
        }
        return list;
    }

    private static List<JsonObject> bySales(List<JsonObject> list) {
        list.sort((a, b) -> Long.compare(Store.num(b, "sales"), Store.num(a, "sales")));
        return list;
    }

    private static long parent(Store store, long category) {
        JsonObject c = store.findBy("shop_categories", "id_category", String.valueOf(category));
        return c == null ? 0 : Store.num(c, "id_parent");
    }

    /** Page "page" (from 1) of page_size products (10 when not sent), as data.product_list. */
    private static JsonObject productList(Request req, List<JsonObject> found) {
        long page = Math.max(1, DoctorEndpoints.number(req, "page"));
        long size = req.has("page_size") ? DoctorEndpoints.number(req, "page_size") : 10;
        JsonArray list = new JsonArray();
        for (int i = (int) ((page - 1) * size); i < found.size() && i < page * size; i++) {
            list.add(listItem(found.get(i)));
        }
        JsonObject data = new JsonObject();
        data.add("product_list", list);
        return ok(data);
    }

    private static JsonObject list(JsonArray items) {
        JsonObject o = new JsonObject();
        o.add("list", items);
        return o;
    }

    private static JsonElement banners(Request req, Store store) {
        JsonArray list = new JsonArray();
        for (JsonObject b : store.filter("shop_banners", "type", DoctorEndpoints.number(req, "type"))) {
            JsonObject o = new JsonObject();
            o.addProperty("type", Store.num(b, "type"));
            o.addProperty("id_product", Store.num(b, "id_product"));
            o.addProperty("imgurl", Store.str(b, "imgurl"));
            o.addProperty("act_url", Store.str(b, "act_url"));
            list.add(o);
        }
        JsonObject data = new JsonObject();
        data.add("banner_list", list);
        return ok(data);
    }

    /** The patient whose kkid and user_token the request carries, or 401. */
    static JsonObject user(Request req, Store store) {
        JsonObject patient = store.findBy("patients", "kkid", req.param("kkid"));
        if (patient == null || req.param("user_token").isEmpty() || !req.param("user_token").equals(Store.str(patient, "user_token"))) {
            throw new StandInServer.Failure(401, "not logged in: kkid " + req.param("kkid"), "请先登录");
        }
        return patient;
    }

    static JsonObject ok(JsonElement data) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", 200);
        answer.addProperty("msg", "");
        answer.add("data", data);
        return answer;
    }

    static String today() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    private ShopEndpoints() {
    }
}
