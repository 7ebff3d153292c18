/*
 * Holds the relative request paths the patient app uses for its HTTP calls, plus the host value
 * those paths are meant to sit under. Every member is a public static final String, and callers
 * read the values directly. Paths that contain printf-style placeholders (%d or %s) are templates
 * that must be filled before use; with String.format, PATIENT_DETAIL and 42 give "patients/42/".
 * Only URL_HOST is computed at run time; every other member is a string literal.
 */
package com.alvitra.patient.http;

import com.alvitra.patient.MyApplication;

/**
 * Each path member is a compile-time constant, so javac copies its text into the classes that
 * reference it. Reading such a path therefore does not initialise this class; only reading
 * URL_HOST does. After a path value changes, any classes that use it must be recompiled or they
 * keep the old text.
 */
public class URLRepository {

	/**
	 * Read once, when this class is initialised, from the urlhost field of the application
	 * instance. That instance must already be set up at that moment. The value is then fixed, so
	 * later changes to urlhost are not seen here.
	 */
	public static final String URL_HOST        = MyApplication.getInstance().urlhost;
	
	public static final String LOGIN                       = "patients/verpwd/";
	public static final String DOCTOR_SEARCH_GENERAL       = "doctors/search/general/";
	public static final String GET_AUTOCOMPLETE_GENERAL    = "autocomplete/general/";
	/**
	 * The %s placeholder takes any object through its toString. A text key or a number both fill
	 * the segment, for example "dynamictext/about/".
	 */
	public static final String DYNAMIC_TEXT                = "dynamictext/%s/";
	public static final String THIRD_PARTY_LOGIN           = "patients/thirdpartylogin/";
	/**
	 * This path differs from THIRD_PARTY_LOGIN, so changing one leaves the other untouched.
	 */
	public static final String THIRD_PARTY_LOGIN_V2        = "patients/thirdpartyid/";	
	/**
	 * With String.format, %d accepts only integral values such as int, long or Integer. A String
	 * argument throws IllegalFormatConversionException instead of producing a path.
	 */
	public static final String THIRD_PARTY_SUBMIT          = "patients/%d/thirdparty_verpwd/";	
	public static final String THIRD_PARTY_GET_VERIFICATION_CODE = "patients/%d/thirdparty_genpwd/";
	
