/*
 * Maps GroupMember to the GROUP_MEMBER table for greenDAO. Properties, the CREATE statement,
 * bindValues and both readEntity methods share one column order, id through joinTs, and must be
 * changed together. Text fields are stored as NULL when null and read back as null; joinTs is a
 * primitive and always has a value. The key is the member pk itself, so a member saved with an id
 * keeps it as its _id.
 */
package com.alvitra.patient.greenDao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "GROUP_MEMBER".
 */
public class GroupMemberDao extends AbstractDao<GroupMember, Long> {

    public static final String TABLENAME = "GROUP_MEMBER";

    /**
     * Properties of entity GroupMember.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property MemberId = new Property(1, String.class, "memberId", false, "MEMBER_ID");
        public final static Property ChatId = new Property(2, String.class, "chatId", false, "CHAT_ID");
        public final static Property UserId = new Property(3, String.class, "userId", false, "USER_ID");
        public final static Property Nickname = new Property(4, String.class, "nickname", false, "NICKNAME");
        public final static Property HeaderPicUrl = new Property(5, String.class, "headerPicUrl", false, "HEADER_PIC_URL");
        public final static Property Status = new Property(6, String.class, "status", false, "STATUS");
        /**
         * JoinTs is a primitive long, which is why JOIN_TS is NOT NULL and never null-checked.
         */
        public final static Property JoinTs = new Property(7, long.class, "joinTs", false, "JOIN_TS");
    }


    public GroupMemberDao(DaoConfig config) {
        super(config);
    }

    public GroupMemberDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // Gives "CREATE TABLE IF NOT EXISTS" when ifNotExists is set, so calling it on an existing
        // table does nothing.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"GROUP_MEMBER\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"MEMBER_ID\" TEXT," + // 1: memberId
                "\"CHAT_ID\" TEXT," + // 2: chatId
                "\"USER_ID\" TEXT," + // 3: userId
                "\"NICKNAME\" TEXT," + // 4: nickname
                "\"HEADER_PIC_URL\" TEXT," + // 5: headerPicUrl
                "\"STATUS\" TEXT," + // 6: status
                "\"JOIN_TS\" INTEGER NOT NULL );"); // 7: joinTs
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // Likewise, ifExists makes dropping an absent table a no-op rather than an SQLite error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"GROUP_MEMBER\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, GroupMember entity) {
        // Cleared first because fields skipped below for being null would otherwise keep the
        // values bound for the previous member.
        stmt.clearBindings();

        Long id = entity.getId();
        // Placeholders and JSON members carry an id, so this is bound as _id; only an entity with
        // no id lets SQLite choose one.
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String memberId = entity.getMemberId();
        if (memberId != null) {
            stmt.bindString(2, memberId);
        }

        String chatId = entity.getChatId();
        if (chatId != null) {
            stmt.bindString(3, chatId);
        }

        String userId = entity.getUserId();
        if (userId != null) {
            stmt.bindString(4, userId);
        }

        String nickname = entity.getNickname();
        if (nickname != null) {
            stmt.bindString(5, nickname);
        }

        String headerPicUrl = entity.getHeaderPicUrl();
        if (headerPicUrl != null) {
            stmt.bindString(6, headerPicUrl);
        }

        String status = entity.getStatus();
        if (status != null) {
            stmt.bindString(7, status);
        }
        // Always bound, so a member without a join time stores 0 rather than NULL.
        stmt.bindLong(8, entity.getJoinTs());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first of this entity's columns; offset is where they start in the cursor
        // row.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public GroupMember readEntity(Cursor cursor, int offset) {
        // Column offset+i feeds the i-th constructor argument; e.g. offset 0 puts nickname at
        // column 4 and joinTs at 7, read with getLong and no null check.
        GroupMember entity = new GroupMember( //
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // memberId
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // chatId
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // userId
                cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // nickname
                cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // headerPicUrl
                cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // status
                cursor.getLong(offset + 7) // joinTs
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, GroupMember entity, int offset) {
        // Refreshes an existing entity in place, with the same columns and null handling as above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setMemberId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setChatId(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setUserId(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setNickname(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setHeaderPicUrl(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setStatus(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setJoinTs(cursor.getLong(offset + 7));
    }

    @Override
    protected Long updateKeyAfterInsert(GroupMember entity, long rowId) {
        // Writes the new rowid back as id; for a member inserted with an id this is that same id.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(GroupMember entity) {
        // A null entity yields a null key instead of an exception.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    protected boolean isEntityUpdateable() {
        // Lets rows of this table be updated through their entities.
        return true;
    }

}
