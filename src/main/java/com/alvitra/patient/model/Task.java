package com.alvitra.patient.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Task {
    /**
     * Selects which type-specific fields an item fills: the values compared are "ORD", "APT" and
     * "OTH", and any other value, such as "PHN", fills only the common fields.
     */
    private String mTodoType;
    private long mTodoPk;
    private String mStatus;
    private String serviceName;
    private long mTs;
    private String mDoctorName;
    private String mDepartmentName;
    private String mStatusDesc;
    private long workTs;
    private boolean isUfhAppointment;

    private OrderLines mOrderLines;

    /**
     * Set only on a summary Task; items built by the private constructor leave both lists null.
     */
    private List<Task> mList;
    private List<Task> mAppointList;


    // 预约
    private int mYear;
    private int mMonth;
    private int mDay;
    private String mTimesLotDesc;
    private String mCategoryDesc;
    private String mWeekdayDesc;
    /**
     * Counts come from the summary's service_count object; a missing key reads as 0 through
     * optInt.
     */
    private int mAppointCount;
    private int mCallCount;
    private int mOrderCount;
    private int mOtherCount;

    public Task(JSONObject jsobj) {
        JSONArray todoList = jsobj.optJSONArray("todo_list");

        JSONArray appointmentList = jsobj.optJSONArray("appointment_list");

        List<Task> mList = new ArrayList<Task>();

        List<Task> mAppointList = new ArrayList<Task>();

        for (int i = 0; i < todoList.length(); i++) {
            JSONObject j = todoList.optJSONObject(i);
            mList.add(new Task(j, null));
        }


        for (int i = 0; i < appointmentList.length(); i++) {
            JSONObject j = appointmentList.optJSONObject(i);
            mAppointList.add(new Task(j, null));
        }


        JSONObject serviceCount = jsobj.optJSONObject("service_count");
        mAppointCount = serviceCount.optInt("APT");
        mCallCount = serviceCount.optInt("PHN");
        mOrderCount = serviceCount.optInt("ORD");
        mOtherCount = serviceCount.optInt("OTH");

        this.mList = mList;
        this.mAppointList = mAppointList;
    }

    // Parses a single todo item; the second argument only distinguishes this constructor.
    private Task(JSONObject jsobj, String str) {
        mTodoType = jsobj.optString("todo_type");
        mTodoPk = jsobj.optInt("pk");
        mStatus = jsobj.optString("status");
        mTs = jsobj.optLong("ts");
        mDoctorName = jsobj.optString("doctor_name");
        mDepartmentName = jsobj.optString("department");
        mStatusDesc = jsobj.optString("status_desc");
        isUfhAppointment = jsobj.optBoolean("is_ufh_appointment");
        workTs = jsobj.optLong("work_ts");
        // Order items hand their orderlines array to OrderLines unchanged, and the parsing of that
        // array is done there.
        if ("ORD".equals(mTodoType)) {
            mOrderLines = new OrderLines(jsobj.optJSONArray("orderlines"));
        } else if ("APT".equals(mTodoType)) {
            // An APT item must carry an appointment_date object; its year, month and day become
            // three separate ints, each 0 when its key is absent.
            JSONObject appointment_date = jsobj.optJSONObject("appointment_date");
            mYear = appointment_date.optInt("year");
            mMonth = appointment_date.optInt("month");
            mDay = appointment_date.optInt("day");
            mTimesLotDesc = jsobj.optString("timeslot_desc");
            mCategoryDesc = jsobj.optString("category_desc");
            mWeekdayDesc = jsobj.optString("weekday_desc");
        } else if ("OTH".equals(mTodoType)) {
            serviceName = jsobj.optString("service_name");
        }
    }

    public String getTodoType() {
        return this.mTodoType;
    }

    public long getTodoPk() {
        return this.mTodoPk;
    }

    public String getStatus() {
        return this.mStatus;
    }

    public String getServiceName() {
        return this.serviceName;
    }

    public long getTs() {
        return this.mTs;
    }

    public String getDoctorName() {
        return this.mDoctorName;
    }

    public String getDepartmentName() {
        return this.mDepartmentName;
    }

    public String getStatusDesc() {
        return this.mStatusDesc;
    }

    public OrderLines getOrderLines() {
        return this.mOrderLines;
    }

    public List<Task> getList() {
        return mList;
    }

    public List<Task> getAppointList() {
        return mAppointList;
    }

    public int getYear() {
        return this.mYear;
    }

    public int getMonth() {
        return this.mMonth;
    }

    public int getDay() {
        return this.mDay;
    }

    public String getTimesLotDesc() {
        return this.mTimesLotDesc;
    }

    public String getCategoryDesc() {
        return this.mCategoryDesc;
    }

    public String getWeekdayDesc() {
        return this.mWeekdayDesc;
    }

    public int getAppointCount() {
        return this.mAppointCount;
    }

    public int getCallCount() {
        return this.mCallCount;
    }

    public int getmOtherCount() {
        return this.mOtherCount;
    }

    public long getWorkTs() {
        return workTs;
    }

    public void setWorkTs(long workTs) {
        this.workTs = workTs;
    }

    public boolean isUfhAppointment() {
        return isUfhAppointment;
    }

    public void setUfhAppointment(boolean ufhAppointment) {
        isUfhAppointment = ufhAppointment;
    }
}
