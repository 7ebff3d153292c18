/*
 * Holds one chat message parsed from JSON or, when built from a JSONArray, a wrapper whose only
 * filled field is a list of such messages. The array constructor hands each element to the private
 * object constructor. That constructor reads the flat fields, then parses the data string as
 * nested JSON into a Voice or Gift for voice and gift types. After construction, any field can be
 * replaced through its setter.
 */
package com.alvitra.patient.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuestionMessage {
	private String text;

	private String pic;

	private String picThumbnail;

	private String data;

	private Voice voice;
	
	private String fromType;

	private long toId;

	private String toType;

	private long pk;

	private int status;

	private long conversationPk;

	private long fromId;
	
	private long ts;

	private MessageType messageType;

	/**
	 * Status flags as bit values; DRAFT_MASK is 0 and sets no bit, and ALL_STATUS_MASK combines 2
	 * | 4 | 8 into 14.
	 */
	public static final int DRAFT_MASK = 0;
	public static final int SENT_MASK = 2;
	public static final int RECEIVED_MASK = 4;
	public static final int READ_MASK = 8;
	public static final int ALL_STATUS_MASK = SENT_MASK | RECEIVED_MASK
			| READ_MASK;

	public static final String DOC_TYPE = "DOC";
	public static final String PAT_TYPE = "PAT";
	public static final String SYS_TYPE = "SYS";

	public static enum MessageType {
		TXT, PIC, VOE, FST, GFT, LOC, UNK,SMG
	}

	/**
	 * Filled only by the JSONArray constructor; a message built from a single JSON object leaves
	 * it null.
	 */
	private List<QuestionMessage> list;
	
	/**
	 * No constructor reads this from JSON, so it starts false until setIsVoiceRead is called.
	 */
	private boolean isVoiceRead;
	
	private Gift gift;
	
	public Gift getGift() {
		return gift;
	}

	public void setGift(Gift gift) {
		this.gift = gift;
	}

	/**
	 * A null array is treated as empty, so list is never null after this constructor, while every
	 * other field keeps its default.
	 */
	public QuestionMessage(JSONArray jsonArray) {
		JSONArray array = jsonArray == null ? new JSONArray() : jsonArray;
		List<QuestionMessage> list = new ArrayList<>();
		for(int i = 0; i < array.length(); i++) {
			list.add(new QuestionMessage(array.optJSONObject(i)));
		}
		this.list = list;
	}

	public QuestionMessage() {
	}
	
	private QuestionMessage(JSONObject json) {
		Enum type = null;
		try {
			// optString returns an empty string for a missing key, and valueOf throws for that or
			// any name outside MessageType, so such messages fall back to UNK; the match is
			// case-sensitive, so "TXT" gives TXT but "txt" gives UNK.
			type = Enum.valueOf(MessageType.class, json.optString("type"));
		} catch (Exception e) {
			type = MessageType.UNK;
		}

		this.messageType = (MessageType) type;
		this.status = json.optInt("status");
		this.text = json.optString("text");
		this.pic = json.optString("pic");

		this.fromType = json.optString("from_type");
		// Ids are read as ints and widened to long.
		this.toId = json.optInt("to_id");
		this.toType = json.optString("to_type");
		this.pk = json.optInt("pk");
		// conversationPk is taken from the question_pk key.
		this.conversationPk = json.optInt("question_pk");
		this.fromId = json.optInt("from_id");
		this.picThumbnail = json.optString("pic_thumbnail");
		this.ts = json.optLong("ts");
		this.data = json.optString("data");
		
		// Only VOE and GFT parse data; if data isn't valid JSON or the Voice or Gift constructor
		// throws, the exception is swallowed and voice or gift stays null, so callers must check
		// for null.
		try {
			if (this.messageType == MessageType.VOE) {
				JSONObject object = new JSONObject(this.data);
				this.voice = new Voice(object);
			} else if (this.messageType == MessageType.GFT) {	
				JSONObject object = new JSONObject(this.data);
				this.gift = new Gift(object);
			}
		} catch (Exception e) {
		}
	}

	public int getStatus() {
		return this.status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getText() {
		return this.text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getFromType() {
		return this.fromType;
	}

	public void setFromType(String fromType) {
		this.fromType = fromType;
	}

	public long getToId() {
		return this.toId;
	}

	public void setToId(long toID) {
		this.toId = toID;
	}

	public String getToType() {
		return this.toType;
	}

	public void setToType(String toType) {
		this.toType = toType;
	}

	public long getPk() {
		return this.pk;
	}

	public void setPk(long pk) {
		this.pk = pk;
	}

	public MessageType getMessageType() {
		return messageType;
	}

	public void setMessageType(MessageType messageType) {
		this.messageType = messageType;
	}

	public long getConversationPk() {
		return conversationPk;
	}

	public void setConversationPk(long conversationPk) {
		this.conversationPk = conversationPk;
	}

	public long getFromId() {
		return fromId;
	}

	public void setFromId(long fromId) {
		this.fromId = fromId;
	}

	public String getPic() {
		return pic;
	}

	public void setPic(String pic) {
		this.pic = pic;
	}

	public long getTs() {
		return ts;
	}

	public void setTs(long ts) {
		this.ts = ts;
	}

	public String getPicThumbnail() {
		return picThumbnail;
	}

	public void setPicThumbnail(String picThumbnail) {
		this.picThumbnail = picThumbnail;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public Voice getVoice() {
		return voice;
	}

	public void setVoice(Voice voice) {
		this.voice = voice;
	}
	
	public List<QuestionMessage> getList() {
		return list;
	}

	public void setList(List<QuestionMessage> list) {
		this.list = list;
	}

	public boolean isVoiceRead() {
		return isVoiceRead;
	}

	public void setIsVoiceRead(boolean isVoiceRead) {
		this.isVoiceRead = isVoiceRead;
	}

}
