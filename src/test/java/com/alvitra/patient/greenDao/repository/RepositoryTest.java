/*
 * Drives the repositories through a doctor chat and a group room, then reads the results back
 * through the conversation list, paging and badge queries. The first test goes from a received
 * message to reading it to a reply. The second stores a room from a server-shaped JSON page
 * together with its sync timestamp.
 */
package com.alvitra.patient.greenDao.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.alvitra.patient.greenDao.Conversation;
import com.alvitra.patient.greenDao.Doctor;
import com.alvitra.patient.greenDao.GroupRoom;
import com.alvitra.patient.greenDao.Message;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The repositories over the DaoSession that MyApplication opens: messages, the conversation list
 * joined with DOCTOR and GROUP_ROOM, and the unread count.
 */
@RunWith(RobolectricTestRunner.class)
public class RepositoryTest {

    @Test
    public void aDoctorsMessageIsListedUnreadUntilReadAndTheReplyBecomesTheLatest() {
        // The chat id for doctor 7 serves as the conversation key and also joins the doctor row
        // inserted next.
        String chatId = Message.combinationDoctorType(7);
        DoctorRepository.insertOrUpdate(new Doctor(7L, chatId, "王医生", "协和医院", "内科", 0, null, false));

        Message received = new Message(null, chatId, chatId, Message.combinationPatientType(), "msg_1",
                Message.MessageType.TXT.ordinal(), Message.DRAFT_MASK, null, 1000L, chatId, "您好");
        MessageRepository.insertOrUpdate(received);
        // The message and its conversation are stored separately; the conversation is what the
        // list shows.
        ConversationRepository.insertOrUpdate(received);

        // The received message counts as unread, which gives the chat a badge of 1.
        assertEquals(1, MessageRepository.getBadgeNumByChatId(chatId));
        Conversation listed = find(ConversationRepository.getConversationList(20, 0), chatId);
        assertEquals("您好", listed.getMessageText());
        assertEquals("王医生", listed.getName());
        assertEquals("内科", listed.getDepartment());
        assertTrue(listed.getHasNewMessage());

        // Marked read by its message id, msg_1, which brings the chat's badge back to 0.
        MessageRepository.setRead("msg_1");
        assertEquals(0, MessageRepository.getBadgeNumByChatId(chatId));

        String me = Message.combinationPatientType();
        MessageRepository.saveMessage(new Message(null, me, me, chatId, "msg_2",
                Message.MessageType.TXT.ordinal(), Message.SENT_MASK, null, 2000L, chatId, "谢谢"), true);

        // The page holds the newest message first: the reply at ts 2000 comes before the message
        // at ts 1000.
        List<Message> page = MessageRepository.getMessagesByPage(chatId, 20, 0);
        assertEquals(2, page.size());
        assertEquals("谢谢", page.get(0).getText());
        assertEquals(Message.MessageType.TXT, page.get(0).getMessageType());
        // After saveMessage, the conversation carries the reply's text and ts and no longer flags
        // a new message.
        Conversation after = ConversationRepository.getConversationForChatId(chatId);
        assertEquals("谢谢", after.getMessageText());
        assertEquals(2000L, after.getMessageTs());
        assertFalse(after.getHasNewMessage());
    }

    @Test
    public void aJoinedGroupRoomIsStoredAndListedUnderItsName() throws Exception {
        JSONObject room = new JSONObject().put("pk", 3).put("name", "糖友交流群").put("doctor_pk", 7)
                .put("enable", true).put("user_settings", new JSONObject().put("member_pk", 11)
                        .put("nickname", "小李").put("status", "JIN").put("is_top", true));
        // The page has the server's shape: rooms under objects and the sync stamp under meta.ts.
        GroupRoomRepository.bulkSave(new JSONObject().put("objects", new JSONArray().put(room))
                .put("meta", new JSONObject().put("ts", 900)));

        // A room with pk 3 is listed under the chat id grp_3.
        Conversation listed = find(ConversationRepository.getConversationList(20, 0), "grp_3");
        assertEquals("糖友交流群", listed.getName());
        assertTrue(listed.getIsTop());
        GroupRoom stored = GroupRoomRepository.getGroupRoomForId(3);
        assertEquals(7, stored.getDoctorPk());
        assertTrue(stored.getEnable());
        assertEquals("小李", stored.getGroupUserSettings().getNickname());
        // The meta.ts value 900 is kept under GROUP_CHAT_ROOMS_TS.
        assertEquals(Long.valueOf(900), ObjectTsRepository.getObjectTsForType("GROUP_CHAT_ROOMS_TS").getTs());
    }

    /**
     * Fails the test when no conversation has the chat id; the return after that is never reached.
     */
    private static Conversation find(List<Conversation> list, String chatId) {
        for (Conversation conversation : list) {
            if (chatId.equals(conversation.getChatId())) {
                return conversation;
            }
        }
        assertNotNull("no conversation " + chatId, null);
        return null;
    }
}
