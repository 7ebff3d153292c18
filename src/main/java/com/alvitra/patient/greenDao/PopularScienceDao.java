/*
 * Maps PopularScience entities to and from rows of the POPULAR_SCIENCE SQLite table for greenDAO's
 * AbstractDao. The ordinals in Properties fix the column order 0 to 10. createTable, bindValues
 * and both readEntity methods all follow that same order: field n is bound to statement parameter
 * n+1 and read from cursor column offset+n. Nullable wrapper fields become SQL NULL and come back
 * as null. The three primitive booleans are kept as 0 or 1 in NOT NULL columns. The id is the row
 * key and is written back into the entity after an insert.
 */
package com.alvitra.patient.greenDao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
* DAO for table "POPULAR_SCIENCE".
*/
public class PopularScienceDao extends AbstractDao<PopularScience, Long> {

    public static final String TABLENAME = "POPULAR_SCIENCE";

    /**
     * Properties of entity PopularScience.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The true flag marks the primary key, stored in "_id". Its ordinal 0 must stay the first
         * column in createTable and cursor position offset+0.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property CoverPicUrl = new Property(1, String.class, "coverPicUrl", false, "COVER_PIC_URL");
        public final static Property Title = new Property(2, String.class, "title", false, "TITLE");
        public final static Property Summary = new Property(3, String.class, "summary", false, "SUMMARY");
        public final static Property LinkUrl = new Property(4, String.class, "linkUrl", false, "LINK_URL");
        public final static Property Ts = new Property(5, Long.class, "ts", false, "TS");
        /**
         * IsRead, HasLiked and IsRecommend use primitive boolean.class, so their columns are NOT
         * NULL. IsTop is Boolean.class and may be null.
         */
        public final static Property IsRead = new Property(6, boolean.class, "isRead", false, "IS_READ");
        public final static Property HasLiked = new Property(7, boolean.class, "hasLiked", false, "HAS_LIKED");
        public final static Property Browses = new Property(8, Integer.class, "browses", false, "BROWSES");
        public final static Property IsRecommend = new Property(9, boolean.class, "isRecommend", false, "IS_RECOMMEND");
        public final static Property IsTop = new Property(10, Boolean.class, "isTop", false, "IS_TOP");
    }

    public PopularScienceDao(DaoConfig config) {
        super(config);
    }
    
    public PopularScienceDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // The same prefix is reused for the index statement, so the table and its index both
        // tolerate an existing schema or both fail on one.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // "_id INTEGER PRIMARY KEY" makes the column SQLite's rowid alias. An insert with no bound
        // id therefore gets a generated key, which updateKeyAfterInsert copies back.
        db.execSQL("CREATE TABLE " + constraint + "\"POPULAR_SCIENCE\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"COVER_PIC_URL\" TEXT," + // 1: coverPicUrl
                "\"TITLE\" TEXT," + // 2: title
                "\"SUMMARY\" TEXT," + // 3: summary
                "\"LINK_URL\" TEXT," + // 4: linkUrl
                "\"TS\" INTEGER," + // 5: ts
                "\"IS_READ\" INTEGER NOT NULL ," + // 6: isRead
                "\"HAS_LIKED\" INTEGER NOT NULL ," + // 7: hasLiked
                "\"BROWSES\" INTEGER," + // 8: browses
                "\"IS_RECOMMEND\" INTEGER NOT NULL ," + // 9: isRecommend
                "\"IS_TOP\" INTEGER);"); // 10: isTop
        // Add Indexes
        db.execSQL("CREATE INDEX " + constraint + "IDX_POPULAR_SCIENCE_TS ON POPULAR_SCIENCE" +
                " (\"TS\");");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"POPULAR_SCIENCE\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, PopularScience entity) {
        // Null fields below are skipped rather than bound. Clearing first makes them NULL instead
        // of keeping a value from an earlier use of the statement.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // SQLite parameters are 1-based, so column ordinal 0 binds to index 1.
            stmt.bindLong(1, id);
        }
 
        String coverPicUrl = entity.getCoverPicUrl();
        if (coverPicUrl != null) {
            stmt.bindString(2, coverPicUrl);
        }
 
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(3, title);
        }
 
        String summary = entity.getSummary();
        if (summary != null) {
            stmt.bindString(4, summary);
        }
 
        String linkUrl = entity.getLinkUrl();
        if (linkUrl != null) {
            stmt.bindString(5, linkUrl);
        }
 
        Long ts = entity.getTs();
        if (ts != null) {
            stmt.bindLong(6, ts);
        }
        // The primitive booleans are always bound, as 1 or 0. For example, isRead true binds 1 and
        // false binds 0.
        stmt.bindLong(7, entity.getIsRead() ? 1L: 0L);
        stmt.bindLong(8, entity.getHasLiked() ? 1L: 0L);
 
        Integer browses = entity.getBrowses();
        if (browses != null) {
            // The Integer is widened to long for bindLong. A null browses count stays NULL.
            stmt.bindLong(9, browses);
        }
        stmt.bindLong(10, entity.getIsRecommend() ? 1L: 0L);
 
        Boolean isTop = entity.getIsTop();
        if (isTop != null) {
            // IsTop has three states: null leaves NULL, true binds 1, false binds 0.
            stmt.bindLong(11, isTop ? 1L: 0L);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The offset lets the key be read when this entity's columns start partway into a wider
        // cursor. The key sits at offset+0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public PopularScience readEntity(Cursor cursor, int offset) {
        // The arguments must follow the PopularScience constructor order. The NOT NULL flags are
        // read with getShort != 0 without a null check, so a stored 1 gives true and 0 gives
        // false.
        PopularScience entity = new PopularScience( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // coverPicUrl
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // title
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // summary
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // linkUrl
            cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5), // ts
            cursor.getShort(offset + 6) != 0, // isRead
            cursor.getShort(offset + 7) != 0, // hasLiked
            cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8), // browses
            cursor.getShort(offset + 9) != 0, // isRecommend
            cursor.isNull(offset + 10) ? null : cursor.getShort(offset + 10) != 0 // isTop
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, PopularScience entity, int offset) {
        // Overwrites every field of an existing instance from the cursor, using the same column
        // mapping as the constructor-based readEntity.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setCoverPicUrl(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setTitle(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setSummary(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setLinkUrl(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setTs(cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5));
        entity.setIsRead(cursor.getShort(offset + 6) != 0);
        entity.setHasLiked(cursor.getShort(offset + 7) != 0);
        entity.setBrowses(cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8));
        entity.setIsRecommend(cursor.getShort(offset + 9) != 0);
        // IsTop is read null-aware, unlike the other flags, so a NULL column restores null rather
        // than false.
        entity.setIsTop(cursor.isNull(offset + 10) ? null : cursor.getShort(offset + 10) != 0);
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(PopularScience entity, long rowId) {
        // The generated rowId is stored in the entity, so later updates or deletes of the same
        // object find its row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(PopularScience entity) {
        // A null entity yields a null key instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }
    
}
