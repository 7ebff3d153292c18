/*
 * Static data access for chat conversations, mostly through ConversationDao from the application's
 * DaoSession and partly through raw SQL on its database. The conversation list joins CONVERSATION
 * with DOCTOR and GROUP_ROOM on CHAT_ID and sorts pinned and unread chats first. An incoming
 * message updates its conversation's last text, timestamp and unread badge, with the badge count
 * taken from MessageRepository. Deleting a chat touches several tables inside one transaction.
 * Pinning writes to CONVERSATION plus the doctor row or the group's JSON data.
 */
package com.alvitra.patient.greenDao.repository;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alvitra.patient.MyApplication;
import com.alvitra.patient.R;
import com.alvitra.patient.domain.event.UpdateConversationListEvent;
import com.alvitra.patient.greenDao.Conversation;
import com.alvitra.patient.greenDao.ConversationDao;
import com.alvitra.patient.greenDao.Doctor;
import com.alvitra.patient.greenDao.GroupRoom;
import com.alvitra.patient.greenDao.Message;
import com.alvitra.patient.log.LogWrapper;
import com.alvitra.patient.utility.DateTimeUtil;
import com.alvitra.patient.utility.ResUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONException;
import org.json.JSONObject;

public class ConversationRepository {

    public static void insertOrUpdate(Conversation t) {
        getConversationDao().insertOrReplace(t);
    }

    public static void clearConversations(){
        getConversationDao().deleteAll();
    }

    public static void deleteConversationWithId(long id) {
        getConversationDao().delete(getConversationForId(id));
    }

    public static List<Conversation> getAllConversations(){
        return getConversationDao().loadAll();
    }

    public static Conversation getConversationForId(long id) {
        return getConversationDao().load(id);
    }

    /**
     * Returns the first match. When there is no match or the query throws, it returns a new
     * unsaved Conversation with a null id, so callers never receive null. insertQPGMM uses that
     * null id to detect absence.
     */
    public static Conversation getConversationForChatId(String chatId) {
        List<Conversation> cList = null;
        try {
            cList = getConversationDao().queryBuilder()
                    .where(ConversationDao.Properties.ChatId.eq(chatId)).list();
        } catch (Exception e) {
            LogWrapper.getInstance().e(e);
        }
        Conversation targetT = null;
        if (cList != null && !cList.isEmpty()){
            targetT = cList.get(0);
        }
        if (targetT == null) {
            targetT = new Conversation();
        }
        return targetT;
    }

    public static void insertInTx(Iterable<Conversation> entities) {
        getConversationDao().insertInTx(entities);
    }

    private static ConversationDao getConversationDao(){
        return MyApplication.getInstance().getDaoSession().getConversationDao();
    }