	//for patients
	public static final String PATIENT_REGIONS             = "patientregions/";
	/**
	 * The two %d placeholders are filled in argument order. The first value lands after
	 * from_users/ and the second after to_users/, so 3 and 8 give
	 * "messages/from_users/3/to_users/8/history/".
	 */
	public static final String PATIENT_MESSAGE_HISTORY     = "messages/from_users/%d/to_users/%d/history/";
	public static final String PATIENT_DETAIL              = "patients/%d/";
	public static final String PATIENT_LOGOUT              = "patients/%d/logout/";
	public static final String PATIENT_FOLLOWINGS          = "patients/%d/followings/";
	public static final String PATIENT_REDEEM              = "patients/%d/redeem/";
	public static final String PATIENT_FAMILY_MEMBERS      = "patients/%d/family_members/";
	public static final String PATIENT_ADDRESSES           = "patients/%d/addresses/";
	public static final String PATIENT_ADDRESSES_ADD       = "patients/%d/addresses/add/";
	/**
	 * The placeholder sits directly under addresses/ rather than under a patients/%d/ prefix,
	 * unlike the two address paths above it.
	 */
	public static final String PATIENT_ADDRESSES_DELETE    = "addresses/%d/delete/";
	/**
	 * Two placeholders: the first value follows patients/ and the second follows family_members/.
	 * Swapping the arguments silently builds a different path rather than failing.
	 */
	public static final String EDIT_FAMILY_MEMBERS         = "patients/%d/family_members/%d/edit/";
	public static final String DELETE_FAMILY_MEMBERS       = "patients/%d/family_members/%d/delete/";
	/**
	 * This one uses %s where its edit and delete siblings use %d. A numeric id or its string form
	 * both work here, but a string would fail in those two.
	 */
	public static final String CREATE_FAMILY_MEMBERS       = "patients/%s/family_members/create/";
	public static final String PATIENT_STATUS              = "patients/%d/accountstatus/";
	public static final String PATIENT_TODO_LIST           = "patients/%d/todos/";
	public static final String PATIENT_UPDATE_TOKEN        = "patients/%d/updatetoken/";
	public static final String PATIENTS_ACK_MESSAGE        = "patients/%d/ack_messages/";
	public static final String PATIENTS_MESSAGES_V2        = "patients/%d/messages/v2/";
	public static final String PATIENTS_ADD_MESSAGE        = "patients/%d/add_message/";
	public static final String PATIENT_CONVERSATION_MESSAGE = "patients/%d/messages/";
	public static final String POST_PATEINTS_SEND_URGENT_MSG = "patients/%d/messages/send_urgent_msg/";
	public static final String CONVERSATION_DUTYROOM_ITEM  = "patients/%d/duty_office/messages/latest/";
	public static final String UPDATER_PATIENT_PROFILE     = "patients/%d/update/";
	public static final String UPLOAD_PATIENT_PIC          = "patients/%d/uploadheaderpic/";
	public static final String WECHAT_LOGIN                = "wxlogin/wxuserinfo/";
	public static final String BIND_WECHAT                 = "patients/%d/bind_thirdparty/";
	public static final String GRAB_WECHAT                 = "patients/%d/compete_thirdparty/";
	/**
	 * The patient value comes first and the custom_services value second, for example 5 and 2 give
	 * "patients/5/custom_services/2/apply/".
	 */
	public static final String APPLY_FOR_CUSTOM_SERVICE    = "patients/%d/custom_services/%d/apply/";
	public static final String CUSTOM_SERVICE_DETAIL       = "custom_service_records/%d/";
	public static final String BUY_SERVICE_WITH_GIFTS      = "patients/%d/buy_service/";
	public static final String PATIENT_GIFTS_HISTORY       = "patients/%d/gifts/account/"; 
	/**
	 * Mixed placeholders, filled in order: an integral value after doctors/, any object after
	 * services/, and an integral value after followers/. Passing the middle argument as a number
	 * still works because %s accepts it.
	 */
	public static final String REQUIRED_APPLES_FOR_SERVICE = "doctors/%d/services/%s/followers/%d/";	
	public static final String SEND_GIFT_TO_DOCTOR         = "patients/%d/gifts/send_to_doctor/";
	public static final String SEND_FLASH_GIFT             = "patients/%d/gifts/send_flash_gift/";
	public static final String GIFT_SENDER_QUANTITY        = "doctors/%d/gift_sent_user/count/";
	public static final String GIFT_PACKAGES               = "patients/%d/giftsalepackages/";
	/**
	 * This path and the next start with singular "message/" and "doctor/", unlike the plural
	 * prefixes used elsewhere in the class.
	 */
	public static final String POST_CHAT_MESSAGE_SEND_GROUP= "message/groupsendcharm/";
	public static final String POST_CHAT_DOCTOR_VIEW       = "doctor/view/";
	public static final String GIFT_SUMMARY                = "patients/%d/gifts/summary/";
	public static final String SHARE_LOG                   = "shared_log/%s/create/";
	/**
	 * The wap/ prefix is kept as a literal segment here and in the other wap/ paths.
	 */
	public static final String WHY_SEND_GIFT_TO_DOCTOR     = "wap/tutorials/why_send_gift_to_doctor/";
	public static final String PATIENT_EXIT_GROUP_ROOM     = "group_chat/rooms/%d/exit/";
	/**
	 * Same text as GROUP_CHAT_SETTING_UPDATE further down; editing one does not change the other.
	 */
	public static final String UPDATE_GROUP_ROOM_SETTINGS  = "group_chat/rooms/%d/settings/update/";
	public static final String PATIENT_JOIN_GROUP_CHAT     = "group_chat/rooms/%d/join/";
	public static final String GET_PATIENTS_FAST_GIFT      = "patients/%d/gifts/flash_gifts/";
	public static final String PAY_FOR_GIFTS               = "patients/%d/app_no_mch_purchase/gifts/";
	public static final String CONVERSATION_MESSAGE_ADD_PIC = "conversations/%d/messages/addpic/";
	public static final String CONVERSATION_MESSAGE_ADD_TEXT = "conversations/%d/messages/addtext/";
	/**
	 * Delivery and read acknowledgements share the messages/ack/ prefix; the read variant only
	 * adds a read/ segment.
	 */
	public static final String CONVERSATION_MESSAGE_DELIVERED = "messages/ack/";
	public static final String CONVERSATION_MESSAGE_READ   = "messages/ack/read/";
	public static final String GET_LASTWEEK_MESSAGES       = "messages/last_week/";
	public static final String GET_PATIENT_SHOPPING_OPTIONS= "patients/%d/shop/options/"; 
	public static final String GET_PATIENT_SHOPPING_SPECIALS="patients/%d/shop/";
	/**
	 * The first value follows patients/ and the second follows questions/. The next path uses the
	 * same order.
	 */
	public static final String GET_QUESTION_PUSH_STATUS    = "patients/%d/duty_office/questions/%d/status/";
	public static final String GET_QUESTION_MESSAGES       = "patients/%d/duty_office/questions/%d/messages/";
	public static final String GET_DUTYROOM_NEWS           = "duty_office/news/";
	public static final String GET_DUTYROOM_STATUS         = "patients/%d/duty_office/status/";
	public static final String GET_DUTYROOM_SPECIALTIES    = "duty_office/specialties/";
	/**
	 * Uses %s for the patient segment, whereas GET_DUTYROOM_STATUS and GET_HISTORY_QUESTIONS use
	 * %d for the same position.
	 */
	public static final String CREATE_DUTYROOM_QUESTIONS   = "patients/%s/duty_office/questions/create/";
	public static final String QUESTION_MESSAGES_ADD_GIFT  = "duty_office/questions/%d/messages/addgift/";
	public static final String QUESTION_MESSAGES_ACK       = "duty_office/questions/%d/messages/ack/";
	public static final String QUESTION_MESSAGES_ACK_READ  = "duty_office/questions/%d/messages/ack/read/";
	public static final String QUESTION_MESSAGES_ADD_PIC   = "duty_office/questions/%d/messages/addpic/";
	public static final String QUESTION_MESSAGES_ADD_TEXT  = "duty_office/questions/%d/messages/addtext/";
	/**
	 * Like the other duty_office question message paths, this one takes a single integral value
	 * after questions/.
	 */
	public static final String QUESTION_MESSAGES_ADD_VOE   = "duty_office/questions/%d/messages/addvoice/";
	public static final String GET_HISTORY_QUESTIONS       = "patients/%d/duty_office/questions/history/";
	public static final String DUTYROOM_REVIEW_CREATE      = "duty_office/questions/%d/review/create/";
	public static final String GET_ORGANIZATION_TOPICS     = "organizations/%d/topics/";
	public static final String GET_PATIENT_RECOMMEND_TOPICS = "patients/%d/topics/hot/";
	public static final String GET_PATIENT_CREATED_POST    = "patients/%d/topics/";
	public static final String GET_PATIENT_COMMENTED_POST = "patients/%d/topics/related/";
	public static final String GET_PATIENT_POST_MESSAGES   = "patients/%d/topics/reminder/";
	public static final String GET_PATIENT_GROUPS          = "patients/%d/organizations/";
	public static final String GET_PATIENT_TOPIC_DETAIL    = "organizations/topics/%d/";
	public static final String GET_PATIENT_TOPIC_COMMENTS  = "organizations/topics/%d/comments/";
	public static final String POST_PATIENT_ADD_TOPIC_COMMENT  = "organizations/topics/%d/comments/add/";
	public static final String POST_PATIENT_CREATE_TOPIC   = "patients/%d/topics/create/";
	public static final String POST_QUIT_ORGANIZATION      = "organizations/%d/quit/";
	public static final String GET_PATIENT_RECOMMEND_ORGANIZATIONS = "patients/%d/organizations/recommended/";
	public static final String GET_PATIENT_JOINED_ORGANIZATIONS = "patients/%d/organizations/joined/";
	public static final String GET_PATIENT_SCORE_DETAILS   = "patients/%d/score/details/";
	public static final String POST_UPLOAD_PATIENT_TOPIC_PICS = "patients/%d/topics/upload_pic/";
	/**
	 * The placeholder follows reminder/, not topics/%d/, so it fills a different slot than the
	 * other organization topic paths.
	 */
	public static final String POST_PATIENT_ACK_ORGANIZATION_TOPIC_COMMENT = "organizations/topics/reminder/%d/ack/";
	public static final String GET_PATIENTS_NOTICE         = "patients/%d/notice/";
	public static final String POST_JOIN_ORGANIZATION      = "organizations/%d/join/";
	public static final String GET_ORGANIZATION_DETAIL     = "organizations/%d/";
	public static final String GET_PATIENT_SCORE           = "patients/%d/score/";
	public static final String GET_USER_CARDS              = "wap/vipcards/usercards/";
	public static final String GET_CARDS_PURCHASE          = "wap/vipcards/purchase/";
	public static final String GET_SEARCH_DOCTOR_HOT_WORDS = "keyword_history/hot_keywords/";
	public static final String GET_SEARCH_DOCTOR           = "search/doctors/v2/";
	public static final String GET_SEARCH_SPECIALTIES      = "search/options/specialties/";
	public static final String GET_SEARCH_HOSPITALS        = "search/options/hospitals/";
	public static final String GET_SEARCH_AREA             = "search/options/areas/";
	public static final String POST_PATIENT_SCORE_EXCHANGE_APPLE = "patients/%d/score/exchange/";
	public static final String GET_CONSULTATION_DEPOSIT    = "wap/expert_consultation/deposit/";
	public static final String POST_CONSULTATION_PAYMENT   = "wap/expert_consultation/submit/";
	public static final String POST_UPLOAD_CONSULTATION_PHOTO = "expert_consultation/orders/%d/upload_medical_photo/";
	public static final String POST_COMPLETE_MEDICAL_RECORD  = "wap/expert_consultation/orders/%d/edit_medical_record/";
	public static final String POST_DELETE_CONSULTATION_PHOTO = "wap/expert_consultation/orders/%d/delete_medical_photo/";
	public static final String POST_PATIENT_STEPS_EXCHANGE_SCORE = "patients/%d/steps/exchange_score/";
	public static final String GET_PATIENT_STEPS_EXCHANGEABLE_SCORE = "patients/%d/steps/exchangeable_score/";
	public static final String GET_DOCTOR_BY_REFERRAL_CODE = "wap/referral_code/";
	public static final String POST_QPGDATA_MIFRATION      = "patients/%d/data_migration/";
	public static final String GET_QPGSHOP_COMMODITIES     = "qpgshop/commodities/";
	public static final String GET_QPGSHOP_ACTIVITY        = "qpgshop/activity/";
	/**
	 * The paths starting with v2/ carry the version as a plain literal segment. Some of them,
	 * including the next one, have no trailing slash, and that text is sent as written.
	 */
	public static final String POST_COUPON_API_COUPEN_LIST = "v2/coupon/list/";
	public static final String POST_COUPON_API_POSTAGE_EXEMPTINFO = "v2/postage/exemptinfo";
	/**
	 * A single integral value after cart/, for example 11 gives "qpgshop/cart/11/".
	 */
	public static final String GET_QPGSHOP_CART_ADD        = "qpgshop/cart/%d/";
	public static final String POST_RECOMMEDN_LIST_BANNER  = "v2/apost/minbanner";
	public static final String GET_PATIENT_SERVICE         = "patients/%d/services/";
	public static final String GET_POPULAR_SCIENCE_FAVORITES = "patients/%d/popular_science/favorites/";
	public static final String POST_SHARE_COMMODITY        = "qpgshop/share_commodity/";
	public static final String POST_VIDEO_CALL_ONLINE      = "patients/%d/video_call/online/";
	/**
	 * The patient value comes first and the video_call value second. The same order holds for the
	 * reject and hangup paths below.
	 */
	public static final String POST_VIDEO_CALL_ACCEPT      = "patients/%d/video_call/%d/accept/";
	public static final String POST_VIDEO_CALL_REJECT      = "patients/%d/video_call/%d/reject/";
	public static final String POST_VIDEO_CALL_HANGUP      = "patients/%d/video_call/%d/hangup/";
	public static final String POST_ADD_SERVICE_VIDEO_OR_CALL = "patients/%d/video_call/add/";
	public static final String POST_UPLOAD_VIDEO_CALL_PIC  = "patients/%d/video_call/upload_pic/";
	/**
	 * This path begins at calls/pictures/ with no patient prefix, unlike the upload path above it.
	 */
	public static final String POST_DELETE_VIDEO_CALL_PIC  = "calls/pictures/%d/delete/";
	/**
	 * UFH is a fixed uppercase literal segment. Only the value after doctors/ is filled in.
	 */
	public static final String POST_SERVICE_UFH_PURCHASE   = "doctors/%d/services/UFH/purchase/";
	public static final String GET_POPULAR_SCIENCE_ARTICLES= "popular_science/articles/";
	public static final String CREATE_POPULAR_SCIENCE_FAVORITE = "popular_science/articles/%d/favorite/create/";
	public static final String DELETE_POPULAR_SCIENCE_FAVORITE = "popular_science/articles/%d/favorite/delete/";
	/**
	 * From here to the end of the shop block, no path contains a placeholder. Trailing slashes
	 * vary from path to path, so each string must be kept exactly as it is.
	 */
	public static final String POST_SHOP_API_WEACHER_LIST  = "weather/list";
	public static final String POST_SHOP_API_CATEGORY_PRODUCTLIST = "v2/category/productlist";
	public static final String POST_SHOP_API_CATEGORY_PRODUCTLIST_ANNOUNCE = "apost/announce";
	public static final String POST_SHOP_API_SEARCH_SALERANK_LIST = "salerank/list";
	public static final String POST_SHOP_API_PRODUCT_GUESSYOULIKE = "product/guessyoulike";
	public static final String POST_SHOP_API_PRODUCT_SHARE = "product/share";
	public static final String POST_SHOP_API_RECHARGE_CREATE = "recharge/create";
	public static final String POST_SHOP_API_RECHARGE_RULES = "recharge/getrules";
	public static final String POST_SHOP_API_RECHARGE_LIST = "recharge/getlist";
	public static final String POST_SHOP_API_RECHARGE_VIEW = "recharge/view";
	public static final String POST_SHOP_API_USER_ACCOUNTINFO = "user/accountinfo";
	/**
	 * Distinct from POST_SHOP_API_ORDER_VIEW below, which adds the v2/ prefix. The two are
	 * separate paths, not aliases.
	 */
	public static final String POST_SHOP_API_ORDER_VIEW_DETAIL = "order/view/";
	public static final String POST_SHOP_API_ORDER_LOGISTIC_INFO = "logistics/info";
	public static final String POST_SHOP_API_ORDER_ANOTHER = "v2/order/another";
	public static final String POST_SHOP_API_ORDER_CREATE = "v2/order/create/";
	public static final String POST_SHOP_API_ORDER_CREATE_ADDRESS = "v2/order/createaddress/";
	public static final String POST_SHOP_API_ORDER_EDIT_ADDRESS = "v2/order/addressedit/";
	public static final String POST_SHOP_API_ORDER_DELETE_ADDRESS = "v2/order/deleteaddress/";
	public static final String POST_SHOP_API_ORDER_LIST_ADDRESS = "v2/order/listaddress/";
	public static final String POST_SHOP_API_ORDER_VIEW = "v2/order/view/";
	public static final String POST_SHOP_API_ORDER_DEFAULT_ADDRESS = "v2/order/setdefaultaddress";
	public static final String POST_SHOP_API_PRODUCT_DETAIL = "v2/product/view/";
	public static final String POST_SHOP_API_PRODUCT_CART_VIEW = "cart/view/";
	/**
	 * The minprogram variants are separate paths from the plain cart view and select paths, not
	 * query options on them.
	 */
	public static final String POST_SHOP_API_PRODUCT_CART_VIEW_MINPROGRAM = "cart/minview";
	/**
	 * Same text as POST_RECOMMEDN_LIST_BANNER but without its v2/ prefix, so the two resolve to
	 * different paths.
	 */
	public static final String POST_SHOP_API_APOST_MINBANNER = "apost/minbanner";
	public static final String POST_SHOP_API_PRODUCT_CART_SELECT = "cart/select";
	public static final String POST_SHOP_API_PRODUCT_CART_SELECT_MINPROGRAM = "cart/addmultiproduct";
	public static final String POST_SHOP_API_PRODUCT_SIMILAR_LIST = "product/similarlist";
	public static final String POST_SHOP_API_PRODUCT_RECOMMEDN = "product/recommend";
	public static final String POST_SHOP_API_SEARCH_RESULT = "search/result";
	public static final String POST_SHOP_API_SEARCH_HOTWORD = "search/wordlist";
	public static final String POST_SHOP_API_CARRIER_FEE = "carrier/fee/";
	public static final String POST_SHOP_API_ORDER_LIST = "v2/order/list/";
	public static final String POST_SHOP_API_ADD_PRODUCT_TO_CART = "cart/addcartproduct";
	public static final String POST_SHOP_API_DELETE_PRODUCT_FROM_CART = "cart/delcartproduct";
	public static final String POST_SHOP_API_ARTICLE_LIST = "article/list";
	public static final String POST_SHOP_API_ARTICLE_DETAIL = "article/view/";
	public static final String POST_SHOP_API_ARTICLE_SHARE = "article/share/";
	public static final String POST_SHOP_API_SPECIALTY     = "v2/category/list";
	
	
	//doctors
	public static final String DOCTOR_DETAIL               = "doctors/%d/";
	/**
	 * This differs from DOCTOR_DETAIL only in the first segment. Both take one integral value.
	 */
	public static final String DOCTOR_DETAIL_FOR_PATIENT   = "doctorsforpatient/%d/";
	public static final String AUTOCOMPLETE                = "autocomplete/";
	public static final String SEARCH_DOCTORS              = "searchdocs/";
	public static final String RECOMMEND                   = "recommend/doctors/";
	public static final String RECOMMEND_DETAIL            = "recommend/%d/";

