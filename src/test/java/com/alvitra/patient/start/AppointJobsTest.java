package com.alvitra.patient.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alvitra.patient.R;
import com.alvitra.patient.activity.AppointDetailActivity;
import com.alvitra.patient.config.Constant;
import com.google.gson.JsonObject;

import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.server.StandInServer;

/**
 * The appointment and UFH appointment jobs (J31, J32), each from the start: the
 * seeded patient logs in, finds the doctor 王建国 under 找医生 and taps one of his services.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppointJobsTest {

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

    @Test
    public void j31BookAnAppointmentThenPayAndOpenItFromTheConversation() {
        Activity main = Screens.loginToMain();
        Activity service = open(doctor(main), "专家预约");
        service.findViewById(R.id.submit_btn).performClick();
        List<String> times = settled(service);
        assertTrue(times.toString(), times.toString().contains("(专家门诊)") && times.contains("北京协和医院"));
        // the first clinic date listed, "M月D日 星期X 上午 (专家门诊)"
        String first = times.get(0);
        assertTrue(tapRow(service, first));
        service.findViewById(R.id.submit).performClick();
        Screens.settle(300);
        answer(service, "刘洋");
        Activity pay = next(service);
        assertTrue(Screens.show(pay).containsAll(java.util.Arrays.asList("王建国", "服务费：10个苹果", "10")));

        JsonObject a = last("appointments");
        assertEquals("刘洋", a.get("patient_name").getAsString());
        assertEquals("待支付", a.get("status_desc").getAsString());
        JsonObject date = a.getAsJsonObject("appointment_date");
        assertTrue(first, first.startsWith(date.get("month").getAsInt() + "月" + date.get("day").getAsInt() + "日"));

        // the booking's card in the conversation with the doctor opens the appointment
        main.findViewById(R.id.layout3).performClick();
        Screens.settle(800);
        assertTrue(tapRow(main, "王建国"));
        Activity conversation = next(main);
        tap(conversation, "待支付");
        Activity detail = next(conversation);
        assertTrue(detail instanceof AppointDetailActivity);
        String when = "就诊时间：" + date.get("year").getAsInt() + "-" + date.get("month").getAsInt() + "-" + date.get("day").getAsInt() + " " + a.get("timeslot_desc").getAsString();
        List<String> texts = Screens.show(detail);
        assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("待支付", "王建国 心内科", when)));
    }

    @Test
    public void j32BookAUfhHourAndPayItUnpaid() {
        Activity service = open(doctor(Screens.loginToMain()), "UFH");
        assertTrue(Screens.show(service).contains("3元"));
        // the fee page loads the hospital's price list
        Activity fees = click(service, R.id.ufh_detail_icon);
        WebView page = (WebView) fees.findViewById(R.id.webview);
        assertEquals(Constant.URL_4_UFH_FEE_DETAIL, shadowOf(page).getLastLoadedUrl());

        Activity form = click(service, R.id.submit_btn);
        ((EditText) form.findViewById(R.id.name_et)).setText("刘洋");
        ((EditText) form.findViewById(R.id.phone_et)).setText("13800000001");
        form.findViewById(R.id.order_btn).performClick();
        assertEquals("请选择预约时间", ShadowToast.getTextOfLatestToast());

        Activity hours = click(form, R.id.time_select_layout);
        List<String> listed = Screens.show(hours);
        String hour = listed.get(0);
        assertTrue(tapRow(hours, hour));
        assertTrue(hours.isFinishing());
        assertTrue(Screens.show(form).contains(hour));
        Activity payment = click(form, R.id.order_btn);
        assertTrue(Screens.show(payment).contains("3元"));

        // Ping++ answers the charge unpaid: the app shows the cancelled payment
        Activity ping = click(payment, R.id.pay_btn);
        shadowOf(payment).receiveResult(ping.getIntent(), shadowOf(ping).getResultCode(), shadowOf(ping).getResultIntent());
        Screens.settle(100);
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("支付已取消"));

        JsonObject a = last("appointments");
        assertTrue(a.get("is_ufh_appointment").getAsBoolean());
        assertFalse(a.get("paid").getAsBoolean());
        assertEquals("13800000001", a.get("phone_num").getAsString());
        assertEquals(hour, com.alvitra.patient.utility.DateTimeUtil.convertTs2DateWeekAndHour(a.get("work_ts").getAsLong()));
    }

    /** The row the job added last to a table of the server. */
    private static JsonObject last(String table) {
        List<JsonObject> rows = StandInServer.store().table(table);
        return rows.get(rows.size() - 1);
    }

    /** 找医生 > the first doctor listed, 王建国. */
    private static Activity doctor(Activity main) {
        main.findViewById(R.id.layout1).performClick();
        Screens.settle(800);
        ListView list = (ListView) main.findViewById(R.id.result_list);
        list.performItemClick(list.getChildAt(1), 1, 0);
        return next(main);
    }

    /** Types the name into the "ALERT" dialog that asks for the patient's real name and confirms it. */
    private static void answer(Activity activity, String name) {
        DialogFragment alert = (DialogFragment) activity.getFragmentManager().findFragmentByTag("ALERT");
        ((EditText) alert.getDialog().findViewById(R.id.text_edit)).setText(name);
        alert.getDialog().findViewById(R.id.positive_btn).performClick();
        Screens.settle(800);
    }

    private static List<String> settled(Activity activity) {
        Screens.settle(500);
        return Screens.show(activity);
    }

    private static Activity next(Activity from) {
        Screens.settle(300);
        Activity next = Screens.next(from);
        assertNotNull("no screen opened from " + from, next);
        Screens.show(next);
        return next;
    }

    private static Activity click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        return next(activity);
    }

    private static Activity open(Activity activity, String text) {
        tap(activity, text);
        return next(activity);
    }

    /** Taps the visible text's clickable view, or its row. */
    private static void tap(Activity activity, String text) {
        View v = find(activity.getWindow().getDecorView(), text);
        assertNotNull(text, v);
        while (!v.isClickable() && !(v.getParent() instanceof AdapterView)) {
            v = (View) v.getParent();
        }
        if (!v.isClickable()) {
            AdapterView<?> list = (AdapterView<?>) v.getParent();
            int position = list.getPositionForView(v);
            list.performItemClick(v, position, list.getItemIdAtPosition(position));
        } else {
            v.performClick();
        }
    }

    /** Taps the row of a visible list whose view shows the text, scrolled into view or not. */
    private static boolean tapRow(Activity activity, String text) {
        boolean tapped = tapRow(activity.getWindow().getDecorView(), text);
        Screens.settle(300);
        return tapped;
    }

    private static boolean tapRow(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (v instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) v;
            for (int position = 0; position < list.getCount(); position++) {
                View row = list.getAdapter().getView(position, null, list);
                View shown = find(row, text);
                if (shown != null && ((TextView) shown).getText().toString().equals(text)) {
                    return list.performItemClick(row, position, list.getItemIdAtPosition(position));
                }
            }
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (tapRow(((ViewGroup) v).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    private static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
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
