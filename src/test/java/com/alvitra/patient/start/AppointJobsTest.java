/*
 * Drives four patient journeys end to end under Robolectric and checks both what the screens show
 * and what the server's tables in StandInServer.store() hold afterwards. Each test starts from
 * Screens.freshStart, logs in with Screens.loginToMain, and moves through the app with the private
 * helpers. find walks the visible view tree for a text. tap and tapRow click that view or its list
 * row, and click and open tap something and then return the activity it starts, through next.
 * shows waits for texts and returns the screen's texts. pause and the static lastTap space taps
 * apart so the app's double-tap guard keeps them, and dialog and answer reach the app's alert
 * through its "ALERT" fragment tag.
 */
package com.alvitra.patient.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alvitra.patient.R;
import com.alvitra.patient.activity.AppointDetailActivity;
import com.alvitra.patient.activity.OrderDetailActivity;
import com.alvitra.patient.config.Constant;
import com.google.gson.JsonObject;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.server.StandInServer;

/**
 * The appointment, UFH appointment, drug and address jobs (J31-J33, J7), each from the start: the
 * seeded patient logs in, finds the doctor 王建国 under 找医生 and taps one of his services.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppointJobsTest extends WithStandInServer {

    /**
     * Runs before every test, so each journey starts from the state Screens.freshStart sets up
     * rather than from the screens a previous test left open.
     */
    @Before
    public void freshStart() {
        Screens.freshStart();
    }

    @Test
    public void j31BookAnAppointmentThenPayAndOpenItFromTheConversation() {
        // doctor leads from the main screen to the doctor's page, and open taps the service's text
        // and returns the screen that service opens.
        Activity service = open(doctor(Screens.loginToMain()), "专家预约");
        service.findViewById(R.id.submit_btn).performClick();
        // The returned texts serve only as the failure message below; the call matters because it
        // waits until both texts are on screen.
        List<String> times = shows(service, "(专家门诊)", "北京协和医院");
        // the first clinic date listed, "M月D日 星期X 上午 (专家门诊)"
        String first = ((TextView) find(service.getWindow().getDecorView(), "(专家门诊)")).getText().toString();
        // find matches on a substring, but tapRow clicks only a row whose text equals first
        // exactly, so the full first label has to be read before tapping.
        assertTrue(times.toString(), tapRow(service, first));
        assertTrue(service.findViewById(R.id.submit).isEnabled());
        service.findViewById(R.id.submit).performClick();
        // Booking asks for the patient's real name in the ALERT dialog; answer fills it in and
        // confirms, which opens the payment screen.
        answer(service, "刘洋");
        Activity pay = next(service);
        assertTrue(shows(pay, "服务费：10个苹果").containsAll(java.util.Arrays.asList("王建国", "10")));
        JsonObject a = last("appointments");
        assertEquals("刘洋", a.get("patient_name").getAsString());
        JsonObject date = a.getAsJsonObject("appointment_date");
        // The label starts with the month and day, unpadded, as the server stored them: month 3
        // and day 7 give "3月7日".
        assertTrue(first, first.startsWith(date.get("month").getAsInt() + "月" + date.get("day").getAsInt() + "日"));

        // paid with 10 of the patient's apples, then on to the conversation with the doctor
        JsonObject patient = StandInServer.store().find("patients", 1);
        // The balance is read before paying so that the drop of exactly 10 can be checked
        // afterwards.
        long apples = patient.get("gift_amount").getAsLong();
        // The confirm tap follows the earlier taps closely, so pause waits out the app's
        // double-tap window first.
        pause();
        pay.findViewById(R.id.confirm_pay_btn).performClick();
        // The payment's result dialog is also found under the ALERT tag; the test waits until its
        // Dialog exists before reading its button.
        assertTrue(Screens.until(() -> dialog(pay) != null && dialog(pay).getDialog() != null));
        // a was fetched before paying and is not fetched again, so these checks rely on the store
        // changing that same row object in place.
        assertEquals("PAD", a.get("status").getAsString());
        assertEquals(apples - 10, patient.get("gift_amount").getAsLong());
        dialog(pay).getDialog().findViewById(R.id.ok_btn).performClick();
        Activity conversation = next(pay);

        // the booking's card in the conversation opens the appointment
        tap(conversation, "待支付");
        Activity detail = next(conversation);
        assertTrue(detail instanceof AppointDetailActivity);
        String when = "就诊时间：" + date.get("year").getAsInt() + "-" + date.get("month").getAsInt() + "-" + date.get("day").getAsInt() + " " + a.get("timeslot_desc").getAsString();
        List<String> texts = shows(detail, when);
        assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("已支付，等待医生确认", "王建国 心内科", when)));

        // once the doctor confirms it, its card opens from the detail and stays after a rotation
        a.addProperty("status", "APV");
        // A new AppointDetailActivity built from the same intent reloads the appointment, and now
        // picks up the APV status that was set directly on the row.
        ActivityController<AppointDetailActivity> screen = Robolectric.buildActivity(AppointDetailActivity.class, detail.getIntent()).setup();
        assertTrue(shows(screen.get(), "点击查看预约卡").contains("点击查看预约卡"));
        screen.get().findViewById(R.id.success_ll).performClick();
        assertTrue(Screens.until(() -> ShadowDialog.getLatestDialog() != null && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("刘洋")));
        android.app.Dialog card = ShadowDialog.getLatestDialog();
        // recreate stands in for a rotation; the next check needs a different dialog (d != card)
        // that is showing the name again.
        screen.recreate();
        assertTrue(Screens.until(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d != card && d.isShowing()
                && texts(d.getWindow().getDecorView()).contains("刘洋"))));
    }

    @Test
    public void j32BookAUfhHourAndPayItUnpaid() {
        Activity service = open(doctor(Screens.loginToMain()), "UFH");
        // The service page shows the UFH fee before anything is tapped.
        assertTrue(shows(service, "3元").contains("3元"));
        // the fee page loads the hospital's price list
        Activity fees = click(service, R.id.ufh_detail_icon);
        WebView page = (WebView) fees.findViewById(R.id.webview);
        // The fee icon opens a web screen, and its WebView's last loaded URL must be the
        // fee-detail constant.
        assertEquals(Constant.URL_4_UFH_FEE_DETAIL, shadowOf(page).getLastLoadedUrl());

        Activity form = click(service, R.id.submit_btn);
        ((EditText) form.findViewById(R.id.name_et)).setText("刘洋");
        ((EditText) form.findViewById(R.id.phone_et)).setText("13800000001");
        form.findViewById(R.id.order_btn).performClick();
        // Ordering without a chosen time is refused with a toast, and no new screen opens.
        assertEquals("请选择预约时间", ShadowToast.getTextOfLatestToast());

        Activity hours = click(form, R.id.time_select_layout);
        shows(hours, ":00");
        // the first hour listed, "M月D日 周X H:00"
        String hour = ((TextView) find(hours.getWindow().getDecorView(), ":00")).getText().toString();
        assertTrue(tapRow(hours, hour));
        // Picking an hour closes the hour picker, and the form then shows the same label.
        assertTrue(hours.isFinishing());
        assertTrue(shows(form, hour).contains(hour));
        Activity payment = click(form, R.id.order_btn);
        assertTrue(shows(payment, "3元").contains("3元"));

        // Ping++ answers the charge unpaid: the app shows the cancelled payment
        Activity ping = click(payment, R.id.pay_btn);
        // The test passes the Ping++ screen's result code and intent back to the payment screen by
        // hand through receiveResult, and the cancelled-payment dialog follows.
        shadowOf(payment).receiveResult(ping.getIntent(), shadowOf(ping).getResultCode(), shadowOf(ping).getResultIntent());
        assertTrue(Screens.until(() -> ShadowDialog.getLatestDialog() != null
                && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("支付已取消")));

        JsonObject a = last("appointments");
        assertTrue(a.get("is_ufh_appointment").getAsBoolean());
        assertEquals("NEW", a.get("status").getAsString());
        assertEquals("13800000001", a.get("phone_num").getAsString());
        // Converting the stored work_ts back must give exactly the label that was tapped, so the
        // stored time and the shown hour agree.
        assertEquals(hour, com.alvitra.patient.utility.DateTimeUtil.convertTs2DateWeekAndHour(a.get("work_ts").getAsLong()));
    }

    @Test
    public void j33FindADrugOrderItAndOpenTheOrderFromTheConversation() {
        Activity main = Screens.loginToMain();
        Activity list = drugList(main);
        List<String> drugs = shows(list, "阿托伐他汀钙片 20mg×7片");
        assertTrue(drugs.toString(), drugs.containsAll(java.util.Arrays.asList("王建国医生的常用药", "阿司匹林肠溶片 100mg×30片", "其他药品")));
        EditText search = (EditText) list.findViewById(R.id.search_drug);
        // A search action with an empty box only toasts for a keyword.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("请输入关键字", ShadowToast.getTextOfLatestToast());
        search.setText("阿司");
        // Typing filters the list; the check waits until the atorvastatin row is gone and aspirin
        // remains.
        assertTrue(Screens.until(() -> find(list.getWindow().getDecorView(), "阿托伐他汀") == null));
        assertTrue(shows(list, "阿司匹林肠溶片 100mg×30片").contains("阿司匹林肠溶片 100mg×30片"));
        // Clearing the box brings the full list back, so the next open can find atorvastatin.
        search.setText("");

        Activity drug = open(list, "阿托伐他汀");
        assertTrue(shows(drug, "46.00元").contains("46.00元"));
        Activity leaflet = click(drug, R.id.drug_info_layout);
        assertTrue(Screens.show(leaflet).contains("用于高胆固醇血症。每晚一次，服药期间定期复查肝功能。"));
        drug.findViewById(R.id.item_amt_add).performClick();
        // One tap on add raises the quantity to 2, so the total is 2 × 46.00 = 92.00.
        assertTrue(Screens.show(drug).contains("92.00元"));

        Activity addresses = click(drug, R.id.create_order);
        shows(addresses, "北京市北京市东城区东单北大街12号3单元501");
        assertTrue(Screens.until(() -> addresses.findViewById(R.id.create_order).isEnabled()));
        // The orders count is taken now so the wait below can detect the new row.
        int orders = StandInServer.store().table("orders").size();
        // the name dialog closed with back leaves the order button for a second try
        addresses.findViewById(R.id.create_order).performClick();
        assertTrue(Screens.until(() -> dialog(addresses) != null && dialog(addresses).getDialog() != null));
        // Pressing back on the name dialog closes it without ordering, and the button must stay
        // enabled.
        dialog(addresses).getDialog().onBackPressed();
        assertTrue(Screens.until(() -> dialog(addresses) == null));
        assertTrue(addresses.findViewById(R.id.create_order).isEnabled());
        addresses.findViewById(R.id.create_order).performClick();
        answer(addresses, "刘洋");
        assertTrue(Screens.until(() -> StandInServer.store().table("orders").size() > orders));
        JsonObject order = last("orders");
        // total_amount is stored in hundredths: 92.00 becomes 9200.
        assertEquals(9200, order.get("total_amount").getAsLong());

        // the order's card in the conversation opens the order with its address
        assertTrue(Screens.until(() -> dialog(addresses) != null && dialog(addresses).getDialog().findViewById(R.id.ok_btn) != null));
        dialog(addresses).getDialog().findViewById(R.id.ok_btn).performClick();
        Activity conversation = next(addresses);
        // the newest message is the last row; the user scrolls down to it
        ListView messages = (ListView) conversation.findViewById(R.id.list);
        Screens.until(() -> messages.getCount() > 0);
        // find looks only at the ListView's laid-out children, so the last message is scrolled
        // into view before it is tapped.
        messages.setSelection(messages.getCount() - 1);
        tap(conversation, "等待医生确认");
        Activity detail = next(conversation);
        assertTrue(detail instanceof OrderDetailActivity);
        List<String> texts = shows(detail, "收货人:  刘洋");
        assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("阿托伐他汀钙片 20mg×7片", "数        量:        2",
                "总        价:  92.0元", "收货人:  刘洋", "北京市北京市东城区东单北大街12号3单元501")));
    }

    @Test
    public void j7AddAnAddressForTheDrugOrderThenDeleteIt() {
        Activity list = drugList(Screens.loginToMain());
        // the title above the doctor's drugs opens no drug
        assertTrue(tapRow(list, "王建国医生的常用药"));
        // The header row starts no screen, so Screens.next stays null.
        assertNull(Screens.next(list));
        Activity drug = open(list, "阿托伐他汀");
        Activity addresses = click(drug, R.id.create_order);
        Activity form = open(addresses, "添加新地址");
        // the user allows the storage permission that the region picker asks for
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        Activity regions = click(form, R.id.address_layout);
        // The picker goes province, city, district; 上海市 is tapped twice, once as the province and
        // once as the city, and picking the district closes it.
        assertTrue(tapRow(regions, "上海市"));
        assertTrue(tapRow(regions, "上海市"));
        assertTrue(tapRow(regions, "徐汇区"));
        assertTrue(regions.isFinishing());
        shows(form, "上海市上海市徐汇区");
        ((EditText) form.findViewById(R.id.address)).setText("漕溪北路88号");
        ((EditText) form.findViewById(R.id.recipient_mobile)).setText("1380000");
        // A 7-digit mobile keeps save disabled; the 11-digit one below enables it.
        assertFalse(form.findViewById(R.id.save_btn).isEnabled());
        ((EditText) form.findViewById(R.id.recipient_mobile)).setText("13912345678");
        assertTrue(form.findViewById(R.id.save_btn).isEnabled());
        form.findViewById(R.id.save_btn).performClick();
        assertTrue(Screens.until(form::isFinishing));
        JsonObject added = last("addresses");
        assertEquals("上海市上海市徐汇区漕溪北路88号", added.get("address").getAsString());

        // back on the list, which reloads as it comes to the front
        android.app.Instrumentation system = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        // Pausing and then resuming the address screen runs its resume path, which reloads the
        // list with the new address.
        system.callActivityOnPause(addresses);
        system.callActivityOnResume(addresses);
        assertTrue(shows(addresses, "13912345678").contains("上海市上海市徐汇区漕溪北路88号"));
        ListView rows = (ListView) addresses.findViewById(R.id.address_list_view);
        // Long-pressing the list's second child opens the context menu; its first item removes the
        // address, as the two checks below confirm.
        rows.getChildAt(1).performLongClick();
        ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        menu.performItemClick(menu.getChildAt(0), 0, 0);
        assertTrue(Screens.until(() -> find(addresses.getWindow().getDecorView(), "13912345678") == null));
        Screens.show(addresses);
        // contains relies on JsonObject equality, so the deleted row's contents must be absent
        // from the table.
        assertFalse(StandInServer.store().table("addresses").contains(added));
    }

    /** The row the job added last to a table of the server. */
    private static JsonObject last(String table) {
        // rows.get(-1) throws on an empty table, so a missing row fails the test there.
        List<JsonObject> rows = StandInServer.store().table(table);
        return rows.get(rows.size() - 1);
    }

    /** 找医生 > the first doctor listed, 王建国. */
    private static Activity doctor(Activity main) {
        main.findViewById(R.id.layout1).performClick();
        assertTrue(tapRow(main, "王建国"));
        Activity doctor = next(main);
        // Waiting for the service text means the doctor's page has loaded before callers tap its
        // services.
        shows(doctor, "用药咨询");
        return doctor;
    }

    private static Activity drugList(Activity main) {
        // Goes main → doctor → drug consultation → its submit button, ending on the drug list.
        return click(open(doctor(main), "用药咨询"), R.id.submit_btn);
    }

    /** Types the name into the "ALERT" dialog that asks for the patient's real name and confirms it. */
    private static void answer(Activity activity, String name) {
        assertTrue(Screens.until(() -> dialog(activity) != null && dialog(activity).getDialog() != null));
        DialogFragment alert = dialog(activity);
        ((EditText) alert.getDialog().findViewById(R.id.text_edit)).setText(name);
        alert.getDialog().findViewById(R.id.positive_btn).performClick();
    }

    private static DialogFragment dialog(Activity activity) {
        // Null until the app adds the fragment; callers also wait for getDialog() to be non-null,
        // since the fragment can exist before its dialog does.
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag("ALERT");
    }

    /**
     * Static, so it carries across tests in the same JVM; it starts at 0, so the first pause never
     * waits.
     */
    private static long lastTap;

    /** A user's taps come apart: the app ignores a second tap within 500 ms (CommonUtils.isFastDoubleClick). */
    private static void pause() {
        // With lastTap at 1000 and now at 1300, wait is 300 ms; the 600 ms spacing leaves a margin
        // over the app's 500 ms window.
        long wait = lastTap + 600 - System.currentTimeMillis();
        if (wait > 0) {
            Screens.settle(wait);
        }
        // Taken after any wait, since it stands for the tap the caller makes next.
        lastTap = System.currentTimeMillis();
    }

    /** Waits until the screen shows each text, then prints it; answers its texts. */
    private static List<String> shows(Activity activity, String... texts) {
        // The outcome of the wait is ignored here; callers assert on the returned texts, so a
        // timeout shows up as a missing text.
        Screens.until(() -> {
            for (String text : texts) {
                if (find(activity.getWindow().getDecorView(), text) == null) {
                    return false;
                }
            }
            return true;
        });
        return Screens.show(activity);
    }

    /** The screen that the given one opens next, once the app has opened it. */
    private static Activity next(Activity from) {
        // A one-element array lets the lambda keep the activity it found.
        Activity[] next = new Activity[1];
        assertTrue("no screen opened from " + from, Screens.until(() -> (next[0] = Screens.next(from)) != null));
        Screens.show(next[0]);
        return next[0];
    }

    private static Activity click(Activity activity, int id) {
        View view = activity.findViewById(id);
        // A disabled view fails here with its own message instead of being clicked with no effect.
        assertTrue(view + " is disabled", view.isEnabled());
        pause();
        view.performClick();
        return next(activity);
    }

    private static Activity open(Activity activity, String text) {
        tap(activity, text);
        return next(activity);
    }

    /** Taps the visible text's clickable view, or its row. */
    private static void tap(Activity activity, String text) {
        Screens.until(() -> find(activity.getWindow().getDecorView(), text) != null);
        View v = find(activity.getWindow().getDecorView(), text);
        assertNotNull(text, v);
        // Climbs to the nearest clickable ancestor, stopping at a row whose parent is an
        // AdapterView.
        while (!v.isClickable() && !(v.getParent() instanceof AdapterView)) {
            v = (View) v.getParent();
        }
        // A non-clickable row is clicked as a list item with its position and id, which is how
        // list listeners receive taps.
        if (!v.isClickable()) {
            AdapterView<?> list = (AdapterView<?>) v.getParent();
            int position = list.getPositionForView(v);
            list.performItemClick(v, position, list.getItemIdAtPosition(position));
        } else {
            // Only plain clicks go through pause; item clicks skip the spacing.
            pause();
            v.performClick();
        }
    }

    /** Taps the row of a visible list whose view shows the text, scrolled into view or not. */
    private static boolean tapRow(Activity activity, String text) {
        return Screens.until(() -> tapRow(activity.getWindow().getDecorView(), text));
    }

    /**
     * For each AdapterView it asks the adapter for every position's view, so rows not yet scrolled
     * into view can match too, and the first exact match is clicked.
     */
    private static boolean tapRow(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (v instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) v;
            for (int position = 0; position < list.getCount(); position++) {
                // A null convertView makes the adapter build a new, unattached row for each
                // position.
                View row = list.getAdapter().getView(position, null, list);
                View shown = find(row, text);
                if (shown != null && ((TextView) shown).getText().toString().equals(text)) {
                    return list.performItemClick(row, position, list.getItemIdAtPosition(position));
                }
            }
        }
        // The AdapterView's own children are searched as well, once its adapter rows have failed
        // to match.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (tapRow(((ViewGroup) v).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    private static View find(View v, String text) {
        // GONE and INVISIBLE subtrees are skipped, so hidden text never counts as shown.
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        // Returns the first TextView, depth first, whose text contains the string, so a short text
        // can match a longer label.
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Unlike find, it collects texts whatever their visibility, one per line, for the dialog
     * checks.
     */
    private static String texts(View v) {
        StringBuilder all = new StringBuilder();
        if (v instanceof TextView) {
            all.append(((TextView) v).getText()).append('\n');
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            all.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return all.toString();
    }
}
