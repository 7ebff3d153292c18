/*
 * Maps Message objects to rows of the MESSAGE table through greenDAO's AbstractDao, which calls
 * these hooks. createTable and dropTable manage the schema, bindValues fills an insert or update
 * statement with columns 1 to 11, and the two readEntity forms read the same columns back from a
 * cursor starting at a given offset. After an insert, updateKeyAfterInsert writes SQLite's row id
 * into the entity, so getKey and readKey then agree on _id. The Properties ordinals, the CREATE
 * column order, bindValues and readEntity must stay in step: each Property's ordinal is its cursor
 * offset and one less than its bind index.
 */
package com.alvitra.patient.greenDao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "MESSAGE".
 */
public class MessageDao extends AbstractDao<Message, Long> {

    /**
     * Same name as the one quoted in createTable and dropTable.
     */
    public static final String TABLENAME = "MESSAGE";

    /**
     * Properties of entity Message.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinals 0 to 10 are the column positions readEntity reads; Id is the only primary-key
         * property and maps to SQLite's _id column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property ActualSender = new Property(1, String.class, "actualSender", false, "ACTUAL_SENDER");
        public final static Property FromUser = new Property(2, String.class, "fromUser", false, "FROM_USER");
        public final static Property ToUser = new Property(3, String.class, "toUser", false, "TO_USER");
        public final static Property Mpk = new Property(4, String.class, "mpk", false, "MPK");
        public final static Property Type = new Property(5, Integer.class, "type", false, "TYPE");
        public final static Property Status = new Property(6, Integer.class, "status", false, "STATUS");
        public final static Property Data = new Property(7, String.class, "data", false, "DATA");
        /**
         * Ts is the only primitive property: the column is NOT NULL, and it is bound and read with
         * no null check, unlike every other column.
         */
        public final static Property Ts = new Property(8, long.class, "ts", false, "TS");
        public final static Property ChatId = new Property(9, String.class, "chatId", false, "CHAT_ID");
        public final static Property Text = new Property(10, String.class, "text", false, "TEXT");
    }


    public MessageDao(DaoConfig config) {
        super(config);
    }

    public MessageDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement reads CREATE TABLE IF NOT EXISTS "MESSAGE" (...), so
        // running it on a database that already has the table does nothing instead of failing.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // _id INTEGER PRIMARY KEY is SQLite's rowid alias, so an insert with no id bound gets a
        // new id assigned.
        db.execSQL("CREATE TABLE " + constraint + "\"MESSAGE\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"ACTUAL_SENDER\" TEXT," + // 1: actualSender
                "\"FROM_USER\" TEXT," + // 2: fromUser
                "\"TO_USER\" TEXT," + // 3: toUser
                "\"MPK\" TEXT," + // 4: mpk
                "\"TYPE\" INTEGER," + // 5: type
                "\"STATUS\" INTEGER," + // 6: status
                "\"DATA\" TEXT," + // 7: data
                "\"TS\" INTEGER NOT NULL ," + // 8: ts
                "\"CHAT_ID\" TEXT," + // 9: chatId
                "\"TEXT\" TEXT);"); // 10: text
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a table that is not there raises an SQL error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"MESSAGE\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Message entity) {
        // Clearing first means a field that is null now goes in as SQL NULL, instead of keeping a
        // value bound by an earlier use of the statement.
        stmt.clearBindings();

        // Bind indexes start at 1, so each column's index is its Property ordinal plus one; with
        // id null, SQLite picks the row id.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String actualSender = entity.getActualSender();
        if (actualSender != null) {
            stmt.bindString(2, actualSender);
        }

        String fromUser = entity.getFromUser();
        if (fromUser != null) {
            stmt.bindString(3, fromUser);
        }

        String toUser = entity.getToUser();
        if (toUser != null) {
            stmt.bindString(4, toUser);
        }

        String mpk = entity.getMpk();
        if (mpk != null) {
            stmt.bindString(5, mpk);
        }

        // Integer fields are widened to long for binding; readEntity reads them back with getInt.
        Integer type = entity.getType();
        if (type != null) {
            stmt.bindLong(6, type);
        }

        Integer status = entity.getStatus();
        if (status != null) {
            stmt.bindLong(7, status);
        }

        String data = entity.getData();
        if (data != null) {
            stmt.bindString(8, data);
        }
        // Bound on every call with no null check, which matches the NOT NULL TS column.
        stmt.bindLong(9, entity.getTs());

        String chatId = entity.getChatId();
        if (chatId != null) {
            stmt.bindString(10, chatId);
        }

        String text = entity.getText();
        if (text != null) {
            stmt.bindString(11, text);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this table's columns start in the cursor row; it is nonzero when the row
        // carries other columns first, and the key is the first of this table's columns.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public Message readEntity(Cursor cursor, int offset) {
        // Reads offsets offset+0 to offset+10 in Property order and turns each SQL NULL into a
        // Java null; only TS is read with getLong directly.
        Message entity = new Message( //
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // actualSender
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // fromUser
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // toUser
                cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // mpk
                cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // type
                cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6), // status
                cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // data
                cursor.getLong(offset + 8), // ts
                cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // chatId
                cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10) // text
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Message entity, int offset) {
        // Refills an existing entity in place with the same column mapping as the constructor
        // form, so every field is overwritten, including with null.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setActualSender(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setFromUser(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setToUser(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setMpk(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setType(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setStatus(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
        entity.setData(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setTs(cursor.getLong(offset + 8));
        entity.setChatId(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setText(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
    }

    @Override
    protected Long updateKeyAfterInsert(Message entity, long rowId) {
        // rowId is the value SQLite gave the _id alias; storing it lets later updates and deletes
        // find this row through getKey.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Message entity) {
        // A null entity gives a null key rather than an exception.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    protected boolean isEntityUpdateable() {
        // True, so changed fields can be written back to the same row with an update.
        return true;
    }

}