    public static List<Conversation> getConversationList(int limit, int offset) {
        // The page size is at least 20. For example, a limit of 10 becomes 20.
        if (limit < 20) {
            limit = 20;
        }
        Cursor cursor = null;
        List<Conversation> list = new ArrayList<Conversation>();
        // Only for the first page, the limit is raised to the number of pinned or unread
        // conversations so all of them fit. For example, 35 such rows with limit 20 gives limit
        // 35.
        if (offset == 0) {
            try {
                String sql = String.format("select count(*) from %s where HAS_NEW_MESSAGE = 1 or IS_TOP = 1", "CONVERSATION");
                cursor = getConversationDao().getDatabase().rawQuery(sql, null);
                if (cursor.moveToNext()) {
                    int count = cursor.getInt(0);
                    if (count > limit) {
                        limit = count;
                    }
                }
            } catch (Exception e) {
                LogWrapper.getInstance().e("", e);
            }
        }
        try {
            // The LEFT OUTER JOINs keep conversations that have no matching doctor or group, and
            // the aliases name the joined columns for Conversation(Cursor). Rows are ordered
            // pinned first, then unread, then latest pin time, then latest message.
            String sql = String.format("SELECT c._id,c.CHAT_ID,c.MESSAGE_TEXT,c.MESSAGE_TS,c.DRAFT_TEXT,c.IS_TOP,c.IS_NO_DISTURB,c.HAS_NEW_MESSAGE,c.BADGE_NUM,f.NAME AS 'doctorName',f.HOSPITAL,f.DEPARTMENT,f.PIC_URL AS 'doctorPicUrl',g.NAME AS 'groupName',g.PIC_URL AS 'groupPicUrl',g.DATA FROM %s c LEFT OUTER JOIN %s f ON c.CHAT_ID = f.CHAT_ID LEFT OUTER JOIN %s g ON c.CHAT_ID = g.CHAT_ID ORDER BY c.IS_TOP DESC,c.HAS_NEW_MESSAGE DESC,c.TOP_TS desc,c.MESSAGE_TS DESC LIMIT %d OFFSET %d", "CONVERSATION", "DOCTOR", "GROUP_ROOM",limit, offset);
            cursor = getConversationDao().getDatabase().rawQuery(sql, null);
            while (cursor.moveToNext()) {
                list.add(new Conversation(cursor));
            }
        } catch (Exception e) {
            // On failure the rows read so far are still returned, so the list may be empty or
            // partial.
            LogWrapper.getInstance().e("", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    public static void deleteMessagesWithChatId(String chatId) {
        SQLiteDatabase db = getConversationDao().getDatabase();
        // Both deletes commit together only if setTransactionSuccessful is reached before
        // endTransaction.
        db.beginTransaction();
        String whereCase = "CHAT_ID = ?";
        String[] whereArgs = new String[]{String.valueOf(chatId)};
        db.delete("MESSAGE", whereCase, whereArgs);
        db.delete("CONVERSATION", whereCase, whereArgs);
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    public static void deleteGroupChatWithChatId(String chatId) {
        SQLiteDatabase db = getConversationDao().getDatabase();
        db.beginTransaction();
        String[] whereArgs = new String[]{String.valueOf(chatId)};
        // OBJECT_TS rows are found by a type string built from the chat id, not by a CHAT_ID
        // column.
        db.delete("OBJECT_TS", "TYPE = ?", new String[]{"GROUP_CHAT_MEMBERS_TS_" + chatId});
        db.delete("GROUP_MEMBER", "CHAT_ID = ?", whereArgs);
        db.delete("GROUP_ROOM", "CHAT_ID = ?", whereArgs);
        db.delete("MESSAGE", "CHAT_ID = ?", whereArgs);
        db.delete("CONVERSATION", "CHAT_ID = ?", whereArgs);
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    public static String getDraftText(String chatId) {
        String mTemplate = "";
        Conversation conversation = getConversationDao().queryBuilder()
                .where(ConversationDao.Properties.ChatId.eq(chatId)).limit(1).build().unique();
        // Returns "" when no conversation exists, but returns the stored draft as it is, possibly
        // null, when one does.
        if (null != conversation) {
            mTemplate = conversation.getDraftText();
        }
        return mTemplate;
    }

    public static void setDraftText(String chatId, String mTemplate) {
        ContentValues cv = new ContentValues();
        cv.put("DRAFT_TEXT", mTemplate);
        // Changes only existing rows. No conversation is created for a chat id that has none.
        getConversationDao().getDatabase().update("CONVERSATION", cv, "CHAT_ID = ?", new String[]{chatId});
    }

    public static void clearNewMessage(String chatId, Context context) {
        ContentValues cv = new ContentValues();
        cv.put("HAS_NEW_MESSAGE", 0);
        cv.put("BADGE_NUM", 0);
        getConversationDao().getDatabase().update("CONVERSATION", cv, "CHAT_ID = ?", new String[]{String.valueOf(chatId)});
        // Clears the whole launcher icon badge, not just this chat's share of it.
        ShortcutBadger.removeCount(context);
    }

    public static List<String> getAllChatIds() {
        List<String> chatIds = new ArrayList<String>();
        List<Conversation> conversationList = ConversationRepository.getAllConversations();
        for (Conversation conversation : conversationList) {
            chatIds.add(conversation.getChatId());
        }
        return chatIds;
    }

    public static void insertOrUpdate(Message message) {
        Conversation conversation = convertMessageToConversation(message);
        ConversationRepository.insertOrUpdate(conversation);
    }

    /**
     * Builds the same last-message and badge fields as convertMessageToConversation, but as
     * ContentValues for update(). A badge above 0 sets HAS_NEW_MESSAGE to 1.
     */
    public static ContentValues convertMessageToContentValues(Message message) {
        ContentValues cv = new ContentValues();
        cv.put("MESSAGE_TEXT", message.getText());
        cv.put("MESSAGE_TS", message.getTs());
        int badgeNum = MessageRepository.getBadgeNumByChatId(message.getChatId());
        if(badgeNum > 0) {
            cv.put("HAS_NEW_MESSAGE", 1);
            cv.put("BADGE_NUM", badgeNum);
        } else {
            cv.put("HAS_NEW_MESSAGE", 0);
            cv.put("BADGE_NUM", 0);
        }
        return  cv;
    }

    private static Conversation convertMessageToConversation(Message message) {
        // Starting from the existing row keeps its id and other fields. insertOrReplace then
        // overwrites that row, or inserts a new one when the id is null.
        Conversation conversation = ConversationRepository.getConversationForChatId(message.getChatId());
        conversation.setChatId(message.getChatId());
        conversation.setMessageText(message.getText());
        conversation.setMessageTs(message.getTs());
        // For example, a badge count of 3 gives hasNewMessage true and badgeNum 3. A count of 0 or
        // less gives false and 0.
        int badgeNum = MessageRepository.getBadgeNumByChatId(message.getChatId());
        if (badgeNum > 0) {
            conversation.setHasNewMessage(true);
            conversation.setBadgeNum(badgeNum);
        } else {
            conversation.setHasNewMessage(false);
            conversation.setBadgeNum(0);
        }
        return conversation;
    }

    public static void update(String chatId, ContentValues contentValues) {
        getConversationDao().getDatabase().update("CONVERSATION", contentValues, "CHAT_ID = ?", new String[]{chatId});
    }

    public static long getAllUnreadMessageCount(boolean isNoDisturb) {
        long count = 0L;
        // Sums badges only across conversations whose no-disturb flag equals the argument.
        String sql = String.format("select BADGE_NUM from %s where IS_NO_DISTURB = %d", "CONVERSATION", isNoDisturb ? 1 : 0);
        Cursor cursor = null;
        try {
            cursor = getConversationDao().getDatabase().rawQuery(sql, null);
            while (cursor.moveToNext()) {
                count += cursor.getInt(cursor.getColumnIndex("BADGE_NUM"));
            }
        } catch (Exception e) {
            LogWrapper.getInstance().e(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }

    public static void setTop(boolean isTop, String chatId) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("IS_TOP", isTop);
        // For doctor chats, IS_TOP alone goes to DOCTOR, because TOP_TS is added to the same
        // ContentValues only after that update. Both fields then go to CONVERSATION. Group chats
        // are handed to KKHHttpRepository instead.
        if (Message.UserType.doc.name().equals(Message.getTypeByUserName(chatId))) {
            //doctor
            getConversationDao().getDatabase().update("DOCTOR", contentValues, "CHAT_ID = ?", new String[]{chatId});
            if (isTop) {
                contentValues.put("TOP_TS", DateTimeUtil.getNowTS());
            } else {
                // An unpinned chat gets TOP_TS 0, so its pin time never ranks it above pinned ones
                // in the list order.
                contentValues.put("TOP_TS", 0);
            }
            getConversationDao().getDatabase().update("CONVERSATION", contentValues, "CHAT_ID = ?", new String[]{chatId});
            EventBus.getDefault().post(new UpdateConversationListEvent(false));
        } else if (Message.UserType.grp.name().equals(Message.getTypeByUserName(chatId))) {
            KKHHttpRepository.updateTopInGroupRoomSettings(isTop, chatId);
        }
    }

    public static void setGroupRoomTop(boolean isTop, String chatId) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("IS_TOP", isTop);
        if (isTop) {
            contentValues.put("TOP_TS", DateTimeUtil.getNowTS());
        } else {
            contentValues.put("TOP_TS", 0);
        }
        getConversationDao().getDatabase().update("CONVERSATION", contentValues, "CHAT_ID = ?", new String[]{chatId});
        // The group's JSON data also gets is_top, so it matches the CONVERSATION flag. If the JSON
        // fails to parse, the group is left unchanged, but the conversation row is already
        // updated.
        GroupRoom groupRoom = GroupRoomRepository.getGroupRoomForId(Message.getPkByUserName(chatId));
        if (groupRoom != null) {
            try {
                JSONObject jsonObject = new JSONObject(groupRoom.getData());
                jsonObject.put("is_top", isTop);
                groupRoom.setData(jsonObject.toString());
                GroupRoomRepository.insertOrUpdate(groupRoom);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the listed columns of the current CONVERSATION table into Conversation objects. It
     * then drops and recreates the table with the DAO's schema and inserts the saved rows back in
     * one transaction.
     */
    public static void transferDBDataForGroupChat(SQLiteDatabase db) {
        String sql = "SELECT MESSAGE_TEXT,MESSAGE_TS,DRAFT_TEXT,TOP_TS,BADGE_NUM,HAS_NEW_MESSAGE,IS_TOP,DOCTOR_ID FROM CONVERSATION";
        Cursor cursor = null;
        List<Conversation> list = new ArrayList<Conversation>();
        try {
            cursor = db.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                list.add(new Conversation(cursor, null));
            }
        } catch (Exception e) {
            LogWrapper.getInstance().e(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        ConversationDao.dropTable(db, true);
        ConversationDao.createTable(db, true);
        ConversationRepository.insertInTx(list);
    }

    public static void insertQPGMM() {
        long doctorId = MyApplication.getInstance().getKKHServicePK();
        String chatId = Message.combinationDoctorType(doctorId);
        Conversation conversation = getConversationForChatId(chatId);
        // Only when no conversation exists for the service chat id, this creates a pinned
        // conversation and a matching pinned Doctor named from the string resource.
        if (conversation.getId() == null) {
            conversation = new Conversation();
            conversation.setIsTop(true);
            conversation.setTopTs(DateTimeUtil.getNowTS());
            conversation.setChatId(chatId);
            conversation.setMessageTs(DateTimeUtil.getNowTS());
            ConversationRepository.insertOrUpdate(conversation);
            Doctor doctor = new Doctor();
            doctor.setIsTop(true);
            doctor.setName(ResUtil.getStringRes(R.string.qpgmm));
            doctor.setId(doctorId);
            doctor.setChatId(chatId);
            DoctorRepository.insertOrUpdate(doctor);
        }
    }
}
