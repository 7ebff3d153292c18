/*
 * Stores chat messages pulled from the server in the local message and conversation tables, and
 * answers read queries on them. bulkSave is the main path. Inside one transaction it inserts
 * unseen messages and inserts or updates one conversation row per conversation. Only after a
 * successful commit does it raise the stored highest message pk, acknowledge delivered messages
 * over HTTP and post EventBus events. Each public method opens its own database from the shared
 * helper and closes it before returning, so no connection is kept between calls.
 */
package com.alvitra.patient.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import cn.salesuite.saf.eventbus.EventBus;

import com.alvitra.patient.MyApplication;
import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.domain.event.UpdateAppointListEvent;
import com.alvitra.patient.domain.event.UpdateBadgeDotEvent;
import com.alvitra.patient.domain.event.UpdateGiftAmountEvent;
import com.alvitra.patient.domain.event.UpdatePrescribeListEvent;
import com.alvitra.patient.http.KKHHttpClient;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.model.Gift;
import com.alvitra.patient.model.Message;
import com.alvitra.patient.model.Pic;
import com.alvitra.patient.util.EventBusManager;
import com.alvitra.patient.utility.DateTimeUtil;
import com.alvitra.patient.utility.MLog;
import com.alvitra.patient.config.Preference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageServer {
	
	/**
	 * Shared by every method here; each operation asks it for a fresh readable or writable
	 * database.
	 */
	private DatabaseHelper databaseHelper;
	
	public MessageServer() {
		databaseHelper = new DatabaseHelper(MyApplication.getInstance());
	}
	
	/** 保存从服务端拉取到的消息数据  */ 
	public boolean bulkSave(JSONArray objects) {
	    //新消息中存在预约或医嘱消息则通知刷新病历列表
		boolean isUpdatePrescribeList = false;
		// Each flag is set at most once per batch and acted on only after the transaction has
		// committed.
		boolean isUpdateAppointList = false;
		boolean isGiftReturn = false;
		// Pks of newly inserted messages whose status is 0 or 2; they are acknowledged to the
		// server after the commit.
		List<Integer> pkList = new ArrayList<Integer>();
		// Largest pk in the batch, counting messages already stored; it stays 0 when the batch is
		// empty.
		int maxPK = 0;
		String insertSql = String.format("insert into %s " +
				"(%s) values(%s)",
				"message",
				"pk, conv_pk, status, text, pic, from_type, to_id, to_type, create_time, type, from_id, source_type, pic_thumbnail, ts, data, is_read",
				"?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?");
		String convInsertSql = "insert into conversation(conv_pk, message_text, doctor_id, message_ts, draft_text, has_new_message) values (?, ?, ?, ?, ?, ?)";
		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		// Existing message and conversation pks are read once before the loop, so each incoming
		// row is checked against these lists instead of the table.
		List<Integer> allPk = getAllPk(db);
		List<Integer> allConversationPk = getAllConversationPk(db);
		// Latest message per conversation, used to write the conversation summary rows after all
		// messages are inserted.
		Map<Integer, Message> messageMap = new HashMap<Integer, Message>();
		try {
			SQLiteStatement statInsert = db.compileStatement(insertSql);
			// All inserts share one transaction. Any early return or exception skips
			// setTransactionSuccessful, so endTransaction in finally rolls the whole batch back.
			db.beginTransaction();
			for (int i = 0; i < objects.length(); i++) {
				JSONObject json = objects.optJSONObject(i);
				Message message = new Message(json);
				if (message.getPk() > maxPK) {
					maxPK = message.getPk();
				}
				if (messageMap.containsKey(message.getConversationPk())) {
					Message m = messageMap.get(message.getConversationPk());
					// A newer ts wins, and on equal ts the larger pk wins: ts 100 pk 5 is replaced
					// by ts 100 pk 7. This runs before the duplicate check, so an already stored
					// message can still become the conversation summary.
					if (message.getTs() > m.getTs() || message.getTs() == m.getTs() && message.getPk() > m.getPk()) {
						messageMap.put(message.getConversationPk(), message);
					}
				} else {
					messageMap.put(message.getConversationPk(), message);
				}
				// Messages already in the table are skipped, so they are not inserted twice,
				// acknowledged again or counted for the events.
				if (allPk.contains(message.getPk())) {
					continue;
				}
				
				// gift return
				if (!isGiftReturn &&
						Message.MessageType.GFT == message.getMessageType() && 
						message.getGift() != null && 
						Gift.GiftType.RETURNED.getStatus().equals(message.getGift().getStatus())) {
					isGiftReturn = true;
				}
				
				if (message.getStatus() == 0 || 
						message.getStatus() == 2) {
					pkList.add(message.getPk());
				}
				
				if (!isUpdateAppointList && 
						Message.MessageType.APT == message.getMessageType() && 
						"DOC".equals(message.getFromType())) {
					isUpdateAppointList = true;
				}
				
				if (!isUpdatePrescribeList && 
						Message.MessageType.ORD == message.getMessageType() && 
						"DOC".equals(message.getFromType())) {
					isUpdatePrescribeList = true;
				}
				
				statInsert.bindLong(1, message.getPk());
				statInsert.bindLong(2, message.getConversationPk());
				statInsert.bindLong(3, message.getStatus());
				statInsert.bindString(4, message.getText());
				statInsert.bindString(5, message.getPic());
				statInsert.bindString(6, message.getFromType());
				statInsert.bindLong(7, message.getToId());
				statInsert.bindString(8, message.getToType());
				// create_time is stored as formatted text, not as a number.
				statInsert.bindString(9, DateTimeUtil.fullDateFormatT.format(message.getCreateTime()));
				// The type column stores the enum ordinal, so reordering MessageType changes what
				// existing rows mean; getMessagePics queries by the same ordinal.
				statInsert.bindLong(10, message.getMessageType().ordinal());
				statInsert.bindLong(11, message.getFromId());
				statInsert.bindString(12, message.getSourceType());
				statInsert.bindString(13, message.getPicThumbnail());
				statInsert.bindLong(14, message.getTs());
				statInsert.bindString(15, message.getData());
				// Masking with 0xe ignores bit 0, so status 8 or 9 matches and 10 does not.
				// is_read is 1 for a match or for anything not sent by "DOC"; has_new_message
				// below uses the same test inverted.
				if ((message.getStatus() & 0xe) == 8 || 
						!"DOC".equals(message.getFromType())) {
					statInsert.bindLong(16, 1);
				} else {
					statInsert.bindLong(16, 0);
				}
				long flag = statInsert.executeInsert();
				// executeInsert returns -1 on failure. Returning here rolls back the batch and
				// skips every post-commit step.
				if (flag < 0) {
					return false;
				}
			}
			SQLiteStatement statConvInsert = db.compileStatement(convInsertSql);
			for (Map.Entry<Integer, Message> entry : messageMap.entrySet()) {
				Message message = entry.getValue();
				// Existing conversations get their text, ts and new-message flag refreshed; new
				// ones are inserted with an empty draft.
				if (allConversationPk.contains(message.getConversationPk())) {
					updateConversation(db, message);
				} else {
					statConvInsert.bindLong(1, message.getConversationPk());
					statConvInsert.bindString(2, message.getText());
					int docId;
					// The doctor is the sender for doctor messages and the recipient otherwise,
					// e.g. a patient message with to_id 12 stores doctor_id 12.
					if ("DOC".equals(message.getFromType())) {
						docId = message.getFromId();
					} else {
						docId = message.getToId();
					}
					statConvInsert.bindLong(3, docId);
					statConvInsert.bindLong(4, message.getTs());
					statConvInsert.bindString(5, "");
					if ((message.getStatus() & 0xe) == 8 || 
							!"DOC".equals(message.getFromType())) {
						statConvInsert.bindLong(6, 0);
					} else {
						statConvInsert.bindLong(6, 1);
					}
					long flag = statConvInsert.executeInsert();
					if (flag < 0) {
						return false;
					}
				}
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
	         MLog.e(e);		 
			 return false;
		} finally {
			if (db != null) {
				try {
					db.endTransaction();
					db.close();
				} catch (Exception e2) {
					MLog.e(e2);
				}
			}
		}
		// An empty batch recomputes the highest pk from the table; otherwise the batch maximum is
		// used. Either way saveMaxPK only ever raises the stored value.
		if (objects.length() == 0) {
			getMaxPk();
		} else {
			saveMaxPK(maxPK);
		}
		if (!pkList.isEmpty()) {
			notifyMessageDelivered(pkList);
		}
		// Listeners are told only after the data is committed, so a refresh they trigger reads the
		// new rows.
		EventBus eventBus = EventBusManager.getInstance();
		if (isUpdateAppointList) {
			eventBus.post(new UpdateAppointListEvent());
		}
		if (isUpdatePrescribeList) {
			eventBus.post(new UpdatePrescribeListEvent());
		}
		if (isGiftReturn) {
			// The gift summary is fetched asynchronously, and its result arrives later through
			// UpdateGiftAmountEvent.
			eventBus.post(new UpdateBadgeDotEvent(3));
			getGiftSummary();
		}
		return true;
	}
	
	/**
	 * Overwrites only the summary fields, leaving doctor_id and draft_text as they were. Runs on
	 * bulkSave's connection inside its transaction.
	 */
	private void updateConversation(SQLiteDatabase db, Message message) {
		ContentValues cv = new ContentValues();
		cv.put("message_text", message.getText());
		cv.put("message_ts", message.getTs());
		if ((message.getStatus() & 0xe) == 8 || 
				!"DOC".equals(message.getFromType())) {
			cv.put("has_new_message", 0);
		} else {
			cv.put("has_new_message", 1);
		}
		db.update("conversation", cv, "conv_pk = ?", new String[] {String.valueOf(message.getConversationPk())});
	}
	
	/**
	 * Full scan of conv_pk values; the caller owns and closes the database.
	 */
	private List<Integer> getAllConversationPk(SQLiteDatabase db) {
		List<Integer> pkConversationList = new ArrayList<Integer>();
		Cursor cursor = null;
		String sql = "select conv_pk from conversation;";
		cursor = db.rawQuery(sql, null);
		while (cursor.moveToNext()) {
			int pk = cursor.getInt(0);
			pkConversationList.add(pk);
		}
		cursor.close();
		return pkConversationList;
	}
	
	/**
	 * Full scan of message pks; the caller owns and closes the database.
	 */
	private List<Integer> getAllPk(SQLiteDatabase db) {
		List<Integer> pkList = new ArrayList<Integer>();
		Cursor cursor = null;
		String sql = "select pk from message;";
		cursor = db.rawQuery(sql, null);
		while (cursor.moveToNext()) {
			int pk = cursor.getInt(0);
			pkList.add(pk);
		}
		cursor.close();
		return pkList;
	}
	
	private void notifyMessageDelivered(List<Integer> pkList) {
		// The ids are sent as the list's toString text, e.g. "[3, 7]". Success is ignored and
		// failure is only logged, so the stored messages are kept either way.
		KKHHttpClient client = KKHHttpClient.newConnection("messages/ack/");
		client.addParameter("id_list", pkList.toString());
		client.doPost(new KKHIOAgent(null, null) {
			
			@Override
			public void success(JSONObject json) {
				
			}
			
			@Override
			public void failure(Exception ex) {
				MLog.e("message delivered failed");
			}
		});
	}
	
	private void getGiftSummary() {
		// Reads the first entry of account_gifts. account_amount goes to the current patient and
		// returned_amount to preferences, then UpdateGiftAmountEvent is posted. A missing or empty
		// array, or a failed request, changes nothing.
		KKHHttpClient client = KKHHttpClient.newConnection(String.format("patients/%d/gifts/summary/", Patient.getPK()));
		client.doGet(new KKHIOAgent() {
			
			@Override
			public void success(JSONObject json) {
				JSONArray array = json.optJSONArray("account_gifts");
				if (array != null && array.length() > 0) {
					JSONObject obj = array.optJSONObject(0);
					Patient patient = Patient.currentPatient();
					patient.setGiftAmount(obj.optInt("account_amount"));
					Preference.putInt("TAG_RETURNED_GIFT_AMOUNT", obj.optInt("returned_amount"));
					EventBus eventBus = EventBusManager.getInstance();
					eventBus.post(new UpdateGiftAmountEvent());
				}
			}
			
			@Override
			public void failure(Exception ex) {
			}
		});
	}
	
	/**
	 * Keeps MESSAGE_MAX_PK from decreasing: with 40 stored, passing 35 leaves 40.
	 */
	private void saveMaxPK(int maxPK) {
		int pk = Preference.getInt("MESSAGE_MAX_PK", 0);
		if (pk < maxPK) {
			Preference.putInt("MESSAGE_MAX_PK", maxPK);
		}
	}
	
	/** 获取消息表中医生发来消息的最大主键 */ 
    public int getLastPk() {
		int maxPK = 0;
	    SQLiteDatabase db = databaseHelper.getReadableDatabase();
		// Only messages from "DOC" count here, unlike getMaxPk. The result still goes through
		// saveMaxPK, so the stored value can rise but never fall.
		String sql = "select max(pk) as lastPk from message where from_type = 'DOC';"; 
		Cursor cursor = db.rawQuery(sql, null);
	    while (cursor.moveToNext()) {
			maxPK = cursor.getInt(cursor.getColumnIndex("lastPk")); 
		}
	    saveMaxPK(maxPK);
		cursor.close();
		db.close();
		return maxPK;
	}
	
	private int getMaxPk() {
		int maxPK = 0;
	    SQLiteDatabase db = databaseHelper.getReadableDatabase();
		// Counts messages from every sender; bulkSave uses it when the server returned an empty
		// batch.
		String sql = "select max(pk) as lastPk from message;"; 
		Cursor cursor = db.rawQuery(sql, null);
		while (cursor.moveToNext()) {
			maxPK = cursor.getInt(cursor.getColumnIndex("lastPk")); 
		}
		saveMaxPK(maxPK);
		cursor.close();
		db.close();
		return maxPK;
	}
	
	public int getConversationPk(int doctorPk) {
		int pk = 0;
		SQLiteDatabase db = databaseHelper.getReadableDatabase();
		Cursor cursor = null;
		// Returns the conv_pk of a message sent by that doctor, or 0 when none is stored.
		String sql = String.format("select conv_pk from message where from_id=%d limit 1;", doctorPk);
		cursor = db.rawQuery(sql, null);
		while (cursor.moveToNext()) {
			pk =  cursor.getInt(0);
		}
		cursor.close();
		db.close();
		return pk;
	}
	
	public int getPageSize(int conversationPk) {
		int pageSize = 15;
		int unReadPK = 0;
		SQLiteDatabase db = databaseHelper.getReadableDatabase();
		Cursor cursor = null;
		// Finds the earliest message by ts whose status is not exactly 8. A pk of 0 is treated as
		// none found, and the default 15 is returned.
		String getFirstUnReadPKSql = String.format("select pk from %s where conv_pk = %d and status != %d order by ts limit 1;", 
					"message", conversationPk, 8);
		cursor = db.rawQuery(getFirstUnReadPKSql, null);
		while (cursor.moveToNext()) {
			unReadPK = cursor.getInt(0);
		}
		if (unReadPK == 0) {
			cursor.close();
			db.close();
			return pageSize;
		}
		// Counts messages from that pk onward so the first page reaches back to it; a count of 22
		// gives 22, and 6 is raised to the minimum of 15.
		String getCountSql = String.format("select count(*) as count from %s where conv_pk = %d and pk >= %d;", 
				"message", conversationPk, unReadPK);
		cursor = db.rawQuery(getCountSql, null);   
		while (cursor.moveToNext()) {
			pageSize = cursor.getInt(0);
		}
		if (pageSize < 15) {
			pageSize = 15;
		}
		cursor.close();
		db.close();
		return pageSize;
	}
	
	/**
	 * Marks one message row as read by pk; the status column is left unchanged.
	 */
	public void setVoiceRead(int pk) {
		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("is_read", 1);
		String[] args = {String.valueOf(pk)};
		db.update("message", cv, "pk=?", args);
		db.close();
	}
	
	public List<Pic> getMessagePics() {
		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		// Returns picture URLs with their ts, oldest first, across all conversations.
		String sql = String.format("select pic,ts from %s where type=%d order by ts",
				"message", Message.MessageType.PIC.ordinal());
		Cursor cursor = db.rawQuery(sql, null);
		List<Pic> picUrls = new ArrayList<Pic>();
		while (cursor.moveToNext()) {
			Pic pic = new Pic(cursor);
			picUrls.add(pic);
		}
		cursor.close();
		db.close();
		return picUrls;
	}
}
