/*
 * Runs the mall and recharge jobs end to end under Robolectric against the server whose rows
 * StandInServer.store() exposes. Each test logs in through Screens, drives the screens by tapping
 * views found by their text, starts each activity the app asks for by hand, and checks both the
 * screens and the rows the app wrote. NAME_ASCENDING fixes the order j35, j36, j37, j38Order,
 * j38b, j39, j40 ('O' sorts before 'b'). The store is not reset between tests, so each test starts
 * from the cart and addresses the one before it left.
 */
package com.alvitra.patient.start;

import static com.alvitra.patient.start.Screens.eventually;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.alvitra.patient.R;
import com.alvitra.patient.activity.mall.MallArticleDetailActivity;
import com.alvitra.patient.activity.mall.MallCommodityClassListActivity;
import com.alvitra.patient.activity.mall.MallSearchPageActivity;
import com.alvitra.patient.activity.mall.MallSearchResultListActivity;
import com.alvitra.patient.activity.mall.ShopResultActivity;
import com.alvitra.patient.activity.mall.ShoppingCartActivity;
import com.alvitra.patient.activity.mall.ShoppingOrderDetailActivity;
import com.alvitra.patient.activity.mall.order.UserOrderTotalActivity;
import com.alvitra.patient.activity.recharge.RechargeMemberMineActivity;
import com.alvitra.patient.activity.recharge.RechargeRecordListActivity;
import com.google.gson.JsonObject;
import com.pingplusplus.android.PaymentActivity;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import standin.server.StandInServer;
import standin.server.Store;

