/*
 * Runs the patient's jobs screen by screen under Robolectric with native graphics. Each test
 * clears state with Screens.freshStart, starts from the launcher or the me tab, and clicks the
 * app's own views. It then checks both the screen texts and the rows kept in StandInServer's
 * store. Clicks go through press and click, which space them past the app's double-click guard and
 * let the app settle; tap also returns the screen a click opened. Dialog and list helpers collect
 * visible texts to find buttons and rows. The store is static and shared, so a test that changes
 * settings restores them.
 */
package com.alvitra.patient.start;

import static com.alvitra.patient.start.Screens.eventually;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alvitra.patient.R;
import com.alvitra.patient.activity.BaseWebViewActivity;
import com.alvitra.patient.activity.LoginMobileActivity;
import com.alvitra.patient.activity.LoginWeChatActivity;
import com.alvitra.patient.activity.MainActivity;
import com.alvitra.patient.activity.PatientProfileActivity;
import com.alvitra.patient.activity.PatientProfileOnlyNameActivity;
import com.alvitra.patient.activity.SplashScreenActivity;
import com.alvitra.patient.activity.WebViewNoticeActivity;
import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.greenDao.common.Step;
import com.alvitra.patient.greenDao.common.repository.StepRepository;
import com.alvitra.patient.utility.DateTimeUtil;
import com.alvitra.patient.utility.FileUtil;
import com.alvitra.patient.wxapi.WXEntryActivity;
import com.google.gson.JsonObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import standin.server.StandInServer;

