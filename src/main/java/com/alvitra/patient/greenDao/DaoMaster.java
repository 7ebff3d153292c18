/*
 * Builds and migrates the app's greenDAO database at schema version 4. It registers the seven DAO
 * classes, creates or drops all their tables in one go, and hands out DaoSession objects that
 * share the registered configs. OpenHelper creates every table on a fresh database.
 * DevOpenHelper's onUpgrade runs per-version migration steps and then creates any tables still
 * missing. checkTableExists and checkColumnExist let those steps skip changes that are already in
 * place.
 */
package com.alvitra.patient.greenDao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.alvitra.patient.MyApplication;
import com.alvitra.patient.greenDao.repository.ConversationRepository;
import com.alvitra.patient.greenDao.repository.DoctorRepository;
import com.alvitra.patient.greenDao.repository.MessageRepository;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

/**
 * Master of DAO: knows all DAOs.
 */
public class DaoMaster extends AbstractDaoMaster {

    /**
     * Passed to both AbstractDaoMaster and SQLiteOpenHelper. Raising it makes Android call
     * onUpgrade with the stored version as oldVersion.
     */
    public static final int SCHEMA_VERSION = 4;

    /**
     * Creates every table that DaoMaster registers. With ifNotExists true, existing tables and
     * indexes are left as they are.
     */
    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        ConversationDao.createTable(db, ifNotExists);
        DoctorDao.createTable(db, ifNotExists);
        MessageDao.createTable(db, ifNotExists);
        ObjectTsDao.createTable(db, ifNotExists);
        PopularScienceDao.createTable(db, ifNotExists);
        GroupRoomDao.createTable(db, ifNotExists);
        GroupMemberDao.createTable(db, ifNotExists);
    }

    public static void dropAllTables(SQLiteDatabase db, boolean ifExists) {
        ConversationDao.dropTable(db, ifExists);
        DoctorDao.dropTable(db, ifExists);
        MessageDao.dropTable(db, ifExists);
        ObjectTsDao.dropTable(db, ifExists);
        PopularScienceDao.dropTable(db, ifExists);
        GroupRoomDao.dropTable(db, ifExists);
        GroupMemberDao.dropTable(db, ifExists);
    }

    public static void dropTablesFromOneToTwo(SQLiteDatabase db, boolean ifExists) {

    }

    /**
     * Hands the database being upgraded to transferDBDataForGroupChat on the message, conversation
     * and doctor repositories, in that order.
     */
    private static void upgrade1To2(SQLiteDatabase db) {
        MessageRepository.transferDBDataForGroupChat(db);
        ConversationRepository.transferDBDataForGroupChat(db);
        DoctorRepository.transferDBDataForGroupChat(db);
    }

    /**
     * Adds DOCTOR_PK, ENABLE and IS_DOCTOR_IN to GROUP_ROOM as integers defaulting to 0, each only
     * when missing, so a rerun does not fail on a duplicate column. If GROUP_ROOM does not exist,
     * nothing happens here and createAllTables creates it later.
     */
    private static void upgrade2To3(SQLiteDatabase db) {
        if (checkTableExists(db, "GROUP_ROOM")) {
            if (!checkColumnExist(db, "GROUP_ROOM", "DOCTOR_PK")) {
                db.execSQL(String.format("ALTER TABLE %s ADD %s INTEGER default 0;", "GROUP_ROOM", "DOCTOR_PK"));
            }
            if (!checkColumnExist(db, "GROUP_ROOM", "ENABLE")) {
                db.execSQL(String.format("ALTER TABLE %s ADD %s INTEGER default 0;", "GROUP_ROOM", "ENABLE"));
            }
            if (!checkColumnExist(db, "GROUP_ROOM", "IS_DOCTOR_IN")) {
                db.execSQL(String.format("ALTER TABLE %s ADD %s INTEGER default 0;", "GROUP_ROOM", "IS_DOCTOR_IN"));
            }
        }
    }

    private static boolean checkColumnExist(SQLiteDatabase db, String tableName,
                                            String columnName) {
        // Any query failure, such as a missing table, leaves the result false.
        boolean result = false;
        Cursor cursor = null;

        try {
            // LIMIT 0 returns no rows but still exposes the table's column names, which is all
            // getColumnIndex needs. A missing column gives -1.
            cursor = db.rawQuery("SELECT * FROM " + tableName + " LIMIT 0", null);

            result = (cursor != null && (cursor.getColumnIndex(columnName) != -1));
        } catch (Exception e) {

        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return result;
    }

    public static boolean checkTableExists(SQLiteDatabase db, String tableName) {
        boolean result = false;
        Cursor cursor = null;
        try {
            // sqlite_master lists each table, index and view along with its owning table in
            // tbl_name, so the table counts as present when any row names it.
            String sql = "select DISTINCT tbl_name from sqlite_master where tbl_name = ?";
            cursor = db.rawQuery(sql, new String[]{tableName});

            if (cursor != null && cursor.getCount() > 0) {
                result = true;
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Registration follows the same order as createAllTables. Each registered class gets a
     * DaoConfig in daoConfigMap, which sessions later clone.
     */
    public DaoMaster(SQLiteDatabase db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(ConversationDao.class);
        registerDaoClass(DoctorDao.class);
        registerDaoClass(MessageDao.class);
        registerDaoClass(ObjectTsDao.class);
        registerDaoClass(PopularScienceDao.class);
        registerDaoClass(GroupRoomDao.class);
        registerDaoClass(GroupMemberDao.class);
    }

    @Override
    public DaoSession newSession() {
        // The default session scope caches loaded entities per session, so loading the same key
        // twice returns the same object.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    @Override
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }

    /**
     * Calls {@link #createAllTables(SQLiteDatabase, boolean)} in {@link OpenHelper#onCreate(SQLiteDatabase)}
     */
    public static abstract class OpenHelper extends SQLiteOpenHelper {

        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // onCreate only runs on a database that has no version yet, so tables are created
            // without IF NOT EXISTS.
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            createAllTables(db, false);
        }
    }


    public static class DevOpenHelper extends OpenHelper {

        public DevOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // No table is dropped here. The steps below migrate data and columns and then add any
            // missing tables.
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            // Called with the database being upgraded, before any migration step runs.
            MyApplication.getInstance().initDaoMaster(db);
            // case 1 falls through into case 2, but the oldVersion check there limits upgrade2To3
            // to databases coming from version 2. From 1, only upgrade1To2 runs; from 2 (to any
            // version but 2), only upgrade2To3 runs; from 3, neither runs.
            switch (oldVersion) {
                case 1:
                    upgrade1To2(db);
                case 2:
                    if (newVersion != 2) {
                        if (2 == oldVersion) {
                            upgrade2To3(db);
                        }
                    }
            }
            // Runs for every old version and creates only the tables and indexes that do not exist
            // yet.
            createAllTables(db, true);
        }
    }

}
