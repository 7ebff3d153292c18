/*
 * Wipes the local message, conversation and popular science data and the related timestamp
 * markers. deleteDBForLogin does the same wipe after resetting the session, while carrying the
 * patient pk across.
 */
package com.alvitra.patient.greenDao.repository;

import com.alvitra.patient.MyApplication;
import com.alvitra.patient.config.Preference;
import com.alvitra.patient.domain.Patient;

/**
 * 删除清空DB的类
 */
public class TableRepository {
    
    /**
     * 清空数据库
     */
    public static void deleteDB() {
        // 删掉存放消息的Pk字段
        ObjectTsRepository.deleteObjectTsForType("TYPE_MESSAGE_MAX_PK");
        ObjectTsRepository.deleteObjectTsForType("GROUP_CHAT_ROOMS_TS");
        // 删掉所有对话列表的数据
        ConversationRepository.clearConversations();
        // 删掉所有消息数据
        MessageRepository.clearMessages();
        // 删除popularScience for db
        PopularScienceRepository.clearPopularSciences();
    }

    public static void deleteDBForLogin() {
        // The pk is read before forgetPK and clearAllFlag run, then written back under
        // "patient_pk" before the tables are wiped.
        long patientPK = Patient.getPK();
        Patient.forgetPK();
        Preference.clearAllFlag();
        MyApplication.getInstance().clearSession();
        Preference.putLong("patient_pk", patientPK);
        TableRepository.deleteDB();
    }
}