	/**
	 * The location lookup at GET_PROVINCE_INFO_4_LOCATION uses a separate provinces/v2/ path, so
	 * the two do not share one string.
	 */
	public static final String PROVINCES                   = "provinces/";

	//appointments
	public static final String APPOINTMENTS_ADD            = "appointments/%d/add/";
	public static final String APPOINTMENTS_DETAIL         = "appointments/%d/";
	public static final String APPOINTMENTS_FOR_PATIENTS   = "doctors/%d/appointmentsforpatients/";

	//for articles
	public static final String ARTICLES_DETAIL             = "articles/%d/";
	
	//drugs
	public static final String DRUGS_DETAIL                = "drugs/%d/";
	public static final String DRUGS_KEYWORD               = "drugs/search/";
	

	//payments
	public static final String PAYMENT_PINGPP_CHARGE       = "payments/get_pingpp_charge/";
	/**
	 * None of the payment paths in this group take a placeholder except ORDER_DETAIL.
	 */
	public static final String GEN_PRE_PAY                 = "genprepay/";
	public static final String FRONT_PAY_SUCCESS           = "frontpaysuccess/";
	
	public static final String ORDER_ADD                   = "orders/add/";
	public static final String ORDER_DETAIL                = "orders/%d/";
	
	//feedback
	public static final String FEEDBACK_ADD                = "feedbacks/add/";
	
