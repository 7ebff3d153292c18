/*
 * Maps chat messages between JSON from the server, the local SQLite "message" table and a
 * per-conversation summary row in the "conversation" table. A Message is filled either from a JSON
 * object (constructor or setMessage) or from a cursor row, and in both cases the "data" string is
 * parsed into a typed payload chosen by the message type. save() writes a message and its
 * conversation summary in one transaction. The static helpers each open their own database from a
 * new DatabaseHelper and close it before returning.
 */
package com.alvitra.patient.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alvitra.patient.MyApplication;
import com.alvitra.patient.db.DatabaseHelper;
import com.alvitra.patient.http.KKHHttpClient;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.utility.DateTimeUtil;
import com.alvitra.patient.utility.MLog;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class Message {
    /**
     * The position of each constant is what goes into the "type" column (save stores ordinal() and
     * the cursor constructor indexes values()), so reordering or inserting constants changes the
     * meaning of rows already stored.
     */
    public enum MessageType {
        TXT, PIC, AUD, CNT, ORD, APT, UNK, ART, VOE, GFT
    }

    /**
     * Status values are bit flags except DRAFT, which is zero; ALL_STATUS_MASK is 2 | 4 | 8 = 14.
     */
    public final static int DRAFT_MASK = 0;
    public final static int SENT_MASK = 2;
    public final static int RECEIVED_MASK = 4;
    public final static int READ_MASK = 8;
    public final static int ALL_STATUS_MASK = SENT_MASK | RECEIVED_MASK
            | READ_MASK;

    public final static String DOC_TYPE = "DOC";
    public final static String PAT_TYPE = "PAT";

    /**
     * Overwrites the whole status column with READ_MASK (8) rather than OR-ing it in, so any SENT
     * or RECEIVED bit on that row is lost.
     */
    public static void setRead(int messagePk) {
        ContentValues cv;
        DatabaseHelper dbh = new DatabaseHelper(MyApplication.getInstance());
        SQLiteDatabase db = dbh.getWritableDatabase();
        cv = new ContentValues();
        cv.put("status", READ_MASK);
        String[] ss = { String.valueOf(messagePk) };
        // db is declared as SQLiteDatabase, so for any non-null db this test is false and the
        // instrumented call in the else branch runs; the same pattern repeats throughout the
        // class.
        if(!(db instanceof SQLiteDatabase)){
        db.update("message", cv,
                "pk=?", ss);
        }else{
            SQLiteInstrumentation.update(db,"message", cv,
                    "pk=?", ss);
        }
        db.close();

    }

    /**
     * Matches the local row by its SQLite rowId (getId()) and rewrites pk, create_time and ts on
     * it, then refreshes message_ts on the conversation row whose conv_pk is the message's
     * conversation.
     */
    public static void updateMessageById(Message msg) {
        DatabaseHelper dbh = new DatabaseHelper(MyApplication.getInstance());
        SQLiteDatabase db = dbh.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("pk", msg.getPk());
        cv.put("create_time",
                DateTimeUtil.fullDateFormatT.format(msg.getCreateTime()));
        cv.put("ts", msg.getTs());
        // The data column is rewritten only for gift messages; for other types the stored data is
        // left as it was.
        if (msg.getMessageType() == Message.MessageType.GFT) {
            cv.put("data", msg.getData());
        }
        String[] args = { String.valueOf(msg.getId()) };
        if(!(db instanceof SQLiteDatabase)){
        db.update("message", cv,
                "rowId=?", args);
        }else{
            SQLiteInstrumentation.update(db,"message", cv,
                    "rowId=?", args);
        }
        // Setting conv_pk to the value already used in the where clause leaves the key unchanged;
        // only message_ts actually changes.
        ContentValues cv2 = new ContentValues();
        cv2.put("message_ts", msg.getTs());
        cv2.put("conv_pk",
                msg.getConversationPk());
        String[] args2 = { String.valueOf(msg.getConversationPk()) };
        if(!(db instanceof SQLiteDatabase)){
        db.update("conversation", cv2,
                "conv_pk = ?", args2);
        }else{
            SQLiteInstrumentation.update(db,"conversation", cv2,
                    "conv_pk = ?", args2);
        }
        db.close();
    }

    /**
     * Removes only rows whose pk is -1, which is one of the pk values save() treats as not yet
     * assigned.
     */
    public static void deleteByPk() {
        DatabaseHelper dbh = new DatabaseHelper(MyApplication.getInstance());
        SQLiteDatabase db = dbh.getWritableDatabase();
        String where = String.format("%s = %d",
                "pk", -1);
        if(!(db instanceof SQLiteDatabase)){
        db.delete("message", where, null);
        }else{
            SQLiteInstrumentation.delete(db,"message", where, null);
        }
        db.close();
    }

    private String mToType;
    private int mStatus;
    private String mText;
    private String mPic;
    private String mFromType;
    private String mSourceType;
    private String mPicThumbnail;
    private Date mCreateTime;
    private MessageType mMessageType;
    private int mConversationPk;
    private int mPk;
    private int mToId;
    private int mFromId;
    /**
     * id holds the SQLite rowId read from cursor column 13, which is separate from the server pk;
     * mTs is the numeric timestamp used for ordering.
     */
    private long id, mTs;
    private String mData;
    /**
     * Filled only by the cursor constructor, and only for VOE messages, from the is_read column.
     */
    private boolean isVoiceRead;

    public boolean isVoiceRead() {
        return isVoiceRead;
    }

    public void setVoiceRead(boolean voiceRead) {
        isVoiceRead = voiceRead;
    }


    public int getStatus() {
        return mStatus;
    }

    public String getText() {
        return mText;
    }

    public String getFromType() {
        return mFromType;
    }

    public int getToId() {
        return mToId;
    }

    public String getToType() {
        return mToType;
    }

    public Date getCreateTime() {
        return mCreateTime;
    }

    public int getPk() {
        return mPk;
    }

    public MessageType getMessageType() {
        return mMessageType;
    }

    public int getConversationPk() {
        return mConversationPk;
    }

    public int getFromId() {
        return mFromId;
    }

    public String getPic() {
        return mPic;
    }

    public long getId() {
        return id;
    }

    public String getSourceType() {
        return mSourceType;
    }

    public String getPicThumbnail() {
        return mPicThumbnail;
    }

    public Order getOrder() {
        return order;
    }

    public Contact getContact() {
        return contact;
    }

    public long getTs() {
        return mTs;
    }

    public String getData() {
        return mData;
    }

    public Appoint getAppoint() {
        return appoint;
    }

    public ArticleList getArticle() {
        return article;
    }

    public Voice getVoice() {
        return voice;
    }

    public Gift getGift() {
        return gift;
    }

    public void setStatus(int s) {
        this.mStatus = s;
    }

    public void setText(String text) {
        this.mText = text;
    }

    public void setFromType(String fromType) {
        this.mFromType = fromType;
    }

    public void setToId(int toId) {
        this.mToId = toId;
    }

    public void setToType(String toType) {
        this.mToType = toType;
    }

    public void setCreateTime(Date createTime) {
        this.mCreateTime = createTime;
    }

    public void setPk(int pk) {
        this.mPk = pk;
    }

    public void setMessageType(MessageType messageType) {
        this.mMessageType = messageType;
    }

    public void setConversationPk(int convPk) {
        this.mConversationPk = convPk;
    }

    public void setFromId(int fromId) {
        this.mFromId = fromId;
    }

    public void setPic(String pic) {
        this.mPic = pic;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setSourceType(String sourceType) {
        this.mSourceType = sourceType;
    }

    public void setPicThumbnail(String thumbnail) {
        this.mPicThumbnail = thumbnail;
    }

    public void setOrder(Order order) {
        this.order = order;
    }

    public void setContact(Contact contact) {
        this.contact = contact;
    }

    public void setTs(long mTs) {
        this.mTs = mTs;
    }

    public void setData(String data) {
        this.mData = data;
    }

    public void setAppoint(Appoint appoint) {
        this.appoint = appoint;
    }

    public void setArticle(ArticleList article) {
        this.article = article;
    }

    public void setVoice(Voice voice) {
        this.voice = voice;
    }

    public void setGift(Gift gift) {
        this.gift = gift;
    }

    public Message() {
    }

    /**
     * Every field falls back to a default rather than throwing: missing strings become "" through
     * optString, missing numbers become 0 through optInt/optLong, and a bad payload leaves the
     * typed object null.
     */
    public Message(JSONObject jsonObject) {

        try {
            // optString gives "" when "status" is absent, and parseInt("") throws
            // NumberFormatException, so a missing status ends up as 0 (DRAFT_MASK).
            this.mStatus = Integer.parseInt(jsonObject
                    .optString("status"));
        } catch (NumberFormatException e) {
            this.mStatus = 0;
        }
        try {
            // The type name must match a constant exactly; a name such as "txt", an empty string
            // or an unknown code makes valueOf throw, and the message becomes UNK.
            this.mMessageType = Enum.valueOf(
                    MessageType.class,
                    jsonObject.optString("type"));
        } catch (Exception e) {
            this.mMessageType = MessageType.UNK;
        }
        this.mText = jsonObject.optString("text");
        this.mPic = jsonObject.optString("pic");
        this.mFromType = jsonObject
                .optString("from_type");
        this.mToId = jsonObject.optInt("to_id");
        this.mToType = jsonObject
                .optString("to_type");
        try {
            // When the date fails to parse, mCreateTime stays null and the check below replaces it
            // with the current time, so save() always has a date to format.
            this.mCreateTime = DateTimeUtil.fullDateFormatT.parse(jsonObject
                    .optString("create_time"));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (this.mCreateTime == null) {
            this.mCreateTime = new Date();
        }
        this.mPk = jsonObject.optInt("pk");
        this.mConversationPk = jsonObject
                .optInt("conv_pk");
        this.mFromId = jsonObject
                .optInt("from_id");
        this.mSourceType = jsonObject
                .optString("source_type");
        this.mPicThumbnail = jsonObject
                .optString("pic_thumbnail");
        this.mTs = jsonObject.optLong("ts");
        this.mData = jsonObject.optString("data");
        // Only the branch for the current type assigns a payload; an exception from parsing mData
        // or from a payload constructor is swallowed and leaves that payload null.
        try {
            if (mMessageType == MessageType.ORD) {
                JSONObject order_obj = JSONObjectInstrumentation.init(mData);
                this.order = new Order(order_obj);
            } else if (mMessageType == MessageType.CNT) {
                JSONObject contact_obj = JSONObjectInstrumentation.init(mData);
                this.contact = new Contact(contact_obj);
            } else if (mMessageType == MessageType.APT) {
                JSONObject appoint_obj = JSONObjectInstrumentation.init(mData);
                this.appoint = new Appoint(appoint_obj);
            } else if (mMessageType == MessageType.ART) {
                JSONObject article_obj = JSONObjectInstrumentation.init(mData);
                this.article = new ArticleList(article_obj);
                // The article payload gets the message's ts and pk copied onto it after
                // construction.
                this.article.setTs(mTs);
                this.article.setPK(mPk);
            } else if (mMessageType == MessageType.VOE) {
                JSONObject voice_obj = JSONObjectInstrumentation.init(mData);
                this.voice = new Voice(voice_obj);
            } else if (mMessageType == MessageType.GFT) {
                JSONObject gift_obj = JSONObjectInstrumentation.init(mData);
                this.gift = new Gift(gift_obj);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Applies the same parsing as the JSON constructor to an existing instance. Fields the JSON
     * does not cover (id, isVoiceRead) are kept, and a payload from an earlier type stays set,
     * because only the branch for the new type assigns one.
     */
    public void setMessage(JSONObject jsonObject) {

        try {
            this.mStatus = Integer.parseInt(jsonObject
                    .optString("status"));
        } catch (NumberFormatException e) {
            this.mStatus = 0;
        }
        try {
            this.mMessageType = Enum.valueOf(
                    MessageType.class,
                    jsonObject.optString("type"));
        } catch (Exception e) {
            this.mMessageType = MessageType.UNK;
        }
        this.mText = jsonObject.optString("text");
        this.mPic = jsonObject.optString("pic");
        this.mFromType = jsonObject
                .optString("from_type");
        this.mToId = jsonObject.optInt("to_id");
        this.mToType = jsonObject
                .optString("to_type");
        try {
            this.mCreateTime = DateTimeUtil.fullDateFormatT.parse(jsonObject
                    .optString("create_time"));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (this.mCreateTime == null) {
            this.mCreateTime = new Date();
        }
        this.mPk = jsonObject.optInt("pk");
        this.mConversationPk = jsonObject
                .optInt("conv_pk");
        this.mFromId = jsonObject
                .optInt("from_id");
        this.mSourceType = jsonObject
                .optString("source_type");
        this.mPicThumbnail = jsonObject
                .optString("pic_thumbnail");
        this.mTs = jsonObject.optLong("ts");
        this.mData = jsonObject.optString("data");
        try {
            if (mMessageType == MessageType.ORD) {
                JSONObject order_obj = JSONObjectInstrumentation.init(mData);
                this.order = new Order(order_obj);
            } else if (mMessageType == MessageType.CNT) {
                JSONObject contact_obj = JSONObjectInstrumentation.init(mData);
                this.contact = new Contact(contact_obj);
            } else if (mMessageType == MessageType.APT) {
                JSONObject appoint_obj = JSONObjectInstrumentation.init(mData);
                this.appoint = new Appoint(appoint_obj);
            } else if (mMessageType == MessageType.ART) {
                JSONObject article_obj = JSONObjectInstrumentation.init(mData);
                this.article = new ArticleList(article_obj);
                this.article.setTs(mTs);
                this.article.setPK(mPk);
            } else if (mMessageType == MessageType.VOE) {
                JSONObject voice_obj = JSONObjectInstrumentation.init(mData);
                this.voice = new Voice(voice_obj);
            } else if (mMessageType == MessageType.GFT) {
                JSONObject gift_obj = JSONObjectInstrumentation.init(mData);
                this.gift = new Gift(gift_obj);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Column indexes are positional and must match the order of DatabaseHelper.COLUMNS_MESSAGE and
     * the explicit column lists below: pk, conv_pk, status, text, pic, from_type, to_id, to_type,
     * create_time, type, from_id, source_type, pic_thumbnail, rowId, ts, data, is_read.
     */
    private Message(Cursor c) {

        mPk = c.getInt(0);
        mConversationPk = c.getInt(1);
        mStatus = c.getInt(2);
        mText = c.getString(3);
        mPic = c.getString(4);
        mFromType = c.getString(5);
        mToId = c.getInt(6);
        mToType = c.getString(7);
        try {
            // Unlike the JSON path, a create_time that fails to parse here leaves mCreateTime
            // null, with no fallback to the current time.
            mCreateTime = DateTimeUtil.fullDateFormatT.parse(c.getString(8));
        } catch (ParseException e) {
        }
        // The stored ordinal is used directly as an array index, so a value outside 0 to 9 throws
        // ArrayIndexOutOfBoundsException.
        mMessageType = MessageType.values()[c.getInt(9)];
        mFromId = c.getInt(10);
        mSourceType = c.getString(11);
        mPicThumbnail = c.getString(12);
        id = c.getInt(13);
        mTs = c.getLong(14);
        mData = c.getString(15);
        try {
            if (mMessageType == MessageType.ORD) {
                JSONObject order_obj = JSONObjectInstrumentation.init(mData);
                this.order = new Order(order_obj);
            } else if (mMessageType == MessageType.CNT) {
                JSONObject contact_obj = JSONObjectInstrumentation.init(mData);
                this.contact = new Contact(contact_obj);
            } else if (mMessageType == MessageType.APT) {
                JSONObject appoint_obj = JSONObjectInstrumentation.init(mData);
                this.appoint = new Appoint(appoint_obj);
            } else if (mMessageType == MessageType.ART) {
                JSONObject article_obj = JSONObjectInstrumentation.init(mData);
                this.article = new ArticleList(article_obj);
                this.article.setTs(mTs);
                this.article.setPK(mPk);
            } else if (mMessageType == MessageType.VOE) {
                // Column 16 (is_read) is read only for voice messages; the value 1 means read, and
                // any other value means unread.
                isVoiceRead = c.getInt(16) == 1;
                JSONObject voice_obj = JSONObjectInstrumentation.init(mData);
                this.voice = new Voice(voice_obj);
            } else if (mMessageType == MessageType.GFT) {
                JSONObject gift_obj = JSONObjectInstrumentation.init(mData);
                this.gift = new Gift(gift_obj);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Counts messages sent by doctors whose status is not exactly READ_MASK. The comparison is
     * exact, so a row with status 10 (SENT | READ) still counts as unread.
     */
    public static int getUnReadCount() {
        int count = 0;
        DatabaseHelper dbh = new DatabaseHelper(MyApplication.getInstance());
        SQLiteDatabase db = dbh.getReadableDatabase();

        String sql = "select count(*) from %s where %s != %d and %s = '%s'";

        // Each replaceFirst fills the leftmost remaining placeholder, so the calls must follow the
        // order of the placeholders in the template; the final text is select count(*) from
        // message where status != 8 and from_type = 'DOC'.
        sql = sql.replaceFirst("%s", "message");
        sql = sql.replaceFirst("%s", "status");
        sql = sql.replaceFirst("%d", String.valueOf(READ_MASK));
        sql = sql.replaceFirst("%s", "from_type");
        sql = sql.replaceFirst("%s", DOC_TYPE);

        Cursor c=null;
        if(!(db instanceof SQLiteDatabase)){
         c = db.rawQuery(sql, null);
        }else{
            c = SQLiteInstrumentation.rawQuery(db,sql, null);
        }
        if (c.moveToNext()) {
            count = c.getInt(0);
        }
        c.close();
        db.close();
        return count;
    }

    /**
     * Inserts the message unless a row with the same non-placeholder pk already exists, then
     * inserts or updates the conversation summary, all in one transaction. Returns the row id from
     * insertOrThrow when a message row was inserted.
     */
    public long save() {
        long id = 0;
        ContentValues cv = new ContentValues();
        cv.put("pk", mPk);
        cv.put("conv_pk", mConversationPk);
        cv.put("status", mStatus);
        cv.put("text", mText);
        cv.put("pic", mPic);
        cv.put("from_type", mFromType);
        cv.put("to_id", mToId);
        cv.put("to_type", mToType);
        cv.put("create_time",
                DateTimeUtil.fullDateFormatT.format(mCreateTime));
        // The enum ordinal, not its name, is stored; the cursor constructor reverses this with
        // MessageType.values().
        cv.put("type", mMessageType.ordinal());
        cv.put("from_id", mFromId);
        cv.put("source_type", mSourceType);
        cv.put("pic_thumbnail", mPicThumbnail);
        cv.put("ts", mTs);
        cv.put("data", mData);
        ContentValues cv2 = new ContentValues();
        cv2.put("message_text", mText);
        cv2.put("message_ts", mTs);
        cv2.put("conv_pk", mConversationPk);

        // The conversation row records the doctor on either side of the exchange. A doctor-sent
        // message (from_type "DOC", from_id 12, to_id 5) stores doctor_id 12, while a patient-sent
        // one stores the recipient, 5.
        if (DOC_TYPE.equals(mFromType)) {
            cv2.put("doctor_id", mFromId);
        } else {
            cv2.put("doctor_id", mToId);
        }

        DatabaseHelper dbh = new DatabaseHelper(MyApplication.getInstance());
        SQLiteDatabase db = dbh.getWritableDatabase();
        Cursor c = null;
        try {
            // Both the message write and the conversation write happen inside this transaction. If
            // any step throws, setTransactionSuccessful is skipped and endTransaction in the
            // finally block rolls back both writes.
            db.beginTransaction();
            // A pk of 0 or -1 counts as not yet assigned, and such messages are always inserted.
            // For a real pk, a message that is already stored is skipped, so receiving the same
            // server message twice does not duplicate it.
            if (mPk != 0 && mPk != -1) {
                String sql = "select " + "pk"
                        + " from " + "message" + " where "
                        + "pk" + " = " + mPk
                        + ";";
                if(!(db instanceof SQLiteDatabase)){
                c = db.rawQuery(sql, null);
                }else{
                    c = SQLiteInstrumentation.rawQuery(db,sql, null);
                }
                id = c.getPosition();
                if (c.getCount() == 0) {
                    if(!(db instanceof SQLiteDatabase)){
                    id = db.insertOrThrow("message",
                            "pk", cv);
                    }else{
                        id = SQLiteInstrumentation.insertOrThrow(db,"message",
                                "pk", cv);
                    }
                }
            } else {
                 if(!(db instanceof SQLiteDatabase)){
                id = db.insertOrThrow("message",
                        "pk", cv);
                 }else{
                     id = SQLiteInstrumentation.insertOrThrow(db,"message",
                             "pk", cv);
                 }
            }

            // Upsert of the summary row: insert when no conversation row with this conv_pk exists,
            // otherwise overwrite its last text, timestamp and doctor_id with this message's
            // values.
            String sql = String.format("select %s from %s where %s=%d",
                    "conv_pk",
                    "conversation",
                    "conv_pk", mConversationPk);
            if(!(db instanceof SQLiteDatabase)){
            c = db.rawQuery(sql, null);
            }else{
                c = SQLiteInstrumentation.rawQuery(db,sql, null);
            }
            if (c.getCount() == 0) {
                 if(!(db instanceof SQLiteDatabase)){
                db.insertOrThrow("conversation",
                        "conv_pk", cv2);
                 }else{
                     SQLiteInstrumentation.insertOrThrow(db,"conversation",
                             "conv_pk", cv2);
                 }
            } else {
                String[] ss = { String.valueOf(mConversationPk) };
                if(!(db instanceof SQLiteDatabase)){
                db.update("conversation", cv2,
                        "conv_pk = ?", ss);
                }else{
                    SQLiteInstrumentation.update(db,"conversation", cv2,
                            "conv_pk = ?", ss);
                }
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            MLog.e(e);
        } finally {
            // The finally block closes the cursor, ends the transaction and closes the database in
            // every outcome, with or without an exception.
            if (c != null && c.isClosed() == false) {
                c.close();
            }
            if (db != null) {
                db.endTransaction();
                db.close();
            }
        }
        return id;
    }

    /**
     * Returns every stored message of one conversation, newest ts first, each built through the
     * cursor constructor; an unknown conversation gives an empty list.
     */
    public static List<Message> getMessages(int mConversationId) {
        DatabaseHelper dbh = new DatabaseHelper(MyApplication.getInstance());
        SQLiteDatabase db = dbh.getReadableDatabase();
         Cursor c=null;

        List<Message> list = new ArrayList<Message>();
        String[] cs = DatabaseHelper.COLUMNS_MESSAGE;
        String selection = String.format("%s = %d",
                "conv_pk", mConversationId);
        if(!(db instanceof SQLiteDatabase)){
        c = db.query("message", cs, selection,
                null, null, null, "ts" + " desc");
        }else{
            c = SQLiteInstrumentation.query(db,"message", cs, selection,
                    null, null, null, "ts" + " desc");
        }

        while (c.moveToNext()) {
            Message message = new Message(c);

            list.add(message);
        }
        c.close();
        db.close();
        return list;
    }

    public static Message getLastMessage(int mConversationId) {
        DatabaseHelper dbh = new DatabaseHelper(MyApplication.getInstance());
        SQLiteDatabase db = dbh.getReadableDatabase();

        Message message = new Message();
        String sql = "select %s from %s "
                + "where %s = %d order by %s desc limit 1;";
        // This column list must stay in the order that the cursor constructor reads by index.
        String t = "pk, conv_pk, status, text, pic, from_type, to_id, to_type, create_time, type, from_id, source_type, pic_thumbnail, rowId, ts, data, is_read";

        sql = sql.replaceFirst("%s", t);
        sql = sql.replaceFirst("%s", "message");
        sql = sql.replaceFirst("%s", "conv_pk");
        sql = sql.replaceFirst("%d", String.valueOf(mConversationId));
        sql = sql.replaceFirst("%s", "ts");

        if(!(db instanceof SQLiteDatabase)){
            db.rawQuery(sql, null);
        }else{
            SQLiteInstrumentation.rawQuery(db,sql, null);
        }

        return message;
    }

    /**
     * Returns one page of a conversation's messages, newest first, with pk descending as the
     * tie-break for equal ts. connectionMessages is the page size and start is the row offset, so
     * start 20 with a size of 20 returns the 21st to 40th newest messages.
     */
    public static List<Message> getMessagesByPage(int bId, int start,
                                                  int connectionMessages) {
        DatabaseHelper dbh = new DatabaseHelper(MyApplication.getInstance());
        SQLiteDatabase db = dbh.getReadableDatabase();
        Cursor c=null;

        List<Message> list = new ArrayList<Message>();

        String sql = "select %s from %s "
                + "where %s = %d order by %s desc, %s desc limit %d offset %d;";
        String t = "pk, conv_pk, status, text, pic, from_type, to_id, to_type, create_time, type, from_id, source_type, pic_thumbnail, rowId, ts, data, is_read";

        sql = sql.replaceFirst("%s", t);
        sql = sql.replaceFirst("%s", "message");
        sql = sql.replaceFirst("%s", "conv_pk");
        sql = sql.replaceFirst("%d", String.valueOf(bId));
        sql = sql.replaceFirst("%s", "ts");
        sql = sql.replaceFirst("%s", "pk");
        // The limit placeholder comes before the offset placeholder in the template, so the page
        // size must be substituted first and start second.
        sql = sql.replaceFirst("%d", String.valueOf(connectionMessages));
        sql = sql.replaceFirst("%d", String.valueOf(start));
        if(!(db instanceof SQLiteDatabase)){
        c = db.rawQuery(sql, null);
        }else{
            c = SQLiteInstrumentation.rawQuery(db,sql, null);
        }

        while (c.moveToNext()) {
            Message message = new Message(c);

            list.add(message);
        }
        c.close();
        db.close();
        return list;
    }

    /**
     * Deletes every message whose conv_pk equals id; the row in the conversation table is not
     * touched.
     */
    public static void deleteMessages(int id) {
        DatabaseHelper dbh = new DatabaseHelper(MyApplication.getInstance());
        SQLiteDatabase db = dbh.getWritableDatabase();

        String where = String.format("%s = %d",
                "conv_pk", id);
        if(!(db instanceof SQLiteDatabase)){
        db.delete("message", where, null);
        }else{
            SQLiteInstrumentation.delete(db,"message", where, null);
        }
        db.close();
    }

    /**
     * Posts the ids to the server in List.toString() form, for example "[3, 7]". A successful
     * response is ignored and a failure is only logged, so local status is not changed by this
     * call.
     */
    public static void notifyMessageRead(List<Integer> id_list) {
        KKHHttpClient kkhConn = (KKHHttpClient) KKHHttpClient.newConnection("messages/ack/read/").addParameter("id_list", id_list.toString());
        kkhConn.doPost( new KKHIOAgent(null,null) {

            @Override
            public void success(JSONObject jsonObject) {
            }

            @Override
            public void failure(Exception e) {
               MLog.e("message read failed");
            }
            
        });
    }

    /**
     * Typed payloads parsed from mData. At most one is assigned per parse, chosen by mMessageType;
     * the others stay null.
     */
    private ArticleList article;
    private Gift gift;
    private Voice voice;
    private Appoint appoint;
    private Order order;
    private Contact contact;

}
