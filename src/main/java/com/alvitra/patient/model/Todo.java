package com.alvitra.patient.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Todo {
  public String mTodoType;
  public int mTodoPk;
  public String mStatus;
  public String mDoctorName;
  public String mDepartmentName;
  public String mStatusDesc;
  // 医药
  public OrderLines mOrderlines;
  // 医院挂号
  public int mYear;
  public int mMonth;
  public int mDay;
  public String mTimeslotDesc;
  public String mCategoryDesc;
  public String mWeekdayDesc;

  public  List<Todo> mList;
  public int mAppointCount;
  public int mCallCount;
  public int mOrderCount;

  public List<Todo> mAppointList;

  public long mTs;

  // Parses a single todo item; the second parameter only tells this constructor apart
  private Todo(JSONObject jsonObject, String str) {
    mTodoType = jsonObject.optString("todo_type");
    mTodoPk = jsonObject.optInt("pk");
    mStatus = jsonObject.optString("status");
    mTs = jsonObject.optLong("ts");
    mDoctorName = jsonObject.optString("doctor_name");
    mDepartmentName = jsonObject.optString("department");
    mStatusDesc = jsonObject.optString("status_desc");
    if ("ORD".equals(mTodoType)) {
      mOrderlines = new OrderLines(jsonObject.optJSONArray("orderlines"));
    } else if ("APT".equals(mTodoType)) {
      // An APT item needs appointment_date, because optJSONObject returns null for a missing key
      // and the next line dereferences it.
      JSONObject appointmentDate = jsonObject.optJSONObject("appointment_date");
      mYear = appointmentDate.optInt("year");
      mMonth = appointmentDate.optInt("month");
      mDay = appointmentDate.optInt("day");
      mTimeslotDesc = jsonObject.optString("timeslot_desc");
      mCategoryDesc = jsonObject.optString("category_desc");
      mWeekdayDesc = jsonObject.optString("weekday_desc");
    }
  }

  public Todo(JSONObject jsonObject) {
    // Both arrays and service_count must be present: optJSONArray and optJSONObject return null
    // for a missing key, and the code below dereferences the result.
    JSONArray todoJSONArray = jsonObject.optJSONArray("todo_list");
    JSONArray appointJSONArray = jsonObject.optJSONArray("appointment_list");

    List<Todo> todoList = new ArrayList<Todo>();
    List<Todo> appointList = new ArrayList<Todo>();

    for (int i = 0; i < todoJSONArray.length(); i++) {
      JSONObject object = todoJSONArray.optJSONObject(i);
      Todo todo = new Todo(object, null);
      todoList.add(todo);
    }

    for (int i = 0; i < appointJSONArray.length(); i++) {
      JSONObject object = appointJSONArray.optJSONObject(i);
      Todo todo = new Todo(object, null);
      appointList.add(todo);
    }

    JSONObject serviceCount = jsonObject.optJSONObject("service_count");
    // A missing count key reads as 0.
    mAppointCount = serviceCount.optInt("APT");
    mCallCount = serviceCount.optInt("PHN");
    mOrderCount = serviceCount.optInt("ORD");
    this.mList = todoList;
    this.mAppointList = appointList;
  }
}