/**
 * The mall and recharge jobs (J35-J40) as the seeded patient runs them from the start, against
 * the stand-in server, in the order of one session: what a job leaves in the cart the next finds.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MallJobsTest extends WithStandInServer {

    /**
     * Before each test, Screens clears the app statics that an earlier test left, so the launcher
     * shows the login screen again.
     */
    @Before
    public void freshStart() {
        Screens.freshStart();
    }

    /** J35: the mall tab's recommendations, weather and articles; all categories > a category's products. */
    @Test
    public void j35MallHomeShowsTheRecommendationsAndCategoriesOpenTheirProducts() {
        // Every test logs in anew: freshStart dropped the patient's PK, so loginToMain goes
        // through the login screen.
        Activity main = Screens.loginToMain();
        // R.id.layout2 is the tab the mall jobs use; tab() clicks it and then settles 300 ms so
        // that the tab's requests can answer.
        tab(main, R.id.layout2);
        // shows polls for up to 5 s until every text is on screen, so the weather, a
        // recommendation and an article have all loaded before the test goes on.
        shows(main, "3℃~12℃", "上臂式电子血压计", "高血压患者的饮食建议");

        // tap looks for a shown view whose trimmed text equals this one exactly, then clicks it
        // through its clickable ancestor or its list row.
        tap(main, "儿童补钙的常见误区");
        // next consumes the newest intent with a component that main started, so it has to be read
        // before anything else is started from main.
        Activity article = next(main).get();
        assertTrue(article instanceof MallArticleDetailActivity);
        // The article screen gets its whole page URL in this extra, built on the local server's
        // address.
        assertEquals("http://localhost:8765/article/article/2", article.getIntent().getStringExtra("WEB_VIEW_URL"));

        tap(main, "所有商品");
        // The category only appears once the all-products view has loaded, hence the wait before
        // tapping it.
        shows(main, "钙铁锌");
        tap(main, "钙铁锌");
        Activity list = next(main).get();
        assertTrue(list instanceof MallCommodityClassListActivity);
        // shows returns all of the screen's texts joined into one string, so contains looks across
        // the whole screen rather than at one view.
        assertFalse(shows(list, "液体钙软胶囊 90粒").contains("复合维生素片 60片"));
    }

    /** J36: the search page's hot words and sale rank; a keyword > the result list > a product. */
    @Test
    public void j36MallSearchFindsProductsByKeyword() {
        Activity main = Screens.loginToMain();
        tab(main, R.id.layout2);
        main.findViewById(R.id.mall_linear_search).performClick();
        Activity search = next(main).get();
        assertTrue(search instanceof MallSearchPageActivity);
        String texts = shows(search, "血压计", "液体钙软胶囊 90粒");
        // the best sellers first
        assertTrue(texts, texts.indexOf("复合维生素片 60片") < texts.indexOf("液体钙软胶囊 90粒"));

        EditText box = (EditText) search.findViewById(R.id.search_page_edt);
        // setText alone has to narrow the shown suggestions; the list is checked before Enter is
        // pressed.
        box.setText("血压");
        assertFalse(shows(search, "上臂式电子血压计").contains("液体钙软胶囊 90粒"));
        // Only a key-up Enter event is dispatched; the result list is expected to open from it.
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        Activity result = next(search).get();
        assertTrue(result instanceof MallSearchResultListActivity);
        shows(result, "上臂式电子血压计");
        tap(result, "上臂式电子血压计");
        shows(next(result).get(), "￥239.0");
    }

    /** J37: a product > add to cart (an attribute must be chosen); the cart: select, change, delete, guess, similar. */
    @Test
    public void j37ProductGoesIntoTheCartWhereItIsChanged() {
        Activity main = Screens.loginToMain();
        tab(main, R.id.layout2);
        shows(main, "上臂式电子血压计");
        tap(main, "上臂式电子血压计");
        Activity detail = next(main).get();
        shows(detail, "￥239.0");
        detail.findViewById(R.id.commodity_addcart_bottom_linear).performClick();
        // popup() takes the latest popup window the application showed, so it is read right after
        // the click that opens it.
        View popup = popup();
        // With no attribute chosen, adding must be refused with this toast.
        popup.findViewById(R.id.price_and_size_addcart).performClick();
        assertEquals("请选择商品属性", ShadowToast.getTextOfLatestToast());
        tap(popup, "语音版");
        popup.findViewById(R.id.price_and_size_addcart).performClick();
        // The badge text changes only after the server answers the add, so it is polled rather
        // than read once.
        eventually(() -> assertEquals("3", ((TextView) detail.findViewById(R.id.commodity_fragment_red_num)).getText().toString()));
        assertEquals("添加购物车成功", ShadowToast.getTextOfLatestToast());
        // cartNum sums num over every cart row of P0003, so a total of 1 shows that exactly one
        // item reached the server.
        assertEquals(1, cartNum("P0003"));

        detail.findViewById(R.id.commodity_shopcart_bottom_txt).performClick();
        Activity cart = next(detail).get();
        // Worked total: 417.0 is 239.0 for the meter plus 178.0 for what the cart already held
        // selected; unselecting the meter next leaves 178.0.
        shows(cart, "规格：语音版", "合计:￥417.0");
        row(cart, "上臂式电子血压计").findViewById(R.id.shopcart_item_select_icon).performClick();
        shows(cart, "合计:￥178.0");
        // One more vitamin pack takes P0001 from 2 to 3 on the server: 178.0 / 2 is 89.0 each, and
        // 3 x 89.0 gives the 267.0 checked after the meter is deleted.
        row(cart, "复合维生素片 60片").findViewById(R.id.shopcart_item_add).performClick();
        eventually(() -> assertEquals(3, cartNum("P0001")));
        row(cart, "上臂式电子血压计").findViewById(R.id.btnDelete).performClick();
        // Deleting on screen must reach the server, so the P0003 total is polled until it is 0.
        eventually(() -> assertEquals(0, cartNum("P0003")));
        shows(cart, "合计:￥267.0");

        // Each next(cart) starts the cart's latest started screen, so the two screens here are
        // checked in the order they were opened.
        row(cart, "复合维生素片 60片").findViewById(R.id.btnTop).performClick();
        assertFalse(shows(next(cart).get(), "液体钙软胶囊 90粒").contains("上臂式电子血压计"));
        cart.findViewById(R.id.shopcart_header).performClick();
        shows(next(cart).get(), "儿童软毛牙刷 2支装");

        // the mall tab's cart count on the next start
        Activity again = Screens.startFromLauncher();
        // The login from earlier in this test is still in effect, so the launcher is expected to
        // land on the main screen.
        tab(again, R.id.layout2);
        // The new main screen loads its badge anew, so it is polled; 3 matches the cart this test
        // left.
        eventually(() -> assertEquals("3", ((TextView) again.findViewById(R.id.commodity_fragment_red_num)).getText().toString()));
    }

    /** J38: the cart > the order: addresses (create, edit, default, delete, select), postage, pay (unpaid) > result > unpaid list. */
    @Test
    public void j38OrderIsCreatedForANewAddressAndLeftUnpaid() {
        Activity main = Screens.loginToMain();
        tab(main, R.id.layout2);
        main.findViewById(R.id.shopcar_logo_linear).performClick();
        Activity cart = next(main).get();
        // Depends on NAME_ASCENDING running j37 first; run alone, the cart would not hold this
        // total.
        shows(cart, "合计:￥267.0");
        cart.findViewById(R.id.shopcart_footer_txt_jiesuan).performClick();
        Activity order = next(cart).get();
        assertTrue(order instanceof ShoppingOrderDetailActivity);
        // what J37 left: 3 x 89.0, over the free postage
        shows(order, "刘洋", "10.0元（已免邮）", "去支付（￥267.0）");

        order.findViewById(R.id.shopcart_header_address).performClick();
        // The controller is kept so the list can be paused and resumed later, which makes it show
        // the server's addresses after edits made on other screens.
        ActivityController<?> listScreen = next(order);
        Activity list = listScreen.get();
        shows(list, "刘洋");
        list.findViewById(R.id.title_mall_right_text).performClick();
        Activity create = next(list).get();
        // Saving with every field empty is refused with this toast.
        create.findViewById(R.id.address_select_save_btn).performClick();
        assertEquals("请输入收件人", ShadowToast.getTextOfLatestToast());
        ((EditText) create.findViewById(R.id.recipient_name)).setText("王芳");
        ((EditText) create.findViewById(R.id.recipient_mobile)).setText("13900000002");
        ((EditText) create.findViewById(R.id.address_select_detail)).setText("中山路1号");
        create.findViewById(R.id.choose_address).performClick();
        // The region wheel is confirmed with whatever it shows first; the list later shows it as
        // 北京市 北京市 东城区.
        popup().findViewById(R.id.address_wheel_confirm).performClick();
        create.findViewById(R.id.address_select_save_btn).performClick();
        // The create screen finishes itself once the save is done, so its finishing flag is
        // polled.
        eventually(() -> assertTrue(create.isFinishing()));
        // The new address becomes the default and the old one loses it; both are read straight
        // from the shop_addresses rows by firstname.
        assertEquals(1, store().findBy("shop_addresses", "firstname", "王芳").get("is_default").getAsInt());
        assertEquals(0, store().findBy("shop_addresses", "firstname", "刘洋").get("is_default").getAsInt());

        // Pausing and resuming reruns the list's resume path, after which it has to show the new
        // address.
        listScreen.pause().resume();
        shows(list, "王芳");
        tapIn(row(list, "王芳"), "编辑");
        Activity edit = next(list).get();
        ((EditText) edit.findViewById(R.id.address_select_detail)).setText("中山路2号");
        edit.findViewById(R.id.address_select_save_btn).performClick();
        // The edited detail line lands in address2 of the server's row, and the test waits until
        // it is there.
        eventually(() -> assertEquals("中山路2号", store().findBy("shop_addresses", "firstname", "王芳").get("address2").getAsString()));
        listScreen.pause().resume();
        shows(list, "北京市 北京市 东城区中山路2号");
        tapIn(row(list, "刘洋"), "删除");
        // findBy returns null once no shop_addresses row has this firstname.
        eventually(() -> assertEquals(null, store().findBy("shop_addresses", "firstname", "刘洋")));
        tap(list, "王芳");
        // Choosing a row finishes the list at once.
        assertTrue(list.isFinishing());
        // back() hands the list's result to the order screen's onActivityResult; without it the
        // order would never show the chosen address.
        back(list, order);
        shows(order, "王芳");

        order.findViewById(R.id.exchange_btn).performClick();
        // The channel chosen in this popup is the one stored as "wx" on the order below.
        popup().findViewById(R.id.zhifu_wechat_linear).performClick();
        // pay builds PaymentActivity by hand and returns its result to the order screen; here the
        // payment fails and the result screen opens.
        pay(order);
        Activity result = next(order).get();
        assertTrue(result instanceof ShopResultActivity);
        shows(result, "支付失败");
        // last takes the final row of shop_orders, taken to be the order just made.
        JsonObject made = last("shop_orders");
        assertEquals(1, made.get("current_state").getAsInt());
        assertEquals("wx", made.get("payment").getAsString());
        assertEquals("王芳", made.getAsJsonObject("address_delivery").get("firstname").getAsString());
        // Making the order empties P0001 from the cart even though the payment failed.
        assertEquals(0, cartNum("P0001"));

        // three seconds later the result screen opens the unpaid orders
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Activity orders = next(result).get();
        assertTrue(orders instanceof UserOrderTotalActivity);
        shows(orders, "订单编号 " + made.get("reference").getAsString());
    }

    /** J38: deleting the order's only address in the address list leaves the order without one. */
    @Test
    public void j38bDeletingTheOnlyAddressLeavesTheOrderWithoutOne() {
        // Runs after j38Order, whose order emptied the cart, so a meter is added again before
        // checking out.
        Activity main = Screens.loginToMain();
        tab(main, R.id.layout2);
        tap(main, "上臂式电子血压计");
        Activity detail = next(main).get();
        detail.findViewById(R.id.commodity_addcart_bottom_linear).performClick();
        tap(popup(), "语音版");
        popup().findViewById(R.id.price_and_size_addcart).performClick();
        // The store is polled so the add is on the server before the cart is opened.
        eventually(() -> assertEquals(1, cartNum("P0003")));
        detail.findViewById(R.id.commodity_shopcart_bottom_txt).performClick();
        Activity cart = next(detail).get();
        shows(cart, "规格：语音版");
        cart.findViewById(R.id.shopcart_footer_txt_jiesuan).performClick();
        Activity order = next(cart).get();
        // what J38 left: 王芳 is the only address
        shows(order, "王芳");

        order.findViewById(R.id.shopcart_header_address).performClick();
        Activity list = next(order).get();
        tapIn(row(list, "王芳"), "删除");
        eventually(() -> assertEquals(null, store().findBy("shop_addresses", "firstname", "王芳")));
        // onBackPressed finishes the list without a choice; back() still passes whatever result it
        // set on to the order screen, so the order rereads its address.
        list.onBackPressed();
        back(list, order);
        // The order shows shopcart_tishi once it has no address left.
        assertEquals(View.VISIBLE, order.findViewById(R.id.shopcart_tishi).getVisibility());
        // With no texts, shows waits for nothing and just returns everything on screen.
        assertFalse(shows(order).contains("王芳"));
    }

    /** J39: 我的 > 我的订单: the lists by state; buy again puts an order's products back into the cart. */
    @Test
    public void j39MyOrdersListTheOrdersAndBuyAgainFillsTheCart() {
        Activity main = Screens.loginToMain();
        tab(main, R.id.layout4);
        main.findViewById(R.id.my_service_history1).performClick();
        Activity orders = next(main).get();
        // The default list shows an order in another state; 已完成 switches to the completed orders.
        shows(orders, "订单编号 SO20231118000002", "上臂式电子血压计");

        tap(orders, "已完成");
        shows(orders, "订单编号 SO20231101000001", "液体钙软胶囊 90粒");
        // The count is read first, so the check holds whatever earlier tests left in the cart for
        // P0002.
        long before = cartNum("P0002");
        tap(orders, "再来一单");
        Activity cart = next(orders).get();
        assertTrue(cart instanceof ShoppingCartActivity);
        // Buying again is expected to add 2 to the P0002 total on the server.
        assertEquals(before + 2, cartNum("P0002"));
        shows(cart, "液体钙软胶囊 90粒");
    }

    /** J40: 我的 > an offer > 充值 (unpaid); the balance screen's offers; the records list the paid recharges. */
    @Test
    public void j40RechargeIsCreatedUnpaidAndTheRecordsListThePaidOnes() {
        Activity main = Screens.loginToMain();
        tab(main, R.id.layout4);
        shows(main, "¥300");
        // Tapping ¥300 picks the amount that the recharge button then sends.
        tap(main, "¥300");
        main.findViewById(R.id.prifile_mine_chongzhi_txt).performClick();
        popup().findViewById(R.id.zhifu_wechat_linear).performClick();
        // pay returns PaymentActivity's result to the main screen, the screen that started it for
        // a result.
        pay(main);
        JsonObject recharge = last("recharges");
        assertEquals(300, recharge.get("recharge_cash").getAsInt());
        assertEquals("wx", recharge.get("channel").getAsString());
        // The recharge row exists before any payment and stays unpaid, with paid 0.
        assertEquals(0, recharge.get("paid").getAsInt());

        main.findViewById(R.id.prifile_mine_yue_linear).performClick();
        Activity mine = next(main).get();
        assertTrue(mine instanceof RechargeMemberMineActivity);
        // the balance as it was; the hot offer is chosen: 100 and 10 given
        shows(mine, "¥58.5", "¥110");
        mine.findViewById(R.id.title_mall_right_text).performClick();
        Activity records = next(mine).get();
        assertTrue(records instanceof RechargeRecordListActivity);
        // Only paid recharges are listed, so the seeded +¥50 shows and the unpaid +¥300 must not.
        assertFalse(shows(records, "+¥50").contains("+¥300"));
    }

    // ---- driving the screens as a user does ----

    private static Store store() {
        return StandInServer.store();
    }

    /**
     * Throws IndexOutOfBoundsException on an empty table; callers read it only after the app has
     * written a row.
     */
    private static JsonObject last(String table) {
        List<JsonObject> rows = store().table(table);
        return rows.get(rows.size() - 1);
    }

    /**
     * Adds num over every cart row of the product, so rows for two attributes of one product both
     * count; with no row the result is 0.
     */
    private static long cartNum(String product) {
        long num = 0;
        for (JsonObject line : store().table("carts")) {
            if (line.get("product_kkid").getAsString().equals(product)) {
                num += line.get("num").getAsLong();
            }
        }
        return num;
    }

    /** Runs the app until the screen shows each of the texts; returns what it shows. */
    private static String shows(Activity activity, String... wanted) {
        // A one-slot array lets the lambda hand out the texts; after success it holds the texts
        // that passed every check.
        final String[] texts = new String[1];
        eventually(() -> {
            // Screens.show settles 300 ms, prints and saves a picture on each try, so a slow
            // screen leaves several pictures.
            texts[0] = Screens.show(activity).toString();
            for (String text : wanted) {
                assertTrue(text + " not in " + texts[0], texts[0].contains(text));
            }
        });
        return texts[0];
    }

    /** Opens a tab of the main screen. */
    private static void tab(Activity main, int tab) {
        main.findViewById(tab).performClick();
        Screens.settle(300);
    }

    /** Starts the screen that the given one opened last, keeping its controller to resume it later. */
    private static ActivityController<?> next(Activity from) {
        // next[0] keeps the intent found on the try that passed; a try that finds nothing fails
        // its assertion and is tried again.
        final Intent[] next = new Intent[1];
        eventually(() -> {
            // the latest start comes first; the system's own intents are not the app's screens
            Intent intent = shadowOf(from).getNextStartedActivity();
            // Each getNextStartedActivity call consumes an intent, so intents passed over here are
            // gone for later calls.
            while (intent != null && intent.getComponent() == null) {
                intent = shadowOf(from).getNextStartedActivity();
            }
            assertNotNull("no screen opened from " + from, intent);
            next[0] = intent;
        });
        Intent intent = next[0];
        try {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
            // The new screen's first requests get 100 ms to answer before the caller looks at it.
            Screens.settle(100);
            return controller;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The payment screen that the given one started for a result, and its result handed back. */
    private static void pay(Activity from) {
        final ShadowActivity.IntentForResult[] next = new ShadowActivity.IntentForResult[1];
        // startedForResult fails while PaymentActivity has not been asked for yet, so eventually
        // retries it until the request is there.
        eventually(() -> next[0] = startedForResult(from, PaymentActivity.class));
        ShadowActivity.IntentForResult started = next[0];
        // The payment screen is set up with the request's own intent and settles its result code
        // and data by itself.
        Activity payment = Robolectric.buildActivity(PaymentActivity.class, started.intent).setup().get();
        // Its result goes to the asker's onActivityResult under the intent that asked, and then
        // 500 ms of settling let the asker react.
        shadowOf(from).receiveResult(started.intent, shadowOf(payment).getResultCode(), shadowOf(payment).getResultIntent());
        Screens.settle(500);
    }

    /** A finished screen's result, handed back to the screen that started it for a result. */
    private static void back(Activity finished, Activity to) {
        // to must have started finished's class for a result, or startedForResult fails with no
        // such request.
        ShadowActivity.IntentForResult started = startedForResult(to, finished.getClass());
        shadowOf(to).receiveResult(started.intent, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        Screens.settle(300);
    }

    /**
     * Pops requests newest first until one names the type; requests for other classes are dropped
     * for good. Fails once none are left.
     */
    private static ShadowActivity.IntentForResult startedForResult(Activity from, Class<?> type) {
        ShadowActivity.IntentForResult started;
        do {
            started = shadowOf(from).getNextStartedActivityForResult();
            assertNotNull("no " + type.getSimpleName() + " started for a result", started);
        } while (started.intent.getComponent() == null || !started.intent.getComponent().getClassName().equals(type.getName()));
        return started;
    }

    private static View popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /** Taps the shown view with this text (a list's row through its list). */
    private static void tap(Activity activity, String text) {
        // Searches the whole window from the decor view, so any shown view can match.
        tapIn(activity.getWindow().getDecorView(), text);
    }

    private static void tap(View root, String text) {
        tapIn(root, text);
    }

    private static void tapIn(View root, String text) {
        View view = find(root, text);
        assertNotNull("no \"" + text + "\" shown", view);
        // Walks up from the matching view: the first clickable view gets the click, and a view
        // whose parent is a list gets an item click at its position instead.
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.isClickable()) {
                v.performClick();
                Screens.settle(100);
                return;
            }
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                // getPositionForView gives the row's adapter position, which the list's item
                // listener receives together with the row's id.
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                Screens.settle(100);
                return;
            }
        }
        // Reached when no view up to the root is clickable or is a list row.
        throw new AssertionError("\"" + text + "\" cannot be tapped");
    }

    /** The row (a child of a list) that shows this text. */
    private static View row(Activity activity, String text) {
        // The text must be shown somewhere inside a list; the climb stops at the child of the
        // nearest AdapterView or RecyclerView.
        View view = find(activity.getWindow().getDecorView(), text);
        assertNotNull("no \"" + text + "\" shown", view);
        while (!(view.getParent() instanceof AdapterView || view.getParent() instanceof android.support.v7.widget.RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    private static View find(View view, String text) {
        // isShown is false when this view or any of its ancestors is not visible, so hidden
        // subtrees are skipped.
        if (!view.isShown()) {
            return null;
        }
        // The match is exact after trimming, so a text that holds the wanted one as only part of
        // it does not count.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString().trim())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
