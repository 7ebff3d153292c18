/*
 * Runs the service jobs under Robolectric, each from a new login, driving screens as a user does.
 * press and click space taps at least 550 ms apart; open builds the screen the app started and
 * records its controller, and leave destroys every recorded screen after the test so none keeps
 * hearing events. freshStart writes one PNG to the cache and creates the Gallery provider under
 * MediaStore.AUTHORITY for the app's photo chooser. Checks read the rows the app wrote through
 * StandInServer.store(), and j26 changes the patient's apples there and restores them in finally.
 */
package com.alvitra.patient.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.alvitra.patient.R;
import com.google.gson.JsonObject;
import com.pingplusplus.android.Pingpp;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import standin.server.StandInServer;
import standin.server.Store;

/**
 * The services jobs (J23-J30) as the seeded patient runs them from the start: find a service, book
 * and pay a phone call, ask for a video call with a picture, too few apples, a custom service, the
 * surgery application, a medical record from a conversation, and the web pages these screens open.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServicesJobsTest extends WithStandInServer {

    /**
     * Controllers of the screens open() built during the current test, in opening order; leave()
     * empties it.
     */
    private static final List<ActivityController<? extends Activity>> OPENED = new ArrayList<>();
    /**
     * Wall-clock time of the last press or click, kept across tests so that pause() spaces taps
     * from one test into the next.
     */
    private static long lastTap;

    @Before
    public void freshStart() throws Exception {
        Screens.freshStart();
        // The chooser and the camera need these permissions; granting them up front keeps the
        // system's request screens out of the way.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.CAMERA");
        // one picture in the device's gallery
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "xray.png");
        Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 60, 60));
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Gallery.path is set before the provider is created under MediaStore's authority, so it
        // has this file when the app queries media.
        Gallery.path = photo.getAbsolutePath();
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        Robolectric.buildContentProvider(Gallery.class).create(info);
    }

    @Test
    public void j23FindAPhoneServiceThenADoctorsService() {
        Activity search = serviceTile(R.id.service_phone_layout);
        List<String> texts = shows(search, "王建国");
        // List contains needs exact texts, so 电话咨询 must be a whole shown text and not part of one.
        assertTrue(texts.toString(), texts.contains("电话咨询") && texts.contains("张伟") && !texts.contains("李秀英"));
        // the doctors of one province
        press(search, R.id.tab_area);
        click(waitFor(search, "上海"));
        // The filter takes effect only once the server answers, so the test waits for 王建国 to leave
        // the screen.
        assertTrue(Screens.until(() -> find(search.getWindow().getDecorView(), "王建国") == null));
        assertTrue(shows(search, "张伟").contains("上海瑞金医院"));
        Activity doctor = tap(search, "张伟");
        assertTrue(shows(doctor, "4个苹果/10分钟").contains("电话咨询"));
        shows(tap(doctor, "电话咨询"), "服务费：4个苹果/10分钟");
    }

    @Test
    public void j24BookAPhoneCallWithReasonAndPictureThenPayWithApples() {
        // Apples are read first, so the 8-apple charge is checked as a difference whatever earlier
        // tests spent.
        int apples = apples();
        Activity leave = tapId(tap(tap(serviceTile(R.id.service_phone_layout), "陈静"), "电话咨询"), R.id.submit_btn);
        ((EditText) leave.findViewById(R.id.desc_et)).setText("湿疹反复发作两个月");
        addPicture(leave);
        // a picture taken off again leaves the call
        Screens.settle(200);
        // The first cell of the photo grid holds the picture just added; its delete button removes
        // it.
        click(((AdapterView<?>) leave.findViewById(R.id.photo_grid_view)).getChildAt(0).findViewById(R.id.delete_btn));
        // The call row on the server loses its picture once the delete reaches it, so the store is
        // polled.
        assertTrue(Screens.until(() -> last("calls").getAsJsonArray("attach_pics").size() == 0));
        addPicture(leave);
        Activity pay = tapId(leave, R.id.next_step_btn);
        assertTrue(shows(pay, "电话咨询付费").contains("8个苹果"));
        press(pay, R.id.pay_btn);
        dialogShows("支付成功");

        JsonObject call = last("calls");
        assertEquals("PAD", call.get("status").getAsString());
        assertEquals("湿疹反复发作两个月", call.get("symptom").getAsString());
        assertEquals(1, call.getAsJsonArray("attach_pics").size());
        // Paying with apples takes the 8 shown on the pay screen off the patient's count.
        assertEquals(apples - 8, apples());
    }

    @Test
    public void j25AskForAVideoCallWithAPicture() {
        Activity intro = tap(tap(serviceTile(R.id.service_video_layout), "李秀英"), "视频问诊");
        shows(intro, "服务费：8个苹果/15分钟");
        Activity leave = tapId(intro, R.id.submit_btn);
        ((EditText) leave.findViewById(R.id.desc_et)).setText("孩子夜里咳嗽");
        addPicture(leave);
        assertTrue(shows(tapId(leave, R.id.next_step_btn), "视频问诊付费").contains("8个苹果"));
        JsonObject video = last("video_calls");
        assertEquals("孩子夜里咳嗽", video.get("reason").getAsString());
        assertEquals(1, video.getAsJsonArray("attach_pics").size());
        // The video call's row is written before any payment, with the 8-apple price as its
        // amount.
        assertEquals(8, video.get("amount").getAsInt());
    }

    @Test
    public void j26TooFewApplesForAServiceThenBuyApplesUnpaid() {
        JsonObject patient = store().find("patients", 1);
        int apples = apples();
        // The test changes the patient's row in the store to 3 apples, fewer than the 4 the phone
        // service costs, and restores the old count in finally.
        patient.addProperty("gift_amount", 3);
        try {
            Activity intro = tap(tap(serviceTile(R.id.service_phone_layout), "张伟"), "电话咨询");
            Activity pay = tapId(tapId(intro, R.id.submit_btn), R.id.next_step_btn);
            press(pay, R.id.pay_btn);
            dialogShows("您的苹果不足4个，请先购买苹果");
            // The buy button sits in the latest dialog and is found among its views by its text.
            click(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "去购买"));
            Activity gifts = open(pay);
            shows(gifts, "剩余苹果：3个");
            click(waitFor(gifts, "¥6"));
            Activity buy = open(gifts);
            shows(buy, "6元 确认支付");
            // the Ping++ stand-in answers unpaid, and the app says so
            paid(buy, tapId(buy, R.id.pay_btn));
            dialogShows("支付已取消");
            JsonObject charge = last("charges");
            // 600 for the ¥6 offer: the charge amount is kept in hundredths of a yuan.
            assertEquals(600, charge.get("amount").getAsInt());
            assertEquals(false, charge.get("paid").getAsBoolean());
            // The call stays NEW because its payment never went through, and the apples stay at 3.
            assertEquals("NEW", last("calls").get("status").getAsString());
            assertEquals(3, apples());
        } finally {
            patient.addProperty("gift_amount", apples);
        }
    }

    @Test
    public void j27ApplyForACustomServiceThenPay() {
        int apples = apples();
        // The title is matched with its trailing dots, as it is shown.
        Activity service = tap(tap(serviceTile(R.id.service_appt_layout), "陈静"), "皮肤病...");
        shows(service, "服务费：5个苹果");
        Activity detail = tapId(service, R.id.submit_btn);
        ((EditText) detail.findViewById(R.id.message_for_doctor_show)).setText("手背湿疹，请帮忙看看");
        // pay_btn first moves the detail into 待支付, and confirm_pay_btn then pays with apples.
        press(detail, R.id.pay_btn);
        shows(detail, "待支付");
        press(detail, R.id.confirm_pay_btn);
        dialogShows("订单已提交");
        JsonObject record = last("custom_service_records");
        assertEquals("PAD", record.get("status").getAsString());
        assertEquals("手背湿疹，请帮忙看看", record.get("patient_message").getAsString());
        JsonObject card = last("messages");
        assertEquals("OTH", card.get("type").getAsString());
        // Submitting also sends a message card of type OTH to doc_4.
        assertEquals("doc_4", card.get("to_user").getAsString());
        assertEquals(apples - 5, apples());
    }

    @Test
    public void j28SurgeryApplicationDepositThenMedicalRecord() {
        Activity surgery = serviceTile(R.id.service_surgery_layout);
        shows(surgery, "支付订金 500元");
        ((EditText) surgery.findViewById(R.id.name_et)).setText("刘洋");
        press(surgery, R.id.pay_btn);
        // With only the name filled in, the empty phone number is refused in a dialog.
        dialogShows("电话号码不能为空哦~");
        ((EditText) surgery.findViewById(R.id.phone_et)).setText("13800000001");
        ((EditText) surgery.findViewById(R.id.recommend_code_et)).setText("100001");
        // The recommend code makes the screen show 王建国, and the order is expected to carry
        // doctor_pk 1.
        shows(surgery, "王建国");
        Activity payment = tapId(surgery, R.id.pay_btn);
        shows(payment, "500元确定支付");
        // the Ping++ stand-in answers unpaid, and the app says so
        paid(payment, tapId(payment, R.id.pay_btn));
        dialogShows("支付已取消");
        JsonObject order = last("expert_consultation_orders");
        assertEquals("SUB", order.get("status").getAsString());
        assertEquals(1, order.get("doctor_pk").getAsInt());
        // a payment that the test's own call lets through goes on to the medical record
        Screens.settle(600);
        // setResultForTests is reset to null in finally, so a failure here cannot leave later
        // payments answering success.
        Pingpp.setResultForTests("success");
        try {
            paid(payment, tapId(payment, R.id.pay_btn));
        } finally {
            Pingpp.setResultForTests(null);
        }
        // After the successful payment the payment screen opens another, whose
        // complete_medical_record_btn opens the record form.
        Activity record = tapId(open(payment), R.id.complete_medical_record_btn);
        ((EditText) record.findViewById(R.id.age_et)).setText("40");
        ((EditText) record.findViewById(R.id.disease_et)).setText("腰椎间盘突出");
        ((EditText) record.findViewById(R.id.desc_et)).setText("腰痛三年，想做微创手术");
        addPicture(record);
        press(record, R.id.save_btn);
        dialogShows("确定");
        // The confirm dialog's button carries the same text that dialogShows waited for.
        click(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定"));
        Activity services = open(record);
        assertTrue(shows(services, "手术申请").contains("待支付"));
        // The order is read again from the store, so its saved disease and photos are the ones
        // checked below.
        order = last("expert_consultation_orders");
        assertEquals("http://localhost:8765/wap/expert_consultation/orders/" + order.get("pk").getAsInt() + "/",
                loaded(tap(services, "手术申请")));
        assertEquals("腰椎间盘突出", order.get("disease").getAsString());
        assertEquals(1, order.getAsJsonArray("photo_ids").size());
    }

    @Test
    public void j29MedicalRecordFromAConversation() {
        Activity chat = tapId(tap(serviceTile(R.id.service_video_layout), "李秀英"), R.id.consult_btn);
        Activity records = tapId(chat, R.id.medical_record);
        press(records, R.id.disease_name_layout);
        shows(records, "咳嗽变异性哮喘");
        ((EditText) records.findViewById(R.id.disease_name)).setText("哮喘");
        // Typing 哮喘 shows suggestions; tapping one chooses 支气管哮喘.
        click(waitFor(records, "支气管哮喘"));
        press(records, R.id.right);
        shows(records, "影像资料 (0/3) :");
        // a picture from the album that the system's picker hands back
        AdapterView<?> grid = (AdapterView<?>) records.findViewById(R.id.gridview);
        // Clicking the grid's first cell opens a dialog of picture sources.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        click(waitForDialog("从相册选择"));
        // Waits for the picker request; if none came, getNextStartedActivityForResult is null and
        // the next line fails.
        Screens.until(() -> shadowOf(records).peekNextStartedActivityForResult() != null);
        // The picker's answer is supplied by the test: RESULT_OK with a media content URI, which
        // goes to the Gallery provider created in freshStart.
        shadowOf(records).receiveResult(shadowOf(records).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        shows(records, "影像资料 (1/3) :");
        press(records, R.id.right);
        assertTrue(Screens.until(() -> records.isFinishing()));
        // the tag is posted without waiting for the answer, so it may reach the server after the finish
        assertTrue(Screens.until(() -> {
            List<String> names = new ArrayList<String>();
            for (JsonObject tag : store().filter("follower_tags", "doctor_pk", 2)) {
                names.add(tag.get("name").getAsString());
            }
            return names.contains("支气管哮喘");
        }));
        // the conversation sends the record to the doctor: its text and its picture
        assertTrue(Screens.until(() -> records("PIC") == 1));
        // Checked once the picture has arrived, without polling on its own.
        assertEquals(1, records("TXT"));
    }

    @Test
    public void j30WebPagesOpenTheUrlsTheAppBuilds() {
        Activity page = serviceTile(R.id.service_guahao_layout);
        // The registration page is built with the patient's pk, 1, in its path.
        assertEquals("http://localhost:8765/wap/patients/1/registration_office/", loaded(page));
        // The login from serviceTile is still in effect, so this start is expected to land on the
        // main screen.
        Activity main = Screens.startFromLauncher();
        press(main, R.id.layout0);
        press(main, R.id.service_surgery_layout);
        Activity surgery = open(main);
        assertEquals("http://localhost:8765/wap/expert_consultation/protocol/", loaded(tapId(surgery, R.id.protocol_tv)));
        assertEquals("http://localhost:8765/wap/expert_consultation/refund_rule/", loaded(tapId(surgery, R.id.refund_rule_tv)));
    }

    /** The medical record messages of the type that the patient sent doctor 2. */
    private static int records(String type) {
        int n = 0;
        for (JsonObject m : store().table("messages")) {
            // Counts a message when it is to doc_2, of the given type, and flagged medical_record;
            // has() keeps messages without the flag from failing getAsBoolean.
            n += "doc_2".equals(m.get("to_user").getAsString()) && type.equals(m.get("type").getAsString())
                    && m.has("medical_record") && m.get("medical_record").getAsBoolean() ? 1 : 0;
        }
        return n;
    }

    private static Store store() {
        return StandInServer.store();
    }

    private static int apples() {
        // The apple count is the gift_amount of patients row 1.
        return store().find("patients", 1).get("gift_amount").getAsInt();
    }

    private static JsonObject last(String table) {
        List<JsonObject> rows = store().table(table);
        return rows.get(rows.size() - 1);
    }

    /** Logs in, opens the service tab and taps the tile; returns the screen it opens. */
    private static Activity serviceTile(int tile) {
        Activity main = Screens.loginToMain();
        press(main, R.id.layout0);
        // The tab gets 100 ms to build its tiles before one is pressed.
        Screens.settle(100);
        press(main, tile);
        return open(main);
    }

    /** The screen that the given one opened, once it has opened one; it is closed after the test. */
    private static Activity open(Activity on) {
        Intent[] intent = new Intent[1];
        // until gives up quietly after 5 s, and the assertion then names the screen that opened
        // nothing.
        Screens.until(() -> (intent[0] = started(on)) != null);
        assertTrue("no screen opened from " + on, intent[0] != null);
        try {
            Class<? extends Activity> type = Class.forName(intent[0].getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, intent[0]).setup();
            // Recorded so that leave() can destroy it after the test.
            OPENED.add(screen);
            return screen.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The latest screen that the app started, the system's permission requests aside. */
    private static Intent started(Activity on) {
        Intent intent = shadowOf(on).getNextStartedActivity();
        // Each call consumes an intent; system intents without a component, such as permission
        // requests, are skipped.
        while (intent != null && intent.getComponent() == null) {
            intent = shadowOf(on).getNextStartedActivity();
        }
        return intent;
    }

    /** Closes the screens the test opened, so that none of them hears the next test's events. */
    @After
    public void leave() {
        // Newest first, so each screen goes down before the one that opened it.
        for (int i = OPENED.size() - 1; i >= 0; i--) {
            OPENED.get(i).pause().stop().destroy();
        }
        OPENED.clear();
    }

    /** Waits for a visible view showing text on the screen; returns it. */
    private static View waitFor(Activity on, String text) {
        Screens.until(() -> find(on.getWindow().getDecorView(), text) != null);
        View v = find(on.getWindow().getDecorView(), text);
        if (v == null) {
            // The failure message holds the screen's texts; Screens.show also saves a picture of
            // the screen.
            throw new AssertionError(text + " not in " + Screens.show(on));
        }
        return v;
    }

    /** Waits until the screen shows text, then prints it; returns its texts. */
    private static List<String> shows(Activity on, String text) {
        waitFor(on, text);
        List<String> texts = Screens.texts(on);
        System.out.println("== " + on.getClass().getSimpleName() + ": " + texts);
        return texts;
    }

    private static Activity tap(Activity on, String text) {
        click(waitFor(on, text));
        return open(on);
    }

    private static Activity tapId(Activity on, int id) {
        press(on, id);
        return open(on);
    }

    /** A user's pause between two button taps: the app takes two within 500 ms for one. */
    private static void pause() {
        // Sleeps out what is left of 550 ms since the last tap. Example: a tap 200 ms ago gives a
        // 350 ms sleep; one 600 ms ago gives none.
        long wait = lastTap + 550 - System.currentTimeMillis();
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        Screens.settle(50);
        // Set after the settle, right before the caller's click, so the next pause measures from
        // the tap itself.
        lastTap = System.currentTimeMillis();
    }

    /** Taps the view of the id, after the pause of a user between two taps. */
    private static void press(Activity on, int id) {
        pause();
        on.findViewById(id).performClick();
    }

    /** Taps the view as a user does: its clickable parent, or its row in a list. */
    private static void click(View v) {
        pause();
        // Walks up from v: the first clickable view gets the click, and a view whose parent is a
        // list gets an item click at its position.
        for (View cur = v; cur != null; ) {
            ViewParent parent = cur.getParent();
            if (cur.isClickable()) {
                cur.performClick();
                return;
            }
            if (parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int pos = list.getPositionForView(cur);
                list.performItemClick(cur, pos, list.getItemIdAtPosition(pos));
                return;
            }
            cur = parent instanceof View ? (View) parent : null;
        }
        throw new AssertionError("nothing to tap at " + v);
    }

    private static View find(View view, String text) {
        // Only this view's visibility is checked, but an invisible parent stops the walk, so its
        // children are never matched.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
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

    private static View waitForDialog(String text) {
        dialogShows(text);
        // Searches only the latest dialog, the one dialogShows found the text in.
        return find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
    }

    private static void dialogShows(String text) {
        // until is used quietly; the assertion after it fails with the text when no dialog shows
        // it.
        Screens.until(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && find(d.getWindow().getDecorView(), text) != null;
        });
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(text + " in no dialog", d != null && find(d.getWindow().getDecorView(), text) != null);
    }

    /** Adds the gallery's picture through the photo chooser, and waits for its upload. */
    private static void addPicture(Activity on) {
        // Counts the pictures first, so the wait below notices this upload alone.
        int pictures = store().table("pictures").size();
        AdapterView<?> grid = (AdapterView<?>) on.findViewById(R.id.photo_grid_view);
        // Clicking the grid's first cell opens the photo chooser.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Activity chooser = open(on);
        AdapterView<?> photos = (AdapterView<?>) chooser.findViewById(R.id.grid_view);
        // Ticks the first photo on the chooser's grid; right then confirms the choice.
        photos.getChildAt(0).findViewById(R.id.status_icon).performClick();
        press(chooser, R.id.right);
        // A new pictures row means the upload reached the server.
        assertTrue(Screens.until(() -> store().table("pictures").size() > pictures));
    }

    /** Hands the result of the payment screen (the Ping++ stand-in) back to the screen that asked. */
    private static void paid(Activity payment, Activity ping) {
        // The request is named by ping's own starting intent; its result code and data go to
        // payment's onActivityResult.
        shadowOf(payment).receiveResult(ping.getIntent(), shadowOf(ping).getResultCode(), shadowOf(ping).getResultIntent());
    }

    /** The URL that the screen's web view loaded. */
    private static String loaded(Activity page) {
        // Reads the URL from the first WebView in the screen's views.
        return shadowOf(Screens.find(page.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl();
    }

}