/**
 * The start, login, profile and rewards jobs (J1-J3, J5, J6, J8-J12) as the patient runs them from
 * the launcher, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountJobsTest extends WithStandInServer {

    @Test
    public void j1TheStartOffersTheServersNewerVersion() {
        // The update settings live in the shared store, so the newer version set here is put back
        // in finally for the tests that follow.
        JsonObject update = StandInServer.store().settings.getAsJsonObject("update_info");
        update.addProperty("latest_version", "7.2");
        try {
            Screens.freshStart();
            Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
            // The splash asks the server at start, and the dialog must name the new version and
            // its notes.
            eventually(() -> assertTrue(dialogTexts().toString(), dialogTexts().contains("修复了一些问题") && dialogTexts().toString().contains("7.2")));
            clickInDialog(R.id.alert_positive_btn);
            // Confirming opens the upgrade screen, which shows the download and the same notes.
            Activity upgrade = Screens.next(splash);
            List<String> texts = Screens.show(upgrade);
            assertTrue(texts.toString(), texts.contains("正在下载新版本 V7.2") && texts.contains("修复了一些问题"));
            // Robolectric's storage reports no free space: the app says so and goes on to the login
            clickInDialog(R.id.alert_negative_btn);
            assertTrue(Screens.next(upgrade) instanceof LoginMobileActivity);
        } finally {
            update.addProperty("latest_version", "7.1");
        }
    }

    @Test
    public void j2ANewPatientLogsInByCodeAndGivesTheName() {
        Screens.freshStart();
        Activity login = Screens.startFromLauncher();
        // Entering a mobile alone enables the send button.
        type(login, R.id.phone_num, "13700000009");
        assertTrue(login.findViewById(R.id.btnSend).isEnabled());
        press(login, R.id.btnSend);
        String code = codeFor("13700000009");
        // The wrong code is picked so it can never equal the issued one: 1111 if the code is 0000,
        // otherwise 0000.
        type(login, R.id.pwd, "0000".equals(code) ? "1111" : "0000");
        press(login, R.id.btnLogin);
        eventually(() -> assertEquals("验证码或密码错误", ShadowToast.getTextOfLatestToast()));
        type(login, R.id.pwd, code);
        assertTrue(login.findViewById(R.id.btnLogin).isEnabled());
        // A patient new to the server goes to the name-only profile screen, not to main.
        Activity name = tap(login, R.id.btnLogin);
        assertTrue(String.valueOf(name), name instanceof PatientProfileOnlyNameActivity);
        type(name, R.id.name, "王芳");
        assertTrue(tap(name, R.id.submit) instanceof MainActivity);
        // The name ends up on the server's patient row, found by its mobile.
        assertEquals("王芳", str(StandInServer.store().findBy("patients", "mobile", "13700000009"), "name"));
    }

    @Test
    public void j3WeChatSignsInANewPatientWhoseProfileBindsAMobileOrJoinsItsAccount() {
        Screens.freshStart();
        // A package with WeChat's name makes the start open the WeChat login screen instead of the
        // mobile one.
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weChat);
        Activity login = Screens.startFromLauncher();
        assertTrue(String.valueOf(login), login instanceof LoginWeChatActivity);
        // WeChat answers "not signed in": its answer closes, the login screen stays
        Activity denied = tap(login, R.id.tvWx);
        assertTrue(String.valueOf(denied), denied instanceof WXEntryActivity && denied.isFinishing());
        assertNull(Screens.next(login));
        assertEquals(0, Patient.getPK());
        // signed in: a WeChat user whom the server knows by the code becomes a new patient without a mobile
        JsonObject user = new JsonObject();
        user.addProperty("code", "wx-auth-31");
        user.addProperty("unionid", "wx-union-zhaomin");
        user.addProperty("nickname", "赵敏");
        user.addProperty("sex", "F");
        // The server resolves the sign-in code through this authorization row to a union id and a
        // nickname.
        StandInServer.store().insert("wx_authorizations", user);
        // The next WeChat sign-in answers with this code.
        WXAPIFactory.setSignInCodeForTests("wx-auth-31");
        assertTrue(tap(login, R.id.tvWx).isFinishing());
        // awaitNext is used because the profile follows the posted event and the server's answer,
        // not the tap itself.
        Activity profile = Screens.awaitNext(login);
        assertTrue(String.valueOf(profile), profile instanceof PatientProfileActivity);
        JsonObject patient = StandInServer.store().findBy("patients", "weixin_union_id", "wx-union-zhaomin");
        assertEquals("赵敏", str(patient, "name"));
        long pk = patient.get("pk").getAsLong();
        // The new row's pk becomes the app's current patient.
        assertEquals(pk, Patient.getPK());

        // a mobile that no account has becomes the patient's
        Activity bound = tap(profile, R.id.phone_num_layout);
        register(bound, "13900000002");
        eventually(() -> assertTrue(bound.isFinishing()));
        shadowOf(profile).receiveResult(bound.getIntent(), shadowOf(bound).getResultCode(), shadowOf(bound).getResultIntent());
        assertEquals("13900000002", str(patient, "mobile"));
        // The profile shows the new mobile with its middle four digits masked.
        assertTrue(Screens.show(profile).contains("139****0002"));
        // the seeded patient's: on 立刻绑定 this account joins that one (data_migration), and the app is that patient's
        Activity bind = tap(profile, R.id.phone_num_layout);
        // The binding screen shows the patient's current mobile.
        assertTrue(Screens.show(bind).contains(Patient.getMobile()));
        Activity joined = tap(bind, R.id.submit_btn_bind);
        register(joined, "13800000001");
        // The seeded patient already has this mobile, so the server's answer brings up the
        // already-registered dialog, and confirming joins the accounts.
        eventually(() -> assertTrue(dialogTexts().toString(), dialogTexts().toString().contains("该手机号已注册")));
        clickInDialog(R.id.alert_positive_btn);
        eventually(() -> assertTrue(joined.isFinishing()));
        // The WeChat patient's row now points at patient 1, which takes over its union id, and the
        // app switches to pk 1.
        assertEquals(1, patient.get("merged_into").getAsLong());
        assertEquals("wx-union-zhaomin", str(patient1(), "weixin_union_id"));
        assertEquals(1, Patient.getPK());
        assertTrue(Screens.show(profile).contains("138****0001"));
    }

    @Test
    public void j5SettingsOpenTheirPagesKeepFeedbackAndLogoutEndsTheToken() {
        Activity settings = tap(meTab(), R.id.my_settings_rl);
        Activity faq = tap(settings, R.id.faq_rl);
        // The FAQ entry opens a web page at the configured address.
        assertEquals("http://www.clinic-app.example/faq/patient/", loadedUrl(faq));
        Activity about = tap(settings, R.id.about_us_rl);
        press(about, R.id.feedback);
        // Send stays disabled until feedback text is typed.
        assertFalse(about.findViewById(R.id.right).isEnabled());
        type(about, R.id.text, "希望增加夜间模式");
        assertTrue(about.findViewById(R.id.right).isEnabled());
        press(about, R.id.right);
        // The feedback arrives as the first row of the feedbacks table.
        eventually(() -> assertEquals("希望增加夜间模式", str(StandInServer.store().table("feedbacks").get(0), "feedback")));
        assertTrue(tap(about, R.id.legal) instanceof BaseWebViewActivity);
        press(settings, R.id.customer_service_rl);
        eventually(() -> assertTrue(dialogTexts().toString(), dialogTexts().containsAll(Arrays.asList("电话客服", "在线客服", "微信客服"))));
        clickInDialog(R.id.call_service);
        // Phone service starts a dial intent with the configured number.
        Intent call = shadowOf(settings).getNextStartedActivity();
        assertEquals("tel:400-555-0100", String.valueOf(call.getData()));
        // 在线客服: the conversation with the app's customer service (config.xml kkh_service_pk)
        clickInDialog(R.id.conv_service);
        assertTrue(Screens.show(Screens.next(settings)).contains("客服"));
        // Online service creates exactly one conversation with doctor_pk 100.
        assertEquals(1, StandInServer.store().filter("conversations", "doctor_pk", 100).size());
        press(settings, R.id.logout_rl);
        clickInDialog(R.id.alert_positive_btn);
        assertTrue(Screens.next(settings) instanceof LoginMobileActivity);
        // Logging out removes the token on the server, and a fresh start lands on the mobile login
        // again.
        assertFalse(patient1().has("user_token"));
        assertTrue(Screens.startFromLauncher() instanceof LoginMobileActivity);
    }

    @Test
    public void j6ProfileChangesAreHeldByTheServerAndShownOnTheMeTab() throws Exception {
        Activity profile = tap(meTab(), R.id.profile_rl);
        // A name made only of a space disables saving.
        type(profile, R.id.name, " ");
        assertFalse(profile.findViewById(R.id.right).isEnabled());
        type(profile, R.id.name, "刘晓洋");
        ((Spinner) profile.findViewById(R.id.sex)).setSelection(2);
        // Year and region are picked by their shown text.
        select((Spinner) profile.findViewById(R.id.birth), "1990");
        select((Spinner) profile.findViewById(R.id.region), "上海");
        // a picture from the camera
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        tap(profile, R.id.avatar_layout);
        clickRow(Screens.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class), "拍照");
        // The picker's camera row starts the capture for a result.
        Intent camera = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The app leaves an empty file in FileUtil's directory as the capture target. Each
        // zero-length file is filled with a small JPEG, as a camera would, before the result comes
        // back.
        for (File f : FileUtil.getDir().listFiles()) {
            if (f.length() == 0) {
                Bitmap photo = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
                photo.eraseColor(0xff3366cc);
                try (FileOutputStream out = new FileOutputStream(f)) {
                    photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
                }
            }
        }
        shadowOf(profile).receiveResult(camera, Activity.RESULT_OK, null);
        // The upload ends with the server's pic_url pointing into its media path.
        eventually(() -> assertTrue(str(patient1(), "pic_url").startsWith(StandInServer.BASE_URL + "media/")));

        // Saving returns to main, and the me tab then shows the new name.
        Activity main = tap(profile, R.id.right);
        main.findViewById(R.id.layout4).performClick();
        assertTrue(Screens.show(main).contains("刘晓洋"));
        JsonObject p = patient1();
        // The region is stored as region_pk and resolved to its name through the regions table.
        assertEquals("刘晓洋 女 1990 上海", str(p, "name") + " " + str(p, "sex") + " " + str(p, "yearofbirth") + " "
                + str(StandInServer.store().find("regions", p.get("region_pk").getAsLong()), "name"));
    }

    @Test
    public void j8ScoresExchangeForApplesAndShowTheirDetails() {
        Activity account = tap(meTab(), R.id.my_account_layout);
        // The total is read from the screen so the check after the exchange does not depend on the
        // seeded score.
        int total = Integer.parseInt(((TextView) account.findViewById(R.id.total_scores_show)).getText().toString());
        long apples = patient1().get("gift_amount").getAsLong();
        Activity scores = tap(account, R.id.my_score_layout);
        assertTrue(Screens.show(scores).containsAll(Arrays.asList("1个苹果", "50积分", "5个苹果", "200积分")));
        ListView packages = (ListView) scores.findViewById(R.id.list);
        // The first package costs 50 scores for one apple.
        press(packages.getChildAt(0).findViewById(R.id.btn_exchange)::performClick);
        eventually(() -> assertEquals("兑换成功", ShadowToast.getTextOfLatestToast()));
        // The total drops by 50, and the server's apple count rises by one.
        assertEquals(String.valueOf(total - 50), ((TextView) scores.findViewById(R.id.total_scores_show)).getText().toString());
        assertEquals(apples + 1, patient1().get("gift_amount").getAsLong());
        press(packages.getChildAt(1).findViewById(R.id.btn_exchange)::performClick);
        // The second package, at 200 scores, is refused with the not-enough dialog.
        eventually(() -> assertTrue(dialogTexts().contains("积分不够")));
        // The detail page lists this exchange together with an earlier earning.
        List<String> texts = Screens.show(tap(scores, R.id.right));
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("兑换1个苹果", "- 50分", "完善资料", "+ 50分")));
    }

    @Test
    public void j9TodaysStepsShowAndYesterdaysExchangeForScores() {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // The step detector is added before the app starts, so the app finds it when it registers
        // for steps.
        Sensor detector = ShadowSensor.newInstance(Sensor.TYPE_STEP_DETECTOR);
        shadowOf(sensors).addSensor(detector);
        // what StepService kept yesterday
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        Step kept = new Step("5432");
        // Yesterday's row uses the per-day key: STEP plus the date in dateOnlyDateFormat.
        kept.setDate(StepRepository.STEP + DateTimeUtil.dataToString(DateTimeUtil.dateOnlyDateFormat, yesterday.getTime()));
        StepRepository.insertOrUpdate(kept);
        Activity main = meTab();
        // 320 detector events, each with the value 1.
        for (int i = 0; i < 320; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(detector, new float[]{1}).build());
        }
        Activity steps = tap(main, R.id.my_step_rl);
        eventually(() -> {
            List<String> texts = Screens.show(steps);
            // The page shows today's 320 steps with 200 m, and yesterday's 5432 steps offering 54
            // scores.
            assertTrue(texts.toString(), texts.containsAll(Arrays.asList("320", "共 200 m", "昨日共行走 5432 步", "可兑换 54 积分")));
        });
        press(steps, R.id.btn_exchange);
        eventually(() -> assertEquals(View.VISIBLE, steps.findViewById(R.id.exchange_success_layout).getVisibility()));
        // The server records the exchange with 54 scores.
        assertEquals(54, StandInServer.store().table("step_exchanges").get(0).get("score").getAsInt());
    }

    @Test
    public void j10ApplesOnSaleStayUnpaidAndTheirRecordsShow() {
        // The apple count is read first to show that an unpaid purchase leaves it unchanged.
        long apples = patient1().get("gift_amount").getAsLong();
        Activity gifts = tap(meTab(), R.id.buy_apples_now);
        List<String> texts = Screens.show(gifts);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("6个苹果", "¥6", "30个苹果", "¥28", "¥30")));
        // The buy button of the first row, six apples for ¥6.
        Activity pay = tap(gifts, ((ListView) gifts.findViewById(R.id.gift_list_view)).getChildAt(0).findViewById(R.id.buy_btn));
        assertTrue(Screens.show(pay).containsAll(Arrays.asList("6个", "¥6")));
        Activity payment = tap(pay, R.id.pay_btn);
        // the payment stand-in answers unpaid as it finishes
        shadowOf(pay).receiveResult(payment.getIntent(), shadowOf(payment).getResultCode(), shadowOf(payment).getResultIntent());
        eventually(() -> assertTrue(dialogTexts().toString(), dialogTexts().containsAll(Arrays.asList("支付已取消", "您已取消本次支付"))));
        JsonObject charge = StandInServer.store().findBy("charges", "source_type", "GFT");
        // The charge is kept with source_pk 1, amount 600 and paid false.
        assertEquals("1 600 false", str(charge, "source_pk") + " " + str(charge, "amount") + " " + str(charge, "paid"));
        assertEquals(apples, patient1().get("gift_amount").getAsLong());
        // The records page lists purchases alongside apples given to doctors.
        texts = Screens.show(tap(gifts, R.id.right));
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("购买苹果", "+ 30个", "送给医生", "- 10个")));
    }

    @Test
    public void j11TheCardsPageAndTheCouponsShow() {
        Activity main = meTab();
        Activity cards = tap(main, R.id.my_card_layout);
        assertTrue(Screens.show(cards).contains("我的会员卡"));
        // The cards page is a web page for the current patient's pk, 1.
        assertEquals(StandInServer.BASE_URL + "wap/vipcards/usercards/?patient_pk=1", loadedUrl(cards));
        // The coupons screen lists the seeded coupon.
        assertTrue(Screens.show(tap(main, R.id.my_coupon_layout)).contains("10元满减券"));
    }

    @Test
    public void j12NoticesListAndOpenTheirPage() {
        Screens.freshStart();
        Activity main = Screens.loginToMain();
        press(main, R.id.layout3);
        // clickRow fails while the row is not yet shown, so eventually retries until the list has
        // loaded.
        eventually(() -> clickRow((AbsListView) main.findViewById(R.id.conversation_listview), "系统通知"));
        Activity notices = Screens.next(main);
        List<String> texts = Screens.show(notices);
        assertTrue(texts.toString(), texts.contains("步数兑换积分上线") && texts.contains("冬季流感预防指南"));
        clickRow((AbsListView) notices.findViewById(android.R.id.list), "冬季流感预防指南");
        Activity page = Screens.next(notices);
        assertTrue(String.valueOf(page), page instanceof WebViewNoticeActivity);
        // The notice's page address carries its pk, 2.
        assertEquals(StandInServer.BASE_URL + "wap/notices/2/", loadedUrl(page));
    }

    /**
     * The seeded patient's server row, pk 1.
     */
    private static JsonObject patient1() {
        return StandInServer.store().find("patients", 1);
    }

    /** Logged in as the seeded patient, on the me tab. */
    private static Activity meTab() {
        Screens.freshStart();
        Activity main = Screens.loginToMain();
        // layout4 is the me tab button.
        press(main, R.id.layout4);
        return main;
    }

    /** On the mobile-binding screen: the mobile, 获取验证码, the code that the server sent for it, submit. */
    private static void register(Activity register, String mobile) {
        type(register, R.id.phone_num, mobile);
        press(register, R.id.send_btn);
        // The code is read from the store only after the server has sent it.
        type(register, R.id.password, codeFor(mobile));
        press(register, R.id.submit_btn);
    }

    private static Activity tap(Activity on, int id) {
        return tap(on, on.findViewById(id));
    }

    /** Taps the view and returns the screen that the tap opens, or null. */
    private static Activity tap(Activity on, View view) {
        click(view::performClick);
        return Screens.next(on);
    }

    private static void press(Activity on, int id) {
        press(on.findViewById(id)::performClick);
    }

    /**
     * Time of the last click, shared by all tests, so the spacing also holds across test
     * boundaries.
     */
    private static long lastClick;

    /**
     * Clicks as a user does, apart from the last click (the app ignores a second one within 500 ms,
     * CommonUtils.isFastDoubleClick), and runs what the app does at once.
     */
    private static void press(Runnable click) {
        // Waits until 550 ms after the last click, 50 ms past the app's guard; a click 200 ms
        // after the last one first settles for 350 ms.
        if (lastClick + 550 > System.currentTimeMillis()) {
            Screens.settle(lastClick + 550 - System.currentTimeMillis());
        }
        click.run();
        lastClick = System.currentTimeMillis();
        // 50 ms of settling lets the app run what the click posted.
        Screens.settle(50);
    }

    /** Clicks, then runs the app until the click has opened a screen, at most half a second (a click that opens none). */
    private static void click(Runnable click) {
        // The next started activity is compared by identity, so any new start changes it.
        Intent before = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        press(click);
        long end = System.currentTimeMillis() + 500;
        // Settles in 50 ms steps until a new start appears or 500 ms pass.
        while (shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() == before && System.currentTimeMillis() < end) {
            Screens.settle(50);
        }
    }

    /** The code that the server sent to the mobile, once it has sent one. */
    private static String codeFor(String mobile) {
        // eventually retries the check until the server holds a code for the mobile.
        eventually(() -> assertNotNull(StandInServer.store().codeFor(mobile)));
        return StandInServer.store().codeFor(mobile);
    }

    /**
     * Sets the text directly rather than typing keys; text watchers still see the change.
     */
    private static void type(Activity on, int id, String text) {
        ((EditText) on.findViewById(id)).setText(text);
    }

    /**
     * Compares each item's string form; with duplicates, the last match is the one left selected.
     */
    private static void select(Spinner spinner, String item) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (item.equals(String.valueOf(spinner.getItemAtPosition(i)))) {
                spinner.setSelection(i);
            }
        }
    }

    private static String loadedUrl(Activity page) {
        // The URL last loaded into the screen's webview.
        return shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    /** The texts of the dialog in front. */
    private static List<String> dialogTexts() {
        List<String> texts = new ArrayList<String>();
        // Collects only the visible text views of the latest dialog's window, buttons included.
        collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), texts);
        return texts;
    }

    /** Clicks the button of the dialog in front, once a dialog with it is. */
    private static void clickInDialog(int id) {
        // Waits until the latest dialog has the button, then clicks it through click so that any
        // screen it opens is awaited.
        eventually(() -> assertNotNull(ShadowDialog.getLatestDialog().findViewById(id)));
        click(ShadowDialog.getLatestDialog().findViewById(id)::performClick);
    }

    /** Taps the row of the list that shows text. */
    private static void clickRow(AbsListView list, String text) {
        // Only on-screen rows are children, so the adapter position is the first visible position
        // plus the child index.
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> texts = new ArrayList<String>();
            collect(list.getChildAt(i), texts);
            if (texts.contains(text)) {
                // Copied to an effectively final local so the lambda can use it.
                int row = i;
                click(() -> list.performItemClick(list.getChildAt(row), list.getFirstVisiblePosition() + row, 0));
                return;
            }
        }
        // Reached when no visible row shows the text.
        throw new AssertionError("no row " + text);
    }

    private static void collect(View view, List<String> texts) {
        // A TextView counts only when it is itself visible, while groups are walked whatever their
        // visibility.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** A row's value as text, "" when absent. */
    private static String str(JsonObject row, String key) {
        // Empty for a missing key or a JSON null, otherwise the value's string form.
        return row.has(key) && !row.get(key).isJsonNull() ? row.get(key).getAsString() : "";
    }
}
