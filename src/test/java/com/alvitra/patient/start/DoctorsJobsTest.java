/*
 * Checks the doctor-finding screens of the patient app from login: the doctor list with its paging
 * and filters, keyword search, area picking, a doctor's page, the followed doctors, reviews, and a
 * topic reply push that leads to a circle. Each test logs in through tab and navigates by tapping,
 * and eventually retries an assertion on the main looper for up to three seconds, since the
 * server's answers arrive asynchronously. rows renders every adapter position into a text line so
 * that rows not yet on screen can be checked, doctorRows keeps only the doctor rows among them,
 * and tapRow finds a row by its text and taps it through tap. What the app did is then confirmed
 * in the StandInServer tables, through last, member and DoctorsFollowing.
 */
package com.alvitra.patient.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import standin.server.StandInServer;

/** The doctors' jobs (J13 to J19), each from the start as the seeded patient. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DoctorsJobsTest extends WithStandInServer {

    @Before
    public void freshStart() {
        // Resets the app's side before each test; each test then logs in again through tab.
        Screens.freshStart();
    }

    /** J13: the 找医生 tab's next page, order, and hospital, department and service filters. */
    @Test
    public void findDoctorsWithEachFilterAndTheNextPage() {
        Activity main = tab(R.id.layout1);
        AdapterView<?> results = main.findViewById(R.id.result_list);
        // The first page must have loaded before its size is counted, or the paging check below
        // would compare against too few rows.
        eventually(() -> assertTrue(doctorRows(results).toString().contains("王建国")));
        int firstPage = doctorRows(results).size();
        // The footer tap asks for the next page; the list must then grow and include a doctor from
        // the second page.
        loadMore(results);
        eventually(() -> assertTrue(doctorRows(results).size() > firstPage && doctorRows(results).toString().contains("何平")));

        main.findViewById(R.id.tab_order).performClick();
        // The order filter that sorts by reply speed; its fastest doctor must then head the list.
        tapRow(main.findViewById(R.id.order_choose_list), "回复最快");
        eventually(() -> assertTrue(doctorRows(results).toString(), doctorRows(results).get(0).startsWith("李秀英")));

        main.findViewById(R.id.tab_hospital).performClick();
        tapRow(main.findViewById(R.id.hospital_choose_list), "北京协和医院");
        // Each filter check names one doctor who must remain and one who must be gone, so the list
        // is shown to narrow, not just to reload.
        eventually(() -> assertTrue(doctorRows(results).toString(), doctorRows(results).toString().contains("冯军")
                && !doctorRows(results).toString().contains("张伟")));

        main.findViewById(R.id.tab_department).performClick();
        tapRow(main.findViewById(R.id.department_choose_list), "儿科");
        eventually(() -> assertTrue(doctorRows(results).toString(), doctorRows(results).toString().contains("李秀英")
                && !doctorRows(results).toString().contains("王建国")));

        main.findViewById(R.id.tab_service).performClick();
        tapRow(main.findViewById(R.id.service_choose_list), "电话咨询");
        eventually(() -> assertTrue(doctorRows(results).toString(), doctorRows(results).toString().contains("冯军")
                && !doctorRows(results).toString().contains("李秀英")));
        Screens.show(main);
    }

    /** J14: 找医生 > 搜索: hot words, suggestions as the user types, a suggestion's results. */
    @Test
    public void searchByKeywordWithSuggestions() {
        Activity main = tab(R.id.layout1);
        main.findViewById(R.id.search_btn).performClick();
        Activity search = Screens.next(main);
        // The hot words show before anything is typed.
        eventually(() -> assertTrue(Screens.texts(search).toString(), Screens.texts(search).contains("高血压")));

        ((EditText) search.findViewById(R.id.search_edit)).setText("糖");
        eventually(() -> assertTrue(Screens.texts(search).toString(), Screens.texts(search).contains("糖尿病足") && Screens.texts(search).contains("疾病")));
        Screens.show(search);
        tapRow(search.findViewById(R.id.listView_1), "糖尿病足");
        Activity result = Screens.next(search);
        eventually(() -> assertTrue(Screens.texts(result).toString(), Screens.texts(result).contains("何平") && !Screens.texts(result).contains("王建国")));
        // Picking a suggestion records the keyword on the server together with its kind.
        JsonObject kept = last("keyword_history");
        assertEquals("糖尿病足", kept.get("keyword").getAsString());
        assertEquals("DIS", kept.get("keyword_type").getAsString());
    }

    /** J14: a keyword sent with the keyboard's Enter (its press and its release) opens its results once. */
    @Test
    public void searchByEnterOpensTheResultsOnce() {
        Activity main = tab(R.id.layout1);
        main.findViewById(R.id.search_btn).performClick();
        Activity search = Screens.next(main);
        EditText box = search.findViewById(R.id.search_edit);
        box.setText("心内科");
        // Both the press and the release of Enter are sent, as a real keyboard does.
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        int results = 0;
        // Drains every activity the search screen started and counts the result screens; a
        // listener that reacts to both press and release would count 2.
        for (Intent started = shadowOf(search).getNextStartedActivity(); started != null; started = shadowOf(search).getNextStartedActivity()) {
            results += started.getComponent() != null && started.getComponent().getClassName().endsWith("SearchDoctorResultActivity") ? 1 : 0;
        }
        assertEquals(1, results);
    }

    /** J15: 找医生 > 全国: the provinces; the one picked applies to the tab's list and its districts. */
    @Test
    public void pickAnAreaAndTheListFollowsIt() {
        Activity main = tab(R.id.layout1);
        main.findViewById(R.id.location_layout).performClick();
        Activity area = Screens.next(main);
        // The province list shows its names along with index letters.
        eventually(() -> assertTrue(Screens.texts(area).toString(), Screens.texts(area).contains("上海") && Screens.texts(area).contains("S")));
        Screens.show(area);
        // a tap on the header's 当前定位 label picks nothing
        tap(area.findViewById(R.id.province_list), 0);
        assertFalse(area.isFinishing());
        tapRow(area.findViewById(R.id.province_list), "上海");
        assertTrue(area.isFinishing());
        // The picked province replaces the area label on the main screen, and the doctor list is
        // filtered to it.
        assertEquals("上海", ((TextView) main.findViewById(R.id.location_tv)).getText().toString());
        AdapterView<?> results = main.findViewById(R.id.result_list);
        eventually(() -> assertTrue(doctorRows(results).toString(), doctorRows(results).toString().contains("周红")
                && !doctorRows(results).toString().contains("王建国")));

        main.findViewById(R.id.tab_hospital).performClick();
        // The hospital tab's district list follows the picked province, and picking a district
        // narrows its hospitals.
        tapRow(main.findViewById(R.id.district_choose_list), "黄浦区");
        AdapterView<?> hospitals = main.findViewById(R.id.hospital_choose_list);
        eventually(() -> assertTrue(rows(hospitals).toString(), rows(hospitals).contains("上海瑞金医院")
                && !rows(hospitals).contains("北京协和医院")));
    }

    /** J16: a doctor's page: reviews, alike doctors, services, card, articles, follow and unfollow. */
    @Test
    public void aDoctorsPageAndFollowing() {
        Activity main = tab(R.id.layout1);
        Activity detail = openDoctor(main, "王建国");
        // All parts of the page load separately, so one retry covers reviews, similar doctors,
        // services and the article count.
        eventually(() -> assertTrue(Screens.texts(detail).toString(), Screens.texts(detail).contains("回复及时，建议很实用。") && Screens.texts(detail).contains("张伟")
                && Screens.texts(detail).contains("电话咨询") && Screens.texts(detail).contains("历史文章（2）")));
        Screens.show(detail);

        TextView follow = detail.findViewById(R.id.right);
        // Following takes effect without a prompt, and the label turns to unfollow.
        follow.performClick();
        eventually(() -> assertEquals("取消关注", follow.getText().toString()));
        // The server now holds a following of patient 1 for doctor 1.
        assertTrue(DoctorsFollowing.holds(1, 1));
        follow.performClick();
        // Unfollowing asks for confirmation first, which must be accepted.
        clickDialogButton(R.id.alert_positive_btn);
        eventually(() -> assertEquals("关注", follow.getText().toString()));
        assertFalse(DoctorsFollowing.holds(1, 1));

        detail.findViewById(R.id.doctor_info_layout).performClick();
        Activity card = Screens.next(detail);
        assertTrue(Screens.texts(card).toString(), Screens.texts(card).contains("从事心血管内科临床工作三十年。"));

        detail.findViewById(R.id.article_layout).performClick();
        Activity articles = Screens.next(detail);
        tapRow(articles.findViewById(android.R.id.list), "家庭自测血压的方法");
        Activity article = Screens.next(articles);
        android.webkit.WebView web = Screens.find(article.getWindow().getDecorView(), android.webkit.WebView.class);
        // The article is loaded from the server's address with its pk and the patient's uid.
        assertTrue(String.valueOf(shadowOf(web).getLastLoadedUrl()),
                shadowOf(web).getLastLoadedUrl().startsWith(StandInServer.BASE_URL + "wap/articles/2/?uid=1"));
    }

    /** J17: 我的 > 我的医生 lists the doctors the server holds as followed; an unfollow leaves the list. */
    @Test
    public void myDoctorsListTheFollowedDoctors() {
        Activity main = tab(R.id.layout4);
        main.findViewById(R.id.my_doctors_rl).performClick();
        Activity mine = Screens.next(main);
        AdapterView<?> doctors = mine.findViewById(R.id.doctor_listview);
        // Each row's texts are joined with spaces, so the name, hospital and department read as
        // one line.
        eventually(() -> assertTrue(rows(doctors).toString(), rows(doctors).contains("李秀英 北京协和医院 儿科")));
        tapRow(doctors, "李秀英");
        Activity detail = Screens.next(mine);
        eventually(() -> assertEquals("取消关注", ((TextView) detail.findViewById(R.id.right)).getText().toString()));
        detail.findViewById(R.id.right).performClick();
        clickDialogButton(R.id.alert_positive_btn);
        // Back on the list screen, the unfollowed doctor's row disappears.
        eventually(() -> assertFalse(rows(doctors).toString(), rows(doctors).toString().contains("李秀英")));
        assertFalse(DoctorsFollowing.holds(1, 2));
    }

    /** J18: a doctor's reviews; following lets the patient write one, which the server keeps and the page shows. */
    @Test
    public void rateADoctor() {
        Activity main = tab(R.id.layout1);
        Activity detail = openDoctor(main, "王建国");
        detail.findViewById(R.id.comment_title_layout).performClick();
        Activity rate = Screens.next(detail);
        eventually(() -> assertTrue(Screens.texts(rate).toString(), Screens.texts(rate).contains("回复及时，建议很实用。") && Screens.texts(rate).contains("2条评价")));
        Screens.show(rate);
        TextView button = rate.findViewById(R.id.rate_btn);
        // The rate button's label shows whether the patient follows the doctor; if it does not
        // show the rating label, one tap follows first.
        if (!"评价医生".contentEquals(button.getText())) {
            button.performClick();
            eventually(() -> assertEquals("评价医生", button.getText().toString()));
        }
        assertTrue(DoctorsFollowing.holds(1, 1));
        button.performClick();
        eventually(() -> assertTrue(rate.findViewById(R.id.submit_btn) != null));
        View submit = rate.findViewById(R.id.submit_btn);
        // Submit stays disabled until the bars are rated and a text is written.
        assertFalse(submit.isEnabled());
        ((RatingBar) rate.findViewById(R.id.response_speed_rating_bar)).setRating(5);
        ((RatingBar) rate.findViewById(R.id.service_attitude_rating_bar)).setRating(4);
        ((RatingBar) rate.findViewById(R.id.is_useful_rating_bar)).setRating(3);
        ((EditText) rate.findViewById(R.id.rate_edit)).setText("解释清楚，调药后血压稳定了。");
        assertTrue(submit.isEnabled());
        submit.performClick();
        // Waits for the new review row from patient 1, which shows the submit reached the server.
        eventually(() -> assertEquals(1, last("reviews").get("patient_pk").getAsLong()));
        // Reads the attitude value as the server stored it, not as the bar shows it.
        assertEquals(8, last("reviews").get("attitude_rating").getAsLong());
        // A confirmation closes the rating screen.
        clickDialogButton(R.id.alert_positive_btn);
        eventually(() -> assertTrue(rate.isFinishing()));

        // The doctor's page is opened again so it reloads and shows the new review and the count
        // raised from 2 to 3.
        Activity again = openDoctor(main, "王建国");
        eventually(() -> assertTrue(Screens.texts(again).toString(), Screens.texts(again).contains("解释清楚，调药后血压稳定了。")
                && Screens.texts(again).contains("患者评价（3）")));
    }

    /**
     * J19: a reply to the patient's topic comes as a push; its notification opens the replies (one read is
     * acknowledged), the topic, and its circle, which the patient has left: its topics, join and quit.
     */
    @Test
    public void aTopicReplyPushOpensTheCircleReplies() {
        Activity main = tab(R.id.layout0);
        // The payload goes straight into the receiver service's intent instead of through the push
        // SDK.
        android.content.Intent push = new android.content.Intent(main, com.alvitra.patient.receiver.GeTuiIntentService.class)
                .putExtra("payload", "{\"type\": \"otc\", \"title\": \"圈子\", \"description\": \"陈晨回复了你的话题\"}");
        org.robolectric.Robolectric.buildService(com.alvitra.patient.receiver.GeTuiIntentService.class, push).create().startCommand(0, 1);
        android.app.NotificationManager manager = main.getSystemService(android.app.NotificationManager.class);
        android.app.Notification notification = shadowOf(manager).getAllNotifications().get(0);
        android.content.Intent[] intents = shadowOf(notification.contentIntent).getSavedIntents();
        // Robolectric does not fire the pending intent, so the screen is built from the last
        // intent it would start.
        Activity replies = org.robolectric.Robolectric.buildActivity(com.alvitra.patient.activity.OrganizationRelatedTemplateActivity.class,
                intents[intents.length - 1]).setup().get();
        eventually(() -> assertTrue(Screens.texts(replies).toString(), Screens.texts(replies).contains("陈晨")));
        Screens.show(replies);
        tapRow(replies.findViewById(R.id.list), "陈晨");
        // Opening a reply marks that comment as read on the server.
        eventually(() -> assertTrue(StandInServer.store().find("topic_comments", 1).has("read")));
        Activity topic = Screens.next(replies);
        eventually(() -> assertTrue(Screens.texts(topic).toString(), Screens.texts(topic).toString().contains("高血压之家")));
        Screens.show(topic);
        topic.findViewById(R.id.from_organization_layout).performClick();
        Activity circle = Screens.next(topic);
        TextView quitOrJoin = circle.findViewById(R.id.right);
        // The patient is not a member yet, so the button shows join and the circle counts one
        // member.
        eventually(() -> assertTrue(Screens.texts(circle).toString(), Screens.texts(circle).contains("分享我的降压食谱")
                && Screens.texts(circle).contains("成员 1") && "加入".contentEquals(quitOrJoin.getText())));
        Screens.show(circle);
        quitOrJoin.performClick();
        eventually(() -> assertEquals("退出", quitOrJoin.getText().toString()));
        // Joining adds the patient's row to the circle's members; quitting removes it again.
        assertTrue(member(1, 1));
        quitOrJoin.performClick();
        eventually(() -> assertEquals("加入", quitOrJoin.getText().toString()));
        assertFalse(member(1, 1));
    }

    static boolean member(long organizationPk, long patientPk) {
        // A scan of the whole table; true as soon as one row matches both keys.
        for (JsonObject m : StandInServer.store().table("organization_members")) {
            if (m.get("organization_pk").getAsLong() == organizationPk && m.get("patient_pk").getAsLong() == patientPk) {
                return true;
            }
        }
        return false;
    }

    // ---- helpers ----

    /** Logs in and shows the given tab of the main screen. */
    static Activity tab(int tabId) {
        // Every test begins with a login; the tab click and show let that tab's first load start.
        Activity main = Screens.loginToMain();
        main.findViewById(tabId).performClick();
        Screens.show(main);
        return main;
    }

    static Activity openDoctor(Activity main, String name) {
        tapRow(main.findViewById(R.id.result_list), name);
        return Screens.next(main);
    }

    /**
     * The newest row of the table; it fails if the table is empty.
     */
    static JsonObject last(String table) {
        List<JsonObject> rows = StandInServer.store().table(table);
        return rows.get(rows.size() - 1);
    }

    /** The texts of each row of a list, as the list would show it when scrolled to it. */
    static List<String> rows(AdapterView<?> list) {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            // A fresh view for every position, with no recycled view, so rows that are not on
            // screen still give their texts.
            View row = list.getAdapter().getView(i, null, (ViewGroup) list);
            List<String> texts = new ArrayList<String>();
            Screens.collect(row, texts);
            rows.add(String.join(" ", texts));
        }
        return rows;
    }

    /** The rows of a doctor list that show a doctor (name and title). */
    static List<String> doctorRows(AdapterView<?> list) {
        List<String> doctors = new ArrayList<String>();
        for (String row : rows(list)) {
            // Keeps only rows that show one of three physician titles, which drops headers,
            // footers and other rows.
            if (row.matches(".*(住院|主治|主任)医师.*")) {
                doctors.add(row);
            }
        }
        return doctors;
    }

    /** Taps the list's footer, which loads the next page. */
    static void loadMore(AdapterView<?> list) {
        // The last adapter position is the footer whose click loads the next page.
        list.getAdapter().getView(list.getAdapter().getCount() - 1, null, (ViewGroup) list).performClick();
    }

    /** Runs the main looper until the check passes, for up to three seconds. */
    static void eventually(Runnable check) {
        // The deadline is three seconds of wall-clock time, while the looper is advanced in steps
        // of 50 ms.
        long end = System.currentTimeMillis() + 3000;
        while (true) {
            try {
                check.run();
                return;
            } catch (AssertionError | RuntimeException e) {
                if (System.currentTimeMillis() > end) {
                    // After the deadline, the last failure is thrown as it is, with its own
                    // message.
                    throw e;
                }
                Screens.settle(50);
            }
        }
    }

    /** Taps the row that shows just the text, else the first that shows it, as a user's tap on it. */
    static void tapRow(AdapterView<?> list, String text) {
        eventually(() -> assertTrue(text + " not in " + rows(list), rows(list).toString().contains(text)));
        List<String> rows = rows(list);
        // An exact match wins; otherwise the loop takes the first row that contains the text. For
        // example, with rows a doctor's name plus title and the text only the name, indexOf gives
        // -1 and the loop stops at row 0.
        int found = rows.indexOf(text);
        for (int i = 0; i < rows.size() && found < 0; i++) {
            // A row without the text resets found to -1, which keeps the loop going.
            found = rows.get(i).contains(text) ? i : -1;
        }
        if (found >= 0) {
            tap(list, found);
            return;
        }
        throw new AssertionError(text + " not in " + rows);
    }

    static void tap(AdapterView<?> list, int position) {
        // Uses the row on screen when it is visible, by its offset from the first visible
        // position.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        if (row == null) {
            // An off-screen row is rendered fresh so the click still has a view to pass.
            row = list.getAdapter().getView(position, null, (ViewGroup) list);
        }
        // performItemClick returns false when the list has no item click listener; then a listener
        // set on the row itself is tried.
        if (!list.performItemClick(row, position, list.getAdapter().getItemId(position)) && row.hasOnClickListeners()) {
            row.performClick();
        }
        // Lets the screen that the tap opens or updates settle before the caller checks it.
        Screens.settle(300);
    }

    /** Taps a button of the dialog on the screen, once it shows. */
    static void clickDialogButton(int id) {
        // Waits until the newest dialog is showing and holds the button, because dialogs open
        // after a server reply.
        eventually(() -> assertTrue(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(id) != null));
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
    }

    /** What the server holds of the patient's followings. */
    static final class DoctorsFollowing {
        static boolean holds(long patientPk, long doctorPk) {
            // True when any following row matches both the patient and the doctor.
            for (JsonObject f : StandInServer.store().table("followings")) {
                if (f.get("patient_pk").getAsLong() == patientPk && f.get("doctor_pk").getAsLong() == doctorPk) {
                    return true;
                }
            }
            return false;
        }
    }
}
