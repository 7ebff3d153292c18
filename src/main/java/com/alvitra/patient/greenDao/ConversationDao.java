/*
 * Maps Conversation objects to the CONVERSATION SQLite table for greenDAO. createTable and
 * dropTable manage the schema, bindValues writes an entity into an insert or update statement, and
 * readKey and the readEntity methods rebuild entities from query cursors. Four places share one
 * column order: the Properties ordinals, the CREATE TABLE statement, the 1-based bind indexes and
 * the cursor offsets. Adding or moving a column means changing all four together. The _id column
 * is the key; it is filled from the SQLite row id after insert, and existing rows may be updated.
 */
package com.alvitra.patient.greenDao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "CONVERSATION".
 */
public class ConversationDao extends AbstractDao<Conversation, Long> {

    public static final String TABLENAME = "CONVERSATION";

    /**
     * Properties of entity Conversation.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each Property holds its ordinal, Java type, field name, primary-key flag and column
         * name. Conversation's Cursor constructor looks columns up by these column names.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property ChatId = new Property(1, String.class, "chatId", false, "CHAT_ID");
        public final static Property MessageText = new Property(2, String.class, "messageText", false, "MESSAGE_TEXT");
        public final static Property MessageTs = new Property(3, long.class, "messageTs", false, "MESSAGE_TS");
        public final static Property DraftText = new Property(4, String.class, "draftText", false, "DRAFT_TEXT");
        public final static Property TopTs = new Property(5, long.class, "topTs", false, "TOP_TS");
        public final static Property BadgeNum = new Property(6, int.class, "badgeNum", false, "BADGE_NUM");
        public final static Property HasNewMessage = new Property(7, boolean.class, "hasNewMessage", false, "HAS_NEW_MESSAGE");
        public final static Property IsTop = new Property(8, boolean.class, "isTop", false, "IS_TOP");
        public final static Property IsNoDisturb = new Property(9, boolean.class, "isNoDisturb", false, "IS_NO_DISTURB");

    }


    public ConversationDao(DaoConfig config) {
        super(config);
    }

    /**
     * DaoSession uses this form and passes itself, so the DAO belongs to that session.
     */
    public ConversationDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // The same prefix applies to the table and to all three indexes. With ifNotExists true,
        // the method can run on a database that already has them, as DaoMaster's upgrade path
        // does.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"CONVERSATION\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"CHAT_ID\" TEXT," + // 1: chatId
                "\"MESSAGE_TEXT\" TEXT," + // 2: messageText
                "\"MESSAGE_TS\" INTEGER NOT NULL ," + // 3: messageTs
                "\"DRAFT_TEXT\" TEXT," + // 4: draftText
                "\"TOP_TS\" INTEGER NOT NULL ," + // 5: topTs
                "\"BADGE_NUM\" INTEGER NOT NULL ," + // 6: badgeNum
                "\"HAS_NEW_MESSAGE\" INTEGER NOT NULL ," + // 7: hasNewMessage
                "\"IS_TOP\" INTEGER NOT NULL ," + // 8: isTop
                "\"IS_NO_DISTURB\" INTEGER NOT NULL );"); // 9: isNoDisturb
        // Indexes on CHAT_ID, MESSAGE_TS and TOP_TS support lookups and sorting on those columns.
        db.execSQL("CREATE INDEX " + constraint + "IDX_CONVERSATION_CHAT_ID ON CONVERSATION" +
                " (\"CHAT_ID\");");
        db.execSQL("CREATE INDEX " + constraint + "IDX_CONVERSATION_MESSAGE_TS ON CONVERSATION" +
                " (\"MESSAGE_TS\");");
        db.execSQL("CREATE INDEX " + constraint + "IDX_CONVERSATION_TOP_TS ON CONVERSATION" +
                " (\"TOP_TS\");");
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, the statement fails if the table is absent.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CONVERSATION\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Conversation entity) {
        // Statements are reused between entities, and a parameter left unbound is NULL only after
        // this clear. Without it, a null field would keep the previous entity's value.
        stmt.clearBindings();

        Long id = entity.getId();
        // A null id leaves the key unbound, that is NULL, which lets SQLite assign a new row id
        // for the INTEGER PRIMARY KEY column.
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String chatId = entity.getChatId();
        if (chatId != null) {
            stmt.bindString(2, chatId);
        }

        String messageText = entity.getMessageText();
        if (messageText != null) {
            stmt.bindString(3, messageText);
        }
        // Primitive fields are bound unconditionally and match the NOT NULL columns. Each bind
        // index is the property ordinal plus one, so messageTs with ordinal 3 goes to parameter 4.
        stmt.bindLong(4, entity.getMessageTs());

        String draftText = entity.getDraftText();
        if (draftText != null) {
            stmt.bindString(5, draftText);
        }
        stmt.bindLong(6, entity.getTopTs());
        stmt.bindLong(7, entity.getBadgeNum());
        // Booleans are written as 1 or 0, which matches the nonzero check used when reading.
        stmt.bindLong(8, entity.getHasNewMessage() ? 1L : 0L);
        stmt.bindLong(9, entity.getIsTop() ? 1L : 0L);
        stmt.bindLong(10, entity.getIsNoDisturb() ? 1L : 0L);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first of this entity's columns. The offset lets the cursor carry other
        // columns before them; for example, with offset 5 the key is read from column 5.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public Conversation readEntity(Cursor cursor, int offset) {
        // Nullable columns go through isNull first so that NULL becomes Java null; for the id,
        // this keeps a NULL from turning into 0. The NOT NULL columns are read directly.
        Conversation entity = new Conversation( //
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // chatId
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // messageText
                cursor.getLong(offset + 3), // messageTs
                cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // draftText
                cursor.getLong(offset + 5), // topTs
                cursor.getInt(offset + 6), // badgeNum
                cursor.getShort(offset + 7) != 0, // hasNewMessage
                cursor.getShort(offset + 8) != 0, // isTop
                cursor.getShort(offset + 9) != 0 // isNoDisturb
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Conversation entity, int offset) {
        // Refills an existing object using the same column layout as the method above. The display
        // fields, which have no column, are left untouched.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setChatId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setMessageText(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setMessageTs(cursor.getLong(offset + 3));
        entity.setDraftText(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setTopTs(cursor.getLong(offset + 5));
        entity.setBadgeNum(cursor.getInt(offset + 6));
        entity.setHasNewMessage(cursor.getShort(offset + 7) != 0);
        entity.setIsTop(cursor.getShort(offset + 8) != 0);
        entity.setIsNoDisturb(cursor.getShort(offset + 9) != 0);
    }

    @Override
    protected Long updateKeyAfterInsert(Conversation entity, long rowId) {
        // Since _id is an INTEGER PRIMARY KEY, SQLite's row id is that key, so it is copied
        // straight into the entity.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Conversation entity) {
        // Returns null both for a null entity and for one not yet inserted.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    protected boolean isEntityUpdateable() {
        // Returning true lets greenDAO update existing rows of this table.
        return true;
    }


}
