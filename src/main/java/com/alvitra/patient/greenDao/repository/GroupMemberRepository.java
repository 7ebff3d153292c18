/*
 * Static greenDAO helpers for GroupMember rows, each call fetching the DAO from the application
 * session. Member lists for a room filter on chat id and on status equal to the JIN name, and are
 * ordered by join timestamp, oldest first. bulkSave parses a server page of members for one chat,
 * stores them in a single transaction, then stamps a per-chat ObjectTs record with the response's
 * meta.ts so later syncs for that chat can use it.
 */
package com.alvitra.patient.greenDao.repository;

import com.alvitra.patient.MyApplication;
import com.alvitra.patient.greenDao.GroupMember;
import com.alvitra.patient.greenDao.GroupMemberDao;
import com.alvitra.patient.greenDao.GroupRoom;
import com.alvitra.patient.greenDao.ObjectTs;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupMemberRepository {
    private static GroupMemberDao getGroupMemberDao() {
        return MyApplication.getInstance().getDaoSession().getGroupMemberDao();
    }

    public static void insertOrReplaceInTx(Iterable<GroupMember> groupMembers) {
        getGroupMemberDao().insertOrReplaceInTx(groupMembers);
    }

    /**
     * Loads by key first so delete gets an entity; a missing id does nothing.
     */
    public static void deleteGroupMemberWithId(long id) {
        GroupMember groupMember = getGroupMemberForId(id);
        if(groupMember!=null){
            getGroupMemberDao().delete(groupMember);
        }
    }

    /**
     * Deletes straight through the DAO's database with a parameterised where clause, removing
     * every GROUP_MEMBER row whose CHAT_ID equals chatId in one statement.
     */
    public static void deleteMembersWithChatId(String chatId){
        String TABLENAME = "GROUP_MEMBER";
        String where_clause = "CHAT_ID = ?";
        String[] where_args = new String[]{chatId};
        getGroupMemberDao().getDatabase().delete(TABLENAME,where_clause,where_args);
    }



    /**
     * Same filter as getAllMembersForChatId plus a UserId exclusion; for doctorPk 42 the excluded
     * user id is "doc_42".
     */
    public static List<GroupMember> getAllMembersForChatIdExceptDoctor(String chatId, long doctorPk) {
        return getGroupMemberDao()
                .queryBuilder()
                .where(GroupMemberDao.Properties.ChatId.eq(chatId), GroupMemberDao.Properties.Status.eq(GroupRoom.GroupRoomStatus.JIN.name()), GroupMemberDao.Properties.UserId.notEq(getDoctorId(doctorPk)))
                .orderAsc(GroupMemberDao.Properties.JoinTs).list();
    }

    private static String getDoctorId(long doctorPk) {
        return "doc_" + doctorPk;
    }

    public static void insertOrUpdate(GroupMember groupMember) {
        getGroupMemberDao().insertOrReplace(groupMember);
    }

    public static List<GroupMember> getAllMembers() {
        return getGroupMemberDao().loadAll();
    }

    public static List<GroupMember> getAllMembersForChatId(String chatId) {
        return getGroupMemberDao().queryBuilder().where(GroupMemberDao.Properties.ChatId.eq(chatId), GroupMemberDao.Properties.Status.eq(GroupRoom.GroupRoomStatus.JIN.name())).orderAsc(GroupMemberDao.Properties.JoinTs).list();
    }

    public static GroupMember getGroupMemberForId(long id) {
        return getGroupMemberDao().load(id);
    }

    /**
     * Returns the first row the unordered query yields for this member id, or null when none
     * match.
     */
    public static GroupMember getGroupMember4MemberId(String MemberId) {
        List<GroupMember> groupmemberlist = getGroupMemberDao().queryBuilder().where(GroupMemberDao.Properties.MemberId.eq(MemberId)).list();
        if (groupmemberlist.size() > 0) {
            return groupmemberlist.get(0);
        } else {
            return null;
        }
    }

    /**
     * Same lookup as getGroupMember4MemberId, with an added null check on the result list.
     */
    public static GroupMember getGroupMemberForMemberId(String memberId) {
        List<GroupMember> groupMembers = getGroupMemberDao().queryBuilder().where(GroupMemberDao.Properties.MemberId.eq(memberId)).list();
        if (groupMembers != null && !groupMembers.isEmpty()) {
            return groupMembers.get(0);
        } else {
            return null;
        }

    }

    private static List<Long> getMemberIds() {
        return new ArrayList<Long>();
    }

    public static void bulkSave(JSONObject response, String chatId) {
        JSONArray jsonArray = response.optJSONArray("objects");
        // A missing or empty objects array returns before any write, so the chat's timestamp is
        // left unchanged.
        if (jsonArray == null || jsonArray.length() == 0) {
            return;
        }
        List<GroupMember> groupMembers = new ArrayList<GroupMember>();
        int length = jsonArray.length();
        for (int i = 0; i < length; i++) {
            // Every parsed member is tagged with the chatId passed in, not one read from the JSON.
            groupMembers.add(new GroupMember(jsonArray.optJSONObject(i), chatId));
        }
        insertOrReplaceInTx(groupMembers);

        //update group chat room members update ts
        long ts = response.optJSONObject("meta").optLong("ts");
        // For chatId "g1" the record type is "GROUP_CHAT_MEMBERS_TS_g1", giving each chat its own
        // timestamp.
        String type = "GROUP_CHAT_MEMBERS_TS_" + chatId;
        ObjectTs objectTs = ObjectTsRepository.getObjectTsForType(type);
        // The type is set again before saving, so the stored row carries this key whatever the
        // lookup returned.
        objectTs.setType(type);
        objectTs.setTs(ts);
        ObjectTsRepository.insertOrUpdate(objectTs);
    }

}