	/**
	 * Paths under calls/ take %s, so the call segment can be filled from text or a number.
	 * POST_DELETE_VIDEO_CALL_PIC instead requires an integral value.
	 */
	public static final String UPDATE_PIC                  = "calls/%s/uploadpic/";
	public static final String UPDATE_REASON               = "calls/%s/updatereason/";
	public static final String SEND_MEDICAL_RECORD         = "patients/%d/send_medical_record/";

	// doctor rate
	public static final String DOCTOR_RATE                 = "doctors/%d/reviews/detail/";
	/**
	 * The doctor value comes first and the patient value second, for example 7 and 12 give
	 * "doctors/7/review/patients/12/".
	 */
	public static final String DOCTOR_RATE_V2              = "doctors/%d/review/patients/%d/";
	public static final String DOCTOR_RATE_EDIT            = "doctors/%d/reviews/edit/";
	public static final String DOCTORS_SEARCH              = "doctors/search/";
	public static final String DOCTORS_ARTICLES            = "doctors/%d/articles/";
	public static final String DOCTORS_COMMON_DRUGS        = "doctors/%d/common_drugs/";

	//get doctor's drugs
	public static final String GET_DOCTOR_DRUGS            = "doctors/%d/drugs/display/";

	//rate
	public static final String RATE_DOCTOR                 = "doctors/%d/reviews/add/";
	/**
	 * The v2 list is a separate path ending in reviews/v2/. It is not a query option on the plain
	 * list.
	 */
	public static final String DOCTORS_RATE_LIST           = "doctors/%d/reviews/";
	public static final String DOCTORS_RATE_LIST_V2        = "doctors/%d/reviews/v2/";


