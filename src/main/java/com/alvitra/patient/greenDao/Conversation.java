/*
 * Holds one chat-list row: the chat id, last message text and time, draft, pin state and pin time,
 * unread badge count, mute flag, and three display fields (name, department, picture URL) that
 * have no column in the CONVERSATION table. ConversationDao builds instances through the
 * ten-argument constructor and writes them back through the getters. The two Cursor constructors
 * read rows by column name instead: one reads a CONVERSATION query that also carries doctor or
 * group columns, the other reads the older table keyed by doctor id. hasNewMessage is stored as a
 * column, but both Cursor constructors recompute it from badgeNum.
 */
package com.alvitra.patient.greenDao;

import android.database.Cursor;

public class Conversation {

    /**
     * Primary key of the _id column. It is null until the row is inserted, when
     * ConversationDao.updateKeyAfterInsert fills it with the new row id.
     */
    private Long id;
    private String chatId;
    private String messageText;
    private long messageTs;
    private String draftText;
    private long topTs;
    private int badgeNum;
    private boolean hasNewMessage;
    private boolean isTop;
    /**
     * department, headerPicUrl and name have no column in CONVERSATION. Only the Cursor(Cursor)
     * constructor fills them, and ConversationDao neither writes nor reads them.
     */
    private String department;
    private String headerPicUrl;
    private String name;
    private boolean isNoDisturb;

    public Conversation() {
    }

    public Conversation(Long id) {
        this.id = id;
    }

    /**
     * ConversationDao.readEntity calls this with the ten stored columns in table order. The three
     * display fields stay null.
     */
    public Conversation(Long id, String chatId, String messageText, long messageTs, String draftText, long topTs, int badgeNum, boolean hasNewMessage, boolean isTop, boolean isNoDisturb) {
        this.id = id;
        this.chatId = chatId;
        this.messageText = messageText;
        this.messageTs = messageTs;
        this.draftText = draftText;
        this.topTs = topTs;
        this.badgeNum = badgeNum;
        this.hasNewMessage = hasNewMessage;
        this.isTop = isTop;
        this.isNoDisturb = isNoDisturb;
    }

    /**
     * Expects a cursor already positioned on a row that has the CONVERSATION columns by name, plus
     * the extra display columns read below for doctor or group chats. DRAFT_TEXT, TOP_TS and
     * HAS_NEW_MESSAGE are not read, so draftText stays null and topTs stays 0.
     */
    public Conversation(Cursor cursor) {
        this.id = cursor.getLong(cursor.getColumnIndex(ConversationDao.Properties.Id.columnName));
        this.chatId = cursor.getString(cursor.getColumnIndex(ConversationDao.Properties.ChatId.columnName));
        this.messageText = cursor.getString(cursor.getColumnIndex(ConversationDao.Properties.MessageText.columnName));
        this.messageTs = cursor.getLong(cursor.getColumnIndex(ConversationDao.Properties.MessageTs.columnName));
        this.badgeNum = cursor.getInt(cursor.getColumnIndex(ConversationDao.Properties.BadgeNum.columnName));
        // Booleans are stored as integers, so any nonzero value reads as true.
        this.isTop = cursor.getShort(cursor.getColumnIndex(ConversationDao.Properties.IsTop.columnName)) != 0;
        this.isNoDisturb = cursor.getShort(cursor.getColumnIndex(ConversationDao.Properties.IsNoDisturb.columnName)) != 0;
        // Derived rather than read from HAS_NEW_MESSAGE: a badge of 3 gives true, and a badge of 0
        // gives false.
        this.hasNewMessage = badgeNum > 0;
        // The kind of chat comes from the chat id via Message.getTypeByUserName. A doctor chat
        // takes its name, department and picture from doctor columns. A group chat takes its name
        // and picture from group columns and leaves department null. Any other kind leaves all
        // three null.
        if (Message.UserType.doc.name().equals(Message.getTypeByUserName(this.chatId))) {
            this.name = cursor.getString(cursor.getColumnIndex("doctorName"));
            this.department = cursor.getString(cursor.getColumnIndex("DEPARTMENT"));
            this.headerPicUrl = cursor.getString(cursor.getColumnIndex("doctorPicUrl"));
        } else if (Message.UserType.grp.name().equals(Message.getTypeByUserName(this.chatId))) {
            this.name = cursor.getString(cursor.getColumnIndex("groupName"));
            this.headerPicUrl = cursor.getString(cursor.getColumnIndex("groupPicUrl"));
        }
    }

    /**
     * Reads a row of the older conversation table, which is keyed by doctor id.
     */
    public Conversation(Cursor cursor, String oldDB) {
        // The oldDB argument is not read; it only tells this constructor apart from
        // Cursor(Cursor). id stays null, so inserting the result gets a fresh key, and isNoDisturb
        // stays false.
        this.messageText = cursor.getString(cursor.getColumnIndex("MESSAGE_TEXT"));
        this.messageTs = cursor.getLong(cursor.getColumnIndex("MESSAGE_TS"));
        this.badgeNum = cursor.getInt(cursor.getColumnIndex("BADGE_NUM"));
        this.hasNewMessage = badgeNum > 0;
        long doctorId = cursor.getLong(cursor.getColumnIndex("DOCTOR_ID"));
        // The old table has no chat id column, so one is built from the numeric doctor id with
        // Message.combinationDoctorType.
        this.chatId = Message.combinationDoctorType(doctorId);
        this.draftText = cursor.getString(cursor.getColumnIndex("DRAFT_TEXT"));
        this.topTs = cursor.getLong(cursor.getColumnIndex("TOP_TS"));
        this.isTop = cursor.getShort(cursor.getColumnIndex("IS_TOP")) != 0;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getChatId() {
        return chatId;
    }

    public void setChatId(String chatId) {
        this.chatId = chatId;
    }

    public String getMessageText() {
        return messageText;
    }

    public void setMessageText(String messageText) {
        this.messageText = messageText;
    }

    public long getMessageTs() {
        return messageTs;
    }

    public void setMessageTs(long messageTs) {
        this.messageTs = messageTs;
    }

    public String getDraftText() {
        return draftText;
    }

    public void setDraftText(String draftText) {
        this.draftText = draftText;
    }

    public long getTopTs() {
        return topTs;
    }

    public void setTopTs(long topTs) {
        this.topTs = topTs;
    }

    public int getBadgeNum() {
        return badgeNum;
    }

    public void setBadgeNum(int badgeNum) {
        this.badgeNum = badgeNum;
    }

    public boolean getHasNewMessage() {
        return hasNewMessage;
    }

    public void setHasNewMessage(boolean hasNewMessage) {
        this.hasNewMessage = hasNewMessage;
    }

    public boolean getIsTop() {
        return isTop;
    }

    public void setIsTop(boolean top) {
        isTop = top;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHeaderPicUrl() {
        return headerPicUrl;
    }

    public void setHeaderPicUrl(String headerPicUrl) {
        this.headerPicUrl = headerPicUrl;
    }

    public boolean getIsNoDisturb() {
        return isNoDisturb;
    }

    public void setIsNoDisturb(boolean isNoDisturb) {
        this.isNoDisturb = isNoDisturb;
    }

}
