/*
 * Carries a list of conversations as plain public fields, each holding doctor display data and the
 * last message's content and time. Each entry can also check the local message table to report
 * whether unread doctor messages remain for it.
 */
package com.alvitra.patient.domain;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alvitra.patient.MyApplication;
import com.alvitra.patient.db.DatabaseHelper;

import java.io.Serializable;
import java.util.List;

public class ConversationsListResponse implements Serializable {

    private static final long serialVersionUID = 7654853780427779626L;

    public List<Conversation> conversation_list;

    public static class Conversation implements Serializable {
        private static final long serialVersionUID = 4018626331189425499L;

        public String pk;
        public String doctor_name;
        public String doctor_pic_url;
        public String specialty;
        public String department;
        public String last_message_content;
        public String last_message_time;

        /**
         * Opens a new readable database and queries the message table for rows in this
         * conversation that have from_type DOC and a status other than 8. It reports unread only
         * when at least one row matches, and it closes the cursor and database before returning.
         */
        public boolean hasUnread() {
            boolean hasUnread = true;
            DatabaseHelper helper = new DatabaseHelper(MyApplication.getInstance());
            SQLiteDatabase db = helper.getReadableDatabase();
            String query = "conv_pk = ? and status != ? and from_type = ?";
            String[] args = {String.valueOf(pk), String.valueOf(8), "DOC"};
            String[] column = {"pk"};
            Cursor cursor = db.query("message", column, query, args, null, null, null);
            if (cursor.getCount() == 0) {
                hasUnread = false;
            }
            cursor.close();
            db.close();
            return hasUnread;
        }
    }

}
