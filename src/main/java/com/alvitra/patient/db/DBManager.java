/*
 * Opens the app's local SQLite database and defines its two tables, message and follower, along
 * with column lists and matching placeholder strings that callers use to build insert and select
 * statements. Android's helper calls onCreate once for a new file and onUpgrade when the stored
 * version is lower than DATABASE_VERSION.
 */
package com.alvitra.patient.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBManager extends SQLiteOpenHelper {

	/**
	 * Raising this number makes onUpgrade run on existing installs, which discards all stored
	 * rows.
	 */
	public static final int DATABASE_VERSION = 3;
	private static final String DATABASE_NAME = "patient.db";
	public static final String TABLE_NAME_MESSAGE = "message";
	public static final String TABLE_NAME_FOLLOWER = "follower";
	/**
	 * The 15 names here pair one-to-one, in order, with the 15 placeholders in
	 * COLUMNS_MESSAGE_VALUES, so adding a column means changing both strings and the bound values
	 * together.
	 */
	public static final String COLUMNS_MESSAGE_INSERT = "pk, conv_pk, status, text, pic, from_type, to_id, to_type, create_time, type, from_id, source_type, pic_thumbnail, ts, data";
	public static final String COLUMNS_MESSAGE_VALUES = "?,?,?,?,?,?,?,?,?,?,?,?,?,?,?";
	/**
	 * rowId is not declared in onCreate; SQLite resolves it to each row's implicit rowid.
	 */
	public static final String COLUMNS_MESSAGE_SELECT = "pk, conv_pk, status, text, pic, from_type, to_id, to_type, create_time, type, from_id, source_type, pic_thumbnail, rowId, ts, data";

	public static final String COLUMNS_FOLLOWER_INSERT = "pk, name, hospital, department, ts, pic_url";
	public static final String COLUMNS_FOLLOWER_VALUES = "?,?,?,?,?,?";

	public static final String[] COLUMNS_MESSAGE = { "pk", "conv_pk", "status", "text", "pic", "from_type", "to_id", "to_type", "create_time", "type",
			"from_id", "source_type", "pic_thumbnail", "rowId", "ts", "data" };

	/**
	 * Unlike the message array, rowId comes first here, so follower cursor indexes are shifted by
	 * one relative to COLUMNS_FOLLOWER_INSERT.
	 */
	public static final String[] COLUMNS_FOLLOWER = { "rowId", "pk", "name", "hospital", "department", "ts", "pic_url" };

	public DBManager(Context cx) {
		super(cx, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String messageSql = "CREATE TABLE " + TABLE_NAME_MESSAGE + " (" + "pk INTEGER," + "conv_pk INTEGER," + "status INTEGER," + "text TEXT," + "pic TEXT,"
				+ "from_type TEXT," + "to_id INTEGER," + "to_type TEXT," + "create_time TEXT," + "type INTEGER," + "from_id INTEGER," + "source_type TEXT,"
				+ "ts INTEGER," + "pic_thumbnail TEXT," + "data TEXT" + ");";

		String followerSql = "CREATE TABLE " + TABLE_NAME_FOLLOWER + " (" + "pk INTEGER," + "name TEXT," + "hospital TEXT," + "department TEXT,"
				+ "ts INTEGER," + "pic_url TEXT"  +");";
		db.execSQL(messageSql);
		db.execSQL(followerSql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change drops both tables and rebuilds them empty rather than migrating data.
		String messageSql = "drop table if exists " + TABLE_NAME_MESSAGE + ";";
		String followerSql = "drop table if exists " + TABLE_NAME_FOLLOWER + ";";
		db.execSQL(messageSql);
		db.execSQL(followerSql);
		onCreate(db);
	}

}
