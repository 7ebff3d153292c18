/*
 * Drives the patient app's consultation screens under Robolectric against StandInServer, and
 * checks both what the screens show and what the server's tables hold after each step. Every test
 * starts from a restarted, reseeded server and a fresh app start, logs in through Screens, and
 * then moves only by clicking views, with Screens.until running the looper until a condition
 * holds. The helpers below the tests share one order of use: capture the latest dialog before a
 * click so newDialog can tell the new one apart, and build a doctor's answer with answer before
 * handing it to push, so lastMessage in push is that answer. lastMessage and patient read the
 * server rows directly, so apple counts and message types reflect the app's requests and not its
 * screens.
 */
package com.alvitra.patient.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alvitra.patient.R;
import com.alvitra.patient.activity.ArticleDetailActivity;
import com.alvitra.patient.activity.ConversationChoosePicsActivity;
import com.alvitra.patient.activity.ConversationDetailActivity;
import com.alvitra.patient.activity.DutyRoomActivity;
import com.alvitra.patient.activity.DutyroomConversationActivity;
import com.alvitra.patient.activity.FastAppleActivity;
import com.alvitra.patient.greenDao.Conversation;
import com.alvitra.patient.greenDao.Message;
import com.alvitra.patient.receiver.GeTuiIntentService;
import com.alvitra.patient.widget.GenericListItem;
import com.google.gson.JsonObject;
import com.igexin.sdk.PushManager;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import androidx.test.platform.app.InstrumentationRegistry;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import standin.server.StandInServer;

