/*
 * Maps ObjectTs objects to the four-column OBJECT_TS table for greenDAO. bindValues writes id, pk,
 * type and ts as statement parameters 1 to 4, and both readEntity forms read the same columns from
 * the cursor at offset+0 to offset+3. All four columns may be NULL, and a null field is simply
 * left unbound. An insert sets the entity's id from SQLite's row id through updateKeyAfterInsert,
 * and getKey then returns it. The Properties ordinals, the CREATE column order and these reads and
 * binds must keep one order.
 */
package com.alvitra.patient.greenDao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "OBJECT_TS".
 */
public class ObjectTsDao extends AbstractDao<ObjectTs, Long> {

    public static final String TABLENAME = "OBJECT_TS";

    /**
     * Properties of entity ObjectTs.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Only Id is the primary key; Pk is an ordinary nullable INTEGER column, so several rows
         * may hold the same pk.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Pk = new Property(1, Long.class, "pk", false, "PK");
        public final static Property Type = new Property(2, String.class, "type", false, "TYPE");
        public final static Property Ts = new Property(3, Long.class, "ts", false, "TS");
    }


    public ObjectTsDao(DaoConfig config) {
        super(config);
    }

    public ObjectTsDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // IF NOT EXISTS lets the call run against a database that already has the table.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // No column has a NOT NULL or UNIQUE rule, so the schema does not stop two rows with the
        // same type and pk.
        db.execSQL("CREATE TABLE " + constraint + "\"OBJECT_TS\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"PK\" INTEGER," + // 1: pk
                "\"TYPE\" TEXT," + // 2: type
                "\"TS\" INTEGER);"); // 3: ts
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"OBJECT_TS\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, ObjectTs entity) {
        // Unbound parameters go in as NULL, so clearing first keeps a null field from taking an
        // earlier entity's value.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        Long pk = entity.getPk();
        if (pk != null) {
            stmt.bindLong(2, pk);
        }

        String type = entity.getType();
        if (type != null) {
            stmt.bindString(3, type);
        }

        // ts is boxed here, unlike in MESSAGE, so a missing timestamp is stored as NULL.
        Long ts = entity.getTs();
        if (ts != null) {
            stmt.bindLong(4, ts);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public ObjectTs readEntity(Cursor cursor, int offset) {
        // Every column, ts included, goes through an isNull check, so a stored NULL comes back as
        // null rather than as a number.
        ObjectTs entity = new ObjectTs( //
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // pk
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // type
                cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3) // ts
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, ObjectTs entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setPk(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setType(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setTs(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
    }

    @Override
    protected Long updateKeyAfterInsert(ObjectTs entity, long rowId) {
        // Keeps the entity's id equal to the new row's _id.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(ObjectTs entity) {
        // A null entity yields a null key.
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
