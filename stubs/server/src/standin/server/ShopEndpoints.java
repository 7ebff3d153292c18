// Stand-in for the app's server: the mall's hosts (shop/, usercenter/, coupon/) as the mall tab
// and the "me" tab open them: weather, banners, recommended products, headlines, categories, the
// cart count, the shop account, coupons and recharge offers. Not the real server.
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.text.SimpleDateFormat;
import java.util.Date;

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

        // MallHomeFragment.postCartViewList: how many pieces the user's cart holds.
        StandInServer.post("shop/cart/minview", (req, store) -> {
            String kkid = Store.str(user(req, store), "kkid");
            long total = 0;
            for (JsonObject c : store.table("carts")) {
                total += kkid.equals(Store.str(c, "kkid")) ? Store.num(c, "num") : 0;
            }
            JsonObject data = new JsonObject();
            data.addProperty("total_num", total);
            return ok(data);
        });

        // MyProfileFragment.postUsercenter: the shop account (RechargeUserInfoBean).
        StandInServer.post("usercenter/user/accountinfo", (req, store) -> {
            JsonObject patient = user(req, store);
            long today = 0;
            for (JsonObject r : store.table("recharges")) {
                if (Store.str(r, "kkid").equals(Store.str(patient, "kkid")) && Store.str(r, "date").equals(today())) {
                    today += Store.num(r, "amount");
                }
            }
            JsonObject data = new JsonObject();
            data.addProperty("amount", patient.has("shop_balance") ? patient.get("shop_balance").getAsDouble() : 0);
            data.addProperty("today_amount", today);
            data.addProperty("is_vip", Store.num(patient, "is_vip"));
            return ok(data);
        });

        // MyProfileFragment.postCouponList: the user's coupons that can still be used.
        StandInServer.post("coupon/v2/coupon/list/", (req, store) -> {
            String kkid = Store.str(user(req, store), "kkid");
            JsonArray list = new JsonArray();
            for (JsonObject c : store.table("coupons")) {
                if (kkid.equals(Store.str(c, "u_kkid")) && Store.num(c, "availability") == 1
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
    private static JsonObject user(Request req, Store store) {
        JsonObject patient = store.findBy("patients", "kkid", req.param("kkid"));
        if (patient == null || req.param("user_token").isEmpty() || !req.param("user_token").equals(Store.str(patient, "user_token"))) {
            throw new StandInServer.Failure(401, "not logged in: kkid " + req.param("kkid"), "请先登录");
        }
        return patient;
    }

    private static JsonObject ok(JsonElement data) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", 200);
        answer.addProperty("msg", "");
        answer.add("data", data);
        return answer;
    }

    private static String today() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    private ShopEndpoints() {
    }
}