	//app check update
	public static final String CHECK_UPDATE                = "apps/green_patient/android/checkupdate/";

	//call api
	public static final String CALL_DETAIL                 = "calls/%s/";
	public static final String ADD_CALL                    = "calls/add/";


	/**
	 * The check and agree paths share the doctors/%d/message_charge/ prefix and differ only in
	 * their last segment.
	 */
	public static final String MESSAGE_CHARGE_CHECK        = "doctors/%d/message_charge/check/";
	public static final String MESSAGE_CHARGE_AGREE        = "doctors/%d/message_charge/agree/";

	//refresh the expired pic url
	public static final String REFRESH_PIC_URL = "refreshpicurl/";

	// app log
	public static final String PATIENTS_APP_LOG = "applog/pat/android/";

	// app open_first
	public static final String FIRST_TIME_OPEN_APP = "applog/first_open/";

	
	// disease get add
	public static final String DOCTOR_DISEASE_LIST = "doctors/%d/diseases/";
	public static final String DOCTOR_DISEASE_TAGS = "doctors/%d/followers/diseases_tags/";
	/**
	 * Two integral values: the doctor segment is filled first and the follower segment second.
	 * This order also holds for ADD_DOCTOR_TAG and PATIENT_BLOCK.
	 */
	public static final String ADD_DOCTOR_DISEASE  = "doctors/%d/followers/%d/doctordiseases/add/";
	public static final String ADD_DOCTOR_TAG      = "doctors/%d/followers/%d/tags/add/";
	public static final String PATIENT_BLOCK       = "doctors/%d/followers/%d/patientblock/";
	public static final String ADD_CONVERSATION    = "conversations/add/";
	public static final String ADD_GIFT            = "conversations/%d/messages/addgift/";
	public static final String SEARCH_DISEASE      = "diseases/search/";
	/**
	 * Uses %s for the doctor segment, unlike the doctors/%d/ paths above, so a string identifier
	 * is accepted here.
	 */
	public static final String INVITE_DOCTOR       = "doctors/%s/invitations/add/";
	public static final String HOSPITALS_FOR_PATIENT = "hospitalsforpatient/";
	/**
	 * The hospital segment uses %s; any object's toString fills it.
	 */
	public static final String HOSPITAL_DEPARTMENTS = "hospitals/%s/departmentsincategory/";
	public static final String ADD_FOLLOWER        = "doctors/%s/followers/add/";
	public static final String ADD_PATIENT         = "patients/add/";

