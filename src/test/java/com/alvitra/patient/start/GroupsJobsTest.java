package com.alvitra.patient.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import com.alvitra.patient.R;
import com.alvitra.patient.activity.ChannelActivity;
import com.alvitra.patient.activity.GroupChatActivity;
import com.alvitra.patient.activity.GroupExchangeActivity;
import com.alvitra.patient.activity.OrganizationRelatedTemplateActivity;
import com.alvitra.patient.manager.VolleySingleton;
import com.alvitra.patient.receiver.GeTuiIntentService;
import com.alvitra.patient.utility.FileUtil;
import com.android.volley.RequestQueue;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import standin.server.StandInServer;
import standin.server.Store;

/** The groups jobs from the start: group chat (J41), topics (J42) and a doctor's video call (J43). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GroupsJobsTest extends WithStandInServer {

    @Before
    public void freshStart() {
        Screens.freshStart();
    }

    @Test
    public void j41JoinADoctorsGroupChatInItAndSetMyNickname() {
        Store store = StandInServer.store();
        Activity main = Screens.loginToMain();
        tapped(); // the login's tap, for the app's double-tap guard

        // 找医生 > 张伟 > 医生的患者群聊: the room's intro, then joining opens its chat
        main.findViewById(R.id.layout1).performClick();
        Screens.until(() -> hasRow(main, R.id.result_list, "张伟"));
        tapRow((AbsListView) main.findViewById(R.id.result_list), "张伟");
        Activity doctor = Screens.next(main);
        Screens.until(() -> doctor.findViewById(R.id.groupchat_layout).getVisibility() == View.VISIBLE);
        doctor.findViewById(R.id.groupchat_layout).performClick();
        Activity exchange = Screens.next(doctor);
        assertTrue(String.valueOf(exchange), exchange instanceof GroupExchangeActivity);
        assertTrue(Screens.show(exchange).containsAll(Arrays.asList("张伟医生的患者群", "2人")));
        // its history, from the server, before joining
        guardGap();
        exchange.findViewById(R.id.group_history_message_layout).performClick();
        Activity history = Screens.next(exchange);
        Screens.until(() -> showing(history, "历史消息", "王先生", "张医生，术后一个月可以运动吗？"));
        assertTrue(Screens.show(history).containsAll(Arrays.asList("历史消息", "王先生", "张医生，术后一个月可以运动吗？")));
        guardGap();
        exchange.findViewById(R.id.join_group_chat_btn).performClick();
        Activity joined = Screens.awaitNext(exchange);
        assertTrue(String.valueOf(joined), joined instanceof GroupChatActivity);
        // the room's detail has come (the app sends nothing before), and the server has the patient in
        Screens.until(() -> showing(joined, "张伟医生的患者群") && "JIN".equals(text(member(store, 2, "pat_1"), "status")));
        assertEquals("JIN", text(member(store, 2, "pat_1"), "status"));

        ((EditText) joined.findViewById(R.id.post_edit_text)).setText("张医生好，我刚入群");
        joined.findViewById(R.id.send_btn).performClick();
        Screens.until(() -> showing(joined, "张医生好，我刚入群") && store.findBy("group_messages", "text", "张医生好，我刚入群") != null
                && store.findBy("messages", "text", "张医生好，我刚入群") != null);
        assertTrue(Screens.show(joined).contains("张医生好，我刚入群"));
        // the room holds it, and the other patient of the room gets it
        JsonObject said = store.findBy("group_messages", "text", "张医生好，我刚入群");
        assertEquals(number(member(store, 2, "pat_1"), "pk"), number(said, "member_pk"));
        assertEquals("pat_22", text(store.findBy("messages", "text", "张医生好，我刚入群"), "to_user"));

        // 消息: the joined room and the one the patient was in already
        main.findViewById(R.id.layout3).performClick();
        Screens.until(() -> hasRow(main, R.id.conversation_listview, "张伟医生的患者群") && hasRow(main, R.id.conversation_listview, "李秀英医生的患者群"));
        AbsListView conversations = (AbsListView) main.findViewById(R.id.conversation_listview);
        tapRow(conversations, "张伟医生的患者群");
        assertTrue(Screens.next(main) instanceof GroupChatActivity);
        tapRow(conversations, "李秀英医生的患者群");
        Activity chat = Screens.next(main);
        // the room's detail has come: its title, and its picture that opens the room's detail
        Screens.until(() -> showing(chat, "李秀英医生的患者群") && chat.findViewById(R.id.right_img).hasOnClickListeners());
        assertTrue(Screens.show(chat).contains("李秀英医生的患者群"));

        // room detail > nickname: a blank one cannot be saved; a new one is kept by the server
        chat.findViewById(R.id.right_img).performClick();
        Activity detail = Screens.next(chat);
        Screens.until(() -> showing(detail, "群成员（2）"));
        assertTrue(Screens.show(detail).contains("群成员（2）"));
        guardGap();
        detail.findViewById(R.id.group_nickname_layout).performClick();
        Screens.until(() -> detail.findViewById(R.id.nickname) != null);
        ((EditText) detail.findViewById(R.id.nickname)).setText("  ");
        assertFalse(detail.findViewById(R.id.right).isEnabled());
        ((EditText) detail.findViewById(R.id.nickname)).setText("洋洋");
        detail.findViewById(R.id.right).performClick();
        // the server has it, and the detail is back, showing it
        Screens.until(() -> "洋洋".equals(text(member(store, 1, "pat_1"), "nickname")) && detail.findViewById(R.id.nickname) == null
                && showing(detail, "洋洋"));
        assertTrue(Screens.show(detail).contains("洋洋"));
        assertEquals("洋洋", text(member(store, 1, "pat_1"), "nickname"));
        // another, and back before the server answers: the name is kept, the detail shows it
        guardGap();
        detail.findViewById(R.id.group_nickname_layout).performClick();
        Screens.until(() -> detail.findViewById(R.id.nickname) != null);
        ((EditText) detail.findViewById(R.id.nickname)).setText("阿洋");
        detail.findViewById(R.id.right).performClick();
        // back, as the system's back key takes it on the device: the nickname leaves the back stack
        assertTrue(detail.getFragmentManager().popBackStackImmediate());
        Screens.until(() -> "阿洋".equals(text(member(store, 1, "pat_1"), "nickname")) && showing(detail, "阿洋"));
        assertTrue(Screens.show(detail).contains("阿洋"));
    }

    @Test
    public void j42AReplyToMyTopicIsAnsweredThenATopicWithAPictureIsPosted() throws Exception {
        Store store = StandInServer.store();
        Activity main = Screens.loginToMain();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);

        // a push tells of a reply to the patient's topic; its notification opens the replies
        Intent push = new Intent(app, GeTuiIntentService.class).putExtra(GeTuiIntentService.EXTRA_PAYLOAD,
                "{\"type\":\"otc\",\"title\":\"圈子\",\"description\":\"王先生回复了你的话题\"}");
        Robolectric.buildService(GeTuiIntentService.class, push).create().startCommand(0, 1);
        Notification notification = shadowOf(main.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        Intent[] opened = shadowOf(notification.contentIntent).getSavedIntents();
        Activity replies = Robolectric.buildActivity(OrganizationRelatedTemplateActivity.class, opened[opened.length - 1]).setup().get();
        Screens.until(() -> hasRow(replies, R.id.list, "王先生"));
        tapRow((AbsListView) replies.findViewById(R.id.list), "王先生");
        Activity topic = Screens.next(replies);
        Screens.until(() -> showing(topic, "空腹血糖偏高怎么调饮食？", "早餐换成燕麦和鸡蛋，一个月后空腹降到6左右。", "来自糖尿病互助"));
        assertTrue(Screens.show(topic).containsAll(Arrays.asList("空腹血糖偏高怎么调饮食？", "早餐换成燕麦和鸡蛋，一个月后空腹降到6左右。", "来自糖尿病互助")));

        // a blank reply cannot be sent; a reply is kept and listed
        ((EditText) topic.findViewById(R.id.reply_et)).setText("  ");
        assertFalse(topic.findViewById(R.id.send_btn).isEnabled());
        ((EditText) topic.findViewById(R.id.reply_et)).setText("谢谢，我明天就试试");
        topic.findViewById(R.id.send_btn).performClick();
        Screens.until(() -> showing(topic, "谢谢，我明天就试试") && store.findBy("topic_comments", "content", "谢谢，我明天就试试") != null);
        assertTrue(Screens.show(topic).contains("谢谢，我明天就试试"));
        assertEquals(1, number(store.findBy("topic_comments", "content", "谢谢，我明天就试试"), "author_pk"));

        // 来自糖尿病互助 > 发表话题: no title is refused; a title, text and a photo are posted
        topic.findViewById(R.id.from_organization_layout).performClick();
        Activity circle = Screens.next(topic);
        // the circle has come (posting reads whether the patient is muted in it)
        Screens.until(() -> "糖尿病互助".equals(((TextView) circle.findViewById(R.id.title)).getText().toString()));
        circle.findViewById(R.id.create_topic_btn).performClick();
        Activity edit = Screens.next(circle);
        edit.findViewById(R.id.right).performClick();
        Screens.until(() -> alert(edit) != null);
        Dialog alert = ((DialogFragment) edit.getFragmentManager().findFragmentByTag("ALERT")).getDialog();
        assertEquals("标题不能为空", ((TextView) alert.findViewById(R.id.alert_message)).getText().toString());
        alert.findViewById(R.id.alert_positive_btn).performClick();
        ((EditText) edit.findViewById(R.id.title_edit)).setText("控糖早餐吃什么好？");
        EditText text = (EditText) edit.findViewById(R.id.group_layout).findViewById(R.id.last_edit_layout);
        text.setText("这是我今天的早餐，大家看看合适吗？");
        text.performClick();
        forgetFileProviderRoots();
        edit.findViewById(R.id.camera_btn).performClick();
        Intent camera = shadowOf(edit).getNextStartedActivity();
        while (camera != null && !MediaStore.ACTION_IMAGE_CAPTURE.equals(camera.getAction())) {
            camera = shadowOf(edit).getNextStartedActivity();
        }
        takePhoto((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // the app posts the topic only once the server has answered the photo's upload with its address
        AtomicInteger uploads = new AtomicInteger();
        RequestQueue.RequestFinishedListener<Object> answered = request -> {
            if (request.getUrl().contains("/topics/upload_pic/")) {
                uploads.incrementAndGet();
            }
        };
        RequestQueue queue = VolleySingleton.getInstance().getRequestQueue();
        queue.addRequestFinishedListener(answered);
        shadowOf(edit).receiveResult(camera, Activity.RESULT_OK, null);
        Screens.until(() -> uploads.get() > 0);
        queue.removeRequestFinishedListener(answered);
        edit.findViewById(R.id.right).performClick();
        Screens.until(() -> edit.isFinishing() && store.findBy("topics", "title", "控糖早餐吃什么好？") != null);
        assertTrue(edit.isFinishing());
        JsonObject posted = store.findBy("topics", "title", "控糖早餐吃什么好？");
        assertEquals(2, number(posted, "organization_pk"));
        Matcher picture = Pattern.compile("!\\[图片\\]\\(http://localhost:8765/(media/topics/1/[^)]+)\\)").matcher(text(posted, "content"));
        assertTrue(text(posted, "content"), picture.find() && text(posted, "content").contains("这是我今天的早餐，大家看看合适吗？"));
        assertTrue(BitmapFactory.decodeStream(new URL(StandInServer.BASE_URL + picture.group(1)).openStream()) != null);
    }

    /**
     * FileProvider keeps each authority's folders in a static cache; under Robolectric each test
     * has new folders, so a cache filled by an earlier test in this JVM would refuse the app's file.
     */
    private static void forgetFileProviderRoots() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** The camera's part: a photo where the app asked it to be put (a file of FileUtil's folder). */
    private static void takePhoto(Uri output) throws Exception {
        Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xff3399cc);
        try (OutputStream out = new FileOutputStream(new File(FileUtil.getDir(), output.getLastPathSegment()))) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    @Test
    public void j43ADoctorsVideoCallIsAcceptedAndHungUpThenOneRejectedAndAnEndedOneCannotBeTaken() {
        Store store = StandInServer.store();
        Screens.loginToMain();

        Activity call = ring(1, 2);
        assertTrue(Screens.show(call).contains("李秀英"));
        call.findViewById(R.id.cameraAccept).performClick();
        // the server has it, and the app has its answer: the call's video is on (hanging up leaves its channel)
        Screens.until(() -> "ACCEPTED".equals(text(store.find("video_calls", 1), "status"))
                && ((ViewGroup) call.findViewById(R.id.userLocalView)).getChildCount() > 0);
        assertEquals("ACCEPTED", text(store.find("video_calls", 1), "status"));
        call.findViewById(R.id.cameraCancel).performClick();
        Screens.until(() -> "ENDED".equals(text(store.find("video_calls", 1), "status")) && call.isFinishing());
        assertEquals("ENDED", text(store.find("video_calls", 1), "status"));
        assertTrue(call.isFinishing());

        Activity second = ring(2, 3);
        assertTrue(Screens.show(second).contains("张伟"));
        second.findViewById(R.id.cameraReject).performClick();
        Screens.until(() -> "REJECTED".equals(text(store.find("video_calls", 2), "status")) && second.isFinishing());
        assertEquals("REJECTED", text(store.find("video_calls", 2), "status"));
        assertTrue(second.isFinishing());

        // a late push of the call that has ended: taking it tells that it was hung up
        Activity late = ring(1, 2);
        late.findViewById(R.id.cameraAccept).performClick();
        Screens.until(() -> showing(late, "该聊天已被挂断"));
        assertTrue(Screens.show(late).contains("该聊天已被挂断"));
        assertEquals("ENDED", text(store.find("video_calls", 1), "status"));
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
        // the calling doctor is shown, from the app's store or the server
        Screens.until(() -> call.findViewById(R.id.headerLayout).getVisibility() == View.VISIBLE
                && ((TextView) call.findViewById(R.id.doctorName)).getText().length() > 0);
        return call;
    }

    private long tapUptime = -1000, tapMillis = -1000;

    /** Notes a tap that the app's double-tap guard counts (CommonUtils.isFastDoubleClick). */
    private void tapped() {
        tapUptime = SystemClock.uptimeMillis();
        tapMillis = System.currentTimeMillis();
    }

    /**
     * The app drops a tap within 500 ms of the last one it took: runs the app until 550 ms have passed
     * since that one, on the app's clock and on the wall clock, and notes the coming tap.
     */
    private void guardGap() {
        while (SystemClock.uptimeMillis() < tapUptime + 550 || System.currentTimeMillis() < tapMillis + 550) {
            Screens.settle(50);
        }
        tapped();
    }

    /** Whether the screen shows each text, as Screens.show reads it (its visible texts), without printing it. */
    private static boolean showing(Activity activity, String... texts) {
        List<String> shown = new ArrayList<String>();
        visibleTexts(activity.getWindow().getDecorView(), shown);
        return shown.containsAll(Arrays.asList(texts));
    }

    private static void visibleTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().trim().length() > 0) {
            texts.add(((TextView) view).getText().toString().trim());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                visibleTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Whether the screen's list of the id has a row showing the text (tapRow's rows). */
    private static boolean hasRow(Activity activity, int list, String text) {
        AbsListView view = (AbsListView) activity.findViewById(list);
        if (view == null || view.getAdapter() == null) {
            return false;
        }
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            if (shows(view.getAdapter().getView(i, null, view), text)) {
                return true;
            }
        }
        return false;
    }

    /** The app's alert on the screen, once it shows, or null. */
    private static Dialog alert(Activity activity) {
        DialogFragment alert = (DialogFragment) activity.getFragmentManager().findFragmentByTag("ALERT");
        return alert != null && alert.getDialog() != null && alert.getDialog().isShowing() ? alert.getDialog() : null;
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
