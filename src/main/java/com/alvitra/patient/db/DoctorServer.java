/*
 * Stores and reads followed doctors in the local follower table. bulkSave takes a server response
 * and upserts each entry of its following_list by pk inside one transaction, then records the
 * response's now_ts in Preference. getFollowerByPk and getFollowers map follower rows back into
 * Doctor objects. Each method opens its own database from the shared helper and closes it before
 * returning.
 */
package com.alvitra.patient.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.alvitra.patient.MyApplication;
import com.alvitra.patient.model.Doctor;
import com.alvitra.patient.utility.MLog;
import com.alvitra.patient.config.Preference;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Doctor 增删改查
 */
public class DoctorServer {
    private DatabaseHelper databaseHelper;

    public DoctorServer() {
        databaseHelper = new DatabaseHelper(MyApplication.getInstance());
    }

    /**
     * Returns true only when every doctor was written and the transaction committed. Any exception
     * is logged and yields false, including a missing following_list, whose null array fails at
     * length().
     */
    public boolean bulkSave(JSONObject json) {
        boolean status = true;

        JSONArray doctors = json.optJSONArray("following_list");
        JSONObject doctor;
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        // One ContentValues is reused for all rows; each pass puts all six keys again, so no value
        // carries over from the previous doctor.
        ContentValues cv = new ContentValues();

        try {
            db.beginTransaction();
            for (int i = 0; i < doctors.length(); i++) {
                doctor = doctors.optJSONObject(i);
                Doctor d = new Doctor(doctor);
                cv.put("pk", d.getPk());
                cv.put("name", d.getDoctorName());
                cv.put("hospital", d.getHospital());
                cv.put("department", d.getDepartment());
                cv.put("ts", d.getTs());
                cv.put("pic_url", d.getDoctorPicUrl());

                String sql = "select pk from " + DatabaseHelper.TABLE_NAME_FOLLOWER + " where pk = "
                        + d.getPk() + ";";
                Cursor c = db.rawQuery(sql, null);
                // A fresh cursor sits at position -1, so a count of 0 means no row with this pk
                // exists yet and the doctor is inserted. Otherwise the existing rows with that pk
                // are updated in place.
                if (c.getPosition() == -1 && c.getCount() == 0) {
                    db.insertOrThrow(DatabaseHelper.TABLE_NAME_FOLLOWER, "pk", cv);
                } else {
                    String where = "pk=?";
                    String[] whereValue = {String.valueOf(d.getPk())};
                    db.update(DatabaseHelper.TABLE_NAME_FOLLOWER, cv, where, whereValue);
                }
                c.close();
            }
            // now_ts is saved only after every row succeeded, so a failed batch keeps the previous
            // update time.
            db.setTransactionSuccessful();
            String nowTs = json.optString("now_ts");
            Preference.putString("UPDATE_DOCTOR_NOW_TIME", nowTs);
        } catch (Exception e) {
            MLog.e(e);
            status = false;
            return status;
        } finally {
            if (db != null) {
                try {
                    // endTransaction commits only if setTransactionSuccessful was reached and
                    // otherwise rolls back every row. This finally block also runs after the early
                    // return in catch.
                    db.endTransaction();
                    db.close();
                } catch (Exception e) {
                    MLog.e(e);
                }
            }
        }

        return status;
    }

    public Doctor getFollowerByPk(int pk) {
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        String[] columns = DatabaseHelper.COLUMNS_FOLLOWER;
        String where = String.format("pk = %d", pk);
        Cursor c = db.query(DatabaseHelper.TABLE_NAME_FOLLOWER, columns, where, null,
                null, null, null);
        // When no row matches, this empty Doctor is returned rather than null, so callers must
        // check its fields.
        Doctor doctor = new Doctor();
        if (c.moveToNext()) {
            doctor.setId(c.getLong(c.getColumnIndex("rowid")));
            doctor.setPk(c.getInt(c.getColumnIndex("pk")));
            doctor.setDoctorName(c.getString(c.getColumnIndex("name")));
            doctor.setHospital(c.getString(c.getColumnIndex("hospital")));
            doctor.setDepartment(c.getString(c.getColumnIndex("department")));
            doctor.setTs(c.getLong(c.getColumnIndex("ts")));
            doctor.setDoctorPicUrl(c.getString(c.getColumnIndex("pic_url")));
        }
        c.close();
        db.close();
        return doctor;
    }

    public List<Doctor> getFollowers() {
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        List<Doctor> list = new ArrayList<Doctor>();
        String fields = TextUtils.join(", ", DatabaseHelper.COLUMNS_FOLLOWER);
        // Leaves out the row whose pk equals getKKHServicePK() and lists the rest with the highest
        // pk first.
        String sql = String.format("select %s from %s where pk != %d order by pk desc;",
                fields, DatabaseHelper.TABLE_NAME_FOLLOWER, MyApplication.getInstance().getKKHServicePK());
        Cursor c = db.rawQuery(sql, null);
        while (c.moveToNext()) {
            Doctor doctor = new Doctor();
            doctor.setId(c.getLong(c.getColumnIndex("rowid")));
            doctor.setPk(c.getInt(c.getColumnIndex("pk")));
            doctor.setDoctorName(c.getString(c.getColumnIndex("name")));
            doctor.setHospital(c.getString(c.getColumnIndex("hospital")));
            doctor.setDepartment(c.getString(c.getColumnIndex("department")));
            doctor.setTs(c.getLong(c.getColumnIndex("ts")));
            doctor.setDoctorPicUrl(c.getString(c.getColumnIndex("pic_url")));
            list.add(doctor);
        }
        c.close();
        db.close();
        return list;
    }
}
