/*
 * Maps GroupRoom to the GROUP_ROOM table for greenDAO. Properties, the CREATE statement,
 * bindValues and both readEntity methods share one column order, id through isDoctorIn, so any new
 * column goes into all of them at the same position. Only data is stored from the entity;
 * groupUserSettings has no column and is rebuilt from data when first asked for.
 */
package com.alvitra.patient.greenDao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "GROUP_ROOM".
 */
public class GroupRoomDao extends AbstractDao<GroupRoom, Long> {

    public static final String TABLENAME = "GROUP_ROOM";

    /**
     * Properties of entity GroupRoom.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property ChatId = new Property(1, String.class, "chatId", false, "CHAT_ID");
        public final static Property Name = new Property(2, String.class, "name", false, "NAME");
        public final static Property PicUrl = new Property(3, String.class, "picUrl", false, "PIC_URL");
        /**
         * Data holds the room's settings as JSON text.
         */
        public final static Property Data = new Property(4, String.class, "data", false, "DATA");
        /**
         * The last four are primitives, so their columns are NOT NULL and bound on every write.
         */
        public final static Property MembersCount = new Property(5, int.class, "membersCount", false, "MEMBERS_COUNT");
        public final static Property DoctorPk = new Property(6, long.class, "doctorPk", false, "DOCTOR_PK");
        public final static Property Enable = new Property(7, boolean.class, "enable", false, "ENABLE");
        public final static Property IsDoctorIn = new Property(8, boolean.class, "isDoctorIn", false, "IS_DOCTOR_IN");
    }


    public GroupRoomDao(DaoConfig config) {
        super(config);
    }

    public GroupRoomDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // ifNotExists turns creating over an existing table into a no-op instead of an SQLite
        // error.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"GROUP_ROOM\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"CHAT_ID\" TEXT," + // 1: chatId
                "\"NAME\" TEXT," + // 2: name
                "\"PIC_URL\" TEXT," + // 3: picUrl
                "\"DATA\" TEXT," + // 4: data
                "\"MEMBERS_COUNT\" INTEGER NOT NULL ," + // 5: membersCount
                "\"DOCTOR_PK\" INTEGER NOT NULL ," + // 6: doctorPk
                "\"ENABLE\" INTEGER NOT NULL ," + // 7: enable
                "\"IS_DOCTOR_IN\" INTEGER NOT NULL );"); // 8: isDoctorIn
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // ifExists does the same for a table that is not there.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"GROUP_ROOM\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, GroupRoom entity) {
        // Cleared so a null field skipped below does not keep the previous room's binding.
        stmt.clearBindings();

        Long id = entity.getId();
        // A null id leaves _id NULL and SQLite picks the rowid; a room built from JSON always has
        // one, its pk.
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String chatId = entity.getChatId();
        if (chatId != null) {
            stmt.bindString(2, chatId);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }

        String picUrl = entity.getPicUrl();
        if (picUrl != null) {
            stmt.bindString(4, picUrl);
        }

        String data = entity.getData();
        if (data != null) {
            stmt.bindString(5, data);
        }
        // Primitive fields need no null check and are always bound.
        stmt.bindLong(6, entity.getMembersCount());
        stmt.bindLong(7, entity.getDoctorPk());
        // Booleans go in as 1 for true and 0 for false.
        stmt.bindLong(8, entity.getEnable() ? 1L : 0L);
        stmt.bindLong(9, entity.getIsDoctorIn() ? 1L : 0L);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads the key from the first column of this entity's slice of the row.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public GroupRoom readEntity(Cursor cursor, int offset) {
        // Built through the full constructor, which leaves groupUserSettings null until
        // getGroupUserSettings parses data; e.g. at offset 0 data is column 4 and enable column 7,
        // true for any nonzero value.
        GroupRoom entity = new GroupRoom( //
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // chatId
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // name
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // picUrl
                cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // data
                cursor.getInt(offset + 5), // membersCount
                cursor.getLong(offset + 6), // doctorPk
                cursor.getShort(offset + 7) != 0, // enable
                cursor.getShort(offset + 8) != 0 // isDoctorIn
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, GroupRoom entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setChatId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setPicUrl(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        // setData also drops any cached settings, so a refreshed room reparses its new data on
        // next use.
        entity.setData(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setMembersCount(cursor.getInt(offset + 5));
        entity.setDoctorPk(cursor.getLong(offset + 6));
        entity.setEnable(cursor.getShort(offset + 7) != 0);
        entity.setIsDoctorIn(cursor.getShort(offset + 8) != 0);
    }

    @Override
    protected Long updateKeyAfterInsert(GroupRoom entity, long rowId) {
        // Copies the rowid into id, which for a room inserted with its pk is that pk.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(GroupRoom entity) {
        if (entity != null) {
            // A null entity gives a null key.
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    protected boolean isEntityUpdateable() {
        // Rows of this table may be updated through their entities.
        return true;
    }

}
