/*
 * Static helpers over the greenDAO message table, reached through the application's DaoSession,
 * plus a few raw SQL statements against the same database. saveMessage writes one row and
 * refreshes that chat's Conversation. saveMessages writes a server batch: it skips MPKs already
 * stored, acknowledges the batch and updates one conversation summary per chat. Reads for display
 * go through getMessagesByPage, which passes each row to convertMessage to turn the stored type
 * ordinal and JSON data into typed fields. Status 8 is the value setRead writes, and it is the
 * value the badge count and page sizing leave out.
 */
package com.alvitra.patient.greenDao.repository;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alvitra.patient.MyApplication;
import com.alvitra.patient.greenDao.Conversation;
import com.alvitra.patient.greenDao.Message;
import com.alvitra.patient.greenDao.MessageDao;
import com.alvitra.patient.log.LogWrapper;
import com.alvitra.patient.model.Appoint;
import com.alvitra.patient.model.Article;
import com.alvitra.patient.model.Contact;
import com.alvitra.patient.model.CustomService;
import com.alvitra.patient.model.Gift;
import com.alvitra.patient.model.Order;
import com.alvitra.patient.model.Pic;
import com.alvitra.patient.model.TransferMessage;
import com.alvitra.patient.model.Voice;
import com.alvitra.patient.utility.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageRepository {

    /**
     * Returns the row id from greenDAO's insertOrReplace, so a row with the same key is replaced
     * as a whole rather than merged.
     */
    public static long insertOrUpdate(Message message) {
        return getMessageDao().insertOrReplace(message);
    }

    public static void clearMessages() {
        getMessageDao().deleteAll();
    }

    public static void deleteMessageWithId(long id) {
        getMessageDao().delete(getMessageForId(id));
    }

    public static List<Message> getAllMessages(){
        return getMessageDao().loadAll();
    }

    /**
     * Loads every message row just to read its MPK, so the cost grows with the whole table; rows
     * with no MPK add null entries. saveMessages uses this list as its duplicate filter.
     */
    public static List<String> getAllMessagesMpk(){
        List<String> chatIds=new ArrayList<String>();
        List<Message> messageList=getAllMessages();
        for(Message message:messageList){
            chatIds.add(message.getMpk());
        }
        return chatIds;
    }
    
    public static Message getMessageForId(long id) {
        return getMessageDao().load(id);
    }

    public static void insertInTx(Iterable<Message> message){
        getMessageDao().insertInTx(message);
    }

    /**
     * Looked up on every call instead of cached, so each helper uses whatever session
     * MyApplication holds at that moment.
     */
    private static MessageDao getMessageDao() {
        return MyApplication.getInstance().getDaoSession().getMessageDao();
    }
    
    /**
     * Returns how many rows the chat view should load: max(20, count of rows from the oldest
     * status-not-8 message onward). It returns 20 when the chat has no such message.
     */
    public static int getPageSize(String chatId){
	Message message=null;
	int size = 20;
	// Finds the oldest message by Ts in this chat whose status is not 8.
	List<Message> messages = getMessageDao().queryBuilder().where(MessageDao.Properties.ChatId.eq(chatId),MessageDao.Properties.Status.notEq(8)).orderAsc(MessageDao.Properties.Ts).limit(1).list();
	if (null != messages && !messages.isEmpty()) {
	    message = messages.get(0);
	}
	
	if (null == message)
	    return size;
	
	// The count is taken by Id, from the found row's Id upward, even though that row was chosen by
	// Ts.
	long result = getMessageDao().queryBuilder().where(MessageDao.Properties.ChatId.eq(chatId),
		MessageDao.Properties.Id.ge(message.getId())).count();
	// For example, 35 matching rows gives 35 and 7 matching rows gives 20, so the first page
	// always reaches back to that oldest message.
	return result > size ? (int)result : size;
    }
    
    /**
     * Newest first by Ts, with Id breaking ties. offset counts rows, not pages, and every returned
     * row has already been run through convertMessage.
     */
    public static List<Message> getMessagesByPage(String chatId,int size,int offset){
		List<Message> messages = (getMessageDao().queryBuilder().where(MessageDao.Properties.ChatId.eq(chatId)).orderDesc(MessageDao.Properties.Ts,MessageDao.Properties.Id).limit(size).offset(offset).build().list());
		for (Iterator<Message> iterator = messages.iterator(); iterator.hasNext();) {
			Message message = iterator.next();
			convertMessage(message);
		}
		return messages;
    }
    
    /**
     * Fills the derived fields in place and returns the same object. The stored type must be a
     * valid MessageType ordinal, because it is used as an array index outside the try block below.
     */
    public static Message convertMessage(Message message) {
    	    // convert Integer  to enum Message.MessageType
            message.setMessageType(Message.MessageType.values()[message.getType()]);

        String mData=message.getData();
        // When data is blank, only the enum type is set and no JSON is parsed.
        if(StringUtil.isNotBlank(mData)){
            // Any parse or constructor failure inside this block is caught at the end, so the
            // message comes back with whatever fields were set before the failure.
            try{
                if(message.getMessageType()==Message.MessageType.ORD){
                    JSONObject jsonObject = new JSONObject(mData);
                    message.setOrder(new Order(jsonObject));
                } else if (message.getMessageType()==Message.MessageType.CNT){
                    JSONObject jsonObject = new JSONObject(mData);
                    message.setContact(new Contact(jsonObject));
                } else if (message.getMessageType()==Message.MessageType.APT) {
                    JSONObject jsonObject = new JSONObject(mData);
                    message.setAppoint(new Appoint(jsonObject));
                } else if (message.getMessageType() == Message.MessageType.ART) {
                    JSONObject jsonObject = new JSONObject(mData);
                    Article article = new Article(jsonObject);
                    // The article takes the message's timestamp, not one from its JSON.
                    article.setTs(message.getTs());

                    // The article pk is taken from the MPK only when Message reports the MPK type
                    // as brc; otherwise the pk parsed from the JSON stays.
                    if (Message.PkType.brc.name().equals(Message.getTypeByUserName(message.getMpk()))) {
                        article.setPK(Message.getPkByUserName(message.getMpk()));
                    }
                    message.setArticle(article);
                } else if (message.getMessageType() == Message.MessageType.VOE) {
                    JSONObject jsonObject = new JSONObject(mData);
                    message.setVoice(new Voice(jsonObject));
                    // The mask keeps bits 1–3. Status 8 or 9 gives 8, so the voice counts as read;
                    // status 10 gives 10, so it does not.
                    if ((message.getStatus() & 0xe) == 8) {
                        message.setIsVoiceRead(true);
                    }
                } else if (message.getMessageType() == Message.MessageType.GFT) {
                    JSONObject jsonObject = new JSONObject(mData);
                    message.setGift(new Gift(jsonObject));
                } else if (message.getMessageType() == Message.MessageType.FGT) {
                    JSONObject jsonObject = new JSONObject(mData);
                    message.setGift(new Gift(jsonObject));
                } else if (message.getMessageType() == Message.MessageType.TSF) {
                    JSONObject jsonObject = new JSONObject(mData);
                    message.setTransferMessage(new TransferMessage(jsonObject));
                } else if (message.getMessageType() == Message.MessageType.OTH) {
                    JSONObject jsonObject = new JSONObject(mData);
                    message.setCustomServiceMessage(new CustomService(jsonObject));
                } else if (message.getMessageType() == Message.MessageType.PIC) {
                    JSONObject jsonObject = new JSONObject(mData);
                    message.setPic(new Pic(jsonObject));
                } else if (message.getMessageType() == Message.MessageType.TXT) {
                    // optInt yields 0 when charge_amount is missing.
                    JSONObject jsonObject = new JSONObject(message.getData());
                    message.setChargeAmount(jsonObject.optInt("charge_amount"));
                } else if (message.getMessageType() == Message.MessageType.DOT) {
                    JSONObject jsonObject = new JSONObject(message.getData());
                    message.setServiceTs(jsonObject.optLong("ts"));
                    message.setDoctorHospital(jsonObject.optString("hospital_name"));
                    jsonObject.optBoolean("paid_by_price");
                    // A missing or non-boolean paid_by_price becomes false.
                    message.setPaidByPrice(jsonObject.optBoolean("paid_by_price", false));
                    message.setPrice(jsonObject.optInt("price"));
                    message.setGiftAmount(jsonObject.optInt("gift_amount"));
                    message.setUrl(jsonObject.optString("purchase_url"));
                    message.setServiceName(jsonObject.optString("service_name"));
                } else if (message.getMessageType() == Message.MessageType.EXF) {
                    JSONObject jsonObject = new JSONObject(message.getData());
                    message.setPatientName(jsonObject.optString("patient_name"));
                    message.setDoctorDepartment(jsonObject.optString("department_name"));
                    message.setPrice(jsonObject.optInt("final_fee"));
                    message.setUrl(jsonObject.optString("order_detail_url"));
                } else if (message.getMessageType() == Message.MessageType.IPL) {
                    JSONObject jsonObject = new JSONObject(message.getData());
                    message.setTemplatePk(jsonObject.optLong("pk"));
                    message.setTemplateUrl(jsonObject.optString("url"));
                    message.setTemplateTitle(jsonObject.optString("title"));
                } else if (message.getMessageType() == Message.MessageType.MDT) {
                    JSONObject jsonObject = new JSONObject(message.getData());
                    message.setDoctorName(jsonObject.optString("doctor_name"));
                    message.setDoctorTitle(jsonObject.optString("doctor_title"));
                    message.setUrl(jsonObject.optString("url"));
                } else if (message.getMessageType() == Message.MessageType.REM) {
                    JSONObject jsonObject = new JSONObject(message.getData());
                    message.setRecommendImgUrl(jsonObject.optString("pic_url"));
                    message.setUrl(jsonObject.optString("url"));
                    message.setRecommendTitle(jsonObject.optString("title"));
                    message.setRecommendDesc(jsonObject.optString("description"));

                    // The type is trimmed and upper-cased before comparison, so " shop" matches
                    // SHOP; any other value, including an empty one, becomes NONE.
                    if (Message.CouponType.DOC.name().equals(jsonObject.optString("type").trim().toUpperCase())) {
                        message.setCouponType(Message.CouponType.DOC);
                    } else if (Message.CouponType.SHOP.name().equals(jsonObject.optString("type").trim().toUpperCase())) {
                        message.setCouponType(Message.CouponType.SHOP);
                    } else {
                        message.setCouponType(Message.CouponType.NONE);
                    }
                } else if (message.getMessageType() == Message.MessageType.RPM) {
                    JSONObject jsonObject = new JSONObject(message.getData());
                    message.setRecommendImgUrl(jsonObject.optString("pic_url"));
                    message.setUrl(jsonObject.optString("url"));
                    message.setRecommendTitle(jsonObject.optString("title"));
                    message.setRecommendDesc(jsonObject.optString("description"));

                    if (Message.CouponType.DOC.name().equals(jsonObject.optString("type").trim().toUpperCase())) {
                        message.setCouponType(Message.CouponType.DOC);
                    } else if (Message.CouponType.SHOP.name().equals(jsonObject.optString("type").trim().toUpperCase())) {
                        message.setCouponType(Message.CouponType.SHOP);
                    } else {
                        message.setCouponType(Message.CouponType.NONE);
                    }
                }else if(message.getMessageType() == Message.MessageType.PHN){
                    JSONObject jsonObject=new JSONObject(message.getData());
                    message.setServiceDesc(jsonObject.optString("description"));
                    message.setUrl(jsonObject.optString("url"));
                }else if(message.getMessageType() == Message.MessageType.VDO){
                    JSONObject jsonObject=new JSONObject(message.getData());
                    message.setServiceDesc(jsonObject.optString("description"));
                    message.setUrl(jsonObject.optString("url"));
                }
            }catch (Exception e){
                // The exception is logged and not rethrown.
                LogWrapper.getInstance().e("",e);
            }
        }

        return message;
    }

    /**
     * Marks every row whose MPK column equals the argument with status 8, the value the badge
     * count treats as read. It goes through raw SQL rather than through entities.
     */
    public static void setRead(String fromChatId) {
        ContentValues cv = new ContentValues();
        cv.put("STATUS", 8);
        getMessageDao().getDatabase().update("MESSAGE", cv,
                "MPK=?",
                new String[]{fromChatId});
    }

    public static long saveMessage(Message message) {
        return saveMessage(message, false);
    }

    /**
     * Returns the message's row id. The conversation is always rewritten with this message as its
     * latest and with its badge and new-message flag reset, because the caller is showing this
     * chat.
     */
    public static long saveMessage(Message message, boolean clearDraftText) {
        long _id = insertOrUpdate(message);
        // The chat id is set again on the fetched conversation, so it is filled in whatever object
        // the lookup returns.
        Conversation localConversation = ConversationRepository.getConversationForChatId(message.getChatId());
        localConversation.setChatId(message.getChatId());
        localConversation.setMessageText(message.getText());
        localConversation.setMessageTs(message.getTs());
        localConversation.setBadgeNum(0);
        localConversation.setHasNewMessage(false);
        // The draft is cleared only on request; otherwise the stored draft text is kept.
        if (clearDraftText) {
            localConversation.setDraftText("");
        }
        ConversationRepository.insertOrUpdate(localConversation);
        return _id;
    }

    /**
     * Only PIC-type rows, matched by the enum ordinal stored in Type, oldest first; each becomes a
     * Pic built from the raw row without convertMessage.
     */
    public static List<Pic>  getMessagePics(String toId) {
        List<Message> messages = getMessageDao().queryBuilder().where(
                MessageDao.Properties.ChatId.eq(toId), MessageDao.Properties.Type.eq( Message.MessageType.PIC.ordinal()))
                .orderAsc(MessageDao.Properties.Ts).build().list();
        List<Pic>picUrls = new ArrayList<Pic>();
        if (messages != null) {
            for (Message message : messages) {
                picUrls.add(new Pic(message));
            }
        }
        return picUrls;
    }

    /**
     * True when at least one message row exists for the chat id.
     */
    public static boolean hasConversation(String chatId) {
        Message message = getMessageDao().queryBuilder().where(
                MessageDao.Properties.ChatId.eq(chatId)).limit(1).build().unique();
        return message == null ? false : true;
    }
    /**
     * True when the patient has sent this chat any message other than a gift.
     */
    public static boolean hasSendMessages(String chatId) {
        boolean hasSendMessages = true;

        // 患者在该会话中发过礼物以外的消息
        long count = getMessageDao().queryBuilder().where(
                MessageDao.Properties.FromUser.eq(Message.combinationPatientType()),
                MessageDao.Properties.ChatId.eq(chatId),
                MessageDao.Properties.Type.notEq(Message.MessageType.GFT.ordinal()))
                .limit(1).count();
        // A count of zero is the only case that returns false.
        if (count == 0) {
            hasSendMessages = false;
        }

        return hasSendMessages;
    }

    /**
     * Stores a server batch and always returns true. updateConversation controls whether
     * conversation rows are touched, and isDownload marks new rows with status 8 so they do not
     * add to the unread badge.
     */
    public static boolean saveMessages(JSONArray msgs, boolean updateConversation, boolean isDownload) {
        if (null != msgs) {
            // 获取本地拉下来的所有的msg的mpk
            List<String> mpks = getAllMessagesMpk();
            // 本地已有会话的chatId
            List<String> localChatIds = ConversationRepository.getAllChatIds();
            // Keeps the newest incoming message per chat id; it is filled only when
            // updateConversation is set.
            Map<String, Message> localMessages = new HashMap<String, Message>();

            List<Message> allMessageList = new ArrayList<Message>();
            int len = msgs.length();
            // Stays empty for an empty array, so the acknowledgement then carries length 0 and an
            // empty MPK.
            String lastMpk = "";
            boolean hasReturnedGift = false;
            for (int i = 0; i < len; i++) {
                JSONObject json = msgs.optJSONObject(i);
                Message message = new Message(json, false);
                try {
                    if (StringUtil.isNotBlank(message.getData())) {
                        JSONObject jsonObject = new JSONObject(message.getData());
                        // This check runs before the duplicate filter, so a returned gift in an
                        // already stored message still triggers the gift refresh.
                        if (Gift.GiftType.RETURNED.getStatus().equals(jsonObject.optString("gift_transaction_status"))) {
                        	hasReturnedGift = true;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The acknowledgement uses the last array element's MPK even when that element is
                // a duplicate and is not stored.
                if (i == len - 1) {
                    lastMpk = message.getMpk();
                }

                // 如果mpks中包含有此条消息则不保存
                if (!mpks.contains(message.getMpk())) {
                	if (isDownload) {
                		message.setStatus(8);
                	}
                    allMessageList.add(message);
                    if (updateConversation) {
                        // 如果localMessages中已经有该chatId的message了，则比较存放localMessages中message和此条message的时间，
                        if (localMessages.containsKey(message.getChatId())) {
                            // 如果放入Message比此条Message的时间早或者一样，则放入此条
                            Message tempMessage = localMessages.get(message.getChatId());
                            // On equal timestamps the later array entry wins. For example, chat A
                            // at ts 100 and then another at ts 100 keeps the second one.
                            if (message.getTs() > tempMessage.getTs()
                                    ||message.getTs()==tempMessage.getTs()) {
                                localMessages.put(message.getChatId(), message);
                            }
                        } else {
                            // 如果localMessages中不包含此条消息的chatId的消息，则直接向localMessages中放入信息
                            localMessages.put(message.getChatId(), message);
                        }
                    }
                }
            }

            // The gift summary is requested at most once per batch, however many returned gifts
            // the batch holds.
            if (hasReturnedGift) {
            	//有礼物好运返回，去服务端取最新的礼物信息
            	KKHHttpRepository.getGiftSummary();
            }
            
            // All new rows go in one transaction; nothing is inserted when every entry was a
            // duplicate.
            if (!allMessageList.isEmpty()) {
                insertInTx(allMessageList);
            }
            // Sent after the insert, with the full array length including skipped duplicates.
            KKHHttpRepository.ackMessage(len, lastMpk);
            

            if (updateConversation) {
                Iterator<Map.Entry<String, Message>> iterator = localMessages.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, Message> entry = iterator.next();
                    Message message = entry.getValue();
                    // Chats that already had a conversation before the call get a column update;
                    // new chats get a conversation built from their newest message.
                    if (localChatIds.contains(message.getChatId())) {
                        ConversationRepository.update(message.getChatId(), ConversationRepository.convertMessageToContentValues(message));
                    } else {
                        ConversationRepository.insertOrUpdate(message);
                    }
                }
            }
        }
        return true;
    }
    
    /**
     * Counts the chat's rows whose status is not 8; returns 0 if the query step throws, and always
     * closes the cursor.
     */
    public static int getBadgeNumByChatId(String chatId) {
        int badgeNum = 0;
        String queryBadgeNum = "SELECT COUNT(*) FROM MESSAGE WHERE CHAT_ID = ? AND STATUS != 8;";
        Cursor cursor = getMessageDao().getDatabase().rawQuery(queryBadgeNum, new String[]{String.valueOf(chatId)});
        try {
            if (cursor.moveToNext()) {
                badgeNum = cursor.getInt(0);
            }
        } catch (Exception e) {
            LogWrapper.getInstance().e("", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return badgeNum;
    }
    
    /**
     * Counts messages whose FromUser equals the value Message.combinationDoctorType builds for
     * this doctor id.
     */
    public static long getCountFromTypeIsDoctor(long doctorId) {
	return getMessageDao().queryBuilder().where(MessageDao.Properties.FromUser.eq(Message.combinationDoctorType(doctorId))).count();
    }
    
    /**
     * Removes every row that has no MPK.
     */
    public static void deleteLocalMessage() {
        getMessageDao().getDatabase().delete("MESSAGE", "MPK IS NULL", null);
    }

    /**
     * Rebuilds the message table in the current schema. It reads the listed columns from the old
     * table into Message objects, drops and recreates the table on the given db, then reinserts
     * the rows through the session DAO.
     */
    public static void transferDBDataForGroupChat(SQLiteDatabase db) {
        String sql = "SELECT PK,STATUS,TEXT,PIC_URL,PIC_THUMBNAIL_URL," +
                "FROM_TYPE,FROM_ID,TO_ID,TYPE,SOURCE_TYPE,TS,IS_VOICE_READ,DATA " +
                "FROM " + "MESSAGE";

        Cursor cursor = null;
        List<Message> messages = new ArrayList<>();
        try {
            // If reading throws partway, the rows read so far are kept and the rest are not
            // reinserted, because the drop below still runs.
            cursor = db.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                Message message = new Message(cursor);
                messages.add(message);
            }
        } catch (Exception e) {
            LogWrapper.getInstance().e(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Must come after the cursor is closed and the rows are held in memory, since dropping the
        // table discards the originals.
        MessageDao.dropTable(db, true);
        MessageDao.createTable(db, true);
        insertInTx(messages);
    }
    
    /**
     * Returns the numeric part after the first underscore in the MPK of the chat's oldest message
     * by Ts, or 0 when there is no message. For example, an MPK of "abc_1234" gives 1234.
     */
    public static long getEarliestMessagePk(String chatId) {
        Message message=getMessageDao().queryBuilder().where(MessageDao.Properties.ChatId.eq(chatId)).orderAsc(MessageDao.Properties.Ts).limit(1).build().unique();
        long result = 0L;
        if (message != null) {
            String[] array = (message.getMpk() == null ? "" : message.getMpk()).split("_");
            // An MPK with no underscore, or a null MPK, gives 0 with no fallback to later rows.
            if (array.length > 1) {
                try {
                    return Long.valueOf(array[1]);
                } catch (Exception e) {
                    // A non-numeric second part, as in "abc_x", moves on to the next row with a
                    // larger Id.
                    result = getEarliestMessagePk(chatId, message.getId());
                }
            }
        }
        return result;
    }

    /**
     * Same parsing as above, limited to rows whose Id is greater than id. Each retry raises that
     * bound, so the recursion ends when no later row exists.
     */
    private static long getEarliestMessagePk(String chatId,long id) {
        Message message=getMessageDao().queryBuilder().where(MessageDao.Properties.ChatId.eq(chatId),MessageDao.Properties.Id.gt(id)).orderAsc(MessageDao.Properties.Ts).limit(1).build().unique();
        long result = 0L;
        if (message != null) {
            String[] array = (message.getMpk() == null ? "" : message.getMpk()).split("_");
            if (array.length > 1) {
                try {
                    return  Long.valueOf(array[1]);
                } catch (Exception e) {
                    result = getEarliestMessagePk(chatId, message.getId());
                }
            }
        }
        return result;
    }
}
