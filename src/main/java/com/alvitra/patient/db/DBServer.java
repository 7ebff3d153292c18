/*
 * Wipes locally stored data at three levels; each method opens a writable database through
 * DatabaseHelper, deletes whole tables and closes it again.
 */
package com.alvitra.patient.db;

import android.database.sqlite.SQLiteDatabase;

import com.alvitra.patient.MyApplication;
import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.config.Preference;

/**
 * 服务类， sqlite操作封装
 */
public class DBServer {
    private DatabaseHelper databaseHelper;

    public DBServer() {
        databaseHelper = new DatabaseHelper(MyApplication.getInstance());
    }

    /**
     * Forgets the patient pk and clears the preference flags, but deletes only message rows and
     * leaves conversations in place.
     */
    public void deleteAllData() {
        Patient.forgetPK();
        Preference.clearAllFlag();
        DatabaseHelper databaseHelper = new DatabaseHelper(MyApplication.getInstance());
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        db.delete(DatabaseHelper.TABLE_NAME_MESSAGE, null, null);
        db.close();
    }

    /**
     * Clears the flags and both chat tables but keeps the stored patient pk.
     */
    public void deleteDB() {
        Preference.clearAllFlag();
        DatabaseHelper databaseHelper = new DatabaseHelper(MyApplication.getInstance());
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        db.delete(DatabaseHelper.TABLE_NAME_CONVERSATION, null, null);
        db.delete(DatabaseHelper.TABLE_NAME_MESSAGE, null, null);
        db.close();
    }

    public void deleteDBForLogin() {
        //清除之前先保存 patient pk
        long patientPk = Patient.getPK();
        Patient.forgetPK();
        Preference.clearAllFlag();
        MyApplication.getInstance().clearSession();
        Preference.putLong("patient_pk", patientPk);
        DatabaseHelper databaseHelper = new DatabaseHelper(MyApplication.getInstance());
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        db.delete(DatabaseHelper.TABLE_NAME_CONVERSATION, null, null);
        db.delete(DatabaseHelper.TABLE_NAME_MESSAGE, null, null);
        db.close();
    }
}
