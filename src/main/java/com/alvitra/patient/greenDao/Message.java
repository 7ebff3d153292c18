/*
 * Holds one chat message and builds it either from a server JSON object or from a local database
 * cursor, writing each participant as a "type_pk" string such as "doc_5" or "pat_7". Both paths
 * set the numeric type to the ordinal of MessageType, set status, and pick chatId from the sender
 * and recipient. The JSON paths then pass the finished message to
 * MessageRepository.convertMessage. The cursor path instead rebuilds picture data with image
 * dimensions and marks unread voice messages as received. Static helpers build and split the
 * "type_pk" strings used throughout.
 */
package com.alvitra.patient.greenDao;

import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.webkit.URLUtil;

import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.greenDao.repository.MessageRepository;
import com.alvitra.patient.model.Appoint;
import com.alvitra.patient.model.Article;
import com.alvitra.patient.model.Contact;
import com.alvitra.patient.model.CustomService;
import com.alvitra.patient.model.Gift;
import com.alvitra.patient.model.Order;
import com.alvitra.patient.model.Pic;
import com.alvitra.patient.model.TransferMessage;
import com.alvitra.patient.model.Voice;
import com.alvitra.patient.utility.DisplayUtil;
import com.alvitra.patient.utility.FileUtil;
import com.alvitra.patient.utility.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Message{
	private Long id;
	
	/**
	 * Parsed from the JSON "type" string or looked up from the stored ordinal; UNK stands in for
	 * any string that is not a constant name.
	 */
	private MessageType messageType;
	private String actualSender;
	private String fromUser;
	private String toUser;
	/**
	 * Message key; the cursor path builds it as "msg_<PK>" or "brc_<PK>".
	 */
	private String mpk;
	/**
	 * Bit flags from the *_MASK constants; 0 (DRAFT_MASK) means no bit is set.
	 */
	private Integer status;
	private String text;
	/**
	 * Ordinal of messageType, kept as the integer form that is persisted and read back.
	 */
	private Integer type;
	private long ts;
	/**
	 * Key of the conversation this message belongs to, copied from fromUser or toUser.
	 */
	private String chatId;
	private boolean isVoiceRead;
	/**
	 * Raw payload string; for PIC messages read from a cursor it is replaced by a JSON object with
	 * pic, pic_thumbnail, width and height.
	 */
	private String data;
	private Order order;
	private Contact contact;
	private Appoint appoint;
	private Article article;
	private Pic pic;
	private Voice voice;
	private TransferMessage transferMessage;
	private CustomService customServiceMessage;
	private GroupMember groupMember;
	private Gift gift;
	private String doctorHospital;
	private String doctorDepartment;
	private String serviceName;
	private String doctorName;
	private String doctorTitle;
	private String serviceUrl;
	private String url;
	private String patientName;
	private long serviceTs;
	private String templateUrl;
	private long templatePk;
	private String templateTitle;
	private boolean paidByPrice;
	private int giftAmount;
	private int price;
	private CouponType couponType;
	private int chargeAmount;
	private String recommendTitle;
	private String recommendDesc;
	private String recommendImgUrl;
	private String serviceDesc;
	
	public final static String MESSAGE_PK_SAVE_LOCAL = "loc_0";
	public final static String FAILED_MPK = "fed_0";
	
	public static enum SourceType {	dm, bc }
	public static enum PkType {	msg, brc, grs }
	public static enum UserType { doc, pat, grp, dur, grm, not }
	/**
	 * Ordinals are stored in the type column and mapped back with values()[type], so new constants
	 * may only be appended at the end; inserting or reordering would change the meaning of every
	 * stored type (PIC is 1, UNK is 6, VOE is 8).
	 */
	public static enum MessageType { TXT, PIC, AUD, CNT, ORD, APT, UNK, ART, VOE, GFT, TSF, CSR, OTH, SYS, DJM, FGT, VDO, UFH, DOT, EXF, IPL, MDT, REM, PHN, RPM }
	public static enum CouponType { SHOP, DOC, NONE }
 	
	public static final int DRAFT_MASK = 0;
	public static final int SENT_MASK = 2;
	public static final int RECEIVED_MASK = 4;
	public static final int READ_MASK = 8;
	/**
	 * 2 + 4 + 8 = 14, every status bit set.
	 */
	public static final int ALL_STATUS_MASK = SENT_MASK+RECEIVED_MASK+READ_MASK;
	
	public Message() {
	}

	public Message(Long id) {
		this.id = id;
	}

	public Message(Long id, String actualSender, String fromUser, String toUser,
			String mpk, Integer type, Integer status, String data, long timeStamp, String chatId,
			String text) {
		super();
		this.id = id;
		this.actualSender = actualSender;
		this.fromUser = fromUser;
		this.toUser = toUser;
		this.mpk = mpk;
		this.type = type;
		this.status = status;
		this.data = data;
		this.ts = timeStamp;
		this.chatId = chatId;
		this.text = text;
	}
	
	//Parses a message from JSON and converts it
	public Message(JSONObject o) {
		// optString returns "" for a missing key, which valueOf rejects, so an absent or
		// unrecognised type falls to UNK.
		try {
			messageType = Enum.valueOf(MessageType.class, o.optString("type"));
		}catch (Exception e) {
			messageType = MessageType.UNK;
		}
		type = messageType.ordinal();
		this.status = DRAFT_MASK;
		this.actualSender = o.optString("actual_sender");
		this.fromUser = o.optString("from_user");
		this.toUser = o.optString("to_user");
		this.mpk = o.optString("mpk");
		this.text = o.optString("text");
		this.ts = o.optLong("ts");
		this.data = o.optString("data");
		// Needs fromUser and toUser assigned first, and runs before convertMessage so that method
		// already sees chatId.
		setChatIdByFromUser();
		MessageRepository.convertMessage(this);
	}
	
	/**
	 *  
	 * @param o
	 * @param needProcess whether the message is passed to MessageRepository.convertMessage
	 */
	public Message(JSONObject o, boolean needProcess) {
		this.status = DRAFT_MASK;
		// Gift parsing shares this try, so data that is not a JSON object also drops the type to
		// UNK; when the type itself is unknown, data stays null because its assignment is skipped.
		try {
			messageType = Enum.valueOf(MessageType.class, o.optString("type"));
			data = o.optString("data");
			if (StringUtil.isNotBlank(data)) {
				gift = new Gift(new JSONObject(data));
			}
		}catch (Exception e) {
			messageType = MessageType.UNK;
		}
		type = messageType.ordinal();
		this.actualSender = o.optString("actual_sender");
		this.fromUser = o.optString("from_user");
		this.toUser = o.optString("to_user");
		this.mpk = o.optString("mpk");
		this.text = o.optString("text");
		this.ts = o.optLong("ts");
		setChatIdByFromUser();
		if (needProcess) {
			MessageRepository.convertMessage(this);
		}
	}
	
	/**
	 * Chooses the conversation key from the prefix before the first "_": a sender "pat_7" gives
	 * chatId = toUser, any other sender such as "doc_5" gives chatId = fromUser; a blank fromUser
	 * leaves chatId unchanged.
	 */
	private void setChatIdByFromUser() {
		if(!StringUtil.isBlank(fromUser)){
			String []result = fromUser.split("_");
			if (UserType.pat.name().equals(result[0])) {
				chatId = toUser;
			} else {
				chatId = fromUser;
			}
		}
	}
	
	//Convert from cursor
	public Message(Cursor cursor){
		ts = cursor.getLong(cursor.getColumnIndex("TS"));
		text = cursor.getString(cursor.getColumnIndex("TEXT"));
		String sourceType = cursor.getString(cursor.getColumnIndex("SOURCE_TYPE"));
		// Source "bc" yields "brc_<PK>" and anything else "msg_<PK>", so PK 42 from a non-bc row
		// gives "msg_42".
		if (SourceType.bc.name().equals(sourceType)) {
			mpk = combinationChatId(PkType.brc.name(), cursor.getLong(cursor.getColumnIndex("PK")));	
		} else {
			mpk = combinationChatId(PkType.msg.name(), cursor.getLong(cursor.getColumnIndex("PK")));
		}
		String fromType = cursor.getString(cursor.getColumnIndex("FROM_TYPE"));
		long fromId = cursor.getLong(cursor.getColumnIndex("FROM_ID"));
		long toId = cursor.getLong(cursor.getColumnIndex("TO_ID"));
		// Only a "doc" sender (any case) is treated as the doctor; every other FROM_TYPE is taken
		// as the current patient, whose side always comes from Patient.getPK() rather than a
		// stored id. Either way chatId ends up as the "doc_<id>" string.
		if(UserType.doc.name().equalsIgnoreCase(fromType)){
			fromUser = combinationDoctorType(fromId);
			toUser = combinationPatientType();
			chatId = fromUser;
		}else{
			fromUser = combinationPatientType();
			toUser = combinationDoctorType(toId);
			chatId = toUser;
		}
		actualSender = fromUser;
		type = cursor.getInt(cursor.getColumnIndex("TYPE")); 
		// A stored TYPE past the last MessageType constant throws ArrayIndexOutOfBoundsException
		// here.
		this.messageType = MessageType.values()[type];
		status = cursor.getInt(cursor.getColumnIndex("STATUS"));
		boolean isVoiceRead;
		// Stored as a short: 0 means unread, any other value means read.
		if (cursor.getShort(cursor.getColumnIndex("IS_VOICE_READ")) == 0){
			isVoiceRead = false;
		} else {
			isVoiceRead = true;
		}
		this.isVoiceRead = isVoiceRead;
		data = cursor.getString(cursor.getColumnIndex("DATA"));
		String picUrl = cursor.getString(cursor.getColumnIndex("PIC_URL"));
		String picThumbnailUrl = cursor.getString(cursor.getColumnIndex("PIC_THUMBNAIL_URL"));
		// Rebuilds data for pictures so it always carries pic and pic_thumbnail, plus width and
		// height when they can be found.
		if (MessageType.PIC == messageType) {
			JSONObject jSONObject = new JSONObject();
			try {
				jSONObject.put("pic", picUrl);
				jSONObject.put("pic_thumbnail", picThumbnailUrl);
				// Remote images take their dimensions from thumb_size in the previous data; if
				// thumb_size is missing, width and height are left out.
				if (URLUtil.isNetworkUrl(picUrl)) {
					if(StringUtil.isNotBlank(data)){
						JSONObject picObject = new JSONObject(data);
						JSONObject thumbSize = picObject.optJSONObject("thumb_size");
						if (thumbSize != null) {
							jSONObject.put("width", thumbSize.optInt("width"));
							jSONObject.put("height", thumbSize.optInt("height"));
						}
					}
				} else {
					BitmapFactory.Options bmOptions = new BitmapFactory.Options();
					// Makes decodeFile read only the header into outWidth/outHeight without
					// allocating pixels.
					bmOptions.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(FileUtil.getLocalFilePath(picUrl), bmOptions);
					int width = bmOptions.outWidth;
					int height = bmOptions.outHeight;
					// Dimensions are stored in dip rather than raw pixels, converted through
					// DisplayUtil.px2dip.
					width = DisplayUtil.px2dip(width);
					height = DisplayUtil.px2dip(height);
					jSONObject.put("width", width);
					jSONObject.put("height", height);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			data = jSONObject.toString();
		} else if (MessageType.VOE == messageType && !isVoiceRead) {
			status = RECEIVED_MASK;
		}
	}
	
	/**
	 * Formats a doctor id as "doc_<id>", so 5 gives "doc_5".
	 */
	public static String combinationDoctorType(long doctorType){
 		return UserType.doc + "_" + doctorType;
 	}
	
	/**
	 * Joins prefix and id with "_"; a null id gives "<type>_null" through string concatenation.
	 */
	public static String combinationChatId(String type, Long chatId){
 		return type + "_" + chatId;
 	}
	
	/**
	 * Current patient as "pat_<pk>", read from Patient.getPK() on each call.
	 */
	public static String combinationPatientType(){
 		return UserType.pat + "_" + Patient.getPK();
 	}
	
	/**
	 * Prefix before the first "_": "doc_5" gives "doc", blank input gives "", and a name without
	 * "_" comes back whole.
	 */
	public static String getTypeByUserName(String username) {
		return StringUtil.isBlank(username) ? "" : username.split("_")[0];
	}

	/**
	 * Numeric part of a "type_pk" name, so "doc_5" gives 5; blank input, a name that does not
	 * split into exactly two parts such as "a_b_c", or a non-numeric part such as "doc_x" all give
	 * 0.
	 */
	public static long getPkByUserName(String useName){
		long pk = 0;
		if (!StringUtil.isBlank(useName)) {
			String [] result = useName.split("_");
			if(result.length == 2){
				try {
					pk = Long.valueOf(result[1]);
				}catch (Exception e) {
				}
			}
		}
		return pk;
	}
 	
	/**
	 * Parses each element with the processing JSON constructor, so convertMessage runs once per
	 * message; a null array gives an empty list. Elements must be objects, since optJSONObject
	 * returns null for others and the constructor dereferences its argument.
	 */
	public static List<Message> getMessageList(JSONArray array){
		List<Message> messageList = new ArrayList<Message>();
		if (array != null) {
			for (int i = 0; i<array.length(); i++) {
				JSONObject object = array.optJSONObject(i);
				Message message = new Message(object);
				messageList.add(message);
			}
		}
		return messageList;
	}
	
	public MessageType getMessageType() {
		return messageType;
	}
	public void setMessageType(MessageType messageType) {
		this.messageType = messageType;
	}
	public Pic getPic() {
		// Never returns null: without a pic it returns a fresh Pic built from an empty object,
		// which is not stored in the field, so changes to it are lost.
		return pic == null ? new Pic(new JSONObject()) : pic;
	}
	public void setPic(Pic pic) {
		this.pic = pic;
	}
	public GroupMember getGroupMember() {
		return groupMember;
	}
	public void setGroupMember(GroupMember groupMember) {
		this.groupMember = groupMember;
	}
	public int getChargeAmount() {
		return chargeAmount;
	}
	public void setChargeAmount(int chargeAmount) {
		this.chargeAmount = chargeAmount;
	}
	
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getActualSender() {
		return actualSender;
	}

	public void setActualSender(String actualSender) {
		this.actualSender = actualSender;
	}

	public String getFromUser() {
		return fromUser;
	}

	public void setFromUser(String fromUser) {
		this.fromUser = fromUser;
	}

	public String getToUser() {
		return toUser;
	}

	public void setToUser(String toUser) {
		this.toUser = toUser;
	}

	public String getMpk() {
		return mpk;
	}

	public void setMpk(String mpk) {
		this.mpk = mpk;
	}

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	public long getTs() {
		return ts;
	}

	public void setTs(long timeStamp) {
		this.ts = timeStamp;
	}

	public String getChatId() {
		return chatId;
	}

	public void setChatId(String chatId) {
		this.chatId = chatId;
	}

	public boolean getIsVoiceRead() {
		return isVoiceRead;
	}

	public void setIsVoiceRead(boolean isVoiceRead) {
		this.isVoiceRead = isVoiceRead;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public Order getOrder() {
		return order;
	}

	public void setOrder(Order order) {
		this.order = order;
	}

	public Contact getContact() {
		return contact;
	}

	public void setContact(Contact contact) {
		this.contact = contact;
	}

	public Appoint getAppoint() {
		return appoint;
	}

	public void setAppoint(Appoint appoint) {
		this.appoint = appoint;
	}

	public Article getArticle() {
		return article;
	}

	public void setArticle(Article article) {
		this.article = article;
	}

	public Voice getVoice() {
		return voice;
	}

	public void setVoice(Voice voice) {
		this.voice = voice;
	}

	public Gift getGift() {
		return gift;
	}

	public void setGift(Gift gift) {
		this.gift = gift;
	}

	public TransferMessage getTransferMessage() {
		return transferMessage;
	}

	public void setTransferMessage(TransferMessage transferMessage) {
		this.transferMessage = transferMessage;
	}

	public CustomService getCustomServiceMessage() {
		return customServiceMessage;
	}

	public void setCustomServiceMessage(CustomService customServiceMessage) {
		this.customServiceMessage = customServiceMessage;
	}

	public String getDoctorHospital() {
		return doctorHospital;
	}

	public void setDoctorHospital(String doctorHospital) {
		this.doctorHospital = doctorHospital;
	}

	public String getDoctorDepartment() {
		return doctorDepartment;
	}

	public void setDoctorDepartment(String doctorDepartment) {
		this.doctorDepartment = doctorDepartment;
	}

	public boolean isPaidByPrice() {
		return paidByPrice;
	}

	public void setPaidByPrice(boolean paidByPrice) {
		this.paidByPrice = paidByPrice;
	}

	public int getGiftAmount() {
		return giftAmount;
	}

	public void setGiftAmount(int giftAmount) {
		this.giftAmount = giftAmount;
	}

	public int getPrice() {
		return price;
	}

	public void setPrice(int price) {
		this.price = price;
	}

	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}

	public String getPatientName() {
		return patientName;
	}

	public void setPatientName(String patientName) {
		this.patientName = patientName;
	}
	public String getServiceName() {
		return serviceName;
	}
	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}
	public long getServiceTs() {
		return serviceTs;
	}
	public void setServiceTs(long serviceTs) {
		this.serviceTs = serviceTs;
	}
	public String getTemplateUrl() {
		return templateUrl;
	}
	public void setTemplateUrl(String templateUrl) {
		this.templateUrl = templateUrl;
	}
	public long getTemplatePk() {
		return templatePk;
	}
	public void setTemplatePk(long templatePk) {
		this.templatePk = templatePk;
	}
	public String getTemplateTitle() {
		return templateTitle;
	}
	public void setTemplateTitle(String templateTitle) {
		this.templateTitle = templateTitle;
	}

	public String getDoctorName() {
		return doctorName;
	}

	public void setDoctorName(String doctorName) {
		this.doctorName = doctorName;
	}

	public String getDoctorTitle() {
		return doctorTitle;
	}

	public void setDoctorTitle(String doctorTitle) {
		this.doctorTitle = doctorTitle;
	}
	
	public String getRecommendTitle() {
		return recommendTitle;
	}

	public void setRecommendTitle(String recommendTitle) {
		this.recommendTitle = recommendTitle;
	}

	public String getRecommendDesc() {
		return recommendDesc;
	}

	public void setRecommendDesc(String recommendDesc) {
		this.recommendDesc = recommendDesc;
	}

	public String getRecommendImgUrl() {
		return recommendImgUrl;
	}

	public void setRecommendImgUrl(String recommendImgUrl) {
		this.recommendImgUrl = recommendImgUrl;
	}

	public String getServiceDesc() {
		return serviceDesc;
	}

	public void setServiceDesc(String serviceDesc) {
		this.serviceDesc = serviceDesc;
	}

	public String getServiceUrl() {
		return serviceUrl;
	}

	public void setServiceUrl(String serviceUrl) {
		this.serviceUrl = serviceUrl;
	}

	public CouponType getCouponType() {
		return couponType;
	}

	public void setCouponType(CouponType couponType) {
		this.couponType = couponType;
	}

	
	
}
