package com.alvitra.patient.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.alvitra.patient.R;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import standin.server.StandInServer;

/** The doctors' jobs (J13 to J19), each from the start as the seeded patient. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DoctorsJobsTest {

    @BeforeClass
    public static void startServer() {
        StandInServer.start();
    }

    @AfterClass
    public static void stopServer() {
        StandInServer.stop();
    }

    @Before
    public void freshStart() {
        Screens.freshStart();
    }

    /** J13: the 找医生 tab's next page, order, and area/hospital, department and service filters. */
    @Test
    public void findDoctorsWithEachFilterAndTheNextPage() {
        Activity main = tab(R.id.layout1);
        AdapterView<?> results = main.findViewById(R.id.result_list);
        int firstPage = doctorRows(results).size();
        loadMore(results);
        List<String> all = doctorRows(results);
        assertTrue(all.toString(), all.size() > firstPage && all.toString().contains("何平"));

        main.findViewById(R.id.tab_order).performClick();
        tapRow(main.findViewById(R.id.order_choose_list), "回复最快");
        Screens.settle(700);
        assertTrue(doctorRows(results).toString(), doctorRows(results).get(0).startsWith("李秀英"));

        main.findViewById(R.id.tab_hospital).performClick();
        tapRow(main.findViewById(R.id.hospital_choose_list), "北京协和医院");
        Screens.settle(700);
        String found = doctorRows(results).toString();
        assertTrue(found, found.contains("冯军") && !found.contains("张伟") && !found.contains("赵敏"));

        main.findViewById(R.id.tab_department).performClick();
        tapRow(main.findViewById(R.id.department_choose_list), "儿科");
        Screens.settle(700);
        found = doctorRows(results).toString();
        assertTrue(found, found.contains("李秀英") && found.contains("冯军") && !found.contains("王建国"));

        main.findViewById(R.id.tab_service).performClick();
        tapRow(main.findViewById(R.id.service_choose_list), "电话咨询");
        Screens.settle(700);
        found = doctorRows(results).toString();
        assertTrue(found, found.contains("冯军") && !found.contains("李秀英"));
        Screens.show(main);
    }

    /** J14: 找医生 > 搜索: hot words, suggestions as the user types, a suggestion's results. */
    @Test
    public void searchByKeywordWithSuggestions() {
        Activity main = tab(R.id.layout1);
        main.findViewById(R.id.search_btn).performClick();
        Activity search = Screens.next(main);
        List<String> texts = Screens.show(search);
        assertTrue(texts.toString(), texts.contains("高血压"));

        ((EditText) search.findViewById(R.id.search_edit)).setText("糖");
        Screens.settle(700);
        texts = Screens.show(search);
        assertTrue(texts.toString(), texts.contains("糖尿病足") && texts.contains("疾病"));
        tapRow(search.findViewById(R.id.listView_1), "糖尿病足");
        Activity result = Screens.next(search);
        Screens.settle(700);
        texts = Screens.show(result);
        assertTrue(texts.toString(), texts.contains("何平") && !texts.contains("王建国"));
        JsonObject kept = last("keyword_history");
        assertEquals("糖尿病足", kept.get("keyword").getAsString());
        assertEquals("DIS", kept.get("keyword_type").getAsString());
    }

    /** J15: 找医生 > 全国: the provinces; the one picked applies to the tab's list. */
    @Test
    public void pickAnAreaAndTheListFollowsIt() {
        Activity main = tab(R.id.layout1);
        main.findViewById(R.id.location_layout).performClick();
        Activity area = Screens.next(main);
        Screens.settle(700);
        List<String> texts = Screens.show(area);
        assertTrue(texts.toString(), texts.contains("上海") && texts.contains("S"));
        tapRow(area.findViewById(R.id.province_list), "上海");
        assertTrue(area.isFinishing());
        Screens.settle(1000);
        texts = Screens.show(main);
        assertEquals("上海", ((TextView) main.findViewById(R.id.location_tv)).getText().toString());
        String found = doctorRows(main.findViewById(R.id.result_list)).toString();
        assertTrue(found, found.contains("张伟") && found.contains("周红") && !found.contains("王建国"));

        main.findViewById(R.id.tab_hospital).performClick();
        tapRow(main.findViewById(R.id.district_choose_list), "黄浦区");
        Screens.settle(700);
        texts = rows(main.findViewById(R.id.hospital_choose_list));
        assertTrue(texts.toString(), texts.contains("上海瑞金医院") && !texts.contains("北京协和医院"));
    }

    /** J16: a doctor's page: reviews, alike doctors, services, card, articles, follow and unfollow. */
    @Test
    public void aDoctorsPageAndFollowing() {
        Activity main = tab(R.id.layout1);
        Activity detail = openDoctor(main, "王建国");
        List<String> texts = Screens.show(detail);
        assertTrue(texts.toString(), texts.contains("回复及时，建议很实用。") && texts.contains("张伟")
                && texts.contains("电话咨询") && texts.contains("历史文章（2）"));

        detail.findViewById(R.id.right).performClick();
        Screens.settle(800);
        assertTrue(DoctorsFollowing.holds(1, 1));
        assertEquals("取消关注", ((TextView) detail.findViewById(R.id.right)).getText().toString());
        detail.findViewById(R.id.right).performClick();
        Screens.settle(700);
        clickDialogButton(R.id.alert_positive_btn);
        Screens.settle(800);
        assertFalse(DoctorsFollowing.holds(1, 1));

        detail.findViewById(R.id.doctor_info_layout).performClick();
        Activity card = Screens.next(detail);
        Screens.settle(500);
        texts = Screens.show(card);
        assertTrue(texts.toString(), texts.contains("从事心血管内科临床工作三十年。"));

        detail.findViewById(R.id.article_layout).performClick();
        Activity articles = Screens.next(detail);
        Screens.settle(800);
        texts = Screens.show(articles);
        assertTrue(texts.toString(), texts.contains("家庭自测血压的方法"));
        tapRow(articles.findViewById(android.R.id.list), "家庭自测血压的方法");
        Activity article = Screens.next(articles);
        Screens.settle(500);
        android.webkit.WebView web = find(article.getWindow().getDecorView(), android.webkit.WebView.class);
        assertTrue(String.valueOf(shadowOf(web).getLastLoadedUrl()),
                shadowOf(web).getLastLoadedUrl().startsWith(StandInServer.BASE_URL + "wap/articles/2/?uid=1"));
    }

    /** J17: 我的 > 我的医生 lists the doctors the server holds as followed; an unfollow leaves the list. */
    @Test
    public void myDoctorsListTheFollowedDoctors() {
        Activity main = tab(R.id.layout4);
        main.findViewById(R.id.my_doctors_rl).performClick();
        Activity mine = Screens.next(main);
        Screens.settle(800);
        assertTrue(rows(mine.findViewById(R.id.doctor_listview)).toString(),
                rows(mine.findViewById(R.id.doctor_listview)).contains("李秀英 北京协和医院 儿科"));
        tapRow(mine.findViewById(R.id.doctor_listview), "李秀英");
        Activity detail = Screens.next(mine);
        Screens.settle(700);
        detail.findViewById(R.id.right).performClick();
        Screens.settle(800);
        clickDialogButton(R.id.alert_positive_btn);
        Screens.settle(700);
        assertFalse(DoctorsFollowing.holds(1, 2));
        assertFalse(rows(mine.findViewById(R.id.doctor_listview)).toString().contains("李秀英"));
    }

    /** J18: a doctor's reviews; following lets the patient write one, which the server keeps and the page shows. */
    @Test
    public void rateADoctor() {
        Activity main = tab(R.id.layout1);
        Activity detail = openDoctor(main, "王建国");
        detail.findViewById(R.id.comment_title_layout).performClick();
        Activity rate = Screens.next(detail);
        Screens.settle(800);
        List<String> texts = Screens.show(rate);
        assertTrue(texts.toString(), texts.contains("回复及时，建议很实用。") && texts.contains("2条评价"));
        TextView button = rate.findViewById(R.id.rate_btn);
        if (!"评价医生".contentEquals(button.getText())) {
            button.performClick();
            Screens.settle(800);
        }
        assertTrue(DoctorsFollowing.holds(1, 1));
        button.performClick();
        Screens.settle(700);
        View submit = rate.findViewById(R.id.submit_btn);
        assertFalse(submit.isEnabled());
        ((RatingBar) rate.findViewById(R.id.response_speed_rating_bar)).setRating(5);
        ((RatingBar) rate.findViewById(R.id.service_attitude_rating_bar)).setRating(4);
        ((RatingBar) rate.findViewById(R.id.is_useful_rating_bar)).setRating(3);
        ((EditText) rate.findViewById(R.id.rate_edit)).setText("解释清楚，调药后血压稳定了。");
        assertTrue(submit.isEnabled());
        submit.performClick();
        Screens.settle(1000);
        JsonObject review = last("reviews");
        assertEquals(1, review.get("patient_pk").getAsLong());
        assertEquals(8, review.get("attitude_rating").getAsLong());
        clickDialogButton(R.id.alert_positive_btn);
        Screens.settle(500);
        assertTrue(rate.isFinishing());

        texts = Screens.show(openDoctor(main, "王建国"));
        assertTrue(texts.toString(), texts.contains("解释清楚，调药后血压稳定了。") && texts.contains("患者评价（3）"));
    }

    /** J19: a reply to the patient's topic comes as a push; its notification opens the replies, one read is acknowledged. */
    @Test
    public void aTopicReplyPushOpensTheCircleReplies() {
        Activity main = tab(R.id.layout0);
        android.content.Intent push = new android.content.Intent(main, com.alvitra.patient.receiver.GeTuiIntentService.class)
                .putExtra("payload", "{\"type\": \"otc\", \"title\": \"圈子\", \"description\": \"陈晨回复了你的话题\"}");
        org.robolectric.Robolectric.buildService(com.alvitra.patient.receiver.GeTuiIntentService.class, push).create().startCommand(0, 1);
        android.app.NotificationManager manager = main.getSystemService(android.app.NotificationManager.class);
        android.app.Notification notification = shadowOf(manager).getAllNotifications().get(0);
        android.content.Intent[] intents = shadowOf(notification.contentIntent).getSavedIntents();
        Activity replies = org.robolectric.Robolectric.buildActivity(com.alvitra.patient.activity.OrganizationRelatedTemplateActivity.class,
                intents[intents.length - 1]).setup().get();
        Screens.settle(800);
        List<String> texts = Screens.show(replies);
        assertTrue(texts.toString(), texts.contains("陈晨"));
        tapRow(replies.findViewById(R.id.list), "陈晨");
        Screens.settle(500);
        assertTrue(StandInServer.store().find("topic_comments", 1).has("read"));
        Activity topic = Screens.next(replies);
        assertEquals(com.alvitra.patient.activity.TopicDetailActivity.class, topic.getClass());
    }

    // ---- helpers ----

    /** Logs in and shows the given tab of the main screen. */
    static Activity tab(int tabId) {
        Activity main = Screens.loginToMain();
        main.findViewById(tabId).performClick();
        Screens.settle(700);
        Screens.show(main);
        return main;
    }

    static Activity openDoctor(Activity main, String name) {
        tapRow(main.findViewById(R.id.result_list), name);
        Activity detail = Screens.next(main);
        Screens.settle(700);
        return detail;
    }

    static JsonObject last(String table) {
        List<JsonObject> rows = StandInServer.store().table(table);
        return rows.get(rows.size() - 1);
    }

    /** The texts of each row of a list, as the list would show it when scrolled to it. */
    static List<String> rows(AdapterView<?> list) {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, (ViewGroup) list);
            List<String> texts = new ArrayList<String>();
            collect(row, texts);
            rows.add(String.join(" ", texts));
        }
        return rows;
    }

    /** The rows of a doctor list that show a doctor (name and title). */
    static List<String> doctorRows(AdapterView<?> list) {
        List<String> doctors = new ArrayList<String>();
        for (String row : rows(list)) {
            if (row.matches(".*(住院|主治|主任)医师.*")) {
                doctors.add(row);
            }
        }
        return doctors;
    }

    /** Taps the list's footer, which loads the next page. */
    static void loadMore(AdapterView<?> list) {
        list.getAdapter().getView(list.getAdapter().getCount() - 1, null, (ViewGroup) list).performClick();
        Screens.settle(700);
    }

    /** Taps the row that shows just the text, else the first that shows it, as a user's tap on it. */
    static void tapRow(AdapterView<?> list, String text) {
        List<String> rows = rows(list);
        int found = rows.indexOf(text);
        for (int i = 0; i < rows.size() && found < 0; i++) {
            found = rows.get(i).contains(text) ? i : -1;
        }
        if (found >= 0) {
            tap(list, found);
            return;
        }
        throw new AssertionError(text + " not in " + rows);
    }

    static void tap(AdapterView<?> list, int position) {
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        if (row == null) {
            row = list.getAdapter().getView(position, null, (ViewGroup) list);
        }
        if (!list.performItemClick(row, position, list.getAdapter().getItemId(position)) && row.hasOnClickListeners()) {
            row.performClick();
        }
        Screens.settle(300);
    }

    static void clickDialogButton(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(id).performClick();
    }

    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().trim().length() > 0) {
            texts.add(((TextView) view).getText().toString().trim());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /** What the server holds of the patient's followings. */
    static final class DoctorsFollowing {
        static boolean holds(long patientPk, long doctorPk) {
            for (JsonObject f : StandInServer.store().table("followings")) {
                if (f.get("patient_pk").getAsLong() == patientPk && f.get("doctor_pk").getAsLong() == doctorPk) {
                    return true;
                }
            }
            return false;
        }
    }
}
