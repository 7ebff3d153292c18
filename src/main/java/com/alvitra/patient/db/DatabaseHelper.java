/*
 * Defines the SQLite schema of patient.db: table names, the column lists used by queries, and
 * paired column and placeholder strings for building insert statements. onCreate creates the
 * conversation, message, follower and timestamp tables with IF NOT EXISTS. onUpgrade applies the
 * version 5 changes and then reruns onCreate, so any table still missing gets created.
 */
package com.alvitra.patient.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.alvitra.patient.model.Conversation;

/**
 * SQLITE helper
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the old and new numbers the next
     * time the database is opened.
     */
    public static final int DATABASE_VERSION = 5;
    private static final String DATABASE_NAME = "patient.db";

    public static final String TABLE_NAME_MESSAGE = "message";
    public static final String TABLE_NAME_FOLLOWER = "follower";
    public static final String TABLE_NAME_TIMESTAMP = "objectTs";
    public static final String TABLE_NAME_CONVERSATION = "conversation";

    /**
     * No table declares rowId, so here and in COLUMNS_FOLLOWER SQLite resolves the name as the
     * implicit rowid, matching names case-insensitively.
     */
    public static final String[] COLUMNS_MESSAGE = new String[]{
            "pk", "conv_pk", "status", "text", "pic", "from_type",
            "to_id", "to_type", "create_time", "type", "from_id",
            "source_type", "pic_thumbnail", "rowId", "ts", "data"};
    public static final String[] COLUMNS_FOLLOWER = new String[]{"rowId", "pk", "name", "hospital",
            "department", "ts", "pic_url"};

    /**
     * Each VALUES string must keep one ? per column in its matching INSERT list, for example six
     * for the six conversation columns.
     */
    public static final String COLUMNS_CONVERSATION_VALUES =
            "?, ?, ?, ?, ?, ?";
    public static final String COLUMNS_CONVERSATION_INSERT =
            "conv_pk, message_text, doctor_id, message_ts, draft_text, has_new_message";
    public static final String COLUMNS_FOLLOWER_VALUES = "?,?,?,?,?,?";
    public static final String COLUMNS_FOLLOWER_INSERT = "pk, name, hospital, department, ts, pic_url";
    public static final String COLUMNS_MESSAGE_VALUES = "?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?";
    public static final String COLUMNS_MESSAGE_INSERT = "pk, conv_pk, status, text, pic, from_type," +
            " to_id, to_type, create_time, type, from_id, source_type, pic_thumbnail, ts, data, is_read";
    public static final String COLUMNS_MESSAGE_SELECT = "pk, conv_pk, status, text, pic, from_type," +
            " to_id, to_type, create_time, type, from_id, source_type, pic_thumbnail, rowId, ts, data, is_read";

    /**
     * Kept as a field because both onCreate and onUpgrade execute it.
     */
    String createConversationTable = "CREATE TABLE if not exists " + TABLE_NAME_CONVERSATION + " (conv_pk INTEGER,message_text TEXT,doctor_id INTEGER,message_ts INTEGER,draft_text TEXT,has_new_message INTEGER);";

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        String createMessageTable = "CREATE TABLE if not exists " + TABLE_NAME_MESSAGE + " (pk INTEGER,conv_pk INTEGER,status INTEGER,text TEXT,pic TEXT,from_type TEXT,to_id INTEGER,to_type TEXT,create_time TEXT,type INTEGER,from_id INTEGER,source_type TEXT,ts INTEGER,pic_thumbnail TEXT,is_read INTEGER,data TEXT);";

        String createFollowerTable = "CREATE TABLE if not exists " + TABLE_NAME_FOLLOWER + " (pk INTEGER,name TEXT,hospital TEXT,department TEXT,ts INTEGER,pic_url TEXT);";

        String createTimeStampTable = "CREATE TABLE if not exists " + TABLE_NAME_TIMESTAMP + " (pk INTEGER,type TEXT,ts INTEGER);";

        db.execSQL(createConversationTable);
        db.execSQL(createMessageTable);
        db.execSQL(createFollowerTable);
        db.execSQL(createTimeStampTable);
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        //在message表中增加一个字段
        if (newVersion == 5) {
            db.execSQL("alter table message add is_read;");
            db.execSQL(createConversationTable);
            Conversation.insertConversion(db);
        }

        // Running onCreate afterwards leaves existing tables alone because of IF NOT EXISTS, and
        // creates follower and objectTs if they are absent.
        onCreate(db);

    }

}
