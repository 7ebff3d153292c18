/*
 * Sends HTTP requests through KKHVolleyClient to paths built mostly from Patient.getPK(), handling
 * replies in KKHIOAgent callbacks. Successful replies update local state (gift amount, a
 * conversation's top flag, notice lists kept in Preference) and post EventBus events so listeners
 * can refresh. Notices live in two Preference lists: system_notice_list, rebuilt by
 * getSystemNotice, and system_notice_list_receive, merged by getSystemNotice2 and counted by
 * getSystemNoticeNum, which treats status 2 as unseen.
 */
package com.alvitra.patient.greenDao.repository;

import com.alvitra.patient.config.Preference;
import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.domain.event.GetNewNoticeRefreshEvent;
import com.alvitra.patient.domain.event.UpdateConversationListEvent;
import com.alvitra.patient.domain.event.UpdateGiftAmountEvent;
import com.alvitra.patient.greenDao.Message;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.http.KKHVolleyClient;
import com.alvitra.patient.log.LogWrapper;
import com.alvitra.patient.model.Notice;
import com.alvitra.patient.model.NoticeModel;
import com.alvitra.patient.utility.StringUtil;
import com.alvitra.patient.utility.json.GsonUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class KKHHttpRepository {
	
	public static void ackMessage(int last_position, String mPK){
		// No request is sent unless last_position is above 0 and mPK is not blank; a successful
		// reply is only logged.
		if (last_position > 0 && StringUtil.isNotBlank(mPK)) {
            long patient_id=Patient.getPK();
            String url=String.format("patients/%d/ack_messages/", patient_id);
            KKHVolleyClient.newConnection(url)
                .addParameter("last_position", last_position)
                .addParameter("mpk", mPK)
                .doPost(new KKHIOAgent() {
                    @Override
                    public void success(JSONObject jResult) {
                        LogWrapper.getInstance().d(
                                KKHHttpRepository.class.getName(),
                                "success ack");
                    }
                });

        }
    }

    /**
     * id_list is sent as the list's toString form, so ids 3 and 5 go out as "[3, 5]"; the reply is
     * ignored.
     */
    public static void notifyQuestionMessageDelivered(long questionId,List<Long> messageIds){
        String url="duty_office/questions/%d/messages/ack/";
        url=String.format(url,questionId);
        KKHVolleyClient.newConnection(url)
                .addParameter("id_list", String.valueOf(messageIds.toString()))
                .doPost(new KKHIOAgent() {
                    @Override
                    public void success(JSONObject jResult) {
                    }
                });
    }

    /**
     * Same request shape as notifyQuestionMessageDelivered, posted to the read endpoint instead.
     */
    public static void notifyQuestionMessageRead(long questionId,List<Long> messageIds){
        String url="duty_office/questions/%d/messages/ack/read/";
        url=String.format(url,questionId);
        KKHVolleyClient.newConnection(url)
                .addParameter("id_list",String.valueOf(messageIds.toString()))
                .doPost(new KKHIOAgent() {
                    @Override
                    public void success(JSONObject jResult) {
                    }
                });
    }



    public static void getGiftSummary(){
        long patient_id = Patient.getPK();
        String url = String.format("patients/%d/gifts/summary/", patient_id);
        KKHVolleyClient.newConnection(url).doGet(new KKHIOAgent() {
            @Override
            public void success(JSONObject jResult) {
                JSONArray account_gifts = jResult.optJSONArray("account_gifts");
                if (account_gifts != null && account_gifts.length() > 0) {
                    // Only the first account_gifts entry is used; a missing account_amount sets
                    // the gift amount to 0 through optInt.
                    JSONObject account_gift = account_gifts.optJSONObject(0);
                    Patient patient = Patient.currentPatient();
                    patient.setGiftAmount(account_gift.optInt("account_amount"));
                    EventBus.getDefault().post(new UpdateGiftAmountEvent());
                }
            }
        });
    
    }
    /**
     * Update group room setting (normal)
      */
    public static void updateTopInGroupRoomSettings(final boolean isTop, final String chatId){
        // The room id comes from the chat id via Message.getPkByUserName and is placed in the URL.
        final long roomId= Message.getPkByUserName(chatId);
        String url = String.format("group_chat/rooms/%d/settings/update/", roomId);
        // is_top is sent as 1 or 0; the local top flag and the conversation list event change only
        // after the server reports success.
        KKHVolleyClient.newConnection(url).addParameter("user_type","PAT").addParameter("user_pk",Patient.getPK()).addParameter("is_top",isTop?1:0).doPost(new KKHIOAgent() {
            @Override
            public void success(JSONObject jResult) {
                ConversationRepository.setGroupRoomTop(isTop, chatId);
                EventBus.getDefault().post(new UpdateConversationListEvent(false));
            }
        });
    }

    /**
     *
     * get system's notice
     */

    public static void getSystemNotice(){

        // The afterts value is read from preferences as a string and sent unchanged.
        String afterts= Preference.getString("last_notice_ts");
        String url = String.format("patients/%d/notice/", Patient.getPK());
        KKHVolleyClient.newConnection(url).addParameter("platform","android").addParameter("afterts",afterts).doGet(new KKHIOAgent(){

            @Override
            public void success(JSONObject jResult) {
                NoticeModel noticeModel=GsonUtils.parseObject(jResult.toString(), NoticeModel.class);
                List<Notice> mList=noticeModel.getNotice_list();

                // Merges the fresh notices with the previously saved list so known notices keep
                // their stored status.
                List<Notice> nList = (List<Notice>) Preference.getObject("system_notice_list");
                List<Notice>newList=new ArrayList<Notice>();
                if (mList!=null&&mList.size()>0){
                    for (int i=0;i<mList.size();i++) {
                        Notice nowNotice= mList.get(i);
                        if(nList!=null&&nList.size()>0){
                            // Each non-matching entry sets status 2 and a match overwrites it and
                            // stops the scan, so with old pks 5 and 7 (7 holding status 1) notice
                            // 7 ends with 1 and a new notice 9 ends with 2; if no old list exists
                            // the server status is kept.
                            for (Notice lastNotice : nList){
                                if (nowNotice.getPk()==lastNotice.getPk()){
                                    nowNotice.setStatus(lastNotice.getStatus());
                                    break;
								} else {
									nowNotice.setStatus(2);
								}
							}
						}
						newList.add(nowNotice);
					}
					// The saved list is replaced with only the notices in this reply, and nothing
					// is saved when the reply has none.
					Preference.saveObject("system_notice_list", newList);
					EventBus eventBus = EventBus.getDefault();
					eventBus.post(new GetNewNoticeRefreshEvent());
				}

			}

			@Override
			public void failure(boolean hasTimeout, int errorType, String errorMsgToUser, JSONObject jResult) {
				// Failure handling is left entirely to KKHIOAgent's default.
				super.failure(hasTimeout, errorType, errorMsgToUser, jResult);
			}
		});
    }
    /**
     * 获得系统公告
     */
	public static void getSystemNotice2(final long afterts){
        String url = String.format("patients/%d/notice/", Patient.getPK());
        KKHVolleyClient.newConnection(url).addParameter("platform", "android").addParameter("afterts", String.valueOf(afterts)).doGet(new KKHIOAgent() {

            @Override
            public void success(JSONObject jResult) {
                NoticeModel noticeModel = GsonUtils.parseObject(jResult.toString(), NoticeModel.class);
                List<Notice> mList = noticeModel.getNotice_list();
                // now_ts is stored as last_notice_ts before the list is checked, so it advances
                // even when no notices came back.
                Preference.setLongLastTime("last_notice_ts",noticeModel.getNow_ts());
                if (mList != null && mList.size() > 0) {
                	List<Notice> receiveNotice = new ArrayList<Notice>();
                	List<Notice> nList = (ArrayList<Notice>) Preference.getObject("system_notice_list_receive");
                	if(nList != null && nList.size() > 0){
                		for(int i=0;i<mList.size();i++){
                			// Notices whose pk is not already stored are marked 2 and appended;
                			// stored ones keep their status, so the saved list only grows.
                			if(!isContain(mList.get(i),nList)){
	                            mList.get(i).setStatus(2);
                				nList.add(mList.get(i));
                			}
                			
                		}
                		Preference.saveObject("system_notice_list_receive", nList);
                	}else{
	                	// With nothing stored yet, every received notice is saved with status 2.
	                	for (Notice notice : mList) {
	                        notice.setStatus(2);
	                        receiveNotice.add(notice);
	                    }
                		Preference.saveObject("system_notice_list_receive", receiveNotice);
                	}
                }

            }

            @Override
            public void failure(boolean hasTimeout, int errorType, String errorMsgToUser, JSONObject jResult) {
                super.failure(hasTimeout, errorType, errorMsgToUser, jResult);
            }
        });
    }
    /**
     * 判断这条公告是否存在
     */
    private static boolean isContain(Notice notice,List<Notice> list){
    	boolean iscontain= false;
    	// Linear scan comparing pk with ==, stopping at the first match.
    	for (Notice select: list){
    		if (notice.getPk()==select.getPk()){
    			iscontain= true;
    			break;
    		}
    	}
    	return iscontain;
    }
    /**
     * 获取这个新获取的公告在老数据中的位置
     */
    private static int getPosition(Notice notice,List<Notice> list){
    	// Returns the index of the first pk match, and 0 both when that match is first and when
    	// there is none.
    	int position=0;
    	for (Notice select: list){
    		if (notice.getPk()==select.getPk()){
    			position= list.indexOf(select);
    			break;
    		}
    	}
    	return position;
    }
    
    /**
     * 获取系统公告未看数目
     */
    public static int getSystemNoticeNum(){
    	// Counts status 2 entries in the received list; a missing or empty list gives 0.
    	int num= 0;
    	List<Notice>list=(List<Notice>)Preference.getObject("system_notice_list_receive");
    	if(list != null && list.size() > 0){
	    	for(Notice notice:list){
		    	if(notice.getStatus()==2)
		    		num++;
		    	
	    	}
    	}
    	return num;
    }

}
