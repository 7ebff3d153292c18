/*
 * Static greenDAO helpers for GroupRoom rows, plus a bulk save that keeps the conversation list in
 * step with the rooms. getGroupRoomForId rebuilds the GroupUserSettings object from the row's JSON
 * data column on each load. bulkSave parses each room; for rooms whose settings status is the JIN
 * name it creates or updates the matching Conversation with top and do-not-disturb values, then
 * saves all rooms in one transaction and records meta.ts under GROUP_CHAT_ROOMS_TS.
 */
package com.alvitra.patient.greenDao.repository;

import com.alvitra.patient.MyApplication;
import com.alvitra.patient.greenDao.Conversation;
import com.alvitra.patient.greenDao.GroupRoom;
import com.alvitra.patient.greenDao.GroupRoomDao;
import com.alvitra.patient.greenDao.ObjectTs;
import com.alvitra.patient.log.LogWrapper;
import com.alvitra.patient.model.GroupUserSettings;
import com.alvitra.patient.utility.DateTimeUtil;
import com.alvitra.patient.utility.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupRoomRepository {
	private static GroupRoomDao getGroupRoomDao() {
		GroupRoomDao groupRoomDao = MyApplication.getInstance()
				.getDaoSession().getGroupRoomDao();
		return groupRoomDao;
	}

	public static void insertOrUpdate(GroupRoom groupRoom) {
		getGroupRoomDao().insertOrReplace(groupRoom);
	}

	public static void clearConversations() {
		getGroupRoomDao().deleteAll();
	}

	public static void deleteGroupRoomWithId(long id) {
		// Deletes by key without loading the entity first, unlike the member and doctor delete
		// helpers.
		getGroupRoomDao().deleteByKey(id);
	}

	public static List<GroupRoom> getAllGroupRooms() {
		return getGroupRoomDao().loadAll();
	}

	public static GroupRoom getGroupRoomForId(long id) {
        GroupRoom groupRoom=getGroupRoomDao().load(id);
        // Settings are parsed only when the data column is not blank; malformed JSON is logged and
        // the room is returned without settings.
        if(groupRoom!=null && StringUtil.isNotBlank(groupRoom.getData())){
            try {
                groupRoom.setGroupUserSettings(new GroupUserSettings(new JSONObject(groupRoom.getData())));
            } catch (JSONException e) {
                LogWrapper.getInstance().e(e);
            }
        }
		return groupRoom;
	}

	public static void insertInTx(Iterable<GroupRoom> groupRoom) {
		getGroupRoomDao().insertInTx(groupRoom);
    }

	public static void insertOrReplaceInTx(Iterable<GroupRoom> groupRoom) {
		getGroupRoomDao().insertOrReplaceInTx(groupRoom);
	}
	
	public static void bulkSave(JSONObject response) {
		JSONArray jsonArray = response.optJSONArray("objects");
		// An empty or missing objects array returns early, leaving both rooms and the rooms
		// timestamp untouched.
		if (jsonArray==null || jsonArray.length() == 0) {
			return;
		}
		List<GroupRoom> groupRooms = new ArrayList<GroupRoom>();
		int length = jsonArray.length();
        for (int i = 0; i < length; i++) {
            GroupRoom groupRoom=new GroupRoom(jsonArray.optJSONObject(i));
            groupRooms.add(groupRoom);
            //categorized group room to conversation list
            if(GroupRoom.GroupRoomStatus.JIN.name().equals(groupRoom.getGroupUserSettings().getStatus())){
                Conversation conversation=ConversationRepository.getConversationForChatId(groupRoom.getChatId());
                // A null id marks a conversation not yet stored; only such new entries get the
                // current time as message ts, so existing ones keep theirs.
                if (null == conversation.getId()){
                    conversation.setMessageTs(DateTimeUtil.getNowTS());
                }
                conversation.setChatId(groupRoom.getChatId());
                conversation.setIsTop(groupRoom.getGroupUserSettings().isTop());
                conversation.setTopTs(groupRoom.getGroupUserSettings().getTopTs());
                conversation.setIsNoDisturb(groupRoom.getGroupUserSettings().isNoDisturb());
                // Each conversation is saved on its own, outside the transaction used for the
                // rooms below.
                ConversationRepository.insertOrUpdate(conversation);
            }
        }
		insertOrReplaceInTx(groupRooms);
        // The rooms timestamp is written only after the rooms transaction above has been issued.
        long ts = response.optJSONObject("meta").optLong("ts");
        ObjectTs objectTs = ObjectTsRepository.getObjectTsForType("GROUP_CHAT_ROOMS_TS");
        objectTs.setType("GROUP_CHAT_ROOMS_TS");
        objectTs.setTs(ts);
        ObjectTsRepository.insertOrUpdate(objectTs);
	}

}