/**
 * The consultation jobs from the start: a conversation with a doctor (J20), the duty room (J21)
 * and a push that brings a doctor's answer (J22).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConsultJobsTest {

    @AfterClass
    public static void stopServer() {
        // Runs once after the whole class, so the server started by the last test's freshStart
        // does not outlive these tests.
        StandInServer.stop();
    }

    /** The server as seeded (a login fetches only what the app has not had yet), and a new start. */
    @Before
    public void freshStart() {
        // Stopping before starting resets the tables to their seed, so apples spent, messages sent
        // and members deleted in one test never reach the next.
        StandInServer.stop();
        StandInServer.start();
        Screens.freshStart();
    }

    @Test
    public void aConversationShowsItsHistoryChargesATextAndSendsAPictureAGiftAndOpensItsCards() throws Exception {
        // Every test logs in first; the server rows read below are only meaningful once the app
        // has made its login requests.
        Activity main = Screens.loginToMain();
        // The balance before any spending; later checks subtract from it: 2 for the text, then 6
        // plus 2 for the flash gift, giving apples - 10.
        int apples = patient().get("gift_amount").getAsInt();
        Activity chat = openConversation(main, "doc_1");
        // The history arrives asynchronously, so the test waits for the seeded article card's
        // title before reading the screen.
        Screens.until(() -> Screens.texts(chat).contains("高血压患者的日常饮食"));
        List<String> texts = Screens.show(chat);
        assertTrue(texts.toString(), texts.contains("高血压患者的日常饮食"));

        // 王建国 charges 2 apples a message: the first text asks to agree, then is sent and paid
        EditText input = (EditText) chat.findViewById(R.id.postText);
        // the app's first charge check, on opening, shows the price in the input
        Screens.until(() -> input.getHint() != null && input.getHint().length() > 0);
        input.setText("吃了药还是头晕");
        // Captured before the click so newDialog waits for a dialog other than this one; a dialog
        // left over from login that also had an alert_message view would otherwise match at once.
        Dialog before = ShadowDialog.getLatestDialog();
        chat.findViewById(R.id.send_btn).performClick();
        // The agree dialog is the gate: nothing reaches the server until its positive button is
        // clicked.
        Dialog agree = newDialog(before, R.id.alert_message);
        assertEquals("接下去每发送一条消息需消耗2个苹果,同意系统自动扣除么?", text(agree, R.id.alert_message));
        agree.findViewById(R.id.alert_positive_btn).performClick();
        // Both sides are awaited: the server row proves the request arrived, the screen text
        // proves the list was refreshed; waiting on one alone could race the other.
        Screens.until(() -> "吃了药还是头晕".equals(lastMessage().get("text").getAsString()) && Screens.texts(chat).contains("吃了药还是头晕"));
        assertTrue(Screens.show(chat).contains("吃了药还是头晕"));
        JsonObject sent = lastMessage();
        assertEquals("吃了药还是头晕", sent.get("text").getAsString());
        // The charge travels in the message's data field as a JSON string, not as a separate
        // column.
        assertEquals("{\"charge_amount\":2}", sent.get("data").getAsString());
        // The server, not the app, holds the balance, so this shows the charge was actually
        // deducted: for example 20 before gives 18 here.
        assertEquals(apples - 2, patient().get("gift_amount").getAsInt());

        // a picture from the phone's gallery, through the picture chooser
        Gallery.path = photo().getAbsolutePath();
        Robolectric.setupContentProvider(Gallery.class, "media");
        // Granting the storage read permission lets the app's permission check pass without a
        // system prompt, which Robolectric would not answer.
        shadowOf(chat.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        chat.findViewById(R.id.input_attach).performClick();
        chat.findViewById(R.id.more_photo).performClick();
        Activity pics = Screens.next(chat);
        assertTrue(String.valueOf(pics), pics instanceof ConversationChoosePicsActivity);
        // The grid fills after the media query returns, so the test waits for its first cell
        // before tapping.
        Screens.until(() -> ((ViewGroup) pics.findViewById(R.id.grid_view)).getChildCount() > 0);
        Screens.show(pics);
        ViewGroup grid = (ViewGroup) pics.findViewById(R.id.grid_view);
        grid.getChildAt(0).performClick();
        TextView sendPics = (TextView) pics.findViewById(R.id.right);
        // The send button's label counts the selected pictures; one tap on the first cell gives a
        // count of 1.
        assertEquals("发送(1)张", sendPics.getText().toString());
        sendPics.performClick();
        // The upload ends with a message row of type PIC on the server; this waits for it rather
        // than for the screen.
        Screens.until(() -> "PIC".equals(lastMessage().get("type").getAsString()));
        assertEquals("PIC", lastMessage().get("type").getAsString());

        // a flash gift: 6 apples and 2 for the hurry
        chat.findViewById(R.id.input_gift).performClick();
        chat.findViewById(R.id.fast_apple_layout).performClick();
        Activity fast = Screens.next(chat);
        assertTrue(String.valueOf(fast), fast instanceof FastAppleActivity);
        Screens.until(() -> Screens.texts(fast).contains("加急费2个"));
        assertTrue(Screens.show(fast).toString(), Screens.show(fast).contains("加急费2个"));
        ListView gifts = (ListView) fast.findViewById(R.id.list);
        gifts.getChildAt(0).findViewById(R.id.present_btn).performClick();
        // Sending the gift closes the gift screen and posts a card; both are awaited before the
        // balance is read.
        Screens.until(() -> fast.isFinishing() && Screens.texts(chat).contains("6个苹果"));
        assertTrue(fast.isFinishing());
        assertEquals("FGT", lastMessage().get("type").getAsString());
        // 2 for the earlier text plus 6 for the gift and 2 for the hurry: the balance is now 10
        // below the start.
        assertEquals(apples - 10, patient().get("gift_amount").getAsInt());
        assertTrue(Screens.show(chat).contains("6个苹果"));

        // the medical record, sent free of charge
        chat.findViewById(R.id.input_attach).performClick();
        chat.findViewById(R.id.medical_record).performClick();
        Activity record = Screens.next(chat);
        // The record form is wired only once it has loaded, so the test waits for the submit
        // button to get its listener.
        Screens.until(() -> record.findViewById(R.id.submit).hasOnClickListeners());
        ((EditText) record.findViewById(R.id.disease_name)).setText("高血压");
        record.findViewById(R.id.submit).performClick();
        // The record is sent as a message flagged medical_record whose text includes the disease
        // entered here.
        Screens.until(() -> lastMessage().has("medical_record") && lastMessage().get("text").getAsString().contains("高血压"));
        JsonObject sentRecord = lastMessage();
        assertTrue(sentRecord.toString(), sentRecord.get("medical_record").getAsBoolean() && sentRecord.get("text").getAsString().contains("诊断：高血压"));
        // Still apples - 10: sending the record costs nothing, unlike the text.
        assertEquals(apples - 10, patient().get("gift_amount").getAsInt());

        // a faster answer, paid by money: the payment stand-in leaves it unpaid
        chat.findViewById(R.id.input_attach).performClick();
        chat.findViewById(R.id.faster_message).performClick();
        Activity faster = Screens.next(chat);
        Screens.until(() -> Screens.texts(faster).contains("8元 确定支付"));
        assertTrue(Screens.show(faster).contains("8元 确定支付"));
        // The pay button starts a payment activity; its result must come back to the faster-answer
        // screen for the pay status to show.
        faster.findViewById(R.id.pay_btn).performClick();
        Activity payment = Screens.awaitNext(faster);
        // Captured before the result is delivered, so newDialog below waits for the pay status
        // dialog that the result brings.
        Dialog unpaid = ShadowDialog.getLatestDialog();
        // Robolectric does not return an activity's result by itself; the test hands the payment
        // screen's result code and intent back to the faster-answer screen by hand.
        shadowOf(faster).receiveResult(payment.getIntent(), shadowOf(payment).getResultCode(), shadowOf(payment).getResultIntent());
        newDialog(unpaid, R.id.pay_status);
        Screens.show(faster);
        assertEquals("支付已取消", text(ShadowDialog.getLatestDialog(), R.id.pay_status));
        // The seeded first urgent message stays unpaid on the server after the payment was
        // cancelled.
        assertEquals(false, StandInServer.store().find("urgent_messages", 1).get("paid").getAsBoolean());
        // Closing this screen leaves the conversation in front again before its article card is
        // tapped.
        faster.finish();

        // the article card opens the article that the server holds
        clickCard(chat, Message.MessageType.ART, R.id.article_layout);
        Activity article = Screens.awaitNext(chat);
        assertTrue(String.valueOf(article), article instanceof ArticleDetailActivity);
        Screens.show(article);
        android.webkit.WebView page = Screens.find(article.getWindow().getDecorView(), android.webkit.WebView.class);
        // The article is loaded from the server's address, with the article pk in the path and the
        // patient's uid as a query parameter.
        assertTrue(shadowOf(page).getLastLoadedUrl(), shadowOf(page).getLastLoadedUrl().startsWith(StandInServer.BASE_URL + "wap/articles/1/?uid=1"));
    }

    @Test
    public void theDutyRoomTakesAQuestionForANewFamilyMemberAndRatesAnAnswerWithAGift() {
        // The same login-first order as the other tests; the balance read next is the base for the
        // 5-apple gift at the end.
        Activity main = Screens.loginToMain();
        int apples = patient().get("gift_amount").getAsInt();
        // The messages tab; its list holds the conversations, one of whose rows opens the duty
        // room.
        main.findViewById(R.id.layout3).performClick();
        Screens.until(() -> ((ListView) main.findViewById(R.id.conversation_listview)).getCount() > 1);
        ListView conversations = (ListView) main.findViewById(R.id.conversation_listview);
        // Position 1 is taken as the duty room's row; the instanceof check below fails if the list
        // order is different.
        conversations.performItemClick(null, 1, 1);
        Activity room = Screens.next(main);
        assertTrue(String.valueOf(room), room instanceof DutyRoomActivity);
        // the news comes and goes in turn
        Screens.until(() -> "赵敏医生解答了一位患者的内科问题".equals(((TextView) room.findViewById(R.id.question_desc)).getText().toString()));
        Screens.show(room);
        assertEquals("赵敏医生解答了一位患者的内科问题", ((TextView) room.findViewById(R.id.question_desc)).getText().toString());

        // a department, then the question; without a department nothing can be sent
        ((EditText) room.findViewById(R.id.question_edit)).setText("孩子发烧38度5，要去医院吗？");
        // The send button stays disabled while no department is chosen, even with a question
        // typed.
        assertTrue(!room.findViewById(R.id.content_btn).isEnabled());
        room.findViewById(R.id.choose_department_layout).performClick();
        Activity departments = Screens.next(room);
        // The department list fills asynchronously; row 2 must exist before it is read and tapped.
        Screens.until(() -> ((ListView) departments.findViewById(android.R.id.list)).getChildAt(2) != null);
        ListView list = (ListView) departments.findViewById(android.R.id.list);
        assertEquals("儿科", ((TextView) list.getChildAt(2).findViewById(R.id.text_show)).getText().toString());
        // The tapped row's view is passed so the list's click listener receives the row as the
        // user would tap it.
        list.performItemClick(list.getChildAt(2), 2, 2);
        Screens.until(() -> "儿科".equals(((TextView) room.findViewById(R.id.department_show)).getText().toString()));
        assertEquals("儿科", ((TextView) room.findViewById(R.id.department_show)).getText().toString());
        // With a department chosen, the send button opens the family member chooser rather than
        // sending at once.
        room.findViewById(R.id.content_btn).performClick();

        // for whom: a new member, then the one not needed any more is deleted
        Activity members = Screens.next(room);
        Screens.until(() -> Screens.texts(members).contains("儿子(男，5岁)"));
        assertTrue(Screens.show(members).contains("儿子(男，5岁)"));
        ListView people = (ListView) members.findViewById(android.R.id.list);
        // The last row of the member list is the entry that adds a new member.
        people.performItemClick(null, people.getCount() - 1, 0);
        // The add form shows after the tap, so the name field is awaited before it is filled.
        Screens.until(() -> members.findViewById(R.id.call_name_edit) != null);
        ((EditText) members.findViewById(R.id.call_name_edit)).setText("女儿");
        members.findViewById(R.id.female_show).performClick();
        // Saving the new member through the title bar's right button returns to the list with the
        // new row.
        members.findViewById(R.id.right).performClick();
        Screens.until(() -> Screens.texts(members).contains("女儿(女，25岁)"));
        assertTrue(Screens.show(members).contains("女儿(女，25岁)"));
        // The same right button now switches the list into editing, where each row shows a delete
        // icon.
        members.findViewById(R.id.right).performClick();
        Screens.until(() -> ((ListView) members.findViewById(android.R.id.list)).getChildAt(1).findViewById(R.id.delete_image) != null);
        ListView editable = (ListView) members.findViewById(android.R.id.list);
        // Captured before the delete tap so newDialog waits for the confirmation dialog that the
        // tap opens.
        Dialog editing = ShadowDialog.getLatestDialog();
        editable.getChildAt(1).findViewById(R.id.delete_image).performClick();
        newDialog(editing, R.id.alert_positive_btn);
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_positive_btn).performClick();
        // The second row holds the seeded member with pk 2; confirming deletes that row on the
        // server.
        Screens.until(() -> StandInServer.store().find("family_members", 2) == null);
        assertEquals(null, StandInServer.store().find("family_members", 2));
        // The left button leaves editing; the submit button is enabled only once a member is
        // chosen, which the check below awaits.
        members.findViewById(R.id.left).performClick();
        Screens.until(() -> members.findViewById(R.id.submit_btn) != null && members.findViewById(R.id.submit_btn).isEnabled()
                && Screens.texts(members).contains("女儿(女，25岁)"));
        // Submitting sends the question for the chosen member and opens the question's
        // conversation.
        members.findViewById(R.id.submit_btn).performClick();

        // the question's conversation, and one more text
        Activity question = Screens.awaitNext(members);
        assertTrue(String.valueOf(question), question instanceof DutyroomConversationActivity);
        // The conversation's list loads after the question is created, so it is awaited before a
        // text is typed.
        Screens.until(() -> ((ListView) question.findViewById(R.id.list)).getCount() > 0);
        ((EditText) question.findViewById(R.id.postText)).setText("已经吃了退烧药");
        question.findViewById(R.id.send_btn).performClick();
        // sent, the input is emptied and the conversation loaded again
        Screens.until(() -> ((EditText) question.findViewById(R.id.postText)).length() == 0 && Screens.texts(question).contains("已经吃了退烧药"));
        List<String> texts = Screens.show(question);
        assertTrue(texts.toString(), texts.contains("女儿的问题已提交给儿科值班医生，医生接诊后将在这里回复。") && texts.contains("已经吃了退烧药"));
        // The newest duty question row is the one just sent; its member_pk points to the new
        // member.
        List<JsonObject> all = StandInServer.store().table("duty_questions");
        JsonObject asked = all.get(all.size() - 1);
        assertEquals("孩子发烧38度5，要去医院吗？", asked.get("description").getAsString());
        assertEquals("女儿", StandInServer.store().find("family_members", asked.get("member_pk").getAsLong()).get("call_name").getAsString());

        // the history: the earlier question, answered; rated good, then 5 apples for the doctor
        room.findViewById(R.id.right).performClick();
        Activity history = Screens.next(room);
        Screens.until(() -> Screens.texts(history).contains("赵敏 | 内科"));
        assertTrue(Screens.show(history).contains("赵敏 | 内科"));
        ListView questions = (ListView) history.findViewById(android.R.id.list);
        // Row 1 of the history is the seeded answered question whose answer is checked next.
        questions.performItemClick(null, 1, 1);
        Activity answered = Screens.next(history);
        Screens.until(() -> Screens.texts(answered).contains("先调整作息，睡前一小时不看手机、不喝咖啡；两周不见好转再来门诊。"));
        assertTrue(Screens.show(answered).contains("先调整作息，睡前一小时不看手机、不喝咖啡；两周不见好转再来门诊。"));
        // The answered question's right button opens the rating form, which shows after a tap.
        answered.findViewById(R.id.right).performClick();
        Screens.until(() -> answered.findViewById(R.id.good_layout) != null);
        answered.findViewById(R.id.good_layout).performClick();
        ((EditText) answered.findViewById(R.id.rate_edit)).setText("回复很快，很有用");
        // Captured before submitting so newDialog waits for the gift offer that follows the
        // rating.
        Dialog rating = ShadowDialog.getLatestDialog();
        answered.findViewById(R.id.right).performClick();
        newDialog(rating, R.id.alert_positive_btn);
        // The rating reaches the server before the offer is answered; good is stored as 5.0.
        assertEquals(5.0, StandInServer.store().find("duty_questions", 1).get("rating").getAsDouble(), 0);
        // Accepting the offer opens the gift grid for the answering doctor.
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_positive_btn).performClick();
        Activity gifts = Screens.awaitNext(answered);
        // The grid fills asynchronously; the second cell must exist before it is tapped.
        Screens.until(() -> ((android.widget.GridView) gifts.findViewById(R.id.gift_gv)).getChildAt(1) != null);
        Screens.show(gifts);
        android.widget.GridView grid = (android.widget.GridView) gifts.findViewById(R.id.gift_gv);
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        // The gift screen finishes once the gift is sent, so the balance check below follows the
        // server's deduction.
        Screens.until(() -> gifts.isFinishing());
        // The second gift costs 5 apples, so the balance ends 5 below the start.
        assertEquals(apples - 5, patient().get("gift_amount").getAsInt());
        List<JsonObject> said = StandInServer.store().table("duty_office_messages");
        // The gift is posted into the duty office conversation as a message of type GFT.
        assertEquals("GFT", said.get(said.size() - 1).get("type").getAsString());
    }

    /** A text that spends the patient's last apples is sent, and no blank text follows it. */
    @Test
    public void aTextThatSpendsTheLastApplesLeavesNoBlankTextBehind() {
        // Set on the server row before login, so the app fetches a balance of exactly one text's
        // price.
        patient().addProperty("gift_amount", 2);
        Activity main = Screens.loginToMain();
        Activity chat = openConversation(main, "doc_1");
        EditText input = (EditText) chat.findViewById(R.id.postText);
        Screens.until(() -> input.getHint() != null && input.getHint().length() > 0);
        input.setText("吃了药还是头晕");
        Dialog before = ShadowDialog.getLatestDialog();
        chat.findViewById(R.id.send_btn).performClick();
        // The agree dialog is awaited and accepted in one step; the text is sent only after that.
        newDialog(before, R.id.alert_message).findViewById(R.id.alert_positive_btn).performClick();
        Screens.until(() -> "吃了药还是头晕".equals(lastMessage().get("text").getAsString()));
        // Lets any follow-up work run to its end, so a blank text added after the paid one would
        // already be stored when the loop below looks.
        Screens.settle(500);
        // 2 apples minus one 2-apple text leaves 0.
        assertEquals(0, patient().get("gift_amount").getAsInt());
        // Reads the app's own message store for doc_1, not the server, since a blank text could be
        // kept only on the phone.
        for (Message kept : com.alvitra.patient.greenDao.repository.MessageRepository.getMessagesByPage("doc_1", 100, 0)) {
            // The stored type is an int, compared against the TXT constant's ordinal.
            assertFalse("a blank text is kept", kept.getType() == Message.MessageType.TXT.ordinal() && kept.getText().isEmpty());
        }
    }

    /** The duty room: with no family member chosen yet, the one the patient taps can be sent the question. */
    @Test
    public void theDutyRoomSendsAQuestionForTheMemberTappedWhenNoneWasChosen() {
        // Cleared before login so that no family member arrives already selected.
        StandInServer.store().find("family_members", 1).addProperty("is_selected", false);
        Activity main = Screens.loginToMain();
        main.findViewById(R.id.layout3).performClick();
        Screens.until(() -> ((ListView) main.findViewById(R.id.conversation_listview)).getCount() > 1);
        ((ListView) main.findViewById(R.id.conversation_listview)).performItemClick(null, 1, 1);
        Activity room = Screens.next(main);
        ((EditText) room.findViewById(R.id.question_edit)).setText("头晕两天了，需要做什么检查？");
        room.findViewById(R.id.choose_department_layout).performClick();
        Activity departments = Screens.next(room);
        Screens.until(() -> ((ListView) departments.findViewById(android.R.id.list)).getChildAt(2) != null);
        ListView list = (ListView) departments.findViewById(android.R.id.list);
        list.performItemClick(list.getChildAt(2), 2, 2);
        // Choosing a department enables the send button; the test waits for that before clicking
        // it.
        Screens.until(() -> room.findViewById(R.id.content_btn).isEnabled());
        room.findViewById(R.id.content_btn).performClick();

        Activity members = Screens.next(room);
        Screens.until(() -> Screens.texts(members).contains("儿子(男，5岁)"));
        // With no member selected, submit starts disabled; only a tap on a member can enable it.
        assertFalse(members.findViewById(R.id.submit_btn).isEnabled());
        ListView people = (ListView) members.findViewById(android.R.id.list);
        View son = null;
        // Searches the visible rows for the son's row; if several match, the last one found is
        // kept.
        for (int i = 0; i < people.getChildCount(); i++) {
            List<String> texts = new java.util.ArrayList<String>();
            Screens.collect(people.getChildAt(i), texts);
            son = texts.contains("儿子(男，5岁)") ? people.getChildAt(i) : son;
        }
        // The tap uses the row's own list position, so it still hits the son if the row order
        // changes.
        people.performItemClick(son, people.getPositionForView(son), 0);
        // Gives the selection time to enable the submit button before it is checked.
        Screens.settle(300);
        assertTrue(members.findViewById(R.id.submit_btn).isEnabled());
        members.findViewById(R.id.submit_btn).performClick();
        // The seed holds one question, so a second row means the submit reached the server.
        Screens.until(() -> StandInServer.store().table("duty_questions").size() > 1);
        List<JsonObject> all = StandInServer.store().table("duty_questions");
        // The seeded son has pk 2; the new question is asked for him.
        assertEquals(2, all.get(all.size() - 1).get("member_pk").getAsLong());
    }

    @Test
    public void aPushedAnswerIsStoredAndShowsInTheListTheConversationAndANotification() {
        Activity main = Screens.loginToMain();
        main.findViewById(R.id.layout3).performClick();
        // The doctor's row must be on the list before the push, so that the test sees the list
        // update in place.
        Screens.until(() -> row(main, "doc_2") >= 0);

        // the doctor answers while the patient looks at the messages
        push(answer(2, "明天上午来门诊吧，先不用空腹。"));
        Screens.until(() -> Screens.texts(main).contains("明天上午来门诊吧，先不用空腹。"));
        List<String> texts = Screens.show(main);
        assertTrue(texts.toString(), texts.contains("明天上午来门诊吧，先不用空腹。"));
        // Rechecks what push already waited for: the app fetched the answer and the server marked
        // it delivered.
        assertTrue(lastMessage().get("delivered").getAsBoolean());

        // and again, in the conversation
        Activity chat = openConversation(main, "doc_2");
        // A second answer while the conversation is open must appear in its list.
        push(answer(2, "记得带上之前的检查单。"));
        Screens.until(() -> Screens.texts(chat).contains("记得带上之前的检查单。"));
        assertTrue(Screens.show(chat).contains("记得带上之前的检查单。"));

        // with the app left, the answer comes as a notification that opens the conversation
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(chat);
        push(answer(2, "好的。"));
        NotificationManager manager = (NotificationManager) chat.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        // Exactly one: the two earlier answers, shown on screen, made no notification.
        assertEquals(1, shown.size());
        assertEquals("李秀英", shadowOf(shown.get(0)).getContentTitle().toString());
        assertEquals("好的。", shadowOf(shown.get(0)).getContentText().toString());
        // The notification's pending intent keeps the intents it starts; the last is the one that
        // opens the conversation.
        Intent[] opens = shadowOf(shown.get(0).contentIntent).getSavedIntents();
        assertEquals("doc_2", opens[opens.length - 1].getStringExtra("CHAT_ID"));
    }

    /** The doctor's answer, as the doctor's app stores it on the server; the push of it. */
    static String answer(long doctor, String text) {
        // Builds a message row with the fields the app reads, addressed from the doctor's chat id
        // to pat_1.
        JsonObject m = new JsonObject();
        m.addProperty("type", "TXT");
        m.addProperty("from_user", "doc_" + doctor);
        m.addProperty("to_user", "pat_1");
        m.addProperty("actual_sender", "doc_" + doctor);
        m.addProperty("text", text);
        m.addProperty("data", "");
        // The timestamp is in seconds, not milliseconds.
        m.addProperty("ts", System.currentTimeMillis() / 1000);
        // Starts undelivered, so push can wait for the app's fetch to mark it delivered.
        m.addProperty("delivered", false);
        StandInServer.store().insert("messages", m);
        // Reads the pk that insert put on the object to form the message's mpk.
        m.addProperty("mpk", "msg_" + m.get("pk").getAsLong());
        // The payload carries only a notice of the answer, the title and text to show, and the
        // doctor's pk, not the message itself.
        JsonObject push = new JsonObject();
        push.addProperty("type", "m");
        // The title is the seeded name of doctor 2 that the notification test checks; any other
        // doctor gets a generic title.
        push.addProperty("title", doctor == 2 ? "李秀英" : "医生");
        push.addProperty("description", text);
        push.addProperty("doctor_pk", doctor);
        return push.toString();
    }

    /** The push service hands the push to the app's receiver, which the system then runs. */
    static void push(String payload) {
        // Taken before delivery: because answer runs first, the last message row is the answer
        // this push announces.
        JsonObject pushed = lastMessage();
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        // Hands the payload to the push SDK, which starts the app's receiver service as a started
        // service.
        PushManager.getInstance().deliver(app, payload);
        Intent started = shadowOf(app).getNextStartedService();
        // Skips other services the app has started until the receiver service's intent is found.
        while (!GeTuiIntentService.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(app).getNextStartedService();
        }
        // Robolectric records a started service without running it, so the test builds the service
        // from that intent and runs its start command.
        Robolectric.buildService(GeTuiIntentService.class, started).create().startCommand(0, 1);
        // the app has fetched the answer: the server holds it as delivered
        Screens.until(() -> pushed.get("delivered").getAsBoolean());
    }

    /** 消息 > the conversation of that chat ("doc_1"). */
    static Activity openConversation(Activity main, String chatId) {
        // The messages tab; its list is rebuilt as conversations load.
        main.findViewById(R.id.layout3).performClick();
        Screens.until(() -> row(main, chatId) >= 0);
        Screens.show(main);
        ListView list = (ListView) main.findViewById(R.id.conversation_listview);
        // Looked up again after the screen settled, because the position may have changed since
        // the wait.
        int i = row(main, chatId);
        if (i < 0) {
            throw new AssertionError("no conversation " + chatId);
        }
        // scrolled to, the row shows the doctor the server names
        list.setSelection(i);
        // Waits until the row is scrolled into view, still at i, and shows a loaded doctor name,
        // so the click opens a complete conversation.
        Screens.until(() -> list.getFirstVisiblePosition() <= i && i <= list.getLastVisiblePosition() && row(main, chatId) == i
                && ((Conversation) ((GenericListItem<?>) list.getAdapter().getItem(i)).getData()).getName() != null
                && ((Conversation) ((GenericListItem<?>) list.getAdapter().getItem(i)).getData()).getName().length() > 0);
        Screens.show(main);
        // Passes the adapter's item id, as a real tap on the row would.
        list.performItemClick(null, i, list.getItemIdAtPosition(i));
        Activity chat = Screens.awaitNext(main);
        assertTrue(String.valueOf(chat), chat instanceof ConversationDetailActivity);
        // the conversation shows its messages
        Screens.until(() -> {
            ListView messages = (ListView) chat.findViewById(R.id.list);
            for (int m = 0; m < messages.getAdapter().getCount(); m++) {
                Object item = messages.getAdapter().getItem(m);
                if (item instanceof GenericListItem && ((GenericListItem<?>) item).getData() instanceof Message) {
                    return true;
                }
            }
            return false;
        });
        return chat;
    }

    /** The list position of that chat's row on the messages tab, or -1. */
    static int row(Activity main, String chatId) {
        ListView list = (ListView) main.findViewById(R.id.conversation_listview);
        // Returns -1 while the list or its adapter does not exist yet, so it can be polled before
        // the tab is built.
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Only conversation items are compared; other items in the adapter are skipped.
            if (item instanceof GenericListItem && ((GenericListItem<?>) item).getData() instanceof Conversation
                    && chatId.equals(((Conversation) ((GenericListItem<?>) item).getData()).getChatId())) {
                return i;
            }
        }
        return -1;
    }

    /** The dialog shown after the given one, once it shows the view of that id. */
    static Dialog newDialog(Dialog before, int id) {
        // Compared by identity with the dialog seen before, so a dialog that was already showing
        // is never taken; null works when no dialog was shown before.
        Screens.until(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().findViewById(id) != null);
        return ShadowDialog.getLatestDialog();
    }

    /** Scrolls the conversation to its first message of that type and taps the card of that id. */
    static void clickCard(Activity chat, Message.MessageType type, int id) {
        ListView list = (ListView) chat.findViewById(R.id.list);
        // Scans in adapter order, so the first message of that type is the one tapped.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof GenericListItem && ((GenericListItem<?>) item).getData() instanceof Message
                    && ((Message) ((GenericListItem<?>) item).getData()).getMessageType() == type) {
                // Scrolling to it lets the row be created, so its card can be found among the
                // list's children.
                list.setSelection(i);
                Screens.until(() -> shownCard(list, id) != null);
                View card = shownCard(list, id);
                // If the card still does not show, the scan moves on to the next message of that
                // type.
                if (card != null) {
                    card.performClick();
                    return;
                }
            }
        }
        throw new AssertionError("no " + type + " card shows");
    }

    /**
     * Looks only at the list's current children; a card view that exists but is not visible does
     * not count.
     */
    private static View shownCard(ListView list, int id) {
        for (int c = 0; c < list.getChildCount(); c++) {
            View card = list.getChildAt(c).findViewById(id);
            if (card != null && card.getVisibility() == View.VISIBLE) {
                return card;
            }
        }
        return null;
    }

    /** A photo on the phone. */
    static File photo() throws Exception {
        // Written under the app's external files directory, in a camera folder path that the
        // picture chooser can list.
        File file = new File(chatDir(), "DCIM/Camera/IMG_0001.jpg");
        // Creates the folders first, since the output stream cannot create missing parent
        // directories.
        file.getParentFile().mkdirs();
        // A small 40 by 30 bitmap filled with one colour is enough for a valid JPEG file.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private static File chatDir() {
        return org.robolectric.RuntimeEnvironment.getApplication().getExternalFilesDir(null);
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    static JsonObject patient() {
        // The first patients row is the patient the tests log in as.
        return StandInServer.store().table("patients").get(0);
    }

    static JsonObject lastMessage() {
        // The newest messages row, so after a send it is the message just sent; it fails on an
        // empty table.
        List<JsonObject> messages = StandInServer.store().table("messages");
        return messages.get(messages.size() - 1);
    }
}
