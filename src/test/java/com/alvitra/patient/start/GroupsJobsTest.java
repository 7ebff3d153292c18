package com.alvitra.patient.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import com.alvitra.patient.R;
import com.alvitra.patient.activity.ChannelActivity;
import com.alvitra.patient.activity.GroupChatActivity;
import com.alvitra.patient.activity.GroupExchangeActivity;
import com.alvitra.patient.receiver.GeTuiIntentService;
import com.google.gson.JsonObject;

import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import standin.server.StandInServer;
import standin.server.Store;

/** The groups jobs from the start: group chat (J41) and a doctor's video call (J43). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GroupsJobsTest {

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
    public void j41JoinADoctorsGroupChatInItAndSetMyNickname() {
        Store store = StandInServer.store();
        Activity main = Screens.loginToMain();

        // 找医生 > 张伟 > 医生的患者群聊: the room's intro, then joining opens its chat
        main.findViewById(R.id.layout1).performClick();
        Screens.settle(1000);
        tapRow((AbsListView) main.findViewById(R.id.result_list), "张伟");
        Activity doctor = Screens.next(main);
        Screens.settle(1000);
        doctor.findViewById(R.id.groupchat_layout).performClick();
        Activity exchange = Screens.next(doctor);
        assertTrue(String.valueOf(exchange), exchange instanceof GroupExchangeActivity);
        assertTrue(Screens.show(exchange).containsAll(Arrays.asList("张伟医生的患者群", "2人")));
        // its history, from the server, before joining
        exchange.findViewById(R.id.group_history_message_layout).performClick();
        Activity history = Screens.next(exchange);
        Screens.settle(1000);
        assertTrue(Screens.show(history).containsAll(Arrays.asList("历史消息", "王先生", "张医生，术后一个月可以运动吗？")));
        Screens.settle(500);
        exchange.findViewById(R.id.join_group_chat_btn).performClick();
        Screens.settle(1000);
        Activity joined = Screens.next(exchange);
        assertTrue(String.valueOf(joined), joined instanceof GroupChatActivity);
        Screens.settle(1000);
        assertEquals("JIN", text(member(store, 2, "pat_1"), "status"));

        ((EditText) joined.findViewById(R.id.post_edit_text)).setText("张医生好，我刚入群");
        joined.findViewById(R.id.send_btn).performClick();
        Screens.settle(1000);
        assertTrue(Screens.show(joined).contains("张医生好，我刚入群"));
        // the room holds it, and the other patient of the room gets it
        JsonObject said = store.findBy("group_messages", "text", "张医生好，我刚入群");
        assertEquals(number(member(store, 2, "pat_1"), "pk"), number(said, "member_pk"));
        assertEquals("pat_22", text(store.findBy("messages", "text", "张医生好，我刚入群"), "to_user"));

        // 消息: the joined room and the one the patient was in already
        main.findViewById(R.id.layout3).performClick();
        Screens.settle(1500);
        AbsListView conversations = (AbsListView) main.findViewById(R.id.conversation_listview);
        tapRow(conversations, "张伟医生的患者群");
        assertTrue(Screens.next(main) instanceof GroupChatActivity);
        tapRow(conversations, "李秀英医生的患者群");
        Activity chat = Screens.next(main);
        Screens.settle(1000);
        assertTrue(Screens.show(chat).contains("李秀英医生的患者群"));

        // room detail > nickname: a blank one cannot be saved; a new one is kept by the server
        chat.findViewById(R.id.right_img).performClick();
        Activity detail = Screens.next(chat);
        Screens.settle(1000);
        assertTrue(Screens.show(detail).contains("群成员（2）"));
        detail.findViewById(R.id.group_nickname_layout).performClick();
        Screens.settle(300);
        ((EditText) detail.findViewById(R.id.nickname)).setText("  ");
        assertFalse(detail.findViewById(R.id.right).isEnabled());
        ((EditText) detail.findViewById(R.id.nickname)).setText("洋洋");
        detail.findViewById(R.id.right).performClick();
        Screens.settle(1000);
        assertTrue(Screens.show(detail).contains("洋洋"));
        assertEquals("洋洋", text(member(store, 1, "pat_1"), "nickname"));
    }

    @Test
    public void j43ADoctorsVideoCallIsAcceptedAndHungUpThenOneRejected() {
        Store store = StandInServer.store();
        Screens.loginToMain();

        Activity call = ring(1, 2);
        assertTrue(Screens.show(call).contains("李秀英"));
        call.findViewById(R.id.cameraAccept).performClick();
        Screens.settle(500);
        assertEquals("ACCEPTED", text(store.find("video_calls", 1), "status"));
        call.findViewById(R.id.cameraCancel).performClick();
        Screens.settle(500);
        assertEquals("ENDED", text(store.find("video_calls", 1), "status"));
        assertTrue(call.isFinishing());

        Activity second = ring(2, 3);
        assertTrue(Screens.show(second).contains("张伟"));
        second.findViewById(R.id.cameraReject).performClick();
        Screens.settle(500);
        assertEquals("REJECTED", text(store.find("video_calls", 2), "status"));
        assertTrue(second.isFinishing());
    }

    /** The push stand-in delivers the doctor's call to the app's receiver; returns the screen the app opens. */
    private static Activity ring(int callPk, int doctorPk) {
        Application app = RuntimeEnvironment.getApplication();
        Intent push = new Intent(app, GeTuiIntentService.class).putExtra(GeTuiIntentService.EXTRA_PAYLOAD,
                "{\"type\":\"vcn\",\"title\":\"视频问诊\",\"description\":\"医生正在呼叫您\",\"doctor_pk\":" + doctorPk + ",\"call_pk\":" + callPk + "}");
        Robolectric.buildService(GeTuiIntentService.class, push).create().startCommand(0, 1);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertTrue(String.valueOf(started), started != null && started.getComponent().getClassName().equals(ChannelActivity.class.getName()));
        Activity call = Robolectric.buildActivity(ChannelActivity.class, started).setup().get();
        Screens.settle(1000);
        return call;
    }

    private static JsonObject member(Store store, long roomPk, String user) {
        for (JsonObject m : store.filter("group_members", "room_pk", roomPk)) {
            if (user.equals(text(m, "user_id"))) {
                return m;
            }
        }
        throw new AssertionError("no " + user + " in room " + roomPk);
    }

    private static String text(JsonObject row, String key) {
        return row.get(key).getAsString();
    }

    private static long number(JsonObject row, String key) {
        return row.get(key).getAsLong();
    }

    /** Taps the row of the list that shows the given text, shown on screen or not yet scrolled to. */
    static void tapRow(AbsListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (shows(row, text)) {
                list.performItemClick(row, i, list.getItemIdAtPosition(i));
                return;
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
