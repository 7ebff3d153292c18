/*
 * Holds one DAO for each of the seven entity types. Each DAO is built on a private copy of the
 * DaoConfig that DaoMaster registered, so every session has its own identity scope of the given
 * type. The constructor clones and scopes the configs, builds the DAOs with this session, and
 * registers each DAO under its entity class so the base class's entity-typed methods can find it.
 * clear() empties those scopes, and the getters hand out the DAOs.
 */
package com.alvitra.patient.greenDao;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

/**
 * @see de.greenrobot.dao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    /**
     * The configs are kept so clear() can reach each DAO's identity scope.
     */
    private final DaoConfig conversationDaoConfig;
    private final DaoConfig doctorDaoConfig;
    private final DaoConfig messageDaoConfig;
    private final DaoConfig objectTsDaoConfig;
    private final DaoConfig popularScienceDaoConfig;
    private final DaoConfig groupRoomDaoConfig;
    private final DaoConfig groupMemberDaoConfig;

    private final ConversationDao conversationDao;
    private final DoctorDao doctorDao;
    private final MessageDao messageDao;
    private final ObjectTsDao objectTsDao;
    private final PopularScienceDao popularScienceDao;
    private final GroupRoomDao groupRoomDao;
    private final GroupMemberDao groupMemberDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);

        // Cloning keeps the scope created by initIdentityScope local to this session, instead of
        // sharing it through DaoMaster's map.
        conversationDaoConfig = daoConfigMap.get(ConversationDao.class).clone();
        conversationDaoConfig.initIdentityScope(type);

        doctorDaoConfig = daoConfigMap.get(DoctorDao.class).clone();
        doctorDaoConfig.initIdentityScope(type);

        messageDaoConfig = daoConfigMap.get(MessageDao.class).clone();
        messageDaoConfig.initIdentityScope(type);

        objectTsDaoConfig = daoConfigMap.get(ObjectTsDao.class).clone();
        objectTsDaoConfig.initIdentityScope(type);

        popularScienceDaoConfig = daoConfigMap.get(PopularScienceDao.class).clone();
        popularScienceDaoConfig.initIdentityScope(type);

        groupRoomDaoConfig = daoConfigMap.get(GroupRoomDao.class).clone();
        groupRoomDaoConfig.initIdentityScope(type);

        groupMemberDaoConfig = daoConfigMap.get(GroupMemberDao.class).clone();
        groupMemberDaoConfig.initIdentityScope(type);

        // The DAOs are built only after all configs are scoped, and each one receives this
        // session.
        conversationDao = new ConversationDao(conversationDaoConfig, this);
        doctorDao = new DoctorDao(doctorDaoConfig, this);
        messageDao = new MessageDao(messageDaoConfig, this);
        objectTsDao = new ObjectTsDao(objectTsDaoConfig, this);
        popularScienceDao = new PopularScienceDao(popularScienceDaoConfig, this);
        groupRoomDao = new GroupRoomDao(groupRoomDaoConfig, this);
        groupMemberDao = new GroupMemberDao(groupMemberDaoConfig, this);

        // Maps each entity class to its DAO, which AbstractDaoSession uses to route calls such as
        // insert or update made with an entity object.
        registerDao(Conversation.class, conversationDao);
        registerDao(Doctor.class, doctorDao);
        registerDao(Message.class, messageDao);
        registerDao(ObjectTs.class, objectTsDao);
        registerDao(PopularScience.class, popularScienceDao);
        registerDao(GroupRoom.class, groupRoomDao);
        registerDao(GroupMember.class, groupMemberDao);
    }

    /**
     * Empties every DAO's identity scope, so later loads build new objects from the database
     * instead of returning cached ones. Rows in the database are not touched.
     */
    public void clear() {
        conversationDaoConfig.getIdentityScope().clear();
        doctorDaoConfig.getIdentityScope().clear();
        messageDaoConfig.getIdentityScope().clear();
        objectTsDaoConfig.getIdentityScope().clear();
        popularScienceDaoConfig.getIdentityScope().clear();
        groupRoomDaoConfig.getIdentityScope().clear();
        groupMemberDaoConfig.getIdentityScope().clear();
    }

    public ConversationDao getConversationDao() {
        return conversationDao;
    }

    public DoctorDao getDoctorDao() {
        return doctorDao;
    }

    public MessageDao getMessageDao() {
        return messageDao;
    }

    public ObjectTsDao getObjectTsDao() {
        return objectTsDao;
    }

    public PopularScienceDao getPopularScienceDao() {
        return popularScienceDao;
    }

    public GroupRoomDao getGroupRoomDao() {
        return groupRoomDao;
    }

    public GroupMemberDao getGroupMemberDao() {
        return groupMemberDao;
    }
}