	/**
	 * Ends in a file name with an .shtml suffix and no trailing slash. It sits under open/api/
	 * rather than any patient or doctor prefix.
	 */
	public static final String GET_WEATHER_AREA    = "open/api/weather/json.shtml";

	public static final String GET_MEMBER = "group_chat/members/%d/";
	public static final String GET_ROOM_MEMBERS = "group_chat/rooms/%d/members/";
	/**
	 * The 4 and UFH are part of the constant's name and the path; only the doctors/ segment takes
	 * a value.
	 */
	public static final String GET_DOCTOR_UFH_CLINICTIME_4_PATIENT = "doctors/%d/services/UFH/clinictime/forpatient/";
	
	
	public static final String GET_PROVINCE_INFO_4_LOCATION = "provinces/v2/";
	
	/**
	 * A separate path from AUTOCOMPLETE and GET_AUTOCOMPLETE_GENERAL; each adds its own final
	 * segment under autocomplete/.
	 */
	public static final String GET_AUTOCOMPLETE_GROUP = "autocomplete/group/";

	// for 群组聊天
	public static final String GET_GROUP_CHAT_HISTORY_MESSAGES = "group_chat/rooms/%d/history_messages/";
	/**
	 * Rooms are listed under a patient path, while history, detail and settings are addressed by
	 * room under group_chat/rooms/.
	 */
	public static final String GET_GROUP_CHAT_ROOMS = "patients/%d/group_chat_rooms/";
	public static final String GET_GROUP_CHAT_ROOM_DETAIL = "group_chat/rooms/%d/";
	/**
	 * Holds the same text as UPDATE_GROUP_ROOM_SETTINGS. If the path changes, both constants must
	 * be edited for callers of either to follow.
	 */
	public static final String GROUP_CHAT_SETTING_UPDATE = "group_chat/rooms/%d/settings/update/";
	
	/**
	 * Takes one integral value after alikedoctors/, for example 9 gives "alikedoctors/9/".
	 */
	public static final String GET_RECOMMEND_DOCTOR = "alikedoctors/%d/";



}
