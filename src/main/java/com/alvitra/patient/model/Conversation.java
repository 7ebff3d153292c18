package com.alvitra.patient.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.alvitra.patient.MyApplication;
import com.alvitra.patient.db.DatabaseHelper;
import com.alvitra.patient.utility.DateTimeUtil;
import com.alvitra.patient.utility.MLog;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class Conversation {
	private int mConvPk;
	private String mLastMessageContent;
	private int mDoctorId;
	private String mLastMessageTime;
	private String mDoctorName;
	private String mDepartment;
	private String mDoctorPicUrl;
	private int mUnreadCount;
	private boolean hasNewMessage;

	/**
	 * Expects the columns selected by getConversationList. message_ts is read as an int and turned
	 * into a display string, so ts stays 0. mUnreadCount is not set here.
	 */
	public Conversation(Cursor cursor) {
		mConvPk = cursor.getInt(cursor.getColumnIndex("conv_pk"));
		mLastMessageContent = cursor.getString(cursor
				.getColumnIndex("message_text"));
		mDoctorId = cursor.getInt(cursor.getColumnIndex("doctor_id"));
		mLastMessageTime = DateTimeUtil.convertTsToString(cursor
				.getInt(cursor.getColumnIndex("message_ts")));
		hasNewMessage = cursor.getInt(cursor
				.getColumnIndex("has_new_message")) == 1;
		mDoctorName = cursor.getString(cursor.getColumnIndex("name"));
		mDepartment = cursor.getString(cursor.getColumnIndex("department"));
		mDoctorPicUrl = cursor.getString(cursor.getColumnIndex("pic_url"));
	}

	/**
	 * The server time is kept as the given string, and ts and hasNewMessage stay at their
	 * defaults. Missing keys give 0 or "".
	 */
	public Conversation(JSONObject json) {
		mConvPk = json.optInt("conv_pk");
		mLastMessageTime = json.optString("last_message_time");
		mLastMessageContent = json.optString("last_message_content");
		mDoctorPicUrl = json.optString("doctor_pic_url");
		mDoctorName = json.optString("doctor_name");
		mDepartment = json.optString("department");
		mDoctorId = json.optInt("doctor_id");
	}

	public Conversation() {
	}

	/**
	 * Rebuilds the conversation table from the message table in a single transaction, with an
	 * empty draft for every row. Any exception is logged, and since setTransactionSuccessful is
	 * then not reached, nothing is committed.
	 */
	public static void insertConversion(SQLiteDatabase db) {
		List<Conversation> conversations = getConversationListForUpgrade(db);
		SQLiteStatement sqLiteStatement = null;

		String sql = "insert into conversation("
				+ "conv_pk, "
				+ "message_text, "
				+ "doctor_id, "
				+ "message_ts, "
				+ "draft_text, "
				+ "has_new_message) "
				+ "values (?, ?, ?, ?, ?, ?)";
		try {
			sqLiteStatement = db.compileStatement(sql);
			db.beginTransaction();
			for (Conversation conversation : conversations) {
				sqLiteStatement.bindLong(1, conversation.getConvPk());
				sqLiteStatement.bindString(2,
						conversation.getLastMessageContent());
				sqLiteStatement.bindLong(3, conversation.getDoctorId());
				sqLiteStatement.bindLong(4, conversation.getTs());
				sqLiteStatement.bindString(5, "");
				long result = -1;
				if (conversation.isHasNewMessage()) {
					sqLiteStatement.bindLong(6, 1);
				} else {
					sqLiteStatement.bindLong(6, 0);
				}
				result = sqLiteStatement.executeInsert();
				if (result < 0) {
					// a failed insert ends the transaction without committing it
					return;
				}
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			MLog.e(e);
		} finally {
			if (db != null) {
				try {
					db.endTransaction();
				} catch (Exception e) {
					MLog.e(e);
				}
			}
		}
	}

	public static List<Conversation> getConversationListForUpgrade(
			SQLiteDatabase db) {
		// Yields one row per conv_pk, newest conversation first with ties broken by pk descending.
		// The inner query sorts messages by ts before they are grouped.
		String sql = "select * from (select pk, conv_pk, text, from_type, to_id, from_id, ts from message order by ts) group by conv_pk order by ts desc, pk desc;";
		List<Conversation> list = new ArrayList<Conversation>();
		Cursor cursor;
		if (!(db instanceof SQLiteDatabase)) {
			cursor = db.rawQuery(sql, null);
		} else {
			cursor = SQLiteInstrumentation.rawQuery(db,
					sql, null);
		}
		while (cursor.moveToNext()) {
			Conversation conversation = new Conversation();
			conversation.setConvPk(cursor.getInt(cursor.getColumnIndex("conv_pk")));
			conversation.setLastMessageContent(cursor.getString(cursor
					.getColumnIndex("text")));
			String type = cursor.getString(cursor.getColumnIndex("from_type"));
			// The doctor is the sender when the message came from "DOC"; otherwise the doctor is
			// the recipient.
			if ("DOC".equals(type)) {
				conversation.setDoctorId(cursor.getInt(cursor.getColumnIndex("from_id")));
			} else {
				conversation.setDoctorId(cursor.getInt(cursor.getColumnIndex("to_id")));
			}
			conversation.setTs(cursor.getLong(cursor.getColumnIndex("ts")));
			// Runs one extra query per conversation while this cursor is still open.
			conversation.setHasNewMessage(hasUnread(conversation.getConvPk(), db));
			list.add(conversation);
		}
		cursor.close();
		return list;
	}

	private static boolean hasUnread(int pk, SQLiteDatabase db) {
		Cursor cursor;
		String[] projection = new String[] { "pk" };
		// Matches messages in this conversation sent by "DOC" whose status is not 8. A single such
		// row counts as unread.
		String[] selectionArgs = new String[] { String.valueOf(pk),
				String.valueOf(8), "DOC" };
		if (!(db instanceof SQLiteDatabase)){
			cursor = db.query("message", projection, "conv_pk"
					+ " = ? and " + "status" + " != ? and "
					+ "from_type" + " = ?", selectionArgs, null,
					null, null);}
			else{
		    cursor = SQLiteInstrumentation.query(db, "message", projection, "conv_pk"
					+ " = ? and " + "status" + " != ? and "
					+ "from_type" + " = ?", selectionArgs, null,
					null, null);
			}
		boolean result = cursor.getCount() != 0;
		cursor.close();
		return result;
	}

	/**
	 * Uses the same filter as hasUnread but returns the number of rows. It opens and closes its
	 * own database.
	 */
	public int getUnreadCountByConversationPK() {
		DatabaseHelper databaseHelper = new DatabaseHelper(
				MyApplication.getInstance());
		SQLiteDatabase db = databaseHelper.getReadableDatabase();
		String[] projection = new String[] { "pk" };
		String[] selectionArgs = new String[] {
				String.valueOf(mConvPk),
				String.valueOf(8), "DOC" };
		Cursor cursor;
		if (!(db instanceof SQLiteDatabase)){
			cursor = db.query("message", projection,
					"conv_pk" + " = ? and "+ "status" +" != ? and "+ "from_type"+" = ?", selectionArgs, 
				null, null, null);
		}
		else{
		 cursor = SQLiteInstrumentation.query(db, "message",
				projection, "conv_pk" + " = ? and "+ "status" +" != ? and "+ "from_type"+" = ?", selectionArgs, 
				null, null, null);
		}
		int count = cursor.getCount();
		cursor.close();
		db.close();
		return count;
	}

	public static void deleteMessagesByConversationPK(int conv_pk) {
		DatabaseHelper databaseHelper = new DatabaseHelper(
				MyApplication.getInstance());
		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		// Both deletes share one transaction, so the messages and their conversation row are
		// removed together.
		db.beginTransaction();
		
		// conv_pk is an int, so the formatted clause holds only a number.
		String whereClause = String.format(
				"conv_pk" + " = %d", conv_pk);

		if (!(db instanceof SQLiteDatabase)){
			db.delete("message",
					whereClause, null);}
		else{
			SQLiteInstrumentation.delete(db,"message",
				whereClause, null);
		}

		String whereClause2 = String.format("conv_pk"
				+ " = %d", conv_pk);

		if (!(db instanceof SQLiteDatabase)){
		db.delete("conversation", whereClause2, null);}
		else{
			SQLiteInstrumentation.delete(db,"conversation", whereClause2, null);	
		}
		db.setTransactionSuccessful();
		db.endTransaction();
		db.close();
	}

	public String getLastMessageTime() {
		return mLastMessageTime;
	}

	public String getDepartment() {
		return mDepartment;
	}

	public String getLastMessageContent() {
		return mLastMessageContent;
	}

	public String getDoctorPicUrl() {
		return mDoctorPicUrl;
	}

	public int getConvPk() {
		return mConvPk;
	}

	public String getDoctorName() {
		return mDoctorName;
	}

	public int getDoctorId() {
		return mDoctorId;
	}

	public int getUnreadCount() {
		return mUnreadCount;
	}

	public void setLastMessageTime(String lastMessageTime) {
		mLastMessageTime = lastMessageTime;
	}

	public void setDepartment(String department) {
		mDepartment = department;
	}

	public void setLastMessageContent(String lastMessageContent) {
		mLastMessageContent = lastMessageContent;
	}

	public void setDoctorPicUrl(String doctorPicUrl) {
		mDoctorPicUrl = doctorPicUrl;
	}

	public void setConvPk(int convPk) {
		mConvPk = convPk;
	}

	public void setDoctorName(String doctorName) {
		mDoctorName = doctorName;
	}

	public void setDoctorId(int doctorId) {
		mDoctorId = doctorId;
	}

	public void setUnreadCount(int unreadCount) {
		mUnreadCount = unreadCount;
	}

	public static List<Conversation> getConversationList() {
		DatabaseHelper databaseHelper = new DatabaseHelper(
				MyApplication.getInstance());
		SQLiteDatabase db = databaseHelper.getReadableDatabase();
		// The left join keeps conversations whose doctor has no follower row; their name,
		// department and pic_url come back null. Rows with new messages come first, then the
		// newest by message_ts.
		String sql = String
				.format("select c.conv_pk,c.message_text,c.doctor_id,c.message_ts,c.draft_text,c.has_new_message,f.name,f.hospital,f.department,f.pic_url from %s c left join %s f on c.doctor_id=f.pk order by c.has_new_message desc,c.message_ts desc",
						"conversation", "follower");
		Cursor cursor;
		List<Conversation> conversations = new ArrayList<Conversation>();
		if (!(db instanceof SQLiteDatabase)){
			cursor = db.rawQuery(sql, null);}
		else{
			cursor = SQLiteInstrumentation.rawQuery(db, sql, null);
		}
		while (cursor.moveToNext()) {
			Conversation conversation = new Conversation(cursor);
			conversations.add(conversation);
		}
		cursor.close();
		db.close();
		return conversations;
	}

	public static void clearNewMessage(int conv_pk) {
		DatabaseHelper databaseHelper = new DatabaseHelper(
				MyApplication.getInstance());
		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("has_new_message", 0);
		String[] whereArgs = new String[] { String.valueOf(conv_pk) };
		if (!(db instanceof SQLiteDatabase)){
			db.update("conversation", cv, "conv_pk"
				+ " = ?", whereArgs);}
		else{
			SQLiteInstrumentation.update(db,"conversation", cv, "conv_pk"
				+ " = ?", whereArgs);
		}
		db.close();
	}

	public static String getDraftText(int conv_pk) {
		// Returns "" when no row matches. If several rows match, the last one read wins.
		String draft = "";
		DatabaseHelper databaseHelper = new DatabaseHelper(
				MyApplication.getInstance());
		SQLiteDatabase db = databaseHelper.getReadableDatabase();
		String sql = String.format("select draft_text from %s where conv_pk=%d",
				"conversation", conv_pk);
		Cursor cursor;
		if (!(db instanceof SQLiteDatabase))
			cursor = db.rawQuery(sql, null);
		else{
			cursor = SQLiteInstrumentation.rawQuery(db, sql, null);
		}
		while (cursor.moveToNext()) {
			draft = cursor.getString(0);
		}
		cursor.close();
		db.close();
		return draft;
	}

	/**
	 * Only updates an existing row. Nothing is inserted when conv_pk has no conversation.
	 */
	public static void setDraftText(int conv_pk, String draft_text) {
		DatabaseHelper databaseHelper = new DatabaseHelper(
				MyApplication.getInstance());
		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("draft_text", draft_text);
		String[] whereArgs = new String[] { String.valueOf(conv_pk) };
		if (!(db instanceof SQLiteDatabase)){
			db.update("conversation", cv, "conv_pk"
					+ " = ?", whereArgs);}
		else{
			SQLiteInstrumentation.update(db,
					"conversation", cv, "conv_pk"
					+ " = ?", whereArgs);
		}
		db.close();
	}

	/**
	 * Only set on the upgrade path; both parsing constructors leave it 0.
	 */
	private long ts;

	public long getTs() {
		return ts;
	}

	public void setTs(long ts) {
		this.ts = ts;
	}

	public boolean isHasNewMessage() {
		return hasNewMessage;
	}

	public void setHasNewMessage(boolean hasNewMessage) {
		this.hasNewMessage = hasNewMessage;
	}

}
