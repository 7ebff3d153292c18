/*
 * Every lookup goes through namesAndIds. It makes sure the file exists, opens it read-only, runs
 * one query and closes the database before returning, so nothing stays open between calls.
 */
package com.alvitra.patient.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alvitra.patient.MyApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the region database (countries.db): tables province(id, name), city(id, name, pid) and
 * area(id, name, pid), pid being the id of the row one level up. The database ships in the app's
 * assets under the same name; its first use puts a copy at the path it is read from.
 * <p>
 * The province and city lookups return a map of two parallel lists: key 1 holds the names in
 * row order, key 0 holds per row a map from that name to its id.
 */
public class AddressUtil {

	public static Map<Integer, List> getProvince(String dbPath) {
		// For rows (1, A) and (2, B) the result is {1: [A, B], 0: [{A: 1}, {B: 2}]}.
		return namesAndIds(dbPath, "select id, name from province order by id", null);
	}

	public static Map<Integer, List> getCityByPid(int pid, String dbPath) {
		return namesAndIds(dbPath, "select id, name from city where pid = ? order by id",
				new String[]{String.valueOf(pid)});
	}

	public static List<String> getAreaByPid(int pid, String dbPath) {
		// Only key 1 is kept, so callers get names without ids; no matching rows give an empty
		// list.
		return namesAndIds(dbPath, "select id, name from area where pid = ? order by id",
				new String[]{String.valueOf(pid)}).get(1);
	}

	private static Map<Integer, List> namesAndIds(String dbPath, String sql, String[] args) {
		List<String> names = new ArrayList<String>();
		List<Map<String, Integer>> ids = new ArrayList<Map<String, Integer>>();
		install(dbPath);
		SQLiteDatabase db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY);
		try {
			Cursor cursor = db.rawQuery(sql, args);
			while (cursor.moveToNext()) {
				Map<String, Integer> row = new HashMap<String, Integer>();
				// Column 0 is the id and column 1 the name, as the select lists them. A duplicate
				// name still gets its own entry, because each row has its own map.
				row.put(cursor.getString(1), cursor.getInt(0));
				names.add(cursor.getString(1));
				ids.add(row);
			}
			cursor.close();
		} finally {
			// Closed in finally, so a failing query does not leave the database open.
			db.close();
		}
		Map<Integer, List> result = new HashMap<Integer, List>();
		result.put(1, names);
		result.put(0, ids);
		return result;
	}

	private static void install(String dbPath) {
		File file = new File(dbPath);
		// Any file already at dbPath is used as it is; the asset is never copied again.
		if (file.exists()) {
			return;
		}
		// The asset is found by the last part of dbPath, so the path must end in the asset's name.
		// Its directory must already exist, or opening the output fails and the exception below is
		// thrown.
		try (InputStream in = MyApplication.getInstance().getAssets().open(file.getName());
			 OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
		} catch (IOException e) {
			// A failed copy removes the partial file, so the next call tries again instead of
			// opening a broken database.
			file.delete();
			throw new IllegalStateException("no " + file.getName() + " in the assets", e);
		}
	}
}
