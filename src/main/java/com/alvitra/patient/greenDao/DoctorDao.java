/*
 * Maps Doctor to the DOCTOR table for greenDAO: Properties names each field's column and position,
 * createTable and dropTable manage the schema, bindValues writes an entity into an insert or
 * update statement, and the readEntity methods turn a cursor row back into one. One column order
 * ties them all: the Properties ordinal, the CREATE column, the bindValues index minus one and the
 * readEntity offset step must match, so a new field has to go into all four at the same place.
 * Nullable fields left null are not bound and so store SQL NULL.
 */
package com.alvitra.patient.greenDao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "DOCTOR".
 */
public class DoctorDao extends AbstractDao<Doctor, Long> {

    public static final String TABLENAME = "DOCTOR";

    /**
     * Properties of entity Doctor.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property ChatId = new Property(1, String.class, "chatId", false, "CHAT_ID");
        public final static Property Name = new Property(2, String.class, "name", false, "NAME");
        public final static Property Hospital = new Property(3, String.class, "hospital", false, "HOSPITAL");
        public final static Property Department = new Property(4, String.class, "department", false, "DEPARTMENT");
        /**
         * A primitive long, matching the NOT NULL TS column; it is always bound and read without a
         * null check.
         */
        public final static Property Ts = new Property(5, long.class, "ts", false, "TS");
        public final static Property PicUrl = new Property(6, String.class, "picUrl", false, "PIC_URL");
        /**
         * Boxed, so isTop can be null as well as true or false; it is stored in an INTEGER column
         * as 0 or 1.
         */
        public final static Property IsTop = new Property(7, Boolean.class, "isTop", false, "IS_TOP");
    }


    public DoctorDao(DaoConfig config) {
        super(config);
    }

    public DoctorDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists, running this over an existing table leaves it untouched instead of
        // failing in SQLite.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"DOCTOR\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"CHAT_ID\" TEXT," + // 1: chatId
                "\"NAME\" TEXT," + // 2: name
                "\"HOSPITAL\" TEXT," + // 3: hospital
                "\"DEPARTMENT\" TEXT," + // 4: department
                "\"TS\" INTEGER NOT NULL ," + // 5: ts
                "\"PIC_URL\" TEXT," + // 6: picUrl
                "\"IS_TOP\" INTEGER);"); // 7: isTop
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DOCTOR\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Doctor entity) {
        // Bindings stay on a statement between uses, and the null checks below skip fields rather
        // than binding NULL, so without clearing, a null field would carry the previous entity's
        // value.
        stmt.clearBindings();

        Long id = entity.getId();
        // With no id, _id stays NULL and SQLite gives the row a new rowid, which
        // updateKeyAfterInsert copies back.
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

        String hospital = entity.getHospital();
        if (hospital != null) {
            stmt.bindString(4, hospital);
        }

        String department = entity.getDepartment();
        if (department != null) {
            stmt.bindString(5, department);
        }
        stmt.bindLong(6, entity.getTs());

        String picUrl = entity.getPicUrl();
        if (picUrl != null) {
            stmt.bindString(7, picUrl);
        }

        Boolean isTop = entity.getIsTop();
        if (isTop != null) {
            // true binds 1 and false 0; a null isTop was cleared above and stores NULL.
            stmt.bindLong(8, isTop ? 1L : 0L);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public Doctor readEntity(Cursor cursor, int offset) {
        // Reads columns offset to offset+7 in Properties order; e.g. with offset 2 the name comes
        // from column 4 and isTop from column 9, where any nonzero value reads as true.
        Doctor entity = new Doctor( //
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // chatId
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // name
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // hospital
                cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // department
                cursor.getLong(offset + 5), // ts
                cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // picUrl
                cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7) != 0 // isTop
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Doctor entity, int offset) {
        // Overwrites every field of an existing entity from the row, with the same null handling
        // as the constructor path.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setChatId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setHospital(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setDepartment(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setTs(cursor.getLong(offset + 5));
        entity.setPicUrl(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setIsTop(cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7) != 0);
    }

    @Override
    protected Long updateKeyAfterInsert(Doctor entity, long rowId) {
        // Copies the rowid SQLite assigned into the entity, so later updates and deletes find its
        // row by key.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Doctor entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

}
