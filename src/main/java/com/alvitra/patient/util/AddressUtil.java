package com.alvitra.patient.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alvitra.patient.MyApplication;
import com.alvitra.patient.view.wheelview.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the region database (countries.db): tables province(id, name), city(id, name, pid) and
 * area(id, name, pid), pid being the id of the row one level up.
 * <p>
 * The province and city lookups return a map of two parallel lists: key 1 holds the names in
 * row order, key 0 holds per row a map from that name to its id. A missing database is made from
 * the regions of the bundled assets/address.txt, the list the mall's address picker shows.
 */
public class AddressUtil {

	public static Map<Integer, List> getProvince(String dbPath) {
		return namesAndIds(dbPath, "select id, name from province order by id", null);
	}

	public static Map<Integer, List> getCityByPid(int pid, String dbPath) {
		return namesAndIds(dbPath, "select id, name from city where pid = ? order by id",
				new String[]{String.valueOf(pid)});
	}

	public static List<String> getAreaByPid(int pid, String dbPath) {
		return namesAndIds(dbPath, "select id, name from area where pid = ? order by id",
				new String[]{String.valueOf(pid)}).get(1);
	}

	private static Map<Integer, List> namesAndIds(String dbPath, String sql, String[] args) {
		List<String> names = new ArrayList<String>();
		List<Map<String, Integer>> ids = new ArrayList<Map<String, Integer>>();
		if (!new File(dbPath).exists()) {
			create(dbPath);
		}
		SQLiteDatabase db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY);
		try {
			Cursor cursor = db.rawQuery(sql, args);
			while (cursor.moveToNext()) {
				Map<String, Integer> row = new HashMap<String, Integer>();
				row.put(cursor.getString(1), cursor.getInt(0));
				names.add(cursor.getString(1));
				ids.add(row);
			}
			cursor.close();
		} finally {
			db.close();
		}
		Map<Integer, List> result = new HashMap<Integer, List>();
		result.put(1, names);
		result.put(0, ids);
		return result;
	}

	private static void create(String dbPath) {
		File tmp = new File(dbPath + ".tmp");
		tmp.delete();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(tmp, null);
		try {
			db.execSQL("create table province (id integer primary key, name text)");
			db.execSQL("create table city (id integer primary key, name text, pid integer)");
			db.execSQL("create table area (id integer primary key, name text, pid integer)");
			JSONArray provinces = new JSONObject(Utils.readAssert(MyApplication.getInstance(), "address.txt"))
					.getJSONObject("Result").getJSONObject("ProvinceItems").getJSONArray("Province");
			for (int p = 0; p < provinces.length(); p++) {
				JSONObject province = provinces.getJSONObject(p);
				long pid = insert(db, "province", province, -1);
				JSONArray cities = province.getJSONArray("City");
				for (int c = 0; c < cities.length(); c++) {
					long cid = insert(db, "city", cities.getJSONObject(c), pid);
					JSONArray areas = cities.getJSONObject(c).getJSONArray("Area");
					for (int a = 0; a < areas.length(); a++) {
						insert(db, "area", areas.getJSONObject(a), cid);
					}
				}
			}
		} catch (JSONException e) {
			throw new IllegalStateException("assets/address.txt", e);
		} finally {
			db.close();
		}
		tmp.renameTo(new File(dbPath));
	}

	private static long insert(SQLiteDatabase db, String table, JSONObject row, long pid) throws JSONException {
		ContentValues values = new ContentValues();
		values.put("name", row.getString("Name"));
		if (pid >= 0) {
			values.put("pid", pid);
		}
		return db.insert(table, null, values);
	}
}
