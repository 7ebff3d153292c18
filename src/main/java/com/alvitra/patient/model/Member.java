/*
 * Parses family members from a JSON array into a holder list, lets screens build or edit members
 * through setters, and sends a member with its list through a Parcel. writeToParcel and the Parcel
 * constructor must handle the fields in the same order, ending with the typed list.
 */
package com.alvitra.patient.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A family member a duty room question is asked for. The array constructor builds a holder whose
 * list holds the members and whose own fields stay at their defaults. Parcelable so the holder or
 * one member can be passed to the add and edit screens. A month of 0 means the age is in years.
 */
public class Member implements Parcelable {

    private int pk;
    private String callName;
    /**
     * "M" or "F".
     */
    private String sex;
    private int age;
    private int month;
    private boolean isSelected;

    /**
     * Created with every instance, single members included, so addMember and readTypedList always
     * have a list to fill.
     */
    private List<Member> list = new ArrayList<Member>();

    public Member() {
    }

    /**
     * A null array gives an empty list.
     */
    public Member(JSONArray jsonArray) {
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                list.add(new Member(jsonArray.optJSONObject(i)));
            }
        }
    }

    private Member(JSONObject json) {
        // Missing keys read as 0, "" or false; for example {"call_name":"A","age":3} gives age 3
        // with month 0, so 3 years, pk 0 and not selected.
        pk = json.optInt("pk");
        callName = json.optString("call_name");
        sex = json.optString("sex");
        age = json.optInt("age");
        month = json.optInt("month");
        isSelected = json.optBoolean("is_selected");
    }

    public List<Member> getList() {
        return list;
    }

    /**
     * Appends without checking for a member with the same pk, so adding one twice lists it twice.
     */
    public void addMember(Member member) {
        list.add(member);
    }

    public int getPk() {
        return pk;
    }

    public void setPk(int pk) {
        this.pk = pk;
    }

    public String getCallName() {
        return callName;
    }

    public void setCallName(String callName) {
        this.callName = callName;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setIsSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(pk);
        dest.writeString(callName);
        dest.writeString(sex);
        dest.writeInt(age);
        dest.writeInt(month);
        // The boolean travels as an int, 1 for true, and is read back by comparing with 1.
        dest.writeInt(isSelected ? 1 : 0);
        // The list goes last, nested with CREATOR; for a single member it is empty, so one member
        // and the holder share one layout.
        dest.writeTypedList(list);
    }

    private Member(Parcel source) {
        pk = source.readInt();
        callName = source.readString();
        sex = source.readString();
        age = source.readInt();
        month = source.readInt();
        isSelected = source.readInt() == 1;
        // Fills the list created by the field initializer, which runs before this constructor
        // body.
        source.readTypedList(list, CREATOR);
    }

    /**
     * The platform uses this to rebuild a Member, and readTypedList also uses it for the nested
     * members.
     */
    public static final Creator<Member> CREATOR = new Creator<Member>() {
        public Member createFromParcel(Parcel source) {
            return new Member(source);
        }

        public Member[] newArray(int size) {
            return new Member[size];
        }
    };
}
