/*
 * Static helpers over the greenDAO DoctorDao, each call fetching the DAO from the application's
 * DaoSession singleton. bulkSave turns a server response's following_list into Doctor rows and
 * then records the response's now_ts under the ObjectTs type TYPE_UPDATE_DOCTOR_NOW_TS.
 * transferDBDataForGroupChat copies the DOCTOR table through a raw cursor, drops and recreates the
 * table, then reinserts the copied rows, so only rows read before the drop survive.
 */
package com.alvitra.patient.greenDao.repository;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alvitra.patient.MyApplication;
import com.alvitra.patient.greenDao.Doctor;
import com.alvitra.patient.greenDao.DoctorDao;
import com.alvitra.patient.greenDao.ObjectTs;
import com.alvitra.patient.log.LogWrapper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DoctorRepository {

    public static void insertOrUpdate(Doctor doctor) {
        getDoctorDao().insertOrReplace(doctor);
    }

    public static void clearFollowers() {
        getDoctorDao().deleteAll();
    }

    /**
     * Loads by key first so delete gets an entity; an id with no row does nothing.
     */
    public static void deleteFollowerWithId(long id) {
        Doctor doctor = getDoctorForId(id);
        if (doctor != null) {
            getDoctorDao().delete(doctor);
        }
    }

    public static List<Doctor> getAllFollowers() {
        return getDoctorDao().loadAll();
    }

    public static Doctor getDoctorForId(long id) {
        return getDoctorDao().load(id);
    }


    /**
     * Plain transactional insert, so unlike insertOrReplaceInTx a row whose key already exists is
     * not replaced.
     */
    public static void insertInTx(Iterable<Doctor> followers) {
        getDoctorDao().insertInTx(followers);
    }

    public static void insertOrReplaceInTx(Iterable<Doctor> followers) {
        getDoctorDao().insertOrReplaceInTx(followers);
    }

    private static DoctorDao getDoctorDao() {
        return MyApplication.getInstance().getDaoSession().getDoctorDao();
    }

    public static void bulkSave(JSONObject response) {
        JSONArray followingList = response.optJSONArray("following_list");
        if (followingList != null) {
            // Doctor built from the whole array acts as the parser; getDoctorList yields the
            // entities to store.
            Doctor doctor = new Doctor(followingList);
            insertOrReplaceInTx(doctor.getDoctorList());
        }
        // Runs even when following_list is absent; a missing now_ts is stored as 0 by optLong.
        ObjectTs objectTs = ObjectTsRepository
                .getObjectTsForType("TYPE_UPDATE_DOCTOR_NOW_TS");
        // The type is set again before saving, so the stored row carries this type whatever the
        // lookup returned.
        objectTs.setType("TYPE_UPDATE_DOCTOR_NOW_TS");
        objectTs.setTs(response.optLong("now_ts"));
        ObjectTsRepository.insertOrUpdate(objectTs);

    }

    public static void transferDBDataForGroupChat(SQLiteDatabase db) {
        Cursor cursor = null;
        // Only these six columns are read; the Doctor(Cursor) constructor builds each entity from
        // them.
        String sql = "SELECT _id,NAME,HOSPITAL,DEPARTMENT,TS,PIC_URL FROM DOCTOR";
        List<Doctor> tempDoctorList = new ArrayList<Doctor>();
        try {
            cursor=db.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                tempDoctorList.add(new Doctor(cursor));
            }
        } catch (Exception ex) {
            LogWrapper.getInstance().e(ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Dropping and recreating rebuilds the table with the DAO's current schema before the
        // saved rows go back in.
        DoctorDao.dropTable(db, true);
        DoctorDao.createTable(db, true);
        DoctorRepository.insertInTx(tempDoctorList);
    }
}
